/*
 * Wraps a package-data content entry parsed from JSON by the shared base class, adding an integer
 * version parsed from the base version text, with 0 when the text is not a whole number.
 */
package com.jalrafen.audiobible.login.AppContent;

import com.jalrafen.fscommon.AppContent.AppContentItem;
import com.jalrafen.fscommon.AppContent.InvalidAppContentItemException;

import org.json.JSONObject;

public class PackageDataContentItem extends AppContentItem
{
    public static final String BIBLE_PACKAGE_DATA = "application/fs.bible.package.data";


    private int _versionNumber;

    public PackageDataContentItem(JSONObject contentItemJSON) throws InvalidAppContentItemException
    {
        super(contentItemJSON);
    }

    public int getVersionNumber()
    {
        return _versionNumber;
    }

    @Override
    protected void initFromJSON(JSONObject contentItemJSON) throws InvalidAppContentItemException {

        super.initFromJSON(contentItemJSON);

        try
        {
            // For example, version "12" gives 12, while "1.2" or a missing version throws and
            // falls back to 0.
            _versionNumber = Integer.parseInt(_version);
        }
        catch (Exception ex) {
            _versionNumber = 0;
        }
    }

    @Override
    public String getType()
    {
        return BIBLE_PACKAGE_DATA;
    }
}
