/*
 * Stores Bible extension records in a local SQLite database, with three tables: extensions,
 * extensionLinks (which tie an extension to a testament, book, chapter or verse) and
 * extensionPackages. updateBibleExtension upserts an extension row, then parses its
 * semicolon-separated location string against the Library's current Bible and inserts each link
 * row that is not already present. The position queries look up the BiblePosition's book in that
 * same Bible, convert its 0-based chapter and verse to the 1-based values stored in links, and
 * join extensions to extensionLinks. Package rows are keyed by packageID, and
 * deleteRecordsForSourceID removes the extensions and links of one source. Some methods catch and
 * log exceptions and return a default value, while others let them propagate.
 */
package com.jalrafen.audiobible.data.bibleextensions;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.bible.Book;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.util.VerseUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every call to getReadableDatabase or getWritableDatabase goes through SQLiteOpenHelper, which
 * creates or upgrades the schema when the file is first opened.
 */
public class BibleExtensionsDatabase extends SQLiteOpenHelper {
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on an existing database the next
     * time it is opened.
     */
    private static final int DATABASE_VERSION = 2;
    private Logger _logger;

    /**
     * The logger is created lazily on first use and is keyed by the runtime class, so a subclass
     * logs under its own name.
     */
    protected Logger getLogger() {
        if (_logger == null)
            _logger = LoggerFactory.getLogger(getClass());
        return _logger;
    }

    private static final String DATABASE_NAME = "bible_ext.db";

