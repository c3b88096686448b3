/*
 * Holds one extension record and converts it between four forms: a library ExternalResource, a row
 * of the extensions table, a ContentValues for writing that row, and an Android Parcel. The
 * dbColumns names are shared by fromCursor, getContentValues and getTableCreateSQL, so adding a
 * column means touching all three. fromParcel must read fields in exactly the order writeToParcel
 * writes them, or every later field shifts. Instances sort by lowercased, trimmed title.
 */
package com.jalrafen.audiobible.data.bibleextensions;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import com.jalrafen.resourcelib.ExternalResource;

import java.util.ArrayList;

public class BibleExtension implements Parcelable, Comparable<BibleExtension> {
	/**
	 * Column names for the extensions table; extending BaseColumns supplies _ID ("_id"), which
	 * getTableCreateSQL makes the autoincrement primary key.
	 */
	public abstract static class dbColumns implements BaseColumns {
		public static final String TABLE_EXTENSIONS = "extensions";
		public static final String KEY_TYPE = "type";
		public static final String KEY_SUBTYPE = "subType";
		public static final String KEY_MEDIA_TYPE = "mediaType";
		public static final String KEY_BIBLE_TRANSLATION = "bibleTranslation";
		public static final String KEY_LANGUAGE = "language";
		public static final String KEY_TITLE = "title";
		public static final String KEY_DESCRIPTION = "description";
		public static final String KEY_AUTHOR = "author";
		public static final String KEY_COPYRIGHT = "copyright";
		public static final String KEY_SOURCE_DATE = "date";
		public static final String KEY_IMAGE_URL = "imageUrl";
		public static final String KEY_CONTENT_LINK = "contentLink";
		public static final String KEY_BIBLE_LOCATIONS = "bibleLocations";
		public static final String KEY_EXTENSION_SOURCE = "extensionSource";
		public static final String KEY_SKU = "sku";	//Extension item SKU
		public static final String KEY_ITEM_ID = "itemId";	//Extension item ID
		public static final String KEY_EXTENSION_SOURCE_ID = "extensionSourceID";
		
		/**
		 * fromExternalResource fills context1 and context2 from the resource preview and leaves
		 * context3 and orgID null; those two are only filled from a cursor, a parcel or their
		 * setters.
		 */
		public static final String KEY_EXTENSION_CONTEXT_1 = "context1";
		public static final String KEY_EXTENSION_CONTEXT_2 = "context2";
		public static final String KEY_EXTENSION_CONTEXT_3 = "context3";
		public static final String KEY_EXTENSION_ORG_ID = "orgID";
		
		/**
		 * The favorite and localTimestamp columns are created as INTEGER; every other data column
		 * is TEXT.
		 */
		public static final String KEY_FAVORITE = "favorite";
		public static final String KEY_TAGS = "tags";
		public static final String KEY_LOCAL_TIMESTAMP = "localTimestamp";
	}
	
	/**
	 * Has no setter and is only assigned by fromCursor and fromParcel, so an object built by
	 * fromExternalResource keeps 0 until it is reread from the database.
	 */
	private int _id;
	private String _type;
	private String _subType;
	private String _mediaType;
	private String _bibleTranslation;
	private String _language;
	private String _title;
	private String _description;
	private String _author;
	private String _copyright;
	private String _sourceDate;
	private String _imageUrl;
	private String _contentLink;
	private String _bibleLocations;
	private String _extensionSource; //Name of extension source
	private String _sku; //Extension item SKU
	private String _itemId; //Extension item ID
	private String _extensionSourceID;
	
	private String _extensionContext1;
	private String _extensionContext2;
	private String _extensionContext3;
	private String _orgID;
	
	private boolean _bFavorite;	//Is this item marked as favorite?
	/**
	 * fromExternalResource leaves a trailing separator: categories "Sermons" and "Kids" become
	 * "Sermons;Kids;".
	 */
	private String _tags;		//Semicolon separated string of tag values
	private long _localTimestamp;	//Millisecond date put into the db
	
	
	public int get_id() {
		return _id;
	}
	
