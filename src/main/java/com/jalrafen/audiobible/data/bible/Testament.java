/*
 * Builds one testament of a Bible from a JSON object: its name, audio flags, books, and audio and
 * text IDs turned into store IDs through the billing manager. Parsing happens in the constructor,
 * and a missing name or an empty book list raises MissingPropertyException. The first time an
 * audio ID is seen, it is also registered as a billing product named after the Bible and the
 * testament.
 */
package com.jalrafen.audiobible.data.bible;

import android.util.JsonReader;

import com.jalrafen.audiobible.data.MissingPropertyException;
import com.jalrafen.audiobible.data.billing.BillingManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Testament
{
	private final Bible _bible;
	private ArrayList<Book> _books;
	private String _name;
	private boolean _hasAudio;
	private boolean _audioExclusive;
	private String _audioId;
	private String _textId;

	Testament(JsonReader reader, Bible bible) throws MissingPropertyException, IOException
	{
		// Set before load because registerAudioItem builds the product name from the Bible's name.
		_bible = bible;

		load(reader);
	}

	public Bible getBible()
	{
		return _bible;
	}

	public String getName()
	{
		return _name;
	}

	public boolean hasAudio()
	{
		return _hasAudio;
	}

	public boolean audioIsExclusive()
	{
		return _audioExclusive;
	}

	public String getAudioID()
	{
		return _audioId;
	}

	public String getTextId()
	{
		return _textId;
	}

	public List<Book> getBooks()
	{
		if (_books != null)
			return Collections.unmodifiableList(_books);

		return null;
	}

	private void load(JsonReader reader) throws MissingPropertyException, IOException
	{
		// Kept local until the whole object has been read, because registerAudioItem needs the
		// testament name, and "name" may come after "audio_id" in the JSON.
		String audioId = "";
		String textId = "";

		reader.beginObject();

		while (reader.hasNext())
		{
			String name = reader.nextName();

			switch (name)
			{
				case "name":
					_name = reader.nextString();
					break;
				case "audio":
					_hasAudio = reader.nextBoolean();
					break;
				case "audio_exclusive":
					_audioExclusive = reader.nextBoolean();
					break;
				case "audio_id":
					audioId = reader.nextString();
					break;
				case "text_id":
					textId = reader.nextString();
					break;
				case "books":
					_books = readBooksProperty(reader);
					break;
				default:
					reader.skipValue();
					break;
			}
		}

		reader.endObject();

		if (_name == null || _name.isEmpty())
			throwMissingException("name");

		if (_books == null || _books.size() == 0)
			throwMissingException("books");

		// Without an audio_id the audio ID stays null. The text ID is always passed to getStoreId,
		// even when it is empty.
		if (audioId != null && !audioId.isEmpty())
			_audioId = registerAudioItem(audioId);

		_textId = BillingManager.manager().getStoreId(textId);
	}

	private String registerAudioItem(String audioID)
	{
		BillingManager billingManager = BillingManager.manager();
		String productName = String.format("%s %s audio.", _bible.getName(), getName());
		String audioKey = billingManager.getStoreId(audioID);

		if (audioKey != null && !audioKey.isEmpty())
		{
			// Registered only if the billing manager has no item under that key, so loading the
			// same testament twice adds only one product.
			if (billingManager.getItem(audioKey) == null)
				billingManager.registerProduct(audioKey, String.format("%s %s", _bible.getName(), getName()), productName, false, null, null, null, audioKey, null);
		}

		return audioKey;
	}

	private ArrayList<Book> readBooksProperty(JsonReader reader) throws MissingPropertyException, IOException
	{
		ArrayList<Book> books = new ArrayList<>();

		reader.beginArray();

		while (reader.hasNext())
			books.add(new Book(reader, this));

		reader.endArray();

		return books;
	}

	private void throwMissingException(String property) throws MissingPropertyException
	{
		throw new MissingPropertyException(property, "Failed to create testament '" + (_name != null ? _name : "null") + "' in bible '" + _bible.getName() + "'.");
	}
}
