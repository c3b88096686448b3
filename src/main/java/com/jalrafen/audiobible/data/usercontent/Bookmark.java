/*
 * Bookmark data: a public text string and a BiblePosition, extending UserContent.
 */
package com.jalrafen.audiobible.data.usercontent;

import com.jalrafen.audiobible.data.bible.BiblePosition;

public class Bookmark extends UserContent {

    // Fields
    public String text;
    public BiblePosition position;

}
