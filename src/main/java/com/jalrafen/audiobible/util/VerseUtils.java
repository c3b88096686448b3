/*
 * Parses typed Bible references such as John 3:16 into zero-based BiblePosition values against the
 * current Bible. getComponents() normalizes the text and splits it into book, chapter and verse
 * parts. getBiblePositions() turns those parts into every verse they cover, using expandRange()
 * for hyphenated ranges. getPosition() yields a single position, with marker values for missing or
 * non-numeric parts. Book names are resolved and verses are validated by the current Bible from
 * the Library manager.
 */
package com.jalrafen.audiobible.util;

import android.text.TextUtils;

import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.bible.Chapter;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.manager.Managers;

import java.util.ArrayList;
import java.util.List;

public class VerseUtils {

    /**
     * Returns an empty list whenever the reference cannot be read; an invalid verse item is
     * skipped rather than failing the whole query.
     */
    public static List<BiblePosition> getBiblePositions(String query) {
        Bible bible = Managers.get(Library.class).getCurrentBible();
        List<BiblePosition> result = new ArrayList<>();


        ArrayList<String> components = getComponents(query);
        if (components.size() > 0) {
            BiblePosition position = bible.getPosition(components.get(0));

            // One or two components mean a whole book or a span of chapters. For example, Genesis
            // 1-3 selects chapters 0 to 2, Genesis 5 selects chapter 4 alone, and the book name by
            // itself leaves both bounds at -1 so every chapter is listed.
            if (components.size() < 3) {
                // An unknown book name leaves book negative and yields an empty list.
                if (position.book > -1) {
                    int minChapter = -1;
                    int maxChapter = -1;

                    if (components.size() == 2) {
                        String[] parts = components.get(1).split("-");
                        try {
                            minChapter = Integer.parseInt(parts[0]) - 1;
                            // Taking the last piece lets a single number act as both bounds.
                            maxChapter = Integer.parseInt(parts[parts.length - 1]) - 1;
                        } catch (NumberFormatException e) {
                            return result;
                        }
                    }

                    int chapterIndex = 0;
                    for (Chapter chapter : bible.getBook(position).getChapters()) {
                        if ((minChapter == -1 && maxChapter == -1) ||
                                (chapterIndex >= minChapter && chapterIndex <= maxChapter)) {

                            for (int verseIndex = 0; verseIndex < chapter.getVerseCount(); ++verseIndex) {
                                BiblePosition subPosition = position.copy();
                                subPosition.chapter = chapterIndex;
                                subPosition.verse = verseIndex;
                                result.add(subPosition);
                            }
                        }

                        chapterIndex++;
                    }
                }
            } else if (components.size() == 3) {
                // <book> <chapter>:<verse>
                String[] verseNumberStrings = components.get(2).split(",");

                try {
                    // The chapter before the colon is the default for every item in the
                    // comma-separated verse list.
                    position.chapter = Integer.parseInt(components.get(1)) - 1;
                } catch (NumberFormatException e) {
                    return result;
                }

                // Items are handled in order, and each carries its chapter forward. For John
                // 3:16-4:2,5, the range adds 3:16 to the end of chapter 3 plus 4:1 and 4:2, and
                // then 5 is read as 4:5.
                for (String s : verseNumberStrings) {
                    try {
                        String verseString = s.trim();

                        if (verseString.indexOf('-') != -1) {
                            // A hyphen: definite range.
                            ArrayList<BiblePosition> expandedPositions = expandRange(verseString, position);
                            // An empty expansion makes the following get throw, which the catch
                            // below absorbs, so that item adds nothing and the chapter stays
                            // unchanged.
                            result.addAll(expandedPositions);

                            // Set the position to the last verse of the expansion.
                            position = expandedPositions.get(expandedPositions.size() - 1).copy();
                        } else {
                            // No hyphen, single verse.

                            // Check for a colon so we can override the chapter.
                            if (verseString.indexOf(':') != -1) {
                                String[] chapterAndVerse = verseString.split(":");
                                // This chapter override also persists for later items in the list.
                                position.chapter = Integer.parseInt(chapterAndVerse[0]) - 1;
                                verseString = chapterAndVerse[1];
                            }

                            BiblePosition singleton = position.copy();
                            singleton.verse = Integer.parseInt(verseString) - 1;
                            if (bible.validate(singleton)) {
                                result.add(singleton);
                            }
                        }
                    } catch (Exception e) {
                        // String most likely not in correct format.
                    }
                }
            }
        }

        return result;
    }

