/*
 * Holds one history record: a Bible position plus an optional playlist name with section and verse
 * indices. Its field-by-field equality is what HistoryManager uses to skip back-to-back
 * duplicates.
 */
package com.jalrafen.audiobible.data.history;

import com.jalrafen.audiobible.data.bible.BiblePosition;

public class HistoryEntry
{
	public BiblePosition position;
	public String playlist;
	public int playlistSection = -1;
	public int playlistVerse = -1;

	/**
	 * Only the playlist name decides this, so an entry with a name but section and verse still at
	 * -1 still counts as a playlist entry.
	 */
	public boolean isPlaylistEntry() {
		return playlist != null;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof HistoryEntry) {
			HistoryEntry entry = (HistoryEntry) obj;
			if (this == entry) {
				return true;
			} else {
				// A null position or playlist matches only another null, while section and verse
				// are compared as plain ints.
				return ((this.position == null && entry.position == null) || (this.position != null && this.position.equals(entry.position))) &&
					   ((this.playlist == null && entry.playlist == null) || (this.playlist != null && this.playlist.equals(entry.playlist))) &&
					   (this.playlistSection == entry.playlistSection) &&
					   (this.playlistVerse == entry.playlistVerse);
			}
		}
		return false;
	}
}
