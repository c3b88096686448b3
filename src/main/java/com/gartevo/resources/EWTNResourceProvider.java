/*
 * Supplies a media catalog backed by a partner web service, built on the generic
 * MediaResourceProvider base class. Initialization lays out a storage tree under the given root
 * and records the folder and file paths on the base class before announcing readiness. Fetching an
 * item's content takes two calls. getResourceUrl posts the item link and any purchase receipt to
 * the exchange endpoint and gets back a usable URL. getResourceContentStream then opens that URL
 * and returns its body as a stream, recording the body's size on the resource. Category types are
 * ordered with Video first and Audio last.
 */
package com.gartevo.resources;

import android.net.wifi.WifiManager;

import com.jalrafen.billing.Product;
import com.jalrafen.resourcelib.Category;
import com.jalrafen.resourcelib.ExternalResource;
import com.jalrafen.resourcelib.ExternalResourceProvider;
import com.jalrafen.resourcelib.FileUtils;
import com.jalrafen.resourcelib.MediaResourceProvider;
import com.jalrafen.resourcelib.NetworkUtils;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class EWTNResourceProvider extends MediaResourceProvider {

    /**
     * Clears the inherited _bAddFreeContentCateogry flag before any other use of the provider.
     */
    public EWTNResourceProvider() {
        super();

        _bAddFreeContentCateogry = false;
    }

    @Override
    public String getName() {
        return "Partner Media Catalog";
    }

    @Override
    public ExternalResource createResource(String name, ExternalResourceProvider provider) {
        // Each resource created here is an EWTNResource bound to the given provider.
        return new EWTNResource(name, provider);
    }

    @Override
    protected void _initialize(String storageRoot) {

        // Storage paths must be set before notifyProviderInitialized, so anything reacting to the
        // notification finds them in place.
        setupStorage(storageRoot);
        notifyProviderInitialized();
    }

    @Override
    protected void _load() {

    }

    private void setupStorage(String root) {
        //directory structure:

        /*
        /media
        /catalog
        /categories
         */

        File f = new File(root, "/partner/");
        // mkdirs returns false when the folder already exists or cannot be made, so the log line
        // appears only on first creation.
        if (f.mkdirs()) {
            getLogger().info("folder created: " + f.getAbsolutePath());
        }


        // The absolute partner folder becomes the storage root, and the later child paths are
        // resolved against it, so this step must come first.
        setStorageRoot(f.getAbsolutePath());

        f = new File(getStorageRoot(), "/media/");
        if (f.mkdirs()) {
            getLogger().info("folder created: " + f.getAbsolutePath());
        }

        setMediaFolder(f.getAbsolutePath());
        FileUtils.createNoMediaFile(getMediaFolder());

        // The catalog and categories entries are only paths recorded on the base class; no file is
        // created for them here.
        f = new File(getStorageRoot(), "catalog");
        setMediaCatalogItemsFile(f.getAbsolutePath());

        f = new File(getStorageRoot(), "categories");
        setMediaCatalogCategoriesFile(f.getAbsolutePath());
    }

    @Override
    protected String getMediaWebservice() {
        return "https://media.service.example/mediaportal/api";
    }

    @Override
    protected String getMediaWebserviceApiID() {
        return "YOUR_MEDIA_API_ID";
    }

    @Override
    protected String getUserAgent() {
        return "PartnerAndroidApp";
    }

    @Override
    protected void registerAppContent()
    {
    }

    @Override
    public ExternalResource[] getResourcesForFilter(String filter) {

        // Every filter yields an empty, non-null array.
        return new ExternalResource[0];
    }

    @Override
    public BufferedInputStream getResourceContentStream(String itemUrl, ExternalResource res,
                                                        Product p, JSONObject extra) throws ResourceProviderException {

        try {

            URL url = new URL(itemUrl);
            HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.connect();

            // Any status other than 200, including redirects and 204, fails with the server's own
            // status message as the exception text.
            if (urlConnection.getResponseCode() != 200) {
                urlConnection.getResponseMessage();
                throw new ResourceProviderException(urlConnection.getResponseMessage());
            }

            // getContentLength gives -1 when the server sends no length or the length exceeds int
            // range, and that value is stored as the size unchanged.
            int fileLength = urlConnection.getContentLength();
            res.getContent().setSize(fileLength);

            // download the file
            return new BufferedInputStream(urlConnection.getInputStream());

        }catch(IOException ex) {
            // Connection and I/O failures, including a malformed URL, are wrapped so callers see a
            // single exception type.
            throw new ResourceProviderException("Invalid Resource Request", ex);
        }
    }

    @Override
    public String[] getCategoryTypeDisplayOrder(Map<String, List<Category>> categoryMap) {

        // Only the map's keys are sorted; the category lists themselves are never read.
        String[] keys = new String[categoryMap.keySet().size()];
        categoryMap.keySet().toArray(keys);

        // Video first, Audio last, everything else in between
        Arrays.sort(keys, new Comparator<String>() {
                    @Override
                    public int compare(String o1, String o2) {

                        // Matching is case-insensitive, so video and VIDEO both rank as Video.
                        if (o1.equalsIgnoreCase(o2)) {
                            return 0;
                        }

                        if (o1.equalsIgnoreCase("Video")) {
                            return -1;
                        }

                        if (o2.equalsIgnoreCase("Video")) {
                            return 1;
                        }

                        if (o1.equalsIgnoreCase("Audio")) {
                            return 1;
                        }

                        if (o2.equalsIgnoreCase("Audio")) {
                            return -1;
                        }

                        // Two keys that are neither Video nor Audio compare equal. Because
                        // Arrays.sort on objects is stable, they keep the key set's iteration
                        // order. For example, Audio, Books, Video sorts to Video, Books, Audio.
                        return 0;
                    }

                });

        return keys;
    }

    @Override
    public String getResourceUrl(Product p, ExternalResource res, String url) throws ResourceProviderException {

        //Media must be accessed through the exchangeurl web service.
        /*
        POST {MediaWebservice}/exchangeurl/{MediaApiID}/{MediaId}

        Body looks like:
        {
            "url":"{ResourceUrl}",
            "receipt":"{Receipt}",
            "downloadToken":"{DownloadToken}"
        }

        The response holds the resource in the url property of the response data.
         */

        if (!NetworkUtils.isConnected()) {
            // Both checks run before the Wi-Fi lock is taken, so these early failures have no lock
            // to release.
            throw new ResourceProviderException("No network connection.");
        }

        if (url == null || url.length() <= 0) {
            throw new ResourceProviderException("Missing link.");
        }

        WifiManager.WifiLock wl = NetworkUtils.getWifiLock();
        try {

            // For a resource whose server id is 42, the request goes to
            // {webservice}/exchangeurl/{apiId}/42. Locale.US keeps the number in ASCII digits.
            String requestUrl = String.format(Locale.US, "%s/exchangeurl/%s/%d",
                    getMediaWebservice(), getMediaWebserviceApiID(), res.getServerDBid());

            JSONObject data = new JSONObject();

            data.put("url", url);
            // A null product sends empty receipt and download token strings rather than leaving
            // the fields out.
            data.put("receipt", (p != null) ? p.getReceipt() : "");
            data.put("downloadToken", (p != null) ? p.getDownloadToken() : "");

            HttpURLConnection conn = NetworkUtils.createUrlConnection(requestUrl, getUserAgent());

            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Content-Length", "" + Integer.toString(data.toString().length()));
            conn.setUseCaches(false);
            conn.connect();

            // The body must be written before getResponseCode, which completes the request and
            // reads the reply.
            DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
            wr.writeBytes(data.toString());
            wr.flush();
            wr.close();

            int responseCode = conn.getResponseCode();

            // Any non-200 status becomes a generic message, and the server's own text is not
            // passed on.
            if (responseCode != 200) {
                throw new ResourceProviderException("Unable to get resource.");
            }

            String content = FileUtils.read(conn.getInputStream());

            if (content == null) {
                throw new ResourceProviderException("Missing content.");
            }

            JSONObject json = new JSONObject(content);

            // optString gives an empty string when the response has no url field, so a missing url
            // is returned as "" rather than raising an error.
            String resourceUrl = json.optString("url");

            return resourceUrl;

        } catch (IOException | JSONException e) {
            // Network and JSON parsing failures are rethrown with only their localized message;
            // the original exception is not attached.
            throw new ResourceProviderException(e.getLocalizedMessage());

        } finally {
            // The finally block releases the Wi-Fi lock on every path out of the try, whether it
            // succeeds or fails.
            NetworkUtils.releaseWifiLock(wl);
        }
    }
}