    private static ArrayList<BiblePosition> expandRange(String verseString, BiblePosition basePosition) {
        ArrayList<BiblePosition> result = new ArrayList<>();
        Library library = Managers.get(Library.class);

        // Accepts start-end where either side may be a verse or chapter:verse, as in 3:4-9, 16-4:2
        // or 3:16-4:2. A string that does not split into exactly two pieces returns an empty list.
        String[] range = verseString.split("-");
        if (range.length == 2) {
            int minChapter = basePosition.chapter;
            int maxChapter = basePosition.chapter;
            int minVerse;
            int maxVerse;

            try {
                // Check for a chapter pattern:
                // IE: "3:4-9"
                if (range[0].indexOf(':') != -1) {
                    String[] parts = range[0].split(":");
                    minChapter = Integer.parseInt(parts[0]) - 1;
                    maxChapter = minChapter;
                    minVerse = Integer.parseInt(parts[1]) - 1;
                } else {
                    minVerse = Integer.parseInt(range[0]) - 1;
                }

                try {
                    if (range[1].indexOf(':') != -1) {
                        String[] parts = range[1].split(":");
                        maxChapter = Integer.parseInt(parts[0]) - 1;
                        maxVerse = Integer.parseInt(parts[1]) - 1;
                    } else {
                        maxVerse = Integer.parseInt(range[1]) - 1;
                    }
                } catch (Exception e) {
                    // An unreadable end collapses the range to its start verse, with negatives
                    // clamped to 0.
                    maxVerse = minVerse > 0 ? minVerse : 0;
                }
            } catch (Exception e) {
                // An unreadable start leaves only the first verse of the start chapter.
                minVerse = 0;
                maxVerse = minVerse > 0 ? minVerse : 0;
            }

            // Expand the chapters.
            for (int chapterIndex = minChapter; chapterIndex <= maxChapter; ++chapterIndex) {
                BiblePosition subPosition = basePosition.copy();
                subPosition.chapter = chapterIndex;

                Chapter chapter = library.getCurrentBible().getChapter(subPosition);
                int vMin = chapterIndex == minChapter ? minVerse : 0;
                int vMax = chapterIndex == maxChapter ? maxVerse : chapter.getVerseCount() - 1;

                // Expand the verses in the chapters.
                for (int verseIndex = vMin; verseIndex <= vMax; ++verseIndex) {
                    BiblePosition att = subPosition.copy();
                    att.verse = verseIndex;
                    if (library.getCurrentBible().validate(att)) {
                        result.add(att);
                    }

                }
            }
        }

        return result;
    }

    /**
     * A missing chapter or verse stays -1 and a non-numeric one becomes -2. For example, John 3:16
     * gives chapter 2 and verse 15, while John 3:16-18 gives verse -2. Any exception, or a null
     * current Bible, returns a new default BiblePosition.
     */
    public static BiblePosition getPosition(String verse) {
        if (verse != null) {
            try {
                ArrayList<String> parts = VerseUtils.getComponents(verse);
                int partCount = parts.size();

                if (partCount > 0) {
                    Bible bible = Managers.get(Library.class).getCurrentBible();
                    if (bible != null) {
                        int indexOffset = 1;
                        BiblePosition result = bible.getPosition(parts.get(0));
                        result.chapter = -1;
                        result.verse = -1;

                        if (partCount > indexOffset) {
                            if (TextUtils.isDigitsOnly(parts.get(indexOffset))) {
                                // indexOffset also serves as the one-based to zero-based shift.
                                result.chapter = Integer.parseInt(parts.get(indexOffset)) - indexOffset;
                            } else {
                                result.chapter = -2;
                            }

                            if (partCount > indexOffset + 1) {
                                if (TextUtils.isDigitsOnly(parts.get(indexOffset + 1))) {
                                    result.verse = Integer.parseInt(parts.get(indexOffset + 1)) - indexOffset;
                                } else {
                                    result.verse = -2;
                                }
                            }
                        }

                        return result;
                    }
                }

            } catch (Exception e) {
                // Invalid position.
            }
        }

        return new BiblePosition();
    }

    public static ArrayList<String> getComponents(String refString) {
        ArrayList<String> parts = new ArrayList<>();
        // Psalm is rewritten to Psalms, and runs of whitespace collapse to one space before
        // splitting.
        String trimmedRefString = refString.trim()
                .replace("Psalm ", "Psalms ")
                .replaceAll("\\s\\s+", " ");

        if (trimmedRefString.length() > 0) {
            int index = trimmedRefString.indexOf(':');
            // A colon counts only when it is neither first nor last; for example, John 3:16,18
            // splits into John, 3 and 16,18.
            if (index > 0 && index != trimmedRefString.length() - 1) {
                String bookAndChapter = trimmedRefString.substring(0, index);
                String verseString = trimmedRefString.substring(index + 1);
                String chapterNumber = null;

                index = bookAndChapter.lastIndexOf(' ');
                // Requiring the space beyond index 1 keeps a numbered book such as 1 John whole.
                // So 1 John:5 yields only the book, and the verse part is discarded because no
                // chapter was found.
                if (index > 1) {
                    chapterNumber = bookAndChapter.substring(index + 1);
                    bookAndChapter = bookAndChapter.substring(0, index);
                }

                parts.add(bookAndChapter);

                if (chapterNumber != null && chapterNumber.length() != 0) {
                    parts.add(chapterNumber);

                    if (!verseString.isEmpty()) {
                        parts.add(verseString);
                    }
                }
            } else {
                // Check for a chapter or verse number at the end of the reference string.
                String pattern = "\\d+";

                // Here any colon is removed, and a last token containing a digit is split off as
                // the chapter part. So Genesis 1-3 gives Genesis and 1-3, John 3: gives John and
                // 3, and Genesis stays whole.
                trimmedRefString = trimmedRefString.replace(":", "");
                String[] splitParts = trimmedRefString.split(" ");
                if (splitParts[splitParts.length - 1].matches(".*" + pattern + ".*")) {
                    // Strip the last part.
                    String postfix = splitParts[splitParts.length - 1];
                    trimmedRefString = trimmedRefString.replace(" " + postfix, "");
                    parts.add(trimmedRefString);
                    parts.add(postfix);
                } else {
                    // No postfix number.
                    parts.add(trimmedRefString);
                }
            }
        }

        return parts;
    }
}
