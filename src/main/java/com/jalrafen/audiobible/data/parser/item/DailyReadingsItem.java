package com.jalrafen.audiobible.data.parser.item;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalrafen.audiobible.data.usercontent.Playlist;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.manager.Managers;

/**
 * The result of the daily readings feed: the (hidden) readings playlist. In a parcel the playlist
 * goes by its UUID and is looked up again in UserContentManager.
 */
public class DailyReadingsItem extends FeedItem {

    private Playlist _playlist;

    public DailyReadingsItem() {
    }

    protected DailyReadingsItem(Parcel in) {
        super(in);
        String uuid = in.readString();
        // Only the UUID is in the parcel. The playlist is looked up in UserContentManager, and a
        // null UUID means no playlist.
        _playlist = uuid != null ? Managers.get(UserContentManager.class).getPlaylist(uuid) : null;
    }

    public Playlist getPlaylist() { return _playlist; }
    public void setPlaylist(Playlist playlist) { _playlist = playlist; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Writing the UUID instead of the playlist keeps the parcel small. The playlist must still
        // be known to UserContentManager when the parcel is read.
        dest.writeString(_playlist != null ? _playlist.getUUID() : null);
    }

    public static final Parcelable.Creator<DailyReadingsItem> CREATOR = new Parcelable.Creator<DailyReadingsItem>() {
        public DailyReadingsItem createFromParcel(Parcel in) {
            return new DailyReadingsItem(in);
        }

        public DailyReadingsItem[] newArray(int size) {
            return new DailyReadingsItem[size];
        }
    };
}
