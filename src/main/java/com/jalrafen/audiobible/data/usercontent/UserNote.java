/*
 * A text note attached to one BiblePosition, with the inherited id and dates.
 */
package com.jalrafen.audiobible.data.usercontent;

import com.jalrafen.audiobible.data.bible.BiblePosition;

public class UserNote extends UserContent
{
  public BiblePosition position;
  public String text;
}
