package com.jalrafen.audiobible.data.bible;

import android.util.JsonReader;

import com.jalrafen.audiobible.util.FileUtils;

import java.io.IOException;

/**
 * Represents (auxiliary) information about a version of the Bible.
 */
public class AboutItem {

    /**
     * Initializes a new instance of the AboutItem class.
     * @param title The title of this item.
     * @param file The file of this item.
     */
    public AboutItem(String title, String file) {
        _title = title;
        _file = file;
    }

    /**
     * Initializes a new instance of the AboutItem class.
     * @param reader The JSON reader from which this object should be created.
     * @param rootPath The path from which the version was loaded.
     */
    AboutItem(JsonReader reader, String rootPath) throws IOException {
        // Reads one JSON object; the reader must be positioned at its opening brace.
        reader.beginObject();
        while (reader.hasNext()) {
            // Unknown keys are skipped, and a missing "name" or "file" leaves that field null.
            switch (reader.nextName()) {
                case "name":
                    _title = reader.nextString();
                    break;
                case "file":
                    // The file value is resolved against the version's root path instead of being
                    // kept as a relative name.
                    _file = FileUtils.combine(rootPath, reader.nextString());
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        // Consumes the closing brace so the caller can keep reading the enclosing structure.
        reader.endObject();
    }

    /**
     * Gets the title of this item.
     */
    public String getTitle() {
        return _title;
    }

    private String _title;

    /**
     * Sets the title of this item.
     */
    public void setTitle(String title) {
        _title = title;
    }

    /**
     * Gets the file of this item.
     */
    public String getFile() {
        return _file;
    }

    private String _file;

    /**
     * Sets the file of this item.
     */
    public void setFile(String value) {
        _file = value;
    }
}
