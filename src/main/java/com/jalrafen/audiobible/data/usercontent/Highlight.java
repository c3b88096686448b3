/*
 * Stores a highlight as a BiblePosition plus an int color code and maps those codes to color
 * resources for display. The constants 0 to 7 are the recognised codes. getHighlightColorResID
 * turns a code into an R.color id and sends COLOR_NONE, and any value it does not recognise, to
 * none_color.
 */
package com.jalrafen.audiobible.data.usercontent;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.bible.BiblePosition;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class Highlight extends UserContent {

    // Fields
    public int color;
    public BiblePosition position;

    // Highlight types
    public static final int COLOR_NONE = 0;
    public static final int COLOR_YELLOW = 1;
    public static final int COLOR_ORANGE = 2;
    public static final int COLOR_BLUE = 3;
    public static final int COLOR_GREEN = 4;
    public static final int COLOR_RED = 5;
    public static final int COLOR_PURPLE = 6;
    public static final int COLOR_PINK = 7;

    /**
     * This is a source-only annotation with no members for marking ints that hold one of the
     * COLOR_ constants. It leaves nothing behind at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface HighlightColor {}

    /**
     * Example: 3 returns R.color.blue_highlight_color, while 0, -1 and 8 all reach the default
     * branch and return R.color.none_color.
     */
    public static int getHighlightColorResID(int color) {
        int colorResID;
        switch (color) {
            case COLOR_YELLOW:
                colorResID = R.color.yellow_highlight_color;
                break;
            case COLOR_ORANGE:
                colorResID = R.color.orange_highlight_color;
                break;
            case COLOR_BLUE:
                colorResID = R.color.blue_highlight_color;
                break;
            case COLOR_GREEN:
                colorResID = R.color.green_highlight_color;
                break;
            case COLOR_RED:
                colorResID = R.color.red_highlight_color;
                break;
            case COLOR_PURPLE:
                colorResID = R.color.purple_highlight_color;
                break;
            case COLOR_PINK:
                colorResID = R.color.pink_highlight_color;
                break;
            // COLOR_NONE shares the default branch, so no code value ever causes an exception.
            case COLOR_NONE:
            default:
                colorResID = R.color.none_color;
                break;
        }

        return colorResID;
    }

}
