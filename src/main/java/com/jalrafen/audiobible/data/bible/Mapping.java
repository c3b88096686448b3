/*
 * Parses a source and a target verse reference, each written as chapter:verse or
 * chapter:start-end, into zero-based chapter and verse numbers.
 */
package com.jalrafen.audiobible.data.bible;

public class Mapping
{
	public final MappingData from;
	public final MappingData to;

	public Mapping(final String from, final String to)
	{
		this.from = parse(from);
		this.to = parse(to);
	}

	private MappingData parse(final String value)
	{
		// 3:16-18 becomes chapter 2, verses 15 to 17, and 3:16 gives both start and end 15. Any
		// other shape yields null.
		final String[] chapterVerseParts = value.split(":");

		if (chapterVerseParts.length == 2)
		{
			final int chapterNumber = Integer.parseInt(chapterVerseParts[0]);
			final String[] verseParts = chapterVerseParts[1].split("-");
			final int length = verseParts.length;

			if (length > 0 && length <= 2)
			{
				final int startVerse = Integer.parseInt(verseParts[0]);
				final int endVerse = Integer.parseInt(verseParts[length - 1]);

				return new MappingData(chapterNumber - 1, startVerse - 1, endVerse - 1);
			}
		}

		return null;
	}

	public static class MappingData
	{
		public final int chapter;
		public final int startVerse;
		public final int endVerse;

		private MappingData(final int chapter, final int startVerse, final int endVerse)
		{
			this.chapter = chapter;
			this.startVerse = startVerse;
			this.endVerse = endVerse;
		}
	}
}
