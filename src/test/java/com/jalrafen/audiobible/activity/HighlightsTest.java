/*
 * Drives the app under Robolectric through a highlight's whole life: colouring a verse from the
 * Bible tab, checking the colour scripts sent to the page, finding and opening the highlight in
 * the Highlights list, and deleting it until the store is empty. A second pass tags a yellow
 * highlight, then recolours it together with another verse picked through multi-select, and checks
 * on the Tags screen that the tag still counts one highlight. Page scripts are captured by
 * BookmarksTest.PageScripts, so the capture list is cleared before the action whose scripts are
 * checked.
 */
package com.jalrafen.audiobible.activity;

import static com.jalrafen.audiobible.activity.BookmarksTest.clickCard;
import static com.jalrafen.audiobible.activity.BookmarksTest.find;
import static com.jalrafen.audiobible.activity.BookmarksTest.menu;
import static com.jalrafen.audiobible.activity.BookmarksTest.open;
import static com.jalrafen.audiobible.activity.BookmarksTest.pageLoaded;
import static com.jalrafen.audiobible.activity.BookmarksTest.scripts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.TestApp;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.fragment.PlayerFragment;
import com.jalrafen.audiobible.fragment.UserContentFragment;
import com.jalrafen.audiobible.util.JSResult;
import com.jalrafen.audiobible.view.BookView;
import com.jalrafen.audiobible.view.StyleableWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.List;

/**
 * Highlights: a verse coloured from the Bible tab, shown in the chapter and the list, opened,
 * deleted; a tagged highlight recoloured together with another verse keeps its tag.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BookmarksTest.PageScripts.class)
public class HighlightsTest {
    @Test
    public void highlightAddShowListOpenDelete() throws Exception {
        MainActivity main = TestApp.startMain();
        main.findViewById(R.id.main_tab_bible).performClick();
        PlayerFragment player = main.getBibleTabFragment();
        pageLoaded(player);

        // Clearing here makes index 0 and 1 of the colour scripts below belong only to this save,
        // not to the page's first load.
        BookmarksTest.PageScripts.scripts.clear();
        // Verse index 1 is the one the list later shows as Genesis 1:2, and the same index is
        // turned back into a position to check the reopened verse.
        player.onHighlightRequest(1);
        HighlightPickerActivity picker = open(main, HighlightPickerActivity.class);
        picker.findViewById(R.id.highlight_color_button_green).performClick();
        menu(picker, "Save");
        int green = ContextCompat.getColor(main, R.color.green_highlight_color);
        List<String> colours = scripts("setElementBackgroundColor(");
        // The shifts take the red, green and blue bytes out of the ARGB colour; for instance
        // 0xFF4CAF50 gives "rgba(76,175,80", and the alpha byte is left out of the match.
        assertTrue(colours.get(1).contains("rgba(" + (green >> 16 & 0xff) + "," + (green >> 8 & 0xff) + "," + (green & 0xff)));
        // The call ending in null comes first, before the one carrying the new colour, so the two
        // checks depend on that order.
        assertTrue(colours.get(0).endsWith("null)"));

        main.findViewById(R.id.main_tab_user_content).performClick();
        TestApp.layout(main);
        clickCard(find(main, UserContentFragment.class), "Highlights", 0);
        HighlightsActivity list = open(main, HighlightsActivity.class);
        View screen = TestApp.layout(list);
        assertTrue(TestApp.visibleTexts(screen).contains("Genesis 1:2"));
        // The indicator is compared with the full ARGB int, so its alpha must match the resource
        // colour as well.
        assertEquals(green, ((ColorDrawable) screen.findViewById(R.id.highlight_card_color_indicator).getBackground()).getColor());

        clickCard(screen, "Genesis 1:2", 0);
        // Robolectric only records the activity the card starts, so the intent is handed to
        // MainActivity by hand, and the looper is idled so the position is stored before it is
        // read.
        main.onNewIntent(shadowOf(list).getNextStartedActivity());
        ShadowLooper.idleMainLooper();
        assertEquals(player.getBiblePositionForVerseIndex(1), UserSettings.getObject("currentlySelectedBibleVerse", BiblePosition.class));

        // The card is expanded first so that its delete button can be reached.
        clickCard(screen, "Genesis 1:2", R.id.highlight_card_expand_button);
        clickCard(screen, "Genesis 1:2", R.id.highlight_card_delete_button);
        // Advances the paused main looper's clock by three seconds so that work the delete posts
        // with a delay has run before the store is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(UserContentManager.manager().getHighlights().isEmpty());
        // A fresh layout is needed before the list's texts show the empty state.
        assertTrue(TestApp.visibleTexts(TestApp.layout(list)).contains(list.getString(R.string.highlights_empty_title)));

        // Genesis 1:1 yellow with a tag, then recoloured with verse 2, both chosen through the
        // verse menu's "select several": the highlight keeps its tag
        player.onHighlightRequest(0);
        picker = open(main, HighlightPickerActivity.class);
        picker.findViewById(R.id.highlight_color_button_yellow).performClick();
        menu(picker, "Tags");
        // Each press goes to whichever dialog is latest at that moment, and the looper is idled
        // after it so the next dialog exists before it is looked up.
        button(DialogInterface.BUTTON_NEUTRAL); // New tag
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edit_text)).setText("Creation");
        button(DialogInterface.BUTTON_POSITIVE);
        button(DialogInterface.BUTTON_POSITIVE);
        menu(picker, "Save");

        BookView book = TestApp.find(player.getView(), BookView.class);
        WebView page = TestApp.find(book, StyleableWebView.class);
        // The link is handed straight to the WebViewClient, the same path a tap on the page takes,
        // and the touch-down below is left unreleased so that it becomes a long press.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "ab://verse/01001001"); // a tap, then a long press
        long now = SystemClock.uptimeMillis();
        book.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // One simulated second lets the long-press timer fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The page's answers to the app's script queries are fed in order through the "result"
        // interface, with an idle after each so the next query goes out before its answer is set.
        for (String answer : new String[] {"01001001", "10,10,200,40", "undefined"}) { // the page's answers
            ((JSResult) shadowOf(page).getJavascriptInterface("result")).setResult(answer);
            ShadowLooper.idleMainLooper();
        }
        // The study menu is the latest popup window; its multi-select button starts choosing
        // several verses.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.study_menu_multi_select_button).performClick();
        // With multi-select on, this second link adds a second verse to the selection rather than
        // opening it.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "ab://verse/01001002");
        player.getView().findViewById(R.id.player_multi_select_highlight_button).performClick();
        picker = open(main, HighlightPickerActivity.class);
        picker.findViewById(R.id.highlight_color_button_green).performClick();
        menu(picker, "Save");
        // Two highlights, one for each verse.
        assertEquals(2, UserContentManager.manager().getHighlights().size());

        main.findViewById(R.id.main_tab_user_content).performClick();
        TestApp.layout(main);
        clickCard(find(main, UserContentFragment.class), "Tags", 0);
        TagsActivity tags = open(main, TagsActivity.class);
        screen = TestApp.layout(tags);
        clickCard(screen, "Creation", R.id.tag_card_expand_button);
        TestApp.layout(tags);
        // The count stays 1 after the recolour, which checks that the tag was kept.
        assertEquals("1", ((TextView) screen.findViewById(R.id.tag_card_highlights_count_text_view)).getText().toString());
    }

    /**
     * Presses a button on the latest dialog and runs the main looper so that the click's posted
     * work is done.
     */
    private static void button(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }
}
