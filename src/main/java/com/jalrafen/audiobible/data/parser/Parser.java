package com.jalrafen.audiobible.data.parser;

import android.os.Handler;
import android.os.Looper;
import android.util.Xml;

import androidx.core.text.HtmlCompat;

import com.jalrafen.audiobible.data.parser.item.FeedItem;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.storage.StorageManager;
import com.jalrafen.audiobible.util.FileUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;

import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Class for parsing news or media feeds.
 */
public abstract class Parser
{
    /**
     * Base for feed parsers: fetching, caching, date parsing, markup removal and listener
     * callbacks.
     */
    private final Logger _logger = LoggerFactory.getLogger(Parser.class);

    private ParserListener _listener;
    private boolean _canceled;
    private int _run;

    /**
     * Parses the news or media XML feed asynchronously.
     *
     * @param feedURLString The URL of the feed to parse.
     * @param listener A <code>ParserListener</code> to handle status events.
     */
    public synchronized void parse(String feedURLString, ParserListener listener)
    {
        // Reset cancelation status.
        _canceled = false;

        // Store listener.
        _listener = listener;
        final int run = ++_run;

        // Use thread to read feed without locking up UI.
        new Thread(() ->
        {
            // Runs on a new thread per call. A second parse call resets cancel and replaces the
            // listener; a run still in progress then delivers nothing.
            if (!isCanceled())
            {
                // Attempt to parse cached feed first.
                ArrayList<FeedItem> feedItems = null;
                try
                {
                    // The cached copy is delivered first with cached=true, then the network
                    // result, so a listener can receive two completions.
                    if (FileUtils.exists(getCacheFile(feedURLString)))
                    {
                        _logger.info("Parsing local cache of '" + feedURLString + "'.");
                        // false so reading the cache never rewrites it.
                        feedItems = loadItems(getCacheURL(feedURLString), false);
                        _logger.info("Parsing finished.");
                    }
                }
                catch (Exception ex)
                {
                    _logger.error("Failed to parse local cache of '" + feedURLString + "'.", ex);
                }

                // Send cached results.
                if (feedItems != null)
                {
                    notifyCompletion(feedItems, true, run);
                }

                // Get real feed and notify listener.
                if (!isCanceled())
                {
                    try
                    {
                        // Parse the feed.
                        _logger.info("Parsing '" + feedURLString + "'.");
                        // A malformed URL gives null here; the resulting failure is caught below
                        // and reported through onError.
                        feedItems = loadItems(getURL(feedURLString), true);
                        _logger.info("Parsing finished.");

                        // Notify listener of completion.
                        notifyCompletion(feedItems, false, run);
                    }
                    catch (Exception ex)
                    {
                        _logger.error("Failed to read " + feedURLString + ".", ex);
                        notifyError("Failed read data.", run);
                    }
                }
            }
        }).start();
    }

    /**
     * Cancels the parsing operation.
     */
    public synchronized void cancel()
    {
        // Cancel only stops later steps and notifications; a fetch already in progress runs to its
        // end.
        _canceled = true;
    }

    public synchronized boolean isCanceled()
    {
        return _canceled;
    }

    /**
     * Parses the feed document.
     *
     * @param xmlParser The <code>XmlPullParser</code>.
     *
     * @return An <code>ArrayList</code> of parsed <code>FeedItems</code>.
     */
    protected abstract ArrayList<FeedItem> loadItems(XmlPullParser xmlParser);

    /**
     * Reads parsable data from the specified URL and parses the items.
     *
     * @param feedURL The URL to read the items from.
     * @param cacheFeed Determines whether the the feed should be cached.
     *
     * @return An <code>ArrayList</code> of parsed <code>FeedItems</code>.
     */
    protected ArrayList<FeedItem> loadItems(URL feedURL, boolean cacheFeed) throws IOException, XmlPullParserException, JSONException
    {
        // Get the feed data.
        String data = getData(feedURL);

        // Parse XML.
        XmlPullParser xmlParser = Xml.newPullParser();
        // loadItems on XML catches its own parse errors, so a broken document yields a partial or
        // empty list rather than an exception.
        xmlParser.setInput(new StringReader(data));
        ArrayList<FeedItem> feedItems = loadItems(xmlParser);

        // Cache the feed.
        if (cacheFeed)
        {
            // The raw fetched text is cached, before sorting.
            cacheFeed(data, feedURL.toString());
        }

        // Sort items by date.
        Collections.sort(feedItems, (fi1, fi2) ->
        {
            // Items without a date go last; dated items are sorted newest first.
            if (fi1.getPubDate() == null && fi2.getPubDate() != null)
            {
                return 1;
            }
            else if (fi1.getPubDate() != null && fi2.getPubDate() == null)
            {
                return -1;
            }

            if (fi1.getPubDate() == null && fi2.getPubDate() == null)
            {
                return 0;
            }

            return fi1.getPubDate().compareTo(fi2.getPubDate()) * -1;
        });

        return feedItems;
    }