	public String get_type() {
		return _type;
	}
	public void set_type(String _type) {
		this._type = _type;
	}
	public String get_subType() {
		return _subType;
	}
	public void set_subType(String _subType) {
		this._subType = _subType;
	}
	public String get_mediaType() {
		return _mediaType;
	}
	public void set_mediaType(String _mediaType) {
		this._mediaType = _mediaType;
	}
	public String get_bibleTranslation() {
		return _bibleTranslation;
	}
	public void set_bibleTranslation(String _bibleTranslation) {
		this._bibleTranslation = _bibleTranslation;
	}
	public String get_language() {
		return _language;
	}
	public void set_language(String _language) {
		this._language = _language;
	}
	public String get_title() {
		return _title;
	}
	public void set_title(String _title) {
		this._title = _title;
	}
	public String get_description() {
		return _description;
	}
	public void set_description(String _description) {
		this._description = _description;
	}
	public String get_author() {
		return _author;
	}
	public void set_author(String _author) {
		this._author = _author;
	}
	public String get_copyright() {
		return _copyright;
	}
	public void set_copyright(String _copyright) {
		this._copyright = _copyright;
	}

	public String get_sourceDate() {
		return _sourceDate;
	}

	public void set_sourceDate(String sourceDate) {
		this._sourceDate = sourceDate;
	}

	public String get_imageUrl() {
		return _imageUrl;
	}
	public void set_imageUrl(String _imageUrl) {
		this._imageUrl = _imageUrl;
	}
	public String get_contentLink() {
		return _contentLink;
	}
	public void set_contentLink(String _contentLink) {
		this._contentLink = _contentLink;
	}
	public String get_bibleLocations() {
		return _bibleLocations;
	}
	public void set_bibleLocations(String _bibleLocations) {
		this._bibleLocations = _bibleLocations;
	}
	public String get_extensionSource() {
		return _extensionSource;
	}

	public void set_extensionSource(String _extensionSource) {
		this._extensionSource = _extensionSource;
	}

	public String get_sku() {
		return _sku;
	}

	public void set_sku(String _sku) {
		this._sku = _sku;
	}

	public String get_itemID() {
		return _itemId;
	}

	public void set_itemId(String _itemId) {
		this._itemId = _itemId;
	}

	public String get_extensionSourceID() {
		return _extensionSourceID;
	}

	public void set_extensionSourceID(String _extensionSourceID) {
		this._extensionSourceID = _extensionSourceID;
	}

	public String get_extensionContext1() {
		return _extensionContext1;
	}

	public void set_extensionContext1(String _extensionContext1) {
		this._extensionContext1 = _extensionContext1;
	}

	public String get_extensionContext2() {
		return _extensionContext2;
	}

	public void set_extensionContext2(String _extensionContext2) {
		this._extensionContext2 = _extensionContext2;
	}

	public String get_extensionContext3() {
		return _extensionContext3;
	}

	public void set_extensionContext3(String _extensionContext3) {
		this._extensionContext3 = _extensionContext3;
	}

	public String get_orgID() {
		return _orgID;
	}

	public void set_orgID(String _orgID) {
		this._orgID = _orgID;
	}

	public boolean isFavorite() {
		return _bFavorite;
	}

	public void set_favorite(boolean bFavorite) {
		this._bFavorite = bFavorite;
	}

	public String get_Tags() {
		return _tags;
	}

	public void set_tags(String tags) {
		this._tags = tags;
	}

	/**
	 * No setter exists; fromCursor and fromParcel fill this field, while getContentValues writes
	 * the current clock time instead of it.
	 */
	public long get_localTimestamp() {
		return _localTimestamp;
	}
	
	/**
	 * Maps a library resource onto a new, unsaved extension: subType is fixed to
	 * "ExternalResource", bibleTranslation stays null and _id stays 0. getContent() and
	 * getCategories() are dereferenced without checks, so the resource must carry content and a
	 * category list, whereas artwork and preview are optional.
	 */
	public static BibleExtension fromExternalResource(ExternalResource resource)
	{
		BibleExtension e = new BibleExtension();
		e._type = resource.getResourceType();
		e._subType = "ExternalResource";
		e._mediaType = resource.getContent().getMimeType();
		e._language = resource.getLanguage();
		e._title = resource.getName();
		e._description = resource.getDescription();
		e._author = resource.getAuthor();
		e._copyright = resource.getCopyright();
		e._sourceDate = resource.getReleaseDate();
		// Without artwork, the image URL stays null.
		if(resource.getArtwork() != null)
			e._imageUrl = resource.getArtwork().getDownloadLink();
		e._contentLink = resource.getContent().getDownloadLink();
		e._bibleLocations = resource.getBibleLocations();
		e._extensionSource = resource.getSource();
		e._sku = resource.getPurchaseSku();
		e._itemId = resource.getId();
		e._extensionSourceID = resource.getSourceId();
		// The preview's link goes into context1 and its MIME type into context2; with no preview,
		// both stay null.
		if(resource.getPreview() != null)
		{
			e._extensionContext1 = resource.getPreview().getDownloadLink();
			e._extensionContext2 = resource.getPreview().getMimeType();
		}
		
		// Joins categories into the tags string by appending ";" after each entry, so an empty
		// list gives "".
		ArrayList<String> categories = resource.getCategories();
		StringBuilder sb = new StringBuilder();
		for(String category : categories)
		{
			sb.append(category);
			sb.append(";");
		}
		
		e._tags = sb.toString();
		
		return e;
	}
	
