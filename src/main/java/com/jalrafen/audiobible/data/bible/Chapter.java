/*
 * Parses one chapter entry of a book's JSON and turns its file names into full paths under the
 * bible folder or app storage. Later it reads the chapter's HTML to produce verses and verse
 * positions, and it supplies the audio file to play. Loading requires versecount and textfile, and
 * the text verse count defaults to the verse count. The audio extension is set at load from the
 * quality setting and the bible's .ogg support, then rewritten for the current setting on each
 * getAudioFile call. The verse HTML is read from disk on every getHTML or getVerses call.
 */
package com.jalrafen.audiobible.data.bible;

import android.util.JsonReader;

import com.jalrafen.audiobible.data.MissingPropertyException;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.storage.StorageManager;
import com.jalrafen.audiobible.util.FileUtils;
import com.jalrafen.audiobible.util.LanguageUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Chapter {

    //region Types

    private enum ResourceType {
        TEXT,
        TIMING_MARK,
        AUDIO
    }

    //endregion Types
    //region fields

    private final Book _book;
    /**
     * Both counts hold -1 during loading so a missing property can be detected; _textVerseCount is
     * the count used for mapped positions.
     */
    private int _verseCount;
    private int _textVerseCount;
    private String _textFile;
    private String _audioFile;
    private String _tmFile;
    private int _chapterNumber;
    /**
     * Custom labels are keyed by the one-based verse number counted in getVerses, and _skipped
     * holds numbers on the same one-based scale.
     */
    private HashMap<Integer, String> _labels;
    private ArrayList<Integer> _skipped;
    /**
     * Set at load from the bible's available audio formats, and read by the ogg checks in load and
     * getStandardQualityAudioFileName.
     */
    boolean _hasOggAudio;
    private final Logger _logger = LoggerFactory.getLogger(Chapter.class);

    //endregion fields
    //region Constructor(s)

    Chapter(JsonReader reader, Book book) throws MissingPropertyException, IOException {
        _book = book;
        load(reader);
    }

    //endregion Constructors
    //region Properties

    public Book getBook() {
        return _book;
    }

    public int getVerseCount() {
        return _verseCount;
    }

    public int getChapterNumber() {
        return _chapterNumber;
    }

    public int getTextVerseCount() {
        return _textVerseCount;
    }

    public String getTextFile() {
        return _textFile;
    }

    public String getTMFile() {
        return _tmFile;
    }

    public boolean isHighQualityAudioSelected() {
        // Read from user settings on every call, so the result can change between calls.
        return UserSettings.getBoolean("useHighQualityAudio");
    }

    public boolean isStandardQualityAudioSelected() { return !isHighQualityAudioSelected(); }

    public boolean supportsOggAudio() {
        return _hasOggAudio;
    }


    /**
     * Each call may rewrite the stored _audioFile extension to match the current quality, so
     * "a.ogg" becomes "a.mp3" once high quality is selected.
     */
    public String getAudioFile() {
        String result;

        if (isHighQualityAudioSelected()) {
            result = getHighQualityAudioFileName();
        } else {
            result = getStandardQualityAudioFileName();
        }
        return result;
    }

    public boolean hasAudio() {
        // Calls getAudioFile, so checking for audio also updates the stored extension.
        return _audioFile != null && !getAudioFile().isEmpty();
    }

    //endregion Properties
    //region Helper Methods

    private void load(JsonReader reader) throws MissingPropertyException, IOException {
        reader.beginObject();
        // -1 marks a property as not seen, so a versecount of -1 in the JSON is also treated as
        // missing.
        _verseCount = -1;
        _textVerseCount = -1;

        while (reader.hasNext()) {
            String propertyName = reader.nextName();

            switch (propertyName) {
                case "index":
                    _chapterNumber = reader.nextInt();
                    break;
                case "versecount":
                    _verseCount = reader.nextInt();
                    break;
                case "textfile":
                    _textFile = getPath(reader.nextString(), ResourceType.TEXT);
                    break;
                case "textversecount":
                    _textVerseCount = reader.nextInt();
                    break;
                case "tmfile":
                    _tmFile = getPath(reader.nextString(), ResourceType.TIMING_MARK);
                    break;
                case "customLabels":
                    _labels = readLabelsProperty(reader);
                    break;
                case "omitted":
                    // "omitted" is used only when no skip list has been read yet, while
                    // "skippedVerses" always overwrites it, so skippedVerses wins in either order.
                    if (_skipped == null) {
                        _skipped = readSkippedProperty(reader);
                    } else {
                        reader.skipValue();
                    }
                    break;
                case "skippedVerses":
                    _skipped = readSkippedProperty(reader);
                    break;
                case "audiofile":
                {
                    _audioFile = buildAudioFilePath(reader.nextString());
                    break;
                }
                default:
                    // skip unknown properties
                    reader.skipValue();
            }
        }

        reader.endObject();

        if (_verseCount == -1) {
            throwMissingException("versecount");
        }

        if (_textVerseCount == -1) {
            _textVerseCount = _verseCount;
        }

        // getPath returns null for an empty name, so an empty textfile also fails this check.
        if (_textFile == null || _textFile.isEmpty()) {
            throwMissingException("textfile");
        }

        // Search for available audio formats
        _hasOggAudio = _book.getTestament().getBible().getAvailableAudioFormats().contains(".ogg");

        if (_audioFile != null) {
            // "c1.mp3" becomes "c1.ogg" when standard quality is selected and the bible offers
            // .ogg; in every other case the extension becomes ".mp3".
            if (isStandardQualityAudioSelected() && supportsOggAudio()) {
                _audioFile = FilenameUtils.removeExtension(_audioFile) + ".ogg";
            }
            else {
                _audioFile = FilenameUtils.removeExtension(_audioFile) + ".mp3";
            }
        }
    }

    private ArrayList<Integer> readSkippedProperty(JsonReader reader) throws IOException {
        ArrayList<Integer> result = new ArrayList<>();
        reader.beginArray();

        while (reader.hasNext()) {
            result.add(reader.nextInt());
        }

        reader.endArray();
        return result;
    }

    private HashMap<Integer, String> readLabelsProperty(JsonReader reader) throws IOException {
        HashMap<Integer, String> result = new HashMap<>();
        reader.beginArray();

        while (reader.hasNext()) {
            int verseNumber = -1;
            String label = null;

            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name.equals("verse")) {
                    verseNumber = reader.nextInt();
                } else if (name.equals("label")) {
                    label = reader.nextString();
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();

            // Entries without a non-negative verse number and a label are ignored; for a repeated
            // verse the last label is kept.
            if (verseNumber >= 0 && label != null) {
                result.put(verseNumber, label);
            }
        }

        reader.endArray();
        return result;
    }

    public List<Verse> getVerses() {
        ArrayList<Verse> result = new ArrayList<>();
        String html = getHTML();

        if (html != null) {
            // Scan verses
            Pattern pattern = Pattern.compile("<verse id=.+?</verse>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
            Matcher matcher = pattern.matcher(html);
            // Verses are numbered by their order of appearance, starting at 1, not by the id
            // attribute; Verse receives the zero-based index verseNumber - 1.
            int verseNumber = 1;

            while (matcher.find()) {
                // Create verse label
                String label = LanguageUtils.translateNumber(verseNumber, _book.getTestament().getBible().getLanguage());

                if (_labels != null && _labels.containsKey(verseNumber)) {
                    label = _labels.get(verseNumber);
                }

                // Create verse
                boolean skipped = _skipped != null && _skipped.contains(verseNumber);
                Verse verse = new Verse(this, verseNumber - 1, matcher.group(), label, skipped);

                // Add verse to return list
                result.add(verse);
                verseNumber++;
            }
        }

        return Collections.unmodifiableList(result);
    }

    public List<BiblePosition> getVerseBiblePositions(boolean mappedPositions) {
        Bible bible = getBook().getTestament().getBible();
        ArrayList<BiblePosition> result = new ArrayList<>();

        // Mapped lists use the text verse count and map each file position to its display
        // position, while unmapped lists use the raw verse count. With a verse count of 3 the
        // unmapped result is verses 0, 1 and 2 at this chapter's book and chapter.
        int range = mappedPositions ? _textVerseCount : _verseCount;
        BiblePosition position = bible.getPosition(this);

        for (int index = 0; index < range; index++) {
            BiblePosition versePosition = position.copy();
            versePosition.verse = index;
            if (mappedPositions) {
                versePosition = bible.map(versePosition, Bible.MapDirection.FILE_TO_DISPLAY);
            }
            result.add(versePosition);
        }

        // Returns null rather than an empty list when the count is zero or less.
        return result.size() > 0 ? Collections.unmodifiableList(result) : null;
    }

    public String getHTML() {
        String result = null;

        // Returns null when there is no text file or the read fails; a failed read is logged, not
        // thrown.
        if (_textFile != null) {
            try {
                String html = FileUtils.read(_textFile);
                result = processHTML(html);
            } catch (IOException e) {
                // Error reading file
                String message = "Failed to read '" + _textFile + "',";
                _logger.error(message, e);
            }
        }

        return result;
    }

    private String processHTML(String html) {
        String result = html;

        // Replace remaining parts of the custom format (within verse_menu)
        result = result.replace("//verse_menu:", "ab://verse_menu/");

        return result;
    }

    private String getHighQualityAudioFileName() {
        if (_audioFile != null && _audioFile.length() > 0) {
            // A name not ending in mp3 has its extension replaced, and the new name is stored
            // back, so the change lasts beyond this call.
            if (!_audioFile.endsWith("mp3")) {
                _audioFile = FilenameUtils.removeExtension(_audioFile) + ".mp3";
            }
        }

        return _audioFile;
    }

    private String getStandardQualityAudioFileName() {
        if (_audioFile != null && _audioFile.length() > 0) {
            // Without .ogg support the name is returned unchanged, with whatever extension it has.
            if (supportsOggAudio() && !_audioFile.endsWith("ogg")) {
                _audioFile = FilenameUtils.removeExtension(_audioFile) + ".ogg";
            }
        }

        return _audioFile;
    }

    /**
     * Null or empty names give null. Text files resolve under the bible's HTML folder. Timing
     * marks use the bible's "tm" folder, falling back to the storage "tm" folder when the
     * testament's audio isn't exclusive and the bible has no such folder. Audio lives in the
     * storage "audio" folder, in a subfolder named after the bible identifier when the audio is
     * exclusive.
     */
    private String getPath(String fileName, ResourceType type) {
        String path;

        if (fileName == null || fileName.isEmpty()) {
            return null;
        } else {
            StorageManager storage = Managers.get(StorageManager.class);

            path = null;
            switch (type) {
                case TEXT:
                    path = _book.getTestament().getBible().getHtmlPath();
                    break;
                case TIMING_MARK:
                    path = FileUtils.combine(_book.getTestament().getBible().getPath(), "tm");
                    if (!_book.getTestament().audioIsExclusive() && !FileUtils.exists(path)) {
                        path = storage.getAbsolutePath("tm");
                    }
                    break;
                case AUDIO:
                    path = storage.getAbsolutePath("audio");
                    if (_book.getTestament().audioIsExclusive()) {
                        path = FileUtils.combine(path, _book.getTestament().getBible().getIdentifier());
                    }
                    break;
                default:
                    break;
            }

            return FileUtils.combine(path, fileName);
        }
    }

    private String buildAudioFilePath(String filepath) {
        return getPath(filepath, ResourceType.AUDIO);
    }
    
    private void throwMissingException(String propertyName) throws MissingPropertyException {
        // Every name in the message is reached through the book, so the book's testament must
        // already be set.
        String message = "Failed to create chapter in book '" + _book.getName() + "' in testament '" + _book.getTestament().getName() + "' in bible '" + _book.getTestament().getBible().getName() + "'.";
        throw new MissingPropertyException(propertyName, message);
    }

    //endregion Helper Methods
}
