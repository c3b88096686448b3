/*
 * Keeps sermon packages in memory, read from "_sermon.xml" files in the app's "sermons" storage
 * folder, and refreshes them from the server. postInitialize calls load, which passes each file to
 * loadFromFile; that fills three maps keyed by package id: header info, the sermons in file order,
 * and a category-to-sermons map. checkForUpdate compares the server's version of a package with
 * the loaded one, and updateSermonList downloads the package, replaces its file and parses it
 * again. downloadSermon turns one sermon's link into a hidden playlist. Network work runs on
 * doWork, and results and errors go back through the callback helpers, with code 1000 when there
 * is no connection.
 */
package com.jalrafen.audiobible.data.sermon;

import android.text.TextUtils;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.data.usercontent.Playlist;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.manager.IManager;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.storage.StorageManager;
import com.jalrafen.audiobible.util.AnalyticsTracker;
import com.jalrafen.audiobible.util.EventSync;
import com.jalrafen.audiobible.util.FileUtils;
import com.jalrafen.audiobible.util.NetworkUtils;
import com.jalrafen.fscommon.AppContent.AppContentItem;
import com.jalrafen.resourcelib.Category;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlPullParserException;

public class SermonsManager extends ManagerHelper<SermonsManagerNotifier> implements IManager {

    static {
        // Registering in a static initializer links the sermons type string to
        // SermonAppContentItem as soon as this class loads, so the content factory can map that
        // type to this class.
        AppContentItem.AppContentFactory.registerClass(SermonAppContentItem.class, SermonAppContentItem.APP_CONTENT_TYPE_SERMONS);
    }

    /**
     * Header of one package file. getTagValue fills each field from the first matching element
     * anywhere under the root. Version is compared case-insensitively with the server's version
     * string in checkForUpdate.
     */
    @Getter
    @Setter
    public static class SermonsPackageInfo {
        public String id;
        public String version;
        public String name;
        public String description;
        public String copyright;
    }

    /**
     * One sermon entry. Each field holds the trimmed text of its element, or an empty string when
     * the element is absent; downloadSermon fetches link to build a playlist.
     */
    @Getter
    @Setter
    public static class Sermon {
        public String uuid;
        public String title;
        public String description;
        public String date;
        public String link;
        public String imageUrl;
    }

    /**
     * Package id to header info, replaced as a whole each time a file parses successfully.
     */
    private final Map<String, SermonsPackageInfo> _sermonInfo = new HashMap<>();
    /**
     * Package id to that package's sermons, in the order their elements appear in the file.
     */
    Map<String, List<Sermon>> _sermons = new HashMap<>();
    /**
     * Package id to a map from category to sermons. A sermon appears under every category it
     * lists, and the keys are Category objects built from the name alone, so lookups depend on
     * Category's equals and hashCode.
     */
    private final Map<String, Map<Category, List<Sermon>>> _categories = new HashMap<>();

    private boolean _bIsInitialized;
    /**
     * Set while a checkForUpdate request is running, so a call made meanwhile returns without
     * invoking its callback; both the success and the error path clear it.
     */
    private boolean _bCheckingFromNewContent;
    private Logger _logger;

    public static SermonsManager manager() {
        return Managers.get(SermonsManager.class);
    }

    @Override
    protected SermonsManagerNotifier createNotifier() {
        return new SermonsManagerNotifier();
    }

    @Override
    protected Logger getLogger() {
        if (_logger == null) {
            _logger = LoggerFactory.getLogger(this.getClass());
        }
        return _logger;
    }

    @Override
    public void initialize() {
        // initialize only sets the flag; the files are read later, in postInitialize.
        if (!_bIsInitialized) {

            _bIsInitialized = true;
        }
    }

    @Override
    public boolean isInitialized() {
        return _bIsInitialized;
    }

    @Override
    public void postInitialize() {
        load();
    }

    @Override
    public void doUpdate() {
    }

    @Override
    public void shutdown() {
    }

    public synchronized SermonsPackageInfo getSermonPackageInfo(String packageId) {
        return _sermonInfo.get(packageId);
    }

    private synchronized void setSermonPackageInfo(String packageId, SermonsPackageInfo info) {
        _sermonInfo.put(packageId, info);
    }

    public synchronized List<Sermon> getSermons(String packageId) {
        return _sermons.get(packageId);
    }

    /**
     * Builds a Category the same way loadFromFile stores one. Stored names are trimmed, so a name
     * that differs only by surrounding spaces finds no list.
     */
    public synchronized List<Sermon> getSermons(String category, String packageId) {
        return getSermons(new Category(category, null, null), packageId);
    }

