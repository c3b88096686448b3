/*
 * Wraps one external resource provider, built from a class name in app settings, and exposes its
 * catalog of resources, categories and links to the rest of the app. initialize creates the
 * provider, gives it a storage folder and subscribes to local broadcasts for purchases, restores
 * and foreground or background changes. postInitialize then asks the provider to load, and
 * shutdown unregisters the receiver and stops the provider. Provider callbacks arrive through an
 * inner event class that mirrors each resource into a billing product and a Bible extension
 * record, and relays loading state through the notifier. Lookups by Bible position read
 * "ExternalResource" extension records and resolve each item id through the provider.
 */
package com.jalrafen.audiobible.data.resources;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.activity.ResourceListActivity;
import com.jalrafen.audiobible.activity.ResourceStoreItemDetailsActivity;
import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.bibleextensions.BibleExtension;
import com.jalrafen.audiobible.data.bibleextensions.BibleExtensionManager;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.data.settings.AppSettings;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.manager.IManager;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.storage.StorageManager;
import com.jalrafen.audiobible.util.AnalyticsTracker;
import com.jalrafen.audiobible.util.EventSync;
import com.jalrafen.audiobible.util.FileUtils;
import com.jalrafen.audiobible.util.NetworkUtils;
import com.jalrafen.billing.Product;
import com.jalrafen.fscommon.AppContent.AppContentItem;
import com.jalrafen.resourcelib.Category;
import com.jalrafen.resourcelib.ExternalResource;
import com.jalrafen.resourcelib.ExternalResourceProvider;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * A registered manager. Every method shares the single provider instance cached by
 * getResourceProvider.
 */
public class ResourceManager extends ManagerHelper<ResourceManagerNotifier> implements IManager {
    /**
     * Created on first use by getResourceProvider. It stays null while settings give no class name
     * or creation throws, so each later call tries again.
     */
    private ExternalResourceProvider _resourceProvider;
    /**
     * Set by the first initialize call whether or not a provider was found, so a second call does
     * nothing.
     */
    private boolean _bInitialized;
    /**
     * Guards the provider calls in the lifecycle methods, the position lookups and the receiver.
     * It is set true wherever a provider is obtained and is never cleared.
     */
    private boolean _bProviderAvailable;
    /**
     * One receiver serves all four actions. It is kept so shutdown can unregister it, and it is
     * non-null only between an initialize that found a provider and shutdown.
     */
    private LocalBroadcastReceiver _localBroadcastReceiver;

    /**
     * Returns the instance held by the Managers registry.
     */
    public static ResourceManager manager() { return Managers.get(ResourceManager.class); }

    public boolean isProviderAvailable() { return _bProviderAvailable; }

    @Override
    protected ResourceManagerNotifier createNotifier() { return new ResourceManagerNotifier(); }

    @Override
    public void initialize() {
        // Without a configured provider the manager still marks itself initialized, and every
        // guarded method then reports no resources.
        if (!isInitialized()) {
            if (getResourceProvider() != null) {
                _bProviderAvailable = true;

                StorageManager storageManager = Managers.get(StorageManager.class);
                // The provider receives the application context and a "providers" folder under app
                // storage.
                getResourceProvider().initialize(BibleApplication.getContext(), storageManager.getAbsolutePath("providers"), false);

                // Four filters register the same receiver object, and onReceive dispatches on the
                // action string.
                _localBroadcastReceiver = new LocalBroadcastReceiver();
                LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(BibleApplication.getContext());
                localBroadcastManager.registerReceiver(_localBroadcastReceiver, new IntentFilter("BillingProductPurchasedNotification"));
                localBroadcastManager.registerReceiver(_localBroadcastReceiver, new IntentFilter("BillingProductRestoredNotification"));
                localBroadcastManager.registerReceiver(_localBroadcastReceiver, new IntentFilter("enteredForeground"));
                localBroadcastManager.registerReceiver(_localBroadcastReceiver, new IntentFilter("enteredBackground"));
            }

            _bInitialized = true;
        }
    }

