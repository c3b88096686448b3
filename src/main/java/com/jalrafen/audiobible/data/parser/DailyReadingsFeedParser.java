/*
 * Requests a two-week range of daily readings as JSON and turns each day into a section of a
 * hidden playlist stored through UserContentManager. That playlist is reported to listeners
 * wrapped in a single DailyReadingsItem. parse first reports any playlist already stored under the
 * fixed UUID, then starts the base parser on a URL it builds itself and ignores the feedURL
 * argument. The URL overload of loadItems downloads the JSON, and loadPlaylist, loadSection and
 * the reference helpers turn it into section titles, HTML descriptions and playlist entries.
 */
package com.jalrafen.audiobible.data.parser;

import android.text.TextUtils;
import android.text.format.DateFormat;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.bible.Book;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.data.parser.item.DailyReadingsItem;
import com.jalrafen.audiobible.data.parser.item.FeedItem;
import com.jalrafen.audiobible.data.usercontent.Playlist;
import com.jalrafen.audiobible.data.usercontent.PlaylistSection;
import com.jalrafen.audiobible.data.usercontent.PlaylistSectionEntry;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.util.VerseUtils;

import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DailyReadingsFeedParser extends Parser {

    private static final String NAME = "Daily Mass Readings";
    /**
     * Fixed identifier that lets parse and loadPlaylist find the playlist saved by an earlier
     * load.
     */
    private static final String UUID = "F6C707DF-8E05-4C7E-A391-05D3702C896E";

    private final static String BASE_READINGS_URL = "http://www.gartevo.com/api/readings";

    private final Logger _logger = LoggerFactory.getLogger(DailyReadingsFeedParser.class);

    private final UserContentManager _userContentManager = Managers.get(UserContentManager.class);

    /**
     * HTML pieces for a section description. START_TABLE takes the localized caption, START_TYPE
     * and DIVIDER_FORMAT take the HTML-encoded reading kind, and END_TYPE closes each row before
     * END_TABLE closes the table.
     */
    private final static String START_TABLE = "<center><table class=\"droutline\"><tr><td colspan=\"2\"><center><b>%s</b><p/></center></td></tr>";
    private final static String START_TYPE = "<tr><td class=\"drtype\">%s:</td><td class=\"drreadings\">";
    private final static String DIVIDER_FORMAT = "<br/><fieldset class=\"groupdivider\"><legend>%s</legend></fieldset>";
    private final static String END_TYPE = "</td></tr>";
    private final static String END_TABLE = "</table></center>";

    @Override
    protected ArrayList<FeedItem> loadItems(XmlPullParser xmlParser) {
        // The feed is JSON, so the XML variant is not used.
        return null;
    }

    @Override
    public void parse(String feedURL, final ParserListener origListener) {
        // Check to see if we have a most current playlist for the readings.
        // If so, then immediately update the caller.
        Playlist readingsPlaylist = _userContentManager.getPlaylist(UUID);
        // When a playlist is already stored, the listener may be called twice: once here with
        // fromCache true, and again when the load below finishes or fails.
        if (readingsPlaylist != null) {
            if (origListener != null) {
                ArrayList<FeedItem> items = new ArrayList<FeedItem>();
                DailyReadingsItem dailyReadingsItem = new DailyReadingsItem();
                dailyReadingsItem.setPlaylist(readingsPlaylist);
                items.add(dailyReadingsItem);
                origListener.onCompletion(this, items, true);
            }
        }

        // Go get the newest readings.
        super.parse(getFeedURL(), new ParserListener() {
            @Override
            public void onCompletion(Parser parser, ArrayList<FeedItem> items, boolean fromCache) {
                if (origListener != null) {
                    origListener.onCompletion(parser, items, fromCache);
                }
            }

            @Override
            public void onError(Parser parser, String error) {
                if (origListener != null) {
                    origListener.onError(parser, error);
                }
            }
        });
    }

    @Override
    protected ArrayList<FeedItem> loadItems(URL url, boolean cacheLocally) throws IOException, XmlPullParserException, JSONException {
        // A canceled load returns null without downloading. The raw JSON text, not the built
        // playlist, is cached under the request URL, and only when caching was requested and the
        // load is still not canceled.
        if (!isCanceled()) {
            String jsonText = getData(url);
            JSONArray daysArray = new JSONArray(jsonText);
            ArrayList<FeedItem> items = new ArrayList<FeedItem>();
            Playlist readingsPlaylist = loadPlaylist(daysArray);
            if (readingsPlaylist != null) {
                DailyReadingsItem dailyReadingsItem = new DailyReadingsItem();
                dailyReadingsItem.setPlaylist(readingsPlaylist);
                items.add(dailyReadingsItem);
            }
            if (cacheLocally && !isCanceled()) {
                cacheFeed(jsonText, url.toString());
            }
            return items;
        }
        else {
            return null;
        }
    }

    private String getFeedURL() {
        Calendar calendar = Calendar.getInstance();

        // Get the readings for the previous week through the next week so the current day is
        // roughly in the middle.
        calendar.setTime(new Date());
        // Steps back 7 days and then forward 13 from there, so the range runs from 7 days before
        // today to 6 days after, which is 14 days counting both ends.
        calendar.add(Calendar.DAY_OF_MONTH, -7);
        Date startDate = calendar.getTime();
        calendar.add(Calendar.DAY_OF_MONTH, 13);
        Date endDate = calendar.getTime();
        // Locale.US keeps the yyyy-MM-dd path segments in ASCII digits whatever the device locale.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        return String.format("%s/%s/%s.json", BASE_READINGS_URL, dateFormatter.format(startDate), dateFormatter.format(endDate));
    }

    private Playlist loadPlaylist(JSONArray daysArray) {
        Playlist existingPlaylist = _userContentManager.getPlaylist(UUID);

        Playlist playlist = new Playlist();
        playlist.setUUID(UUID);
        playlist.setHidden(true);
        playlist.setName(BibleApplication.getContext().getString(R.string.daily_readings_title));

        // Keep the same file name as an existing playlist if possible.
        if (existingPlaylist != null) {
            // A new playlist is built on every load, and it keeps the stored playlist's file name.
            playlist.setFilename(existingPlaylist.getFilename());
        }

        try {
            // Load each day in the JSON feed.
            for (int section = 0; section < daysArray.length() && !isCanceled(); section++) {
                JSONObject daysObject = daysArray.getJSONObject(section);
                loadSection(daysObject, playlist);
            }
        }
        catch (Exception e) {
            _logger.error("Error parsing feed.", e);
        }
        _userContentManager.addPlaylist(playlist, true, false);
        return playlist;
    }

    private void loadSection(JSONObject daysObject, Playlist playlist) throws JSONException {
        StringBuilder sectionTitle = new StringBuilder();

        String dateString = daysObject.optString("date");
        String liturgicalString = daysObject.optString("title");

        if (!TextUtils.isEmpty(dateString)) {
            // Convert the date into something more human readable.
            sectionTitle.append(localizeDateString(dateString));
        }
        // The newline is added only when both parts exist. When neither exists, the section title
        // is empty.
        if (!TextUtils.isEmpty(dateString) && !TextUtils.isEmpty(liturgicalString)) {
            sectionTitle.append("\n");
        }
        if (!TextUtils.isEmpty(liturgicalString)) {
            // Translate common words for easier reading.
            sectionTitle.append(translateCommonWords(liturgicalString));
        }
        PlaylistSection section = playlist.addSection(sectionTitle.toString());

        StringBuilder content = new StringBuilder(String.format(START_TABLE, BibleApplication.getContext().getString(R.string.daily_readings_based_on)));

        String type;
        String[] citations;
        // A missing or empty groups array throws JSONException here or on the next line. The
        // section added above then keeps its title but gets no description, and loadPlaylist's
        // catch drops every later day.
        JSONArray groupsArray = daysObject.getJSONArray("groups");

        // Only the first group is used.
        JSONObject daysGroup = groupsArray.getJSONObject(0);
        JSONArray readingsArray = daysGroup.getJSONArray("readings");
        for (int reading = 0; reading < readingsArray.length(); reading++) {
            JSONObject readingsObject = readingsArray.getJSONObject(reading);
            type = readingsObject.optString("kind");
            citations = loadTextReferences(readingsObject);
            // A reading with no kind or no usable citation gets neither a table row nor a playlist
            // entry.
            if (!TextUtils.isEmpty(type) && citations != null) {
                String encodedType = TextUtils.htmlEncode(type);
                content.append(String.format(START_TYPE, encodedType));

                int i = 0;
                for (String reference : citations) {
                    String cleanedReference = cleanReference(reference);

                    // Translate the book name to the user's Bible translation.
                    content.append(TextUtils.htmlEncode(translateVerseString(cleanedReference)));

                    // Create entries for single chapter playing. The first reference gets a header row.
                    String verseDivider = null;
                    // Only a reading's first citation gets a divider. Because loadTextReferences
                    // returns a single-element array, each reading yields one entry that carries
                    // the divider, and no <br/> is added.
                    if (i == 0) {
                        verseDivider = String.format(DIVIDER_FORMAT, encodedType);
                    }
                    if (i != citations.length - 1) {
                        content.append("<br/>");
                    }
                    PlaylistSectionEntry entry = new PlaylistSectionEntry();
                    entry.setDescription(verseDivider);
                    entry.setText(cleanedReference);

                    section.addEntry(entry);
                    i++;
                }

                content.append(END_TYPE);
            }
        }
        content.append(END_TABLE);
        section.setDescription(content.toString());
    }

    /**
     * Returns the first citation that isVulgateReference does not reject, as a one-element array
     * with semicolons turned into commas: for example, 'Isaiah 1:1-3; 5' gives 'Isaiah 1:1-3, 5'.
     * A missing or empty citations array gives null.
     */
    private String[] loadTextReferences(JSONObject readingsObject) throws JSONException {
        JSONArray citationArray = readingsObject.optJSONArray("citations");
        if (citationArray != null) {
            for (int citation = 0; citation < citationArray.length(); citation++) {
                String reference = citationArray.getString(citation);

                // Ignore Vulgate references.
                if (!isVulgateReference(reference)) {
                    // Only the first usable reference is returned, with semicolons turned into commas.
                    return new String[]{reference.replace(';', ',')};
                }
            }
        }
        return null;
    }

    private boolean isVulgateReference(String reference) {
        // Vulgate references can't be identified yet.
        return false;
    }

    private String localizeDateString(String dateString) {
        // The date comes down in the feed in this format.
        SimpleDateFormat dateFormat = new SimpleDateFormat("M/d/yyyy", Locale.US);
        try {
            Date date = dateFormat.parse(dateString);

            // Build a string appropriate for the user's current locale.
            char[] order = DateFormat.getDateFormatOrder(BibleApplication.getContext());
            // Follows the locale's day and month order and uses the full month name. An order of
            // d, M, y gives 'd MMMM yyyy', and M, d, y gives 'MMMM d yyyy'. The year is always
            // placed last.
            StringBuilder builder = new StringBuilder();
            for (char character : order) {
                if (character == 'd') {
                    builder.append("d ");
                }
                else if (character == 'M') {
                    builder.append("MMMM ");
                }
            }
            builder.append("yyyy");

            SimpleDateFormat localeDateFormat = new SimpleDateFormat(builder.toString(), Locale.getDefault());
            dateString = localeDateFormat.format(date);
        }
        catch (Exception e) {
            // If the date can't be parsed, just leave it alone.
        }
        return dateString;
    }

    /**
     * The replacements run in order and match anywhere in the string. Single-chapter books get a
     * chapter prefix, so 'Philemon 7-20' becomes 'Philemon 1: 7-20'. Other pairs remap verse
     * numbers, so 'Malachi 3:19-20' becomes 'Malachi 4:1-2'.
     */
    private String cleanReference(String reference) {
        // Some Bible translations don't have the exact same layout.
        String cleanedReference = reference.replace("Esther C:12, 14-16, 23-25", "Esther 14:1, 3-5, 12-14")
                .replace(";", ",")
                .replace("--", "-")
                .replace("Obadiah", "Obadiah 1:")
                .replace("Philemon", "Philemon 1:")
                .replace("2 John", "2 John 1:")
                .replace("3 John:", "3 John 1:")
                .replace("Jude", "Jude 1:")
                .replace("Zechariah 2:14-17", "Zechariah 2:10-13")
                .replace("Zechariah 2:5-9, 14-15", "Zechariah 2:1-5, 10-11")
                .replace("Psalms 52:10-11", "Psalms 52:8-9")
                .replace("Malachi 3:19-20", "Malachi 4:1-2");

        // If just Wisdom is specified, add "of Solomon" to make sure the correct book is found.
        if (cleanedReference.matches("^Wisdom [1-9].*")) {
            // The pattern needs a digit right after 'Wisdom ', so 'Wisdom 7:7-11' is expanded
            // while text already reading 'Wisdom of Solomon' is left as is.
            cleanedReference = cleanedReference.replace("Wisdom", "Wisdom of Solomon");
        }
        return cleanedReference;
    }

    /**
     * Replaces the book's standard name with the current Bible's name for it. If VerseUtils
     * resolves no position, or the Bible lacks the book, the string is returned unchanged.
     */
    private String translateVerseString(String verseString) {
        BiblePosition position = VerseUtils.getPosition(verseString);
        if (position != null && !position.isEmpty()) {
            Library library = Managers.get(Library.class);
            Book book = library.getCurrentBible().getBook(position);
            if (book != null) {
                verseString = verseString.replace(book.getStandardName(), book.getName());
            }
        }
        return verseString;
    }

    /**
     * Case-sensitive substring replacements applied in order, so a word also matches when it sits
     * inside a longer word.
     */
    private String translateCommonWords(String string) {
        String result = string.replace("Weekday", BibleApplication.getContext().getString(R.string.daily_readings_weekday));
        result = result.replace("Reading", BibleApplication.getContext().getString(R.string.daily_readings_reading));
        result = result.replace("Gospel", BibleApplication.getContext().getString(R.string.daily_readings_gospel));
        result = result.replace("Psalm", BibleApplication.getContext().getString(R.string.daily_readings_psalm));
        return result;
    }
}
