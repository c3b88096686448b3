/*
 * Loads a media catalog from two local JSON files (items and categories) into the provider's
 * resource and category registries, and refreshes those files from a web service when the server
 * reports a newer catalog timestamp. load() runs everything on one background thread: first a disk
 * load if the items file exists, then updateCatalog, which checks the server timestamp, downloads
 * categories and items page by page, and reloads from disk. Finally the subclass hook _load runs.
 * The remembered catalog timestamp is read from the loaded file and is what decides later
 * downloads. Subclasses supply the web service address, API id, file paths and storage root.
 */
package com.jalrafen.resourcelib;

import android.net.wifi.WifiManager;
import android.os.Process;

import com.jalrafen.billing.Product;
import com.jalrafen.fscommon.AppContent.AppContentItem;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses must set the media folder, both catalog file paths and the storage root before load()
 * runs, because the load thread builds File objects from these paths.
 */
public abstract class MediaResourceProvider extends ExternalResourceProvider {
    /**
     * Holds the running load thread; it is non-null only while a load is in progress, which keeps
     * load() from starting a second one.
     */
    private Thread _loadThread;
    /**
     * Starts empty, so any non-empty server timestamp compares greater and triggers a download
     * until a catalog file with a timestamp has been loaded.
     */
    private String _catalogTimestamp = "";
    private String _mediaFolder;
    private String _catalogItemsFilename;
    private String _catalogCategoriesFilename;
    /**
     * Directory used by updateCatalogValues for its temporary download file.
     */
    private String _storageLocation;

    protected String getMediaFolder() { return _mediaFolder; }
    protected void setMediaFolder(String folder) { _mediaFolder = folder; }

    abstract protected String getMediaWebservice();
    abstract protected String getMediaWebserviceApiID();

    protected String getMediaCatalogItemsFile() { return _catalogItemsFilename; }
    protected void setMediaCatalogItemsFile(String filename) { _catalogItemsFilename = filename; }

    protected String getMediaCatalogCategoriesFile() { return _catalogCategoriesFilename; }
    protected void setMediaCatalogCategoriesFile(String filename) { _catalogCategoriesFilename = filename; }

    @Override
    protected String getStorageRoot() {
        return _storageLocation;
    }

    protected void setStorageRoot(String value) {
        _storageLocation = value;
    }

    /**
     * Each return to the foreground triggers a catalog check; load() ignores the call while an
     * earlier load is still running.
     */
    public void applicationEnteredForeground() {
        load();
    }

    public void applicationEnteredBackground() {

    }

