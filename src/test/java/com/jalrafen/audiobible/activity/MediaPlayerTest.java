package com.jalrafen.audiobible.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.android.exoplayer2.ExoPlayer;
import com.jalrafen.audiobible.TestApp;
import com.jalrafen.standin.FeedStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * J23: an item of a media feed plays in the media player: the player is prepared with the item's
 * URL, set to play, and asks the server for the file (the host's ExoPlayer decodes nothing here).
 */
@RunWith(RobolectricTestRunner.class)
public class MediaPlayerTest {
    @Test
    public void feedItemsPlay() throws Exception {
        FeedStandIn feeds = new FeedStandIn()
                .put("https://feeds.example/psalms.xml", "application/rss+xml", "<rss xmlns:media=\"http://search.yahoo.com/mrss/\"><channel>"
                        + "<item><title>Psalm 23, sung</title><enclosure url=\"https://feeds.example/media/psalm23.mp3\" type=\"audio/mpeg\"/></item>"
                        + "<item><title>Psalm 150, filmed</title><media:category>video</media:category>"
                        + "<enclosure url=\"https://feeds.example/media/psalm150.mp4\" type=\"video/mp4\"/></item></channel></rss>")
                .put("https://feeds.example/media/psalm23.mp3", "audio/mpeg", "not really sound")
                .put("https://feeds.example/media/psalm150.mp4", "video/mp4", "not really a film");
        FeedScreens.homeMenu("Psalms", "feed-audio", "https://feeds.example/psalms.xml");
        MainActivity main = FeedScreens.startWithMenu("Psalms");
        FeedScreens.bindMediaPlayerService();

        FeedScreens.click(TestApp.layout(main), "Psalms");
        ItemsListActivity list = FeedScreens.opened(main, ItemsListActivity.class);
        FeedScreens.until("the feed's items", () -> TestApp.visibleTexts(TestApp.layout(list)).contains("Psalm 150, filmed"));

        for (String[] item : new String[][] {{"Psalm 23, sung", "https://feeds.example/media/psalm23.mp3"},
                {"Psalm 150, filmed", "https://feeds.example/media/psalm150.mp4"}}) {
            FeedScreens.click(TestApp.layout(list), item[0]);
            Intent play = shadowOf(list).getNextStartedActivity();
            MediaPlayerActivity player = Robolectric.buildActivity(MediaPlayerActivity.class, play).setup().get();
            assertTrue(TestApp.visibleTexts(TestApp.layout(player)).contains(item[0]));
            FeedScreens.until("the player prepared", () -> player.getService() != null && player.getService().getExoPlayerInstance() != null
                    && player.getService().getExoPlayerInstance().getCurrentMediaItem() != null);
            ExoPlayer exo = player.getService().getExoPlayerInstance();
            assertEquals(item[1], exo.getCurrentMediaItem().localConfiguration.uri.toString());
            assertTrue(exo.getPlayWhenReady());
            FeedScreens.until("the file asked for", () -> feeds.requested().contains(item[1].substring("https://".length())));

            player.finish();
        }
    }
}
