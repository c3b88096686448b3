/*
 * Describes one link from an extension to a Bible position and builds SQL over the extensionLinks
 * table. extensionID holds the _id of an extensions row. As the queries read them, chapter and
 * verse of -1 mark book-wide or chapter-wide links, and a testament flag of 1 marks a
 * testament-wide link. getSQLQueryForPosition returns a standalone select, while
 * getSQLWhereForPosition returns a table-qualified clause meant for embedding in a larger query;
 * getContentValues and getTableCreateSQL share the dbColumns names.
 */
package com.jalrafen.audiobible.data.bibleextensions;

import android.content.ContentValues;
import android.provider.BaseColumns;

public class BibleExtensionLink
{
	public abstract static class dbColumns implements BaseColumns
	{
		public static final String TABLE_EXTENSION_LINKS = "extensionLinks";
		public static final String KEY_EXTENSION_ID = "extensionID";
		public static final String KEY_OLD_TESTAMENT = "oldTestament";
		public static final String KEY_NEW_TESTAMENT = "newTestament";
		public static final String KEY_BIBLE_BOOK = "book";
		public static final String KEY_BIBLE_CHAPTER = "chapter";
		public static final String KEY_BIBLE_VERSE = "verse";
	}
	
	private long _extensionID;		//Corresponds to the _id of a row in the extensions table
	private boolean _oldTestament;
	private boolean _newTestament;
	/**
	 * Defaults to "" rather than null, so an unset book is written as an empty string.
	 */
	private String _book = "";
	/**
	 * Chapter and verse default to 0, not -1, so a book-wide or chapter-wide link must set -1
	 * explicitly to be matched by the position queries.
	 */
	private int _chapter;
	private int _verse;
	
