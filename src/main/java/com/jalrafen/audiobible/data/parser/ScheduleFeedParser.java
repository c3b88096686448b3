/*
 * Turns a schedule XML feed into a flat list of ScheduleItems. loadItems skips every tag until the
 * schedule root, remembers the date of the latest day tag and hands each program tag to loadItem,
 * which reads up to its closing tag. loadItem converts the start and end texts with timeOfDay and
 * derives the length, wrapping across midnight.
 */
package com.jalrafen.audiobible.data.parser;

import com.jalrafen.audiobible.data.parser.item.FeedItem;
import com.jalrafen.audiobible.data.parser.item.ScheduleItem;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses a broadcast schedule feed into ScheduleItems, in feed order:
 * a "schedule" root holding "day" nodes (attribute date="yyyy-MM-dd"), each holding "program"
 * nodes with title, summary (the show), episode, episodeSummary, start and end ("HH:mm").
 * The broadcast date is the day's local midnight; start and end are milliseconds into the day, an
 * end before the start running past midnight.
 */
public class ScheduleFeedParser extends Parser {

    /**
     * 86,400,000 ms, used to wrap program lengths that cross midnight.
     */
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    private final Logger _logger = LoggerFactory.getLogger(ScheduleFeedParser.class);

    @Override
    protected ArrayList<FeedItem> loadItems(XmlPullParser xmlParser) {
        ArrayList<FeedItem> items = new ArrayList<>();
        boolean inSchedule = false;
        // Programs met before any day tag get 0 as their broadcast date.
        long broadcastDate = 0;
        try {
            while (xmlParser.next() != XmlPullParser.END_DOCUMENT) {
                if (xmlParser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                if (!inSchedule) {
                    inSchedule = xmlParser.getName().equalsIgnoreCase("schedule");
                }
                else if (xmlParser.getName().equalsIgnoreCase("day")) {
                    // Parsed in the device's default time zone, so the value is local midnight of
                    // that day; a date that fails to parse throws and ends the whole parse through
                    // the outer catch.
                    broadcastDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(getXmlAttributeText(xmlParser, "date")).getTime();
                }
                else if (xmlParser.getName().equalsIgnoreCase("program")) {
                    // Only XML and time errors in one program are skipped here; other exceptions,
                    // such as a non-numeric hour, reach the outer catch and stop parsing.
                    try {
                        items.add(loadItem(xmlParser, broadcastDate));
                    }
                    catch (XmlPullParserException | ParseException e) {
                        _logger.error("Error parsing schedule item.", e);
                    }
                }
            }
        }
        catch (Exception e) {
            // Parsing stops, but the items read so far are still returned.
            _logger.error("Error parsing feed.", e);
        }
        return items;
    }

    private ScheduleItem loadItem(XmlPullParser xmlParser, long broadcastDate) throws IOException, XmlPullParserException, ParseException {
        ScheduleItem item = new ScheduleItem();
        item.setBroadcastDate(broadcastDate);
        String start = null;
        String end = null;
        // Loops until the closing program tag; unknown child tags are passed over.
        while (xmlParser.next() != XmlPullParser.END_TAG || !xmlParser.getName().equalsIgnoreCase("program")) {
            if (xmlParser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String element = xmlParser.getName();
            if (element.equalsIgnoreCase("title")) {
                item.setName(getXmlNodeText(xmlParser));
            }
            else if (element.equalsIgnoreCase("summary")) {
                item.setShowSummary(getXmlNodeText(xmlParser));
            }
            else if (element.equalsIgnoreCase("episode")) {
                item.setEpisodeName(getXmlNodeText(xmlParser));
            }
            else if (element.equalsIgnoreCase("episodeSummary")) {
                item.setEpisodeSummary(getXmlNodeText(xmlParser));
            }
            else if (element.equalsIgnoreCase("start")) {
                start = getXmlNodeText(xmlParser);
            }
            else if (element.equalsIgnoreCase("end")) {
                end = getXmlNodeText(xmlParser);
            }
        }
        // A program without a start tag gets a null start, which timeOfDay rejects, so the program
        // is dropped.
        item.setStartTime(timeOfDay(start));
        // A missing end makes the program zero length.
        item.setEndTime(end != null ? timeOfDay(end) : item.getStartTime());
        // Adding a day before the modulo keeps the result non-negative: 23:30 to 00:30 gives
        // (1,800,000 − 84,600,000 + 86,400,000) % 86,400,000 = 3,600,000, one hour.
        item.setLength((item.getEndTime() - item.getStartTime() + DAY_MS) % DAY_MS);
        return item;
    }

    /** "HH:mm" as milliseconds after midnight. */
    private long timeOfDay(String time) throws ParseException {
        String[] parts = time == null ? new String[0] : time.split(":");
        if (parts.length != 2) {
            throw new ParseException("Not a time of day: " + time, 0);
        }
        // For example, "07:05" gives (7 × 60 + 5) × 60 × 1000 = 25,500,000; spaces around each
        // part are trimmed.
        return (Long.parseLong(parts[0].trim()) * 60 + Long.parseLong(parts[1].trim())) * 60 * 1000;
    }
}
