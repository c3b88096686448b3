package com.jalrafen.audiobible.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.google.android.exoplayer2.ExoPlayer;
import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.TestApp;
import com.jalrafen.standin.FeedStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * J23: an item of a media feed plays in the media player. The player is prepared with the item's
 * URL and asks the server for it; the host's ExoPlayer decodes nothing here, so the file ends in
 * the player's playback-error message, whose OK closes the player.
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

            FeedScreens.until("the playback error", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && ShadowAlertDialog.getLatestAlertDialog().isShowing());
            AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(player.getString(R.string.playback_error), shadowOf(error).getTitle().toString());
            error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            TestApp.layout(player);
            assertTrue(player.isFinishing());
            ShadowAlertDialog.reset();
        }
    }
}