    @Override
    public void load() {
        getLogger().info("loading");

        if (_loadThread == null) {
            _loadThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // TV devices get background priority, other devices the lowest priority, so
                    // catalog parsing competes less with the UI.
                    if (DeviceUtils.isTv(getContext()))
                        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                    else
                        Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);

                    try {
                        // With no local items file, the server catalog must be downloaded and
                        // loaded even when the timestamp check finds nothing newer.
                        boolean forceCatalogRefresh = true;
                        if ((new File(getMediaCatalogItemsFile())).exists()) {
                            forceCatalogRefresh = false;

                            // initial catalog load
                            _loadCatalog(false);
                        }

                        // Runs after the disk load so _catalogTimestamp holds the local file's
                        // timestamp for the comparison.
                        updateCatalog(forceCatalogRefresh);
                        _load();
                    } catch (Exception e) {
                        getLogger().error("loading error: " + e.getMessage());
                    }

                    // Cleared only when the run finishes, so the next load() can start a new
                    // thread; exceptions are caught above so this line is still reached.
                    _loadThread = null;
                }
            },"load thread");

            _loadThread.start();
        }
    }

    /**
     * Parses the items file into resources only when forced or when none are loaded yet, so the
     * first disk load in load() does nothing if resources already exist. Categories are loaded
     * first so each resource's category names can be mapped. An IOException is reported through
     * notifyProviderError; other exceptions are only logged. In both cases the resources added
     * before the failure stay, and notifyProviderLoadedContent is not called.
     */
    private void _loadCatalog(boolean forceUpdate) {
        if ((forceUpdate || (getResourceCount() == 0)) && (new File(getMediaCatalogItemsFile()).exists())) {
            notifyProviderLoadingContent();

            // Reset so we have a clean load
            resetResources();

            try {
                loadCategories();

                String catalogContent = FileUtils.read(getMediaCatalogItemsFile());
                JSONObject catalog = new JSONObject(catalogContent);

                JSONArray resources = catalog.optJSONArray("values");

                String lightHouseId = null;
                if (catalog.has("catalog")) {
                    JSONObject catalogBlob = catalog.getJSONObject("catalog");

                    // The catalog uuid becomes the source id of every resource in this file; it
                    // stays null if the catalog block or its uuid is missing.
                    if (catalogBlob.has("uuid")) // catalog uuid
                        lightHouseId = catalogBlob.getString("uuid");

                    if (catalogBlob.has("timestamp")) // timestamp
                        _catalogTimestamp = catalogBlob.getString("timestamp");
                }

                getLogger().info("\n**************\nMedia catalog loading: " + getMediaCatalogItemsFile() + "\nTimestamp: "+_catalogTimestamp+"\n**************");

                if (resources != null) {
                    for (int i=0; i < resources.length(); i++) {
                        JSONObject resource = resources.getJSONObject(i);

                        ExternalResource res = createResource(getName(), this);
                        res.setLocalFolder(getMediaFolder());
                        res.setSourceId(lightHouseId);
                        res.setName(resource.optString("Title"));
                        // Resource ids are lower-cased here, and all SKUs below are lower-cased
                        // too, so lookups by id or SKU must use lower case.
                        String resourceId = resource.optString("SKU").toLowerCase(Locale.getDefault());
                        res.setServerDBid(resource.optInt("Id"));
                        res.setId(resourceId);
                        res.setDescription(resource.optString("Description"));
                        res.setCopyright(resource.optString("Copyright"));
                        res.setReleaseDate(resource.optString("ReleaseDate"));
                        res.setLanguage(resource.optString("Language"));
                        // Subclass hook that sees each resource after its basic fields are set,
                        // but before purchase, preview, type and category data are added.
                        _addExtraResourceInfo(res, resource);

                        if (resource.has("PurchaseOptions")) {
                            JSONArray purchaseOptions = resource.getJSONArray("PurchaseOptions");
                            if (purchaseOptions.length() > 0) {
                                // Each option overwrites the free and purchasable flags and the
                                // content link, so the last option decides them. For example,
                                // options [free, rent] leave the resource not free but rentable,
                                // with the rent option's MediaItem as its content.
                                for (int idx = 0; idx < purchaseOptions.length(); idx += 1) {
                                    JSONObject purchaseInfo = purchaseOptions.getJSONObject(idx);

                                    res.setFree(purchaseInfo.getString("PurchaseType").equalsIgnoreCase("free"));
                                    res.setPurchasable(!res.isFree());
                                    boolean isRentable = purchaseInfo.getString("PurchaseType").equalsIgnoreCase("rent");
                                    String sku = purchaseInfo.getString("SKU").toLowerCase(Locale.getDefault());
                                    if (isRentable) {
                                        getLogger().info("Item for rent: "+res.getName());
                                        res.setRentable(true);
                                        // Missing rental fields default to 30 days of rental and
                                        // 48 hours of watch time.
                                        res.setRentalPeriodDays(purchaseInfo.optInt("RentalPeriod", 30));
                                        res.setRentalWatchPeriodHours(purchaseInfo.optInt("RentalWatchPeriod", 48));
                                        res.setRentalSku(sku);
                                    }
                                    else {
                                        res.setPurchaseSku(sku);
                                    }

                                    // Handle content link
                                    if (purchaseInfo.has("MediaItem")) {
                                        JSONObject content = purchaseInfo.getJSONObject("MediaItem");
                                        ExternalResource.ContentLink link = res.createContentLink();

                                        link.setDownloadLink(content.optString("DownloadLink"));
                                        link.setStreamingLink(content.optString("StreamLink"));
                                        String mimeType = content.optString("Format");
                                        // An empty Format falls back to the item's Type field as
                                        // the MIME type; optString returns an empty string, not
                                        // null, for a missing key.
                                        if (mimeType != null && mimeType.length() > 0)
                                            link.setMimeType(mimeType);
                                        else
                                            link.setMimeType(content.optString("Type"));
                                        link.setSize(content.optInt("Size"));
                                        link.setLength(content.optString("Length").trim());

                                        res.setContent(link);
                                    }
                                }
                            }
                        }

                        if (resource.has("MediaPreviews")) {
                            JSONArray previews = resource.getJSONArray("MediaPreviews");
                            if (previews.length() > 0) {
                                for (int idx = 0; idx < previews.length(); idx += 1) {
                                    JSONObject preview = previews.getJSONObject(idx);
                                    // Only previews named Preview (any case) are used; if several
                                    // match, the last one becomes the preview.
                                    if (preview.getString("Name").equalsIgnoreCase("Preview")) {
                                        ExternalResource.ContentLink link = res.createContentLink();

                                        link.setDownloadLink(preview.optString("DownloadLink"));
                                        link.setStreamingLink(preview.optString("StreamLink"));
                                        link.setMimeType(preview.optString("Format"));
                                        link.setSize(preview.optInt("Size"));
                                        link.setLength(preview.optString("Length"));

                                        res.setPreview(link);
                                    }
                                }
                            }
                        }

                        // Collect the SKUs of the sub items of this resource
                        if (resource.has("Subitems")) {
                            JSONArray subitems = resource.getJSONArray("Subitems");
                            ArrayList<String> subitemIds = new ArrayList<>();
                            for (int subitemIdx = 0; subitemIdx < subitems.length(); subitemIdx += 1) {
                                JSONObject subitem = subitems.getJSONObject(subitemIdx);
                                if (subitem.has("SKU"))
                                    subitemIds.add(subitem.getString("SKU").toLowerCase());
                            }

                            res.addSubResources(subitemIds);
                        }

                        // Determine the resource type
                        if (resource.has("Type")) {
                            if (resource.getString("Type").equalsIgnoreCase("series"))
                                res.setResourceType("Series");
                            else {
                                ExternalResource.ContentLink content = res.getContent();
                                if (content != null) {
                                    if (content.getMimeType().equalsIgnoreCase("video/mpeg") || content.getMimeType().equalsIgnoreCase("video"))
                                        res.setResourceType("Video");
                                    else if (content.getMimeType().equalsIgnoreCase("audio/mpeg") || content.getMimeType().equalsIgnoreCase("audio"))
                                        res.setResourceType("Audio");
                                    else if (content.getMimeType().equalsIgnoreCase("application/epub+zip") ||
                                            content.getMimeType().equalsIgnoreCase("application/x-mobipocket-ebook")) {
                                        res.setResourceType("eBook");
                                        String link = content.getDownloadLink();
                                        // On Kindle devices eBooks are switched to the mobipocket
                                        // format by rewriting the extension, for example book.epub
                                        // becomes book.prc.
                                        if (DeviceUtils.isKindleDevice()) {
                                            content.setMimeType("application/x-mobipocket-ebook");
                                            link = link.replace(".epub", ".prc");
                                            content.setDownloadLink(link);
                                        }
                                    }
                                }
                            }
                        }

                        // Skipped resources never reach addResource or the id and SKU maps, so
                        // they are invisible to the provider.
                        if (res.getResourceType().equalsIgnoreCase("unknown")) {
                            // Skip resources whose type could not be determined
                            getLogger().info("Unknown resource: "+res.getName());
                            continue;
                        }

                        res.setLargeBannerUrl(resource.optString("LargeBannerUrl"));
                        res.setSmallBannerUrl(resource.optString("SmallBannerUrl"));

                        String bannerURL = null;
                        // The banner link takes the large banner when that key exists, even if its
                        // value is empty; the small one is used only when the large key is absent.
                        if (resource.has("LargeBannerUrl"))
                            bannerURL = resource.getString("LargeBannerUrl");
                        else if (resource.has("SmallBannerUrl"))
                           bannerURL = resource.getString("SmallBannerUrl");

                        // Prefer the large banner, fall back to the small one
                        if (bannerURL != null) {
                            ExternalResource.ContentLink link = res.createContentLink();
                            link.setDownloadLink(bannerURL);
                            res.setBanner(link);
                        }

                        if (resource.has("LargeCoverArtUrl")) {
                            ExternalResource.ContentLink link = res.createContentLink();
                            link.setDownloadLink(resource.getString("LargeCoverArtUrl"));
                            res.setArtwork(link);
                        }

                        res.setLargeThumbnailUrl(resource.optString("LargeCoverArtUrl"));
                        res.setSmallThumbnailUrl(resource.optString("SmallCoverArtUrl"));
                        res.setAuthor(resource.optString("Actors"));

                        ArrayList<String> categories = new ArrayList<>();
                        // Free resources also go into the localized free category when the
                        // subclass enables it; loadCategories registers the matching Category
                        // object.
                        if (res.isFree() && addFreeContentCategory()) {
                            categories.add(getContext().getString(R.string.free_content_category_string));
                            mapResourceToCategory(res, getContext().getString(R.string.free_content_category_string));
                        }

                        // Map our categories
                        if (resource.has("Categories")) {
                            JSONArray cats = resource.getJSONArray("Categories");
                            for (int catIdx = 0; catIdx < cats.length(); catIdx += 1) {
                                String catName = cats.getString(catIdx);
                                // Empty category names are ignored; the remaining names are both
                                // stored on the resource and mapped in the provider's category
                                // index.
                                if (catName != null && catName.length() > 0) {
                                    categories.add(catName);
                                    mapResourceToCategory(res, catName);
                                }
                            }
                        }

                        if (categories.size() > 0)
                            res.addCategories(categories);

                        // optBoolean returns false for a missing key, so an item without a
                        // Published field counts as unpublished.
                        if (!resource.optBoolean("Published")) {
                            if (!isShowUnpublishedContent()) {
                                res.setDiscontinued(true);
                                // When hidden, unpublished items are marked discontinued, and they
                                // are kept only if the discontinued notification returns true.
                                if (!notifyProviderDiscontinuedResource(res))
                                    continue;
                            } else {
                                // Mark unpublished content visibly
                                res.setName(String.format(Locale.US, "%s *", res.getName()));
                            }
                        }

                        res.setBibleLocations(resource.optString("BibleLinks"));

                        addResource(res);
                        // The resource is indexed by its id and by each purchase or rental SKU it
                        // has, so it can be looked up by any of them.
                        mapResourceToId(res, res.getId());
                        if (res.getRentalSku() != null)
                            mapResourceToSku(res, res.getRentalSku());
                        if (res.getPurchaseSku() != null)
                            mapResourceToSku(res, res.getPurchaseSku());

                        // forceUpdate is passed on so listeners can tell a reload after a download
                        // from the first disk load.
                        notifyProviderResourceAvailable(res, forceUpdate);
                    }
                }

                notifyProviderLoadedContent();
                getLogger().info("*** Media catalog loaded ***");
            }
            catch (IOException e) {
                notifyProviderError("Unable to process catalog: " + e.getMessage());
                getLogger().error("Unable to process catalog", e);
            } catch (Exception e) {
                getLogger().error("Error processing lighthouse catalog", e);
            }
        } else if (!(new File(getMediaCatalogItemsFile())).exists()) {
            notifyProviderError("catalog not found.");
        }
    }

    /**
     * Reads the categories file; a missing file or bad JSON propagates to _loadCatalog and aborts
     * the whole catalog load.
     */
    private void loadCategories() throws IOException, JSONException {
        String catalogContent = FileUtils.read(getMediaCatalogCategoriesFile());

        JSONObject catalog = new JSONObject(catalogContent);

        JSONArray cats = catalog.optJSONArray("values");

        if (cats != null) {
            for (int i = 0; i < cats.length(); i++) {
                JSONObject cat = cats.getJSONObject(i);

                String alias = null;
                // Alias categories record the SKU from their aliasFor object; a category flagged
                // isAlias without aliasFor throws JSONException.
                if (cat.optBoolean("isAlias", false)) {
                    JSONObject aliasFor = cat.getJSONObject("aliasFor");
                    alias = aliasFor.optString("SKU");
                }

                addCategory(new Category(cat.optString("Name"),
                        cat.optString("ImageUrl"), cat.optString("BannerUrl"), alias));
            }

            // Add the free content category if it is enabled
            if (addFreeContentCategory())
                addCategory(new Category(getContext().getString(R.string.free_content_category_string), null, null));
        }
    }

    /**
     * Holds the wifi lock for the whole check and download, and releases it in the finally block
     * even when an exception is thrown.
     */
    private void updateCatalog(boolean forceCatalogDownload) {
        boolean catalogNeedsUpdate = false;
        WifiManager.WifiLock wifiLock = NetworkUtils.getWifiLock();

        HttpURLConnection urlConnection = null;
        try {
            String catalogTimestampUrl = String.format("%s/lastcatalogupdatetime/%s",
                    getMediaWebservice(), getMediaWebserviceApiID());

            urlConnection = NetworkUtils.createUrlConnection(catalogTimestampUrl, getUserAgent());
            urlConnection.setRequestMethod("GET");
            urlConnection.connect();

            String timestamp = "";
            try {
                String jsonResult = NetworkUtils.readStringInput(urlConnection);
                JSONObject stampInfo = new JSONObject(jsonResult);
                // If the timestamp request or parse fails, timestamp stays empty, and an empty
                // string never compares greater than the local value, so no download happens.
                timestamp = stampInfo.getString("timestamp");
            } catch (Exception e) {
                getLogger().error("Error checking catalog timestamp: "+e.getMessage());
            }

            // The comparison is lexicographic on strings. For example, local empty against server
            // 5 gives a negative result and an update, while an equal value gives no update.
            catalogNeedsUpdate = (_catalogTimestamp.compareTo(timestamp) < 0);
            getLogger().info(String.format("Catalog timestamps : %s %s %s update %s",
                    !_catalogTimestamp.isEmpty() ? _catalogTimestamp : "[no local catalog]",
                    catalogNeedsUpdate ? "<" : ">=", timestamp,
                    catalogNeedsUpdate ? "Available" : "NOT Available"));

            if (catalogNeedsUpdate) {
                // Categories are downloaded before items, so the following reload reads a category
                // file from the same update.
                updateCatalogCategories();
                updateCatalogResources();
            }

            // The reload after a download also refreshes _catalogTimestamp from the new file. When
            // a forced reload finds no file because nothing was downloaded, _loadCatalog reports
            // catalog not found.
            if (catalogNeedsUpdate || forceCatalogDownload)
                _loadCatalog(true);
        }
        catch (MalformedURLException e) {
            getLogger().error("updateCatalog() bad url", e);
        } catch (IOException e) {
            getLogger().error("updateCatalog() IO error", e);
        } catch (JSONException e) {
            getLogger().error("updateCatalog() JSON error", e);
        } catch (Exception e) {
            getLogger().error("updateCatalog() error", e);
        } finally {
            NetworkUtils.releaseWifiLock(wifiLock);
        }
    }

    private void updateCatalogCategories() throws IOException, JSONException {
        updateCatalogValues("categories", getMediaCatalogCategoriesFile());
    }

    private void updateCatalogResources() throws IOException, JSONException {
        updateCatalogValues("catalogitems", getMediaCatalogItemsFile());
    }

    // Download all values from the server and save them into the local catalog
    private void updateCatalogValues(String endPoint, String localFile) throws IOException, JSONException {
        // Fetches the endpoint in pages and appends each page's values array to the first page's
        // object, which is then written out whole. The saved object keeps the first page's other
        // fields, including its range block.
        final int MAX_ITEM_COUNT = 100;

        // Fetch the catalog in pages of MAX_ITEM_COUNT items and merge them into one object

        String content = null;
        JSONObject catalog = null;

        boolean needsRefresh;
        int currentOffset = 0;

        do {
            needsRefresh = false;

            // The flags parameter asks for unpublished items only when they are to be shown.
            String flags = isShowUnpublishedContent() ? "showunpublished" : "production";

            String url = String.format(Locale.US, "%s/%s/%s?max=%d&offset=%d&flags=%s", getMediaWebservice(), endPoint,
                    getMediaWebserviceApiID(), MAX_ITEM_COUNT, currentOffset,
                    NetworkUtils.urlParameterEncoder(flags));

            HttpURLConnection urlConnection = NetworkUtils.createUrlConnection(url, getUserAgent());
            urlConnection.setRequestMethod("GET");
            urlConnection.connect();

            content = NetworkUtils.readStringInput(urlConnection);

            JSONObject currentPage = new JSONObject(content);
            if (catalog == null) {
                catalog = currentPage;
            } else {
                JSONArray allValues = catalog.getJSONArray("values");
                JSONArray currentValues = currentPage.getJSONArray("values");

                for (int idx = 0 ; idx < currentValues.length(); idx++)
                    allValues.put(currentValues.getJSONObject(idx));
            }

            int returned = currentPage.getJSONObject("range").getInt("returned_count");
            int total = currentPage.getJSONObject("range").getInt("total_count");
            // Paging advances by the count the server actually returned. For example, with total
            // 250 and pages of 100, 100 and 50, the offset goes 100, 200, 250 and the loop stops.
            currentOffset += returned;

            if (currentOffset < total)
                needsRefresh = returned > 0;
            else
                currentOffset = 0;

        } while (needsRefresh);

        // The full download is written to a temporary file first, so a failed request or parse
        // leaves the existing local file untouched.
        File tempFile = new File(getStorageRoot(), "tmp_data");
        tempFile.delete();
        FileUtils.write(catalog.toString(), tempFile);

        // Write to a temporary file first, then replace the local catalog file with it
        (new File(localFile)).delete();
        FileUtils.copy(tempFile, new File(localFile));
        tempFile.delete();
    }

    public void shutdown() {
        getLogger().info("shutting down");
        // Reads the field once into a local, so the null check and the interrupt act on the same
        // thread even if the load thread clears the field meanwhile.
        Thread loadThread = _loadThread;
        if (loadThread != null)
            loadThread.interrupt();
    }

    /**
     * A null product is ignored; otherwise the purchase is only logged, and no resource state
     * changes.
     */
    public void itemPurchased(Product productPurchased, String receipt){
        if (productPurchased == null)
            return;

        getLogger().info("Item purchased: "+receipt);
    }

    /**
     * Subclass hook run on the load thread after the catalog check and any reload; exceptions it
     * throws are caught and logged by load().
     */
    protected abstract void _load();

    /**
     * Returns null for every request, so callers of this provider must handle a null stream.
     */
    @Override
    public BufferedInputStream getResourceContentStream(String resourceContentUrl, ExternalResource resource,
                                                        Product product, JSONObject optionalArgs) throws ResourceProviderException {
        return null;
    }

    /**
     * Does nothing by default; subclasses override it to read extra JSON fields into each
     * resource.
     */
    protected void _addExtraResourceInfo(ExternalResource resource, JSONObject jsonObject) {}

    /**
     * Both app-content callbacks ignore their arguments in this provider.
     */
    public <T extends AppContentItem> void availableAppContentItems(List<T> list) {  }
    public <T extends AppContentItem> void appContentDownloaded(T item, String destination) {  }
}