    /**
     * Builds the provider on the first call from the "externalResourceProviderClass" setting,
     * wires its event sink and unpublished-content flag, and caches it. An empty or missing name
     * returns null.
     */
    private ExternalResourceProvider getResourceProvider() {
        if (_resourceProvider == null) {
            try {
                String providerClassName = AppSettings.getString("externalResourceProviderClass");
                if (providerClassName != null && providerClassName.length() > 0) {
                    _resourceProvider = ExternalResourceProvider.createProvider(providerClassName);
                    // Attaching the events here means the callbacks fired during load reach this
                    // manager.
                    _resourceProvider.setEventSync(new ProviderEvents());

                    // Unpublished content is shown only while the "show_unpublished" product is
                    // owned. The flag is read again after each purchase or restore broadcast.
                    _resourceProvider.setShowUnpublishedContent(BillingManager.manager().isOwned("show_unpublished"));
                    _bProviderAvailable = true;
                }
            }
            catch (Exception ex) {
                // Any exception is logged and swallowed. If createProvider succeeded but a later
                // setup step threw, the provider is still cached and returned.
                getLogger().error("getResourceProvider():" + ex.getLocalizedMessage());
            }
        }

        return _resourceProvider;
    }

    @Override
    public boolean isInitialized() { return _bInitialized; }

    @Override
    public void doUpdate() {

    }

    @Override
    public void postInitialize() {
        // load() can fire the provider events below, which write into BillingManager and
        // BibleExtensionManager, so loading runs here rather than in initialize.
        if (isProviderAvailable())
            getResourceProvider().load();
    }

    @Override
    public void shutdown() {
        // The receiver is removed before the provider shuts down, so no later purchase or
        // foreground broadcast reaches it.
        if (_localBroadcastReceiver != null) {
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(BibleApplication.getContext());
            localBroadcastManager.unregisterReceiver(_localBroadcastReceiver);
            _localBroadcastReceiver = null;
        }

        if (isProviderAvailable())
            getResourceProvider().shutdown();
    }

    /**
     * Counts "ExternalResource" extension records at the position. It returns 0 for a null
     * position, before initialize, or without a provider.
     */
    public int getResourceCountPosition(BiblePosition position) {
        int count = 0;

        if (position != null && isInitialized() && isProviderAvailable()) {
            BibleExtensionManager extensionManager = BibleExtensionManager.manager();
            count = extensionManager.getSourceExtensionsCountForPosition(null, "ExternalResource", position);
        }

        return count;
    }

    /**
     * This and the following catalog pass-throughs call the provider without the availability
     * check, so a provider must be configured before they are used.
     */
    public Category[] getResourceCategories() {
        return getResourceProvider().getCategories();
    }

    public Map<String, List<Category>> getResourceCategoriesGroupedByType() { return getResourceProvider().getCategoriesGroupedByType(); }

    public String[] getResourceCategoryTypeDisplayOrder(Map<String, List<Category>> categoryTypeMappings) { return getResourceProvider().getCategoryTypeDisplayOrder(categoryTypeMappings); }

    /**
     * Reads the "itemId" field of each ExternalResource record at the position and resolves each
     * id through the provider, dropping ids it does not know. For example, ids [a, b, c] with b
     * unknown yield two resources, sorted by their natural order. When the guard fails the result
     * is an empty array.
     */
    public ExternalResource[] getResourcesForPosition(BiblePosition position) {
        ExternalResource[] resources;

        if (position != null && isInitialized() && isProviderAvailable()) {
            BibleExtensionManager extensionManager = BibleExtensionManager.manager();
            String[] arrayResourceIDs = extensionManager.getSourceExtensionsStringFieldForPosition(null, "ExternalResource", "itemId", position);

            List<ExternalResource> listResources = new ArrayList<>();
            for (String resourceID : arrayResourceIDs) {
                ExternalResource resource = getResourceProvider().getResourceFromId(resourceID);
                if (resource != null)
                    listResources.add(resource);
            }
            resources = listResources.toArray(new ExternalResource[0]);
        }
        else
            resources = new ExternalResource[0];

        return Sort(resources);
    }