	/**
	 * Reads the cursor's current row, so the caller must already have moved the cursor onto a row.
	 * _id is read by position 0, which holds for a "select *" over the table from
	 * getTableCreateSQL, where _id is the first column; every other field is looked up by column
	 * name, so its position does not matter.
	 */
	public static BibleExtension fromCursor(Cursor cur)
	{
		BibleExtension e = new BibleExtension();
		e._id = cur.getInt(0); //_id column
    	e._type = cur.getString(cur.getColumnIndex(dbColumns.KEY_TYPE));
    	e._subType = cur.getString(cur.getColumnIndex(dbColumns.KEY_SUBTYPE));
    	e._mediaType = cur.getString(cur.getColumnIndex(dbColumns.KEY_MEDIA_TYPE));
    	e._bibleTranslation = cur.getString(cur.getColumnIndex(dbColumns.KEY_BIBLE_TRANSLATION));
    	e._language = cur.getString(cur.getColumnIndex(dbColumns.KEY_LANGUAGE));
    	e._title = cur.getString(cur.getColumnIndex(dbColumns.KEY_TITLE));
    	e._description = cur.getString(cur.getColumnIndex(dbColumns.KEY_DESCRIPTION));
    	e._author = cur.getString(cur.getColumnIndex(dbColumns.KEY_AUTHOR));
    	e._copyright = cur.getString(cur.getColumnIndex(dbColumns.KEY_COPYRIGHT));
    	e._sourceDate = cur.getString(cur.getColumnIndex(dbColumns.KEY_SOURCE_DATE));
    	e._imageUrl = cur.getString(cur.getColumnIndex(dbColumns.KEY_IMAGE_URL));
    	e._contentLink = cur.getString(cur.getColumnIndex(dbColumns.KEY_CONTENT_LINK));
    	e._bibleLocations = cur.getString(cur.getColumnIndex(dbColumns.KEY_BIBLE_LOCATIONS));	
    	e._extensionSource = cur.getString(cur.getColumnIndex(dbColumns.KEY_EXTENSION_SOURCE));
    	e._sku = cur.getString(cur.getColumnIndex(dbColumns.KEY_SKU));
    	e._itemId = cur.getString(cur.getColumnIndex(dbColumns.KEY_ITEM_ID));
    	e._extensionSourceID = cur.getString(cur.getColumnIndex(dbColumns.KEY_EXTENSION_SOURCE_ID));
    	e._extensionContext1 = cur.getString(cur.getColumnIndex(dbColumns.KEY_EXTENSION_CONTEXT_1));
    	e._extensionContext2 = cur.getString(cur.getColumnIndex(dbColumns.KEY_EXTENSION_CONTEXT_2));
    	e._extensionContext3 = cur.getString(cur.getColumnIndex(dbColumns.KEY_EXTENSION_CONTEXT_3));
    	e._orgID = cur.getString(cur.getColumnIndex(dbColumns.KEY_EXTENSION_ORG_ID));
    	// Any nonzero stored value counts as a favorite.
    	e._bFavorite = cur.getInt(cur.getColumnIndex(dbColumns.KEY_FAVORITE)) != 0;
    	e._tags = cur.getString(cur.getColumnIndex( dbColumns.KEY_TAGS));
    	e._localTimestamp = cur.getLong(cur.getColumnIndex( dbColumns.KEY_LOCAL_TIMESTAMP));    	
    	return e;
	}
	
