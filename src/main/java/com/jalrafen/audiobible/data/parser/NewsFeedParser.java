/*
 * Turns a news feed into NewsItems, accepting either JSON or RSS/Atom XML. The URL overload of
 * loadItems fetches the text once and tries it as JSON: either an array of items, or an object
 * whose 'videos' array holds them. It builds each item with the JSONObject loadItem and caches the
 * raw text when asked. If the text is not such JSON, it hands the URL to the base Parser's
 * loadItems, which fetches it again, runs the XmlPullParser overload here and sorts the items by
 * date. The XML path reads each item with the XmlPullParser loadItem and uses extractImageURL to
 * pull an image from description HTML when no thumbnail is given.
 */
package com.jalrafen.audiobible.data.parser;

import android.text.TextUtils;

import com.jalrafen.audiobible.data.parser.item.FeedItem;
import com.jalrafen.audiobible.data.parser.item.MediaItem;
import com.jalrafen.audiobible.data.parser.item.NewsItem;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class NewsFeedParser extends Parser
{
    private final Logger _logger = LoggerFactory.getLogger(NewsFeedParser.class);

    /**
     * Reads news items from the specified URL.
     *
     * @param feedURL The URL to read the news items from.
     * @param cacheFeed Determines whether the the feed should be cached.
     *
     * @return An <code>ArrayList</code> of parsed <code>FeedItems</code>.
     */
    protected ArrayList<FeedItem> loadItems(URL feedURL, boolean cacheFeed) throws IOException, XmlPullParserException, JSONException
    {
        // When cancel has been called before fetching, this returns null rather than an empty
        // list.
        if (!isCanceled())
        {
            // Get the feed data.
            String data = getData(feedURL);

            JSONArray itemArray;
            try
            {
                // Markup does not yield an object or array here; it either throws or reaches the
                // else branch, and both route the data to the XML path.
                Object json = new JSONTokener(data).nextValue();
                if (json instanceof JSONObject)
                {
                    // getJSONArray throws when 'videos' is absent or not an array, which also
                    // sends the data to the XML path.
                    itemArray = ((JSONObject)json).getJSONArray("videos");
                }
                else if (json instanceof JSONArray)
                {
                    itemArray = (JSONArray)json;
                }
                else
                {
                    // Caught just below, so a scalar JSON value is treated like markup; the
                    // fallback fetches the URL again instead of reusing data.
                    throw new JSONException("Invalid JSON");
                }
            }
            catch (JSONException jsonEx)
            {
                // Attempt parsing as XML.
                return super.loadItems(feedURL, cacheFeed);
            }

            // Parse JSON.
            ArrayList<FeedItem> feedItems = new ArrayList<>();
            // JSON items keep the feed's order and, unlike the XML path, are not sorted by date.
            // An element that is not an object throws JSONException out of this method, since only
            // the parse above is inside the try.
            for (int i = 0; i < itemArray.length(); i++)
            {
                feedItems.add(loadItem(itemArray.getJSONObject(i)));
            }

            // Cache the feed.
            if (cacheFeed && !isCanceled())
            {
                // Caching is skipped if cancel arrives during parsing; the raw JSON text is stored
                // under a key derived from the URL string.
                cacheFeed(data, feedURL.toString());
            }

            return feedItems;
        }

        return null;
    }

    /**
     * Parses a <code>NewsItem</code> from a <code>JSONObject</code>.
     *
     * @param jsonItem The <code>JSONObject</code> used to parse the <code>NewsItem</code>.
     *
     * @return The parsed <code>NewsItem</code>.
     */
    private FeedItem loadItem(JSONObject jsonItem) throws JSONException
    {
        NewsItem feedItem = new NewsItem();

        // optString gives '' for missing keys, so each fallback below triggers on absent and on
        // empty values alike; title is tried first, then name.
        feedItem.setName(jsonItem.optString("title"));
        if (TextUtils.isEmpty(feedItem.getName()))
        {
            feedItem.setName(jsonItem.optString("name"));
        }
        // The description is stored as it is, without the markup removal the XML path applies.
        feedItem.setSummary(jsonItem.optString("description"));
        feedItem.setURL(jsonItem.optString("url"));
        if (TextUtils.isEmpty(feedItem.getURL()))
        {
            JSONArray jsonArray = jsonItem.optJSONArray("sources");
            if (jsonArray != null && jsonArray.length() > 0)
            {
                // The last sources entry wins and marks the item VIDEO; with three sources, index
                // 2's src is used. A last entry that is not an object throws JSONException.
                feedItem.setURL(jsonArray.getJSONObject(jsonArray.length() - 1).optString("src"));
                feedItem.setType(MediaItem.MediaType.VIDEO);
            }
        }
        feedItem.setImageURL(jsonItem.optString("image"));
        if (TextUtils.isEmpty(feedItem.getImageURL()))
        {
            // optString gives "" when "poster" is missing, leaving the item without an image.
            feedItem.setImageURL(jsonItem.optString("poster"));
        }

        String pubDate = jsonItem.optString("pubDate");
        // published_at is tried when pubDate is absent or empty; an item with neither stays
        // undated, and an unparsable value gets the null from stringToDate.
        if (TextUtils.isEmpty(pubDate))
        {
            pubDate = jsonItem.optString("published_at");
        }

        if (!TextUtils.isEmpty(pubDate))
        {
            feedItem.setPubDate(stringToDate(pubDate));
        }

        return feedItem;
    }

    /**
     * Parses the feed document <code>NewsItems</code>.
     *
     * @param xmlParser The <code>XmlPullParser</code>.
     *
     * @return An <code>ArrayList</code> of parsed <code>FeedItems</code>.
     */
    protected ArrayList<FeedItem> loadItems(XmlPullParser xmlParser)
    {
        // Uses the same root detection as the media parser but has no preroll pass. An
        // XmlPullParserException in one item is logged and that item skipped, while any other
        // exception ends the walk and keeps the earlier items.
        ArrayList<FeedItem> _newsItems = new ArrayList<>();
        String itemElement = null;

        // Parse XML document.
        try
        {
            // Loop through elements.
            while(xmlParser.next() != XmlPullParser.END_DOCUMENT)
            {
                // Only process start tags.
                if (xmlParser.getEventType() != XmlPullParser.START_TAG)
                {
                    continue;
                }

                // Check for root node.
                if (itemElement == null)
                {
                    if (xmlParser.getName().equalsIgnoreCase("rss"))
                    {
                        itemElement = "item";
                    }
                    else if (xmlParser.getName().equalsIgnoreCase("feed"))
                    {
                        itemElement = "entry";
                    }
                }
                else if (xmlParser.getName().equalsIgnoreCase(itemElement))
                {
                    // Parse item.
                    try
                    {
                        NewsItem newsItem = loadItem(xmlParser);
                        _newsItems.add(newsItem);
                    }
                    catch (XmlPullParserException e)
                    {
                        _logger.error("Error parsing news item.", e);
                    }
                }
            }
        }
        catch (Exception e)
        {
            _logger.error("Error parsing feed.", e);
        }

        return _newsItems;
    }

    /**
     * Parses the feed.
     *
     * @param xmlParser The <code>XmlPullParser</code>.
     *
     * @return The <code>NewsItem</code> parsed from the feed.
     */
    private NewsItem loadItem(XmlPullParser xmlParser)
            throws IOException, XmlPullParserException
    {
        NewsItem newsItem = new NewsItem();
        // Reading stops at the end tag matching this name, ignoring case.
        String itemElement = xmlParser.getName();

        // News values.
        String name = null;
        String url = null;
        Date pubDate = null;
        String pubDateString = null;
        String description = null;
        String imageURL = null;

        // Parse item.
        while (xmlParser.next() != XmlPullParser.END_TAG || !xmlParser.getName().equalsIgnoreCase(itemElement)) {
            // Only process start tags.
            if (xmlParser.getEventType() != XmlPullParser.START_TAG)
            {
                continue;
            }

            String element = xmlParser.getName();
            // These fields have no first-wins check, so a later matching element overwrites an
            // earlier one; a link followed by origLink leaves the origLink text.
            if (element.equalsIgnoreCase("title"))
            {
                name = getXmlNodeText(xmlParser);
            }
            else if (element.equalsIgnoreCase("link") ||
                    element.equalsIgnoreCase("origLink"))
            {
                url = getXmlNodeText(xmlParser);
            }
            else if (element.equalsIgnoreCase("description") ||
                    element.equalsIgnoreCase("summary"))
            {
                description = getXmlNodeText(xmlParser);
            }
            else if (element.equalsIgnoreCase("pubDate"))
            {
                pubDateString = getXmlNodeText(xmlParser);
            }
            else if (element.equalsIgnoreCase("thumbnail"))
            {
                // The thumbnail is read from element text only, not from a url attribute.
                imageURL = getXmlNodeText(xmlParser);
            }
        }

        // Cleanup description.
        if (description != null) {
            // The image is taken from the raw description before removeMarkup strips the img tags.
            if (imageURL == null)
            {
                // Attempt to extract image URL from description.
                imageURL = extractImageURL(description);
            }

            // Remove markup.
            description = removeMarkup(description);
        }
        
        // Get news information.
        newsItem.setName(name);
        newsItem.setURL(url);
        newsItem.setSummary(description);
        // The pubDate text is parsed when present; otherwise the item stays undated.
        newsItem.setPubDate(pubDateString != null ? stringToDate(pubDateString) : pubDate);
        newsItem.setImageURL(imageURL);

        return newsItem;
    }

    private String extractImageURL(String input)
    {
        // Tries a literal img tag first, then the HTML-escaped form found when markup is encoded
        // inside the text. Only a tag whose first attribute is src, after exactly one space,
        // matches; the lazy group ends at the first quote followed by '>', so <img src="a.jpg">
        // yields a.jpg.
        String output = extractImageURL(input, Pattern.compile("<img src=\"(.*?)\">", Pattern.CASE_INSENSITIVE | Pattern.DOTALL));
        if (output == null)
        {
            output = extractImageURL(input, Pattern.compile("&lt;img src=\"(.*?)\"&gt;",
                                                            Pattern.CASE_INSENSITIVE | Pattern.DOTALL));
        }
        return output;
    }

    private String extractImageURL(String input, Pattern pattern)
    {
        // find takes the first match in the input; with no match the result is null.
        Matcher matcher = pattern.matcher(input);
        if (matcher.find())
        {
            return matcher.group(1);
        }

        return null;
    }
}
