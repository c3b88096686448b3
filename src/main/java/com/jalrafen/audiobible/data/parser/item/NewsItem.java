package com.jalrafen.audiobible.data.parser.item;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A news entry. It is a MediaItem so that news typed as video can be played; other news opens
 * in a web view.
 */
public class NewsItem extends MediaItem {

    public NewsItem() {
    }

    /**
     * Adds no fields of its own, so it reads exactly what MediaItem.writeToParcel wrote.
     */
    protected NewsItem(Parcel in) {
        super(in);
    }

    /**
     * A CREATOR of its own, so unparcelling gives back a NewsItem rather than a plain MediaItem.
     */
    public static final Parcelable.Creator<NewsItem> CREATOR = new Parcelable.Creator<NewsItem>() {
        public NewsItem createFromParcel(Parcel in) {
            return new NewsItem(in);
        }

        public NewsItem[] newArray(int size) {
            return new NewsItem[size];
        }
    };
}
