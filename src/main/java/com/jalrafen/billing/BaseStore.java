/*
 * Abstract base for an in-app billing backend, kept as a process-wide singleton: each constructed
 * store replaces the static instance returned by getStore, and createStore builds a subclass by
 * class name through reflection. A single StoreEvents listener receives outcomes. The notify
 * methods post each event to the main thread so the listener runs on the UI thread, while
 * getProductFromSku asks the listener synchronously. continueWithRestore records in default shared
 * preferences whether the one-time initial restore has been handed out, and subclasses supply
 * initialize, price refresh, restore, purchase and stop.
 */
package com.jalrafen.billing;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseStore {

    private static Logger _logger = LoggerFactory.getLogger("App Store");
    public Logger getLogger() { return _logger; }

    private boolean _bEnabled;
    public boolean isEnabled() { return _bEnabled; }
    public void setEnabled(boolean bEnabled) {this._bEnabled = bEnabled; }

    /**
     * Set by the constructor, so the most recently created store wins; it stays null until some
     * store is constructed.
     */
    private static BaseStore _instance;
    public static BaseStore getStore() { return _instance;};

    private StoreEvents _eventSync;

    private Context _context;
    public void setContext(Context context) { this._context = context; }
    public Context getContext() { return _context; }

    private String _publicKey = "";
    /**
     * A null key is stored as an empty string, so getStoreKey never returns null.
     */
    public void setStoreKey(String key) {
        _publicKey = "";

        if(key != null)
            this._publicKey = key;
    }
    public String getStoreKey() { return _publicKey; }

    private String _appID = "";
    public void setAppID(String appID){this._appID = appID;}
    public String getAppID(){return _appID;}

    public abstract String getStoreName();

    protected BaseStore() {
        _instance = this;
    }

    /**
     * Needs a BaseStore subclass with an accessible no-argument constructor. Any failure, such as
     * an unknown class, a throwing constructor or a failed cast, is logged and yields null, so
     * callers must check the result.
     */
    public static BaseStore createStore(String storeClassName) {
        BaseStore newStore = null;

        try {
            newStore = (BaseStore)Class.forName(storeClassName).newInstance();
        } catch (Exception e) {
            _logger.error("createStore", e.getLocalizedMessage());
        }

        return newStore;
    }
    /**
     * Returns true only the first time it runs against this app's default preferences. It marks
     * the flag at once, before any restore has run, and later calls return false. An exception
     * before the flag is read, such as a null context, also gives false.
     */
    protected boolean continueWithRestore() {
        boolean bPerformRestore = false;
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
            String sKey = "app_store_initial_restore_performed_check";
            boolean bIsPerformed = prefs.getBoolean(sKey, false);

            // if it was not performed then set it as performed and continue with the restore.
            // other wise we won't perform the initial restore request since it was previously done.
            if (!bIsPerformed) {
                bPerformRestore = true;
                prefs.edit().putBoolean(sKey, true).apply();
                getLogger().info("initial restore requested");
            }

            return bPerformRestore;
        } catch (Exception ex) {
            getLogger().error("continueWithRestore", ex);
        }

        return bPerformRestore;
    }

    /**
     * Every callback has an empty default, so a listener overrides only the events it needs;
     * onGetProductFromSku defaults to null.
     */
    public abstract static class StoreEvents {
        public void onProductRestoreStarted(boolean bForcedInitRequested){};
        public void onProductRestored(String productID, String receipt, boolean isSubscription){};
        public void onProductPurchased(Product product, String receipt){};
        public void onPurchaseError(Product product, String error){};
        public void onStoreError(String error){};
        public void onPurchaseCanceled(Product product, String error){};
        public void onStoreInitialized(){};
        public void onProductPricesReceived(Map<String, Map<String, String>> prices){};
        public void onRestoreFinished(){};

        public Product onGetProductFromSku(String sku){return null;};
    }

    /**
     * Each notify method does nothing when no listener is set, so events are dropped rather than
     * queued. The Runnable reads _eventSync only when it runs, so a listener swapped in after
     * posting receives the event.
     */
    public void notifyProductPurchase(final Product product, final String receipt) {
        if(_eventSync != null) {
            // A Handler on the main looper lets billing code on any thread deliver the event on
            // the UI thread, after the current main-thread message finishes.
            Handler h = new Handler(Looper.getMainLooper());
            h.post(new Runnable() {
                @Override
                public void run() {
                    _eventSync.onProductPurchased(product, receipt);
                }
            });
        }
    }

    public void notifyProductRestored(final String productId, final String receipt, final boolean isSubscription) {
        if(_eventSync != null) {
            Handler h = new Handler(Looper.getMainLooper());
            h.post(new Runnable() {
                @Override
                public void run() {
                    _eventSync.onProductRestored(productId, receipt, isSubscription);
                }
            });
        }
    }

    public void notifyProductRestoreStarted(final boolean bForcedInitRequested) {
        if(_eventSync != null) {
            Handler h = new Handler(Looper.getMainLooper());
            h.post(new Runnable() {
                @Override
                public void run() {
                    _eventSync.onProductRestoreStarted(bForcedInitRequested);
                }
            });
        }
    }

    public void notifyProductCanceled(final Product product, final String error) {
        if(_eventSync != null) {
            Handler h = new Handler(Looper.getMainLooper());
            h.post(new Runnable() {
                @Override
                public void run() {
                    _eventSync.onPurchaseCanceled(product, error);
                }
            });
        }
    }

    public void notifyProductError(final Product product, final String error) {
        if(_eventSync != null) {
            Handler h = new Handler(Looper.getMainLooper());
            h.post(new Runnable() {
                @Override
                public void run() {
                    _eventSync.onPurchaseError(product, error);
                }
            });
        }
    }

    public void notifyStoreInitialized() {
        if(_eventSync != null) {
            Handler h = new Handler(Looper.getMainLooper());
            h.post(new Runnable() {
                @Override
                public void run() {
                    _eventSync.onStoreInitialized();
                }
            });
        }
    }

    public void notifyStoreError(final String error) {
        if(_eventSync != null) {
            Handler h = new Handler(Looper.getMainLooper());
            h.post(new Runnable() {
                @Override
                public void run() {
                    _eventSync.onStoreError(error);
                }
            });
        }
    }

    public void notifyPricesReceived(final Map<String, Map<String, String>> prices) {
        if(_eventSync != null) {
            Handler h = new Handler(Looper.getMainLooper());
            h.post(new Runnable() {
                @Override
                public void run() {
                    _eventSync.onProductPricesReceived(prices);
                }
            });

        }
    }

    public void notifyRestoreFinished() {
        if(_eventSync != null) {
            Handler h = new Handler(Looper.getMainLooper());
            h.post(new Runnable() {
                @Override
                public void run() {
                    _eventSync.onRestoreFinished();
                }
            });
        }
    }

    public void setEventSync(StoreEvents evnts) {this._eventSync = evnts;}

    /**
     * Unlike the notify methods, this calls the listener directly on the caller's thread and
     * returns its answer; with no listener it returns null.
     */
    public Product getProductFromSku(String sku) {
        if(_eventSync != null)
            return _eventSync.onGetProductFromSku(sku);

        return null;
    }

    public abstract void initialize();
    public abstract void refreshPrices(List<String> productSkusList, boolean bInsert);
    public abstract void restoreTransactions(boolean bForcedInitRequested);
    public abstract void requestPurchase(Product product, String productSku, Context fromActivity);
    public abstract void stop();
}
