/*
 * Base type with an id starting at -1 and two long date fields.
 */
package com.jalrafen.audiobible.data.usercontent;

public abstract class UserContent
{
  long id = -1;
  public long dateCreated;
  public long dateModified;
}
