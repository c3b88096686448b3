/*
 * Turns JSON objects describing downloadable content into typed item objects. A static registry
 * maps each JSON "type" string to a subclass. The factory looks up that class and calls its public
 * JSONObject constructor by reflection. The base constructor then copies the shared fields through
 * initFromJSON, which rejects JSON whose type differs from the subclass's getType. Any failure
 * along that path makes the factory return null and the list converter drops those entries, so
 * classes must be registered before parsing.
 */
package com.jalrafen.fscommon.AppContent;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class AppContentItem {
	protected String _id;
	protected String _name;
	protected String _version;
	protected String _description;
	protected String _copyright;
	protected String _display_date;
	protected String _author;
	protected String _small_image_url;
	protected String _large_image_url;
	protected String _banner_url;
	protected String _size_description;
	protected String _language;
	protected String _content_specific_data;
	protected String _localFilename;
	protected String _serverFilename;
	protected String _url;

	protected List<String> _categories;
	/**
	 * Starts empty so items built without JSON still have a list; initFromJSON replaces it with
	 * the split license_ids value.
	 */
	protected List<String> _licenseIds = new ArrayList<String>();

	protected boolean _discontinued;
	protected boolean _purchasable;
	protected boolean _requires_purchase_to_download;
	protected int _size_bytes;
	protected int _expanded_size_bytes;
	
	/**
	 * Boxed, so it stays null until initFromJSON runs; after that optBoolean yields false for a
	 * missing key.
	 */
	protected Boolean _requiresLicense;
	
	public String getId() { return _id; }
	public String getName() { return _name; }
	public String getVersionString() { return _version; }
	public String getDescription() { return _description; }
	public String getCopyright() { return _copyright; }
	public String getDisplayDate() { return _display_date; }
	public String getAuthor() { return _author; }
	public String getSmallImageUrl() { return _small_image_url; }
	public String getLargeImageUrl() { return _large_image_url; }
	public String getBannerUrl() { return _banner_url; }
	public int getExpadedSizeSize() { return _expanded_size_bytes; }
	public int getSize() { return _size_bytes; }
	
	public int getRequiredDownloadAndWorkSize() {
		// Bytes for the download plus its expanded form: size_bytes 1000 and expanded_size_bytes
		// 3000 give 4000, and both default to 0 when absent.
		return _size_bytes + _expanded_size_bytes;
	}
	
	public String getSizeDescription() { return _size_description; }
	public List<String> getCategories() { return _categories; }
	public String getLanguage() { return _language; }
	public boolean isPurchasable() { return _purchasable; }
	public boolean requiresPurchaseToDownload() { return _requires_purchase_to_download; }
	public boolean isDiscontinued() { return _discontinued; }
	public List<String> getLicenseIds() { return _licenseIds; }
	public Boolean getRequiresLicense() {return _requiresLicense; }
	public String getUrl() { return _url; }
	
	/**
	 * Called from the base constructor through initFromJSON before subclass fields are set, so the
	 * result must not depend on instance state; it is compared case-insensitively with the JSON
	 * type.
	 */
	public abstract String getType();
	
	static public class AppContentFactory {
		/**
		 * Shared static registry; registering the same type string again replaces the earlier
		 * class, and lookups are exact and case-sensitive.
		 */
		static Map<String, Class> contentTypes = new HashMap<String, Class>();
		
		static public AppContentItem createItem(JSONObject itemjson) throws InvalidAppContentItemException {
			AppContentItem item = null;
			if (itemjson == null) {
				return null;
			}
			String type = itemjson.optString("type");
			// An unregistered type gives null here, and the resulting NullPointerException is
			// caught below, so the method returns null.
			Class concreteClass = contentTypes.get(type);

			try {
				Constructor<?> ctor;
				// Only a public constructor taking a JSONObject is found, so a subclass without
				// one ends up as null. A type mismatch thrown by initFromJSON arrives wrapped by
				// newInstance and is caught the same way.
				ctor = concreteClass.getConstructor(new Class[] { JSONObject.class});
				item = (AppContentItem) ctor.newInstance (new Object[] { itemjson } );				
			}  catch (Exception e) {
				e.getMessage();
				item = null;
			}
			
			return item;
		}

		static public ArrayList<AppContentItem> JSONArrayToAppContentList(JSONArray jsonArray) throws InvalidAppContentItemException 
		{
			ArrayList<AppContentItem> retval =  new ArrayList<AppContentItem>();

			if (jsonArray != null) {
				int count = jsonArray.length();
				for(int x =0; x < count; x++)
				{
					// Entries that aren't JSON objects come back null, and createItem returns null
					// for them, so they are skipped.
					JSONObject jo = jsonArray.optJSONObject(x);
					AppContentItem appContentItem = AppContentItem.AppContentFactory.createItem(jo);
					if (appContentItem != null) {
						retval.add(appContentItem);
					}
				}
			}

			return retval;
		}
		
		static public void registerClass(Class<?> contentClass, String typeStr) {
			contentTypes.put(typeStr, contentClass);
		}
		
		static public Class<?> getClassForType(String type) {
			return contentTypes.get(type);
		}
	}
	
	public AppContentItem() {
		
	}
	
	public AppContentItem(JSONObject json) throws InvalidAppContentItemException {
		initFromJSON(json);
	}
	
	protected List<String> listFromDelimitedString(String list, String delimiter) {
		List<String> returnList = null;
		
		if (list != null) {
			returnList = new ArrayList<String>();
			// split takes a regular expression and drops trailing empty strings: "a;b;;" gives [a,
			// b], while an empty input gives a single empty string.
			Collections.addAll(returnList, list.split(delimiter));
		}
		return returnList;
	}
	
	// This is the common initialization for all content item types. Any type-specific data
	//	should be handled by derived classes.
	protected void initFromJSON(JSONObject json) throws InvalidAppContentItemException {
		if (json != null) {
			_id = json.optString("id");
			String incomingType = json.optString("type");
			if (getType().equalsIgnoreCase(incomingType) == false) {
				throw new InvalidAppContentItemException(String.format("Type mismatch %s != %s", getType(), incomingType));
			}
			_name = json.optString("name");
			_version = json.optString("version");
			_description = json.optString("description");
			_copyright = json.optString("copyright");
			_display_date = json.optString("display_date");
			_author = json.optString("author");
			_small_image_url = json.optString("small_image_url");
			_large_image_url = json.optString("large_image_url");
			_banner_url = json.optString("banner_url");
			_size_bytes = json.optInt("size_bytes", 0);
			_expanded_size_bytes = json.optInt("expanded_size_bytes", 0);
			_size_description = json.optString("size_description");
			// optString returns an empty string for a missing key, so categories and license ids
			// are never null after this; at worst each is a one-element list holding an empty
			// string.
			_categories = listFromDelimitedString(json.optString("categories"), ";");
			_language = json.optString("language");
			_purchasable = json.optBoolean("purchasable", false);
			_requires_purchase_to_download = json.optBoolean("requires_purchase_to_download", false);
			_content_specific_data = json.optString("content_specific_data");
			_discontinued = json.optBoolean("discontinued", false);
			_serverFilename = json.optString("filename");
			_requiresLicense = json.optBoolean("requires_license");
			_licenseIds = listFromDelimitedString(json.optString("license_ids"), ";");
			_url = json.optString("url");
		}
	}
	
	/**
	 * The local filename is not read from JSON; only this setter assigns it.
	 */
	public void setLocalFile(String fileString) {
		_localFilename = fileString;
	}
	
	public String getLocalFile() {
		return _localFilename;
	}
	
	public String getServerFilename() {
		return _serverFilename;
	}
}