    /**
     * Performs the same lookup as getResourcesForPosition but returns a sorted, mutable ArrayList,
     * which is empty when the guard fails.
     */
    public ArrayList<ExternalResource> getResourceListForPosition(BiblePosition position) {
        ArrayList<ExternalResource> resources = new ArrayList<>();

        if (position != null && isInitialized() && isProviderAvailable()) {
            BibleExtensionManager extensionManager = BibleExtensionManager.manager();
            String[] arrayResourceIDs = extensionManager.getSourceExtensionsStringFieldForPosition(null, "ExternalResource", "itemId", position);

            List<ExternalResource> listResources = new ArrayList<>();
            for (String resourceID : arrayResourceIDs) {
                ExternalResource resource = getResourceProvider().getResourceFromId(resourceID);
                if (resource != null)
                    listResources.add(resource);
            }
            resources = new ArrayList<>(listResources);
            Collections.sort(resources);
        }

        return resources;
    }

    public ExternalResource[] getResourcesForCategory(String categoryID) {
        return Sort(getResourceProvider().getResourcesForCategory(categoryID));
    }

    public ExternalResource[] getResourcesForCategory(Category category) {
        return Sort(getResourceProvider().getResourcesForCategory(category));
    }

    /**
     * Sorts in place with ExternalResource's compareTo and returns the same array. Null or empty
     * input comes back unchanged.
     */
    private ExternalResource[] Sort(ExternalResource[] resources) {
        if (resources != null && resources.length > 0)
            Arrays.sort(resources);
        return resources;
    }

    public ExternalResource[] getResourcesForAuthor(String author) {
        return Sort(getResourceProvider().getResourcesForAuthor(author));
    }

    public ExternalResource[] getResourcesForType(String type) { return Sort(getResourceProvider().getResourcesForType(type)); }

    public ExternalResource[] getAllResources() {
        return Sort(getResourceProvider().getAllResources());
    }

    public ExternalResource getResourceFromId(String id) {
        return getResourceProvider().getResourceFromId(id);
    }

    /**
     * This result is not passed through Sort, so the order is whatever the provider returns.
     */
    public ExternalResource[] getResourcesForFilter(String filter) {
        return getResourceProvider().getResourcesForFilter(filter);
    }

    /**
     * Uses the content's download link. Null content or an empty link reports error -2 without
     * contacting the provider.
     */
    public void getDownloadLink(final Product product, final ExternalResource resource, final CallbackWithResult<String> callback) {
        if (resource.getContent() != null && !resource.getContent().getDownloadLink().isEmpty())
            _getLink(product, resource, resource.getContent().getDownloadLink(), callback);
        else
            handleCallbackError(callback, -2, "Missing resource link.");
    }

    /**
     * Uses the content's streaming link, with the same -2 error when content is null or the link
     * is empty.
     */
    public void getStreamingLink(final Product product, final ExternalResource resource, final CallbackWithResult<String> callback) {
        if (resource.getContent() != null && !resource.getContent().getStreamingLink().isEmpty())
            _getLink(product, resource, resource.getContent().getStreamingLink(), callback);
        else
            handleCallbackError(callback, -2, "Missing resource link.");
    }

    /**
     * Resolves the stored link through the provider inside doWork. A null result reports -2
     * "Unknown error", and a provider exception reports -1 with the exception's message.
     */
    private void _getLink(final Product product, final ExternalResource resource, final String downloadLink, final CallbackWithResult<String> callback) {
        doWork(() -> {
            try {
                String link = getResourceProvider().getResourceUrl(product, resource, downloadLink);
                if (link != null)
                    handleCallbackWithResult(callback, link);
                else
                    handleCallbackError(callback, -2, "Unknown error");
            }
            catch (ExternalResourceProvider.ResourceProviderException ex) {
                handleCallbackError(callback, -1, ex.getMessage());
            }
        });
    }

