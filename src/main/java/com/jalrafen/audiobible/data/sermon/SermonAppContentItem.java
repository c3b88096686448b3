package com.jalrafen.audiobible.data.sermon;

import com.jalrafen.fscommon.AppContent.AppContentItem;
import com.jalrafen.fscommon.AppContent.InvalidAppContentItemException;

import org.json.JSONObject;

/**
 * App content item for sermon packages; its type string is what the factory registration in
 * SermonsManager keys on.
 */
public class SermonAppContentItem extends AppContentItem {

    public static final String APP_CONTENT_TYPE_SERMONS = "application/fs.sermons";

    public SermonAppContentItem(String id) {
        _id = id;
        _url = ""; // no URL of its own: the server sends the package by its id
    }

    /**
     * Builds from a server JSON entry; parsing and validation are left to the base class.
     */
    public SermonAppContentItem(JSONObject jsonObj) throws InvalidAppContentItemException {
        super(jsonObj);
    }

    @Override
    public String getType() {
        return APP_CONTENT_TYPE_SERMONS;
    }
}
