package com.jalrafen.audiobible.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.leanback.widget.BrowseFrameLayout;
import androidx.viewpager.widget.ViewPager;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.TestApp;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.data.resources.ResourceManager;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.data.tvmediasession.TvMediaSessionManager;
import com.jalrafen.audiobible.login.Accounts;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.standin.FeedStandIn;
import com.jalrafen.standin.MediaCatalogStandIn;
import com.jalrafen.standin.StandInServer;
import com.sun.net.httpserver.HttpHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The app on a television opens its home screen, whose tabs show their pages; once the catalogue
 * has loaded and the user has signed in, the home rows from the Home menu show and open their category.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class TvBrowseTest {
    /** Starts the app as the TV launcher does (language chosen before): InitActivity opens TvMainActivity. */
    static TvMainActivity startTv() throws InterruptedException {
        UiModeManager ui = (UiModeManager) RuntimeEnvironment.getApplication().getSystemService(Context.UI_MODE_SERVICE);
        // Sets the TV mode type on the UiModeManager shadow, in addition to the television
        // resource qualifier in @Config, for code that reads the mode from the service.
        shadowOf(ui).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        UserSettings.setString("preferredLanguage", "en");
        InitActivity init = Robolectric.buildActivity(InitActivity.class).setup().get();
        // InitActivity can start other activities before TvMainActivity, so started intents are
        // read one by one until one names TvMainActivity.
        Intent next = TestApp.waitForStart(init);
        while (!TvMainActivity.class.getName().equals(next.getComponent().getClassName())) {
            next = TestApp.waitForStart(init);
        }
        TestApp.bindRealServices();
        // Building with the captured intent hands TvMainActivity whatever extras InitActivity put
        // on it.
        TvMainActivity main = Robolectric.buildActivity(TvMainActivity.class, next).setup().get();
        TestApp.layout(main);
        return main;
    }

    /** Clicks the shown view with this text, or the nearest clickable view holding it. */
    static void click(View root, String text) {
        View view = findText(root, text);
        assertNotNull("no " + text + " in " + TestApp.visibleTexts(root), view);
        // A matched label often has no listener of its own, so the click goes to its nearest
        // ancestor that has one, such as the tab button around a tab's text.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        // Runs what the click posted to the main looper, so the caller's next assertion sees its
        // effect.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Depth-first search in child order that returns the first shown TextView whose whole text
     * equals the given text. A hidden view ends the search of its subtree, so hidden copies of a
     * label are never matched.
     */
    private static View findText(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void startsOnTvBrowsesTabsAndOpensAHomeRow() throws Exception {
        // The catalogue answers only once the TV home screen is up, as over the network on a device.
        MediaCatalogStandIn catalogue = MediaCatalogStandIn.start();
        catalogue.addCategory("Sermons");
        CountDownLatch screenUp = new CountDownLatch(1);
        // The original portal handler is taken before it is replaced, so the wrapper can pass each
        // request on to it.
        HttpHandler portal = StandInServer.get().handler(MediaCatalogStandIn.PORTAL);
        StandInServer.get().handle(MediaCatalogStandIn.PORTAL, exchange -> {
            try {
                screenUp.await(60, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            portal.handle(exchange);
        });
        new FeedStandIn().put("https://feeds.example/categories.xml", "application/rss+xml", "<rss><channel>"
                        + "<item><title>Sung psalms</title><link>https://feeds.example/psalms.xml</link></item></channel></rss>")
                .put("https://feeds.example/psalms.xml", "application/rss+xml", "<rss><channel><item><title>Psalm 23, sung</title>"
                        + "<enclosure url=\"https://feeds.example/media/psalm23.mp3\" type=\"audio/mpeg\"/></item></channel></rss>");
        // The Home menu entry's feed lists one item, "Sung psalms", which becomes a home row; that
        // row's link is the second feed, with the one episode the category screen shows.
        FeedScreens.homeMenu("Listen", "feed-audio-category", "https://feeds.example/categories.xml");
        // Both event kinds go into one list in arrival order, so the wait after sign-in can
        // compare their positions.
        List<String> broadcasts = BiblesTest.listen(ResourceManager.ResourceManagerEventSync.RESOURCES_LOADED,
                BillingManager.BillingManagerEventSync.BILLING_ALL_PRODUCTS_RESTORED);

        TvMainActivity main = startTv();
        View screen = main.getWindow().getDecorView();
        assertNotNull(Managers.get(TvMediaSessionManager.class));
        ViewPager pager = main.findViewById(R.id.tv_main_view_pager);
        assertEquals(0, pager.getCurrentItem());
        // From here the catalogue answers, and the first wait below needs that.
        screenUp.countDown();
        FeedScreens.until("the catalogue", () -> broadcasts.contains(ResourceManager.ResourceManagerEventSync.RESOURCES_LOADED));

        click(screen, main.getString(R.string.bible));
        TestApp.layout(main);
        // The tabs map to pager pages by position: Home 0, Bible 1, Account 2.
        assertEquals(1, pager.getCurrentItem());
        assertTrue(TestApp.visibleTexts(pager).contains("Genesis 1 : 1"));

        // The user signs in on the Account tab; the restore that follows finds no purchases and ends,
        // and its end lets the home rows show.
        Accounts.create("ruth@example.org", "gleaning", "Ruth", "Moab", null);
        click(screen, main.getString(R.string.account_title));
        assertEquals(2, pager.getCurrentItem());
        // The sign-out action is checked as absent here, which shows that no account is signed in
        // yet.
        assertFalse(TestApp.visibleTexts(TestApp.layout(main)).contains(main.getString(R.string.action_sign_out)));
        ((EditText) main.findViewById(R.id.tv_login_email_edit_text)).setText("ruth@example.org");
        ((EditText) main.findViewById(R.id.tv_login_password_edit_text)).setText("gleaning");
        main.findViewById(R.id.tv_login_sign_in_button).performClick();
        // (the restore at billing's start came before the catalogue, so the home rows did not count it)
        FeedScreens.until("the purchases restored after the catalogue", () -> broadcasts.lastIndexOf(BillingManager.BillingManagerEventSync.BILLING_ALL_PRODUCTS_RESTORED)
                > broadcasts.indexOf(ResourceManager.ResourceManagerEventSync.RESOURCES_LOADED));
        assertTrue(TestApp.visibleTexts(TestApp.layout(main)).containsAll(List.of("ruth", "ruth@example.org")));
        // Once signed in, the login form's password field is no longer shown.
        assertFalse(main.findViewById(R.id.tv_login_password_edit_text).isShown());

        click(screen, main.getString(R.string.home));
        FeedScreens.until("the home rows", () -> TestApp.visibleTexts(TestApp.layout(main)).contains("Sung psalms"));
        // Up from the home rows goes back to the tab row, to the Home tab.
        BrowseFrameLayout rows = pager.findViewById(R.id.browse_frame);
        // The rows' focus-search listener, asked to move up from the first child, has to return
        // the Home tab button and not some other view.
        assertEquals(main.findViewById(R.id.tv_main_home_button),
                rows.getOnFocusSearchListener().onFocusSearch(rows.getChildAt(0), View.FOCUS_UP));
        FeedScreens.click(TestApp.layout(main), "Sung psalms");
        // Clicking a home row starts TvCategoryActivity; that screen's items come from the row's
        // linked feed.
        TvCategoryActivity category = FeedScreens.opened(main, TvCategoryActivity.class);
        FeedScreens.until("the category's items", () -> TestApp.visibleTexts(TestApp.layout(category)).contains("Psalm 23, sung"));
    }
}