    /**
     * Checks the network and then free space before any work: no connection reports 1000, and too
     * little space reports 10, each with a localized message. The worker then finds the billing
     * product, gets the download link, streams the content into a temp file and copies it to the
     * content's local file path.
     */
    public void downloadResourceContent(final ExternalResource resource, final CallbackWithProgressAndResult<ExternalResource> callback) {

        if (NetworkUtils.isConnected()) {
            StorageManager storageManager = Managers.get(StorageManager.class);
            long lAvailableSpace = storageManager.getAvailableSpace();

            // The check is strictly greater than. For example, 5,000,000 bytes free against a size
            // of 5,000,000 fails with code 10.
            if (lAvailableSpace > resource.getContent().getSize()) {
                doWork(() -> {
                    BillingManager billingManager = Managers.get(BillingManager.class);
                    final Product product = billingManager.getItem(resource);

                    getDownloadLink(product, resource, new CallbackWithResult<String>() {
                        @Override
                        public void onSuccess(String s) {
                            try {
                                LoginManager loginManager = Managers.get(LoginManager.class);
                                // The stream is opened with the login manager's default
                                // parameters. A provider exception here reports 700.
                                BufferedInputStream inputStream = getResourceProvider().getResourceContentStream(s, resource, product, loginManager.getDefaultParameters());
                                File outputFile = null;
                                try {
                                    // The temp file sits in the resource's local folder, and its
                                    // name prefix is the target path's hash code written as
                                    // decimal text.
                                    outputFile = File.createTempFile(Integer.toString(resource.getContent().getLocalFilePath().hashCode()), ".tmp", new File(resource.getLocalFolder()));
                                    handleCallbackProgressStart(callback, resource);

                                    int bytesRead = 0;
                                    int totalBytesRead = 0;
                                    final byte[] buffer = new byte[64 * 1024];
                                    // Progress is a percentage of the size the content declares.
                                    // For example, 32,768 of 131,072 bytes read gives 25.0, and
                                    // the float casts keep this from becoming integer division.
                                    int TotalFileSize = resource.getContent().getSize();

                                    FileOutputStream fileOutputStream = new FileOutputStream(outputFile);
                                    BufferedOutputStream output = new BufferedOutputStream(fileOutputStream);
                                    // read returns -1 at the end of the stream. Zero-byte reads
                                    // are skipped, so they send no repeated progress.
                                    while ((bytesRead = inputStream.read(buffer)) >= 0) {
                                        if (bytesRead > 0) {
                                            output.write(buffer, 0, bytesRead);
                                            totalBytesRead += bytesRead;
                                            handleCallbackWithProgress(callback, resource, (float) totalBytesRead / (float) TotalFileSize * 100);
                                        }
                                    }
                                    // The descriptor is taken before close. Buffered bytes are
                                    // flushed to it and then synced to storage before the copy
                                    // reads the file.
                                    FileDescriptor fileDescriptor = fileOutputStream.getFD();
                                    output.flush();
                                    fileDescriptor.sync();
                                    output.close();

                                    if (outputFile.exists()) {
                                        // The final file is made by copying; the temp file is
                                        // deleted once the download ends.
                                        FileUtils.copy(outputFile.getAbsolutePath(), resource.getContent().getLocalFilePath());

                                        // Success is reported before the analytics event is sent.
                                        handleCallbackWithResult(callback, resource);

                                        AnalyticsTracker.Tracker().sendEventWithCategory("media", "downloaded", resource.getName(), 0L);
                                    } else
                                        handleCallbackError(callback, 2, BibleApplication.getContext().getString(R.string.app_content_not_downloaded));
                                } catch (Exception ex) {
                                    // Any failure, including one during the copy, reports 900. The
                                    // finally block still deletes the temp file and closes the
                                    // input stream.
                                    handleCallbackError(callback, 900, ex.getMessage());
                                } finally {
                                    if (outputFile != null)
                                        outputFile.delete();
                                    try {
                                        if (inputStream != null)
                                            inputStream.close();
                                    } catch (Exception ignored) {
                                    }
                                }
                            } catch (ExternalResourceProvider.ResourceProviderException ex) {
                                handleCallbackError(callback, 700, ex.getMessage());
                            }
                        }

                        @Override
                        public void onError(int nErrorCode, String sErrorMessage) {
                            // Errors from getDownloadLink, such as -1 and -2, are forwarded
                            // unchanged.
                            handleCallbackError(callback, nErrorCode, sErrorMessage);
                        }
                    });
                });
            } else
                handleCallbackError(callback, 10, BibleApplication.getContext().getString(R.string.not_enough_storage_space_to_download));
        }
        else
            handleCallbackError(callback, 1000, BibleApplication.getContext().getString(R.string.network_not_available));
    }

    /**
     * Matches the subtype "ExternalResource" case-insensitively and returns false for null.
     */
    public boolean handlesBibleExtension(BibleExtension bibleExtension) {
        return bibleExtension != null && bibleExtension.get_subType().equalsIgnoreCase("ExternalResource");
    }

