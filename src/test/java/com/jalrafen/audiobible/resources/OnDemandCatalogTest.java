/*
 * Exercises the on-demand store against OnDemandStandIn, which holds one category with two
 * programs. One is free, with source ondemand and no SKU. The other has source catalog and a buy
 * SKU. useOnDemandCatalog makes BibleApplication's resources report the catalog flag as on; it
 * runs before MainActivity starts, and the test then waits until both series are loaded. The free
 * episode must open the media player with a link the service exchanged, and search must show one
 * hit for a matching word and a "No programs found." line for a miss. The paid series must show no
 * buy or rent button, and its episode must start nothing. The helper find walks the view tree for
 * a shown TextView with exactly the given text, and click climbs from it to the nearest clickable
 * ancestor.
 */
package com.jalrafen.audiobible.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.TestApp;
import com.jalrafen.audiobible.activity.MainActivity;
import com.jalrafen.audiobible.activity.MediaPlayerActivity;
import com.jalrafen.audiobible.activity.OnDemandSeriesActivity;
import com.jalrafen.audiobible.activity.OnDemandStoreActivity;
import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.data.ondemand.OnDemandCatalog;
import com.jalrafen.audiobible.fragment.OnDemandSearchFragment;
import com.jalrafen.standin.OnDemandStandIn;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** With the on-demand catalog on, a user browses its series, searches it, plays a free episode; the paid series stays gated. */
@RunWith(RobolectricTestRunner.class)
public class OnDemandCatalogTest {
    /**
     * A series JSON with one episode; its description is the title plus a fixed suffix, e.g.
     * "Psalms for today in short talks", and sku may be JSONObject.NULL for a free series.
     */
    private static JSONObject program(int id, String title, String source, Object sku, JSONObject episode) throws Exception {
        return new JSONObject().put("id", id).put("title", title).put("description", title + " in short talks").put("source", source)
                .put("buySku", sku).put("episodes", new JSONArray().put(episode));
    }

    /**
     * The episode's source path ends in its sourceId, so episode 101 with sourceId 501 points at
     * 501.mp4, the file the exchanged link is checked against.
     */
    private static JSONObject episode(int id, String title, int sourceId) throws Exception {
        return new JSONObject().put("id", id).put("title", title).put("description", "About " + title).put("sourceId", sourceId)
                .put("source", "https://media.service.example/ondemand/" + sourceId + ".mp4");
    }

