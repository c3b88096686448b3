/*
 * Holds one named section of a playlist: an ordered list of entries, each giving citation text,
 * plus a name, jump tag, description, completed flag and visible-from time. Entries expand to
 * Bible positions, which getBiblePositions flattens in entry order, and getPauseIndexes turns
 * pausing entries into offsets in that same flat list. getHTML renders the section as markup,
 * taking the header from the parent playlist, verse text from the library's current Bible, and
 * hiding verses the billing manager does not allow. The parent playlist is fixed at construction
 * and is used to find this section's place among its siblings.
 */
package com.jalrafen.audiobible.data.usercontent;

import android.text.TextUtils;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.data.bible.Verse;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.util.LanguageUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("UnusedDeclaration")
public class PlaylistSection
{
  /**
   * Parent playlist; getHTML looks up this section's position in it to decide whether to add the
   * playlist description and the end marker.
   */
  private final Playlist _playlist;
  /**
   * Entries in play order; the list is final and only changed in place, so getEntries can hand out
   * a read-only view of it.
   */
  private final ArrayList<PlaylistSectionEntry> _entries;
  private String _name;
  private String _jumpTag;
  private boolean _completed;
  private String _description;
  private PlaylistVisibleFromDateTime _visibleFromDateTimeInfo;


  public PlaylistSection(Playlist playlist)
  {
    _playlist = playlist;
    _entries = new ArrayList<>();
    // Starts with an empty visible-from object, which has no time and so reports the section as
    // visible.
    _visibleFromDateTimeInfo = new PlaylistVisibleFromDateTime();
  }

  public PlaylistSection copy()
  {
    return copy(_playlist);
  }

  /**
   * Builds a copy under the given parent, copying each entry and the visible-from object so edits
   * to the copy do not reach this section; the completed flag is not carried over, so the copy
   * starts as not completed.
   */
  public PlaylistSection copy(Playlist parentPlaylist)
  {
    PlaylistSection newSection = new PlaylistSection(parentPlaylist);

    newSection.setName(_name);
    newSection.setDescription(_description);
    newSection.setJumpTag(_jumpTag);
    newSection.setVisibleFromDateTimeInfo(_visibleFromDateTimeInfo.copy());

    for (PlaylistSectionEntry entry : _entries)
      newSection.addEntry(entry.copy());

    return newSection;
  }

  public void setName(String name)
  {
    _name = name;
  }

  public String getName()
  {
    return _name;
  }

  public void setJumpTag(String jumpTag)
  {
    _jumpTag = jumpTag;
  }

  public String getJumpTag()
  {
    return _jumpTag;
  }

  public void setCompleted(boolean completed)
  {
    _completed = completed;
  }

  public boolean getCompleted()
  {
    return _completed;
  }

  public void setDescription(String description)
  {
    _description = description;
  }

  public String getDescription()
  {
    return _description;
  }

  public boolean isVisibleToUser()
  {
    return getVisibleFromDateTimeInfo().isVisibleToUser();
  }

  public PlaylistVisibleFromDateTime getVisibleFromDateTimeInfo()
  {
    return _visibleFromDateTimeInfo;
  }

  public void setVisibleFromDateTimeInfo(PlaylistVisibleFromDateTime visibleFromDateTimeInfo)
  {
    _visibleFromDateTimeInfo = visibleFromDateTimeInfo;
  }

  public void addEntry(PlaylistSectionEntry entry)
  {
    addEntry(entry, _entries.size());
  }

  /**
   * Inserts at index and shifts later entries; ArrayList throws IndexOutOfBoundsException when
   * index is negative or greater than the entry count.
   */
  public void addEntry(PlaylistSectionEntry entry, int index)
  {
    _entries.add(index, entry);
  }

  public void setEntries(List<PlaylistSectionEntry> entries)
  {
    // Clears first so a null argument leaves the section empty; the given entries are added by
    // reference, not copied.
    _entries.clear();
    if (entries != null)
      _entries.addAll(entries);
  }

  public List<PlaylistSectionEntry> getEntries()
  {
    // Returns null rather than an empty list when there are no entries, so callers must check for
    // null; otherwise it returns a read-only view that reflects later changes.
    return _entries.size() > 0 ? Collections.unmodifiableList(_entries) : null;
  }

  public PlaylistSectionEntry getEntry(int index)
  {
    // Out-of-range indexes give null instead of throwing.
    return (index > -1 && index < _entries.size()) ? _entries.get(index) : null;
  }

  public int getEntryCount()
  {
    return _entries.size();
  }

  /**
   * Concatenates each entry's positions in entry order; this flat list is what the getPauseIndexes
   * offsets refer to.
   */
  public ArrayList<BiblePosition> getBiblePositions()
  {
    ArrayList<BiblePosition> positions = new ArrayList<BiblePosition>();
    for (PlaylistSectionEntry entry : _entries)
    {
      List<BiblePosition> entryPositions = entry.getBiblePositions();
      if (entryPositions != null)
        positions.addAll(entryPositions);
    }

    return positions;
  }

