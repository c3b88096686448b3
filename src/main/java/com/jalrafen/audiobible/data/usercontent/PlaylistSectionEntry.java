/*
 * One playlist entry: citation text, an optional description and a pause-after-play flag;
 * getBiblePositions turns the text into positions, and copy duplicates all three fields.
 */
package com.jalrafen.audiobible.data.usercontent;

import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.util.VerseUtils;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"UnusedDeclaration", "WeakerAccess"})
public class PlaylistSectionEntry
{
  private String _text;
  private String _description;
  private boolean _pauseAfterPlay;


  public PlaylistSectionEntry copy()
  {
    PlaylistSectionEntry newEntry = new PlaylistSectionEntry();

    newEntry.setText(_text);
    newEntry.setDescription(_description);
    newEntry.setPauseAfterPlay(_pauseAfterPlay);

    return newEntry;
  }

  public void setPauseAfterPlay(boolean pauseAfterPlay)
  {
    _pauseAfterPlay = pauseAfterPlay;
  }

  public boolean isPauseAfterPlay()
  {
    return _pauseAfterPlay;
  }

  public String getText()
  {
    return _text;
  }

  public void setText(String text)
  {
    _text = text;
  }

  public String getDescription()
  {
    return _description;
  }

  public void setDescription(String description)
  {
    _description = description;
  }

  // Splits the text on semicolons and parses each trimmed citation with VerseUtils, so "A; B"
  // yields the positions of A and then those of B. Null text gives an empty list, never null.
  public List<BiblePosition> getBiblePositions()
  {
    String[] citations;
    ArrayList<BiblePosition> positions = new ArrayList<BiblePosition>();

    if (_text != null)
    {
      citations = _text.split(";");
      for (String citatation : citations)
      {
        positions.addAll(VerseUtils.getBiblePositions(citatation.trim()));
      }
    }

    return positions;
  }
}
