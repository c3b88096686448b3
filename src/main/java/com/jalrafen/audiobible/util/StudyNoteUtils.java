/*
 * Helpers for study-note HTML and for the reference strings inside notes. They classify a note as
 * inline or popup, turn an xref string into a file URL or its verse id, pull one element out of a
 * note file by its anchor id, and parse eight-digit BBCCCVVV verse ids into zero-based positions.
 * All methods are static and keep no state, and extract() and the two position parsers share
 * private regex helpers.
 */
package com.jalrafen.audiobible.util;

import com.jalrafen.audiobible.data.bible.BiblePosition;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StudyNoteUtils {
    public enum NoteType {
        UNKNOWN,INLINE,POPUP
    }

    private static final Logger _logger = LoggerFactory.getLogger(StudyNoteUtils.class);

    private StudyNoteUtils() { }

    /**
     * Only the first tag carrying a notedisplay attribute is read, and its quoted value is
     * compared ignoring case; any other value, or no such attribute, leaves UNKNOWN.
     */
    public static NoteType getType(String html) {
        NoteType type = NoteType.UNKNOWN;

        if (html != null) {
            Pattern pattern = Pattern.compile(
                    "<[^>]+?notedisplay=['\"](.+?)['\"].+?>",
                    Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
            Matcher matcher = pattern.matcher(html);
            if (matcher.find()) {
                String value = matcher.group(1);
                if (value.equalsIgnoreCase("popup")) {
                    type = NoteType.POPUP;
                } else if (value.equalsIgnoreCase("inline")) {
                    type = NoteType.INLINE;
                }
            }
        }

        return type;
    }

    public static String convertXrefToURL(String xref, String bibleDirectory) {
        // This method takes an xref string from a note (IE: "//verse_menu:27004002:xref:epi/SaGiFam.spdf#chapter47")
        // and converts it into a file URL.
        String result = null;
        String[] parts = xref.split(":");

        if (parts.length == 4 && parts[2].equalsIgnoreCase("xref")) {
            String[] subParts = parts[3].split("#");

            if (subParts.length == 2) {
                result = "file://" + FileUtils.combine(bibleDirectory, subParts[0]) + "#" + subParts[1];
            }
        }

        return result;
    }

    public static String getXrefVerseId(String xref) {
        // This method takes an xref string from a note (IE: "//verse_menu:27004002:xref:epi/SaGiFam.spdf#chapter47")
        // and returns the verse id (IE: "27004002").
        String result = null;
        String[] parts = xref.split(":");

        // Only the prefix and a second part are required, so the id is returned as written without
        // checking that it is numeric.
        if (parts.length >= 2 && parts[0].equalsIgnoreCase("//verse_menu")) {
            result = parts[1];
        }

        return result;
    }

    public static String extract(String url) {
        String result = null;

        if (url != null)  {
            try {
                int index = url.indexOf("#");
                String id = null;
                if (index != -1) {
                    id = url.substring(index + 1);
                    url = url.substring(0, index);
                }

                result = FileUtils.read(url.replace("file://", ""));

                if (id != null) {
                    String htmlTag = getElementType(id, result);

                    // The match runs from the element's opening tag to the first closing tag of
                    // the same name, so a nested element of that name ends it early. With no
                    // match, the whole file is returned.
                    Pattern pattern = Pattern.compile(
                            "<" + htmlTag + " id=['\"]" + id + "['\"].+?</" + htmlTag +">",
                            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
                    Matcher resultMatcher = pattern.matcher(result);
                    if (resultMatcher.find()) {
                        result = resultMatcher.group();
                    }
                }
            } catch (MalformedURLException e) {
                _logger.error("Invalid note url.", e);
            } catch (IOException e) {
                _logger.error("Unable to read note " + url + ".", e);
            }
        }

        return result;
    }

    public static BiblePosition positionFromVerseID(String verseID) {
        // Take the last 8 digits of the verse ID.
        // This handles IDs of an arbitrary length.
        Pattern pattern = Pattern.compile("([0-9]{2})([0-9]{3})([0-9]{3})$");
        // For example, 27004002 parses as book 27, chapter 4, verse 2 and is returned as 26, 3, 1.
        return getPositionFromString(pattern, verseID);
    }

    public static BiblePosition position(String verseID) {
        // Expects #v and eight digits after at least one leading character; for example,
        // page.html#v01001001 gives 0, 0, 0.
        Pattern pattern = Pattern.compile(".+?#v([0-9]{2})([0-9]{3})([0-9]{3})");
        return getPositionFromString(pattern, verseID);
    }

    private static BiblePosition getPositionFromString(Pattern pattern, String input) {
        BiblePosition result = null;
        Matcher matcher = pattern.matcher(input);

         // First group starts at 1, not 0.
        if (matcher.find()) {
            result = new BiblePosition();
            // The ids are one-based, so each field is shifted to zero-based; no match returns
            // null.
            result.book = Integer.parseInt(matcher.group(1)) - 1;
            result.chapter = Integer.parseInt(matcher.group(2)) - 1;
            result.verse = Integer.parseInt(matcher.group(3)) - 1;
        }

        return result;
    }

    private static String getElementType(String id, String html) {
        String result = null;

        // Matches lowercase tag names only, because this pattern is case-sensitive. The first
        // element with the id wins, and null is returned when none matches.
        Pattern pattern = Pattern.compile("<([a-z0-9_]+?) id=['\"]" + id + "['\"]");
        Matcher matcher = pattern.matcher(html);
        if (matcher.find()) {
            result = matcher.group(1);
        }

        return result;
    }
}