    /**
     * Sends the results to the listener.
     *
     * @param feedItems The feed items.
     * @param cached Value indicating whether the items were cached.
     * @param run The parse call's run number.
     */
    private synchronized void notifyCompletion(final ArrayList<FeedItem> feedItems, final boolean cached, final int run)
    {
        // Notify completion; only the latest parse call's run reports.
        if (run == _run && !isCanceled() && _listener != null)
        {
            // Delivered on the main thread. Cancellation is checked when posting, not when the
            // callback runs.
            final ParserListener listener = _listener;
            new Handler(Looper.getMainLooper()).post(() -> listener.onCompletion(Parser.this, feedItems, cached));
        }
    }

    /**
     * Notifies listener of error.
     *
     * @param message The error message.
     * @param run The parse call's run number.
     */
    private synchronized void notifyError(final String message, final int run)
    {
        // Notify error; only the latest parse call's run reports.
        if (run == _run && !isCanceled() && _listener != null)
        {
            final ParserListener listener = _listener;
            new Handler(Looper.getMainLooper()).post(() -> listener.onError(Parser.this, message));
        }
    }

    /**
     * Reads child text of the current XML node.
     *
     * @param xmlParser The <code>XmlPullParser</code>.
     *
     * @return The value.
     */
    protected String getXmlNodeText(XmlPullParser xmlParser)
    {
        return getXmlNodeText(xmlParser, null);
    }

    /**
     * Reads child text of the current XML node.
     *
     * @param xmlParser The <code>XmlPullParser</code>.
     * @param defaultValue The default value.
     *
     * @return The value or the default value if not present.
     */
    protected String getXmlNodeText(XmlPullParser xmlParser, String defaultValue)
    {
        String value = null;
        try
        {
            // Only the very next event is read; an empty element returns the default and a child
            // tag before any text does too.
            if (xmlParser.next() == XmlPullParser.TEXT)
            {
                value = xmlParser.getText();
            }
        }
        catch (Exception ex)
        {
            // Not valid.
        }

        if (value != null)
        {
            value = value.trim();
        }
        else
        {
            value = defaultValue;
        }

        return value;
    }

    /**
     * Reads an attribute of the current XML node.
     *
     * @param xmlParser The <code>XmlPullParser</code>.
     * @param name The name of the attribute.
     *
     * @return The value or null if not present.
     */
    protected String getXmlAttributeText(XmlPullParser xmlParser, String name)
    {
        return getXmlAttributeText(xmlParser, name, null);
    }

    /**
     * Reads an attribute of the current XML node.
     *
     * @param xmlParser The <code>XmlPullParser</code>.
     * @param name The name of the attribute.
     * @param defaultValue The default value.
     *
     * @return The value or the default value if not present.
     */
    protected String getXmlAttributeText(XmlPullParser xmlParser, String name, String defaultValue)
    {
        // Attributes are looked up without a namespace.
        String value = xmlParser.getAttributeValue(null, name);
        if (value != null)
        {
            value = value.trim();
        }
        else
        {
            value = defaultValue;
        }

        return value;
    }

    /**
     * Caches the feed to local storage.
     *
     * @param data The data to cache.
     * @param fileUrl The file URL used to cache the feed.
     */
    protected void cacheFeed(String data, String fileUrl)
    {
        // Cache feed.
        BufferedOutputStream bos = null;
        try
        {
            // The cache path is derived from the feed URL's hash, see getCacheFile.
            File outputFile = new File(getCacheFile(fileUrl));
            // Creates the feeds folder on first use.
            outputFile.getParentFile().mkdirs();
            bos = new BufferedOutputStream(new FileOutputStream(outputFile));
            bos.write(data.getBytes());
        }
        catch (Exception e)
        {
            _logger.error("Unable to cache feed " + fileUrl + ".", e);
        }
        finally
        {
            try
            {
                if (bos != null)
                {
                    bos.close();
                }
            }
            catch (Exception e)
            {
                // Closed.
            }
        }
    }

    /**
     * Gets the requested URL or null if it is malformed.
     *
     * @param feed The feed to parse.
     *
     * @return The URL.
     */
    private URL getURL(String feed)
    {
        URL url = null;

        try
        {
            // Get URL.
            url = new URL(feed);
        }
        catch (MalformedURLException e)
        {
            // Not valid.
        }

        return url;
    }

    /**
     * Gets the cache URL.
     *
     * @param feed The feed to parse.
     *
     * @return The URL.
     */
    private URL getCacheURL(String feed)
    {
        // Turns the cache path into a file URL so cached feeds go through the same getData path.
        return getURL("file://" + getCacheFile(feed));
    }

