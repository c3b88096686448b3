/*
 * Wraps a Bible content entry parsed from JSON by the shared base class, adding a translation
 * taken from its category list and an integer version parsed from the base version text. It can
 * also travel between Android components as a Parcelable. Here writeToParcel and the Parcel
 * constructor must write and read the same fields in the same order.
 */
package com.jalrafen.audiobible.login.AppContent;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalrafen.fscommon.AppContent.AppContentItem;
import com.jalrafen.fscommon.AppContent.InvalidAppContentItemException;

import org.json.JSONObject;

public class BibleAppContentItem extends AppContentItem implements Parcelable
{
    /**
     * Content type string that getType reports for every instance of this class.
     */
    public static final String BIBLE_CONTENT_TYPE = "application/fs.bible";

    private String _translation;
    private int _versionNumber;

    public static final Creator<BibleAppContentItem> CREATOR = new Creator<BibleAppContentItem>() {
        @Override
        public BibleAppContentItem createFromParcel(Parcel in) {
            return new BibleAppContentItem(in);
        }

        @Override
        public BibleAppContentItem[] newArray(int size) {
            return new BibleAppContentItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match the Parcel constructor exactly; moving one write shifts
        // every later read, so each later field gets the wrong value.
        dest.writeString(_id);
        dest.writeString(_name);
        dest.writeString(_translation);
        dest.writeString(_language);
        dest.writeInt(_versionNumber);
        dest.writeString(_description);
        dest.writeString(_large_image_url);
        dest.writeString(_banner_url);
        // Parcel has no boolean write here, so the flag goes out as 1 or 0 and is read back as any
        // nonzero value meaning true.
        dest.writeInt(_requiresLicense?1:0);
        dest.writeStringList(_licenseIds);
    }

    protected BibleAppContentItem(Parcel in) {
        _id = in.readString();
        _name = in.readString();
        _translation = in.readString();
        _language = in.readString();
        _versionNumber = in.readInt();
        _description = in.readString();
        _large_image_url = in.readString();
        _banner_url = in.readString();
        _requiresLicense = in.readInt()!=0;
        // readStringList fills the list already held in _licenseIds rather than assigning a new
        // list.
        in.readStringList(_licenseIds);
    }

    public BibleAppContentItem(JSONObject contentItemJSON) throws InvalidAppContentItemException
    {
        super(contentItemJSON);
    }

    public String getTranslation() 
    {
        return _translation;
    }

    public int getVersionNumber()
    {
        return _versionNumber;
    }

    @Override
    protected void initFromJSON(JSONObject contentItemJSON) throws InvalidAppContentItemException {

        super.initFromJSON(contentItemJSON);

        // The translation is set only when there is exactly one category; with zero or several
        // categories it keeps its previous value, null for a new object.
        if( getCategories().size() == 1 )
        {
            _translation = getCategories().get(0);
        }

        try
        {
            // Version text "3" gives 3, while "3.1", empty or null text throws and falls back to
            // 0.
            _versionNumber = Integer.parseInt(_version);
        }
        catch (Exception ex) {
            _versionNumber = 0;
        }
    }

    @Override
    public String getType() 
    {
    	return BIBLE_CONTENT_TYPE;
    }
	
}