	/**
	 * Reads fields in the same order writeToParcel writes them; the favorite flag travels as an
	 * int where nonzero means true.
	 */
	public static BibleExtension fromParcel(Parcel parcel)
	{
		BibleExtension e = new BibleExtension();
		e._id = parcel.readInt();
		e._type = parcel.readString();
		e._subType = parcel.readString();
		e._mediaType = parcel.readString();
		e._bibleTranslation = parcel.readString();
		e._language = parcel.readString();
		e._title = parcel.readString();
		e._description = parcel.readString();
		e._author = parcel.readString();
		e._copyright = parcel.readString();
		e._sourceDate = parcel.readString();
		e._imageUrl = parcel.readString();
		e._contentLink = parcel.readString();
		e._bibleLocations = parcel.readString();
		e._extensionSource = parcel.readString();
		e._sku = parcel.readString();
		e._itemId = parcel.readString();
		e._extensionSourceID = parcel.readString();
		e._extensionContext1 = parcel.readString();
		e._extensionContext2 = parcel.readString();
		e._extensionContext3 = parcel.readString();
		e._orgID = parcel.readString();
		e._bFavorite = parcel.readInt() != 0;
		e._tags = parcel.readString();
		e._localTimestamp = parcel.readLong();
		
		return e;
	}
	
	/**
	 * Builds the values for an insert or update of the extensions table. _id is left out so SQLite
	 * assigns it on insert, and fromCursor reads it back later.
	 */
	public ContentValues getContentValues()
	{
		ContentValues context = new ContentValues();		
		
		context.put(dbColumns.KEY_TYPE, get_type());
		context.put(dbColumns.KEY_SUBTYPE, get_subType());
		context.put(dbColumns.KEY_MEDIA_TYPE, get_mediaType());
		context.put(dbColumns.KEY_BIBLE_TRANSLATION, get_bibleTranslation());
		context.put(dbColumns.KEY_LANGUAGE, get_language());
		context.put(dbColumns.KEY_TITLE, get_title());
		context.put(dbColumns.KEY_DESCRIPTION, get_description());
		context.put(dbColumns.KEY_AUTHOR, get_author());
		context.put(dbColumns.KEY_COPYRIGHT, get_copyright());
		context.put(dbColumns.KEY_SOURCE_DATE, get_sourceDate());
		context.put(dbColumns.KEY_IMAGE_URL, get_imageUrl());
		context.put(dbColumns.KEY_CONTENT_LINK, get_contentLink());
		context.put(dbColumns.KEY_BIBLE_LOCATIONS, get_bibleLocations());
		context.put(dbColumns.KEY_EXTENSION_SOURCE, get_extensionSource());
		context.put(dbColumns.KEY_SKU, get_sku());
		context.put(dbColumns.KEY_ITEM_ID, get_itemID());
		context.put(dbColumns.KEY_EXTENSION_SOURCE_ID, get_extensionSourceID());
		context.put(dbColumns.KEY_EXTENSION_CONTEXT_1, get_extensionContext1());
		context.put(dbColumns.KEY_EXTENSION_CONTEXT_2, get_extensionContext2());
		context.put(dbColumns.KEY_EXTENSION_CONTEXT_3, get_extensionContext3());
		context.put(dbColumns.KEY_EXTENSION_ORG_ID, get_orgID());
		// fromCursor treats any nonzero stored favorite value as true.
		context.put(dbColumns.KEY_FAVORITE, isFavorite());
		context.put(dbColumns.KEY_TAGS, get_Tags());
		// Stamps the moment of the call rather than the held _localTimestamp, so every insert or
		// update built from this records the current time in milliseconds.
		context.put(dbColumns.KEY_LOCAL_TIMESTAMP, System.currentTimeMillis());
	   		
		return context;
	}

	/**
	 * Compares titles after lowercasing and trimming, so "  Psalms" and "psalms" compare equal.
	 * Both titles must be non-null. Example: "psalms" against "proverbs" differs first at 's'
	 * versus 'r', giving a positive result, so Psalms sorts after Proverbs.
	 */
	@Override
	public int compareTo(BibleExtension another) {
    	String origString = get_title().toLowerCase().trim();
    	String otherString = another.get_title().toLowerCase().trim();
    	
    	return origString.compareTo(otherString);
	}

	/**
	 * Returns 0 because the parcel carries only strings and numbers, with no file descriptors.
	 */
	@Override
	public int describeContents() {

		return 0;
	}

