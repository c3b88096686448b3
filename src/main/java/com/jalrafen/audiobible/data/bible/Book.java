/*
 * Builds one book of a bible from a JSON object, reading its names, colour, chapters, related
 * material, verse mappings and optional intro files. It rejects the object when the name, the
 * short name or the chapters are missing. The testament is stored before parsing starts, because
 * load, chapter parsing and the error messages all reach the bible through it for paths and names.
 * Chapters are handed this book while it is still loading, and a BookIntro is created afterwards
 * only if an intro file was given.
 */
package com.jalrafen.audiobible.data.bible;

import android.graphics.Color;
import android.util.JsonReader;

import com.jalrafen.audiobible.data.MissingPropertyException;
import com.jalrafen.audiobible.util.FileUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Book {

    //region fields

    private final Testament _testament;
    private String _name;
    private String _shortName;
    private String _standardName;
    private int _color;
    private String _introFilename;
    private String _introAudioFilename;
    private ArrayList<Chapter> _chapters;
    private ArrayList<RelatedMaterial> _relatedMaterials;
    private ArrayList<Mapping> _mappings;
    private BookIntro _bookIntro = null;
    private final Logger _logger = LoggerFactory.getLogger(Book.class);

    //endregion fields
    //region Constructor(s)

    Book(JsonReader jsonReader, Testament testament) throws MissingPropertyException, IOException {
        // Must be assigned before load, since the intro file, related material and error messages
        // call getTestament().getBible().
        _testament = testament;
        load(jsonReader);

        if (_introFilename != null) {
            _bookIntro = new BookIntro(_introFilename, _introAudioFilename, this);
        }
    }

    //endregion Constructor(s)
    //region Properties

    public Testament getTestament() {
        return _testament;
    }

    public String getName() {
        return _name;
    }

    public String getShortName() {
        return _shortName;
    }

    public String getStandardName() {
        return _standardName;
    }

    public int getColor() {
        return _color;
    }

    public boolean hasIntro() {
        return _bookIntro != null;
    }

    public BookIntro getBookIntro() {
        return _bookIntro;
    }

    public List<Chapter> getChapters() {
        // Returns a read-only view of the live list. After a successful construction it is never
        // null or empty, because load throws when the chapters array is missing or empty.
        return _chapters != null ? Collections.unmodifiableList(_chapters) : null;
    }

    public List<RelatedMaterial> getRelatedMaterials() {
        return _relatedMaterials != null ? Collections.unmodifiableList(_relatedMaterials) : null;
    }

    public List<Mapping> getMappings() {
        // Null when the JSON had no "mappings" property, and an empty list when the array was
        // present but every entry lacked a from or to value.
        return _mappings != null ? Collections.unmodifiableList(_mappings) : null;
    }

    //endregion Properties
    //region Helper Methods

    private void load(JsonReader reader) throws MissingPropertyException, IOException {
        // Unknown keys are skipped with skipValue, so the reader stays aligned on the next
        // property name.
        reader.beginObject();

        while (reader.hasNext()) {
            String propertyName = reader.nextName();

            switch(propertyName) {
                case "name":
                    _name = reader.nextString();
                    break;
                case "short":
                    _shortName = reader.nextString();
                    break;
                case "standardname":
                    _standardName = reader.nextString();
                    break;
                case "color":
                    _color = stringToColor(reader.nextString());
                    break;
                case "chapters":
                    _chapters = readChaptersProperty(reader);
                    break;
                case "relatedMaterial":
                    _relatedMaterials = readRelatedMaterialProperties(reader);
                    break;
                case "mappings":
                    _mappings = readMappingsProperty(reader);
                    break;
                case "book_intro_file":
                    // Joins the intro text path to the bible's HTML folder here, while the intro
                    // audio name below is stored exactly as given.
                    String bible_path = getTestament().getBible().getHtmlPath();
                    _introFilename =  FileUtils.combine(bible_path, reader.nextString());
                    break;

                case "book_intro_audio_file":
                    _introAudioFilename =  reader.nextString();
                    break;

                default:
                    // skip unknown properties
                    reader.skipValue();
            }
        }

        reader.endObject();

        // make sure certain values were found
        if (_name == null || _name.isEmpty()) {
            // These checks run only after the whole object has been consumed, so property order in
            // the JSON doesn't matter.
            throwMissingException("name");
        }

        if (_standardName == null) {
            // The fallback applies only when standardname is absent; an empty string is kept as it
            // is.
            _standardName = _name;
        }

        if (_shortName == null || _shortName.isEmpty()) {
            throwMissingException("short");
        }

        if (_chapters == null || _chapters.size() == 0) {
            throwMissingException("chapters");
        }
    }

    private ArrayList<Chapter> readChaptersProperty(JsonReader reader) throws MissingPropertyException, IOException {
        ArrayList<Chapter> result = new ArrayList<>();
        reader.beginArray();

        while (reader.hasNext()) {
            Chapter chapter = new Chapter(reader, this);
            result.add(chapter);
        }

        reader.endArray();
        return result;
    }

    private ArrayList<RelatedMaterial> readRelatedMaterialProperties(JsonReader reader) throws IOException {
        ArrayList<RelatedMaterial> result = new ArrayList<>();
        reader.beginArray();

        while (reader.hasNext()) {
            // Each related entry resolves its files against the bible's HTML path.
            RelatedMaterial relatedMaterial = new RelatedMaterial(reader, _testament.getBible().getHtmlPath());
            result.add(relatedMaterial);
        }

        reader.endArray();
        return result;
    }

    private ArrayList<Mapping> readMappingsProperty(JsonReader reader) throws IOException {
        ArrayList<Mapping> result = new ArrayList<>();
        reader.beginArray();

        while (reader.hasNext()) {
            // Reset for each entry, so a value from the previous mapping can't carry over.
            String mapFrom = null;
            String mapTo = null;
            reader.beginObject();

            while (reader.hasNext()) {
                String name = reader.nextName();
                switch (name) {
                    case "from":
                        mapFrom = reader.nextString();
                        break;
                    case "to":
                        mapTo = reader.nextString();
                        break;
                    default:
                        reader.skipValue();
                        break;
                }
            }

            // Entries without a non-empty from and to are dropped without raising an error.
            if (mapFrom != null && !mapFrom.isEmpty() && mapTo != null && !mapTo.isEmpty()) {
                Mapping mapping = new Mapping(mapFrom, mapTo);
                result.add(mapping);
            }

            reader.endObject();
        }

        reader.endArray();
        return result;
    }

    /**
     * Parses decimal "r,g,b" or "r,g,b,a" into an ARGB int through Color.argb, using alpha 255
     * when it is omitted: "255,0,0" gives opaque red and "0,0,255,128" half-transparent blue. Any
     * other part count, or a part that isn't a plain integer such as " 0" with a leading space,
     * logs a warning and returns 0.
     */
    private int stringToColor(String value) {
        String[] parts = value.split(",");

        int alpha;
        int red;
        int green;
        int blue;
        int result = 0;

        if (parts.length == 3 || parts.length == 4) {
            try {
                red = Integer.parseInt(parts[0]);
                green = Integer.parseInt(parts[1]);
                blue = Integer.parseInt(parts[2]);

                if (parts.length >= 4) {
                    alpha = Integer.parseInt(parts[3]);
                } else {
                    alpha = 255;
                }

                result = Color.argb(alpha, red, green, blue);
            } catch (NumberFormatException e) {
                _logger.warn("Invalid color string (" + value + ") for book '" + _name + "'. Values should be 0...255");
            }
        } else {
            _logger.warn("Invalid color string (" + value + ") for book '" + _name + "'. Format should be r,g,b or r,g,b,a");
        }

        return result;
    }

    private void throwMissingException(String propertyName) throws MissingPropertyException {
        // The book name may still be null here when the failing check is the name itself, so it is
        // printed as "null".
        String message = "Failed to create book '" + (_name != null ? _name : "null") + "' in testament '" + _testament.getName() + "' in bible '" + _testament.getBible().getName() + "'.";
        throw new MissingPropertyException(propertyName, message);
    }

    //endregion Helper Methods
}
