/*
 * Defines the abstract base that each content provider extends. A subclass is built by reflection
 * in createProvider, which calls registerAppContent at once, and then gets the shared Context
 * through initialize before its own _initialize runs. Subclasses fill four in-memory indexes (a
 * flat list, maps by sku and by id, and a category tree) through the protected add and map
 * methods, and callers read them back as arrays or map copies. Most reads and writes synchronize
 * on the collection they touch. Events go out through one optional ExternalResourceProviderEvents
 * sink, and each notify method does nothing while no sink is set.
 */
package com.jalrafen.resourcelib;

import android.content.Context;

import com.jalrafen.billing.Product;
import com.jalrafen.fscommon.AppContent.AppContentItem;

import java.io.BufferedInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Base class for all external content providers. Providers interact with external repository
 * subsystems for maintenance and retrieval of resources for application consumption.
 *
 */
public abstract class ExternalResourceProvider {

    private static Logger _logger = LoggerFactory.getLogger(ExternalResourceProvider.class.getSimpleName());

    /**
     * Static, so every provider instance shares the Context from the most recent initialize call.
     * NetworkUtils reads it in its static initializer, so initialize must run before NetworkUtils
     * is first used.
     */
    private static Context _context;

    // set by providers that deliver free content as its own category
    protected boolean _bAddFreeContentCateogry;

    /**
     * Notifies hosting application of actions taken by the content provider subclass.
     */
    public static abstract class ExternalResourceProviderEvents {
        /**
         * Callbacks the host implements. The provider passes itself as the first argument so that
         * one sink can serve several providers, except in the product registration callback.
         */
        public abstract void onProviderInitialized(ExternalResourceProvider provider);
        public abstract void onProviderResourceAvailable(ExternalResourceProvider provider, ExternalResource resource, boolean available);
        public abstract void onProviderError(ExternalResourceProvider provider, String message);
        public abstract void onProviderLoadingContent(ExternalResourceProvider provider);
        public abstract void onProviderContentLoaded(ExternalResourceProvider provider);
        public abstract void onProviderDisplayRequestedResourcesForUserSelection(ExternalResourceProvider provider, Context context, String title, String message, String label, boolean bShowDialog);
        public abstract void onProviderSetItemPurchased(ExternalResourceProvider provider, String sku, String purchaseId);
        public abstract boolean onProviderDiscontinuedResource(ExternalResourceProvider provider, ExternalResource resource);
        public abstract void onProviderDeleteSourceRecords(ExternalResourceProvider provider, String oldSourceId, boolean bResetSource);
        public abstract void onProviderRegisterPurchasableProduct(String sku, String type, String title, String description, boolean subscription);
        public abstract <T extends AppContentItem>void onProviderGetAppContentItemList(ExternalResourceProvider provider, String subscribedAppContentItemsUrl, Class<T> tClass);
        public abstract <T extends AppContentItem> void onProviderGetAppContentItem(ExternalResourceProvider provider, T item);
    }

    protected static Logger getLogger() {
        return _logger;
    }

    public static Context getContext() {
        return _context;
    }

    public static class ResourceProviderException extends Exception {
        public ResourceProviderException(String message) {
            this(message, null);
        }

        public ResourceProviderException(String message, Exception e) {
            super(message, e);
        }
    }

    private boolean _isDebugMode;
    private ExternalResourceProviderEvents _eventSync;
    private boolean _bShowUnpublishedContent;

    /**
     * Indexes filled only through the protected add and map methods and emptied by resetResources.
     * A resource may sit in several of them at once.
     */
    private final ArrayList<ExternalResource> _allResources = new ArrayList<>();
    private final Map<String, ExternalResource> _resourcesBySku = new HashMap<>();
    private final Map<String, ExternalResource> _resourcesById = new HashMap<>();
    /**
     * Keys are kept in Category's natural ordering, since no comparator is given. Each key maps to
     * the resources filed under it, in insertion order.
     */
    private final TreeMap<Category, ArrayList<ExternalResource>> _categories = new TreeMap<>();