    public synchronized List<Sermon> getSermons(Category category, String packageId) {
        Map<Category, List<Sermon>> catMap = _categories.get(packageId);
        if (catMap != null) {
            return catMap.get(category);
        }

        return null;
    }

    /**
     * Returns a new sorted array of the package's categories, or null when the package has no
     * category map. A reload clears the map without removing it, so an empty array is possible
     * when no sermon lists a category.
     */
    public synchronized Category[] getCategories(String packageId) {
        Map<Category, List<Sermon>> catMap = _categories.get(packageId);
        if (catMap != null) {
            Category[] categories = catMap.keySet().toArray(new Category[0]);

            if (categories.length > 1) {
                // Arrays.sort on objects needs Category to be Comparable; otherwise it throws
                // ClassCastException.
                Arrays.sort(categories);
            }

            return categories;
        }

        return null;
    }

    private synchronized void setSermons(String packageId, List<Sermon> sermons) {
        _sermons.put(packageId, sermons);
    }

    private String getSermonFileFolderPath() { return StorageManager.manager().getAbsolutePath("sermons"); }

    private String[] getSermonFiles() { return FileUtils.listWithPath(getSermonFileFolderPath()); }

    /**
     * Files are parsed one at a time; loadFromFile logs a file that fails and skips it. If two
     * files carry the same Id, the one listed later replaces the earlier one's info and sermons.
     */
    public void load() {
        final String []files = getSermonFiles();
        for (final String file : files) {
            if (file.endsWith("_sermon.xml")) {
                loadFromFile(file);
            }
        }
    }

    /**
     * Returns the parsed info, or null when the file does not exist or parsing throws. Example: a
     * Sermon with Categories "Faith; Hope" is added to the sermon list once and to both the
     * "Faith" and "Hope" lists.
     */
    private SermonsPackageInfo loadFromFile(String fileName) {
        SermonsPackageInfo pi = null;
        final File xmlFile = new File(fileName);
        if (xmlFile.exists()) {
            try {
                DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                dbFactory.setIgnoringElementContentWhitespace(true);
                DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                final Document xmlDoc = dBuilder.parse(xmlFile);

                // normalize merges adjacent text nodes, so getTagValue sees each value in as few
                // pieces as possible.
                xmlDoc.getDocumentElement().normalize();
                Element root = xmlDoc.getDocumentElement();

                final NodeList sermonNodes = xmlDoc.getElementsByTagName("Sermon");
                // A file with no Sermon elements still stores its header, with an empty sermon
                // list.
                if (sermonNodes != null) {
                    pi = new SermonsPackageInfo();
                    // These lookups search the whole document, so if the header lacks a tag, the
                    // first sermon element with that name supplies the value.
                    pi.setId(getTagValue("Id", root));
                    pi.setVersion(getTagValue("Version", root));
                    pi.setName(getTagValue("Name", root));
                    pi.setDescription(getTagValue("Description", root));
                    pi.setCopyright(getTagValue("Copyright", root));

                    List<Sermon> sermons = new ArrayList<>();
                    // Clears the old category lists before the sermons are read again, so a
                    // reloaded package does not list each sermon twice. The map object itself is
                    // kept.
                    if (_categories.containsKey(pi.getId())) {
                        _categories.get(pi.getId()).clear();
                    }
                    for (int s = 0; s < sermonNodes.getLength(); s++) {
                        final Node sermonNode = sermonNodes.item(s);
                        // The casts to Element below rely on this check.
                        if (sermonNode.getNodeType() == Node.ELEMENT_NODE) {
                            Sermon sermon = new Sermon();
                            sermon.uuid = getTagValue("UUID", (Element) sermonNode);
                            sermon.title = getTagValue("Title", (Element) sermonNode);
                            sermon.description = getTagValue("Description", (Element) sermonNode);
                            sermon.date = getTagValue("Date", (Element) sermonNode);
                            sermon.link = getTagValue("Link", (Element) sermonNode);
                            sermon.imageUrl = getTagValue("ImageUrl", (Element) sermonNode);

                            sermons.add(sermon);

                            String categories = getTagValue("Categories", (Element) sermonNode);
                            if (!TextUtils.isEmpty(categories)) {
                                // Splits on semicolons and trims each piece. An empty piece, as in
                                // "A;;B", becomes a category with an empty name.
                                String[] cats = categories.split(";");
                                for (String c : cats) {
                                    // addCategory must run first, because mapToCategory only
                                    // appends to a list that already exists. A category listed
                                    // twice on one sermon adds that sermon twice.
                                    addCategory(c.trim(), pi.getId());
                                    mapToCategory(c.trim(), sermon, pi.getId());
                                }
                            }
                        }
                    }

                    // The info and the sermon list are stored only after the whole file has
                    // parsed; the category lists were already filled in place during the loop.
                    setSermonPackageInfo(pi.getId(), pi);
                    setSermons(pi.getId(), sermons);
                }
            } catch (Exception e) {
                getLogger().error("Error processing sermons file: " + xmlFile, e);
            }
        }
        return pi;
    }

