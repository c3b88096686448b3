/*
 * Reads an XML category feed into a list of CategoryItem objects, each of which may hold its own
 * tree of nested sub-categories. loadItems walks the document, picks the item element name from
 * the root element, and hands each matching element to loadItem. loadItem consumes events up to
 * that element's closing tag and recurses for every category inside a subs element. Errors are
 * logged rather than thrown, so callers get whatever items were read before the failure.
 */
package com.jalrafen.audiobible.data.parser;

import android.text.TextUtils;

import com.jalrafen.audiobible.data.parser.item.CategoryItem;
import com.jalrafen.audiobible.data.parser.item.FeedItem;

import java.io.IOException;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CategoryFeedParser extends Parser {

    /**
     * Root element names. An rss root means each entry is an item element, and a categories root
     * means each entry is a category element.
     */
    private static final String ROOT_V1 = "rss";
    private static final String ROOT_V2 = "categories";

    private final Logger _logger = LoggerFactory.getLogger(CategoryFeedParser.class);

    @Override
    protected ArrayList<FeedItem> loadItems(XmlPullParser xmlParser) {
        ArrayList<FeedItem> items = new ArrayList<FeedItem>();
        // Stays null until a recognised root element is seen. Until then every start tag is tested
        // as a possible root, and no items are collected.
        String itemTag = null;
        try {
            // Continue loading until EOF is reached.
            while (xmlParser.next() != XmlPullParser.END_DOCUMENT) {
                int eventType = xmlParser.getEventType();
                switch (eventType) {
                    // Only start tags are handled, because loadItem consumes everything inside an
                    // item, including its closing tag.
                    case XmlPullParser.START_TAG:
                        if (itemTag == null) {
                            // Determine what the item node is called depending on the version.
                            if (xmlParser.getName().equalsIgnoreCase(ROOT_V1)) {
                                itemTag = "item";
                            }
                            else if (xmlParser.getName().equalsIgnoreCase(ROOT_V2)) {
                                itemTag = "category";
                            }
                        }
                        else if (xmlParser.getName().equalsIgnoreCase(itemTag)) {
                            // A malformed item is logged and skipped so later items can still
                            // load. Any other exception, such as an IOException, ends the outer
                            // loop, and the items read so far are returned.
                            try {
                                items.add(loadItem(xmlParser));
                            }
                            catch (XmlPullParserException e) {
                                _logger.error("Error parsing category item.", e);
                            }
                        }
                }
            }
        }
        catch (Exception e) {
            _logger.error("Error parsing feed.", e);
        }
        return items;
    }

    /**
     * Called with the parser on the item's start tag, and returns once the matching end tag is
     * read. The name check on END_TAG matters because child elements such as title produce their
     * own END_TAG events.
     */
    private CategoryItem loadItem(XmlPullParser xmlParser) throws IOException, XmlPullParserException {
        CategoryItem categoryItem = new CategoryItem();
        String itemTag = xmlParser.getName();

        // Continue processing until the closing item node is reached.
       while (xmlParser.next() != XmlPullParser.END_TAG || !xmlParser.getName().equalsIgnoreCase(itemTag)) {
            switch (xmlParser.getEventType()) {
                case XmlPullParser.START_TAG:
                    if (xmlParser.getName().equalsIgnoreCase("title")) {
                        // Read before getXmlNodeText because XmlPullParser only exposes attributes
                        // while it is on a start tag. A missing attribute defaults to false, so
                        // the title is shown only when alwaysShow is true in any letter case.
                        String showAttribute = getXmlAttributeText(xmlParser, "alwaysShow", "false");
                        categoryItem.setAlwaysShowTitle(showAttribute.equalsIgnoreCase("true"));
                        categoryItem.setName(getXmlNodeText(xmlParser));
                    }
                    else if (xmlParser.getName().equalsIgnoreCase("enabled")) {
                        // The flag comes from the enabled element's own enabled attribute. When
                        // that attribute is missing, the item counts as enabled.
                        String enabledAttribute = getXmlAttributeText(xmlParser, "enabled", "true");
                        categoryItem.setEnabled(enabledAttribute.equalsIgnoreCase("true"));
                    }
                    else if (xmlParser.getName().equalsIgnoreCase("link")) {
                        categoryItem.setURL(getXmlNodeText(xmlParser));
                    }
                    else if (xmlParser.getName().equalsIgnoreCase("thumbnail")) {
                        categoryItem.setImageURL(getXmlNodeText(xmlParser));
                    }
                    else if (xmlParser.getName().equalsIgnoreCase("poster")) {
                        categoryItem.setPosterURL(getXmlNodeText(xmlParser));
                    }
                    else if (xmlParser.getName().equalsIgnoreCase("image")) {
                        // A style is only specified if there are separate light and dark images.
                        String style = getXmlAttributeText(xmlParser, "style", "");
                        // An image with no style, or with a style other than light or dark, sets
                        // nothing.
                        if (style.equalsIgnoreCase("light")) {
                            categoryItem.setLightImageURL(getXmlAttributeText(xmlParser, "url"));
                        }
                        else if (style.equalsIgnoreCase("dark")) {
                            categoryItem.setDarkImageURL(getXmlAttributeText(xmlParser, "url"));
                       }
                    }
                    else if (xmlParser.getName().equalsIgnoreCase("categoryType")) {
                        String categoryType = getXmlNodeText(xmlParser);
                        categoryItem.setSubCategoryItemsType(getCategoryType(categoryType));
                    }
                    else if (xmlParser.getName().equalsIgnoreCase("subs")) {
                        // Another level of categories has been encountered.
                        ArrayList<CategoryItem> subItems = new ArrayList<CategoryItem>();
                        // Scans forward to the closing subs tag, or to the end of the document.
                        // Each recursive loadItem call consumes its own category element, so
                        // deeper subs levels are handled by deeper recursion. Sub-items are
                        // matched as category even in an rss feed.
                        while (xmlParser.next() != XmlPullParser.END_DOCUMENT) {
                            if (xmlParser.getEventType() == XmlPullParser.START_TAG) {
                                if (xmlParser.getName().equalsIgnoreCase("category")) {
                                    subItems.add(loadItem(xmlParser));
                                }
                            }
                            else if (xmlParser.getEventType() == XmlPullParser.END_TAG) {
                                if (xmlParser.getName().equalsIgnoreCase("subs")) {
                                    // Nothing more to process under the subs node.
                                    break;
                                }
                            }
                        }
                        categoryItem.setSubCategories(subItems);
                    }
                    break;
            }
        }
        return categoryItem;
    }

    /**
     * Matches without regard to letter case: for example, Audio gives MEDIA_AUDIO_CATEGORY and
     * categories gives SUB_CATEGORIES. Null, empty or unrecognised text gives UNKNOWN.
     */
    private FeedType getCategoryType(String categoryType) {
        if (!TextUtils.isEmpty(categoryType)) {
            if (categoryType.equalsIgnoreCase("audio")) {
                return FeedType.MEDIA_AUDIO_CATEGORY;
            }
            else if (categoryType.equalsIgnoreCase("video")) {
                return FeedType.MEDIA_VIDEO_CATEGORY;
            }
            else if (categoryType.equalsIgnoreCase("streams")) {
                return FeedType.MEDIA_STREAM_CATEGORY;
            }
            else if (categoryType.equalsIgnoreCase("news")) {
                return FeedType.NEWS_CATEGORY;
            }
            else if (categoryType.equalsIgnoreCase("schedule")) {
                return FeedType.SCHEDULE_CATEGORY;
            }
            else if (categoryType.equalsIgnoreCase("categories")) {
                return FeedType.SUB_CATEGORIES;
            }
            else if (categoryType.equalsIgnoreCase("store")) {
                return FeedType.STORE;
            }
        }
        return FeedType.UNKNOWN;
    }
}