    /**
     * Builds a provider by reflection, so the class needs a public no-argument constructor. Any
     * failure is logged and gives null, including a bad name, a failed cast or an exception from
     * registerAppContent.
     */
    public static ExternalResourceProvider createProvider(String className) {
        ExternalResourceProvider provider = null;
        try {
            Class<?> inst = Class.forName(className);
            Object creator = inst.newInstance();
            provider = (ExternalResourceProvider) creator;
            // Runs before initialize, so at this point the Context from getContext is still null
            // or is left over from an earlier provider.
            provider.registerAppContent();
        } catch (Exception e) {
            getLogger().error("createProvider", e);
            provider = null;
        }
        return provider;
    }

    /**
     * The static context and debug flag are set before _initialize, so subclass setup can already
     * use getContext and isDebugMode.
     */
    public void initialize(final Context context, String rootPath, boolean isDebugMode) {
        _context = context;
        _isDebugMode = isDebugMode;
        _initialize(rootPath);
    }

    protected abstract void registerAppContent();
    protected abstract void _initialize(String rootPath);

    protected abstract String getStorageRoot();
    protected abstract String getUserAgent();

    public void setShowUnpublishedContent(boolean bShowUnpublishedContent) {
        _bShowUnpublishedContent = bShowUnpublishedContent;
    }

    protected boolean isShowUnpublishedContent() {
        return _bShowUnpublishedContent;
    }


    protected boolean isDebugMode() {
        return _isDebugMode;
    }

    public boolean addFreeContentCategory() {
        return _bAddFreeContentCateogry;
    }

    /**
     * Hook for subclasses. By default the custom object is returned unchanged and composeId is
     * ignored.
     */
    public JSONObject addCustomDataToPurchaseNotification(String composeId, JSONObject custom) {
        return custom;
    }

    protected void addResource(ExternalResource resource) {
        synchronized (_allResources) {
            _allResources.add(resource);
        }
    }

    public ExternalResource[] getAllResources() {
        synchronized (_allResources) {
            // Returns a snapshot array, so later additions or a reset do not show up in it.
            return _allResources.toArray(new ExternalResource[_allResources.size()]);
        }
    }

    public long getResourceCount() {
        return _allResources.size();
    }

    protected void mapResourceToSku(ExternalResource resource, String sku) {
        synchronized (_resourcesBySku) {
            // A second resource mapped to the same sku replaces the first.
            _resourcesBySku.put(sku, resource);
        }
    }

    public ExternalResource getResourceFromSku(String sku) {
        synchronized (_resourcesBySku) {
            return _resourcesBySku.get(sku);
        }
    }

    protected void mapResourceToId(ExternalResource resource, String id) {
        synchronized (_resourcesById) {
            _resourcesById.put(id, resource);
        }
    }

    public ExternalResource getResourceFromId(String id) {
        synchronized (_resourcesById) {
            return _resourcesById.get(id);
        }
    }

    /**
     * Does nothing when an equal key is already present, so the existing resource list is kept.
     */
    protected void addCategory(Category category) {
        if (!_categories.containsKey(category)) {
            _categories.put(category, new ArrayList<ExternalResource>());
        }
    }

    protected void mapResourceToCategory(ExternalResource resource, String categoryName) {
        // The name lookup can return null when no category matches. Such a resource is left
        // unmapped, since TreeMap rejects a null key with a NullPointerException on natural
        // ordering.
        Category category = getCategory(categoryName);
        if (category == null) {
            getLogger().warn("mapResourceToCategory: no category named " + categoryName);
            return;
        }
        mapResourceToCategory(resource, category);
    }

    protected void mapResourceToCategory(ExternalResource resource, Category category) {
        synchronized (_categories) {
            ArrayList<ExternalResource> resources;

            // Creates the category on first use, so callers need not call addCategory first.
            if (!_categories.containsKey(category)) {
                resources = new ArrayList<>();
                _categories.put(category, resources);
            } else {
                resources = _categories.get(category);
            }

            resources.add(resource);

            // For a series alias, the category takes the type of each resource mapped to it, so
            // the last resource mapped sets the type.
            if (category.isSeriesAlias()) {
                category.setType(resource.getResourceType());
            }
        }
    }