  /**
   * Each value is the count of positions up to and including a pausing entry, which is the flat
   * index of the first position after it. Example: entries of 3 positions (pause), 2 (no pause)
   * and 4 (pause) give [3, 9]. A pausing entry with no positions repeats the previous count.
   */
  public ArrayList<Integer> getPauseIndexes()
  {
    ArrayList<Integer> pauseIndexes = new ArrayList<Integer>();
    int currentIndex = 0;
    for (PlaylistSectionEntry entry : _entries)
    {
      List<BiblePosition> entryPositions = entry.getBiblePositions();
      if (entryPositions != null)
      {
        currentIndex += entryPositions.size();
        if (entry.isPauseAfterPlay())
          pauseIndexes.add(currentIndex);
      }
    }

    return pauseIndexes;
  }

  public String getHTML()
  {
    final Bible currentBible = Managers.get(Library.class).getCurrentBible();
    final BillingManager billingManager = Managers.get(BillingManager.class);

    StringBuilder html = new StringBuilder();
    // indexOf uses equals, which this class does not override, so it finds this exact instance;
    // index 0 adds the playlist description and the last index adds the end marker.
    int index = _playlist.getSections().indexOf(this);
    BiblePosition lastBiblePosition = null;
    // Reset to true at each new chapter heading, so the purchase notice appears at most once per
    // run of locked verses within a chapter.
    boolean displayPurchaseWarning = true;

    html.append("<center><p class=\"header\">");
    String playlistName = _playlist.getName();
    html.append(playlistName != null ? TextUtils.htmlEncode(playlistName) : null);
    html.append("</p></center>");

    if (index == 0)
    {
      String playlistDescription = _playlist.getDescription();

      if (playlistDescription != null && playlistDescription.length() > 0)
      {
        html.append("<p class=\"description\">");
        html.append(playlistDescription);
        html.append("</p>");
      }
    }

    if (_name != null && _name.length() > 0)
    {
      html.append("<center><p class=\"subheader\">");
      // The name is HTML-escaped and its line breaks become <br/>; the section description below
      // is inserted as given.
      html.append(TextUtils.htmlEncode(_name).replace("\n", "<br/>"));
      html.append("</p></center>");
    }

    if (_description != null && _description.length() > 0)
    {
      html.append("<p class=\"description\">");
      html.append(_description);
      html.append("</p>");
    }

    for (PlaylistSectionEntry entry : _entries)
    {
      String description = fixUpDescription(entry.getDescription());
      if (description != null && description.length() > 0)
      {
        html.append("<i>");
        html.append(description);
        html.append("</i><br/>");
      }

      List<BiblePosition> biblePositions = entry.getBiblePositions();
      if (biblePositions != null)
      {
        for (BiblePosition biblePosition : biblePositions)
        {
          // Positions are in display numbering, and mapping them to file numbering gets the verse
          // from the current Bible; verse is null when that Bible has none there.
          Verse verse = currentBible.getVerse(currentBible.map(biblePosition, Bible.MapDirection.DISPLAY_TO_FILE));
          // A heading is emitted whenever the book or chapter differs from the previous position,
          // including across entry boundaries; chapter is zero-based, so chapter 0 prints as 1,
          // and the book name is blank when verse is null.
          if (lastBiblePosition == null || lastBiblePosition.book != biblePosition.book || lastBiblePosition.chapter != biblePosition.chapter)
          {
            html.append("<b>");
            html.append(verse != null ? verse.getChapter().getBook().getName() : "");
            html.append(" ");
            html.append(biblePosition.chapter + 1);
            html.append("</b><br/>");

            displayPurchaseWarning = true;
          }

          if (verse != null)
          {
            // Locked verses are still appended but hidden with an inline style, after a single
            // localized notice.
            if (billingManager.canJumpToBiblePosition(biblePosition))
            {
              html.append(verse.getHTML());
            }
            else
            {
              if (displayPurchaseWarning)
              {
                html.append("<purchase_alert>");
                html.append(LanguageUtils.getLocalizedString(BibleApplication.getContext(), R.string.player_purchase_required_to_view_text, UserSettings.getPreferredLocale()));
                html.append("</purchase_alert>");
                displayPurchaseWarning = false;
              }
              html.append(verse.getHTML().replaceAll("<verse ", "<verse style=\"display: none;\""));
            }
          }

          // Updated even when verse is null, so headings follow the position sequence.
          lastBiblePosition = biblePosition;
        }
      }
    }

    String endOfPlaylistString = LanguageUtils.getLocalizedString(BibleApplication.getContext(), R.string.end_of_playlist_marker, UserSettings.getPreferredLocale());
    // Only the last section of the playlist ends with the localized end marker.
    if (index == _playlist.getSections().size() - 1)
    {
      html.append("<fieldset class=\"footer\"><legend>");
      html.append(endOfPlaylistString);
      html.append("</legend></fieldset>");
    }

    return html.toString();
  }

  private String fixUpDescription(String description)
  {
    return description;
  }
}