    /**
     * The extension id is looked up as a resource id. An unknown id does nothing, and a known one
     * opens the details screen with the "resourceID" extra.
     */
    public void handleResourceClicked(String extensionID, Context context) {
        ExternalResource resource = getResourceProvider().getResourceFromId(extensionID);

        if (resource != null) {
            Intent intent = new Intent(context, ResourceStoreItemDetailsActivity.class);
            intent.putExtra("resourceID", resource.getId());
            context.startActivity(intent);
        }
    }

    public void handlePromoCodeEntry(String promoCodeText, Context context) {
        if (getResourceProvider() != null)
            getResourceProvider().handlePromoCodeEntry(promoCodeText, context);
    }

    public void handlePromoItemSelected(ExternalResource resource, Context context) {
        if (getResourceProvider() != null)
            getResourceProvider().handleUserSelectedPromoItem(resource, context);
    }

    /**
     * Returns null when there is no provider or the provider throws, and logs the error in the
     * second case.
     */
    public JSONObject addCustomDataToPurchaseNotification(String jsonBillingData, JSONObject jsonNotificationMessage) {
        JSONObject jsonResponse = null;

        if (getResourceProvider() != null) {
            try {
                jsonResponse = getResourceProvider().addCustomDataToPurchaseNotification(jsonBillingData, jsonNotificationMessage);
            }
            catch (Exception ex) { getLogger().error("Error trying to add custom data to purchase notification: " + ex.getMessage()); }
        }

        return jsonResponse;
    }

    /**
     * Receives callbacks from the provider and translates them into calls on billing, extension
     * and login managers and this manager's notifier.
     */
    private class ProviderEvents extends ExternalResourceProvider.ExternalResourceProviderEvents {
        @Override
        public void onProviderInitialized(ExternalResourceProvider externalResourceProvider) {
            getLogger().info(externalResourceProvider.getName() + " initialized.");
        }

        @Override
        public void onProviderError(ExternalResourceProvider externalResourceProvider, String errorMessage) {
            getLogger().info(errorMessage);
        }

        @Override
        public void onProviderLoadingContent(ExternalResourceProvider externalResourceProvider) {
            getLogger().info("loading content for " + externalResourceProvider.getName());
            getNotifier().notifyResourcesLoading();
        }

        @Override
        public void onProviderContentLoaded(ExternalResourceProvider externalResourceProvider) {
            getLogger().info("content loaded for " + externalResourceProvider.getName());
            // Refreshes billing prices, now covering products registered by
            // onProviderResourceAvailable, and then tells listeners that loading has finished.
            BillingManager.manager().refreshPrices(false);
            getNotifier().notifyResourcesLoaded();
        }

        @Override
        public void onProviderResourceAvailable(ExternalResourceProvider externalResourceProvider, ExternalResource resource, boolean bNewRecord) {
            BillingManager billingManager = BillingManager.manager();
            Product product = billingManager.getItem(resource);

            boolean bNewProduct = false;
            if (product == null) {
                product = new Product();
                bNewProduct = true;
            }

            product.setFree(resource.isFree());
            product.setName(resource.getName());
            product.setDescription(resource.getDescription());
            product.setId(resource.getId());
            product.setPurchaseSku(resource.getPurchaseSku());
            product.setRentalSku(resource.getRentalSku());
            product.setIsExternalResource(true);
            product.setRentable(resource.isRentable());
            product.setRentalPeriodDays(resource.getRentalPeriodDays());
            product.setRentalWatchPeriodHours(resource.getRentalWatchPeriodHours());
            product.setRentalSku(resource.getRentalSku());
            product.setPurchaseSku(resource.getPurchaseSku());
            product.setIncludedItems(resource.getSubResources());

            if (bNewProduct)
                BillingManager.manager().registerProduct(product);

            if (bNewRecord)
                BibleExtensionManager.manager().registerExternalResource(resource);
        }

        @Override
        public void onProviderDisplayRequestedResourcesForUserSelection(ExternalResourceProvider externalResourceProvider,Context context, String filter, String sHeaderText, String sSummaryText, boolean bHidePrices) {

            // Opens the resource list with filter type "other" and the provider's filter string.
            // The hide-prices flag travels under the key "hidePricesAndRegisterSelection".
            Intent intent = new Intent(context, ResourceListActivity.class);
            intent.putExtra("title", sHeaderText);
            intent.putExtra("message", sSummaryText);
            intent.putExtra("hidePricesAndRegisterSelection", bHidePrices);

            intent.putExtra("resourceFilterType", "other");
            intent.putExtra("resourceFilter", filter);

            context.startActivity(intent);
        }