    @Test
    public void browseSearchPlayAndGate() throws Exception {
        OnDemandStandIn service = OnDemandStandIn.start();
        // The first program pairs source "ondemand" with a null SKU, the second pairs "catalog"
        // with "letters_buy": the free and paid cases the test separates.
        service.addCategory(new JSONObject().put("id", 1).put("title", "Teachings").put("itemSize", "standard").put("programs", new JSONArray()
                .put(program(10, "Psalms for today", "ondemand", JSONObject.NULL, episode(101, "Psalm 23", 501)))
                .put(program(20, "Letters of Paul", "catalog", "letters_buy", episode(201, "Romans", 502)))));
        // Must run before startMain so the catalog load sees the flag as on.
        useOnDemandCatalog();
        MainActivity main = TestApp.startMain();
        // Polls up to 100 rounds of 100 ms until loading has stopped and both series are present,
        // idling the looper so callbacks run.
        for (int i = 0; i < 100 && (OnDemandCatalog.INSTANCE.isLoading() || OnDemandCatalog.INSTANCE.getSeries().size() < 2); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }

        // the Home menu's store button opens this screen when the on-demand catalog is on
        OnDemandStoreActivity store = Robolectric.buildActivity(OnDemandStoreActivity.class,
                new Intent(main, OnDemandStoreActivity.class)).setup().get();
        View screen = TestApp.layout(store);
        List<String> texts = TestApp.visibleTexts(screen);
        // The visible texts are the failure message, so a mismatch shows everything on screen.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Teachings", "Psalms for today", "Letters of Paul",
                "You have no purchased or rented content.")));

        // a free series: its episode plays in the media player with the exchanged link
        OnDemandSeriesActivity psalms = openSeries(store, screen, "Psalms for today");
        View series = TestApp.layout(psalms);
        assertTrue(TestApp.visibleTexts(series).containsAll(Arrays.asList("Psalms for today in short talks", "Psalm 23", "About Psalm 23")));
        click(series, "Psalm 23");
        Intent player = TestApp.waitForStart(psalms);
        // Intents without a component come first; each must be a permission request, and the next
        // started intent is read until the player's arrives.
        while (player.getComponent() == null) {
            assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", player.getAction()); // the app's own permission request comes first
            player = TestApp.waitForStart(psalms);
        }
        assertEquals(MediaPlayerActivity.class.getName(), player.getComponent().getClassName());
        // The service records each link it exchanges; a single entry, the episode's URL with a
        // token query, means the free episode was exchanged once.
        assertEquals(Arrays.asList("https://media.service.example/ondemand/501.mp4?token=audiobible-501-1"), service.exchanged());
        // The player receives the exchanged link, not the episode's plain source.
        assertEquals(service.exchanged().get(0), player.getStringExtra("videoURL"));

        // search: a hit opens the series, a miss says so
        store.<TabLayout>findViewById(R.id.tabs).getTabAt(2).select();
        // Lets the tab change attach the search fragment before searchView looks for it.
        ShadowLooper.idleMainLooper();
        View search = searchView(store);
        EditText query = search.findViewById(R.id.search_edit_text);
        query.setText("psalm");
        // Sends the keyboard's search action, as pressing search would.
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> TestApp.visibleTexts(searchView(store)).contains("Psalms for today"));
        // Only the query text and one result may be visible, so an extra hit or a leftover message
        // fails.
        assertEquals(Arrays.asList("psalm", "Psalms for today"), TestApp.visibleTexts(searchView(store)));
        query.setText("exodus");
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> TestApp.visibleTexts(searchView(store)).contains("No programs found."));
        assertEquals(Arrays.asList("exodus", "No programs found."), TestApp.visibleTexts(searchView(store)));

        // the paid series: no buy or rent offered without its price, and its episode does not play
        store.<TabLayout>findViewById(R.id.tabs).getTabAt(0).select();
        OnDemandSeriesActivity letters = openSeries(store, TestApp.layout(store), "Letters of Paul");
        series = TestApp.layout(letters);
        // Neither button is shown for this series, whose data gives no price.
        assertEquals(View.GONE, letters.findViewById(R.id.buy_button).getVisibility());
        assertEquals(View.GONE, letters.findViewById(R.id.rent_button).getVisibility());
        click(series, "Romans");
        // Nothing is expected to happen, so a fixed 500 ms wait and an idle replace polling; no
        // started activity and an unchanged exchange count show the episode did not play.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(letters).getNextStartedActivity());
        assertEquals(1, service.exchanged().size());
    }

    /** The app reads useOnDemandCatalog from R.bool.use_on_demand_catalog (off in this build) through BibleApplication's context: turn it on there. */
    private static void useOnDemandCatalog() {
        Context app = BibleApplication.getContext();
        Resources base = app.getResources();
        Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public boolean getBoolean(int id) {
                // Only use_on_demand_catalog is forced true; every other id returns the real
                // value.
                return id == R.bool.use_on_demand_catalog || super.getBoolean(id);
            }
        };
        // A static field, so every later reader of BibleApplication.context gets this wrapper.
        BibleApplication.context = new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return resources;
            }
        };
    }

    private static View searchView(OnDemandStoreActivity store) {
        // Laying out first lets a just-selected tab's fragment exist and have a view.
        TestApp.layout(store);
        for (Fragment fragment : store.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof OnDemandSearchFragment) {
                return fragment.getView();
            }
        }
        // Thrown when no attached fragment is the search fragment.
        throw new AssertionError("no search tab");
    }

    private static OnDemandSeriesActivity openSeries(Activity from, View screen, String title) {
        click(screen, title);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(OnDemandSeriesActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(OnDemandSeriesActivity.class, intent).setup().get();
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Unlike the catalog wait, this returns quietly after 100 rounds; the assertion that
        // follows each call reports the failure.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
    }

    /** Taps the item that shows the text. */
    private static void click(View screen, String text) {
        View view = find(screen, text);
        assertTrue(text, view != null);
        // The matched TextView may not be clickable itself; parents are climbed until one is, such
        // as its row.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    private static View find(View view, String text) {
        // Only a shown TextView whose whole text matches counts; hidden views and partial matches
        // are skipped.
        if (view.isShown() && view instanceof android.widget.TextView && text.equals(((android.widget.TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            // Depth-first in child order, so with two equal texts the earlier one is returned.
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
