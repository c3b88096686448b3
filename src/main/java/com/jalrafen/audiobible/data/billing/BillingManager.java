/*
 * Keeps the app's in-app products and their owned, rented, free and subscription state in one
 * shared map, which store callbacks, app-server registration results and local package and
 * subscription data all write into. initialize loads stored purchase info and package definitions,
 * listens for login, logout and foreground broadcasts, and asks the store for prices.
 * postInitialize then hooks device-level registrations, restores purchases and runs the throttled
 * subscription check. Purchases and restores pass through setProductPurchased or setProductRented,
 * which persist the product, push the license down to included items, register it with the app
 * server and fire notifier events. Ownership queries walk package inclusion lists upward, so an
 * item counts as owned when any owning package includes it.
 */
package com.jalrafen.audiobible.data.billing;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.activity.PurchaseActivity;
import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.bible.Book;
import com.jalrafen.audiobible.data.bible.Chapter;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.data.resources.ResourceManager;
import com.jalrafen.audiobible.data.settings.AppSettings;
import com.jalrafen.audiobible.data.settings.OrganizationSettings;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.login.LoginManagerHelper;
import com.jalrafen.audiobible.login.RegisteredItem;
import com.jalrafen.audiobible.login.UserNotLoggedInException;
import com.jalrafen.audiobible.manager.IManager;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.network.PAAManager;
import com.jalrafen.audiobible.util.AnalyticsTracker;
import com.jalrafen.audiobible.util.DeviceUtils;
import com.jalrafen.audiobible.util.EventSync;
import com.jalrafen.audiobible.util.FileUtils;
import com.jalrafen.audiobible.util.NetworkUtils;
import com.jalrafen.billing.BaseStore;
import com.jalrafen.billing.Product;
import com.jalrafen.resourcelib.ExternalResource;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callers reach the instance through manager(), which looks it up in Managers by class. Most
 * public queries take the lock on the product map, while the listeners and callbacks inside this
 * class change Product objects and persist them through the product database.
 */
public class BillingManager extends ManagerHelper<BillingStatusNotifier> implements IManager {

    public static BillingManager manager() {
        return Managers.get(BillingManager.class);
    }

    @Override
    protected BillingStatusNotifier createNotifier() {
        return new BillingStatusNotifier();
    }

    /**
     * Created lazily by getStore and left null when creation fails, which is why requestPurchase,
     * restorePurchases and refreshPrices check for null. initialize and shutdown stop and drop it,
     * so the next getStore call builds a new one.
     */
    private BaseStore _store = null;
    private ProductDatabase _productDatabase;
    /**
     * A product is stored under its id and also under its rental and purchase SKUs, so one Product
     * can sit under up to three keys. Code that iterates entrySet or values can therefore see the
     * same object more than once. Accesses in this class lock on the map itself.
     */
    private Map<String, Product> _products;

    private LocalBroadcastReceiver _localBroadcastReceiver;

    private boolean _bInitialized;
    /**
     * Set when the store reports prices, or when any priced unowned item is found;
     * refreshPrices(List) clears it again while a new price request is in flight.
     */
    private boolean _bPricesLoaded;
    /**
     * A restore has two halves, the store and the app server. notifyPurchasesRestored fires the
     * all-restored event only once both flags are true, and then resets both.
     */
    private boolean _restoreAppStoreCompleted;
    private boolean _restoreAppServerCompleted;

    /**
     * When false, initialize skips the price request and postInitialize returns before hooking
     * login events or restoring anything.
     */
    private final boolean _canMakePurchases;
    private boolean bSubscriptionContentAvailable;
    /**
     * Epoch-millisecond times of the last subscription list fetch and the last expiry check.
     * Because they are static, every instance shares them, and because they start at 0, the first
     * subscriptionCheck runs both steps.
     */
    private static long lastListRetrieval;
    private static long lastExpirationCheck;

    private ProductDatabase getProductDatabase() {
        if (_productDatabase == null)
            _productDatabase = new ProductDatabase();
        return _productDatabase;
    }

    /**
     * Also reports true when unowned, non-free products already carry a purchase price before any
     * store callback arrives. Once true, it stays true until the next refreshPrices(List) call.
     */
    public boolean arePricesLoaded() {
        if (!_bPricesLoaded && getPricedItems().size() > 0)
            _bPricesLoaded = true;
        return _bPricesLoaded;
    }

    public BillingManager(boolean bCanMakePurchases) {
        _canMakePurchases = bCanMakePurchases;
    }

    public String getStoreName() {
        return getStore().getStoreName();
    }

    private Map<String, Product> getProducts() {
        if (_products == null)
            _products = new HashMap<>();
        return _products;
    }

    public BillingManager() {
        this(true);
    }

    /**
     * Runs only after initialize has succeeded and only when purchases are allowed. The login
     * listener is added before restorePurchases, which asks for device-level items without passing
     * a callback of its own. The subscription check is throttled by the static timestamps.
     */
    @Override
    public void postInitialize() {
        if (!isInitialized())
            return;

        if (!_canMakePurchases)
            return;

        // Of these overrides, only onDeviceItemsRegistered does its own work; the others just call
        // the base class.
        LoginManager.manager().addEventSync(new LoginManagerHelper.LoginEventSync() {
            @Override
            public void onUserLogin(String emailAddress) {
                super.onUserLogin(emailAddress);
            }

            @Override
            public void onUserLogout(String emailAddress) {
                super.onUserLogout(emailAddress);
            }

            @Override
            public void OrganizationUpdated() {
                super.OrganizationUpdated();
            }

            @Override
            public void onItemsRegistered(List<RegisteredItem> itemList) {
                super.onItemsRegistered(itemList);
            }

            @Override
            public void onDeviceItemsRegistered(List<RegisteredItem> itemList) {
                // The device scope flag marks these products so that clearNonAppStorePurchases
                // keeps them when the user logs out. Toasts are off for this background path.
                ProcessRegisteredItems(itemList, false, true);
            }
        });
        restorePurchases(false);
        subscriptionCheck();
    }

    @Override
    public boolean isInitialized() {
        return _bInitialized;
    }

    /**
     * Order matters here. The database loads first because registerProduct, reached through
     * loadPackageData, reads each product's stored purchase info. Any old store is then stopped,
     * the receiver is registered, and the price request builds a fresh store through getStore. The
     * initialized flag is set last, so postInitialize and a second initialize call can see whether
     * this has completed.
     */
    @Override
    public void initialize() {
        if (isInitialized())
            return;

        getLogger().info("Billing manager initialized.");
        getProductDatabase().load();

        loadPackageData();

        // Discarding an existing store here forces getStore to recreate it, with a fresh
        // StoreEventSync, the next time it is needed.
        if (_store != null) {
            _store.stop();
            _store = null;
        }
        _localBroadcastReceiver = new LocalBroadcastReceiver();

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(BibleApplication.getContext());
        // One receiver instance serves all three actions, so shutdown needs only a single
        // unregister call.
        localBroadcastManager.registerReceiver(_localBroadcastReceiver, new IntentFilter("UserloggedInNotification"));
        localBroadcastManager.registerReceiver(_localBroadcastReceiver, new IntentFilter("UserloggedOutNotification"));
        localBroadcastManager.registerReceiver(_localBroadcastReceiver, new IntentFilter("enteredForeground"));

        // refreshPrices(false) contacts the store only when some non-free product is missing a
        // price.
        if (_canMakePurchases) {
            refreshPrices(false);
        }

        _bInitialized = true;
    }