    private void addCategory(final String categoryName, final String packageId) {
        addCategory(new Category(categoryName, null, null), packageId);
    }

    /**
     * Creates the package map and an empty list for this category on first use, and leaves
     * existing entries untouched.
     */
    private void addCategory(final Category category, final String packageId) {
        if (!_categories.containsKey(packageId)) {
            _categories.put(packageId, new HashMap<>());
        }

        final Map<Category, List<Sermon>> catMap = _categories.get(packageId);
        if (!catMap.containsKey(category)) {
            catMap.put(category, new ArrayList<>());
        }
    }

    private void mapToCategory(final String categoryName, final Sermon sermon, final String packageId) {
        mapToCategory(new Category(categoryName, null, null), sermon, packageId);
    }

    /**
     * Appends only when both the package map and the category list exist; in any other case the
     * sermon is not mapped.
     */
    private void mapToCategory(final Category category, final Sermon sermon, final String packageId) {
        if (_categories.containsKey(packageId)) {
            final Map<Category, List<Sermon>> catMap = _categories.get(packageId);
            if (catMap.containsKey(category)) {
                List<Sermon> sermons = catMap.get(category);
                sermons.add(sermon);
            }
        }
    }

    /**
     * Joins the trimmed text of each child of the first element named sTag, which may be any
     * descendant of eElement and not only a direct child. Example: " Grace " gives "Grace", a
     * missing tag gives "", and mixed content "a <b>x</b> c" gives "axc".
     */
    private static String getTagValue(String sTag, Element eElement) {
        final StringBuilder result = new StringBuilder();
        final NodeList nodes = eElement.getElementsByTagName(sTag);
        if (nodes != null) {
            final Node node = nodes.item(0);
            if (node != null) {
                final NodeList children = node.getChildNodes();
                if (children != null && children.getLength() > 0) {
                    for (int i = 0; i < children.getLength(); i++) {
                        Node val = children.item(i);
                        result.append(val.getTextContent().trim());
                    }
                }
            }
        }

        return result.toString();
    }

    /**
     * Reads the whole response from the link as text, parses it into a Playlist, adds that
     * playlist hidden to the user content, and then reports the sermon to the callback. Read
     * errors and parse errors both report code 10.
     */
    public void downloadSermon(final Sermon sermon, final CallbackUIWithResult<Sermon> callback) {
        if (NetworkUtils.isConnected()) {
            doWork(() -> {
                try {
                    URL link = new URL(sermon.getLink());
                    DataInputStream dis = new DataInputStream(link.openStream());
                    String data = IOUtils.toString (dis);
                    final UserContentManager ucm = Managers.get(UserContentManager.class);
                    final Playlist playlist = new Playlist(data);
                    playlist.setHidden(true);
                    ucm.addPlaylist(playlist);
                    // The callback runs before the analytics event is sent.
                    handleCallbackWithResult(callback, sermon);

                    // analytics
                    AnalyticsTracker.Tracker().sendEventWithCategory(
                            "sermon",
                            "download",
                            playlist.getName(),
                            0L
                    );
                } catch (IOException ex) {
                    getLogger().error("Error downloading sermon", ex);
                    handleCallbackError(callback, 10, ex.getLocalizedMessage());
                } catch (XmlPullParserException | ParseException ex) {
                    getLogger().error("Error parsing downloaded sermon", ex);
                    handleCallbackError(callback, 10, ex.getLocalizedMessage());
                }
            }, "downloadSermon");
        } else {
            handleCallbackError(callback, 1000, BibleApplication.getContext().getString(R.string.network_not_available));
        }
    }

