/*
 * Checks on a television that a free item can be opened from the resource store and streamed. The
 * test registers one category and one free audio item, with its file, in the media catalogue. It
 * starts the TV home, waits until the resource manager holds the catalogue, then starts the store
 * screen with a title extra. It clicks the item's row to open its details, checks the description,
 * taps Stream Audio and checks the audio player's URL against the catalogue's record.
 */
package com.jalrafen.audiobible.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.jalrafen.audiobible.TestApp;
import com.jalrafen.audiobible.data.parser.item.MediaItem;
import com.jalrafen.audiobible.data.resources.ResourceManager;
import com.jalrafen.standin.MediaCatalogStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/**
 * On a television a user opens the resource store, a free item's details, and streams it. The
 * store is opened with the intent a store category on the home rows sends (TvMediaFragment; see
 * TvMediaPlaybackTest for why the home rows are not used).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class TvResourceStoreTest {
    @Test
    public void opensStoreItemAndStreamsIt() throws Exception {
        MediaCatalogStandIn store = MediaCatalogStandIn.start();
        store.addCategory("Sermons");
        // The item lists the Sermons category, so the store shows it in that row; its one purchase
        // option is free and carries a download and a stream link to the same file, with Size 4
        // matching the four bytes added next.
        store.addItem(new JSONObject().put("Id", 1).put("SKU", "sermon.one").put("Title", "Morning sermon").put("Type", "media")
                .put("Published", true).put("Description", "Morning sermon for the week")
                .put("LargeCoverArtUrl", MediaCatalogStandIn.FILES + "/sermon.png").put("Categories", new JSONArray().put("Sermons"))
                .put("PurchaseOptions", new JSONArray().put(new JSONObject().put("PurchaseType", "free").put("SKU", "sermon.one")
                        .put("MediaItem", new JSONObject().put("DownloadLink", MediaCatalogStandIn.FILES + "/sermon.mp3")
                                .put("StreamLink", MediaCatalogStandIn.FILES + "/sermon.mp3").put("Format", "audio/mpeg").put("Size", 4).put("Length", "0:06")))));
        store.addFile("sermon.mp3", new byte[] {1, 2, 3, 4});
        TvMainActivity main = TvBrowseTest.startTv();
        // The store screen starts only once the resource manager holds at least one resource, so
        // its rows come from the loaded catalogue.
        FeedScreens.until("the catalogue", () -> ResourceManager.manager().getAllResources().length > 0);
        main.startActivity(new Intent(main, TvResourceStoreActivity.class).putExtra(TvResourceStoreActivity.STORE_TITLE, "Our store"));
        TvResourceStoreActivity storeScreen = FeedScreens.opened(main, TvResourceStoreActivity.class);
        FeedScreens.until("the store's rows", () -> TestApp.visibleTexts(TestApp.layout(storeScreen)).containsAll(Arrays.asList("Sermons", "Morning sermon")));
        FeedScreens.click(TestApp.layout(storeScreen), "Morning sermon");
        TvResourceDetailsActivity details = FeedScreens.opened(storeScreen, TvResourceDetailsActivity.class);
        assertTrue(TestApp.visibleTexts(TestApp.layout(details)).contains("Morning sermon for the week"));

        FeedScreens.click(TestApp.layout(details), "Stream Audio");
        Intent play = TestApp.waitForStart(details);
        assertEquals(TvAudioPlaybackActivity.class.getName(), play.getComponent().getClassName());
        // The player's URL is compared with the first entry the catalogue recorded in exchanged(),
        // not with the stream link set above.
        assertEquals(store.exchanged().get(0), play.<MediaItem>getParcelableExtra("mediaItem").getURL());
    }
}
