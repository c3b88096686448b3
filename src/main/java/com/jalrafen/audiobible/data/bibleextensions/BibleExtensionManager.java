/*
 * Keeps a local database of Bible extension content in step with the server's content list, and
 * answers lookups by Bible position. After initialize registers a receiver, postInitialize and
 * each later "enteredForeground" broadcast run checkForNewContent. That check fetches the list and
 * downloads each item whose version differs from the stored package version. Each download's XML
 * becomes one package record plus item records. Package SKUs are then registered with billing,
 * which also happens on error, and listeners are notified on success. The database is built lazily
 * and shared by every query. Clicks are routed by subtype and type to web, audio or video screens,
 * or to a purchase prompt.
 */
package com.jalrafen.audiobible.data.bibleextensions;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.activity.MediaPlayerActivity;
import com.jalrafen.audiobible.activity.WebActivity;
import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.data.parser.item.MediaItem;
import com.jalrafen.audiobible.data.resources.ResourceManager;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.manager.IManager;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.util.EventSync;
import com.jalrafen.audiobible.util.FileUtils;
import com.jalrafen.billing.Product;
import com.jalrafen.fscommon.AppContent.AppContentItem;
import com.jalrafen.resourcelib.ExternalResource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class BibleExtensionManager extends ManagerHelper<BibleExtensionNotifier> implements IManager{
    /**
     * Listener base for extension updates. The default callback is empty, so subclasses override
     * only what they need. BIBLE_EXTENSIONS_UPDATED doubles as the local broadcast action the
     * notifier sends.
     */
    public abstract static class BibleExtensionEventSync extends EventSync{
        public static final String BIBLE_EXTENSIONS_UPDATED = "bibleExtensionsUpdated";

        public void onBibleExtensionUpdated(){};
    }

    // Registers the bible extension app content type with the factory
    static {
        // The same type string is used in checkForNewContent to request the list, so both must
        // match for fetched items to come back as BibleExtensionAppContentItem.
        AppContentItem.AppContentFactory.registerClass(BibleExtensionAppContentItem.class, "application/fs.bibleext");
    }

    public static BibleExtensionManager manager(){
        return Managers.get(BibleExtensionManager.class);
    }

    /**
     * Only reached through getDatabase, which creates and loads it on first use.
     */
    private BibleExtensionsDatabase _extensionsDatabase;

    private boolean _bInitialized = false;
    /**
     * Set when a check starts and cleared in the finally block of both callbacks. Foreground
     * events that arrive while a check is running are therefore dropped rather than starting a
     * second request.
     */
    private boolean _bCheckingForNewContent = false;

    private LocalBroadcastReceiver _localBroadcastReceiver;

    @Override
    protected BibleExtensionNotifier createNotifier(){
        return new BibleExtensionNotifier();
    }

    @Override
    public void initialize(){
        // Repeat calls do nothing, so the foreground receiver is registered at most once per
        // initialized state.
        if (!isInitialized()) {
            getLogger().info("Initializing");

            _localBroadcastReceiver = new LocalBroadcastReceiver();
            // shutdown unregisters this receiver.
            LocalBroadcastManager
                    .getInstance(BibleApplication.getContext())
                    .registerReceiver(_localBroadcastReceiver, new IntentFilter("enteredForeground"));

            _bInitialized = true;
        }
    }

    /**
     * Synchronized so that background work and UI queries reaching this at the same time cannot
     * each build and load their own database. load runs once, on the first access.
     */
    private synchronized BibleExtensionsDatabase getDatabase(){
        if (_extensionsDatabase == null) {
            _extensionsDatabase = new BibleExtensionsDatabase();
            _extensionsDatabase.load();
        }
        return _extensionsDatabase;
    }

    /**
     * Synchronized together with the flag test, so only one caller can start a check. The list
     * request is handed to doWork, and the callbacks below decide how each returned item is
     * handled.
     */
    private synchronized void checkForNewContent(){
        if (!_bCheckingForNewContent){
            _bCheckingForNewContent = true;
            getLogger().info("checking for new extensions");
            doWork(()-> LoginManager.manager().getAppContentList("application/fs.bibleext", null, new CallbackWithResult<List<BibleExtensionAppContentItem>>() {
                @Override
                public void onSuccess(List<BibleExtensionAppContentItem> bibleExtensionAppContentItems) {
                    try {
                        for (BibleExtensionAppContentItem item : bibleExtensionAppContentItems) {
                            String sLocalVersion = getDatabase().getPackageVersion(item.getId());
                            // The version strings are compared case-insensitively. A null local
                            // version (never installed) or any different version, older or newer,
                            // leads to a reload. For example, stored "1.2" against server "1.3"
                            // calls loadExtension, while "1.3" against "1.3" is skipped.
                            if (sLocalVersion != null && sLocalVersion.equalsIgnoreCase(item.getVersionString())) {
                                getLogger().info(String.format("Extension package already installed: %s : version %s : %s", item.getName(), item.getVersionString(), item.getId()));
                                continue;
                            }
                            // loadExtension notifies listeners on its own after each package is
                            // imported, separately from the notification in the finally block.
                            loadExtension(item);
                        }
                    }
                    finally {
                        // Done in finally so that an exception from a database lookup still clears
                        // the flag, letting later foreground events check again.
                        _bCheckingForNewContent = false;

                        registerPurchasablePackages();
                        getNotifier().notifyBibleExtensionsUpdated();
                    }
                }

                @Override
                public void onError(int nErrorCode, String sResult) {
                    try {
                        getLogger().info("Error checking new content: " + sResult);
                    }
                    finally {
                        _bCheckingForNewContent = false;

                        // Billing registration still runs when the list can't be fetched, so
                        // packages already stored get their products. No update notification is
                        // sent on this path.
                        registerPurchasablePackages();
                    }
                }
            }), "extension check");
        }
    }

    /**
     * Fetches one content item, then imports its XML. An import first clears the package's old
     * records and then writes a package record and one record per Extension element.
     */
    private void loadExtension(final BibleExtensionAppContentItem ext){
        getLogger().info("Processing extension: " + ext.getName());

        LoginManager.manager().getAppContentItem(ext, new CallbackWithProgressAndResult<BibleExtensionAppContentItem>() {
            @Override
            public void onSuccess(BibleExtensionAppContentItem object) {
                String sExtFile = object.getLocalFile();
                // A null local file means there is nothing to import, and the item is skipped
                // without logging.
                if (sExtFile != null) {
                    if (sExtFile.toLowerCase().endsWith(".zip")){
                        // unzip the returned file to a temp file
                        try
                        {
                            // The zip is extracted to a temp file, the zip is deleted, and
                            // sExtFile is repointed so the rest of the method parses the extracted
                            // XML. If extraction throws, sExtFile still names the zip. Parsing it
                            // then fails, the error is logged below, and the zip is deleted after
                            // that.
                            File file = File.createTempFile(Integer.toString(sExtFile.hashCode()), ".tmp");
                            FileUtils.extractFile(0, sExtFile, file.getAbsolutePath());
                            new File(sExtFile).delete();
                            sExtFile = file.getAbsolutePath();
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                    }

                    File extFile = new File(sExtFile);
                    // If the file is missing, nothing is imported and nothing is logged.
                    if (extFile.exists()){
                        try{
                            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                            dbFactory.setIgnoringElementContentWhitespace(true);
                            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                            Document doc = dBuilder.parse(extFile);

                            // normalize merges adjacent text nodes, so getTagValue reads each
                            // value as a whole.
                            doc.getDocumentElement().normalize();

                            Element eElement = doc.getDocumentElement();

                            // getTagValue searches every descendant of the root and takes the
                            // first match in document order. Package-level tags such as ID, Name
                            // and Description must therefore come before the same tags inside
                            // Extension elements, or the first item's value is taken.
                            String sPackageID = getTagValue("ID", eElement);

                            NodeList nodes = doc.getElementsByTagName("Extension");

                            int nodesLength = nodes.getLength();
                            if (nodesLength == 0) {
                                getLogger().info(String.format("Package %s doesn't have any items.  Deleting all associated records.", sPackageID));
                            } else {
                                getLogger().info("Processing " + sPackageID);
                            }

                            // clear existing records for this package before importing; the package record goes too when it has no items
                            deleteSourceRecords(sPackageID, nodesLength == 0);

                            if (nodesLength > 0){
                                String sPackageVersion = getTagValue("Version", eElement);
                                String sProductID = getTagValue("Sku", eElement);
                                // getTagValue returns an empty string rather than null for a
                                // missing tag, so an absent SkuOnBuyPage reads as false.
                                boolean showOnBuyPage = getTagValue("SkuOnBuyPage", eElement).equalsIgnoreCase("true");
                                String sCopyright = getTagValue("Copyright", eElement);
                                String sSourceDate = getTagValue("Timestamp", eElement);
                                String sImageUrl = getTagValue("Artwork", eElement);
                                String sExtensionSrc = getTagValue("Name", eElement);
                                String sDescription = getTagValue("Description", eElement);
                                String sType = getTagValue("Type", eElement);

                                // create and populate the package object
                                BibleExtensionPackage bep = new BibleExtensionPackage();
                                bep.set_version(sPackageVersion);
                                bep.set_packageID(sPackageID);
                                bep.set_name(sExtensionSrc);
                                bep.set_type(sType);
                                bep.set_description(sDescription);
                                bep.set_copyright(sCopyright);
                                bep.set_date(sSourceDate);
                                bep.set_imageUrl(sImageUrl);
                                bep.set_sku(sProductID);
                                bep.set_showOnBuyPage(showOnBuyPage);

                                // save the package record
                                getDatabase().updateBiblePackage(bep);

                                getLogger().info("\n**************\nBible extension package loaded: " + sExtFile + "\n\tversion: " + sPackageVersion + "\n\tproduct: " + sProductID + "\n\tid: " + sPackageID + "\n**************");

                                // import the extension items
                                for (int i = 0; i < nodes.getLength(); i++) {
                                    Node n = nodes.item(i);
                                    if (n.getNodeType() == Node.ELEMENT_NODE) {
                                        // From here getTagValue searches only inside this
                                        // Extension element, so item fields never pick up package
                                        // values. A tag missing from the item yields an empty
                                        // string.
                                        Element e = (Element) n;

                                        BibleExtension bibleExtension = new BibleExtension();
                                        bibleExtension.set_extensionSource(sExtensionSrc);
                                        bibleExtension.set_extensionSourceID(sPackageID);
                                        bibleExtension.set_title(getTagValue("Title", e));
                                        bibleExtension.set_description(getTagValue("Description", e));
                                        bibleExtension.set_author(getTagValue("Author", e));
                                        bibleExtension.set_copyright(getTagValue("Copyright", e));
                                        bibleExtension.set_bibleTranslation(getTagValue("BibleTranslation", e));
                                        bibleExtension.set_sourceDate(getTagValue("Date", e));

                                        String accessLevel = getTagValue("Sku", e);
                                        // Trace: "Free" or "free" leaves the item without a SKU;
                                        // "" takes the package SKU; "ABC" stays "ABC".
                                        if (!accessLevel.equalsIgnoreCase("free")) { //if not free, use the item sku, or the package sku when empty
                                            if (accessLevel.length() <= 0) {
                                                accessLevel = sProductID; //the package value
                                            }
                                            bibleExtension.set_sku(accessLevel);
                                        }

                                        bibleExtension.set_itemId(getTagValue("ID", e));
                                        bibleExtension.set_bibleLocations(getTagValue("BibleLinks", e));
                                        bibleExtension.set_mediaType(getTagValue("MediaType", e));
                                        bibleExtension.set_type(getTagValue("Type", e));
                                        bibleExtension.set_imageUrl(getTagValue("ImageUrl", e));
                                        bibleExtension.set_contentLink(getTagValue("ContentLink", e));
                                        // This fixed subtype marks package-imported records.
                                        // handleExtensionClicked uses it to choose between the
                                        // billing check and ResourceManager.
                                        bibleExtension.set_subType("BibleExtension");
                                        bibleExtension.set_tags(getTagValue("Tags", e));
                                        // Each item is written as it is parsed, so an exception
                                        // partway through leaves the earlier items stored.
                                        getDatabase().updateBibleExtension(bibleExtension);
                                    }
                                }

                                // Sent once per imported package, only when it had items.
                                getNotifier().notifyBibleExtensionsUpdated();
                            }
                        }
                        catch (Exception ex){
                            getLogger().error("Error processing extensions file: " + ext.getName(), ex);
                        }

                        // The downloaded or extracted file is deleted whether parsing succeeded or
                        // failed.
                        extFile.delete();
                    }
                }
            }

            @Override
            public void onError(int nErrorCode, String sResult) {
                getLogger().error("Error getting extensions from server: " + sResult);
            }

            @Override
            public void onStart(BibleExtensionAppContentItem object) {

            }

            @Override
            public void onProgress(BibleExtensionAppContentItem object, float percentComplete) {

            }
        });
    }



    /**
     * Returns the trimmed text of each child of the first matching descendant, joined with nothing
     * between them, or "" when there is no match. For example, "<Name> Foo </Name>" gives "Foo",
     * and "<Tags><T>a</T> <T>b</T></Tags>" gives "ab" because the whitespace node trims to "".
     */
    private static String getTagValue(String sTag, Element eElement) {

        StringBuilder value = new StringBuilder();
        NodeList ns = eElement.getElementsByTagName(sTag);

        if (ns != null && ns.item(0) != null){
            NodeList nodeList = ns.item(0).getChildNodes();
            if (nodeList != null && nodeList.getLength() > 0){
                for (int i = 0; i < nodeList.getLength(); i++)
                {
                    String sValue = nodeList.item(i).getTextContent();
                    sValue = sValue.trim();
                    value.append(sValue);
                }
            }
        }

        return value.toString();
    }

    @Override
    public void doUpdate() {

    }

    @Override
    public boolean isInitialized() {
        return _bInitialized;
    }

    @Override
    public void postInitialize() {
        // Runs the first content check after setup.
        checkForNewContent();
    }

    /**
     * Runs through doWork and registers the SKU of every stored package that billing doesn't yet
     * know. Prices are refreshed only when at least one package is stored.
     */
    private void registerPurchasablePackages(){
        doWork(()-> {
            getLogger().info("Registering extensions with billing manager");
            BibleExtensionPackage[] allPackages = getDatabase().getPackages();
            for (BibleExtensionPackage pkg : allPackages) {
                registerPackageWithBillingManager(pkg);
            }
            if (allPackages.length > 0){
                BillingManager.manager().refreshPrices(false);
            }
        });
    }

    private void registerPackageWithBillingManager(BibleExtensionPackage pkg){
        String sProductID = pkg.get_sku();
        // Empty SKUs and products billing already holds are skipped, so repeated checks don't
        // register a product twice. The SKU is passed both as the product ID and as a later
        // argument.
        if (sProductID != null && sProductID.length() > 0 && BillingManager.manager().getItem(sProductID) == null){
            Product product = BillingManager.manager().registerProduct(sProductID, pkg.get_name(), pkg.get_description(), false, null, null, null, sProductID, null);
            product.setIsExternalResource(true);
            product.setShowInBiblePurchaseActivity(pkg.is_ShowOnBuyPage());
        }
    }

    @Override
    public void shutdown() {
        LocalBroadcastManager.getInstance(BibleApplication.getContext()).unregisterReceiver(_localBroadcastReceiver);
        _localBroadcastReceiver = null;
    }

    /**
     * Ignored before initialize, and for resources without Bible locations, since those could
     * never be found by a position lookup.
     */
    public void registerExternalResource(ExternalResource resource){
        if (isInitialized()) {
            String sBibleLocations = resource.getBibleLocations();
            if (sBibleLocations != null && sBibleLocations.length() > 0) {
                BibleExtension bibleExtension = BibleExtension.fromExternalResource(resource);
                getDatabase().updateBibleExtension(bibleExtension);
            }
        }
    }

    public BibleExtension[] getExtensionsForPosition(BiblePosition biblePos){
        if (isInitialized() && biblePos != null) {
            // The array is sorted by BibleExtension's natural ordering before it is returned.
            return Sort(getDatabase().getExtensionsForBiblePosition(biblePos, true));
        }
        return new BibleExtension[0];
    }

    /**
     * Groups the sorted results by extension source in a TreeMap, so sources iterate in string
     * order and each group keeps the sorted order. Returns null, not an empty map, when not
     * initialized, when the position is null, or when nothing matches.
     */
    public Map<String, List<BibleExtension>> getExtensionsForPositionGroupedBySource(BiblePosition biblePosition){
        if (isInitialized() && biblePosition != null) {
            BibleExtension[] extensions = getExtensionsForPosition(biblePosition);
            if (extensions.length > 0){
                TreeMap<String, List<BibleExtension>> view = new TreeMap<>();
                for (BibleExtension extension : extensions){
                    if (view.containsKey(extension.get_extensionSource()) == false){
                        view.put(extension.get_extensionSource(), new ArrayList<>());
                    }

                    view.get(extension.get_extensionSource()).add(extension);
                }

                return view;
            }
        }
        return null;
    }

    public String[] getSourceExtensionsStringFieldForPosition(String sourceID, String subtype, String stringField, BiblePosition position){
        if (isInitialized() && position != null) {
            return getDatabase().getExtensionsFieldForPosition(sourceID, subtype, stringField, position, true);
        }
        return new String[0];
    }

    public boolean isContentAvailableForPosition(BiblePosition bp) {
        if (isInitialized() && bp != null) {
            return getDatabase().isContentAvailableForPosition(bp, true);
        }
        return false;

    }

    public boolean isContentAvailable() {
        if (isInitialized()) {
            return getDatabase().isContentAvailable();
        }
        return false;
    }

    public int getSourceExtensionsCountForSourceAndPosition(String sourceID, BiblePosition position){
        if (isInitialized() && position != null) {
            return getDatabase().getSourceExtensionsCountForSourceAndPosition(sourceID, position, true);
        }
        return 0;
    }

    public int getSourceExtensionsCountForSubTypeAndPosition(String subType, BiblePosition position) {
        if (isInitialized() && position != null) {
            return getDatabase().getSourceExtensionsCountForSubTypeAndPosition(subType, position, true);
        }
        return 0;
    }

    public int getSourceExtensionsCountForPosition(String sourceID, String subType, BiblePosition position) {
        if (isInitialized() && position != null) {
            return getDatabase().getSourceExtensionsCountForPosition(sourceID, subType, position, true);
        }
        return 0;
    }

    /**
     * Sorts in place and returns the same array. A null or empty input is returned unchanged.
     */
    private BibleExtension[] Sort(BibleExtension[] bibleExtensions) {
        if (bibleExtensions != null && bibleExtensions.length > 0) {
            Arrays.sort(bibleExtensions);
        }
        return bibleExtensions;
    }

    /**
     * Looks up the record by ID and does nothing if it isn't found. Package-imported records go
     * through the billing check. Every other record goes to ResourceManager.
     */
    public void handleExtensionClicked(int itemID, final Context context){
        BibleExtension ext = getDatabase().getExtensionForID(itemID);
        if (ext != null) {
            if (ext.get_subType().equalsIgnoreCase("BibleExtension")){
                Product product = BillingManager.manager().getItem(ext.get_sku());
                // A SKU that billing doesn't know yields a null product, and the content opens
                // without a purchase prompt.
                if (product == null || product.isFree() || product.isOwned()) {
                    // The type is lowercased first, so "WebLink" and "weblink" both match.
                    String sType = ext.get_type().toLowerCase();
                    switch (sType) {
                        case "weblink":
                            handleWebLink(ext, context);
                            break;
                        case "audiolink":
                            handleAudioLink(ext, context);
                            break;
                        case "videolink":
                            handleVideoLink(ext, context);
                            break;
                        default:
                            getLogger().warn("Unknown bible extension type clicked: " + ext.get_type());
                    }
                }
                else {
                    // The message names the product. Cancel just closes the dialog, and the
                    // positive button starts a purchase with the product's purchase SKU.
                    new AlertDialog.Builder(context)
                            .setTitle(R.string.purchase_required_string)
                            .setMessage(String.format(context.getString(R.string.bible_extension_purchase_info_string), product.getName()))
                            .setNegativeButton(context.getString(R.string.cancel), (dialog, which) -> {

                            })
                            .setPositiveButton(context.getString(R.string.view_price_string), (dialog, which) -> {
                                BillingManager.manager().requestPurchase(product.getPurchaseSku(), context);
                            })
                            .create()
                            .show();
                }
            }
            else{
                ResourceManager resourceManager = Managers.get(ResourceManager.class);
                // If ResourceManager doesn't claim this record, the click is ignored.
                if (resourceManager.handlesBibleExtension(ext)){
                    resourceManager.handleResourceClicked(ext.get_itemID(), context);
                }
            }
        }
    }

    /**
     * Packs the link into a MediaItem for the player. The start-time key is the item's title here,
     * whereas handleVideoLink uses the item ID.
     */
    private void handleAudioLink(BibleExtension ext, Context context) {
        MediaItem item = new MediaItem();
        item.setType(MediaItem.MediaType.AUDIO);
        item.setURL(ext.get_contentLink());
        item.setImageURL(ext.get_imageUrl());
        item.setName(ext.get_title());

        Intent intent = new Intent(context, MediaPlayerActivity.class);
        intent.putExtra("mediaItem", item);
        intent.putExtra("startTimeKey", item.getName());
        context.startActivity(intent);

    }

    private void handleWebLink(BibleExtension ext, Context context) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("url", ext.get_contentLink());
        intent.putExtra("title", ext.get_title());
        intent.putExtra("hideNavBar", true);
        context.startActivity(intent);
    }

    private void handleVideoLink(BibleExtension ext, Context context) {
        Intent intent = new Intent(context, MediaPlayerActivity.class);
        intent.putExtra("videoURL", ext.get_contentLink());
        intent.putExtra("mediaTitle", ext.get_title());
        intent.putExtra("startTimeKey", ext.get_itemID());
        context.startActivity(intent);
    }


    /**
     * Each "enteredForeground" broadcast triggers a check. The _bCheckingForNewContent guard drops
     * it while one is already running.
     */
    private class LocalBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String sAction = intent.getAction();
            if ("enteredForeground".equals(sAction)){
                checkForNewContent();
            }
        }
    }

    public void dump(){
        getDatabase().dump();
    }

    /**
     * Removes all item records for the source. The package record goes too only when the flag is
     * true; loadExtension keeps it for packages that still have items and then rewrites it.
     */
    public void deleteSourceRecords(String sourceID, boolean bDeletePackageRecord){
        getDatabase().deleteRecordsForSourceID(sourceID, bDeletePackageRecord);
    }

    public BibleExtension[] getAllExtensions() {
        if (isInitialized()) {
            return getDatabase().getAllExtensions();
        }
        return new BibleExtension[0];
    }
}
