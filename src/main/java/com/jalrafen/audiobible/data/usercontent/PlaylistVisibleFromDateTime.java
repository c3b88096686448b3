/*
 * Holds when a playlist section becomes visible. initialize normalizes a raw date-time string and
 * parses it to an Instant, either as local time in the device's default zone (relative) or as a
 * time with an offset (absolute). isVisibleToUser compares the current instant with that Instant,
 * and a missing or unparseable value means always visible. copy duplicates all three fields.
 */
package com.jalrafen.audiobible.data.usercontent;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.util.TimeZone;

@SuppressWarnings("UnusedDeclaration")
public class PlaylistVisibleFromDateTime
{
  /**
   * Null means no restriction; set by initialize or setDateTime.
   */
  private Instant _visibleFromDateTime;
  private boolean _isRelativeVisibleFromDateTime;
  private String _rawVisibleFromDateTimeString;

  public PlaylistVisibleFromDateTime()
  {
  }

  public PlaylistVisibleFromDateTime copy()
  {
    PlaylistVisibleFromDateTime newPlaylistVisibleFromDateTimeInfo = new PlaylistVisibleFromDateTime();

    newPlaylistVisibleFromDateTimeInfo._visibleFromDateTime = _visibleFromDateTime;
    newPlaylistVisibleFromDateTimeInfo._isRelativeVisibleFromDateTime = _isRelativeVisibleFromDateTime;
    newPlaylistVisibleFromDateTimeInfo._rawVisibleFromDateTimeString = _rawVisibleFromDateTimeString;

    return newPlaylistVisibleFromDateTimeInfo;
  }

  public void setDateTime(Instant visibleFromDateTime)
  {
    _visibleFromDateTime = visibleFromDateTime;
  }

  public boolean hasDateTime()
  {
    return _visibleFromDateTime != null;
  }

  public Instant getDateTime()
  {
    return _visibleFromDateTime;
  }

  public boolean isRelative()
  {
    return _isRelativeVisibleFromDateTime;
  }

  public void setRelative(boolean isRelativeVisibleFromDateTime)
  {
    _isRelativeVisibleFromDateTime = isRelativeVisibleFromDateTime;
  }

  public String getRawDateTimeString()
  {
    return _rawVisibleFromDateTimeString;
  }

  public void setRawDateTimeString(String rawVisibleFromDateTimeString)
  {
    _rawVisibleFromDateTimeString = rawVisibleFromDateTimeString;
  }

  public boolean isVisibleToUser()
  {
    if (!hasDateTime())
    {
      return true;
    }
    else
    {
      // The zone does not change the instant; this is just the current moment.
      ZonedDateTime zonedDateTime = ZonedDateTime.now(ZoneId.of(TimeZone.getDefault().getID()));
      Instant nowDateTime = zonedDateTime.toInstant();

      // Visible once the current time has reached the visible-from time
      return nowDateTime.isAfter(_visibleFromDateTime) || nowDateTime.equals(_visibleFromDateTime);
    }
  }

  /**
   * Relative values are cut to their first 19 characters, the length of a date and time to the
   * second with no offset, so any trailing offset or fraction is dropped; absolute values exactly
   * 19 characters long get "+00:00" appended. The normalized string is stored as the raw string. A
   * null raw value clears the date-time but leaves the relative flag and raw string unchanged.
   */
  public void initialize(boolean isRelativePlaylistVisibleFromDateTime, String rawPlaylistVisibleFromDateTime)
  {
    Instant visibleFromDateTime = null;

    if (rawPlaylistVisibleFromDateTime != null)
    {
      String dateTimeString = rawPlaylistVisibleFromDateTime;

      setRelative(isRelativePlaylistVisibleFromDateTime);

      // Relative date/times drop any offset; absolute ones without an offset are treated as UTC
      if (isRelativePlaylistVisibleFromDateTime && dateTimeString.length() > 19)
      {
        dateTimeString = dateTimeString.substring(0, 19);
      }
      else
      {
        if (!isRelativePlaylistVisibleFromDateTime && dateTimeString.length() == 19)
          dateTimeString = String.format("%s+00:00", dateTimeString);
      }

      setRawDateTimeString(dateTimeString);

      try
      {
        if (isRelativePlaylistVisibleFromDateTime)
          visibleFromDateTime = ZonedDateTime.of(LocalDateTime.parse(dateTimeString), ZoneId.of(TimeZone.getDefault().getID())).toInstant();
        else
          visibleFromDateTime = ZonedDateTime.parse(dateTimeString).toInstant();
      }
      catch (DateTimeParseException e)
      {
        // Unparseable values leave the section without a visible-from time
        visibleFromDateTime = null;
      }
    }

    setDateTime(visibleFromDateTime);
  }
}
