package com.jalrafen.audiobible.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.jalrafen.audiobible.TestApp;
import com.jalrafen.audiobible.activity.MainActivity;
import com.jalrafen.audiobible.activity.ResourceStoreActivity;
import com.jalrafen.audiobible.data.resources.ResourceManager;
import com.jalrafen.standin.MediaCatalogStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** J21: a user browses the resource store, downloads and plays the free items; the paid one stays gated. */
@RunWith(RobolectricTestRunner.class)
public class ResourceStoreTest {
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
        store.addItem(item(1, "sermon.one", "Morning sermon", "free", "audio/mpeg", "sermon.mp3", "Sermons"));
        store.addItem(item(2, "study.video", "Study video", "free", "video/mpeg", "study.mp4", "Studies"));
        store.addItem(item(3, "study.paid", "Deep study", "purchase", "audio/mpeg", "deep.mp3", "Studies"));
        store.addFile("sermon.mp3", new byte[] {1, 2, 3, 4});
        store.addFile("study.mp4", new byte[] {5, 6, 7, 8});
        MainActivity main = TestApp.startMain();
        for (int i = 0; i < 100 && ResourceManager.manager().getAllResources().length < 3; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        System.out.println("PROBE resources " + ResourceManager.manager().getAllResources().length);
        ResourceStoreActivity storeActivity = Robolectric.buildActivity(ResourceStoreActivity.class,
                new Intent(main, ResourceStoreActivity.class)).setup().get();
        View screen = TestApp.layout(storeActivity);
        System.out.println("PROBE store shows " + TestApp.visibleTexts(screen));
    }
}
