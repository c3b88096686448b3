/*
 * Turns an RSS or Atom media feed, read through an XmlPullParser, into MediaItems for the base
 * Parser's fetch-and-cache flow. loadItems walks the document and learns from the root element
 * whether items are 'item' or 'entry' elements. It hands each item's start tag to loadItem, and
 * afterwards copies the feed-level preroll URL onto items that lack one. loadItem reads one item
 * up to its matching end tag and collects candidate streams as RssMediaItems, and
 * getHighestBitrate picks the stream whose URL the item plays. The type set through setDefaultType
 * is given to every item before category, medium or a public URL can change it, so it must be set
 * before parsing starts.
 */
package com.jalrafen.audiobible.data.parser;

import android.text.TextUtils;

import com.jalrafen.audiobible.data.parser.item.FeedItem;
import com.jalrafen.audiobible.data.parser.item.MediaItem;
import com.jalrafen.audiobible.data.parser.item.MediaItem.MediaType;

import java.io.IOException;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MediaFeedParser extends Parser
{
    private final Logger _logger = LoggerFactory.getLogger(MediaFeedParser.class);

    /**
     * Type given to each item before its own data decides. A media category can still override any
     * default, but the stream's medium text is only consulted while the type is UNKNOWN, so any
     * other default blocks that check.
     */
    private MediaItem.MediaType _defaultType = MediaItem.MediaType.UNKNOWN;

    /**
     * Sets the default <code>MediaType</code>.
     *
     * @param type The default <code>MediaType</code>.
     */
    public void setDefaultType(MediaItem.MediaType type)
    {
        _defaultType = type;
    }

    /**
     * Parses the feed document.
     *
     * @param xmlParser The <code>XmlPullParser</code>.
     *
     * @return An <code>ArrayList</code> of parsed <code>FeedItems</code>.
     */
    protected ArrayList<FeedItem> loadItems(XmlPullParser xmlParser)
    {
        // Only holds MediaItems built by loadItem, which is why the preroll pass below can cast
        // each entry.
        ArrayList<FeedItem> _mediaItems = new ArrayList<>();
        // Stays null until a start tag named rss (items are 'item') or feed (items are 'entry') is
        // met; a document with neither root yields an empty list.
        String itemElement = null;
        // Only preroll elements outside items reach this loop; if several appear, the last one
        // wins, and the value stays null when there is none.
        String prerollURL = null;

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
                        // loadItem consumes events up to the item's own end tag, so elements
                        // inside the item, including its preroll, never reach this loop.
                        MediaItem mediaItem = loadItem(xmlParser);
                        _mediaItems.add(mediaItem);
                    }
                    catch (XmlPullParserException e)
                    {
                        // Only XmlPullParserException is handled per item; an IOException or a
                        // NumberFormatException from a non-numeric bitrate leaves through the
                        // outer catch, which keeps the items added so far.
                        _logger.error("Error parsing media item.", e);
                    }
                }
                else if (xmlParser.getName().equalsIgnoreCase("preroll"))
                {
                    prerollURL = getXmlAttributeText(xmlParser, "url");
                }
            }
        }
        catch (Exception e)
        {
            // Any failure ends the walk, but the items parsed before it are still returned with
            // the preroll applied.
            _logger.error("Error parsing feed.", e);
        }

        // Apply the feed pre-roll URL to items without their own.
        for (FeedItem feedItem : _mediaItems)
        {
            MediaItem mediaItem = (MediaItem)feedItem;
            // An item's own preroll takes precedence; items without one get the feed's value,
            // which may itself be null.
            if (mediaItem.getPrerollURL() == null)
            {
                mediaItem.setPrerollURL(prerollURL);
            }
        }

        return _mediaItems;
    }

    /**
     * Parses the feed.
     *
     * @param xmlParser The <code>XmlPullParser</code>.
     *
     * @return The <code>MediaItem</code> parsed from the feed.
     */
    private MediaItem loadItem(XmlPullParser xmlParser)
        throws IOException, XmlPullParserException
    {
        MediaItem mediaItem = new MediaItem();
        // The item's own tag name marks where reading stops: the loop runs until an end tag with
        // this name, compared ignoring case.
        String itemElement = xmlParser.getName();

        // Media values.
        ArrayList<RssMediaItem> mediaItems = new ArrayList<>();
        String name = null;
        String pubDate = null;
        String category = null;
        String mediaURL = null;
        String imageURL = null;
        String lightImageURL = null;
        String darkImageURL = null;
        String description = null;
        String longDescription = null;
        String mediaCategory = null;
        // Assigned after the loop: longDescription when it is non-empty, otherwise description.
        String summary;
        String subtitleFileUrl = null;
        String prerollURL = null;

        // Parse item.
        while (xmlParser.next() != XmlPullParser.END_TAG || !xmlParser.getName().equalsIgnoreCase(itemElement))
        {
            // Only process start tags.
            if (xmlParser.getEventType() != XmlPullParser.START_TAG)
            {
                continue;
            }

            // The prefix separates namespaced elements such as plmedia:publicUrl and
            // media:category from unprefixed ones; only its text is compared, not a namespace URI.
            String prefix = xmlParser.getPrefix();
            String element = xmlParser.getName();
            // Most fields keep the first value found because of the null checks in these
            // conditions, so a later element of the same name is ignored.
            if (element.equalsIgnoreCase("title") &&
                name == null)
            {
                name = getXmlNodeText(xmlParser);
            }
            else if (element.equalsIgnoreCase("pubDate") && pubDate == null)
            {
                pubDate = getXmlNodeText(xmlParser);
            }
            else if (element.equalsIgnoreCase("publicUrl") &&
                     prefix != null && prefix.equalsIgnoreCase("plmedia") &&
                     mediaURL == null)
            {
                // Once a public URL is found, later content and enclosure elements add no streams,
                // and the public URL decides the item's URL below.
                mediaURL = getXmlNodeText(xmlParser, null);
            }
            else if (element.equalsIgnoreCase("content") &&
                     mediaURL == null)
            {
                // Each content element, whatever its prefix, adds one candidate. The bitrate text
                // is parsed as a float and truncated, so '1500.7' becomes 1500, and a missing
                // bitrate counts as 0.
                mediaItems.add(
                        new RssMediaItem(getXmlAttributeText(xmlParser, "url"),
                                         getXmlAttributeText(xmlParser, "medium"),
                                         getXmlAttributeText(xmlParser, "type"),
                                         (int)Float.parseFloat(getXmlAttributeText(xmlParser, "bitrate", "0"))));
            }
            else if (element.equalsIgnoreCase("enclosure") &&
                     mediaURL == null)
            {
                // Enclosures carry no medium or bitrate, so they rank at bitrate 0 unless their
                // MIME type marks them as HLS.
                mediaItems.add(new RssMediaItem(getXmlAttributeText(xmlParser, "url"),
                                                null,
                                                getXmlAttributeText(xmlParser, "type"),
                                                0));
            }
            else if (element.equalsIgnoreCase("category"))
            {
                // A media-prefixed category feeds the type decision, and an unprefixed one only
                // fills an empty stream medium; categories with any other prefix are ignored.
                if (prefix != null && prefix.equalsIgnoreCase("media") &&
                    mediaCategory == null)
                {
                    mediaCategory = getXmlNodeText(xmlParser);
                }
                else if (prefix == null && category == null)
                {
                    category = getXmlNodeText(xmlParser);
                }
            }
            else if (element.equalsIgnoreCase("thumbnail") && imageURL == null)
            {
                // The url attribute is used first, falling back to the element's text.
                imageURL = getXmlAttributeText(xmlParser, "url");
                if (imageURL == null)
                {
                    imageURL = getXmlNodeText(xmlParser);
                }
            }
            else if (element.equalsIgnoreCase("image"))
            {
                // An image with an href fills imageURL only if no thumbnail came first. Images
                // without href are sorted by their style attribute, and a missing style becomes ''
                // so it matches neither branch.
                String urlWeb = getXmlAttributeText(xmlParser, "href");
                if (urlWeb != null)
                {
                    if (imageURL == null)
                    {
                        imageURL = urlWeb;
                    }
                }
                else
                {
                    String style = getXmlAttributeText(xmlParser, "style", "");
                    if (style.equalsIgnoreCase("light"))
                    {
                        // Light and dark URLs have no null check, so the last image of each style
                        // wins.
                        lightImageURL = getXmlAttributeText(xmlParser, "url");
                    }
                    else if (style.equalsIgnoreCase("dark"))
                    {
                        darkImageURL = getXmlAttributeText(xmlParser, "url");
                    }
                }
            }
            else if (element.equals("description") && description == null)
            {
                description = getXmlNodeText(xmlParser);
            }
            else if (element.equalsIgnoreCase("summary") &&
                     description == null)
            {
                // summary only stands in when no description element came earlier; the description
                // check above is case-sensitive, so a 'Description' element lands here instead.
                description = getXmlNodeText(xmlParser);
            }
            else if (element.equalsIgnoreCase("longDescription") &&
                     longDescription == null)
            {
                longDescription = getXmlNodeText(xmlParser);
            }
            else if (element.equalsIgnoreCase("closedCaptionsVTT") &&
                     subtitleFileUrl == null)
            {
                subtitleFileUrl = getXmlAttributeText(xmlParser, "url");
            }
            else if (element.equalsIgnoreCase("preroll") && prerollURL == null)
            {
                // A preroll inside the item overrides the feed-level one that loadItems applies
                // afterwards.
                prerollURL = getXmlAttributeText(xmlParser, "url");
            }
        }

        // Get media information.
        summary = TextUtils.isEmpty(longDescription) ? description : longDescription;
        mediaItem.setName(name);
        // stringToDate tries several date formats and returns null when none parses, so an
        // unparsable date leaves the item undated.
        mediaItem.setPubDate(pubDate != null ? stringToDate(pubDate) : null);
        mediaItem.setImageURL(imageURL);
        mediaItem.setLightImageURL(lightImageURL);
        mediaItem.setDarkImageURL(darkImageURL);
        // removeMarkup strips HTML and returns null for a null summary.
        mediaItem.setSummary(removeMarkup(summary));
        mediaItem.setSubtitleFileUrl(subtitleFileUrl);
        mediaItem.setPrerollURL(prerollURL);
        mediaItem.setType(_defaultType);

        // Use the manifest of the public URL if one was given.
        if (!TextUtils.isEmpty(mediaURL))
        {
            // Example: a public URL 'abc' becomes 'abc?manifest=m3u', and the item is VIDEO
            // whatever the default type or categories; no stream candidate is consulted.
            mediaItem.setURL(mediaURL + "?manifest=m3u");
            mediaItem.setType(MediaType.VIDEO);
        }
        else
        {
            // Get media data.
            RssMediaItem rssMediaItem = getHighestBitrate(mediaItems);
            if (rssMediaItem != null)
            {
                mediaItem.setURL(rssMediaItem.url);
                if (TextUtils.isEmpty(rssMediaItem.medium))
                {
                    // An empty medium falls back to the unprefixed category text, so a category
                    // 'Audio' can still set the type below.
                    rssMediaItem.medium = category;
                }

                // Get the correct media type.
                if (mediaCategory != null)
                {
                    // A media category of 'audio' or 'video', in any case, overrides the default
                    // type; other values leave it unchanged.
                    if (mediaCategory.equalsIgnoreCase("audio"))
                    {
                        mediaItem.setType(MediaType.AUDIO);
                    }
                    else if (mediaCategory.equalsIgnoreCase("video"))
                    {
                        mediaItem.setType(MediaType.VIDEO);
                    }

                }

                // Medium is matched as a lowercase substring, so 'Video clip' gives VIDEO.
                if (mediaItem.getType() == MediaType.UNKNOWN && !TextUtils.isEmpty(rssMediaItem.medium))
                {
                    if (rssMediaItem.medium.toLowerCase().contains("audio"))
                    {
                        mediaItem.setType(MediaType.AUDIO);
                    }
                    else if (rssMediaItem.medium.toLowerCase().contains("video"))
                    {
                        mediaItem.setType(MediaType.VIDEO);
                    }
                }
            }
        }

        return mediaItem;
    }

    /**
     * Loops through an <code>ArrayList</code> of <code>MediaItems</code> to
     * find the highest bitrate.
     *
     * @param mediaItems The <code>ArrayList</code> of <code>MediaItems</code>.
     *
     * @return The <code>MediaItem</code> with the highest bitrate.
     */
    private RssMediaItem getHighestBitrate(ArrayList<RssMediaItem> mediaItems)
    {
        // HLS beats any bitrate, and a later HLS stream replaces an earlier one; otherwise only a
        // strictly higher bitrate replaces the current pick. Example: [mp4 800, HLS 0, mp4 1200]
        // ends on the HLS entry, and [mp4 800, mp4 800] keeps the first. An empty list gives null.
        RssMediaItem highestBitRateItem = null;
        for (RssMediaItem mediaItem : mediaItems)
        {
            // Always prefer hls.
            if (highestBitRateItem == null || mediaItem.hls || (!highestBitRateItem.hls && highestBitRateItem.bitrate < mediaItem.bitrate))
            {
                highestBitRateItem = mediaItem;
            }
        }
        return highestBitRateItem;
    }

    /**
     * Candidate stream built from a content or enclosure element; its fields are public, and
     * loadItem overwrites medium when it is empty.
     */
    private static class RssMediaItem
    {
        public String url;
        public String medium;
        public String type;
        public int bitrate;
        public boolean hls;

        RssMediaItem(String url, String medium, String type, int bitrate)
        {
            this.url = url;
            this.medium = medium;
            this.type = type;
            this.bitrate = bitrate;

            // When medium is empty the MIME type supplies it: a type containing 'video', such as
            // video/mp4, yields 'video', one containing 'audio' yields an audio medium, and
            // anything else leaves it empty.
            if (TextUtils.isEmpty(medium) && !TextUtils.isEmpty(type))
            {
                if (this.type.toLowerCase().contains("audio"))
                {
                    this.medium = "audio'";
                }
                else if (this.type.toLowerCase().contains("video"))
                {
                    this.medium = "video";
                }
            }

            // Only the MIME type application/x-mpegurl, in any case, marks a stream as HLS.
            this.hls = !TextUtils.isEmpty(this.type) && this.type.equalsIgnoreCase("application/x-mpegurl");
        }
    }
}