    /**
     * Fetches the package by its id. On success the downloaded temp file replaces
     * "<id>_sermon.xml" in the sermons folder, and the file is parsed again.
     */
    public void updateSermonList(final String packageId, final CallbackUIWithResult<SermonsPackageInfo> callback) {
        if (NetworkUtils.isConnected()) {
            getLogger().info("getting new sermon package");
            doWork(() -> LoginManager.manager().getAppContentItem(
                    new SermonAppContentItem(packageId),
                    new CallbackUIWithProgressAndResult<SermonAppContentItem>() {
                        @Override
                        public void onStart(SermonAppContentItem contentItem) {

                        }

                        @Override
                        public void onProgress(SermonAppContentItem contentItem, float progress) {

                        }

                        @Override
                        public void onSuccess(SermonAppContentItem contentItem) {
                            final File tempFile = new File(contentItem.getLocalFile());
                            String errorMessage = "";
                            // When the temp file is absent, neither the result callback nor the
                            // error callback is invoked.
                            if (tempFile.exists()) {
                                final String localFile = FileUtils.combine(getSermonFileFolderPath(), String.format("%s_sermon.xml", contentItem.getId()));
                                final File existingFile = new File(localFile);
                                existingFile.delete();
                                try {
                                    FileUtils.copy(tempFile.getAbsolutePath(), existingFile.getAbsolutePath(), true);
                                    // loadFromFile catches its own parse errors, so a bad file
                                    // shows up here as a null result.
                                    loadFromFile(existingFile.getAbsolutePath());
                                    // The result is looked up by packageId, not by the Id read
                                    // from the file, so it is null when the two differ, even only
                                    // by case.
                                    handleCallbackWithResult(callback, getSermonPackageInfo(packageId));
                                    // The temp file is deleted only after the copy, the parse and
                                    // the callback all succeed.
                                    tempFile.delete();
                                } catch (Exception ex) {
                                    errorMessage = ex.getMessage();
                                }
                            }

                            // An empty message means success. Error -2 covers exceptions from the
                            // copy or from the result callback.
                            if (errorMessage.length() > 0)
                                handleCallbackError(callback, -2, errorMessage);
                        }

                        @Override
                        public void onError(int errorCode, String errorDescription) {
                            handleCallbackError(callback, errorCode, errorDescription);
                        }
                    }));
        } else {
            handleCallbackError(callback, 1000, BibleApplication.getContext().getString(R.string.network_not_available));
        }

    }

    /**
     * Reports true when the server entry whose id matches packageId (ignoring case) has a version
     * different from the loaded one, or when nothing is loaded for that id. It reports false when
     * the versions match or no entry matches. Example: loaded "3" against server "3" gives false;
     * against server "4" it gives true.
     */
    public void checkForUpdate(final String packageId, final CallbackUIWithResult<Boolean> callback) {
        if (NetworkUtils.isConnected()) {
            if (!_bCheckingFromNewContent) {
                _bCheckingFromNewContent = true;
                getLogger().info("checking for new sermons");
                doWork(() -> LoginManager.manager().getAppContentList(SermonAppContentItem.APP_CONTENT_TYPE_SERMONS, null,
                        new CallbackWithResult<List<SermonAppContentItem>>() {
                            @Override
                            public void onSuccess(List<SermonAppContentItem> result) {
                                try {
                                    boolean updated = false;
                                    for (final SermonAppContentItem item : result) {
                                        if (item.getId().equalsIgnoreCase(packageId)) {
                                            final SermonsPackageInfo packageInfo = getSermonPackageInfo(packageId);
                                            final String currentVersion = packageInfo != null ? packageInfo.getVersion() : null;
                                            if (currentVersion == null || !currentVersion.equalsIgnoreCase(item.getVersionString())) {
                                                updated = true;
                                            }
                                            // Only the first matching entry is compared.
                                            break;
                                        }
                                    }
                                    handleCallbackWithResult(callback, updated);
                                } catch (Exception ex) {
                                    getLogger().error("Error processing sermons", ex);
                                    handleCallbackError(callback, -1, ex.getMessage());
                                } finally {
                                    // Listeners hear of an update after every successful list
                                    // fetch, even when nothing changed or the callback threw, and
                                    // the busy flag is cleared in the same block.
                                    getNotifier().notifySermonsUpdated();
                                    _bCheckingFromNewContent = false;
                                }
                            }

                            @Override
                            public void onError(int errorCode, String errorDescription) {
                                // The flag is cleared before the callback, so the callback can
                                // start a new check.
                                _bCheckingFromNewContent = false;
                                handleCallbackError(callback, errorCode, errorDescription);
                            }
                        }), "sermons:checkForUpdate");
            }
        } else {
            handleCallbackError(callback, 1000, BibleApplication.getContext().getString(R.string.network_not_available));
        }
    }

    /**
     * Listeners subclass this and override onSermonsUpdated. SERMONS_UPDATED is the action of the
     * local broadcast that the notifier sends.
     */
    public static abstract class SermonsManagerEventSync extends EventSync {
        public static final String SERMONS_UPDATED = "sermonsUpdated";

        public void onSermonsUpdated() { }
    }
}