    /**
     * Linear, case-insensitive scan in TreeMap key order that returns the first match. Categories
     * with a null name are skipped. A null or unknown name gives null.
     */
    private Category getCategory(String categoryName) {
        synchronized (_categories) {
            for (Category category : _categories.keySet()) {
                if (category.getName() != null && category.getName().equalsIgnoreCase(categoryName)) {
                    return category;
                }
            }
        }

        return null;
    }

    public Category[] getCategories() {
        synchronized (_categories) {
            Category[] categories = _categories.keySet().toArray(new Category[_categories.keySet().size()]);
            // Sorts by name ignoring case, so the display order can differ from the TreeMap's own
            // key order.
            Arrays.sort(categories, new Comparator<Category>() {
                @Override
                public int compare(Category c1, Category c2) {
                    return c1.getName().compareToIgnoreCase(c2.getName());
                }
            });

            return categories;
        }
    }

    /**
     * Groups the name-sorted categories by type, with a null type filed under "". For example,
     * types "Book", null and "Book" give {"Book": two categories, "": one}, and each group keeps
     * the name order.
     */
    public Map<String, List<Category>> getCategoriesGroupedByType() {
        Category[] categories = getCategories();
        Map<String, List<Category>> groupedCategories = new HashMap<>();
        for (Category category : categories) {
            String group = category.getType() != null ? category.getType() : "";
            if (!groupedCategories.containsKey(group)) {
                groupedCategories.put(group, new ArrayList<Category>());
            }

            groupedCategories.get(group).add(category);
        }
        return groupedCategories;
    }

    public String[] getCategoryTypeDisplayOrder(Map<String, List<Category>> categoriesGroupedByType) {
        String[] res = categoriesGroupedByType.keySet()
                .toArray(new String[categoriesGroupedByType.keySet().size()]);
        // Sorts case-insensitively, so the "" group for untyped categories always comes first. For
        // example, keys "video", "" and "Book" give ["", "Book", "video"].
        Arrays.sort(res, new Comparator<String>() {
            @Override
            public int compare(String type1, String type2) {
                return type1.compareToIgnoreCase(type2);
            }
        });
        return res;
    }

    /**
     * Sub-classes can override this to provide a different list of resources for the given type.
     * @param type
     * @return ExternalResource array if type is valid, empty array otherwise.
     */
    public ExternalResource[] getResourcesForType(String type) {
        return new ExternalResource[0];
    }

    /**
     * Sub-classes can override this to provide a different list of resources for the given author.
     * @param author
     * @return ExternalResource array if author is valid, empty array otherwise.
     */
    public ExternalResource[] getResourcesForAuthor(String author) {
        return new ExternalResource[0];
    }

    /**
     * Sub-classes must override this to provide a list of resources for the given filter.
     * @param filter
     * @return ExternalResource array if filter is valid, empty array otherwise.
     */
    public abstract ExternalResource[] getResourcesForFilter(String filter);

    public abstract ExternalResource createResource(String json, ExternalResourceProvider provider);
    public abstract String getName();

    public ExternalResource[] getResourcesForCategory(String categoryName) {
        // An unknown name resolves to null, which the overload below turns into an empty array.
        return getResourcesForCategory(getCategory(categoryName));
    }

    public ExternalResource[] getResourcesForCategory(Category category) {
        synchronized (_categories) {
            if (category != null && _categories.containsKey(category)) {
                ArrayList<ExternalResource> resources = _categories.get(category);
                // Copies the list into an array so that the caller cannot change the provider's
                // list.
                return resources.toArray(new ExternalResource[resources.size()]);
            }
        }

        return new ExternalResource[0];
    }

    /**
     * Copies only the map. The ArrayList values are the provider's own instances, so changes to
     * them affect the provider.
     */
    public Map<Category, ArrayList<ExternalResource>> getResourcesByCategory() {
        TreeMap<Category, ArrayList<ExternalResource>> categoryCopy = new TreeMap<>();

        synchronized (_categories) {
            categoryCopy.putAll(_categories);
        }

        return categoryCopy;
    }

