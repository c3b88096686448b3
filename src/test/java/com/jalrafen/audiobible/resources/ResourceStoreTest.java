/*
 * Drives the resource store end to end under Robolectric. A catalogue served by
 * MediaCatalogStandIn is filled with categories, items and two files, the app is started, and the
 * test waits until ResourceManager holds the catalogue before opening the store screen. From there
 * it moves from screen to screen by clicking views, building each next activity from the intent
 * the previous one started, and idling the main looper after each click so posted work runs.
 * Downloads and streams are checked through the catalogue's list of exchanged URLs, kept in
 * request order. The open and find helpers locate views by their exact text.
 */
package com.jalrafen.audiobible.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.jalrafen.audiobible.TestApp;
import com.jalrafen.audiobible.activity.MainActivity;
import com.jalrafen.audiobible.activity.MediaPlayerActivity;
import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.activity.ResourceStoreActivity;
import com.jalrafen.audiobible.activity.ResourceStoreCategoryItemsActivity;
import com.jalrafen.audiobible.activity.ResourceStoreItemDetailsActivity;
import com.jalrafen.audiobible.data.resources.ResourceManager;
import com.jalrafen.standin.MediaCatalogStandIn;

import com.jalrafen.audiobible.fragment.ListenTest;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;

/**
 * A user browses the resource store, downloads and plays the free items; the paid one stays gated.
 * An item filed under a category the catalogue does not list leaves the rest shown, and a series whose
 * episode is sold through the series' SKU lists that episode on its details.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ListenTest.ShadowSpeedMediaPlayer.class)
public class ResourceStoreTest {
    /**
     * Builds one published media item with a single purchase option that carries the given
     * purchase type and SKU. Its download and stream links both point at file under
     * MediaCatalogStandIn.FILES. Every item reports size 4 and length 0:06, which matches the 6000
     * ms duration given to the player below.
     */
    private static JSONObject item(int id, String sku, String title, String type, String format, String file, String category) throws Exception {
        return new JSONObject().put("Id", id).put("SKU", sku).put("Title", title).put("Type", "media").put("Published", true)
                .put("Description", title + " for the week").put("Categories", new JSONArray().put(category))
                .put("PurchaseOptions", new JSONArray().put(new JSONObject().put("PurchaseType", type).put("SKU", sku)
                        .put("MediaItem", new JSONObject().put("DownloadLink", MediaCatalogStandIn.FILES + "/" + file)
                                .put("StreamLink", MediaCatalogStandIn.FILES + "/" + file).put("Format", format).put("Size", 4).put("Length", "0:06"))));
    }

    @Test
    public void browseDownloadPlayAndGate() throws Exception {
        MediaCatalogStandIn store = MediaCatalogStandIn.start();
        store.addCategory("Sermons");
        store.addCategory("Studies");
        store.addCategory("Hymns");
        store.addItem(item(4, "old.hymn", "Old hymn", "free", "audio/mpeg", "old.mp3", "Archive"));
        store.addItem(item(1, "sermon.one", "Morning sermon", "free", "audio/mpeg", "sermon.mp3", "Sermons"));
        store.addItem(item(2, "study.video", "Study video", "free", "video/mpeg", "study.mp4", "Studies"));
        store.addItem(item(3, "study.paid", "Deep study", "purchase", "audio/mpeg", "deep.mp3", "Studies"));
        // A series item has no media of its own: its Subitems name hymn.one by SKU, and its only
        // purchase option is the series' own SKU.
        store.addItem(new JSONObject().put("Id", 5).put("SKU", "hymns.series").put("Title", "Hymns of the week").put("Type", "series")
                .put("Published", true).put("Categories", new JSONArray().put("Hymns"))
                .put("Subitems", new JSONArray().put(new JSONObject().put("SKU", "hymn.one")))
                .put("PurchaseOptions", new JSONArray().put(new JSONObject().put("PurchaseType", "purchase").put("SKU", "hymns.series"))));
        JSONObject episode = item(6, "hymn.one", "Hymn one", "purchase", "audio/mpeg", "hymn1.mp3", "Hymns");
        // Rewrites the episode's purchase SKU to the series' SKU, so the episode can only be
        // bought through hymns.series.
        episode.getJSONArray("PurchaseOptions").getJSONObject(0).put("SKU", "hymns.series");
        store.addItem(episode);
        // Only the sermon and the video get file contents; this test never downloads or streams
        // the other items.
        store.addFile("sermon.mp3", new byte[] {1, 2, 3, 4});
        store.addFile("study.mp4", new byte[] {5, 6, 7, 8});
        // Every source the shadowed player opens reports a 6000 ms duration and no preparation
        // delay, so playback needs no extra looper time to become ready.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(6000, 0));
        ShadowStatFs.registerStats("/", 100000, 50000, 50000); // the device's free space
        MainActivity main = TestApp.startMain();
        // Polls up to 100 times, 100 ms apart (about 10 seconds), until the manager holds at least
        // the six items added above. Idling the main looper lets callbacks posted by the loading
        // work run.
        for (int i = 0; i < 100 && ResourceManager.manager().getAllResources().length < 6; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        ResourceStoreActivity storeActivity = Robolectric.buildActivity(ResourceStoreActivity.class,
                new Intent(main, ResourceStoreActivity.class)).setup().get();
        View screen = TestApp.layout(storeActivity);
        List<String> texts = TestApp.visibleTexts(screen);
        // On failure the message lists every visible text. The Archive item's title is not
        // required, because its category is not one of the three the catalogue lists.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Sermons", "Studies", "Hymns", "Morning sermon", "Deep study", "Hymns of the week")));

        // the free audio: download, then play
        ResourceStoreItemDetailsActivity sermon = open(storeActivity, screen, "Morning sermon");
        // The details screen shows the item's description, which item() builds as the title
        // followed by " for the week".
        assertTrue(TestApp.visibleTexts(TestApp.layout(sermon)).contains("Morning sermon for the week"));
        sermon.findViewById(R.id.resource_details_download_button).performClick();
        // The same 10-second poll, this time waiting for the sermon's content to report itself
        // downloaded.
        for (int i = 0; i < 100 && !ResourceManager.manager().getResourceFromId("sermon.one").getContent().isDownloaded(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        // One more idle lets the details screen pick up the finished download before it is laid
        // out again.
        ShadowLooper.idleMainLooper();
        // At this point exactly one URL has been exchanged with the catalogue: the sermon's
        // download link.
        assertEquals(Arrays.asList(MediaCatalogStandIn.FILES + "/sermon.mp3"), store.exchanged());
        // Once the item is downloaded, the details screen offers Delete.
        assertTrue(TestApp.visibleTexts(TestApp.layout(sermon)).contains("Delete"));
        sermon.findViewById(R.id.resource_details_play_button).performClick();
        ShadowLooper.idleMainLooper();
        // Playback is checked on ListenTest's audio service, whose player is shadowed by the speed
        // shadow named in the class config.
        assertTrue(ListenTest.audioService().isPlaying());
        // The play button is clicked a second time before the test leaves the screen; nothing is
        // asserted about that click.
        sermon.findViewById(R.id.resource_details_play_button).performClick();
        ShadowLooper.idleMainLooper();

        // the free video streams in the media player
        screen = TestApp.layout(storeActivity);
        // The category's More button is a sibling of the category title, so it is looked up from
        // the title's parent.
        View studies = find(screen, "Studies");
        ((View) studies.getParent()).findViewById(R.id.resource_category_more_button).performClick();
        ShadowLooper.idleMainLooper();
        ResourceStoreCategoryItemsActivity category = Robolectric.buildActivity(ResourceStoreCategoryItemsActivity.class,
                shadowOf(storeActivity).getNextStartedActivity()).setup().get();
        View list = TestApp.layout(category);
        assertTrue(TestApp.visibleTexts(list).containsAll(Arrays.asList("Study video", "Deep study")));
        ResourceStoreItemDetailsActivity video = open(category, list, "Study video");
        TestApp.layout(video);
        video.findViewById(R.id.resource_details_open_button).performClick();
        Intent player = TestApp.waitForStart(video);
        // Intents started before the player's are skipped. Their component may be null, hence the
        // null check before the class names are compared.
        while (!MediaPlayerActivity.class.getName().equals(player.getComponent() == null ? null : player.getComponent().getClassName())) {
            player = TestApp.waitForStart(video); // the permission request comes first
        }
        // Index 1 holds the second exchange, the video's stream, which follows the sermon download
        // at index 0.
        assertEquals(MediaCatalogStandIn.FILES + "/study.mp4", store.exchanged().get(1));

        // the paid one: no download, only its purchase
        ResourceStoreItemDetailsActivity paid = open(category, list, "Deep study");
        TestApp.layout(paid);
        // A purchase-only item shows neither download nor open; both buttons are GONE, not merely
        // invisible.
        assertEquals(View.GONE, paid.findViewById(R.id.resource_details_download_button).getVisibility());
        assertEquals(View.GONE, paid.findViewById(R.id.resource_details_open_button).getVisibility());

        // the series lists its episode
        List<String> series = TestApp.visibleTexts(TestApp.layout(open(storeActivity, TestApp.layout(storeActivity), "Hymns of the week")));
        assertTrue(series.toString(), series.contains("Hymn one"));
    }

    /** Clicks the item showing the title and opens the details screen it starts. */
    private static ResourceStoreItemDetailsActivity open(android.app.Activity from, View screen, String title) {
        // find returns null when no view shows exactly this title, so a missing title ends the
        // test with an exception here.
        View view = find(screen, title);
        // The matched text view is often not the clickable one; climbing to the first clickable
        // ancestor clicks the row that holds it.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        ShadowLooper.idleMainLooper();
        // The intent is taken from the activity hosting the clicked view, and it must target the
        // details screen before that screen is built from it.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(ResourceStoreItemDetailsActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ResourceStoreItemDetailsActivity.class, intent).setup().get();
    }

    /**
     * Searches depth-first in child order and returns the first TextView whose whole text equals
     * the given text, or null when none does; partial matches never count.
     */
    private static View find(View view, String text) {
        if (view instanceof android.widget.TextView && text.equals(((android.widget.TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = find(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
