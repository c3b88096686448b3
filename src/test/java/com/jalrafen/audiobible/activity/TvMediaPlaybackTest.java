/*
 * Checks on a television that feed items open the right screens: audio and video items of a media
 * category start their players, a news item opens its link in the web browser, and schedules show
 * their programmes. Four feeds are served by URL, the TV home is started, and each screen is
 * started from it with a category item naming a feed. Each step polls until the feed's text is
 * laid out and then clicks an item or checks the text. For each click, the test checks the class
 * of the started activity and the URL passed to it.
 */
package com.jalrafen.audiobible.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.jalrafen.audiobible.TestApp;
import com.jalrafen.audiobible.data.parser.FeedType;
import com.jalrafen.audiobible.data.parser.item.CategoryItem;
import com.jalrafen.audiobible.data.parser.item.MediaItem;
import com.jalrafen.standin.FeedStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/**
 * On a television a user opens a media category and plays its audio and video items, opens a
 * news item's page, and opens a schedule's programme grid. The category and schedule screens are
 * opened with the intents a home-row category sends (TvMediaFragment): the home rows wait for
 * billing's restore after the catalogue has loaded, and at start both come before the TV home
 * screen is up. A schedule of fewer days than the grid shows shows its programme too.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class TvMediaPlaybackTest {
    @Test
    public void playsAudioAndVideoFromCategory() throws Exception {
        // Serves four feeds: an RSS category with one audio item and one item marked video, an RSS
        // news feed whose item has a link, and two programme schedules.
        new FeedStandIn().put("https://feeds.example/psalms.xml", "application/rss+xml", "<rss xmlns:media=\"http://search.yahoo.com/mrss/\"><channel>"
                + "<item><title>Psalm 23, sung</title><enclosure url=\"https://feeds.example/media/psalm23.mp3\" type=\"audio/mpeg\"/></item>"
                + "<item><title>Psalm 150, filmed</title><media:category>video</media:category>"
                + "<enclosure url=\"https://feeds.example/media/psalm150.mp4\" type=\"video/mp4\"/></item></channel></rss>")
                .put("https://feeds.example/news.xml", "application/rss+xml", "<rss><channel><item><title>New recording of Genesis</title>"
                        + "<link>https://feeds.example/news/genesis.html</link></item></channel></rss>")
                // Three days, as many as the grid shows; the later programmes run all day, so they show at any hour.
                .put("https://feeds.example/radio.xml", "application/xml", "<schedule><day date=\"2024-06-03\">"
                        + "<program><title>Morning Psalms</title><start>06:00</start><end>06:30</end></program>"
                        + "<program><title>Evening Gospel</title><start>21:00</start><end>21:45</end></program></day>"
                        + "<day date=\"2024-06-04\"><program><title>Bible Day</title><start>00:00</start><end>24:00</end></program></day>"
                        + "<day date=\"2024-06-05\"><program><title>Psalms All Day</title><start>00:00</start><end>24:00</end></program></day></schedule>")
                // Two days, fewer than the grid shows (a first day of one programme is not shown, so it has two).
                .put("https://feeds.example/weekend.xml", "application/xml", "<schedule><day date=\"2024-06-08\">"
                        + "<program><title>Saturday Morning</title><start>00:00</start><end>12:00</end></program>"
                        + "<program><title>Saturday Evening</title><start>12:00</start><end>24:00</end></program></day>"
                        + "<day date=\"2024-06-09\"><program><title>Sunday Hymns</title><start>00:00</start><end>24:00</end></program></day></schedule>");
        // The TV home comes up first; the category and schedule screens are then started from it
        // with the extras a home row would send.
        TvMainActivity main = TvBrowseTest.startTv();
        // A category item carries the shown name and the feed URL that the screen loads.
        CategoryItem psalms = new CategoryItem();
        psalms.setName("Sung psalms");
        psalms.setURL("https://feeds.example/psalms.xml");
        // categoryType tells the screen which kind of category it shows; here the media audio
        // type's item type.
        main.startActivity(new Intent(main, TvCategoryActivity.class).putExtra("category", psalms)
                .putExtra("categoryType", FeedType.MEDIA_AUDIO_CATEGORY.getCategoryItemType()));
        TvCategoryActivity category = FeedScreens.opened(main, TvCategoryActivity.class);
        // Waits for the last item, the video one, so both items are laid out before any click.
        FeedScreens.until("the category's items", () -> TestApp.visibleTexts(TestApp.layout(category)).contains("Psalm 150, filmed"));

        // The audio item starts the TV audio player, passed a media item whose URL is the item's
        // enclosure.
        FeedScreens.click(TestApp.layout(category), "Psalm 23, sung");
        Intent audio = shadowOf(category).getNextStartedActivity();
        assertEquals(TvAudioPlaybackActivity.class.getName(), audio.getComponent().getClassName());
        assertEquals("https://feeds.example/media/psalm23.mp3", audio.<MediaItem>getParcelableExtra("mediaItem").getURL());
        // The item whose media category is video starts the TV video player instead.
        FeedScreens.click(TestApp.layout(category), "Psalm 150, filmed");
        Intent video = shadowOf(category).getNextStartedActivity();
        assertEquals(TvVideoPlaybackActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("https://feeds.example/media/psalm150.mp4", video.<MediaItem>getParcelableExtra("mediaItem").getURL());

        CategoryItem news = new CategoryItem();
        news.setName("News");
        news.setURL("https://feeds.example/news.xml");
        // A news category's item opens its link in the TV web browser rather than in a player.
        main.startActivity(new Intent(main, TvCategoryActivity.class).putExtra("category", news).putExtra("categoryType", FeedType.NEWS));
        TvCategoryActivity newsCategory = FeedScreens.opened(main, TvCategoryActivity.class);
        FeedScreens.until("the news item", () -> TestApp.visibleTexts(TestApp.layout(newsCategory)).contains("New recording of Genesis"));
        FeedScreens.click(TestApp.layout(newsCategory), "New recording of Genesis");
        // The link reaches the browser both as its url extra and as the URL its WebView last
        // loaded.
        TvWebBrowserActivity page = FeedScreens.opened(newsCategory, TvWebBrowserActivity.class);
        assertEquals("https://feeds.example/news/genesis.html", page.getIntent().getStringExtra("url"));
        assertEquals("https://feeds.example/news/genesis.html", shadowOf(TestApp.find(TestApp.layout(page), WebView.class)).getLastLoadedUrl());

        CategoryItem radio = new CategoryItem();
        radio.setName("Radio");
        radio.setURL("https://feeds.example/radio.xml");
        // The schedule screen takes its category under scheduleCategory and is given no category
        // type.
        main.startActivity(new Intent(main, TvScheduleActivity.class).putExtra("scheduleCategory", radio));
        TvScheduleActivity schedule = FeedScreens.opened(main, TvScheduleActivity.class);
        // Waits for the last day's programme, then checks that the second day's all-day programme
        // is shown too.
        FeedScreens.until("the programmes", () -> TestApp.visibleTexts(TestApp.layout(schedule)).contains("Psalms All Day"));
        assertTrue(TestApp.visibleTexts(TestApp.layout(schedule)).containsAll(Arrays.asList("Bible Day", "Psalms All Day")));

        CategoryItem weekend = new CategoryItem();
        weekend.setName("Weekend");
        weekend.setURL("https://feeds.example/weekend.xml");
        // The two-day schedule, shorter than the grid, must still show its programme.
        main.startActivity(new Intent(main, TvScheduleActivity.class).putExtra("scheduleCategory", weekend));
        TvScheduleActivity shortSchedule = FeedScreens.opened(main, TvScheduleActivity.class);
        // Only the second day's programme is awaited; nothing is asserted about the first day's
        // two programmes.
        FeedScreens.until("the second day's programme", () -> TestApp.visibleTexts(TestApp.layout(shortSchedule)).contains("Sunday Hymns"));
    }
}
