/*
 * Maps one row of the extensionPackages SQLite table to a plain object and back. fromCursor reads
 * a row into a new instance, getContentValues turns an instance into insert or update values, and
 * getTableCreateSQL builds the schema that both of them rely on. The nested dbColumns constants
 * are the one set of column names used by all three, so renaming one changes the schema, the reads
 * and the writes together. _id and _localTimestamp have no setters and are filled only by
 * fromCursor, and the timestamp written to the database is always the current clock time rather
 * than the field.
 */
package com.jalrafen.audiobible.data.bibleextensions;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

public class BibleExtensionPackage
{
    /**
     * Mirrors the autoincrement primary key; it is never written by getContentValues, so a freshly
     * constructed object keeps 0 until it is read back from a cursor.
     */
    private int _id;
    private String _packageID;
    private String _version;
    private String _name;
    private String _description;
    private String _sku;
    private String _type;
    private boolean _bShowOnBuyPage;
    private String _imageUrl;
    private String _copyright;
    /**
     * Stored in an INTEGER column as 0 or 1, since SQLite has no boolean type.
     */
    private boolean _bFavorite;
    private String _date;
    /**
     * Milliseconds since the epoch at the moment the row was last built for writing, as set in
     * getContentValues.
     */
    private long _localTimestamp;

    public int get_id()        {
        return _id;
    }

    public String get_packageID() {
        return _packageID;
    }

    public void set_packageID( String packageID ) {
        this._packageID = packageID;
    }

    public String get_version() {
        return _version;
    }

    public void set_version( String version ) {
        this._version = version;
    }

    public String get_name() {
        return _name;
    }

    public void set_name( String name ) {
        this._name = name;
    }

    public String get_description() {
        return _description;
    }

    public void set_description( String description ) {
        this._description = description;
    }

    public String get_sku() {
        return _sku;
    }

    public void set_sku( String sku ) {
        this._sku = sku;
    }

    public String get_type() {
        return _type;
    }

    public void set_type( String type ) {
        this._type = type;
    }

    public boolean is_ShowOnBuyPage() {
        return _bShowOnBuyPage;
    }

    public void set_showOnBuyPage( boolean showOnBuyPage ) {
        this._bShowOnBuyPage = showOnBuyPage;
    }

    public String get_imageUrl() {
        return _imageUrl;
    }

    public void set_imageUrl( String _imageUrl ) {
        this._imageUrl = _imageUrl;
    }

    public String get_copyright() {
        return _copyright;
    }

    public void set_copyright( String copyright ) {
        this._copyright = copyright;
    }

    public boolean is_favorite() {
        return _bFavorite;
    }

    public void set_favorite( boolean favorite ) {
        this._bFavorite = favorite;
    }

    public String get_date() {
        return _date;
    }

    public void set_date( String date ) {
        this._date = date;
    }

    public long get_localTimestamp() { return _localTimestamp; }

    /**
     * Extending BaseColumns brings in the _ID constant ("_id"), which getTableCreateSQL uses as
     * the primary key name.
     */
    public static abstract class dbColumns implements BaseColumns
    {
        public static final String TABLE_EXTENSION_PACKAGES = "extensionPackages";
        public static final String KEY_PACKAGE_ID           = "packageID";
        public static final String KEY_VERSION              = "version";
        public static final String KEY_PACKAGE_NAME         = "name";
        public static final String KEY_DESCRIPTION          = "description";
        public static final String KEY_SKU                  = "sku";
        public static final String KEY_PACKAGE_TYPE         = "type";
        public static final String KEY_SHOW_ON_BUY_PAGE     = "showOnBuyPage";
        public static final String KEY_IMAGE_URL            = "imageURL";
        public static final String KEY_COPYRIGHT            = "copyright";
        public static final String KEY_FAVORITE             = "favorite";
        public static final String KEY_DATE                 = "date";
        public static final String KEY_LOCAL_TIMESTAMP      = "localTimestamp";
    }

