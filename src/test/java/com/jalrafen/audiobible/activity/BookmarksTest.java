/*
 * Walks through bookmarking in the running app. Two verses of the loaded chapter are bookmarked
 * from the Bible tab. The list opened from the User content tab is then used to rename one, open
 * one at its verse and delete one. PageScripts shadows WebView so that each URL passed to loadUrl
 * lands in a static list, including the javascript: calls the app makes to the chapter page;
 * scripts filters that list by function name. The helpers open, menu, clickCard and pageLoaded act
 * as a user's taps and are imported by other tests.
 */
package com.jalrafen.audiobible.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.TestApp;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.fragment.PlayerFragment;
import com.jalrafen.audiobible.fragment.UserContentFragment;
import com.jalrafen.audiobible.view.StyleableWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Bookmarks: a verse of Genesis 1 bookmarked from the Bible tab, the list opened from the
 * User content tab, one bookmark edited, one opened at its verse, one deleted.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BookmarksTest.PageScripts.class)
public class BookmarksTest {
    @Test
    public void bookmarkAddListEditOpenDelete() throws Exception {
        MainActivity main = TestApp.startMain();
        main.findViewById(R.id.main_tab_bible).performClick();
        PlayerFragment player = main.getBibleTabFragment();
        pageLoaded(player);

        // The list is static and fills during page load, so it is cleared to count only what the
        // first bookmark sends.
        PageScripts.scripts.clear();
        // Verse index 0 is Genesis 1:1, as the list later shows; the request starts the editor
        // that open picks up.
        player.onBookmarkRequest(0);
        BookmarkEditorActivity editor = open(main, BookmarkEditorActivity.class);
        ((EditText) editor.findViewById(R.id.bookmark_editor_edit_text)).setText("Creation");
        menu(editor, "Save");
        // Scripts keep the order loadUrl saw them in; get(1) throws if fewer than two indicator
        // calls were sent.
        List<String> indicators = scripts("setElementBookmarkIndicatorVisible(");
        assertTrue(indicators.get(0).endsWith("true)"));
        assertFalse(indicators.get(1).endsWith("true)"));

        // Index 2 is Genesis 1:3.
        player.onBookmarkRequest(2);
        menu(open(main, BookmarkEditorActivity.class), "Save"); // the verse text is the title

        main.findViewById(R.id.main_tab_user_content).performClick();
        TestApp.layout(main);
        // An id of 0 taps the whole card.
        clickCard(find(main, UserContentFragment.class), "Bookmarks", 0);
        BookmarksActivity list = open(main, BookmarksActivity.class);
        List<String> texts = TestApp.visibleTexts(TestApp.layout(list));
        assertTrue(texts.contains("Genesis 1:1") && texts.contains("Creation") && texts.contains("Genesis 1:3"));
        assertFalse(texts.contains("No bookmarks yet"));

        // The card is expanded before its edit button is tapped.
        clickCard(list.getWindow().getDecorView(), "Creation", R.id.bookmark_card_expand_button);
        clickCard(list.getWindow().getDecorView(), "Creation", R.id.bookmark_card_edit_button);
        // The editor is started for a result, so its intent comes from
        // getNextStartedActivityForResult rather than getNextStartedActivity.
        Intent edit = shadowOf(list).getNextStartedActivityForResult().intent;
        editor = Robolectric.buildActivity(BookmarkEditorActivity.class, edit).setup().get();
        ((EditText) editor.findViewById(R.id.bookmark_editor_edit_text)).setText("In the beginning");
        menu(editor, "Save");
        // Activities built apart are not linked, so the editor's result code is handed to the list
        // by hand before the new title is looked for.
        shadowOf(list).receiveResult(edit, shadowOf(editor).getResultCode(), null);
        texts = TestApp.visibleTexts(TestApp.layout(list));
        assertTrue(texts.contains("In the beginning") && !texts.contains("Creation"));

        clickCard(list.getWindow().getDecorView(), "Genesis 1:3", 0);
        main.onNewIntent(shadowOf(list).getNextStartedActivity()); // MainActivity is singleTask
        ShadowLooper.idleMainLooper();
        assertTrue(main.findViewById(R.id.main_tab_bible).isActivated());
        // Opening the bookmark stores its verse as the selected position, which must equal the
        // player's position for verse index 2.
        assertEquals(player.getBiblePositionForVerseIndex(2), UserSettings.getObject("currentlySelectedBibleVerse", BiblePosition.class));

        clickCard(list.getWindow().getDecorView(), "In the beginning", R.id.bookmark_card_delete_button);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // the snackbar goes without undo
        texts = TestApp.visibleTexts(TestApp.layout(list));
        // The deleted bookmark was the one at Genesis 1:1, leaving only Genesis 1:3.
        assertFalse(texts.contains("Genesis 1:1"));
        assertEquals(1, UserContentManager.manager().getBookmarks().size());
    }

    /** The page script of a loaded chapter tells the web view it is ready, as the device's WebView would. */
    static void pageLoaded(PlayerFragment player) {
        WebView page = TestApp.find(player.getView(), StyleableWebView.class);
        ((StyleableWebView.OnJavascriptLoadedListener) shadowOf(page).getJavascriptInterface("app")).onJavascriptLoaded();
        ShadowLooper.idleMainLooper();
    }

    static List<String> scripts(String function) {
        List<String> found = new ArrayList<>();
        for (String script : PageScripts.scripts) {
            // Matching is by prefix on "javascript:" plus the function text, and the recorded
            // order is kept.
            if (script.startsWith("javascript:" + function)) {
                found.add(script);
            }
        }
        return found;
    }

    static <T extends Activity> T open(Activity from, Class<T> type) {
        // Takes the next started intent off the shadow's record; if none was started, next is null
        // and the assertion line throws a NullPointerException.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, next).setup().get();
        // Layout gives views sizes before their visible texts are read.
        TestApp.layout(activity);
        return activity;
    }

    static View find(MainActivity main, Class<?> fragmentType) {
        for (androidx.fragment.app.Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragmentType.isInstance(fragment)) {
                // The first fragment of the type wins; its view is null if it was never created.
                return fragment.getView();
            }
        }
        throw new AssertionError(fragmentType + " not found");
    }

    /** Taps the card or row showing text, or (id not 0) the view of that id in it. */
    static void clickCard(View screen, String text, int id) {
        // Only the first RecyclerView under the screen is searched.
        RecyclerView list = TestApp.find(screen, RecyclerView.class);
        for (int i = 0; i < list.getChildCount(); i++) {
            View card = list.getChildAt(i);
            if (TestApp.visibleTexts(card).contains(text)) {
                (id == 0 ? card : card.findViewById(id)).performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError(text + " not shown");
    }

    /** Picks the options menu item of that title, as the user does in the toolbar. */
    static void menu(Activity activity, String title) {
        RoboMenu menu = new RoboMenu(activity);
        // The menu is built fresh on each call, create then prepare, so items changed in
        // onPrepareOptionsMenu are seen as shown.
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Titles are CharSequences, so contentEquals compares their characters exactly.
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                activity.onOptionsItemSelected(menu.getItem(i));
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError(title + " not in the menu");
    }

    /** Keeps the scripts the app sends to the chapter page, which the host's WebView would run. */
    @Implements(WebView.class)
    public static class PageScripts extends ShadowWebView {
        /**
         * Static, so it keeps entries across tests until cleared.
         */
        static final List<String> scripts = new ArrayList<>();

        @Implementation
        protected void loadUrl(String url) {
            scripts.add(url);
            // The URL is recorded before the normal shadow behaviour runs.
            super.loadUrl(url);
        }
    }
}
