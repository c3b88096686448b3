/*
 * Holds a feed entry's media fields and writes them into a Parcel after the fields FeedItem
 * writes, so an item can pass between Android components. The Parcel constructor reads the same
 * fields back in the order writeToParcel wrote them, and CREATOR is what the framework calls to
 * rebuild single items and arrays.
 */
package com.jalrafen.audiobible.data.parser.item;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An audio or video entry: the URL to play, with an optional pre-roll clip, subtitle (VTT) file and
 * a placeholder image shown before a video starts.
 */
public class MediaItem extends FeedItem {

    public enum MediaType {
        UNKNOWN,
        AUDIO,
        VIDEO
    }

    /**
     * Starts as UNKNOWN rather than null because writeToParcel stores it with name(), so setType
     * must not be given null.
     */
    private MediaType _type = MediaType.UNKNOWN;
    private String _prerollURL;
    private String _subtitleFileUrl;
    private String _videoPlaceholderImageURL;

    public MediaItem() {
    }

    protected MediaItem(Parcel in) {
        super(in);
        // valueOf rebuilds the constant from the name written by writeToParcel; a name that
        // matches no constant throws IllegalArgumentException.
        _type = MediaType.valueOf(in.readString());
        _prerollURL = in.readString();
        _subtitleFileUrl = in.readString();
        _videoPlaceholderImageURL = in.readString();
    }

    public MediaType getType() { return _type; }
    public void setType(MediaType type) { _type = type; }

    public String getPrerollURL() { return _prerollURL; }
    public void setPrerollURL(String prerollURL) { _prerollURL = prerollURL; }

    public String getSubtitleFileUrl() { return _subtitleFileUrl; }
    public void setSubtitleFileUrl(String subtitleFileUrl) { _subtitleFileUrl = subtitleFileUrl; }

    public String getVideoPlaceholderImageURL() { return _videoPlaceholderImageURL; }
    public void setVideoPlaceholderImageURL(String videoPlaceholderImageURL) { _videoPlaceholderImageURL = videoPlaceholderImageURL; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(_type.name());
        dest.writeString(_prerollURL);
        dest.writeString(_subtitleFileUrl);
        dest.writeString(_videoPlaceholderImageURL);
    }

    public static final Parcelable.Creator<MediaItem> CREATOR = new Parcelable.Creator<MediaItem>() {
        public MediaItem createFromParcel(Parcel in) {
            return new MediaItem(in);
        }

        public MediaItem[] newArray(int size) {
            return new MediaItem[size];
        }
    };
}
