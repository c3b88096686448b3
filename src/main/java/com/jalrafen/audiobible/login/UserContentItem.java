/*
 * Holds one user content record as public fields and converts it to and from JSON using the same
 * key names, so the output of getAsJSONObject parses back through
 * getUserContentItemFromJSONObject. The JSON key "requiresSync" maps to the field bRequiresSync.
 * Parsing is lenient: the opt methods turn a missing key into an empty string or false. A list
 * parse drops any entry that cannot be read as an object, and string parsing logs errors instead
 * of throwing them.
 */
package com.jalrafen.audiobible.login;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserContentItem 
{
    /**
     * Created on the first call to getLogger and reused after that.
     */
    private static Logger _logger;
    private static Logger getLogger()
    {
        if( _logger == null )
        {
            _logger = LoggerFactory.getLogger(UserContentItem.class);
        }

        return _logger;
    }

    /**
     * String fields start empty rather than null, so an item built in code serializes without null
     * values.
     */
    public String itemID = "";
    public String itemType = "";
    public String name = "";
    public String data = "";
    public String timestamp = "";
    public String registeredDate = "";
    public String registeringDeviceID = "";
    public String lastSyncToDeviceID = "";
    public String lastSyncToDate = "";
    public String lastSyncFromDeviceID = "";
    public String lastSyncFromDate = "";
    public String localFilename = "";
    public String url = "";
    public boolean isFile;
    public boolean isDeleted;
    public List<String> tags = new ArrayList<>();
    public boolean bRequiresSync;

    /**
     * Returns an empty list for a null array. An element that is not an object makes optJSONObject
     * return null, which yields a null item that is skipped, so an array of three elements with
     * one number gives two items.
     */
    public static ArrayList<UserContentItem> JSONArrayToUserContentList(JSONArray useritems)
    {
        ArrayList<UserContentItem> tempItems = new ArrayList<>();

        if( useritems != null )
        {
            int itemcount = useritems.length();
            for( int i = 0; i < itemcount; ++i )
            {
                JSONObject useritem = useritems.optJSONObject(i);

                UserContentItem item = UserContentItem.getUserContentItemFromJSONObject(useritem);

                if( item != null )
                {
                    tempItems.add(item);
                }
            }
        }

        return tempItems;
    }

    /**
     * Returns null only when the input is null. Otherwise an item is always returned; if reading
     * the tags throws, the error is logged and the item keeps the fields and any tags read before
     * the failure.
     */
    public static UserContentItem getUserContentItemFromJSONObject(JSONObject item)
    {
        UserContentItem useritem = null;

        if( item != null )
        {
            try
            {
                useritem = new UserContentItem();
                useritem.itemID = item.optString("itemID");
                useritem.itemType = item.optString("itemType");
                useritem.data = item.optString("data");
                useritem.name = item.optString("name");

                useritem.isFile = item.optBoolean("isFile");
                useritem.isDeleted = item.optBoolean("isDeleted");
                useritem.timestamp = item.optString("timestamp");
                useritem.registeredDate = item.optString("registeredDate");
                useritem.registeringDeviceID = item.optString("registeringDeviceID");
                useritem.lastSyncToDeviceID = item.optString("lastSyncToDeviceID");
                useritem.lastSyncToDate = item.optString("lastSyncToDate");
                useritem.lastSyncFromDeviceID = item.optString("lastSyncFromDeviceID");
                useritem.lastSyncFromDate = item.optString("lastSyncFromDate");
                useritem.bRequiresSync = item.optBoolean("requiresSync");
                useritem.localFilename = item.optString("localFilename");
                useritem.url = item.optString("url");

                // An absent or non-array "tags" value leaves the tag list empty.
                JSONArray tags = item.optJSONArray("tags");
                if( tags != null )
                {
                    for( int i = 0; i < tags.length(); ++i )
                    {
                        String tag = tags.getString(i);
                        useritem.tags.add(tag);
                    }
                }
            }
            catch (Exception ex)
            {
                getLogger().error(String.format("getUserContentItemFromJSONObject error : %s", item.toString()), ex);
            }
        }

        return useritem;
    }

    /**
     * JSONException is declared, but every exception, including malformed text, is caught and
     * logged here, and the method then returns null.
     */
    public static UserContentItem getUserContentItemFromString(String itemString) throws JSONException
    {
        UserContentItem item = null;

        try
        {
            JSONObject itemObject = new JSONObject(itemString);
            item = getUserContentItemFromJSONObject(itemObject);
        }
        catch (Exception ex)
        {
            getLogger().error(String.format("getUserContentItemFromString error : %s", itemString), ex);
        }

        return item;
    }

    /**
     * Writes the same keys the parser reads, and always writes "tags", as an empty array when
     * there are no tags. Returns null if any put throws JSONException.
     */
    public JSONObject getAsJSONObject()
    {
        JSONObject json = null;
        try
        {
            json = new JSONObject();

            json.put("itemID", itemID);
            json.put("itemType", itemType);
            json.put("data", data);
            json.put("name", name);
            json.put("isFile", isFile);
            json.put("isDeleted", isDeleted);
            json.put("timestamp", timestamp);
            json.put("registeredDate", registeredDate);
            json.put("registeringDeviceID", registeringDeviceID);
            json.put("lastSyncToDeviceID", lastSyncToDeviceID);
            json.put("lastSyncToDate", lastSyncToDate);
            json.put("lastSyncFromDeviceID", lastSyncFromDeviceID);
            json.put("lastSyncFromDate", lastSyncFromDate);
            json.put("requiresSync", bRequiresSync);
            json.put("localFilename", localFilename);
            json.put("url", url);

            JSONArray tags = new JSONArray();
            if( this.tags.size() > 0 )
            {
                for( String atag : this.tags )
                {
                    tags.put(atag);
                }
            }

            json.put("tags", tags);
        }
        catch (JSONException ex)
        {
            getLogger().error("getAsJSONObject", ex);
            json = null;
        }

        return json;
    }


}
