package com.jalrafen.audiobible.data.billing;

import com.jalrafen.audiobible.util.FileUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The purchasable packages bundled with the app, read from the asset "packages.json":
 * <pre>
 * { "packages": [ { "id": "...", "store_id": "...", "name": "...", "description": "...",
 *                   "includedItems": ["sku", ...], "hideIfAnyOwnedItems": ["sku", ...],
 *                   "showIfAnyOwned": ["sku", ...] } ] }
 * </pre>
 * A package without "store_id" is sold under its id.
 */
public class PackageData {

    private static final String PACKAGE_DATA_PATH = "/android_asset/packages.json";

    private final Logger _logger = LoggerFactory.getLogger(PackageData.class);

    private final List<Package> _packages = new ArrayList<>();

    public static class Package {
        public String id;
        public String store_id;
        public String name;
        public String description;
        public List<String> includedItems;
        public List<String> hideIfAnyOwnedItems;
        public List<String> showIfAnyOwned;
    }

    /**
     * Reads the bundled package list, replacing anything loaded before. Returns false when it is
     * missing or unreadable, leaving no packages; bLogErrors decides whether that is logged as an
     * error (true) or only noted.
     */
    public boolean load(boolean bLogErrors) {
        _packages.clear();
        try {
            String text = FileUtils.read(PACKAGE_DATA_PATH);
            // A missing asset reads as null. It is swapped for empty text, so the failure is a
            // JSON parse error handled by the catch below.
            JSONArray packages = new JSONObject(text != null ? text : "").getJSONArray("packages");
            for (int i = 0; i < packages.length(); i++) {
                JSONObject json = packages.getJSONObject(i);
                Package pkg = new Package();
                // id is required. A package without it makes getString throw and fails the whole
                // load.
                pkg.id = json.getString("id");
                // store_id and name fall back to the id, and description falls back to empty text.
                pkg.store_id = json.optString("store_id", pkg.id);
                pkg.name = json.optString("name", pkg.id);
                pkg.description = json.optString("description", "");
                // Absent lists become empty lists, never null, so callers can iterate without
                // checks.
                pkg.includedItems = toList(json.optJSONArray("includedItems"));
                pkg.hideIfAnyOwnedItems = toList(json.optJSONArray("hideIfAnyOwnedItems"));
                pkg.showIfAnyOwned = toList(json.optJSONArray("showIfAnyOwned"));
                _packages.add(pkg);
            }
            return true;
        }
        catch (Exception e) {
            // Packages parsed before the failing entry are dropped as well, so the list is either
            // complete or empty.
            _packages.clear();
            if (bLogErrors) {
                _logger.error("Unable to load package data.", e);
            }
            else {
                _logger.info("No package data: " + e.getMessage());
            }
            return false;
        }
    }

    public List<Package> getPackages() {
        // This is the live list, not a copy. The next load clears and refills it.
        return _packages;
    }

    /**
     * The store id of the package with the given id (ignoring case), or null if there is none.
     */
    public String getStoreIDFromPackageID(String packageID) {
        for (Package pkg : _packages) {
            // If two ids differ only in case, the first one listed wins.
            if (pkg.id.equalsIgnoreCase(packageID)) {
                return pkg.store_id;
            }
        }
        return null;
    }

    private static List<String> toList(JSONArray array) throws JSONException {
        List<String> list = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
        }
        return list;
    }
}