    @Override
    public void shutdown() {
        // Does nothing unless initialize has run. It stops and drops the store, unregisters the
        // broadcast receiver and clears the flag, so that initialize can run again later.
        if (_bInitialized) {
            getStore().stop();
            _store = null;

            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(BibleApplication.getContext());
            localBroadcastManager.unregisterReceiver(_localBroadcastReceiver);
            _localBroadcastReceiver = null;

            _bInitialized = false;
        }
    }

    /**
     * Each package is registered with its store_id as both its id and its perpetual purchase SKU,
     * as a non-free product with no rental SKU. Registering an id that is already known updates
     * the existing Product in place, because registerProduct looks it up first.
     */
    private void loadPackageData() {
        PackageData pkgData = new PackageData();
        pkgData.load(true);

        List<PackageData.Package> packages = pkgData.getPackages();
        for (PackageData.Package pkg : packages) {
            registerProduct(pkg.store_id, pkg.name, pkg.description, false, pkg.includedItems, pkg.hideIfAnyOwnedItems, pkg.showIfAnyOwned, pkg.store_id, null);
        }

        // need to register package items again after all packages are registered because some package may list another as included item
        for (PackageData.Package pkg : packages) {
            // On the first pass, registerProduct's call to loadPurchaseInfo runs
            // updateSubItemOwnedState, where getItem returns null for any included package that
            // has not been registered yet, so that item is skipped. The second pass repeats the
            // work once every package exists in the map.
            registerProduct(pkg.store_id, pkg.name, pkg.description, false, pkg.includedItems, pkg.hideIfAnyOwnedItems, pkg.showIfAnyOwned, pkg.store_id, null);
        }

        // Registered like any other non-free product, so whether it counts as owned comes from the
        // stored purchase info.
        registerProduct("show_unpublished", "show_unpublished", "show_unpublished", false, null, null, null, "show_unpublished", null);
    }

    /**
     * The concrete store class comes from the "storeClass" setting. The event sync is attached
     * before initialize so that every store callback lands in StoreEventSync. An exception is only
     * logged, so callers must handle a null result.
     */
    private BaseStore getStore() {
        if (_store == null) {

            try {
                _store = BaseStore.createStore(AppSettings.getString("storeClass"));

                _store.setEventSync(new StoreEventSync());

                _store.setContext(BibleApplication.getContext());
                _store.setEnabled(true);
                _store.setAppID(AppSettings.getString("appID"));
                _store.setStoreKey(AppSettings.getString("publicKey"));

                _store.initialize();
            }
            catch (Exception e) {
                getLogger().error("getStore() :" + e.getLocalizedMessage());
            }
        }
        return _store;
    }

    /**
     * Never replaces an existing map entry, so the first product registered under a key wins. The
     * argument is returned even when a different object already holds its id. For example,
     * registering a new Product with id "x" when "x" is already present returns the new object,
     * while getItem("x") still returns the old one. Stored purchase info is loaded into the
     * argument either way.
     */
    public Product registerProduct (Product product){
        synchronized (getProducts()) {
            if(!getProducts().containsKey(product.getId())) {
                getProducts().put(product.getId(), product);
            }
            if(product.getRentalSku() != null && !product.getRentalSku().isEmpty() && !getProducts().containsKey(product.getRentalSku())){
                getProducts().put(product.getRentalSku(), product);
            }
            if(product.getPurchaseSku() != null && !product.getPurchaseSku().isEmpty() && !getProducts().containsKey(product.getPurchaseSku())){
                getProducts().put(product.getPurchaseSku(), product);
            }
        }

        // Runs outside the lock. loadPurchaseInfo can go on into updateSubItemOwnedState and
        // registerAppItem, which look up other products and call the server.
        loadPurchaseInfo(product);
        return product;
    }

    /**
     * Public entry point for re-reading one product's stored purchase state, including the push of
     * that state to its included items.
     */
    public void loadPurchaseData(Product product){
        loadPurchaseInfo(product);
    }

    /**
     * Runs on logout. Licenses from the app store, licenses included with the app and device-level
     * products survive. A product stored under two keys is cleared on the first visit, and the
     * second visit skips it because it is no longer owned or rented.
     */
    private void clearNonAppStorePurchases() {
        synchronized (getProducts()) {

            for (Entry<String, Product> productEntry : getProducts().entrySet()) {
                Product product = productEntry.getValue();
                // don't disable rented/purchased items that were bought using the app store
                if ((product.isOwned() || product.isRented()) && !product.isIncludedWithApp() && !product.wasBoughtFromAppStore() && !product.isDeviceAppProduct()) {
                    product.setOwned(false);
                    product.setRented(false);
                    product.setReceipt("");
                    product.setDownloadToken("");
                    savePurchaseInfo(product);
                }

            }
        }

        // Listeners are notified after the lock is released, even when nothing was cleared.
        getNotifier().notifyPurchasesReset();
    }

    public void savePurchaseInfo(Product product) {
        getProductDatabase().updatePurchaseInfo(product);
    }

    /**
     * Fills the product from the database and passes ownership down to its included items, and
     * only after that drops ownership of an expired subscription. updateSubItemOwnedState ignores
     * subscriptions, so an expired subscription grants nothing to its items along this path.
     */
    private void loadPurchaseInfo(Product product) {
        getProductDatabase().getPurchaseInfo(product);
        updateSubItemOwnedState(product);
        if (product.isSubscription() && product.isExpired()) {
            product.setOwned(false);
        }
        if (product.isRented())
        {
            getLogger().info("Loading purchase info for rental: " + product.getRentalDates());
        }
    }

    /**
     * For an owned or rented non-subscription package, copies the package's license onto each
     * included product that is not already owned. Items that are already owned keep their own
     * receipt. SKUs with no registered product are skipped. The rental date only moves forward: a
     * package date of 2000 lifts an item at 1500 to 2000, but an item at 2500 stays at 2500. This
     * does not recurse into nested packages by itself.
     */
    private void updateSubItemOwnedState(Product product) {
        if (!product.isSubscription() && (product.isOwned() || product.isRented())) {
            for (String sku : product.getIncludedItems()) {
                Product item = getItem(sku);
                if (item != null && !item.isOwned()) {
                    item.setRented(product.isRented());
                    if (product.getRentalDateMS() > item.getRentalDateMS())
                        item.setRentalDateMS(product.getRentalDateMS());
                    item.setRentalPeriodDays(product.getRentalPeriodDays());
                    item.setRentalWatchPeriodHours(product.getRentalWatchPeriodHours());
                    // The item is marked owned even when the package is only rented, and the
                    // rented flag copied above records which kind of license it is.
                    item.setOwned(true);
                    item.setReceipt(product.getReceipt());
                    item.setBoughtFromAppStore(product.wasBoughtFromAppStore());
                    item.setIncludedWithApp(product.isIncludedWithApp());
                    item.setDownloadToken(product.getDownloadToken());
                    savePurchaseInfo(item);

                    // register included items with app server
                    String sku2 = item.getPurchaseSku();
                    // A rented item is registered under its own rental SKU when it has one,
                    // otherwise under the package's rental SKU; an owned item uses its purchase
                    // SKU.
                    if (item.isRented()) {
                        if (!TextUtils.isEmpty(item.getRentalSku()))
                            sku2 = item.getRentalSku();
                        else
                            sku2 = product.getRentalSku();
                    }
                    registerAppItem(item, sku2);
                }
            }
        }
    }