    public static BibleExtensionPackage fromCursor( Cursor cur )
    {
        BibleExtensionPackage bep = new BibleExtensionPackage();

        // Reads the key by position, not by name, so the query must return _id as its first
        // column, as selecting all columns of the table from getTableCreateSQL does; a projection
        // that starts with another column would put that column's value here.
        bep._id = cur.getInt( 0 );                                                                  // gets the _id column
        // Every other column is looked up by name, so its position in the query does not matter.
        bep.set_packageID( cur.getString( cur.getColumnIndex( dbColumns.KEY_PACKAGE_ID ) ) );
        bep.set_version( cur.getString( cur.getColumnIndex( dbColumns.KEY_VERSION ) ) );
        bep.set_name( cur.getString( cur.getColumnIndex( dbColumns.KEY_PACKAGE_NAME ) ) );
        bep.set_description( cur.getString( cur.getColumnIndex( dbColumns.KEY_DESCRIPTION ) ) );
        bep.set_sku( cur.getString( cur.getColumnIndex( dbColumns.KEY_SKU ) ) );
        bep.set_type( cur.getString( cur.getColumnIndex( dbColumns.KEY_PACKAGE_TYPE ) ) );
        // Any non-zero integer reads as true, e.g. 1 gives true and 0 gives false, matching how
        // getContentValues writes the flag.
        bep.set_showOnBuyPage( cur.getInt( cur.getColumnIndex( dbColumns.KEY_SHOW_ON_BUY_PAGE ) ) != 0 );
        bep.set_imageUrl( cur.getString( cur.getColumnIndex( dbColumns.KEY_IMAGE_URL ) ) );
        bep.set_copyright( cur.getString( cur.getColumnIndex( dbColumns.KEY_COPYRIGHT ) ) );
        bep.set_favorite( cur.getInt( cur.getColumnIndex( dbColumns.KEY_FAVORITE ) ) != 0 );
        bep.set_date( cur.getString( cur.getColumnIndex( dbColumns.KEY_DATE ) ) );
        bep._localTimestamp = cur.getLong( cur.getColumnIndex( dbColumns.KEY_LOCAL_TIMESTAMP ) );

        return bep;
    }

    // need to skip _id column, default will be null which will engage autoincrement magic
    public ContentValues getContentValues()
    {
        ContentValues cv = new ContentValues();

        cv.put( dbColumns.KEY_PACKAGE_ID,        this.get_packageID() );
        cv.put( dbColumns.KEY_VERSION,           this.get_version() );
        cv.put( dbColumns.KEY_PACKAGE_NAME,      this.get_name() );
        cv.put( dbColumns.KEY_DESCRIPTION,       this.get_description() );
        cv.put( dbColumns.KEY_SKU,               this.get_sku() );
        cv.put( dbColumns.KEY_PACKAGE_TYPE,      this.get_type() );
        // The boolean lands in the INTEGER column as 1 or 0, which fromCursor turns back with a
        // non-zero test.
        cv.put( dbColumns.KEY_SHOW_ON_BUY_PAGE,  this.is_ShowOnBuyPage() );
        cv.put( dbColumns.KEY_IMAGE_URL,         this.get_imageUrl() );
        cv.put( dbColumns.KEY_COPYRIGHT,         this.get_copyright() );
        cv.put( dbColumns.KEY_FAVORITE,          this.is_favorite() );
        cv.put( dbColumns.KEY_DATE,              this.get_date() );
        // Stamps the time of this call instead of copying _localTimestamp, so every insert or
        // update built from this map records when it happened, and any value read earlier through
        // fromCursor is replaced.
        cv.put( dbColumns.KEY_LOCAL_TIMESTAMP,   System.currentTimeMillis() );

        return cv;
    }

    public static String getTableCreateSQL()
    {
        // _id is declared first, which is what the positional read in fromCursor depends on when
        // all columns are selected; strings are TEXT, while the two flags and the millisecond
        // timestamp are INTEGER.
        return "CREATE TABLE " + dbColumns.TABLE_EXTENSION_PACKAGES +
                "(" +
                dbColumns._ID                       + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                dbColumns.KEY_PACKAGE_ID            + " TEXT," +
                dbColumns.KEY_VERSION               + " TEXT," +
                dbColumns.KEY_PACKAGE_NAME          + " TEXT," +
                dbColumns.KEY_DESCRIPTION           + " TEXT," +
                dbColumns.KEY_SKU                   + " TEXT," +
                dbColumns.KEY_PACKAGE_TYPE          + " TEXT," +
                dbColumns.KEY_SHOW_ON_BUY_PAGE      + " INTEGER," +
                dbColumns.KEY_IMAGE_URL             + " TEXT," +
                dbColumns.KEY_COPYRIGHT             + " TEXT," +
                dbColumns.KEY_FAVORITE              + " INTEGER," +
                dbColumns.KEY_DATE                  + " TEXT," +
                dbColumns.KEY_LOCAL_TIMESTAMP       + " INTEGER" +
                ")";
    }
}
