package com.jalrafen.audiobible.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The side menu's Help opens the help web page; About's Copyrights opens the text viewer. */
@RunWith(RobolectricTestRunner.class)
public class WebViewerTest {
    @Test
    public void helpShowsItsWebPageAndCopyrightsItsText() throws Exception {
        MainActivity main = TestApp.startMain();
        // Each call consumes one recorded intent, so this empties the queue and the next read
        // returns only what the Help tap starts.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // the permission requests of the start
        }
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);

        tapRow(main, main.findViewById(R.id.player_menu_list_view), main.getString(R.string.player_menu_help));
        // setup() runs create, start and resume, so the activity's views exist before the lookups
        // below.
        WebActivity web = Robolectric.buildActivity(WebActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        WebView page = web.findViewById(R.id.html_viewer_web_view);
        // The WebView shadow records the URL last passed to loadUrl.
        assertEquals(main.getString(R.string.help_url), shadowOf(page).getLastLoadedUrl());
        assertTrue(TestApp.visibleTexts(TestApp.layout(web)).contains(main.getString(R.string.player_menu_help)));

        tapRow(main, main.findViewById(R.id.player_menu_list_view), main.getString(R.string.about));
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        tapRow(about, about.findViewById(R.id.about_list_view), main.getString(R.string.about_copyrights));
        TextViewerActivity text = Robolectric.buildActivity(TextViewerActivity.class, shadowOf(about).getNextStartedActivity()).setup().get();
        // Lays the text viewer out first so its visible texts can be read.
        java.util.List<String> shown = TestApp.visibleTexts(TestApp.layout(text));
        System.out.println("Copyrights shows: " + shown);
        assertTrue(shown.contains(main.getString(R.string.about_copyrights)));
        assertTrue(shown.get(shown.size() - 1).startsWith(main.getString(R.string.app_name_full)));
    }

    /**
     * Only the ListView's attached children are searched, so a row scrolled out of view is not
     * found and the AssertionError lists what was visible.
     */
    private static void tapRow(android.app.Activity activity, ListView list, String label) {
        // Layout first, or the list has no child rows to search.
        TestApp.layout(activity);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (TestApp.visibleTexts(list.getChildAt(i)).contains(label)) {
                // Child indexes count from the first visible row; with first visible position 2
                // and a match at child 1, the adapter position is 3.
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
                return;
            }
        }
        throw new AssertionError("no row " + label + " in " + TestApp.visibleTexts(list));
    }
}
