/*
 * Models one downloadable or linked resource and its metadata as a mutable bean, filled through
 * setters after it is constructed with a source and a provider. Sorting puts resources of type
 * Series ahead of all others and orders each group by trimmed, lowercased name. The inner
 * ContentLink holds one download or streaming link and resolves it to a file under the owning
 * resource's local folder, refusing any path that canonicalizes outside that folder. Because it
 * reads the outer resource's folder and purchase SKU, links are created through createContentLink.
 */
package com.jalrafen.resourcelib;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class ExternalResource implements Comparable<ExternalResource> {
	// Compare so we can sort specific to the series
	@Override
	public int compareTo(ExternalResource another) {
		// List Series first & then sort by Name
		if ((this.getResourceType().equals(RESOURCE_TYPE.SERIES) && another.getResourceType().equals(RESOURCE_TYPE.SERIES)) ||
				(!this.getResourceType().equals(RESOURCE_TYPE.SERIES) && !another.getResourceType().equals(RESOURCE_TYPE.SERIES))) {
			// Both series or both non-series: compare names ignoring case and surrounding spaces,
			// so " beta" sorts after "Alpha"; names must be non-null.
			return this.getName().toLowerCase().trim().compareTo(another.getName().toLowerCase().trim());
		} else {
			// Exactly one is a series, and it sorts first: Series versus Video gives -1 and Video
			// versus Series gives 1. Type matching is exact, so "series" counts as non-series.
			if (this.getResourceType().equals(RESOURCE_TYPE.SERIES)) 
				return -1;
			else return 1; 
		}		
	}

	/**
	 * Holds string constants only; the resource type itself is a plain String, so setResourceType
	 * accepts any value.
	 */
	public final class RESOURCE_TYPE {
		public static final String VIDEO = "Video";
		public static final String EPUB = "eBook";
		public static final String AUDIO = "Audio";
		public static final String WEBSITE = "Website";
		public static final String SERIES = "Series";
		public static final String UNKNOWN = "unknown";

		private RESOURCE_TYPE() {
		}
	}

	///-- Attributes ---////
	public static final String TYPENAME = "ExternalResource";
	private ContentLink _artWork;
	private ContentLink _banner;
	private ContentLink _content;
	/**
	 * Final and appended to by addCategories; getCategories returns this same list, so edits made
	 * through it change the resource.
	 */
	private final ArrayList<String> _categories = new ArrayList<String>();
	private ContentLink _preview;
	private String _source;
	private ExternalResourceProvider _provider;
	private String _description;
	private String _language;
	private String _smallThumbnail;
	private String _largeThumbnail;
	private String _name;
	private String _id;
	private String _sourceId;
	private int _serverDBid;
	private String _smallBannerUrl;
	private String _largeBannerUrl;
	private ArrayList<String> _subResources = new ArrayList<String>();
	private String _bibleLocations;
	private String _contact;
	private String _copyright;
	private String _author;
	private String _releaseDate;
	private String _localFolderPath;
	private String _tags;
	private boolean _bFree;
	private boolean _bPurchasable;
	private boolean _bDiscontinued;
	private String _purchasesku;
	private int _rentalPeriodDays;
	private int _rentalWatchPeriodHours;
	private String _rentalsku;
	private boolean _rentable;
	/**
	 * Stays unknown until setResourceType is called, which places the resource in the non-series
	 * group for sorting.
	 */
	private String _resourceType = RESOURCE_TYPE.UNKNOWN;


	////-- Methods -----////

	public ExternalResource(String source, ExternalResourceProvider erProvider) {
		super();
		// Only source and provider are set here; every other field keeps its Java default or its
		// initializer above until its setter runs.
		_source = source;
		_provider = erProvider;
	}

	public ExternalResourceProvider getProvider() {
		return _provider;
	}

	public String getSource() {
		return _source;
	}
	//-- Type And Category Of Resource --//
	public String getResourceType() {
		return _resourceType;
	}

	public void setResourceType(String _resourceType) {
		this._resourceType = _resourceType;
	}


	//-- Content Download / Preview Link --//
	public ContentLink createContentLink() {
		// ContentLink is an inner class bound to this resource, and it reads this resource's local
		// folder and purchase SKU when resolving paths.
		return new ContentLink();
	}

	//-- Banner Static Getter / Setters -----//
	public void setLargeBannerUrl(String largeBannerUrl) {
		this._largeBannerUrl = largeBannerUrl;
	}

	public String getLargeBannerUrl() {
		return _largeBannerUrl;
	}

	public void setSmallBannerUrl(String smallBannerUrl) {
		this._smallBannerUrl = smallBannerUrl;
	}

	public String getSmallBannerUrl() {
		return _smallBannerUrl;
	}
	public void setLargeThumbnailUrl(String largeThumbnailUrl) {
		this._largeThumbnail = largeThumbnailUrl;
	}

	public String getLargeThumbnailUrl() {
		return _largeThumbnail;
	}

	public void setSmallThumbnailUrl(String smallThumbnailUrl) {
		this._smallThumbnail = smallThumbnailUrl;
	}

	public String getSmallThumbnailUrl() {
		return _smallThumbnail;
	}
	//-- Common Information Between All Types --//
	public String getName() {
		return _name;
	}

	public void setName(String resName) {
		this._name = resName;
	}

	public String getId() {
		return _id;
	}

	public void setId(String id) {
		this._id = id;
	}

	public String getSourceId() {
		return _sourceId;
	}

	public void setSourceId(String sourceId) {
		this._sourceId = sourceId;
	}

	public int getServerDBid() {
		return _serverDBid;
	}

	public void setServerDBid(int serverdbid) {
		this._serverDBid = serverdbid;
	}

	// Rental data, for resources that provide rentable options.
	public boolean isRentable() {
		return _rentable;
	}

	public void setRentable(boolean rentable) {
		this._rentable = rentable;
	}

	public void setRentalPeriodDays(int rentalPeriodDays) { this._rentalPeriodDays = rentalPeriodDays; }

	public int getRentalPeriodDays() { return _rentalPeriodDays; }

	public void setRentalWatchPeriodHours(int rentalWatchPeriodHours) {
		this._rentalWatchPeriodHours = rentalWatchPeriodHours;
	}

	public int getRentalWatchPeriodHours() {
		return _rentalWatchPeriodHours;
	}

	public String getRentalSku() {
		return _rentalsku;
	}

	public void setRentalSku(String rentalsku) {
		this._rentalsku = rentalsku;
	}

	public String getPurchaseSku() {
		return _purchasesku;
	}

	public void setPurchaseSku(String sku) {
		this._purchasesku = sku;
	}

	public boolean isFree() {
		return _bFree;
	}

	public void setFree(boolean bFree) {
		this._bFree = bFree;
	}

	// Not defaulted to true; the provider should be explicit.
	public boolean isPurchaseable() {
		return _bPurchasable;
	}

	public void setPurchasable(boolean bPurchaseable) {
		this._bPurchasable = bPurchaseable;
	}
	
	public boolean isDiscontinued() { return _bDiscontinued; }
	
	public void setDiscontinued(boolean bDiscontinued) {this._bDiscontinued = bDiscontinued;}

	public void setDescription(String description) {
		this._description = description;
	}

	public String getDescription() {
		return _description;
	}

	public String getAuthor() {
		return _author;
	}

	public void setAuthor(String author) {
		this._author = author;
	}

	public void setCopyright(String copyright) {
		this._copyright = copyright;
	}

	public String getCopyright() {
		return _copyright;
	}

	public void setContact(String contact) {
		this._contact = contact;
	}

	public String getContact() {
		return _contact;
	}

	public void setReleaseDate(String releaseDate) {
		this._releaseDate= releaseDate;
	}

	public String getReleaseDate() {
		return _releaseDate;
	}

	public void setLanguage(String language) {
		this._language = language;
	}

	public String getLanguage() {
		return _language;
	}

	public void setPreview(ContentLink preview) {
		this._preview = preview;
	}

	public ContentLink getPreview() {
		return _preview;
	}

	public void setContent(ContentLink content) {
		this._content = content;
	}

	public ContentLink getContent() {
		return _content;
	}

	public void setBanner(ContentLink banner) {
		this._banner = banner;
	}

	public ContentLink getBanner() {
		return _banner;
	}

	public void setArtwork(ContentLink artwork) {
		this._artWork = artwork;
	}

	public ContentLink getArtwork() {
		return _artWork;
	}

	public ArrayList<String> getCategories() {
		return _categories;
	}

	public void addCategories(ArrayList<String> categories) {
		// Appends without removing duplicates; a null list throws.
		_categories.addAll(categories);
	}

	//-- Bible Verses notated this Resource covers --//
	public String getBibleLocations() {
		return _bibleLocations;
	}

	public void setBibleLocations(String bookRef) {
		this._bibleLocations = bookRef;
	}


	//-- Local Machine Location of Content Files --//	
	public void setLocalFolder(String folderPath) {
		this._localFolderPath = folderPath;
	}

	public String getLocalFolder() {
		return _localFolderPath;
	}

	public void setTags(String tags) {
		this._tags = tags;
	}

	public String getTags() {
		return _tags;
	}

	//-- Series only method and attributes --//	
	public ArrayList<String> getSubResources() {
		return _subResources;
	}

	public void addSubResources(ArrayList<String> subResources) {
		// Appends to the existing list without removing duplicates.
		_subResources.addAll(subResources);
	}


	////-- Class Ancillary/Sub "Object" Classes -----////

	// Combining all download related content into this one container.
	//   This handles all fields related to the content download, including sizing, download urls, mimetype.
	public final class ContentLink
	{
		private String _type;
		private String _link;
		private String _Streaminglink;
		private int _size;
		private String _length;

		public void setMimeType(String type) {
			this._type = type;
		}

		public String getMimeType() {
			return _type;
		}

		public void setDownloadLink(String link) {
			this._link = link;
		}

		public String getDownloadLink() {
			// Throws if no download link was set, and every path and status method below calls
			// this, so setDownloadLink must come first.
			return _link.trim();
		}

		public void setStreamingLink(String link) {
			this._Streaminglink = link;
		}

		public String getStreamingLink() {
			if (_Streaminglink != null) {
				return _Streaminglink.trim();
			}
			else {
				return "";
			}
		}

		public void setLength(String length) {
			this._length = length;
		}

		public String getLength() {
			return _length;
		}

		public void setSize(int size) {
			this._size = size;
		}

		public int getSize() {
			return _size;
		}			

		public String getLocalFilePath() {
			// An empty or whitespace-only link has no local file.
			if (getDownloadLink().isEmpty()) {
				return null;
			}
			else {
				String path;
				if (isFile()) {
					// A file link is appended to the folder: folder /data/res and link
					// videos/a.mp4 give /data/res/videos/a.mp4.
					path = String.format("%s/%s", getLocalFolder(), getDownloadLink());
				} else {
					// Web links map to a file named by the owning resource's purchase SKU, such as
					// /data/res/SKU1.
					path = String.format("%s/%s", getLocalFolder(), getPurchaseSku());
				}
				// A link such as ../other.mp4 resolves outside the folder and yields null.
				return isWithinLocalFolder(path) ? path : null;
			}
		}

		private boolean isWithinLocalFolder(String path) {
			try {
				// Canonical paths resolve .. segments and symbolic links before the comparison.
				String base = new File(String.format("%s/", getLocalFolder())).getCanonicalPath();
				String target = new File(path).getCanonicalPath();
				// The trailing separator keeps a sibling such as /data/res2 from matching the base
				// /data/res.
				String prefix = base.endsWith(File.separator) ? base : base + File.separator;
				return target.equals(base) || target.startsWith(prefix);
			} catch (IOException e) {
				// If either path can't be resolved, the link is treated as outside the folder, so
				// getLocalFilePath returns null.
				return false;
			}
		}

		// Identifies web links
		public boolean isWebLink() {
			// Lowercasing makes HTTP: and https: links both count as web links.
			return getDownloadLink().toLowerCase().startsWith("http");
		}

		// Any download link that isn't a web link is treated as a file.
		public boolean isFile () {
			// An empty link also counts as a file, since it doesn't start with http.
			return !isWebLink();
		}

		/**
		 * False for an empty link or a path outside the folder; otherwise it reports whether the
		 * resolved file exists on disk, which for web links is the SKU-named file.
		 */
		public boolean isDownloaded () {			
			if (getDownloadLink().length() > 0) {

				if (getLocalFilePath() != null) 
					return new File(getLocalFilePath()).exists();
				else 
					return false;
			} else {
				return false;
			}
		}

		public void deleteLocalFile() {
			// Only file links are deleted; the SKU-named file behind a web link is left alone.
			if (isFile()) {
				if (getLocalFilePath() != null) {
					// No check for file existence. If it doesn't exist, delete will simply fail.
					File deleteFile = new File(getLocalFilePath());
					deleteFile.delete();
				}
			}
		}
	}		
}
