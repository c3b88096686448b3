package com.jalrafen.audiobible.data.parser.item;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalrafen.audiobible.data.parser.FeedType;

import java.util.ArrayList;

/**
 * A category of a category feed: its feed URL (getURL), images, the type of the items it lists and
 * any nested categories (null when the feed gave no "subs": a flat category list).
 */
public class CategoryItem extends FeedItem {

    private boolean _alwaysShowTitle;
    private boolean _enabled = true;
    private String _posterURL;
    private FeedType _subCategoryItemsType = FeedType.UNKNOWN;
    private ArrayList<CategoryItem> _subCategories;

    public CategoryItem() {
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them, after FeedItem's own fields.
     */
    protected CategoryItem(Parcel in) {
        super(in);
        _alwaysShowTitle = in.readByte() != 0;
        _enabled = in.readByte() != 0;
        _posterURL = in.readString();
        // The type travels as its enum name. valueOf needs that exact constant name and throws
        // otherwise.
        _subCategoryItemsType = FeedType.valueOf(in.readString());
        // A null list written by writeTypedList comes back as null, so "no subs" survives the
        // round trip.
        _subCategories = in.createTypedArrayList(CREATOR);
    }

    public boolean getAlwaysShowTitle() { return _alwaysShowTitle; }
    public void setAlwaysShowTitle(boolean alwaysShowTitle) { _alwaysShowTitle = alwaysShowTitle; }

    public boolean getEnabled() { return _enabled; }
    public void setEnabled(boolean enabled) { _enabled = enabled; }

    public String getPosterURL() { return _posterURL; }
    public void setPosterURL(String posterURL) { _posterURL = posterURL; }

    /** The feed type of the items this category lists; UNKNOWN when the feed did not say. */
    public FeedType getSubCategoryItemsType() { return _subCategoryItemsType; }
    public void setSubCategoryItemsType(FeedType type) { _subCategoryItemsType = type; }

    public ArrayList<CategoryItem> getSubCategories() { return _subCategories; }
    public void setSubCategories(ArrayList<CategoryItem> subCategories) { _subCategories = subCategories; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeByte((byte) (_alwaysShowTitle ? 1 : 0));
        dest.writeByte((byte) (_enabled ? 1 : 0));
        dest.writeString(_posterURL);
        // Must not be null when parcelled, since name() would throw. It starts as UNKNOWN.
        dest.writeString(_subCategoryItemsType.name());
        dest.writeTypedList(_subCategories);
    }

    public static final Parcelable.Creator<CategoryItem> CREATOR = new Parcelable.Creator<CategoryItem>() {
        public CategoryItem createFromParcel(Parcel in) {
            return new CategoryItem(in);
        }

        public CategoryItem[] newArray(int size) {
            return new CategoryItem[size];
        }
    };
}
