/*
 * Holds a book/chapter/verse triple of zero-based indices, where -1 in all three fields marks an
 * unset position. Positions are ordered by book, then chapter, then verse. A position can become a
 * display string through the Library manager's current bible, a "b.c.v" dot string that
 * fromDotString parses back, or the contents of an Android Parcel.
 */
package com.jalrafen.audiobible.data.bible;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalrafen.audiobible.manager.Managers;

import java.util.Locale;

/**
 * Represents a specific position in a bible including a book, chapter, and verse.
 */
public class BiblePosition implements Parcelable {

    public int book;
    public int chapter;
    public int verse;

    public BiblePosition() {
        book = -1;
        chapter = -1;
        verse = -1;
    }

    /**
     * True only when all three fields are -1, so a position with just one field set is not empty.
     */
    public boolean isEmpty() {
        return book == -1 && chapter == -1 && verse == -1;
    }

    public BiblePosition(int book, int chapter, int verse) {
        this.book = book;
        this.chapter = chapter;
        this.verse = verse;
    }

    public BiblePosition copy() {
        return new BiblePosition(book, chapter, verse);
    }

    public boolean before(BiblePosition other) {
        // Counts as before when the position is neither equal nor after, so this is a strict
        // less-than under the same book, chapter, verse order.
        return !equals(other) && !after(other);
    }

    public boolean after(BiblePosition other) {
        // Compares fields in order, so 1.0.0 is after 0.9.30 because the book decides first; the
        // verse only matters when book and chapter match.
        return book > other.book || (book == other.book && chapter > other.chapter) || (book == other.book && chapter == other.chapter && verse > other.verse);
    }

    public boolean inSameChapter(BiblePosition other) {
        return book == other.book && chapter == other.chapter;
    }

    @Override
    public boolean equals(Object other) {
        boolean result = false;
        if (other instanceof BiblePosition) {
            BiblePosition otherPosition = (BiblePosition) other;
            result = book == otherPosition.book && chapter == otherPosition.chapter && verse == otherPosition.verse;
        }

        return result;
    }

    @Override
    public String toString() {

        return "BOOK: " + book + " CHAPTER: " + chapter + " VERSE: " + verse;
    }

    /**
     * Returns an empty string when the current bible has no book for this position; with chapter
     * 2, verse 4 and book name N the result is "N 3:5".
     */
    public String toFormalName() {
        String result = "";
        Bible bible = Managers.get(Library.class).getCurrentBible();
        Book currentBook = bible.getBook(this);

        if (currentBook != null) {
            result = String.format(Locale.US, "%s %d:%d", currentBook.getName(), chapter + 1, verse + 1);
        }

        return result;
    }

    public String toDotString() {
        // Locale.US keeps ASCII digits, so fromDotString can parse the result back; book 0,
        // chapter 2, verse 4 gives "0.2.4".
        return String.format(Locale.US, "%d.%d.%d", book, chapter, verse);
    }

    /**
     * Null input, or a string that doesn't split into exactly three parts, yields an empty
     * position. If a part fails to parse, the fields assigned before it keep their values and the
     * rest stay -1, so "4.x.1" gives book 4 with chapter and verse at -1.
     */
    public static BiblePosition fromDotString(String dotString) {
        BiblePosition result = new BiblePosition();

        try {
            if (dotString != null) {
                String[] parts = dotString.split("\\.");

                if (parts.length == 3) {
                    result.book = Integer.parseInt(parts[0]);
                    result.chapter = Integer.parseInt(parts[1]);
                    result.verse = Integer.parseInt(parts[2]);
                }
            }
        } catch (Exception e) {
            // Empty
        }

        return result;
    }

    /// Parcel
    public static final Parcelable.Creator<BiblePosition> CREATOR = new Parcelable.Creator<BiblePosition>() {
        @Override
        public BiblePosition createFromParcel(Parcel p) {
            // Java evaluates the three reads left to right, which matches the book, chapter, verse
            // order in writeToParcel; changing only one side scrambles the fields.
            return new BiblePosition(p.readInt(), p.readInt(), p.readInt());
        }

        @Override
        public BiblePosition[] newArray(int size) {
            return new BiblePosition[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(book);
        dest.writeInt(chapter);
        dest.writeInt(verse);
    }
}
