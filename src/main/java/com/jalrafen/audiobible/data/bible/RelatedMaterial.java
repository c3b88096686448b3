/*
 * Reads one related-material entry from a JSON object and keeps its title, an item ID, and a file
 * path resolved against the given base path. Keys other than name, file and id are skipped.
 */
package com.jalrafen.audiobible.data.bible;

import android.util.JsonReader;

import com.jalrafen.audiobible.util.FileUtils;

import java.io.IOException;

public class RelatedMaterial
{
	private String _title;
	private String _file;
	private String _itemID;

	RelatedMaterial(JsonReader reader, String path) throws IOException
	{
		reader.beginObject();

		while (reader.hasNext())
		{
			String name = reader.nextName();

			switch (name)
			{
				case "name" :
					_title = adjustCase(reader.nextString());
					break;
				case "file" :
					_file = FileUtils.combine(path, reader.nextString());
					break;
				case "id" :
					_itemID = reader.nextString();
					break;
				default :
					reader.skipValue();
					break;
			}
		}

		reader.endObject();
	}

	public String getTitle()
	{
		return _title;
	}

	public String getFile()
	{
		return _file;
	}

	public String getItemID()
	{
		return _itemID;
	}

	/**
	 * Capitalizes the first letter and lowercases the rest, so GOSPEL NOTES becomes Gospel notes.
	 * Null and empty strings are returned unchanged.
	 */
	private String adjustCase(String value)
	{
		if (value != null && !value.isEmpty())
		{
			if (value.length() == 1)
				value = value.toUpperCase();
			else
			{
				String tmp = value.toLowerCase();

				value = tmp.substring(0, 1).toUpperCase() + tmp.substring(1);
			}
		}

		return value;
	}
}