    /**
     * Gets the cached feed file path.
     *
     * @param feed The feed to parse.
     *
     * @return The cache path.
     */
    private String getCacheFile(String feed)
    {
        // Named by String.hashCode, so two feed URLs with the same hash share one cache file.
        return FileUtils.combine(getCacheFolder(), String.valueOf(feed.hashCode()));
    }

    /**
     * Gets the cache folder path.
     *
     * @return The cache path.
     */
    private String getCacheFolder()
    {
        return FileUtils.combine(Managers.get(StorageManager.class).getCachePath(), "/feeds");
    }

    /**
     * Retrieves the data from the provided URL.
     *
     * @param url The URl to retrieve data from.
     *
     * @return The data.
     */
    protected String getData(URL url) throws IOException
    {
        // Open URL connection and get stream.
        URLConnection urlConnection = url.openConnection();

        // Attempt to handle 301 and 302 redirects.
        if (urlConnection instanceof HttpURLConnection)
        {
            HttpURLConnection httpConnection = (HttpURLConnection)urlConnection;
            // getResponseCode sends the request. Redirects that HttpURLConnection does not follow
            // itself, such as changes of protocol, are handled here.
            int responseCode = httpConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP)
            {
                String redirectURLString = urlConnection.getHeaderField("Location");
                // Location is resolved against the current URL, so relative redirects work.
                return getData(new URL(url, redirectURLString));
            }
        }

        // Read all data.
        InputStream stream = urlConnection.getInputStream();
        // "\A" makes the whole stream a single token. An empty stream throws
        // NoSuchElementException.
        StringBuilder outStr = new StringBuilder(new Scanner(stream, "UTF-8").useDelimiter("\\A").next());
        outStr.trimToSize();

        stream.close();

        // Trim leading characters before the first markup.
        int trimLocation = outStr.indexOf("<");
        if (trimLocation != -1)
        {
            // Drops anything before the first "<", such as a byte order mark or leading
            // whitespace. Data without "<" is kept unchanged.
            outStr.replace(0, trimLocation, "");
        }
        return outStr.toString();
    }

    /**
     * Converts a date <code>String</code> to a </code>Date</code>.
     *
     * @param dateString The <code>String</code> value.
     *
     * @return The value as a </code>Date</code>.
     */
    protected Date stringToDate(String dateString)
    {
        // Parse RSS date format.
        Date date;
        try
        {
            // Formats are tried from most to least specific; kk is hour 1 to 24. Locale.US keeps
            // English day and month names parsing on any device locale.
            date = new SimpleDateFormat("EEE, dd MMM yyyy kk:mm:ss Z", Locale.US).parse(dateString);
        }
        catch (Exception ex)
        {
            // Try without time zone.
            try
            {
                date = new SimpleDateFormat("EEE, dd MMM yyyy kk:mm:ss", Locale.US).parse(dateString);
            }
            catch (Exception ex1)
            {
                // Try without time.
                try
                {
                    date = new SimpleDateFormat("EEE, dd MMM yyyy", Locale.US).parse(dateString);
                }
                catch (Exception ex2)
                {
                    try
                    {
                        // Get default Java date format parser.
                        date = DateFormat.getDateInstance(DateFormat.LONG, Locale.US).parse(dateString);
                    }
                    catch (Exception ex4)
                    {
                        try
                        {
                            date = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss",
                                    Locale.US).parse(dateString);
                        }
                        catch (Exception ex5)
                        {
                            // Unable to parse date.
                            date = null;
                            // Returns null rather than throwing when no format matches.
                            _logger.warn("Unable to parse date '" + dateString + "'.", ex5);
                        }
                    }
                }
            }
        }

        return date;
    }

    /**
     * Removes markup from the provided string.
     *
     * @param input The input string.
     *
     * @return The result.
     */
    protected String removeMarkup(String input)
    {
        String output = null;
        // Null input gives null.
        if (input != null)
        {
            // Prefix html list items with a bullet, remove parenthesized text followed by ".-", flatten line breaks and tabs.
            input = input.replaceAll("<li>", "<li>\u2022 ");
            // Greedy, so it removes everything from the first "(" up to the last ")" that is
            // directly followed by ".-".
            input = input.replaceAll("\\(.*\\)\\.-", "");
            input = input.replaceAll("[\n\t]", " ");
            input = input.trim();

            // Remove markup.
            output = HtmlCompat.fromHtml(input, HtmlCompat.FROM_HTML_MODE_COMPACT).toString();
        }

        return output;
    }
    /**
     * Used to notify of parsing event.
     */
    public interface ParserListener
    {
        /**
         * cached is true for the result read from local storage, which may come before the fresh
         * result.
         */
        void onCompletion(Parser parser, ArrayList<FeedItem> items, boolean cached);
        void onError(Parser parser, String message);
    }
}
