/*
 * Holds one broadcast's episode and show texts plus four long time values, and writes them into a
 * Parcel after FeedItem's own fields. The Parcel constructor must read the three strings and then
 * the four longs in exactly the order writeToParcel writes them. CREATOR is the entry point the
 * framework uses to rebuild items and arrays.
 */
package com.jalrafen.audiobible.data.parser.item;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One broadcast of a schedule: the show (getName, getShowSummary), the episode, the broadcast day
 * (getBroadcastDate, ms) and the start and end times within it and length, all in milliseconds.
 */
public class ScheduleItem extends FeedItem {

    private String _episodeName;
    private String _episodeSummary;
    private String _showSummary;
    /**
     * Long fields stay 0 when no setter is called, so in a parcel an unset time looks the same as
     * a time of zero.
     */
    private long _broadcastDate;
    private long _startTime;
    private long _endTime;
    private long _length;

    public ScheduleItem() {
    }

    protected ScheduleItem(Parcel in) {
        // FeedItem's fields come first because writeToParcel writes them first; reading them in
        // any other position would shift every later value.
        super(in);
        _episodeName = in.readString();
        _episodeSummary = in.readString();
        _showSummary = in.readString();
        _broadcastDate = in.readLong();
        _startTime = in.readLong();
        _endTime = in.readLong();
        _length = in.readLong();
    }

    public String getEpisodeName() { return _episodeName; }
    public void setEpisodeName(String episodeName) { _episodeName = episodeName; }

    public String getEpisodeSummary() { return _episodeSummary; }
    public void setEpisodeSummary(String episodeSummary) { _episodeSummary = episodeSummary; }

    public String getShowSummary() { return _showSummary; }
    public void setShowSummary(String showSummary) { _showSummary = showSummary; }

    public long getBroadcastDate() { return _broadcastDate; }
    public void setBroadcastDate(long broadcastDate) { _broadcastDate = broadcastDate; }

    public long getStartTime() { return _startTime; }
    public void setStartTime(long startTime) { _startTime = startTime; }

    public long getEndTime() { return _endTime; }
    public void setEndTime(long endTime) { _endTime = endTime; }

    public long getLength() { return _length; }
    public void setLength(long length) { _length = length; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the contract with the Parcel constructor: a new field must be added at the
        // same place in both methods.
        super.writeToParcel(dest, flags);
        dest.writeString(_episodeName);
        dest.writeString(_episodeSummary);
        dest.writeString(_showSummary);
        dest.writeLong(_broadcastDate);
        dest.writeLong(_startTime);
        dest.writeLong(_endTime);
        dest.writeLong(_length);
    }

    public static final Parcelable.Creator<ScheduleItem> CREATOR = new Parcelable.Creator<ScheduleItem>() {
        public ScheduleItem createFromParcel(Parcel in) {
            return new ScheduleItem(in);
        }

        public ScheduleItem[] newArray(int size) {
            return new ScheduleItem[size];
        }
    };
}
