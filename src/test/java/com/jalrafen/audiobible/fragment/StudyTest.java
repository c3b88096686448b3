package com.jalrafen.audiobible.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.TestApp;
import com.jalrafen.audiobible.activity.AboutActivity;
import com.jalrafen.audiobible.activity.MainActivity;
import com.jalrafen.audiobible.activity.PurchaseActivity;
import com.jalrafen.audiobible.activity.RelatedMaterialActivity;
import com.jalrafen.audiobible.activity.TextViewerActivity;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.widget.ZoomableImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** A study Bible's notes and pictures on the Study tab, the notes behind the study SKU, and its About pages. */
@RunWith(RobolectricTestRunner.class)
public class StudyTest {
    /**
     * Walks the study Bible end to end: the Study tab hidden until a study Bible is current, the
     * gate before the SKU is bought, the note after, the book's picture, the player-menu list and
     * the Bible's About pages.
     */
    @Test
    public void studyNotesOpenOnceBoughtAndAboutShowsTheBiblesPages() throws Exception {
        MainActivity main = TestApp.startMain();
        // Checked before the install, so this shows the tab stays hidden while no study Bible is
        // current.
        assertEquals(View.GONE, main.findViewById(R.id.main_tab_study).getVisibility());
        Library.manager().installBible(SearchTest.writeBible());
        Library.manager().setCurrentBible("en_web");
        main = TestApp.startMain(); // the app comes back with the study Bible chosen
        main.findViewById(R.id.main_tab_study).performClick();
        View screen = TestApp.layout(main);
        assertTrue(TestApp.visibleTexts(screen).toString(), TestApp.visibleTexts(screen).contains("Study notes"));

        click(main, "Study notes");
        click(main, "Creation"); // behind the study SKU, not bought
        AlertDialog gate = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(gate.isShowing());
        // Drains every start queued so far, so the next start read after the gate's button is the
        // purchase screen and not one left from launch.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // what the start asked for (permissions) is done with
        }
        gate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent buy = shadowOf(main).getNextStartedActivity();
        assertEquals(PurchaseActivity.class.getName(), buy.getComponent().getClassName());
        // The gate asks for the current Bible's related-material id, so the purchase below must
        // register exactly this string.
        String sku = Library.manager().getCurrentBible().getRelatedMaterialId();
        assertEquals(sku, buy.getStringExtra("SKU"));

        BillingManager billing = BillingManager.manager(); // the test's own purchase
        // Registered and marked bought locally, with no billing round trip; the next click on
        // "Creation" should then open the note instead of the gate.
        billing.registerProduct(sku, "Study notes", null, false, null, null, null, sku, null);
        billing.setProductPurchased(sku, "receipt", null, false);
        click(main, "Creation");
        assertTrue(shownHtml(main).contains("God made light on the first day."));
        // Both presses are needed: the next click looks for "Eden" in the list shown after them.
        main.onBackPressed();
        main.onBackPressed();
        ShadowLooper.idleMainLooper();
        click(main, "Eden"); // the book's picture
        View picture = TestApp.layout(main);
        assertTrue(TestApp.visibleTexts(picture).contains("Eden"));
        assertTrue(TestApp.find(picture, ZoomableImageView.class).getDrawable() != null);
        // Built from the intent the player menu row starts, so this checks that route reaches the
        // same note as the tab.
        Activity list = Robolectric.buildActivity(RelatedMaterialActivity.class, PlayerMenuTest.clickMenuRow(main, "Study notes")).setup().get();
        click(list, "Creation"); // the list from the player menu opens its entry
        assertTrue(shownHtml(list).contains("God made light on the first day."));

        Activity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        TestApp.layout(about);
        ListView items = about.findViewById(R.id.about_list_view);
        // Matched through the string resource, while "About this edition" below is matched as a
        // literal.
        shadowOf(items).clickFirstItemContainingText(about.getString(R.string.about_copyrights));
        Intent copyrights = shadowOf(about).getNextStartedActivity();
        assertEquals(TextViewerActivity.class.getName(), copyrights.getComponent().getClassName());
        // Expects the study Bible's entry exactly as written, newline included.
        assertTrue(copyrights.getStringExtra("text").contains("Web Study Bible (1)\nGenesis 1 with notes."));
        shadowOf(items).clickFirstItemContainingText("About this edition");
        Activity page = Robolectric.buildActivity(RelatedMaterialActivity.class, shadowOf(about).getNextStartedActivity()).setup().get();
        TestApp.layout(page);
        assertTrue(shownHtml(page).contains("Genesis 1 with study notes."));
    }

    /**
     * Clicks a row in the last shown ListView of a depth-first walk; it assumes at least one is
     * shown.
     */
    private static void click(Activity activity, String text) {
        TestApp.layout(activity);
        ListView list = null;
        for (ListView candidate : lists(activity.getWindow().getDecorView(), new java.util.ArrayList<>())) {
            if (candidate.isShown()) {
                list = candidate;
            }
        }
        shadowOf(list).clickFirstItemContainingText(text);
        // Idles so posted work, such as fragment changes and started activities, has run before
        // the caller checks.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Does not descend into a ListView, so lists inside list rows are not collected.
     */
    private static java.util.List<ListView> lists(View view, java.util.List<ListView> found) {
        if (view instanceof ListView) {
            found.add((ListView) view);
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                lists(((android.view.ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    /**
     * Data last loaded with a base URL into the last shown WebView that has any; empty when none,
     * so contains() checks fail rather than throw.
     */
    private static String shownHtml(Activity activity) {
        TestApp.layout(activity);
        String html = "";
        for (WebView web : webViews(activity.getWindow().getDecorView(), new java.util.ArrayList<>())) {
            // Only loadDataWithBaseURL is read here; content loaded another way reads as empty.
            if (web.isShown() && shadowOf(web).getLastLoadDataWithBaseURL() != null) {
                html = shadowOf(web).getLastLoadDataWithBaseURL().data;
            }
        }
        return html;
    }

    private static java.util.List<WebView> webViews(View view, java.util.List<WebView> found) {
        if (view instanceof WebView) {
            found.add((WebView) view);
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                webViews(((android.view.ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }
}
