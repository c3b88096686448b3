package com.jalrafen.audiobible.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.jalrafen.audiobible.TestApp;
import com.jalrafen.audiobible.data.parser.FeedType;
import com.jalrafen.audiobible.data.parser.item.CategoryItem;
import com.jalrafen.audiobible.data.parser.item.MediaItem;
import com.jalrafen.standin.FeedStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * J39: on a television a user opens a media category and plays its audio and video items. The
 * category screen is opened with the intent a home-row category sends (TvMediaFragment): the home
 * rows wait for billing's restore after the catalogue has loaded, and at start both come before
 * the TV home screen is up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class TvMediaPlaybackTest {
    @Test
    public void playsAudioAndVideoFromCategory() throws Exception {
        new FeedStandIn().put("https://feeds.example/psalms.xml", "application/rss+xml", "<rss xmlns:media=\"http://search.yahoo.com/mrss/\"><channel>"
                + "<item><title>Psalm 23, sung</title><enclosure url=\"https://feeds.example/media/psalm23.mp3\" type=\"audio/mpeg\"/></item>"
                + "<item><title>Psalm 150, filmed</title><media:category>video</media:category>"
                + "<enclosure url=\"https://feeds.example/media/psalm150.mp4\" type=\"video/mp4\"/></item></channel></rss>");
        TvMainActivity main = TvBrowseTest.startTv();
        CategoryItem psalms = new CategoryItem();
        psalms.setName("Sung psalms");
        psalms.setURL("https://feeds.example/psalms.xml");
        main.startActivity(new Intent(main, TvCategoryActivity.class).putExtra("category", psalms)
                .putExtra("categoryType", FeedType.MEDIA_AUDIO_CATEGORY.getCategoryItemType()));
        TvCategoryActivity category = FeedScreens.opened(main, TvCategoryActivity.class);
        FeedScreens.until("the category's items", () -> TestApp.visibleTexts(TestApp.layout(category)).contains("Psalm 150, filmed"));

        FeedScreens.click(TestApp.layout(category), "Psalm 23, sung");
        Intent audio = shadowOf(category).getNextStartedActivity();
        assertEquals(TvAudioPlaybackActivity.class.getName(), audio.getComponent().getClassName());
        assertEquals("https://feeds.example/media/psalm23.mp3", audio.<MediaItem>getParcelableExtra("mediaItem").getURL());
        FeedScreens.click(TestApp.layout(category), "Psalm 150, filmed");
        Intent video = shadowOf(category).getNextStartedActivity();
        assertEquals(TvVideoPlaybackActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("https://feeds.example/media/psalm150.mp4", video.<MediaItem>getParcelableExtra("mediaItem").getURL());
    }
}