    /**
     * The Context comes from the application, so callers pass nothing. The null cursor factory
     * means the platform's default cursors are used.
     */
    public BibleExtensionsDatabase()
    {
        super(BibleApplication.getContext(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs only when the database file does not exist yet. It creates all three tables at once, so
     * a new install never goes through onUpgrade.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        getLogger().info("Creating tables");

        db.execSQL(BibleExtension.getTableCreateSQL());
        db.execSQL(BibleExtensionLink.getTableCreateSQL());
        db.execSQL(BibleExtensionPackage.getTableCreateSQL());
    }

    /**
     * Branches on the target version rather than stepping through each version in turn. Reaching
     * version 2 creates the extensionPackages table and leaves the other two tables as they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        getLogger().info(String.format(Locale.US,"Upgrading db %d to %d", oldVersion, newVersion));

        //incremental upgrade logic
        switch(newVersion)
        {
            case 2:
                db.execSQL(BibleExtensionPackage.getTableCreateSQL());

                break;
        }
    }

    /**
     * Opening the writable database forces creation or upgrade at this point, instead of on the
     * first query.
     */
    public void load()
    {
        getWritableDatabase();
    }

    /**
     * Finds the row whose type, subType, itemId and extensionSourceID all equal the extension's
     * values; these are bound as parameters. Returns -1 if nothing matches or the query throws. If
     * several rows match, it returns the first row's _id and logs a warning.
     */
    private int _getExtensionId(BibleExtension ext)
    {
        int extensionId  = -1;
        SQLiteDatabase db = getReadableDatabase();

        // The where clause is kept as its own string so the same text can appear in the
        // duplicate-match warning below.
        String whereClause = String.format(" where %s=? and %s=? and %s=? and %s=?",
                "type",
                "subType",
                "itemId",
                "extensionSourceID");

        String query = "select _id from extensions" + whereClause;

        try (Cursor cur = db.rawQuery(query, new String[] {ext.get_type(), ext.get_subType(), ext.get_itemID(), ext.get_extensionSourceID()}))
        {
            int numEx = cur.getCount();
            if (numEx > 0)
            {
                cur.moveToFirst();
                extensionId = cur.getInt(cur.getColumnIndex("_id"));

                if (numEx > 1)
                    getLogger().warn(
                            String.format(Locale.US,
                            "%d bible extensions match the extension query: %s : returning 1st match",
                                            numEx, whereClause
                                         )
                                    );
            }
        }
        catch(Exception e)
        {
            getLogger().error("error getting extension id", e);
        }

        return extensionId;

    }

    /**
     * Synchronized so that, within this instance, the lookup and the insert-or-update of one call
     * cannot interleave with another call to this method. Without a Library manager no location
     * can be resolved, so the method returns before writing anything.
     */
    public synchronized void updateBibleExtension(BibleExtension ext)
    {
        Library lib = Managers.get(Library.class);
        if (lib == null)
            return;

        try
        {
            // A value of -1 means no matching row exists, so the extension is inserted instead of
            // updated.
            long rowId = _getExtensionId(ext);

            ContentValues cv = ext.getContentValues();
            SQLiteDatabase db = getWritableDatabase();

            // The update targets a single _id, so any count other than 1 is logged as a warning
            // rather than treated as an error.
            if (rowId > -1)
            {
                int changed = db.update("extensions", cv, "_id=?", new String[]{String.valueOf(rowId)});

                if (changed == 0)
                    getLogger().warn("Failed to update extension: " + cv.toString());
                else if (changed > 1)
                    getLogger().warn(String.format(
                                                    Locale.US,
                                                    "More than one row updated for extension [%d rows updated]: %s",
                                                    changed, cv.toString()
                                                  )
                                    );
            }
            else
            {
                // insert returns -1 on failure, and the check below then skips link creation
                // entirely.
                rowId = db.insert("extensions", null, cv);
            }

            if (rowId > -1)
            {
                // For example, "OT; John 3:; Psalm 23; John 3:16; Romans" yields five entries,
                // each trimmed below. Empty pieces from a doubled or trailing ';' are skipped.
                String[] locations = ext.get_bibleLocations().split("[;]");

                boolean bNT = false;
                boolean bOT = false;

                ArrayList<BiblePosition> alLocations = new ArrayList<>();

                // Book names are resolved against the current Bible, but links store each book's
                // standard name, so later lookups do not depend on that Bible's naming.
                Bible defaultBible = lib.getCurrentBible();

                for (String location : locations)
                {
                    location = location.trim();
                    if (location.isEmpty())
                        continue;

                    // Set when the entry names a whole chapter. It then takes the book-and-chapter
                    // path below, not the verse parser.
                    boolean bChapter = false;

                    // "Book N:" and "Book N" name a whole chapter; anything with ':' otherwise is a verse reference
                    if (location.endsWith(":"))
                    {
                        bChapter = true;
                        // "John 3:" becomes "John 3", which is then parsed the same way as a
                        // chapter written without the colon.
                        location = location.substring(0, location.length()-1).trim();
                    }
                    else if (!location.contains(":") && Character.isDigit(location.charAt(location.length()-1)))
                    {
                        bChapter = true;
                    }

                    // Testament keywords are checked after chapter detection. They contain no
                    // digit or colon, so bChapter is always false for them.
                    if (location.equalsIgnoreCase("ot") || location.equalsIgnoreCase("oldtestament"))
                        bOT = true;
                    else if (location.equalsIgnoreCase("nt") || location.equalsIgnoreCase("newtestament"))
                        bNT = true;
                    else if (bChapter) {
                        // 32 is the space character. Splitting at the last space keeps multi-word
                        // names whole: "1 John 2" gives book "1 John" and chapter "2". A chapter
                        // entry with no space is logged as bad.
                        int parse = location.lastIndexOf(32);
                        if (parse > -1)
                        {
                            String book = location.substring(0, parse);
                            book = book.trim();
                            String strChap = location.substring(parse);
                            strChap = strChap.trim();
                            try
                            {
                                int chap = Integer.parseInt(strChap);
                                // An empty position means the book name did not resolve in the
                                // current Bible.
                                BiblePosition biblePosition = defaultBible.getPosition(book);
                                if (!biblePosition.isEmpty())
                                {
                                    //chapters are zero indexed internally.
                                    biblePosition.chapter = chap - 1;
                                    // A verse of -1 marks a link to the whole chapter.
                                    biblePosition.verse = -1;
                                    alLocations.add(biblePosition);
                                }
                                else
                                    getLogger().warn("Bad Bible location: " + location);
                            }
                            catch(NumberFormatException nfe)
                            {
                                // A chapter part that is not a number is logged, and the loop goes
                                // on with the remaining entries.
                                getLogger().warn("Bad Bible location: " + location);
                            }
                        }
                        else
                            getLogger().warn("Bad Bible location: " + location);
                    }
                    else
                    {
                        // A colon plus a trailing digit, as in "John 3:16", marks a verse
                        // reference. Every position VerseUtils returns is linked, and a null or
                        // empty result is logged as bad.
                        if (location.contains(":") && Character.isDigit(location.charAt(location.length() - 1)))
                        {
                            List<BiblePosition> bps = VerseUtils.getBiblePositions(location);
                            if (bps != null && bps.size() > 0)
                                alLocations.addAll(bps);
                            else
                                getLogger().warn("Bad Bible location: " + location);
                        }
                        else
                        {
                            // Anything else is taken as a book name. For example, "Romans" gives a
                            // position with chapter and verse both -1, which links to the whole
                            // book.
                            BiblePosition biblePosition = defaultBible.getPosition(location);
                            if (!biblePosition.isEmpty())
                            {
                                biblePosition.chapter = -1;
                                biblePosition.verse = -1;
                                alLocations.add(biblePosition);
                            }
                            else
                                getLogger().warn("Bad Bible location: " + location);

                        }
                    }

                }

                // All testament keywords collapse into one link. "OT;NT" produces a single row
                // with both flags set, not two rows.
                if (bOT || bNT)
                {
                    BibleExtensionLink bel = new BibleExtensionLink(rowId);
                    bel.set_oldTestament(bOT);
                    bel.set_newTestament(bNT);

                    // The existence check keeps repeated updates of the same extension from adding
                    // duplicate link rows.
                    if (!containsLink(bel))
                        addLink(bel);
                }

                for (BiblePosition bp : alLocations)
                {
                    BibleExtensionLink bel = new BibleExtensionLink(rowId);

                    // A position whose book the current Bible cannot return is skipped without a
                    // log.
                    Book theBook = defaultBible.getBook(bp);
                    if (theBook != null)
                    {
                        bel.set_book(theBook.getStandardName());
                        // Converts back to the 1-based numbers stored in links while keeping -1 as
                        // "whole". For example, internal chapter 2 is stored as 3, and verse -1
                        // stays -1.
                        bel.set_chapter(bp.chapter == -1 ? -1 : bp.chapter + 1);
                        bel.set_verse(bp.verse == -1 ? -1 : bp.verse + 1);

                        if (!containsLink(bel))
                            addLink(bel);
                    }
                }
            }
        }
        catch(Exception e)
        {
            // Nothing here runs in a transaction. An exception after the extension row is written
            // leaves that row in place, with only the links added up to that point.
            getLogger().error("updateBibleExtension", e);
        }
    }

    /**
     * Returns the new link row's id, or -1 (logged) when the insert fails.
     */
    private long addLink(BibleExtensionLink bel)
    {
        long rowId = -1;

        SQLiteDatabase db = getWritableDatabase();

        ContentValues cv = bel.getContentValues();
        rowId = db.insert("extensionLinks", null, cv);

        if (rowId == -1)
            getLogger().warn("Error adding link");

        return rowId;
    }

    /**
     * Matches a link only when extension id, both testament flags, book, chapter and verse are all
     * equal. The numbers are formatted into the SQL, the booleans as 1 or 0, and the book is bound
     * as a parameter.
     */
    private boolean containsLink(BibleExtensionLink bel) {
        boolean bHasLink = false;

        SQLiteDatabase db = getReadableDatabase();

        String query = "select _id from extensionLinks" +
                        String.format(Locale.US," where %s=%d and %s=%d and %s=%d and %s=? and %s=%d and %s=%d",
                                        "extensionID", bel.get_extensionID(),
                                        "oldTestament", bel.get_oldTestament() ? 1 : 0,
                                        "newTestament", bel.get_newTestament() ? 1 : 0,
                                        "book",
                                        "chapter", bel.get_chapter(),
                                        "verse", bel.get_verse());

        try (Cursor cur = db.rawQuery(query, new String[]{bel.get_book()}))
        {
            if (cur != null && cur.getCount() > 0)
                bHasLink = true;
        }

        return bHasLink;
    }

    /**
     * Returns the extensionID of every link row that BibleExtensionLink's query selects for this
     * position. The array is empty when the book is not in the current Bible or no row matches.
     */
    public Integer[] getExtensionIdsForBiblePosition(final BiblePosition bp, boolean bIncludeHigherLevels)
    {
        ArrayList<Integer> alRowId = new ArrayList<>();

        Bible defaultBible = Managers.get(Library.class).getCurrentBible();

        Book book = defaultBible.getBook(bp);
        if (book != null)
        {
            String bookName = book.getStandardName();
            SQLiteDatabase db = getReadableDatabase();

            // The first argument is true when the book's testament is the first entry in the
            // Bible's testament list. Chapter and verse are shifted to 1-based values, and -1 is
            // passed through unchanged.
            String query = BibleExtensionLink.getSQLQueryForPosition(defaultBible.getTestaments().indexOf(book.getTestament()) == 0,
                                                                        bookName,
                                                                        bp.chapter > -1 ? bp.chapter + 1 : -1,
                                                                        bp.verse > -1 ? bp.verse + 1 : -1,
                                                                        bIncludeHigherLevels
                                                                    );

            try (Cursor cur = db.rawQuery(query, null))
            {
                if (cur.getCount() > 0)
                {
                    cur.moveToFirst();

                    do
                    {
                        int val = cur.getInt(cur.getColumnIndex("extensionID"));
                        alRowId.add(val);

                    } while (cur.moveToNext());
                }
            }
        }

        if (alRowId.size() == 0)
            return new Integer[0];
        else
            return alRowId.toArray(new Integer[alRowId.size()]);
    }

    /**
     * Selects every column of each joined row. It returns an empty array when the book cannot be
     * resolved (the query is null) or when the query throws.
     */
    public BibleExtension[] getExtensionsForBiblePosition(BiblePosition bp, boolean bIncludeHigherLevels)
    {
        BibleExtension[] exts = new BibleExtension[0];

        try {
            SQLiteDatabase db = getReadableDatabase();

            String query = _getExtensionsForBiblePositionQuery(bp, null, null, "*", bIncludeHigherLevels);
            if (query != null) {
                try (Cursor cur = db.rawQuery(query, null)) {
                    // _getBibleExtensions closes the cursor itself, before the try-with-resources
                    // block closes it again.
                    exts = _getBibleExtensions(cur);
                }
            }
        }
        catch(Exception e)
        {
            getLogger().error("Error in getExtensionsForBiblePosition() for " + bp.toString(), e);
        }

        return exts;
    }

    /**
     * The field name serves both as the select list and as the column looked up in each row. It
     * therefore has to be a name getColumnIndex can find in the result. A null source or subtype
     * adds no filter.
     */
    public String[] getExtensionsFieldForPosition(String extensionSource, String extensionSubType, String field, BiblePosition bp, boolean bIncludeHigherLevels)
    {
        ArrayList<String> alField = new ArrayList<>();

        try {
            SQLiteDatabase db = getReadableDatabase();

            String query = _getExtensionsForBiblePositionQuery(bp, extensionSource, extensionSubType, field, bIncludeHigherLevels);
            if (query != null) {
                try (Cursor cur = db.rawQuery(query, null)) {
                    if (cur.getCount() > 0) {
                        cur.moveToFirst();

                        do {
                            String val = cur.getString(cur.getColumnIndex(field));
                            alField.add(val);

                        } while (cur.moveToNext());
                    }
                }
            }
        }
        catch(Exception e)
        {
            getLogger().error("Error in getExtensionsFieldForPosition() for " + bp.toString(), e);
        }

        if (alField.size() > 0)
            return alField.toArray(new String[alField.size()]);

        return  new String[0];
    }

    /**
     * Passing null as the subtype leaves the count filtered by source only.
     */
    public int getSourceExtensionsCountForSourceAndPosition(String extensionSource, BiblePosition bp, boolean bIncludeHigherLevels)
    {
        return getSourceExtensionsCountForPosition(extensionSource, null, bp, bIncludeHigherLevels);
    }

    /**
     * Passing null as the source leaves the count filtered by subtype only.
     */
    public int getSourceExtensionsCountForSubTypeAndPosition(String extensionSubType, BiblePosition bp, boolean bIncludeHigherLevels)
    {
        return getSourceExtensionsCountForPosition(null, extensionSubType, bp, bIncludeHigherLevels);
    }

    /**
     * Counts the rows of the join, not distinct extensions. It returns 0 when the query throws.
     */
    public int getSourceExtensionsCountForPosition(String extensionSource, String extensionSubType, BiblePosition bp, boolean bIncludeHigherLevels)
    {
        int nCount = 0;

        String query = _getExtensionsForBiblePositionQuery(bp, extensionSource,
                                                           extensionSubType, "extensions._id",
                                                            bIncludeHigherLevels);

        SQLiteDatabase db = getReadableDatabase();

        try (Cursor cur = db.rawQuery(query, null))
        {
            nCount = cur.getCount();
        }
        catch (Exception e)
        {
            getLogger().error("Error in getSourceExtensionsCountForPosition() for " + bp.toString(), e);
        }

        return nCount;
    }

    /**
     * Builds the shared join query for a position and adds optional equality filters on
     * extensionSource and subType. It returns null when the position's book is not in the current
     * Bible, and callers must check for that.
     */
    private String _getExtensionsForBiblePositionQuery(BiblePosition bp, String extensionSource, String extensionSubType, String fields, boolean bIncludeHigherLevels)
    {
        Bible defaultBible = Managers.get(Library.class).getCurrentBible();

        Book book = defaultBible.getBook(bp);
        if (book != null)
        {
            String bookName = book.getStandardName();

            // The join condition is written in the where clause and is followed by the link filter
            // that BibleExtensionLink produces for the testament, book, chapter and verse.
            String query = "select " + fields + " from extensions INNER JOIN extensionLinks" +
                            " where (extensions._id=extensionLinks.extensionID) and " +
                            BibleExtensionLink.getSQLWhereForPosition(defaultBible.getTestaments().indexOf(book.getTestament()) == 0,
                                    bookName,
                                    bp.chapter > -1 ? bp.chapter + 1 : -1,
                                    bp.verse > -1 ? bp.verse + 1 : -1,
                                    bIncludeHigherLevels
                                                                     );
            // quotes are doubled so the values stay SQL string literals
            if (extensionSource != null)
                query += " and extensions.extensionSource ='" + extensionSource.replace("'", "''")  + "'";

            if (extensionSubType != null)
                query += " and extensions.subType ='" + extensionSubType.replace("'", "''")  + "'";

            return query;
        }

        return null;
    }

    /**
     * Reports whether at least one extension is linked to the position. Errors are logged, and the
     * result is then false.
     */
    public boolean isContentAvailableForPosition(final BiblePosition bp, boolean bIncludeHigherLevels)
    {
        boolean bContentAvail = false;

        try {
            SQLiteDatabase db = getReadableDatabase();

            String selectCountQuery = _getExtensionsForBiblePositionQuery(bp, null, null, "extensions._id", bIncludeHigherLevels);
            if (selectCountQuery != null)
            {
                // LIMIT 1 lets SQLite stop at the first match, since only existence matters here.
                selectCountQuery += " LIMIT 1";
                try (Cursor cur = db.rawQuery(selectCountQuery, null)) {
                    if (cur.getCount() > 0)
                        bContentAvail = true;
                }
            }
        }
        catch(Exception e)
        {
            getLogger().error("Error in isContentAvailableForPosition() for " + bp.toString(), e);
        }

        return bContentAvail;
    }

    /**
     * Returns null unless exactly one extension row has this _id.
     */
    public BibleExtension getExtensionForID(Integer id)
    {
        SQLiteDatabase db = getReadableDatabase();

        String query = "select * from extensions" + String.format(Locale.US, " where %s=%d", "_id", id);

        BibleExtension ext = null;

        try (Cursor cur = db.rawQuery(query, null))
        {
            if (cur.getCount() == 1)
            {
                cur.moveToFirst();
                ext = BibleExtension.fromCursor(cur);
            }
        }

        return ext;
    }

    /**
     * Closes the cursor in the finally block whether or not reading succeeds, so callers must not
     * use it afterwards. Returns an empty array when the cursor has no rows.
     */
    private BibleExtension[] _getBibleExtensions(Cursor cur)
    {
        ArrayList<BibleExtension> alExt = null;
        try {
            if (cur.getCount() > 0) {
                alExt = new ArrayList<>(cur.getCount());
                cur.moveToFirst();

                do {
                    BibleExtension ext = BibleExtension.fromCursor(cur);
                    alExt.add(ext);

                } while (cur.moveToNext());
            }
        }
        finally {
            cur.close();
        }

        BibleExtension[] exts = new BibleExtension[0];

        if (alExt != null)
            exts = alExt.toArray(exts);

        return exts;
    }

    /**
     * Logs every row of the three tables, in the order packages, extensions, links. Each cursor is
     * closed after its table is written out.
     */
    public void dump()
    {
        SQLiteDatabase db = getReadableDatabase();

        getLogger().info("extensionPackages");
        Cursor cur = db.rawQuery("select * from extensionPackages", null);
        _dump(cur);
        cur.close();

        getLogger().info("extensions");
        cur = db.rawQuery("select * from extensions", null);
        _dump(cur);
        cur.close();


        getLogger().info("extensionLinks");
        cur = db.rawQuery("select * from extensionLinks", null);
        _dump(cur);
        cur.close();
    }

    /**
     * Each row is logged as one block, numbered from 0. Integer columns are read with getInt, and
     * any other type is read with getString.
     */
    private void _dump(Cursor cur)
    {
        if (cur != null && cur.getCount() > 0)
        {
            cur.moveToFirst();
            int index = 0;
            String[] colNames = cur.getColumnNames();
            do
            {
                StringBuilder sb = new StringBuilder(String.format(Locale.US, "****\n\t[%d] ",index++));

                for (String colName : colNames)
                {
                    int colIndex = cur.getColumnIndex(colName);

                    String val;

                    if (cur.getType(colIndex) == Cursor.FIELD_TYPE_INTEGER)
                        val = Integer.toString(cur.getInt(colIndex));
                    else
                        val = cur.getString(colIndex);

                    sb.append(String.format("\t%s : %s\n", colName, val));

                }
                getLogger().info(sb + "\n");
            }while (cur.moveToNext());
        }
    }

    /**
     * A null or empty source ID does nothing. Extension ids are collected before the delete
     * because the link rows can only be found through those ids.
     */
    public void deleteRecordsForSourceID(String extensionSourceID, boolean bDeletePackageRecord)
    {
        if (extensionSourceID != null && extensionSourceID.length() > 0)
        {
            getLogger().info("Deleting records for package " + extensionSourceID);

            try
            {
                SQLiteDatabase db = getWritableDatabase();

                String query = "select _id from extensions where extensionSourceID = ?";

                List<Integer> extIDs = new ArrayList<>();
                try (Cursor cur = db.rawQuery(query, new String[]{extensionSourceID})) {
                    if (cur.getCount() > 0) {
                        cur.moveToFirst();
                        do
                        {
                            int val = cur.getInt(0);
                            extIDs.add(val);
                        }while (cur.moveToNext());
                    }
                }

                if (extIDs.size() > 0)
                {
                    getLogger().info(String.format(Locale.US, "Removing %d extensions.", extIDs.size()));
                    // The extension rows are deleted in one statement. The removed count is
                    // compared with the ids collected above, and a mismatch is logged.
                    int removed = db.delete("extensions", "extensionSourceID = ?", new String[]{extensionSourceID});

                    if (removed != extIDs.size())
                        getLogger().warn(String.format(Locale.US, "%d records extension records moved, expecting to delete %d", removed, extIDs.size()));

                    //delete links to the deleted extensions
                    getLogger().info(String.format(Locale.US, "Removing links to deleted extension: %s.", extensionSourceID));

                    int linksRemoved = 0;

                    // Links are deleted one extension id at a time, and the per-call counts are
                    // summed for the log line.
                    for (Integer extID: extIDs)
                    {
                        linksRemoved  += db.delete("extensionLinks", "extensionID = ?", new String[]{String.valueOf(extID)});
                    }

                    getLogger().info(String.format(Locale.US, "%d links to %s deleted.", linksRemoved, extensionSourceID));

                }
                else
                    getLogger().info(String.format(Locale.US, "No records found for extension %s.", extensionSourceID));

                // The package row is matched on packageID, using the same string as the
                // extensions' source ID.
                if (bDeletePackageRecord)
                {
                    int removed = db.delete("extensionPackages", "packageID=?", new String[]{extensionSourceID});
                    if (removed > 0)
                        getLogger().info("Extension package deleted : " + extensionSourceID);
                    else
                        getLogger().warn("Failed to delete extension package : " + extensionSourceID);
                }
            }
            catch(Exception e)
            {
                getLogger().error("Error deleting extension records.", e);
            }
        }
    }

    /**
     * Returns the version column of the first package row with this packageID, or null when there
     * is none.
     */
    public String getPackageVersion(String packageName)
    {
        String version = null;
        SQLiteDatabase db = getReadableDatabase();

        Cursor cur = db.rawQuery("select version from extensionPackages where packageID =?", new String[]{packageName});
        if (cur != null)
        {
            try
            {
                if (cur.getCount() > 0)
                {
                    cur.moveToFirst();
                    version = cur.getString(0);
                }
            } finally
            {
                cur.close();
            }
        }

        return version;
    }

    /**
     * Inserts the package when no row has its packageID. Otherwise it updates every row with that
     * packageID and returns the first column of the existing row. It returns -1 when the insert
     * fails or an exception is caught.
     */
    public long updateBiblePackage(final BibleExtensionPackage Pe)
    {
        long rowId = -1;
        try {
            SQLiteDatabase db = getWritableDatabase();

            Cursor cur = db.rawQuery("select * from extensionPackages where packageID =?",
                    new String[]{Pe.get_packageID()});

            try {
                if (cur.getCount() == 0) {
                    rowId = db.insert("extensionPackages", null, Pe.getContentValues());
                    if (rowId == -1)
                        getLogger().error("Failed to insert package record for id :" + Pe.get_packageID());
                } else {
                    cur.moveToFirst();
                    rowId = cur.getInt(0);
                    int updated = db.update("extensionPackages",
                                                Pe.getContentValues(),
                                                "packageID =?",
                                                new String[]{Pe.get_packageID()}
                                            );

                    if (updated == 0)
                        getLogger().error("Failed to update package record for id :" + Pe.get_packageID());
                }
            } finally {
                if (cur != null)
                    cur.close();
            }
        }
        catch(Exception e)
        {
            getLogger().error("error updating extension package", e);
        }

        return rowId;
    }

    /**
     * Builds one BibleExtensionPackage per row. It returns an empty array when the table has no
     * rows.
     */
    public BibleExtensionPackage[] getPackages()
    {
        SQLiteDatabase db = getReadableDatabase();

        String query = "select * from extensionPackages";
        Cursor cur = db.rawQuery(query, null);
        if (cur.getCount() > 0)
        {
            List<BibleExtensionPackage> packages = new ArrayList<>();
            cur.moveToFirst();

            do
            {
                BibleExtensionPackage pe = BibleExtensionPackage.fromCursor(cur);
                packages.add(pe);
            }while (cur.moveToNext());

            return packages.toArray(new BibleExtensionPackage[0]);
        }

        return new BibleExtensionPackage[0];
    }

    /**
     * A count(*) query always returns exactly one row, so moveToFirst always lands on a row before
     * the count is read.
     */
    public boolean isContentAvailable()
    {
        SQLiteDatabase db = getReadableDatabase();

        String query = "select count(*) from extensions";
        Cursor cur = db.rawQuery(query, null);

        cur.moveToFirst();
        int count = cur.getInt(0);
        cur.close();

        return count > 0;
    }

    /**
     * Returns every extension row. _getBibleExtensions closes the cursor.
     */
    public BibleExtension[] getAllExtensions()
    {
        SQLiteDatabase db = getReadableDatabase();

        String query = "select * from extensions";

        Cursor cur = db.rawQuery(query, null);

        return _getBibleExtensions(cur);
    }
}