    /**
     * Reuses any product already found under sku, so repeated registrations update it in place.
     * The lookup matches any key, so a product found through its purchase or rental SKU gets that
     * SKU as its id. Scalar fields are always overwritten, and a null rentalSku clears an existing
     * rental SKU. The three lists are kept when null is passed.
     */
    public Product registerProduct(String sku, String name, String description, Boolean bIsFree, List<String> includedItems, List<String> hideIfAnyOwned, List<String> showIfAnyOwned, String perpetualPurchaseSku, String rentalSku) {
        Product product = getItem(sku);
        if (product == null) {
            product = new Product();
        }
        product.setName(name);
        product.setId(sku);
        product.setDescription(description);
        product.setFree(bIsFree);
        product.setPurchaseSku(perpetualPurchaseSku);
        product.setRentalSku(rentalSku);

        if (includedItems != null)
            product.setIncludedItems(includedItems);

        if (hideIfAnyOwned != null)
            product.setHideIfAnyOwnedList(hideIfAnyOwned);
        if (showIfAnyOwned != null)
            product.setShowIfAnyOwnedList(showIfAnyOwned);
        return registerProduct(product);
    }


    /**
     * Only ids unknown to the product map are translated. Null, empty and known ids come back
     * unchanged. An unknown id first gets its package store id when that differs from the id, and
     * otherwise gets the sku_prefix setting prepended with a dot. For example, with sku_prefix
     * "abc", an unknown "nt" becomes "abc.nt"; with no prefix setting it stays "nt".
     */
    public String getStoreId(String productId) {
        String storeId = productId;
        boolean bAddPrefix = true;
        if (productId != null && !productId.isEmpty() && getItem(productId) == null) {
            // first check our package table if it is a package
            PackageData pkgData = new PackageData();
            if (pkgData.load(false)) {
                String pkgStoreId = pkgData.getStoreIDFromPackageID(productId);
                if (pkgStoreId != null && !pkgStoreId.isEmpty() && !pkgStoreId.equalsIgnoreCase(productId)) {
                    bAddPrefix = false;
                    storeId = pkgStoreId;
                }
            }

            // otherwise prepend prefix if necessary
            if (bAddPrefix) {

                String skuPrefix = AppSettings.getString("sku_prefix");
                if (skuPrefix != null)
                    storeId = skuPrefix + "." + storeId;
            }
        }
        return storeId;
    }

    /**
     * Looks up the purchase SKU first and falls back to the rental SKU. An empty map yields null.
     */
    public Product getItem(ExternalResource resource) {
        synchronized (getProducts()) {
            Product product = null;
            if (getProducts() != null && getProducts().size() > 0) {

                if (resource.getPurchaseSku() != null)
                    product = getProducts().get(resource.getPurchaseSku());
                if (product == null && resource.getRentalSku() != null) {
                    product = getProducts().get(resource.getRentalSku());
                }
            }
            return product;
        }
    }

    /**
     * A plain, case-sensitive HashMap lookup, unlike the equalsIgnoreCase comparisons this class
     * uses on inclusion lists and SKU matching.
     */
    public Product getItem(String productId) {
        synchronized (getProducts()) {
            if (getProducts() != null && getProducts().size() > 0)
                return getProducts().get(productId);
            else
                return null;
        }
    }

    /**
     * Counts only direct ownership or free status. Rented-only products and items owned through a
     * package are left out, and a product stored under several keys can appear several times.
     */
    public List<Product> getOwnedItems() {
        List<Product> purchasedItems = new ArrayList<>();
        synchronized (getProducts()) {
            for (Entry<String, Product> pair : getProducts().entrySet()) {
                Product product = pair.getValue();
                if (product.isOwned() || product.isFree())
                    purchasedItems.add(product);
            }
        }

        return purchasedItems;
    }

    /**
     * The complement of getOwnedItems, so rented products that are not owned show up here too.
     * Duplicates are possible for the same reason.
     */
    public List<Product> getPurchasableItems() {
        List<Product> purchasableItems = new ArrayList<>();
        synchronized (getProducts()) {
            for (Entry<String, Product> pair : getProducts().entrySet()) {
                Product product = pair.getValue();
                if (!product.isOwned() && !product.isFree())
                    purchasableItems.add(product);
            }
        }
        return purchasableItems;
    }

    /**
     * Starts from the priced, unowned items. External-resource products are dropped unless this is
     * an external purchase or the product is flagged for the Bible purchase screen. After that,
     * the hide and show ownership rules decide.
     */
    public List<Product> getVisibleItemsForPurchase(boolean bIsExternalPurchase) {
        List<Product> pricedItems = getPricedItems();
        List<Product> purchasableItems = new ArrayList<>();

        for (Product product : pricedItems) {
            if (!bIsExternalPurchase && product.isExternalResource() && !product.isShowInBiblePurchaseActivity()) {
                continue;
            }
            if (!isHideFromPurchaseList(product)) {
                purchasableItems.add(product);
            }
        }

        return purchasableItems;
    }

    /**
     * Hidden when any SKU on the hide list is owned. Otherwise, a non-empty show list hides the
     * product unless at least one of its SKUs is owned. For example, with hide=[a] and show=[b,c]
     * and only c owned, a does not hide it, b is not owned, c is owned, so it is visible. A null
     * product is never hidden. Ownership here includes free items and ownership through a package.
     */
    public boolean isHideFromPurchaseList(Product productToCheck) {

        boolean hiddenFromList = false;

        if (productToCheck != null) {
            for (String hideSKU : productToCheck.getHideIfAnyOwnedList()) {
                hiddenFromList = isOwned(hideSKU);
                if (hiddenFromList)
                    break;
            }

            if (!hiddenFromList) {
                if (productToCheck.getShowIfAnyOwnedList().size() > 0) {
                    hiddenFromList = true;
                    for (String showSKU : productToCheck.getShowIfAnyOwnedList()) {
                        hiddenFromList = !isOwned(showSKU);
                        if (!hiddenFromList)
                            break;
                    }
                }
            }

        }
        return hiddenFromList;
    }

    /**
     * Only a non-empty purchase price qualifies; a rental price alone does not put a product on
     * this list.
     */
    public List<Product> getPricedItems() {
        List<Product> pricedItems = new ArrayList<>();
        synchronized (getProducts()) {
            // Add purchasable items to list
            for (Entry<String, Product> pair : getProducts().entrySet()) {
                Product product = pair.getValue();
                if (!product.isOwned() && !product.isFree() && product.getPurchasePrice() != null && product.getPurchasePrice().length() > 0)
                    pricedItems.add(product);
            }
        }

        return pricedItems;
    }

    /**
     * For an unowned, non-free product, scans for packages that include the SKU
     * case-insensitively. An owned package is returned at once; otherwise the search recurses
     * upward from that package. The recursive call ends by returning the package itself when
     * nothing above it is owned, so the result is then the topmost package on the first inclusion
     * chain found rather than the item. Owned, free or unknown SKUs return getItem's result
     * directly. The nested lock on the same map is reentrant.
     */
    public Product getAuthorizingProduct(String sku) {
        Product product = getItem(sku);
        if (product != null && !product.isOwned() && !product.isFree()) {
            synchronized (getProducts()) {
                for (Entry<String, Product> pair : getProducts().entrySet()) {
                    Product p = pair.getValue();
                    for (String item : p.getIncludedItems()) {
                        if (item.equalsIgnoreCase(sku)) {
                            if (p.isOwned())
                                return p;
                            Product authorizingProduct = getAuthorizingProduct(p.getId()); // looking for top-level package
                            if (authorizingProduct != null)
                                return authorizingProduct;
                            break;
                        }
                    }
                }
            }
        }

        return product;
    }

