/*
 * Stores and reloads each product's purchase state in a local SQLite table, one row per product
 * id. The database opens lazily through load, which both public methods call first, so callers
 * need no setup step. getPurchaseInfo copies a stored row into a Product, and updatePurchaseInfo
 * writes a Product's state back, replacing the row. Booleans are kept as 0/1 integers and times as
 * long milliseconds. Every public method is synchronized on the instance, so reads and writes use
 * the one open connection one at a time.
 */
package com.jalrafen.audiobible.data.billing;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.billing.Product;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the purchase state of each product (owned, rented, receipts, rental and subscription
 * times) in the app database "products.db", one row per product id, so it survives restarts.
 */
public class ProductDatabase {

    private static final String DATABASE_NAME = "products.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade instead of onCreate on devices that
     * already have the file.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE = "purchases";
    private static final String ID = "id";
    private static final String OWNED = "owned";
    private static final String RENTED = "rented";
    private static final String RECEIPT = "receipt";
    private static final String DOWNLOAD_TOKEN = "download_token";
    private static final String BOUGHT_FROM_APP_STORE = "bought_from_app_store";
    private static final String INCLUDED_WITH_APP = "included_with_app";
    private static final String DEVICE_APP_PRODUCT = "device_app_product";
    private static final String SUBSCRIPTION = "subscription";
    private static final String EXPIRATION_MS = "expiration_ms";
    private static final String RENTAL_DATE_MS = "rental_date_ms";
    private static final String RENTAL_STARTED_MS = "rental_started_ms";
    private static final String RENTAL_PERIOD_DAYS = "rental_period_days";
    private static final String RENTAL_WATCH_PERIOD_HOURS = "rental_watch_period_hours";

    /**
     * Only receipt and download token may be NULL; every other column needs a value on each
     * insert, and updatePurchaseInfo supplies all of them.
     */
    private static final String CREATE_SQL = "CREATE TABLE IF NOT EXISTS " + TABLE + " (" +
            ID + " TEXT PRIMARY KEY NOT NULL, " +
            OWNED + " INTEGER NOT NULL, " +
            RENTED + " INTEGER NOT NULL, " +
            RECEIPT + " TEXT, " +
            DOWNLOAD_TOKEN + " TEXT, " +
            BOUGHT_FROM_APP_STORE + " INTEGER NOT NULL, " +
            INCLUDED_WITH_APP + " INTEGER NOT NULL, " +
            DEVICE_APP_PRODUCT + " INTEGER NOT NULL, " +
            SUBSCRIPTION + " INTEGER NOT NULL, " +
            EXPIRATION_MS + " INTEGER NOT NULL, " +
            RENTAL_DATE_MS + " INTEGER NOT NULL, " +
            RENTAL_STARTED_MS + " INTEGER NOT NULL, " +
            RENTAL_PERIOD_DAYS + " INTEGER NOT NULL, " +
            RENTAL_WATCH_PERIOD_HOURS + " INTEGER NOT NULL)";

    private final Logger _logger = LoggerFactory.getLogger(ProductDatabase.class);

    /**
     * Null until the first load; once set, it stays open for the life of this object.
     */
    private SQLiteDatabase _database;

