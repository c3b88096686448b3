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
import org.robolectric.shadows.ShadowDialog;

/**
 * An item of a media feed plays in the media player: the player is prepared with the item's
 * URL, set to play, and asks the server for the file (the host's ExoPlayer decodes nothing here);
 * a YouTube video is handed to the YouTube app, or the user is told it is missing.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaPlayerTest {
    @Test
    public void feedItemsPlay() throws Exception {
        FeedStandIn feeds = new FeedStandIn()
                .put("https://feeds.example/psalms.xml", "application/rss+xml", "<rss xmlns:media=\"http://search.yahoo.com/mrss/\"><channel>"
                        + "<item><title>Psalm 23, sung</title><enclosure url=\"https://feeds.example/media/psalm23.mp3\" type=\"audio/mpeg\"/></item>"
                        + "<item><title>Psalm 121, listed</title><enclosure url=\"https://feeds.example/media/psalm121.m3u\" type=\"audio/x-mpegurl\"/></item>"
                        + "<item><title>Psalm 150, filmed</title><media:category>video</media:category>"
                        + "<enclosure url=\"https://feeds.example/media/psalm150.mp4\" type=\"video/mp4\"/></item>"
                        + "<item><title>Psalm 91, online</title><media:category>video</media:category>"
                        + "<enclosure url=\"https://www.youtube.com/watch?v=ps91&amp;t=5\" type=\"video/mp4\"/></item></channel></rss>")
                .put("https://feeds.example/media/psalm23.mp3", "audio/mpeg", "not really sound")
                .put("https://feeds.example/media/psalm150.mp4", "video/mp4", "not really a film")
                // A playlist saved on Windows: CRLF line endings and a blank line before its entry.
                .put("https://feeds.example/media/psalm121.m3u", "audio/x-mpegurl", "#EXTM3U\r\n\r\n#EXTINF:-1,Psalm 121\r\nhttps://feeds.example/media/psalm121.mp3\r\n")
                .put("https://feeds.example/media/psalm121.mp3", "audio/mpeg", "not really sound");
        FeedScreens.homeMenu("Psalms", "feed-audio", "https://feeds.example/psalms.xml");
        MainActivity main = FeedScreens.startWithMenu("Psalms");
        // Bound before any player opens, so the player activity's bind receives the service's
        // binder.
        FeedScreens.bindMediaPlayerService();

        FeedScreens.click(TestApp.layout(main), "Psalms");
        ItemsListActivity list = FeedScreens.opened(main, ItemsListActivity.class);
        FeedScreens.until("the feed's items", () -> TestApp.visibleTexts(TestApp.layout(list)).contains("Psalm 150, filmed"));

        // Each pair is a title and the URL the player must end up with; the M3U item expects the
        // mp3 its list names, not the .m3u.
        for (String[] item : new String[][] {{"Psalm 23, sung", "https://feeds.example/media/psalm23.mp3"},
                {"Psalm 150, filmed", "https://feeds.example/media/psalm150.mp4"},
                {"Psalm 121, listed", "https://feeds.example/media/psalm121.mp3"}}) {
            FeedScreens.click(TestApp.layout(list), item[0]);
            Intent play = shadowOf(list).getNextStartedActivity();
            MediaPlayerActivity player = Robolectric.buildActivity(MediaPlayerActivity.class, play).setup().get();
            assertTrue(TestApp.visibleTexts(TestApp.layout(player)).contains(item[0]));
            // The service's player still holds the item before until the new one is set (an M3U is fetched first).
            FeedScreens.until("the player prepared with " + item[1], () -> player.getService() != null && player.getService().getExoPlayerInstance() != null
                    && player.getService().getExoPlayerInstance().getCurrentMediaItem() != null
                    && item[1].equals(player.getService().getExoPlayerInstance().getCurrentMediaItem().localConfiguration.uri.toString()));
            ExoPlayer exo = player.getService().getExoPlayerInstance();
            assertTrue(exo.getPlayWhenReady());
            FeedScreens.until("the file asked for", () -> feeds.requested().contains(item[1].substring("https://".length())));

            // Finished before the next item, so each pass has its own player activity.
            player.finish();
        }

        // A YouTube video goes on to the YouTube app, which this machine lacks: the user is told so.
        FeedScreens.click(TestApp.layout(list), "Psalm 91, online");
        // Only created, since the hand-off to YouTubeActivity happens on create.
        MediaPlayerActivity player = Robolectric.buildActivity(MediaPlayerActivity.class, shadowOf(list).getNextStartedActivity()).create().get();
        Intent youTube = shadowOf(player).getNextStartedActivity();
        assertEquals(YouTubeActivity.class.getName(), youTube.getComponent().getClassName());
        // The feed's "&amp;" arrives as a plain "&".
        assertEquals("https://www.youtube.com/watch?v=ps91&t=5", youTube.getStringExtra(YouTubeActivity.URL));
        Robolectric.buildActivity(YouTubeActivity.class, youTube).create();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
