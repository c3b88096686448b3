/*
 * Gathers one user feedback report. addFiles zips the given paths into a temporary archive in the
 * app cache and keeps its path for getFile and hasFile. setEmailAddress and setUserNote fill the
 * values that getAsJSONObject writes under "email" and "notes", so they must be called before it
 * for the values to appear. getUserSettings separately builds a plain-text dump of the current
 * bible and playback state, settings, sync, device and storage details, owned products and
 * messaging registration.
 */
package com.jalrafen.audiobible.login;

import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.bible.Book;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.data.settings.OrganizationSettings;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.data.usercontent.Playlist;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.messaging.MessageTopics;
import com.jalrafen.audiobible.messaging.MessagingManager;
import com.jalrafen.audiobible.storage.StorageLocation;
import com.jalrafen.audiobible.storage.StorageManager;
import com.jalrafen.audiobible.util.FileUtils;
import com.jalrafen.billing.Product;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Feedback {

	private String _file;
	private String _emailAddress;
	private String _userNote;


	/**
	 * True only after a successful addFiles and only while that archive is still on disk, so a
	 * deleted zip reports false even though getFile still returns its path.
	 */
	public boolean hasFile() {
		return _file != null && new File(_file).exists();
	}


	public void addFiles(String[] files) {
		// create zip file and add all the files
		if (files != null && files.length > 0) {
			try {
				// createTempFile adds its own unique part after the millisecond prefix, so two
				// calls in the same millisecond still get separate files.
				File f = File.createTempFile(String.format(Locale.US, "feedback_%d", System.currentTimeMillis()), ".zip", BibleApplication.getContext().getCacheDir());
				FileUtils.zip(files, f.getAbsolutePath());
				_file = f.getAbsolutePath();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}


	/**
	 * Null until addFiles has succeeded once.
	 */
	public String getFile() {
		return _file;
	}


	public void setEmailAddress(String emailAddress) {
		_emailAddress = emailAddress;
	}


	public void setUserNote(String userNote) {
		_userNote = userNote;
	}

	/**
	 * With org.json, putting a null value removes the key, so an unset address or note is left out
	 * of the object; a JSONException makes the whole result null.
	 */
	public JSONObject getAsJSONObject() {
		JSONObject obj;

		try {
			obj = new JSONObject();
			obj.put("email", _emailAddress);
			obj.put("notes", _userNote);
		} catch (JSONException e) {
			obj = null;
		}

		return obj;
	}


	public String getUserSettings() {
		StringBuilder b = new StringBuilder();
		int index;

		// The current bible is used without a null check, so a bible must be loaded before this
		// report is built.
		Bible bible = Managers.get(Library.class).getCurrentBible();

		b.append("************ App Config ************\n");
		b.append(String.format(Locale.US, "CurrentBible: %s [%d]\n", bible.getName(), bible.getVersion()));

		// Player mode: 0 = normal, 1 = playlist, 2 = range
		index = UserSettings.getInt("currentPlaybackState");
		// Positions are stored zero-based and printed one-based, so chapter 2, verse 0 appears as
		// "3:1".
		if (index == 0) {
			b.append("PlayerMode: Normal\n");
			BiblePosition bp = UserSettings.getObject("currentBiblePosition", BiblePosition.class);
			Book book = bible.getBook(bp);
			b.append(String.format("CurrentBiblePosition: %s\n", String.format(Locale.US, "%s %d:%d", book.getName(), bp.chapter + 1, bp.verse + 1)));
		} else if (index == 1) {
			b.append("PlayerMode: Playlist\n");
			String playlistID = UserSettings.getString("currentPlaylist");
			Playlist p = Managers.get(UserContentManager.class).getPlaylist(playlistID);
			if (p != null) {
				// Progress keys are the playlist ID plus a suffix: ID "abc" reads "abc_section"
				// and "abc_item", both zero-based and shown with one added.
				int section = UserSettings.getInt(playlistID + "_section");
				int verseIndex = UserSettings.getInt(playlistID + "_item");
				b.append("Playlist: ").append(p.getName()).append("\n");
				b.append("PlaylistSection: ").append(section + 1).append("\n");
				b.append("PlaylistVerseIndex: ").append(verseIndex + 1).append("\n");
			} else {
				b.append("Invalid playlist\n");
			}
		} else if (index == 2) {
			b.append("PlayerMode: Range\n");
			BiblePosition[] ranges = UserSettings.getObject("currentRange", BiblePosition[].class);
			// A valid range holds exactly a start and an end; the book name comes from the start
			// only, so start 0:0 and end 2:4 in Genesis print "Range: Genesis 1:1  to  3:5".
			if (ranges != null && ranges.length == 2) {
				int verseIndex = UserSettings.getInt("currentRangeIndex");
				Book book = bible.getBook(ranges[0]);
				b.append("Range: ").append(book.getName()).append(" ").append(ranges[0].chapter + 1).append(":").append(ranges[0].verse + 1)
					.append("  to  ").append(ranges[ranges.length - 1].chapter + 1).append(":").append(ranges[ranges.length - 1].verse + 1).append("\n");
				b.append("CurrentVerseIndex: ").append(verseIndex + 1).append("\n");
			} else {
				b.append("Range: Invalid\n");
			}
		} else {
			b.append("PlayerMode: Unknown\n");
		}

		// Org association
		b.append(String.format("OrgAssociation: %s\n", OrganizationSettings.getOrganizationName()));

		// Each boolean setting is printed as YES or NO.
		b.append(String.format("AutoDownload: %s\n", UserSettings.getBoolean("autoDownload") ? "YES" : "NO"));
		b.append(String.format("PlayChapterIntros: %s\n", UserSettings.getBoolean("playChapterExtras") ? "YES" : "NO"));
		b.append(String.format("PlaylistEndRepeat: %s\n", UserSettings.getBoolean("repeatPlaylists") ? "YES" : "NO"));
		b.append(String.format("PlaylistSectionPrompt: %s\n", UserSettings.getBoolean("repeatPlaylists") ? "YES" : "NO"));
		b.append(String.format("HighQualityAudio: %s\n", UserSettings.getBoolean("useHighQualityAudio") ? "YES" : "NO"));
		b.append(String.format("AudioFormat: %s\n", UserSettings.getString("audioFormat")));
		b.append(String.format("MultiColumn: %s\n", UserSettings.getBoolean("multicolumn") ? "YES" : "NO"));
		b.append(String.format("Font: %s\n", UserSettings.getString("font")));
		// Locale.US keeps the digits ASCII whatever the device locale is.
		b.append(String.format(Locale.US, "FontSize: %d\n", UserSettings.getInt("fontSize")));
		b.append(String.format("KeepScreenOn: %s\n", UserSettings.getBoolean("disableAutoScreenLock") ? "YES" : "NO"));

		// Login Status
		b.append(String.format("UserLoggedIn: %s\n", Managers.get(LoginManager.class).isLoggedIn() ? "YES" : "NO"));

		// Video Playback
		b.append(String.format("CompatVideoPlayback: %s\n", UserSettings.getBoolean("useCompatVideoPlayback") ? "YES" : "NO"));

		// Sync Status
		b.append(String.format("SyncEnabled: %s\n", UserSettings.getBoolean("contentSyncEnabled") ? "YES" : "NO"));
		// The value is in epoch milliseconds; zero or below prints "Never".
		long timestamp = UserSettings.getLong("lastSyncTime");
		if (UserSettings.getBoolean("contentSyncEnabled")) {
			String ts = "Never";
			if (timestamp > 0) {
				// Formatted in the device's default locale and time zone, in the default date and
				// time style.
				DateFormat sf = SimpleDateFormat.getDateTimeInstance();
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(timestamp);
				ts = sf.format(calendar.getTime());
			}
			b.append(String.format("LastSync: %s\n", ts));
			b.append(String.format("SyncPlaylists: %s\n", UserSettings.getBoolean("contentSyncPlaylists") ? "YES" : "NO"));
			b.append(String.format("SyncBookmarks: %s\n", UserSettings.getBoolean("contentSyncBookmarks") ? "YES" : "NO"));
			b.append(String.format("SyncNotes: %s\n", UserSettings.getBoolean("contentSyncNotes") ? "YES" : "NO"));
			b.append(String.format("SyncHighlights: %s\n", UserSettings.getBoolean("contentSyncHighlights") ? "YES" : "NO"));
			b.append(String.format("SyncReadingPosition: %s\n", UserSettings.getBoolean("contentSyncReadingPosition") ? "YES" : "NO"));
			b.append(String.format("SyncTags: %s\n", UserSettings.getBoolean("contentSyncTags") ? "YES" : "NO"));
			b.append("************ Device Info ************\n");
			// These values come straight from android.os.Build and identify the hardware and
			// firmware build.
			b.append(String.format("DeviceManufacture: %s\n", android.os.Build.MANUFACTURER));
			b.append(String.format("DeviceBrand: %s\n", android.os.Build.BRAND));
			b.append(String.format("Device: %s\n", android.os.Build.DEVICE));
			b.append(String.format("DeviceModel: %s\n", android.os.Build.MODEL));
			b.append(String.format("DeviceProduct: %s\n", android.os.Build.PRODUCT));
			b.append(String.format("DeviceBuildID: %s\n", android.os.Build.ID));
			b.append(String.format("DeviceBuildDisplay: %s\n", android.os.Build.DISPLAY));
			b.append(String.format("DeviceBoard: %s\n", android.os.Build.BOARD));
			// Printed as a raw byte count with Locale.US digits.
			b.append(String.format(Locale.US, "AvailableSpaceBytes: %d\n", Managers.get(StorageManager.class).getAvailableSpace()));
			StorageLocation loc = Managers.get(StorageManager.class).getCurrentStorageLocation();
			if (loc != null) {
				b.append(String.format("CurrentStorageLocation: %s\n", loc.toString()));
			}
			List<StorageLocation> list = Managers.get(StorageManager.class).getAvailableLocations();
			if (list != null) {
				for (StorageLocation l : list) {
					b.append(String.format("AvailableStorageLocation: %s\n", l.toString()));
				}
			}
		}

		// Owned Products
		List<Product> owned = BillingManager.manager().getOwnedItems();
		// getOwnedItems is used without a null check, so it must return a list, empty when nothing
		// is owned.
		b.append("************ Owned Items ************\n");
		if (owned.size() > 0) {
			for (Product p : owned) {
				// Rented items show the rental SKU, rented date and rental end; bought items show
				// the purchase SKU.
				if (p.isRented()) {
					b.append(String.format("Item: %s  :  %s :  Rented %s   %s\n", p.getName(), p.getRentalSku(), p.getRentedDate(), p.getRentalStartedFinishDate()));
				} else {
					b.append(String.format("Item: %s  :  %s\n", p.getName(), p.getPurchaseSku()));
				}
			}
		} else {
			b.append("nothing owned.\n");
		}

		// messaging info
		if (MessagingManager.manager() != null && MessagingManager.manager().isProviderAvailable()) {
			// The messaging section appears only when a messaging manager exists and its provider
			// is available; otherwise it is left out entirely.
			b.append("************ Messaging Info ************\n");
			b.append(String.format("DeviceARN: %s\n", MessagingManager.manager().getSNSEndpointARN()));
			b.append(String.format("DeviceToken: %s\n", MessagingManager.manager().getDeviceToken()));
			ArrayList<MessageTopics.Topic> topics = MessagingManager.manager().getMessageTopics();
			// A null topic list adds no Topic lines, leaving only the ARN and token.
			if (topics != null) {
				for (MessageTopics.Topic t : topics) {
					b.append(String.format("Topic: %s     :   subscription arn: %s\n", t.getTopicARN(), t.getSubscriptionARN()));
				}
			}
		}

		// Every line ends with a newline, so the report can be appended to other text as is.
		return b.toString();
	}


}
