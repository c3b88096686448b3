/*
 * Keeps an in-memory, newest-first list of history entries and stores it as XML in a file under
 * the path given to the constructor. initialize creates the list and calls load, so count,
 * getEntries and addEntry depend on it having run first. load reads the current file; if that file
 * is missing, it imports a legacy file located through StorageManager or else creates an empty
 * file. addEntry puts a new entry at the front and trims the list at capacity. It then calls save,
 * which rewrites the whole file and sends ACTION_HISTORY_UPDATED as a local broadcast.
 */
package com.jalrafen.audiobible.data.history;

import android.content.Intent;
import android.util.Xml;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.manager.IManager;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.storage.StorageManager;
import com.jalrafen.audiobible.util.FileUtils;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class HistoryManager implements IManager
{
	/**
	 * Despite the extension, the file holds the XML document written by save.
	 */
	private static final String HISTORY_FILE = "history.txt";
	private static final int MAX_HISTORY_SIZE = 25;

	public final static String ACTION_HISTORY_UPDATED = "historyUpdated";

	private final Logger _logger = LoggerFactory.getLogger(HistoryManager.class);
	private final String _path;
	/**
	 * Stays null until initialize runs, and isInitialized reports exactly that null check.
	 */
	private ArrayList<HistoryEntry> _history;

	public HistoryManager(String path) {
		_path = path;
	}

	@Override
	public void initialize()
	{
		// The guard makes repeated initialize calls do nothing, so the file is loaded once.
		if (!isInitialized()) {
			_logger.info("Initializing History Manager.");
			_logger.info("History path set to '" + _path + "'.");

			_history = new ArrayList<>();

			load();
		}
	}

	@Override
	public void postInitialize() {}

	@Override
	public void shutdown() {}

	@Override
	public void doUpdate() {}

	@Override
	public boolean isInitialized() {
		return _history != null;
	}

	public int count() {
		return _history.size();
	}

	/**
	 * The view is backed by the live list, so it reflects later additions and cannot be used to
	 * change them.
	 */
	public List<HistoryEntry> getEntries() {
		return Collections.unmodifiableList(_history);
	}

	public void addEntry(HistoryEntry entry) {
		// Only the newest entry is compared, so a repeat of the last entry is ignored but a match
		// with an older one is still added; adding A, B, A gives A, B, A with the newest first.
		if (_history.size() == 0 || !_history.get(0).equals(entry)) {
			// Removing the oldest entry at exactly the limit before the insert keeps the list at
			// 25 entries once the new one is added.
			if (_history.size() == MAX_HISTORY_SIZE) {
				_history.remove(_history.size() - 1);
			}
			_history.add(0, entry);
			save();
		}
	}

	/**
	 * The document is built in a StringWriter and written in one call; any exception is logged,
	 * and in that case no broadcast is sent.
	 */
	private void save()
	{
		try {
			XmlSerializer serializer = Xml.newSerializer();
			StringWriter writer = new StringWriter();

			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);

			serializer.startTag(null, "entries");

			for (HistoryEntry entry : _history) {
				serializer.startTag(null, "entry")
				.startTag(null, "biblePosition").text(positionToString(entry.position)).endTag(null, "biblePosition");
				// Playlist elements appear only for playlist entries, so on reload those entries
				// get a null playlist and -1 indices from the parser defaults.
				if (entry.isPlaylistEntry()) {
					serializer.startTag(null, "playlist").text(entry.playlist).endTag(null, "playlist")
					.startTag(null, "playlistSection").text(Integer.toString(entry.playlistSection)).endTag(null, "playlistSection")
					.startTag(null, "playlistVerse").text(Integer.toString(entry.playlistVerse)).endTag(null, "playlistVerse");
				}
				serializer.endTag(null, "entry");
			}

			serializer.endDocument();
			serializer.flush();

			FileUtils.write(writer.toString(), FileUtils.combine(_path, HISTORY_FILE));

			notifyUpdate();
		} catch (Exception e) {
			_logger.error("Failed to save history.", e);
		}
	}

	private void load()
	{
		// Clearing first means entries are never appended to a list that already holds data.
		_history.clear();

		String filePath = FileUtils.combine(_path, HISTORY_FILE);

		if (FileUtils.exists(filePath)) {
			_logger.info("Loading history file: '" + HISTORY_FILE + "'.");
			try {
				String xml = FileUtils.read(filePath);
				parseHistory(xml);
			} catch (IOException | XmlPullParserException ex) {
				_logger.error("Failed to read history file.", ex);
			}
		} else {
			boolean isNewFile = true;

			// Convert legacy history file.
			String legacyFilePath = Managers.get(StorageManager.class).getLegacyAbsolutePath(HISTORY_FILE);
			if (legacyFilePath != null && FileUtils.exists(legacyFilePath)) {
				try {
					String xml = FileUtils.read(legacyFilePath);
					parseHistory(xml);

					// The imported entries are reversed before saving, so they end up in the
					// opposite order from the legacy file; save then writes them under the current
					// path and broadcasts an update.
					Collections.reverse(_history);
					save();

					isNewFile = false;

					_logger.info("Imported legacy history file: '" + legacyFilePath + "'.");
				} catch (IOException | XmlPullParserException ex) {
					_logger.info("Failed to import legacy history file.", ex);
					// After a failed import, isNewFile is still true, so the file at the current
					// path is deleted and then recreated empty below.
					FileUtils.delete(filePath);
				}
			}
			if (isNewFile) {
				try {
					// An empty file is valid input, because parseHistory returns at once on empty
					// text.
					FileUtils.write("", filePath);
					_logger.info("Created new history file: '" + HISTORY_FILE + ".");
				} catch (IOException e) {
					_logger.error("Failed to create history file.", e);
				}
			}
		}
	}

	private void parseHistory(String xml) throws XmlPullParserException, IOException
	{
		if (xml == null || xml.length() == 0) {
			return;
		}

		StringReader reader = new StringReader(xml);
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(reader);

			int eventType = parser.getEventType();
			// name remembers the latest start tag, so each TEXT event is credited to the element
			// it appears in.
			String name = "";
			BiblePosition biblePosition = null;
			String playlist = null;
			int playlistSection = -1;
			int playlistVerse = -1;

			String tagName;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					name = parser.getName();
					tagName = name;
				} else if (eventType == XmlPullParser.TEXT) {
					tagName = name;
					if (tagName.compareToIgnoreCase("biblePosition") == 0) {
						biblePosition = parsePosition(parser.getText());
					} else if (tagName.compareToIgnoreCase("playlist") == 0) {
						playlist = parser.getText();
					} else if (tagName.compareToIgnoreCase("playlistSection") == 0) {
						// playlistSection and playlistVerse are parsed with Integer.parseInt.
						playlistSection = Integer.parseInt(parser.getText());
					} else if (tagName.compareToIgnoreCase("playlistVerse") == 0) {
						playlistVerse = Integer.parseInt(parser.getText());
					}
				} else if (eventType == XmlPullParser.END_TAG && parser.getName().compareToIgnoreCase("entry") == 0) {
					// parsePosition never returns null, so any entry that contains a biblePosition
					// element qualifies here.
					if (biblePosition != null) {
						HistoryEntry entry = new HistoryEntry();
						entry.position = biblePosition;
						entry.playlist = playlist;
						entry.playlistSection = playlistSection;
						entry.playlistVerse = playlistVerse;

						_history.add(entry);

						// These values are reset after each stored entry so that the next entry
						// starts from the defaults.
						name = "";
						biblePosition = null;
						playlist = null;
						playlistSection = -1;
						playlistVerse = -1;
					}
				}

				eventType = parser.next();
			}
		} finally {
			// The finally block closes the reader even when parsing throws.
			reader.close();
		}
	}

	private String positionToString(BiblePosition position) {
		// The position is written as book,chapter,verse; for example, book 1, chapter 3, verse 16
		// gives "1,3,16", which is the form parsePosition splits back apart.
		return position.book + "," + position.chapter + "," + position.verse;
	}

	private BiblePosition parsePosition(String text)
	{
		// When the text is null, does not split into three tokens, or contains a non-number, a
		// default BiblePosition is returned instead of null.
		BiblePosition position = new BiblePosition();

		if (text != null) {
			String[] tokens = text.split(",");
			if (tokens.length == 3) {
				try {
					int book = Integer.parseInt(tokens[0]);
					int chapter = Integer.parseInt(tokens[1]);
					int verse = Integer.parseInt(tokens[2]);
					position.book = book;
					position.chapter = chapter;
					position.verse = verse;
				} catch (NumberFormatException e) {
					_logger.error("Invalid position for history entry (" + text + ").", e);
				}
			}
		}
		return position;
	}

	private void notifyUpdate()
	{
		Intent i = new Intent(ACTION_HISTORY_UPDATED);
		LocalBroadcastManager.getInstance(BibleApplication.getContext()).sendBroadcast(i);
	}
}