    public abstract BufferedInputStream getResourceContentStream(String url, ExternalResource resource, Product product, JSONObject authentication) throws ResourceProviderException;
    /**
     * Default maps the URI to itself. Subclasses may override it to build a product-specific URL.
     */
    public String getResourceUrl(Product product, ExternalResource resource, String resourceUri) throws ResourceProviderException { return resourceUri; }

    /**
     * Each collection is cleared under its own lock in turn, so the four are not emptied as one
     * step.
     */
    protected void resetResources() {
        synchronized (_categories) {
            _categories.clear();
        }
        synchronized (_allResources) {
            _allResources.clear();
        }
        synchronized (_resourcesBySku) {
            _resourcesBySku.clear();
        }
        synchronized (_resourcesById) {
            _resourcesById.clear();
        }
    }

    public abstract void load();

    public abstract void applicationEnteredForeground();
    public abstract void applicationEnteredBackground();
    public abstract void shutdown();

    public void setEventSync(ExternalResourceProviderEvents sync) {
        _eventSync = sync;
    }

    protected void notifyProviderInitialized() {
        if (_eventSync != null) {
            _eventSync.onProviderInitialized(this);
        }
    }

    protected void notifyProviderResourceAvailable(ExternalResource resource, boolean available) {
        if (_eventSync != null) {
            _eventSync.onProviderResourceAvailable(this, resource, available);
        }
    }

    protected void notifyProviderError(String error) {
        if (_eventSync != null) {
            _eventSync.onProviderError(this, error);
        }
    }

    protected void notifyProviderLoadingContent() {
        if (_eventSync != null) {
            _eventSync.onProviderLoadingContent(this);
        }
    }

    protected void notifyProviderLoadedContent() {
        if (_eventSync != null) {
            _eventSync.onProviderContentLoaded(this);
        }
    }

    protected void notifyProviderDisplayRequestedResourcesForUserSelection(Context context, String contentText, String buttonText, String selectedLabel, boolean bShowDialog) {
        if (_eventSync != null) {
            _eventSync.onProviderDisplayRequestedResourcesForUserSelection(this, context, contentText, buttonText, selectedLabel, bShowDialog);
        }
    }

    protected void notifyProviderSetItemPurchased(String sku, String url) {
        if (_eventSync != null) {
            _eventSync.onProviderSetItemPurchased(this, sku, url);
        }
    }

    protected boolean notifyProviderDiscontinuedResource(ExternalResource resource) {
        // Gives false when no sink is set, and otherwise the sink's answer.
        return _eventSync != null && _eventSync.onProviderDiscontinuedResource(this, resource);
    }

    protected void notifyProviderDeleteSourceRecords(String oldSourceId, boolean bResetSource) {
        if (_eventSync != null) {
            _eventSync.onProviderDeleteSourceRecords(this, oldSourceId, bResetSource);
        }
    }

    protected void registerPurchasbleProduct(String sku, String type, String title, String description, boolean bSubscription) {
        if (_eventSync != null) {
            _eventSync.onProviderRegisterPurchasableProduct(sku, type, title, description,bSubscription);
        }
    }

    protected <T extends AppContentItem> void getAppContentList(String uriPath, Class<T> tClass) {
        if (_eventSync != null) {
            _eventSync.onProviderGetAppContentItemList(this, uriPath, tClass);
        }
    }

    protected <T extends AppContentItem> void getAppContentItem(T item) {
        if (_eventSync != null) {
            _eventSync.onProviderGetAppContentItem(this, item);
        }
    }

    public abstract void itemPurchased(Product product, String url);

    //
    // a promo stub
    //

    public void handleUserSelectedPromoItem(ExternalResource selectedResource, Context context) {
    }

    /**
     * Default does nothing. Subclasses that take promo codes override it.
     */
    public void handlePromoCodeEntry(String code, Context context) {
    }

    //
    // Downloading AppItem schedule
    //
    public abstract <T extends AppContentItem> void availableAppContentItems(List<T> items);
    /**
     * Called with the sourceId the downloaded item belongs to.
     */
    public abstract <T extends AppContentItem> void appContentDownloaded(final T item, String sourceId);

}