	/**
	 * Write order is the contract that fromParcel reads back; the flags argument is not used.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(get_id());
		dest.writeString(get_type());
		dest.writeString(get_subType());
		dest.writeString(get_mediaType());
		dest.writeString(get_bibleTranslation());
		dest.writeString(get_language());
		dest.writeString(get_title());
		dest.writeString(get_description());
		dest.writeString(get_author());
		dest.writeString(get_copyright());
		dest.writeString(get_sourceDate());
		dest.writeString(get_imageUrl());
		dest.writeString(get_contentLink());
		dest.writeString(get_bibleLocations());
		dest.writeString(get_extensionSource());
		dest.writeString(get_sku());
		dest.writeString(get_itemID());
		dest.writeString(get_extensionSourceID());
		dest.writeString(get_extensionContext1());
		dest.writeString(get_extensionContext2());
		dest.writeString(get_extensionContext3());
		dest.writeString(get_orgID());
		// A boolean is written as 1 or 0 because fromParcel reads it back with readInt.
		dest.writeInt(isFavorite() ? 1 : 0);
		dest.writeString(get_Tags());
		dest.writeLong(get_localTimestamp());
	}
	
    /**
     * The Parcelable machinery uses this factory to rebuild instances through fromParcel and to
     * allocate typed arrays.
     */
    public static final Parcelable.Creator<BibleExtension> CREATOR =
    new Parcelable.Creator<BibleExtension>() {
        @Override
        public BibleExtension createFromParcel(Parcel in) {
            return BibleExtension.fromParcel(in);
        }

        @Override
        public BibleExtension[] newArray(int size) {
            return new BibleExtension[size];
        }
    };
    
    /**
     * Produces the CREATE TABLE statement for extensions, with _id first, which fromCursor relies
     * on when reading by position 0. The statement has no IF NOT EXISTS, so running it where the
     * table already exists makes SQLite raise an error.
     */
    public static String getTableCreateSQL()
    {
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE ");
		sb.append(dbColumns.TABLE_EXTENSIONS);		
		sb.append("(");
		sb.append(dbColumns._ID);
		sb.append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
		sb.append(dbColumns.KEY_TYPE);
		sb.append(" TEXT,");
		sb.append(dbColumns.KEY_SUBTYPE);
		sb.append(" TEXT,");
		sb.append(dbColumns.KEY_MEDIA_TYPE);
		sb.append(" TEXT,");
		sb.append(dbColumns.KEY_BIBLE_TRANSLATION);
		sb.append(" TEXT,");
		sb.append(dbColumns.KEY_LANGUAGE);
		sb.append(" TEXT,");
		sb.append(dbColumns.KEY_TITLE);
		sb.append(" TEXT,");
		sb.append(dbColumns.KEY_DESCRIPTION);
		sb.append(" TEXT,");
		sb.append(dbColumns.KEY_AUTHOR);
		sb.append(" TEXT,");
		sb.append(dbColumns.KEY_COPYRIGHT);
		sb.append(" TEXT,");
		sb.append(dbColumns.KEY_SOURCE_DATE);
		sb.append(" TEXT,");
		sb.append(dbColumns.KEY_IMAGE_URL);
		sb.append(" TEXT,");
		sb.append(dbColumns.KEY_CONTENT_LINK);
		sb.append(" TEXT,");
		sb.append(dbColumns.KEY_BIBLE_LOCATIONS);
		sb.append(" TEXT,");
		sb.append(dbColumns.KEY_EXTENSION_SOURCE);
		sb.append(" TEXT,");
		sb.append(dbColumns.KEY_SKU);
		sb.append(" TEXT,");
		sb.append(dbColumns.KEY_ITEM_ID);
		sb.append(" TEXT,");
		sb.append(dbColumns.KEY_EXTENSION_SOURCE_ID);
		sb.append(" TEXT,");
		sb.append(dbColumns.KEY_EXTENSION_CONTEXT_1);
		sb.append(" TEXT,");
		sb.append(dbColumns.KEY_EXTENSION_CONTEXT_2);
		sb.append(" TEXT,");
		sb.append(dbColumns.KEY_EXTENSION_CONTEXT_3);
		sb.append(" TEXT,");
		sb.append(dbColumns.KEY_EXTENSION_ORG_ID);
		sb.append(" TEXT,");
		sb.append(dbColumns.KEY_FAVORITE);
		sb.append(" INTEGER,");
		sb.append(dbColumns.KEY_TAGS);
		sb.append(" TEXT,");
		sb.append(dbColumns.KEY_LOCAL_TIMESTAMP);
		sb.append(" INTEGER)");
		
		return sb.toString();    	
    }
}