	/**
	 * Escapes single quotes so the value can be embedded in a quoted SQL literal
	 */
	private static String escapeSqlLiteral(String value)
	{
		// Doubling each quote keeps the value inside its quoted literal: a'b becomes a''b. A null
		// book stays null, and StringBuilder then appends it as the text "null".
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * Builds a raw SQL query to return extension links for the specified position
	 * @param bOldTestament
	 * @param strBook
	 * @param iChapter
	 * @param iVerse
	 * @return
	 */
	public static String getSQLQueryForPosition(boolean bOldTestament, String strBook, int iChapter, int iVerse, boolean bIncludeHigherLevels)
	{
		// Example with old testament, book "Genesis", chapter 3, verse 5 and higher levels on:
		// select * from extensionLinks where (book ='Genesis' and chapter=3 and verse=5) or
		// (oldTestament=1) or (book ='Genesis' and chapter=-1 and verse=-1) or (book ='Genesis'
		// and chapter =3 and verse=-1).
		String book = escapeSqlLiteral(strBook);
		StringBuilder sb = new StringBuilder();
		sb.append("select * from ");
		sb.append(dbColumns.TABLE_EXTENSION_LINKS);
		
		sb.append(" where (");		
		sb.append("book");
		sb.append(" ='");
		sb.append(book);
		sb.append("'");
		sb.append(" and ");
		sb.append("chapter");
		sb.append("=");
		sb.append(iChapter);
		sb.append(" and ");
		sb.append("verse");
		sb.append("=");
		sb.append(iVerse);
		sb.append(")");
		
		// Higher levels widen the match with ORs for testament-wide, book-wide and chapter-wide
		// links on top of the exact verse.
		if(bIncludeHigherLevels)
		{
			sb.append(" or (");
			// Only the testament named by bOldTestament is checked, so links to the other
			// testament never match.
			sb.append(bOldTestament?"oldTestament":"newTestament");
			sb.append("=1");
			sb.append(")");
			
			sb.append(" or (");
			sb.append("book");
			sb.append(" ='");
			sb.append(book);
			sb.append("'");
			sb.append(" and ");
			sb.append("chapter");
			sb.append("=");
			sb.append("-1");
			sb.append(" and ");
			sb.append("verse");
			sb.append("=");
			sb.append("-1");
			sb.append(")");
			
			// When iChapter is -1, the chapter-wide clause would be the same book/-1/-1 test
			// already added, so it is skipped.
			if(iChapter > -1)
			{
				sb.append(" or (");
				sb.append("book");
				sb.append(" ='");
				sb.append(book);
				sb.append("'");
				sb.append(" and ");
				sb.append("chapter");
				sb.append(" =");
				sb.append(iChapter);
				sb.append(" and ");
				sb.append("verse");
				sb.append("=");
				sb.append("-1");
				sb.append(")");
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * Builds the where clause to find a Bible Extension for the specified position
	 * @param bOldTestament
	 * @param strBook
	 * @param iChapter
	 * @param iVerse
	 * @param bIncludeHigherLevels
	 * @return
	 */
	public static String getSQLWhereForPosition(boolean bOldTestament, String strBook, int iChapter, int iVerse, boolean bIncludeHigherLevels)
	{
		// Same logic as getSQLQueryForPosition, but every column is qualified with the table name
		// so the clause stays unambiguous inside a query over several tables. The whole clause is
		// wrapped in one extra pair of parentheses.
		String book = escapeSqlLiteral(strBook);
		StringBuilder sb = new StringBuilder();		
		
		sb.append(" ((");
		sb.append(dbColumns.TABLE_EXTENSION_LINKS);
		sb.append(".");
		sb.append(dbColumns.KEY_BIBLE_BOOK);
		sb.append(" ='");
		sb.append(book);
		sb.append("'");
		sb.append(" and ");
		sb.append(dbColumns.TABLE_EXTENSION_LINKS);
		sb.append(".");
		sb.append(dbColumns.KEY_BIBLE_CHAPTER);
		sb.append("=");
		sb.append(iChapter);
		sb.append(" and ");
		sb.append(dbColumns.TABLE_EXTENSION_LINKS);
		sb.append(".");
		sb.append(dbColumns.KEY_BIBLE_VERSE);
		sb.append("=");
		sb.append(iVerse);
		sb.append(")");
		
		if(bIncludeHigherLevels)
		{
			sb.append(" or (");
			sb.append(bOldTestament ? "extensionLinks.oldTestament" : "extensionLinks.newTestament");
			sb.append("=1");
			sb.append(")");
			
			sb.append(" or (");
			sb.append(dbColumns.TABLE_EXTENSION_LINKS);
			sb.append(".");
			sb.append(dbColumns.KEY_BIBLE_BOOK);
			sb.append(" ='");
			sb.append(book);
			sb.append("'");
			sb.append(" and ");
			sb.append(dbColumns.TABLE_EXTENSION_LINKS);
			sb.append(".");
			sb.append(dbColumns.KEY_BIBLE_CHAPTER);
			sb.append("=");
			sb.append("-1");
			sb.append(" and ");
			sb.append(dbColumns.TABLE_EXTENSION_LINKS);
			sb.append(".");
			sb.append(dbColumns.KEY_BIBLE_VERSE);
			sb.append("=");
			sb.append("-1");
			sb.append(")");
			
			if(iChapter > -1)
			{
				sb.append(" or (");
				sb.append(dbColumns.TABLE_EXTENSION_LINKS);
				sb.append(".");
				sb.append(dbColumns.KEY_BIBLE_BOOK);
				sb.append(" ='");
				sb.append(book);
				sb.append("'");
				sb.append(" and ");
				sb.append(dbColumns.TABLE_EXTENSION_LINKS);
				sb.append(".");
				sb.append(dbColumns.KEY_BIBLE_CHAPTER);
				sb.append(" =");
				sb.append(iChapter);
				sb.append(" and ");
				sb.append(dbColumns.TABLE_EXTENSION_LINKS);
				sb.append(".");
				sb.append(dbColumns.KEY_BIBLE_VERSE);
				sb.append("=");
				sb.append("-1");
				sb.append(")");
			}
		}
		
		
		// Closes the outer parenthesis, so a caller can AND this clause with other conditions
		// without the ORs spreading to them.
		sb.append(")");
		
		return sb.toString();
	}
	
	public BibleExtensionLink(long extensionID)
	{
		set_extensionID(extensionID);
	}
	
	public long get_extensionID() {
		return _extensionID;
	}
	public void set_extensionID(long _extensionID) {
		this._extensionID = _extensionID;
	}
	public boolean get_oldTestament() {
		return _oldTestament;
	}
	public void set_oldTestament(boolean _oldTestament) {
		this._oldTestament = _oldTestament;
	}
	public boolean get_newTestament() {
		return _newTestament;
	}
	public void set_newTestament(boolean _newTestament) {
		this._newTestament = _newTestament;
	}
	public String get_book() {
		return _book;
	}
	public void set_book(String _book) {
		this._book = _book;
	}
	public int get_chapter() {
		return _chapter;
	}
	public void set_chapter(int _chapter) {
		this._chapter = _chapter;
	}
	public int get_verse() {
		return _verse;
	}
	public void set_verse(int _verse) {
		this._verse = _verse;
	}
	
	/**
	 * Leaves out _id so SQLite assigns it; the two testament flags are put as booleans, matching
	 * the "=1" tests in the position queries.
	 */
	public ContentValues getContentValues()
	{
		ContentValues context = new ContentValues();
		
		context.put(dbColumns.KEY_EXTENSION_ID, get_extensionID());
		context.put(dbColumns.KEY_OLD_TESTAMENT, get_oldTestament());
		context.put(dbColumns.KEY_NEW_TESTAMENT, get_newTestament());
		context.put(dbColumns.KEY_BIBLE_BOOK, get_book());
		context.put(dbColumns.KEY_BIBLE_CHAPTER, get_chapter());
		context.put(dbColumns.KEY_BIBLE_VERSE, get_verse());
	   		
		return context;		
	}
	
    /**
     * Produces the CREATE TABLE statement for extensionLinks: _id as the autoincrement key,
     * extensionID, the testament flags, chapter and verse as INTEGER, and book as TEXT.
     */
    public static String getTableCreateSQL()
    {
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE ");
		sb.append(dbColumns.TABLE_EXTENSION_LINKS);		
		sb.append("(");
		sb.append(dbColumns._ID);
		sb.append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
		sb.append(dbColumns.KEY_EXTENSION_ID);
		sb.append(" INTEGER,");
		sb.append(dbColumns.KEY_OLD_TESTAMENT);
		sb.append(" INTEGER,");
		sb.append(dbColumns.KEY_NEW_TESTAMENT);
		sb.append(" INTEGER,");
		sb.append(dbColumns.KEY_BIBLE_BOOK);
		sb.append(" TEXT,");
		sb.append(dbColumns.KEY_BIBLE_CHAPTER);
		sb.append(" INTEGER,");
		sb.append(dbColumns.KEY_BIBLE_VERSE);
		sb.append(" INTEGER)");
		
		return sb.toString();    	
    }
}
