/*
 * Serves a set of RSS and JSON feeds and a Home menu of three feed buttons, then checks what
 * ItemsListActivity does with each. A category feed lists categories that open their own feeds.
 * Media items start an activity carrying a MediaItem of the right type and URL, and news items
 * open WebActivity at their link. Last, the feed server is stopped, and a category not fetched
 * before must show no items while the screen stays open.
 */
package com.jalrafen.audiobible.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.TestApp;
import com.jalrafen.audiobible.data.parser.item.MediaItem;
import com.jalrafen.standin.FeedStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The Home menu's feeds list their categories and items; an item opens in the player or as a web page. */
@RunWith(RobolectricTestRunner.class)
public class FeedsTest {
    @Test
    public void categoriesMediaAndNews() throws Exception {
        // The categories feed links to psalms.xml and letters.xml, but only psalms.xml is served;
        // letters.xml is first asked for after the server stops.
        FeedStandIn feeds = new FeedStandIn()
                .put("https://feeds.example/categories.xml", "application/rss+xml", "<rss><channel>"
                        + "<item><title>Sung psalms</title><link>https://feeds.example/psalms.xml</link></item>"
                        + "<item><title>Letters</title><link>https://feeds.example/letters.xml</link></item></channel></rss>")
                .put("https://feeds.example/psalms.xml", "application/rss+xml", "<rss xmlns:media=\"http://search.yahoo.com/mrss/\"><channel>"
                        + "<item><title>Psalm 23, sung</title><description>The shepherd psalm</description>"
                        + "<enclosure url=\"https://feeds.example/media/psalm23.mp3\" type=\"audio/mpeg\"/></item>"
                        + "<item><title>Psalm 150, filmed</title><media:category>video</media:category>"
                        + "<enclosure url=\"https://feeds.example/media/psalm150.mp4\" type=\"video/mp4\"/></item></channel></rss>")
                .put("https://feeds.example/news.xml", "application/rss+xml", "<rss><channel><item><title>New recording of Genesis</title>"
                        + "<link>https://feeds.example/news/genesis.html</link><description>Read by a new voice</description></item></channel></rss>")
                // A JSON news feed whose second item has neither an image nor a poster.
                .put("https://feeds.example/news.json", "application/json", "{\"videos\": ["
                        + "{\"title\": \"Choir tour dates\", \"url\": \"https://feeds.example/news/tour.html\", \"poster\": \"https://feeds.example/news/tour.jpg\"},"
                        + "{\"title\": \"New recording of Exodus\", \"url\": \"https://feeds.example/news/exodus.html\"}]}");
        // Buttons come in threes of title, action and value: the audio category button and two
        // feed-news buttons, one on the RSS news feed and one on the JSON one.
        FeedScreens.homeMenu("Listen and watch", "feed-audio-category", "https://feeds.example/categories.xml",
                "News", "feed-news", "https://feeds.example/news.xml", "Announcements", "feed-news", "https://feeds.example/news.json");
        // The menu is fetched from the org server at start, so this waits until its first button
        // shows.
        MainActivity main = FeedScreens.startWithMenu("Listen and watch");

        FeedScreens.click(TestApp.layout(main), "Listen and watch");
        ItemsListActivity list = FeedScreens.opened(main, ItemsListActivity.class);
        // Feeds load in the background, so each check waits with until rather than asserting at
        // once.
        FeedScreens.until("the two categories", () -> TestApp.visibleTexts(TestApp.layout(list)).containsAll(Arrays.asList("Sung psalms", "Letters")));
        FeedScreens.click(TestApp.layout(list), "Sung psalms");
        // The category's items show in the same activity.
        FeedScreens.until("the media feed's items", () -> TestApp.visibleTexts(TestApp.layout(list)).containsAll(Arrays.asList("Psalm 23, sung", "Psalm 150, filmed")));

        FeedScreens.click(TestApp.layout(list), "Psalm 23, sung");
        // The started intent carries the item as a Parcelable under "mediaItem".
        MediaItem audio = shadowOf(list).getNextStartedActivity().getParcelableExtra("mediaItem");
        assertEquals(MediaItem.MediaType.AUDIO, audio.getType());
        assertEquals("https://feeds.example/media/psalm23.mp3", audio.getURL());
        // The filmed psalm has a video category and an mp4 enclosure, and must come out as VIDEO.
        FeedScreens.click(TestApp.layout(list), "Psalm 150, filmed");
        MediaItem video = shadowOf(list).getNextStartedActivity().getParcelableExtra("mediaItem");
        assertEquals(MediaItem.MediaType.VIDEO, video.getType());
        assertEquals("https://feeds.example/media/psalm150.mp4", video.getURL());

        FeedScreens.click(TestApp.layout(main), "News");
        ItemsListActivity news = FeedScreens.opened(main, ItemsListActivity.class);
        FeedScreens.until("the news item", () -> TestApp.visibleTexts(TestApp.layout(news)).contains("New recording of Genesis"));
        FeedScreens.click(TestApp.layout(news), "New recording of Genesis");
        Intent page = shadowOf(news).getNextStartedActivity();
        // A news item opens WebActivity with its link as the "url" extra.
        assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://feeds.example/news/genesis.html", page.getStringExtra("url"));

        FeedScreens.click(TestApp.layout(main), "Announcements");
        ItemsListActivity announcements = FeedScreens.opened(main, ItemsListActivity.class);
        // The second JSON item has neither image nor poster and must still be listed.
        FeedScreens.until("both JSON news items", () -> TestApp.visibleTexts(TestApp.layout(announcements))
                .containsAll(Arrays.asList("Choir tour dates", "New recording of Exodus")));
        FeedScreens.click(TestApp.layout(announcements), "New recording of Exodus");
        assertEquals("https://feeds.example/news/exodus.html", shadowOf(announcements).getNextStartedActivity().getStringExtra("url"));

        // The feed server goes away: a category not read before stays empty, the screen stays up.
        feeds.stop();
        // Back goes from a category's items to the category list in the same activity.
        list.onBackPressed();
        FeedScreens.until("the categories again", () -> TestApp.visibleTexts(TestApp.layout(list)).contains("Letters"));
        FeedScreens.click(TestApp.layout(list), "Letters");
        // The wait ends once the server recorded a request for the letters feed.
        FeedScreens.until("the server asked", () -> feeds.requested().contains("feeds.example/letters.xml"));
        // No event marks the failed fetch's end, so a short sleep lets it finish before the list
        // is read.
        Thread.sleep(200);
        TestApp.layout(list);
        // The last fragment in the manager holds the Letters items; its list is the one checked.
        RecyclerView items = TestApp.find(list.getSupportFragmentManager().getFragments().get(list.getSupportFragmentManager().getFragments().size() - 1).requireView(), RecyclerView.class);
        // Either no adapter yet or an empty one passes.
        assertTrue(items.getAdapter() == null || items.getAdapter().getItemCount() == 0);
        assertTrue(!list.isFinishing());
    }
}