    private static class Helper extends SQLiteOpenHelper {
        Helper() {
            super(BibleApplication.getContext(), DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs only when the database file is first created, from getWritableDatabase.
            db.execSQL(CREATE_SQL);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /**
     * Opens (and on first use creates) the database.
     */
    public synchronized void load() {
        if (_database == null) {
            // Creates the file and the table on first use; if opening throws, the exception goes
            // to the caller and _database stays null, so the next call tries again.
            _database = new Helper().getWritableDatabase();
        }
    }

    /**
     * Copies the stored purchase state into product; a product with no stored row is left as it is.
     */
    public synchronized void getPurchaseInfo(Product product) {
        load();
        // The id is the primary key, so the query finds at most one row; try-with-resources closes
        // the cursor even when reading fails.
        try (Cursor cursor = _database.query(TABLE, null, ID + " = ?", new String[]{product.getId()}, null, null, null)) {
            // With no row, for example for a product never bought, every field of product keeps
            // the value it already had.
            if (cursor.moveToFirst()) {
                product.setOwned(getInt(cursor, OWNED) != 0);
                product.setRented(getInt(cursor, RENTED) != 0);
                product.setReceipt(getString(cursor, RECEIPT));
                product.setDownloadToken(getString(cursor, DOWNLOAD_TOKEN));
                product.setBoughtFromAppStore(getInt(cursor, BOUGHT_FROM_APP_STORE) != 0);
                product.setIncludedWithApp(getInt(cursor, INCLUDED_WITH_APP) != 0);
                product.setDeviceAppProduct(getInt(cursor, DEVICE_APP_PRODUCT) != 0);
                product.setSubscription(getInt(cursor, SUBSCRIPTION) != 0);
                product.setExpirationMS(getLong(cursor, EXPIRATION_MS));
                product.setRentalDateMS(getLong(cursor, RENTAL_DATE_MS));
                product.setRentalStartedMS(getLong(cursor, RENTAL_STARTED_MS));
                product.setRentalPeriodDays(getInt(cursor, RENTAL_PERIOD_DAYS));
                product.setRentalWatchPeriodHours(getInt(cursor, RENTAL_WATCH_PERIOD_HOURS));
            }
        }
        catch (Exception e) {
            // Failures are logged, not thrown; setters that ran before the error keep their new
            // values.
            _logger.error("Unable to read purchase info for " + product.getId(), e);
        }
    }

    /**
     * Stores the product's current purchase state, replacing any earlier row for its id.
     */
    public synchronized void updatePurchaseInfo(Product product) {
        load();
        ContentValues values = new ContentValues();
        values.put(ID, product.getId());
        values.put(OWNED, product.isOwned() ? 1 : 0);
        values.put(RENTED, product.isRented() ? 1 : 0);
        // A null receipt or token is stored as NULL, and getString later reads it back as an empty
        // string.
        values.put(RECEIPT, product.getReceipt());
        values.put(DOWNLOAD_TOKEN, product.getDownloadToken());
        values.put(BOUGHT_FROM_APP_STORE, product.wasBoughtFromAppStore() ? 1 : 0);
        values.put(INCLUDED_WITH_APP, product.isIncludedWithApp() ? 1 : 0);
        values.put(DEVICE_APP_PRODUCT, product.isDeviceAppProduct() ? 1 : 0);
        values.put(SUBSCRIPTION, product.isSubscription() ? 1 : 0);
        values.put(EXPIRATION_MS, product.getExpirationMS());
        values.put(RENTAL_DATE_MS, product.getRentalDateMS());
        values.put(RENTAL_STARTED_MS, product.getRentalStartedMS());
        values.put(RENTAL_PERIOD_DAYS, product.getRentalPeriodDays());
        values.put(RENTAL_WATCH_PERIOD_HOURS, product.getRentalWatchPeriodHours());
        // CONFLICT_REPLACE removes any row with the same id before inserting, so this one call
        // both adds and updates; a result of -1 means the row was not written.
        if (_database.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE) == -1) {
            _logger.error("Unable to save purchase info for " + product.getId());
        }
    }

    private static int getInt(Cursor cursor, String column) {
        // getColumnIndexOrThrow throws IllegalArgumentException for an unknown column, which
        // getPurchaseInfo catches and logs.
        return cursor.getInt(cursor.getColumnIndexOrThrow(column));
    }

    private static long getLong(Cursor cursor, String column) {
        return cursor.getLong(cursor.getColumnIndexOrThrow(column));
    }

    private static String getString(Cursor cursor, String column) {
        String value = cursor.getString(cursor.getColumnIndexOrThrow(column));
        return value != null ? value : "";
    }
}