        @Override
        public void onProviderSetItemPurchased(ExternalResourceProvider provider, String sku, String purchaseToken) { BillingManager.manager().setProductPurchased(sku, purchaseToken,"", true); }

        @Override
        public boolean onProviderDiscontinuedResource(ExternalResourceProvider provider, ExternalResource resource) {
            BillingManager billingManager = BillingManager.manager();
            Product product = billingManager.getItem(resource);

            if (product == null) {
                product = new Product();
                product.setName(resource.getName());
                product.setDescription(resource.getDescription());
                product.setId(resource.getId());
                product.setRentalSku(resource.getRentalSku());
                product.setPurchaseSku(resource.getPurchaseSku());
                product.setIsExternalResource(true);

                billingManager.loadPurchaseData(product);
            }

            return product.isOwned();
        }

        @Override
        public <T extends AppContentItem> void onProviderGetAppContentItemList(ExternalResourceProvider externalResourceProvider, String jsonFilter, Class<T> elementClass) {
            LoginManager loginManager = Managers.get(LoginManager.class);
            final ExternalResourceProvider provider = externalResourceProvider;

            loginManager.getAppContentList(jsonFilter, null, new CallbackWithResult<List<T>>() {
                @Override
                public void onSuccess(final List<T> result) {
                    provider.availableAppContentItems(result);
                }

                @Override
                public void onError(int errorCode, String message) {

                }
            });
        }

        @Override
        public <T extends AppContentItem> void onProviderGetAppContentItem(ExternalResourceProvider externalResourceProvider, T appContentItem) {
            LoginManager loginManager = LoginManager.manager();

            String item = loginManager.getAppContentItem(appContentItem, null);
            externalResourceProvider.appContentDownloaded(appContentItem, item);
        }

        @Override
        public void onProviderRegisterPurchasableProduct(String name, String description, String sku, String imageUrl, boolean bShowInBiblePurchaseActivity) {
            BillingManager billingManager = BillingManager.manager();
            Product product = billingManager.getItem(sku);

            if (product == null)
                product = new Product();

            product.setName(name);
            product.setDescription(description);
            product.setId(sku);

            product.setIsExternalResource(true);
            product.setShowInBiblePurchaseActivity(bShowInBiblePurchaseActivity);
            billingManager.registerProduct(product);
        }

        @Override
        public void onProviderDeleteSourceRecords(ExternalResourceProvider externalResourceProvider, String sourceID, boolean bDeletePackageRecord) {
            BibleExtensionManager extensionManager = BibleExtensionManager.manager();
            extensionManager.deleteSourceRecords(sourceID, bDeletePackageRecord);
        }
    }

    /**
     * Forwards app lifecycle changes and billing purchase or restore broadcasts to the provider,
     * but only when one is available.
     */
    private class LocalBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Actions other than the four registered ones fall through without effect.
            switch (action) {
                case "enteredForeground":
                    if (isProviderAvailable())
                        getResourceProvider().applicationEnteredForeground();
                    break;

                case "enteredBackground":
                    if (isProviderAvailable())
                        getResourceProvider().applicationEnteredBackground();
                    break;

                case "BillingProductPurchasedNotification":
                // Purchases and restores are handled alike. After the provider is told, the
                // unpublished flag is read again, since the owned product may be
                // "show_unpublished".
                case "BillingProductRestoredNotification":
                    if (isProviderAvailable()) {
                        Product product = intent.getParcelableExtra("BillingProductField");
                        String sku = intent.getStringExtra("BillingProductSku");

                        getResourceProvider().itemPurchased(product, sku);

                        _resourceProvider.setShowUnpublishedContent(BillingManager.manager().isOwned("show_unpublished"));
                    }
                    break;
            }
        }
    }

    /**
     * Listeners extend this class and override onLoading or onLoaded. The constants double as the
     * local broadcast actions the notifier sends.
     */
    public static abstract class ResourceManagerEventSync extends EventSync {
        public static final String RESOURCES_LOADED = "resourcesLoaded";
        public static final String RESOURCES_LOADING = "resourcesLoading";

        public void onLoading() {}
        public void onLoaded() {}
    }
}
