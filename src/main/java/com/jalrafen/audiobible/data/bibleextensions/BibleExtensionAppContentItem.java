/*
 * Marks app content items, which the superclass constructor parses from JSON and may reject with
 * InvalidAppContentItemException, as Bible extensions through a fixed content type.
 */
package com.jalrafen.audiobible.data.bibleextensions;

import com.jalrafen.fscommon.AppContent.AppContentItem;
import com.jalrafen.fscommon.AppContent.InvalidAppContentItemException;

import org.json.JSONObject;

public class BibleExtensionAppContentItem extends AppContentItem
{
	public final static String BIBLE_EXTENSION_CONTENT_TYPE = "application/fs.bibleext";
	
	public BibleExtensionAppContentItem(JSONObject jsonItem) throws InvalidAppContentItemException
	{
		super(jsonItem);
	}
	
	/**
	 * Returns the same constant for every instance, whatever the JSON held.
	 */
	@Override
	public String getType()
	{
		return BIBLE_EXTENSION_CONTENT_TYPE;
	}
}
