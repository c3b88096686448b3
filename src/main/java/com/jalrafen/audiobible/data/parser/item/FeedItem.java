package com.jalrafen.audiobible.data.parser.item;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * One entry of a parsed feed. Items travel between screens in intents, so they are Parcelable;
 * each subclass writes its own fields after these and has its own CREATOR.
 */
public class FeedItem implements Parcelable {

    private String _name;
    private String _URL;
    private String _summary;
    private String _imageURL;
    private String _lightImageURL;
    private String _darkImageURL;
    private Date _pubDate;

    public FeedItem() {
    }

    /**
     * Read order must match writeToParcel exactly. Subclasses read their own fields after this
     * constructor returns.
     */
    protected FeedItem(Parcel in) {
        _name = in.readString();
        _URL = in.readString();
        _summary = in.readString();
        _imageURL = in.readString();
        _lightImageURL = in.readString();
        _darkImageURL = in.readString();
        long pubDate = in.readLong();
        // Long.MIN_VALUE marks a null date, so a Date at exactly that instant would come back as
        // null.
        _pubDate = pubDate != Long.MIN_VALUE ? new Date(pubDate) : null;
    }

    public String getName() { return _name; }
    public void setName(String name) { _name = name; }

    public String getURL() { return _URL; }
    public void setURL(String url) { _URL = url; }

    public String getSummary() { return _summary; }
    public void setSummary(String summary) { _summary = summary; }

    public String getImageURL() { return _imageURL; }
    public void setImageURL(String imageURL) { _imageURL = imageURL; }

    /** Image for light backgrounds, when the feed has separate light and dark images. */
    public String getLightImageURL() { return _lightImageURL; }
    public void setLightImageURL(String lightImageURL) { _lightImageURL = lightImageURL; }

    /** Image for dark backgrounds, when the feed has separate light and dark images. */
    public String getDarkImageURL() { return _darkImageURL; }
    public void setDarkImageURL(String darkImageURL) { _darkImageURL = darkImageURL; }

    public Date getPubDate() { return _pubDate; }
    public void setPubDate(Date pubDate) { _pubDate = pubDate; }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no flags are needed.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_name);
        dest.writeString(_URL);
        dest.writeString(_summary);
        dest.writeString(_imageURL);
        dest.writeString(_lightImageURL);
        dest.writeString(_darkImageURL);
        dest.writeLong(_pubDate != null ? _pubDate.getTime() : Long.MIN_VALUE);
    }

    /**
     * Rebuilds plain FeedItems only. Each subclass needs its own CREATOR, or its extra fields are
     * lost.
     */
    public static final Parcelable.Creator<FeedItem> CREATOR = new Parcelable.Creator<FeedItem>() {
        public FeedItem createFromParcel(Parcel in) {
            return new FeedItem(in);
        }

        public FeedItem[] newArray(int size) {
            return new FeedItem[size];
        }
    };
}