    /**
     * True when either the purchase SKU or the rental SKU resolves as owned.
     */
    public boolean isOwned(ExternalResource resource) {
        boolean bIsOwned = false;
        if (resource.getPurchaseSku() != null)
            bIsOwned = _isItemOwned(resource.getPurchaseSku(), null);
        if (!bIsOwned && resource.getRentalSku() != null)
            bIsOwned = _isItemOwned(resource.getRentalSku(), null);
        return bIsOwned;
    }

    public boolean isOwned(String sku) {
        if (sku != null && sku.length() > 0)
            return _isItemOwned(sku, null);
        else
            return false;
    }

    /**
     * checked records every SKU already visited, so that cyclic inclusion lists end instead of
     * recursing forever. Rented status does not count as owned here. An unregistered SKU is never
     * owned, even when a package lists it. Example: A includes B, B includes C, and only A is
     * owned. C is not owned, B includes C but is not owned, so recursion on B finds that A
     * includes B and is owned, and the result is true.
     */
    private boolean _isItemOwned(String sku, Map<String, Boolean> checked) {
        if (sku != null) {
            if (checked == null)
                checked = new HashMap<>();
            checked.put(sku, true);
            Product product = getItem(sku);
            if (product != null) {
                if (product.isOwned() || product.isFree())
                    return true;
                else {
                    synchronized (getProducts()) {
                        for (Entry<String, Product> pair : getProducts().entrySet()) {
                            Product p = pair.getValue();
                            for (String item : p.getIncludedItems()) {
                                if (item.equalsIgnoreCase(sku)) {
                                    if (p.isOwned())
                                        return true;
                                    else if (!checked.containsKey(p.getId()))
                                        if (_isItemOwned(p.getId(), checked))
                                            return true;
                                    // Only the first matching entry of each package's list
                                    // matters, so the rest of that list is skipped.
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Hands the request to the store, whose outcome arrives later through StoreEventSync. The
     * analytics event records that the request was opened, not that it completed. Nothing happens
     * when the product or the store is missing.
     */
    public void requestPurchase(Product product, String audioId, Context context) {
        if (product != null) {
            BaseStore store = getStore();
            if (store != null) {
                store.requestPurchase(product, audioId, context);

                AnalyticsTracker.Tracker().sendEventWithCategory("store", "details", product.getName(), 0L);
            }
        }
    }

    public void requestPurchase(String productId, Context context) {
        // The product id also serves as the audio id that is passed on to the store.
        requestPurchase(getItem(productId), productId, context);
    }

    /**
     * Formats in US locale, in the time zone that Calendar.getInstance uses. It is only used for
     * the expiry log line.
     */
    private static String getDate(long timeStampMS, String format) {

        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timeStampMS);
        return sdf.format(cal.getTime());

    }

    /**
     * Applies server registration records to known products. Subscriptions take the server expiry
     * and are either dropped as expired or granted as restored purchases. Records for a rental SKU
     * merge the rental dates and periods, then either clear an expired rental or restore it.
     * Everything else is restored through setProductRestored, which acts only when the record's
     * SKU equals the product's rental or purchase SKU. A record keyed by the bare product id
     * therefore changes just the in-memory token and receipt.
     */
    private void ProcessRegisteredItems(List<RegisteredItem> registeredItemList, boolean bToastEnabled, boolean isDeviceScope) {
        if (registeredItemList != null) {
            for (RegisteredItem registeredItem : registeredItemList) {
                Product product = getItem(registeredItem.sku);
                if (product != null) {

                    // Once a product is marked device-level it stays marked; a later user-level
                    // record does not clear the flag.
                    if (!product.isDeviceAppProduct())  // track if product is associated with an app at device level, instead of user level
                        product.setDeviceAppProduct(isDeviceScope);

                    product.setDownloadToken(registeredItem.downloadToken);
                    product.setReceipt(registeredItem.receipt);
                    if (product.isSubscription()) {
                        product.setExpirationMS(registeredItem.expirationMS);
                        String dateString = getDate(product.getExpirationMS(), "EEE, dd MMM yyyy hh:mm:ss z");

                        getLogger().info(String.format(Locale.US, "%s expires on %s", product.getId(), dateString));
                        if (product.isExpired()) {
                            product.setOwned(false); // don't need to check rental because this is subscription section
                            savePurchaseInfo(product);
                        }
                        else {
                            setProductPurchased(product, true, bToastEnabled);
                        }
                    }
                    else if (product.isRentable() && product.getRentalSku() != null && product.getRentalSku().equalsIgnoreCase(registeredItem.sku)) {
                        product.setRented(registeredItem.rented);
                        if (registeredItem.rentedDateMS > product.getRentalDateMS())
                            product.setRentalDateMS(registeredItem.rentedDateMS);
                        // A server value of 0 always wins, which returns the rental to
                        // not-started; otherwise the start time only moves forward. Local 5000
                        // becomes 0 with server 0, becomes 7000 with server 7000, and stays 5000
                        // with server 3000.
                        if (registeredItem.rentalStartedMS == 0 || registeredItem.rentalStartedMS > product.getRentalStartedMS()) {
                            product.setRentalStartedMS(registeredItem.rentalStartedMS);
                        }

                        // Zero or negative server values leave the stored watch hours and period
                        // days unchanged.
                        if (registeredItem.rentalWatchHours > 0) {
                            product.setRentalWatchPeriodHours((int) registeredItem.rentalWatchHours);
                        }
                        if (registeredItem.rentalPeriodDays > 0) {
                            product.setRentalPeriodDays((int) registeredItem.rentalPeriodDays);
                        }
                        if (product.isRentalExpired()) {
                            product.setRented(false);
                            product.setOwned(false);
                            product.setReceipt("");
                            product.setDownloadToken("");
                            savePurchaseInfo(product);
                        }
                        else {
                            setProductRestored(registeredItem.sku, registeredItem.receipt, registeredItem.downloadToken, bToastEnabled);
                        }
                    }
                    else {
                        setProductRestored(registeredItem.sku, registeredItem.receipt, registeredItem.downloadToken, bToastEnabled);
                    }
                }
            }
        }
    }

    /**
     * Starts three requests: a store restore, whose end is reported by onRestoreFinished, a
     * device-level fetch with no callback, and the user-level fetch handled below. When no store
     * exists, the store flag is not set by this call, so the all-restored event waits until some
     * store restore finishes. A user who is not logged in counts as a finished server half.
     */
    public void restorePurchases(final boolean bToastEnabled) {
        BaseStore store = getStore();
        if (store != null)
            store.restoreTransactions(bToastEnabled);

        // also retrieve items registered at device level
        LoginManager.manager().getRegisteredDeviceAppItems(null);

        try {
            LoginManager.manager().getRegisteredAppItems(new CallbackUIWithResult<List<RegisteredItem>>() {

                @Override
                public void onSuccess(List<RegisteredItem> responseType) {
                    ProcessRegisteredItems(responseType, bToastEnabled, false);

                    _restoreAppServerCompleted = true;
                    notifyPurchasesRestored();
                }

                @Override
                public void onError(int responseCode, String responseMessage) {
                    getLogger().error("Error restoring purchases from app server : (" + responseCode + ") : " + responseMessage);
                    _restoreAppServerCompleted = true;
                    notifyPurchasesRestored();
                }
            });
        }
        catch (UserNotLoggedInException e) {
            // this is not a true error condition to report
            getLogger().info("User not logged into app account, purchase restore from server not attempted: " + e.getLocalizedMessage());

            _restoreAppServerCompleted = true;
            notifyPurchasesRestored();
        }
    }

    /**
     * Example: if the server half finishes first, nothing fires. When onRestoreFinished later sets
     * the store flag, the event fires and both flags reset, so the next restore again needs both
     * halves.
     */
    private void notifyPurchasesRestored() {
        if (_restoreAppStoreCompleted && _restoreAppServerCompleted) {
            getNotifier().notifyAllProductsRestored();
            _restoreAppStoreCompleted = false;
            _restoreAppServerCompleted = false;
        }
    }

    /**
     * Collects only SKUs that still lack a price. Free products are included only when bForceAll
     * is set, and a rental SKU is skipped while the product is rented. The contains check matters
     * because the same product is visited once per key it is stored under. When everything is
     * already priced, the store is not contacted.
     */
    public void refreshPrices(boolean bForceAll) {
        List<String> sourceSkuList = null;
        synchronized (getProducts()) {
            if (getProducts() != null && getProducts().size() > 0) {
                for (Product product : getProducts().values()) {
                    if (bForceAll == true || !product.isFree()) {
                        if (sourceSkuList == null)
                            sourceSkuList = new ArrayList<>();
                        if (!product.isRented() && product.getRentalSku() != null && !product.getRentalSku().isEmpty() && (product.getRentalPrice() == null || product.getRentalPrice().isEmpty()) && !sourceSkuList.contains(product.getRentalSku())) {
                            sourceSkuList.add(product.getRentalSku());
                        }
                        if (product.getPurchaseSku() != null && !product.getPurchaseSku().isEmpty() && (product.getPurchasePrice() == null || product.getPurchasePrice().isEmpty()) && !sourceSkuList.contains(product.getPurchaseSku())) {
                            sourceSkuList.add(product.getPurchaseSku());
                        }
                    }
                }
            }
        }

        if (sourceSkuList != null && sourceSkuList.size() > 0)
            refreshPrices(sourceSkuList);
    }

    /**
     * Clears the loaded flag so arePricesLoaded stays false until onProductPricesReceived sets it
     * again, unless priced items are already present.
     */
    private void refreshPrices(final List<String> sourceSkuList) {
        _bPricesLoaded = false;
        BaseStore store = getStore();

        if (store != null)
            store.refreshPrices(sourceSkuList, true);
    }

    /**
     * Treats the event as a new purchase, so listeners get the purchased event and the server may
     * be told. The rental SKU is checked first, so a SKU equal to both keys counts as a rental. A
     * SKU that matches neither key only updates the receipt and token in memory.
     */
    public void setProductPurchased(String _productSku, String receipt, String downloadToken, Boolean bToastEnabled) {
        Product product = getItem(_productSku);
        if (product != null) {
            product.setReceipt(receipt);
            product.setDownloadToken(downloadToken);

            if (_productSku.equalsIgnoreCase(product.getRentalSku()))
                setProductRented(product, false, bToastEnabled);
            else if (_productSku.equalsIgnoreCase(product.getPurchaseSku()))
                setProductPurchased(product, false, bToastEnabled);
        }
    }

    /**
     * Same dispatch as the public setProductPurchased, but with bWasOwned true, so listeners get
     * the restored event and nothing is reported to the purchase server.
     */
    private void setProductRestored(String _productSku, String receipt, String downloadToken, Boolean bToastEnabled) {
        Product product = getItem(_productSku);
        if (product != null) {
            product.setReceipt(receipt);
            product.setDownloadToken(downloadToken);
            if (_productSku.equalsIgnoreCase(product.getRentalSku()))
                setProductRented(product, true, bToastEnabled);
            else if (_productSku.equalsIgnoreCase(product.getPurchaseSku()))
                setProductPurchased(product, true, bToastEnabled);
        }
    }

    /**
     * A package hands its rental to each included item and recurses, so nested packages fan out to
     * their leaf items, and the package's own flags are cleared without being saved here. An item
     * whose rental date is older takes the package date and starts as not watched (0). A leaf is
     * saved as rented, pushes the rental to any included items, is registered under its rental
     * SKU, and raises a restored or purchased event. Only new rentals go to
     * notifyServerOfPurchase.
     */
    private void setProductRented(final Product product, final boolean bWasOwned, final Boolean bToastEnabled) {
        if (product.getIncludedItems().size() > 0) {
            // a rented package passes the rental on to its included items
            product.setOwned(false); // not a purchased item while rented
            product.setRented(false);

            for (String sku : product.getIncludedItems()) {
                Product item = getItem(sku);
                if (item != null) {
                    item.setRentable(true);
                    item.setRented(true);
                    if (item.getRentalDateMS() < product.getRentalDateMS()) {
                        item.setRentalDateMS(product.getRentalDateMS());
                        item.setRentalStartedMS(0L); // not watched yet
                    }
                    item.setRentalWatchPeriodHours(product.getRentalWatchPeriodHours());
                    item.setRentalPeriodDays(product.getRentalPeriodDays());
                    item.setDownloadToken(product.getDownloadToken());
                    item.setReceipt(product.getReceipt());
                    setProductRented(item, bWasOwned, bToastEnabled);
                }
            }
        }
        else {
            product.setRented(true);
            savePurchaseInfo(product);
            if (!product.isSubscription()) {
                // setting any used-to-own items to rented also
                updateSubItemOwnedState(product);
            }
            registerAppItem(product, product.getRentalSku());
            if (bToastEnabled) {
                displayToast(String.format("Rental: %s", product.getName()));
            }
            if (bWasOwned) {
                getNotifier().notifyProductRestored(product, product.getRentalSku());

            }
            else {
                getNotifier().notifyProductPurchased(product, product.getRentalSku());
                notifyServerOfPurchase(product, product.getRentalSku(), false);
            }
        }
    }

    /**
     * A purchase clears any rental flag, so buying replaces renting. The product is saved, its
     * items are updated and it is registered under its purchase SKU. Only new purchases, not
     * restores, go to notifyServerOfPurchase.
     */
    private void setProductPurchased(final Product product, final boolean bWasOwned, final Boolean bToastEnabled) {

        product.setOwned(true);
        product.setRented(false);
        savePurchaseInfo(product);
        if (!product.isSubscription()) {
            updateSubItemOwnedState(product);
        }
        registerAppItem(product, product.getPurchaseSku());

        if (bWasOwned) {
            if (bToastEnabled) {
                displayToast(String.format("%s %s", BibleApplication.getContext().getString(R.string.product_restored_toast), product.getName()));
            }
            getNotifier().notifyProductRestored(product, product.getPurchaseSku());
        }
        else {
            if (bToastEnabled) {
                displayToast(String.format("%s %s", BibleApplication.getContext().getString(R.string.product_purchased_toast), product.getName()));
            }
            getNotifier().notifyProductPurchased(product, product.getPurchaseSku());
            notifyServerOfPurchase(product, product.getPurchaseSku(), false);
        }
    }


    /**
     * Registers the SKU with the login server. Its reply can list several items, and each known
     * product without a download token takes the returned token, is saved and passes it to its
     * included items. Inside onSuccess the local variable product hides the parameter, while
     * onError uses the parameter. A user who is not logged in is skipped without a log entry.
     */
    private void registerAppItem(final Product product, final String sku) {

        try {
            LoginManager.manager().registerAppItem(product, sku, new CallbackWithResult<List<RegisteredItem>>() {

                @Override
                public void onSuccess(List<RegisteredItem> responseType) {
                    if (responseType != null) {
                        for (RegisteredItem registeredItem : responseType) {
                            // add download tokens to stored item so subsequent requests to server can be authorized
                            Product product = getItem(registeredItem.sku);
                            // Only empty tokens are filled, so an existing token is never
                            // replaced. This is also how the empty token written by
                            // onProductRestored gets filled again.
                            if (product != null && (product.getDownloadToken() == null || product.getDownloadToken().length() == 0)) {
                                product.setDownloadToken(registeredItem.downloadToken);

                                savePurchaseInfo(product);
                                if (!product.isSubscription()) {
                                    // update any items-included-with-package that may have been registered before the package was registered
                                    updateSubItemOwnedState(product);
                                }
                            }
                        }
                    }
                }

                @Override
                public void onError(int responseCode, String responseMessage) {
                    getLogger().warn("Error registering app item: " + product.getId() + " : " + responseMessage);
                }
            });
        }
        catch (UserNotLoggedInException ignored) {
        }

    }

    /**
     * Shown only when not running on a TV and when the purchase flow setting allows it. The
     * application context is used, so no activity is needed.
     */
    private void displayToast(final String message) {
        if (!DeviceUtils.isTv()) { // no toasts on TV devices
            if (AppSettings.showPurchaseFlow()) {
                final Toast toast = Toast.makeText(BibleApplication.getContext(), message, Toast.LENGTH_SHORT);
                toast.show();
            }
        }

    }

    /**
     * Both callers pass false, so only products flagged as bought from the app store are reported.
     * The report is built and sent inside doWork under the label "notifyServerOfPurchase". A
     * failure to add ClientID is logged and the report still goes out, while a JSONException drops
     * the report. The response is only logged, and a missing or non-object "Response" makes get
     * throw, which the outer catch logs.
     */
    private void notifyServerOfPurchase(final Product product, final String sku, final boolean bAlwaysNotifyServer) {

        if (product.wasBoughtFromAppStore() || bAlwaysNotifyServer) {
            doWork(() -> {

                JSONObject json = new JSONObject();
                try {
                    json.put("Receipt", product.getReceipt());
                    json.put("Sku", sku);
                    json.put("DeviceType", Build.DEVICE + " [" + Build.MODEL + " (" + Build.PRODUCT + ")]");
                    json.put("DeviceID", PAAManager.getInstallId());
                    json.put("DeviceOS", System.getProperty("os.version") + " (" + Build.VERSION.RELEASE + ") API v" + Build.VERSION.SDK_INT);
                    json.put("AppVersion", AppSettings.getString("webServiceAppName") + " v" + AppSettings.getString("currentVersion"));
                    json.put("AppID", LoginManager.getAppLoginServerID());
                    json.put("Store", getStore().getStoreName());

                    if (ResourceManager.manager() != null && ResourceManager.manager().isProviderAvailable()) {
                        // The resource provider may return a different object, which then replaces
                        // the report built so far.
                        json = ResourceManager.manager().addCustomDataToPurchaseNotification(sku, json);
                    }
                    try {
                        if (LoginManager.manager().isLoggedIn()) {
                            json.put("ClientID", LoginManager.manager().getUserSession().getClientID());
                        }
                    }
                    catch (Exception e) {
                        getLogger().error("Error adding user session info: " + e.getLocalizedMessage());
                    }
                }
                catch (JSONException e) {
                    json = null;
                    getLogger().error("Error reporting purchase to server: " + e.getLocalizedMessage());
                }

                if (json != null) {
                    String url = String.format("%s/RegisterPurchase", AppSettings.getString("webServiceEndpoint"));
                    try {

                        HttpURLConnection urlConnection = NetworkUtils.openUrlPOSTConnection(url, AppSettings.getString("userAgent"), json);
                        if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            String response = FileUtils.read(urlConnection.getInputStream());
                            if (response != null) {
                                JSONObject responseObject = new JSONObject(response);

                                responseObject = (JSONObject) responseObject.get("Response");
                                if (responseObject != null) {
                                    getLogger().info("Product registration response: " + responseObject.toString());
                                }
                            }
                        }
                        else {
                            getLogger().error(String.format(Locale.US, "Error reporting purchase to server: %s", urlConnection.getResponseMessage()));
                        }

                    }
                    catch (Exception e) {
                        getLogger().error("Error reporting purchase to server: " + e.getLocalizedMessage());
                    }
                }
            }, "notifyServerOfPurchase");

        }
    }

    /**
     * Decided by the current Bible in the Library manager. The Book and Chapter overloads turn
     * their argument into a position first.
     */
    public boolean isFree(BiblePosition position) {
        Bible b = Managers.get(Library.class).getCurrentBible();
        return b.isBookFree(position);
    }

    public boolean isFree(Book book) {
        return isFree(Managers.get(Library.class).getCurrentBible().getPosition(book));
    }

    public boolean isFree(Chapter chapter) {
        return isFree(Managers.get(Library.class).getCurrentBible().getPosition(chapter));
    }

    /**
     * A position whose book does not resolve is always refused. Logged-in users count as having
     * custom credentials when allowTextIfLoggedIn is set or the organization id is anything other
     * than "default". isOwned returns false for empty ids, so when exactly one text id is set,
     * only owning that one unlocks the text. Example: empty Bible text id, testament text id "t1"
     * not owned, position not free, not logged in gives false.
     */
    public boolean canJumpToBiblePosition(BiblePosition dest) {
        // accept if free, logged in with custom credentials, no text id to check, or owned
        Bible bible = Managers.get(Library.class).getCurrentBible();
        Book book = bible.getBook(dest);
        String orgID = OrganizationSettings.getOrganizationID();
        LoginManager mgr = LoginManager.manager();
        boolean siteHasCustomCredentials = mgr != null && mgr.isLoggedIn() && (AppSettings.getBoolean("allowTextIfLoggedIn") || (orgID != null && !orgID.equalsIgnoreCase("default")));

        if (book != null) {

            String textId = bible.getTextId();
            String testamentTextId = book.getTestament().getTextId();

            return isFree(dest) || siteHasCustomCredentials || (TextUtils.isEmpty(textId) && TextUtils.isEmpty(testamentTextId)) || isOwned(textId) || isOwned(testamentTextId);
        }

        return false;
    }

    /**
     * Returns false immediately when the audio is not owned, without waiting for the user's
     * choice. The dialog's view-price button opens PurchaseActivity with the audio id as "SKU".
     * The context must be able to show a dialog.
     */
    public boolean checkAudioOwned(Context context, String audioID) {
        if (!isOwned(audioID)) {
            AlertDialog.Builder alert = new AlertDialog.Builder(context);
            alert.setTitle(context.getString(R.string.player_audio_purcahse_required_prompt_title));
            alert.setMessage(context.getString(R.string.audio_purchase_required_generic_prompt));

            alert.setNegativeButton(context.getString(R.string.cancel), (dialog, which) -> {

            });

            alert.setPositiveButton(context.getString(R.string.view_price_string), (dialog, whichButton) -> {
                Intent intent = new Intent(context, PurchaseActivity.class);
                intent.putExtra("SKU", audioID);
                context.startActivity(intent);

            });
            alert.create().show();

            return false;
        }
        return true;
    }

    public boolean checkStudyAllowed(Context context, BiblePosition bp, String sRequestUrl) {
        return checkStudyAllowed(context, bp, sRequestUrl, false);
    }

    /**
     * Asks the manager found through manager() rather than this instance. The positive button
     * reads the current Bible when it is clicked and passes the position, the note URL and the
     * related material id to PurchaseActivity. With bSuppressAlert set, the result is the same but
     * no dialog appears.
     */
    public boolean checkStudyAllowed(Context context, final BiblePosition bp, final String sRequestUrl, boolean bSuppressAlert) {
        BillingManager mgr = BillingManager.manager();

        if (!mgr.canDisplayStudyText(bp)) {
            if (!bSuppressAlert) {
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle(context.getString(R.string.purchase_study_bible_purchase_required_prompt_title));

                alert.setMessage(context.getString(R.string.purchase_study_notes_prompt_message));

                alert.setNegativeButton(context.getString(R.string.cancel), (dialog, which) -> {

                });

                alert.setPositiveButton(context.getString(R.string.view_price_string), (dialog, whichButton) -> {
                    Bible bible = Managers.get(Library.class).getCurrentBible();
                    Intent intent = new Intent(context, PurchaseActivity.class);
                    intent.putExtra("biblePosition", bp);
                    intent.putExtra("noteURL", sRequestUrl);
                    intent.putExtra("SKU", bible.getRelatedMaterialId());
                    context.startActivity(intent);

                });
                alert.create().show();
            }
            return false;
        }
        return true;
    }

    /**
     * Study text is allowed when the Bible has no related material or that material is owned.
     * Otherwise a null position is refused, a position in a known book is allowed only if it is
     * free, and a position that resolves to no book is allowed.
     */
    public boolean canDisplayStudyText(BiblePosition bp) {
        Bible bible = Managers.get(Library.class).getCurrentBible();

        if (TextUtils.isEmpty(bible.getRelatedMaterialId()) || isOwned(bible.getRelatedMaterialId())) {
            return true; // no study text, or study text owned
        }
        if (bp == null)
            return false;

        if (bible.getBook(bp) != null) {
            return isFree(bp);
        }
        return true;
    }

    /**
     * Dispatches on the three local broadcast actions registered in initialize. Foregrounding runs
     * the throttled subscription check. Logout clears licenses that did not come from the store
     * and re-requests device items. Login restores purchases without toasts and renews rental
     * licenses.
     */
    private class LocalBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "enteredForeground":
                    subscriptionCheck();
                    break;

                case "UserloggedOutNotification":
                    getLogger().info("user logout");
                    clearNonAppStorePurchases();

                    // clear any rental licenses until user logs back in
                    Managers.get(Library.class).clearLicenses();

                    // disassociate device app products from user
                    LoginManager.manager().getRegisteredDeviceAppItems(null);

                    break;

                case "UserloggedInNotification":
                    getLogger().info("user login");
                    restorePurchases(false);

                    // renew any rental licenses
                    Managers.get(Library.class).updateLicenseInfo(null);

                    break;

            }
        }
    }

    /**
     * Receives every callback from the store created in getStore, and routes the results into the
     * shared product map and the purchase setters.
     */
    private class StoreEventSync extends BaseStore.StoreEvents {
        @Override
        public void onProductPurchased(Product product, String productSku) {
            getLogger().info("Product purchased : " + productSku);

            Product item = getItem(productSku);

            if (item == null) {
                item = registerProduct(product);
            }

            item.setBoughtFromAppStore(true);
            item.setReceipt(product.getReceipt());
            item.setSubscription(product.isSubscription());
            item.setRented(product.isRented());
            item.setRentalDateMS(product.getRentalDateMS());
            item.setRentalStartedMS(product.getRentalStartedMS());

            AnalyticsTracker.Tracker().sendEventWithCategory("store", "purchase", product.getName(), 0L);

            if (item.isSubscription()) {
                savePurchaseInfo(item);
                validateReceipt(false, true, item);
            }
            else {
                boolean bRental = item.getRentalSku() != null && item.getRentalSku().equalsIgnoreCase(productSku);

                if (bRental) {
                    setProductPurchased(item.getRentalSku(), item.getReceipt(), item.getDownloadToken(), true);
                }
                else if (item.getPurchaseSku() != null && item.getPurchaseSku().equalsIgnoreCase(productSku)) {
                    setProductPurchased(item.getPurchaseSku(), item.getReceipt(), item.getDownloadToken(), true);
                }
            }
        }

        @Override
        public void onProductRestored(String productSku, String receipt, boolean bIsSubscription) {
            getLogger().info("Product restored : " + productSku);
            Product item = getItem(productSku);
            if (item != null) {
                item.setBoughtFromAppStore(true);
                item.setReceipt(receipt);
                item.setSubscription(bIsSubscription);

                AnalyticsTracker.Tracker().sendEventWithCategory("store", "restore", item.getName(), 0L);

                if (item.isSubscription()) {
                    savePurchaseInfo(item);
                    validateReceipt(true, true, item);
                }
                else {
                    setProductRestored(productSku, receipt, "", true);
                }
            }
        }

        @Override
        public void onProductRestoreStarted(boolean bShowToast) {
            getLogger().info("onProductRestoreStarted");

            displayToast(BibleApplication.getContext().getString(R.string.restoring_purchases_toast));
        }

        @Override
        public void onRestoreFinished() {
            getLogger().info("Restore finished");

            _restoreAppStoreCompleted = true;
            notifyPurchasesRestored();
        }

        @Override
        public void onPurchaseCanceled(Product product, String errorMessage) {
            if (product != null)
                getLogger().info("Purchase canceled :" + product.getId() + " : " + errorMessage);

        }

        @Override
        public void onPurchaseError(Product product, String errorMessage) {
            if (product != null)
                getLogger().info("Purchase error :" + product.getId() + " : " + errorMessage);

        }

        @Override
        public void onStoreInitialized() {
            getLogger().info("Store initialized");

        }

        @Override
        public void onStoreError(String errorMessage) {
            getLogger().info("Store error" + errorMessage);

        }

        @Override
        public Product onGetProductFromSku(String productSku) {
            return getItem(productSku);
        }

        @Override
        public void onProductPricesReceived(Map<String, Map<String, String>> pricesHash) {
            _bPricesLoaded = true;

            for (Entry<String, Map<String, String>> prices : pricesHash.entrySet()) {
                String sku = prices.getKey();
                Product product = getItem(sku);
                if (product != null) {
                    boolean bEdited = false;
                    Map<String, String> details = prices.getValue();
                    if (!TextUtils.isEmpty(product.getPurchaseSku()) && product.getPurchaseSku().equalsIgnoreCase(sku))
                        product.setPurchasePrice(details.get("price"));
                    if (!TextUtils.isEmpty(product.getRentalSku()) && product.getRentalSku().equalsIgnoreCase(sku)) {
                        product.setRentalPrice(details.get("price"));
                    }
                    if (product.getName() == null || product.getName().length() == 0) {
                        product.setName(details.get("title"));
                        bEdited = true;
                    }
                    if (product.getDescription() == null || product.getDescription().length() == 0) {
                        product.setDescription(details.get("description"));
                        bEdited = true;
                    }
                    String itemType = details.get("type");
                    product.setSubscription(itemType.equalsIgnoreCase("subs") || itemType.equalsIgnoreCase("subscription"));

                    if (bEdited) {
                        savePurchaseInfo(product);
                    }
                }
                else {
                    getLogger().error("Received price for unknown product :" + prices.getKey());
                }
            }

            // only notify if any prices were received
            if (pricesHash.size() > 0)
                getNotifier().notifyPricesUpdated();
        }
    }

    /**
     * Only subscriptions are validated. With bPerformWhileSubscriptionValid false, validation runs
     * only for subscriptions that have already expired; the expiry check uses this mode. The
     * server reply names the item and its new expiry. A lapsed item loses ownership, and a current
     * one is granted with bRestoring deciding between the restored and purchased paths.
     */
    private void validateReceipt(final boolean bRestoring, final boolean bPerformWhileSubscriptionValid, final Product itemToValidate) {

        if (itemToValidate.isSubscription()) {
            if (bPerformWhileSubscriptionValid || itemToValidate.isExpired()) {

                getLogger().info("validating receipt");
                LoginManager mgr = LoginManager.manager();
                if (mgr != null) {
                    mgr.validateReceipt(itemToValidate, new CallbackUIWithResult<JSONObject>() {
                        @Override
                        public void onSuccess(JSONObject responseType) {
                            getLogger().info(String.format("Receipt validated: %s", responseType.toString()));
                            Product item = getItem(responseType.optString("itemId"));
                            if (item != null) {
                                item.setExpirationMS(responseType.optLong("expirationDateMS"));
                                if (item.isExpired()) {
                                    item.setOwned(false);
                                    savePurchaseInfo(item);
                                }
                                else
                                    setProductPurchased(item, bRestoring, true);
                            }
                            else {
                                getLogger().warn(String.format("Unknown item: %s", responseType.toString()));
                            }
                        }

                        @Override
                        public void onError(int responseCode, String responseMessage) {
                            getLogger().info(String.format(Locale.US, "Error validating receipt: %d : %s", responseCode, responseMessage));
                        }
                    });
                }
            }
        }
    }

    /**
     * Each subscription in the server list is added through addSubscription. A malformed entry is
     * printed and skipped. Any entries at all trigger a forced price refresh, so free products are
     * priced too. Errors from the list request are ignored.
     */
    private void retrieveAvailableContent() {
        getLogger().info("checking for subscription content");
        LoginManager mgr = LoginManager.manager();
        if (mgr != null) {
            mgr.getAvailableSubscriptionsList(new CallbackWithResult<JSONArray>() {
                @Override
                public void onSuccess(JSONArray responseType) {

                    int count = 0;
                    if (responseType != null) {
                        count = responseType.length();
                        for (int index = 0; index < count; index++) {
                            try {
                                JSONObject subscription = responseType.getJSONObject(index);
                                addSubscription(subscription);

                            }
                            catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        if (count > 0)
                            refreshPrices(true);
                    }
                }

                @Override
                public void onError(int responseCode, String responseMessage) {

                }
            });
        }
    }

    /**
     * Maps each subscription id to its included SKUs joined with ';'. These survive restarts, so
     * checkForExpiredSubscriptions can rebuild subscriptions without a new list fetch.
     */
    private SharedPreferences getAvailableSubscriptions() {
        return BibleApplication.getContext().getSharedPreferences("availableSubscriptions", Context.MODE_PRIVATE);
    }

    /**
     * getJSONArray throws when "includedItems" is missing, which skips the whole subscription
     * through the catch. Example: ["a","b","c"] is stored as "a;b;c". The product is marked as a
     * subscription, saved and then registered, and registering loads its stored purchase info and
     * caches it under its id and purchase SKU.
     */
    private void addSubscription(JSONObject subscription) {
        try {
            String subscriptionId = subscription.getString("subscriptionId");
            getLogger().info("Available Subscription:" + subscriptionId);

            boolean showOnBuyPage = subscription.optBoolean("showOnBuyPage", false);

            JSONArray includedItems = subscription.getJSONArray("includedItems");
            List<String> included = null;
            StringBuilder sb = new StringBuilder();
            if (includedItems != null) {
                included = new ArrayList<>();
                int count = includedItems.length();
                for (int i = 0; i < count; i++) {
                    String sku = includedItems.getString(i);
                    included.add(sku);
                    sb.append(sku);
                    if (i + 1 < count)
                        sb.append(';');
                }
            }

            // remember included items per subscription, separated by ';'
            getAvailableSubscriptions().edit().putString(subscriptionId, sb.toString()).apply();

            Product product = getItem(subscriptionId);
            if (product == null) {
                product = new Product();
                product.setId(subscriptionId);
                product.setPurchaseSku(subscriptionId);
            }
            product.setSubscription(true);
            product.setIncludedItems(included);
            product.setShowInBiblePurchaseActivity(showOnBuyPage);
            savePurchaseInfo(product);
            bSubscriptionContentAvailable = true;
            registerProduct(product);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds every stored subscription from the preferences. Splitting "a;b" gives [a, b], and
     * an empty stored value gives one empty SKU. An expired subscription loses ownership and is
     * revalidated in restore mode. refreshPrices(false) runs once per subscription and contacts
     * the store only for SKUs that still lack a price.
     */
    private void checkForExpiredSubscriptions() {
        getLogger().info("checking for expired subscriptions");
        for (String sku : getAvailableSubscriptions().getAll().keySet()) {
            List<String> included = new ArrayList<>();
            included.addAll(Arrays.asList(getAvailableSubscriptions().getString(sku, "").split(";")));

            Product product = getItem(sku);
            if (product == null) {
                product = new Product();
                product.setId(sku);
            }
            product.setPurchaseSku(sku);
            product.setSubscription(true);
            product.setIncludedItems(included);
            registerProduct(product);
            bSubscriptionContentAvailable = true;

            registerProduct(product);

            if (product.isExpired()) {

                product.setOwned(false);
                validateReceipt(true, false, product);
            }
            refreshPrices(false);
        }
    }

    /**
     * Fetches the subscription list at most once every 3 hours (10,800,000 ms) and checks expiries
     * at most once every 6 hours (21,600,000 ms). The list timestamp is set before the fetch, so a
     * failed fetch still waits 3 hours before the next try. The expiry timestamp is set after the
     * check. Example: with the last fetch at 0 and now at 10,800,001, the list is fetched again.
     */
    private void subscriptionCheck() {
        long now = System.currentTimeMillis();

        if (now - (1000 * 3 * 60 * 60) > lastListRetrieval) {
            lastListRetrieval = now;
            retrieveAvailableContent();
        }

        if (now - (1000 * 6 * 60 * 60) > lastExpirationCheck) {
            checkForExpiredSubscriptions();
            lastExpirationCheck = now;
        }
    }

    @Override
    public void doUpdate() {
    }

    /**
     * Base class for listeners of billing events. Each callback does nothing by default, so
     * subclasses override only the events they care about.
     */
    public abstract static class BillingManagerEventSync extends EventSync {
        public static final String BILLING_PRODUCT_SKU         = "BillingProductSku";
        public static final String BILLING_PRODUCT_FIELD       = "BillingProductField";
        public static final String BILLING_PRODUCT_PURCHASED   = "BillingProductPurchasedNotification";
        public static final String BILLING_PRODUCT_RESTORED    = "BillingProductRestoredNotification";
        public static final String BILLING_ALL_PRODUCTS_RESTORED = "BillingAllProductsRestoredNotification";
        public static final String BILLING_PRICES_UPDATED      = "BillingPricesUpdated";
        public static final String BILLING_PURCHASES_RESET     = "BillingPurchasesReset";

        public void onProductPurchased(Product product, String sku){}
        public void onProductRestored(Product product, String sku){}
        public void onAllProductsRestored(){}
        public void onPricesUpdated(){}
        public void onPurchasesReset() {}
    }
}
