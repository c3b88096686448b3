/*
 * Holds one verse's HTML, its label and skip flag, and its position, which is taken from the Bible
 * for the chapter and then given this verse number.
 */
package com.jalrafen.audiobible.data.bible;

import android.text.Html;

public class Verse
{
	private final Chapter _chapter;
	private final String _html;
	private final String _label;
	private final boolean _skipped;
	private final BiblePosition _position;

	public Verse(Chapter chapter, int verseNumber, String verse, String label, boolean skipVerse)
	{
		_chapter = chapter;
		_html = verse;
		_label = label;
		_skipped = skipVerse;

		_position = chapter.getBook().getTestament().getBible().getPosition(chapter);
		_position.verse = verseNumber;
	}

	public Chapter getChapter()
	{
		return _chapter;
	}

	public String getHTML()
	{
		return _html;
	}

	public String getPlainText()
	{
		String html = _html;

		// Removes sup, ver and rt elements together with their content, converts the rest to text,
		// deletes carriage returns, collapses runs of newlines into one and trims. For example, In
		// the <sup>a</sup>beginning becomes In the beginning.
		html = html.replaceAll("(<sup.+?</sup>)|(<ver(\\s[^>]+)?>.+?</ver>)|(<rt>.+?</rt>)", "");

		String text = Html.fromHtml(html).toString();

		text = text.replaceAll("\\r", "");
		text = text.replaceAll("\\n+", "\n");

		return text.trim();
	}

	public String getLabel()
	{
		return _label;
	}

	public boolean getSkipped()
	{
		return _skipped;
	}

	public BiblePosition getBiblePosition()
	{
		return _position;
	}
}
