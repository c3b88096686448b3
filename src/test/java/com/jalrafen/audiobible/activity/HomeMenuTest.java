package com.jalrafen.audiobible.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.TestApp;
import com.jalrafen.audiobible.login.Accounts;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.login.LoginManagerHelper;
import com.jalrafen.audiobible.widget.BannerView;
import com.jalrafen.standin.SignInStandIn;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Each item of the default Home menu opens its screen; an organisation's menu without sections
 * shows on Home; a user who goes back to the default organisation keeps that menu when the
 * server's default menu has come to have no sections.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeMenuTest {
    @Test
    public void defaultMenuItemsOpenTheirScreens() throws Exception {
        SignInStandIn server = SignInStandIn.start();
        MainActivity main = PurchaseGateTest.started(TestApp.startMain());

        Intent bible = open(main, "Bible");
        assertEquals(MainActivity.ACTION_NEW_POSITION, bible.getAction());
        assertEquals(MainActivity.class.getName(), bible.getComponent().getClassName());
        BiblesTest.click(main, "Now playing");
        assertNull(shadowOf(main).getNextStartedActivity()); // nothing of the resource store is playing
        show(open(main, "Daily readings"), DailyReadingsActivity.class);
        assertTrue(show(open(main, "Change language"), LanguageSelectorActivity.class).contains("English"));
        assertTrue(show(open(main, "Account"), LoginActivity.class).contains("Sign in")); // signed out
        Intent help = open(main, "Help");
        assertTrue(help.getStringExtra("url"), help.getStringExtra("url").startsWith(main.getString(R.string.help_url)));
        show(help, WebActivity.class);

        // A member of another organisation goes back to the default one after the server's default
        // menu changed to one without sections; the app takes that menu up under the org's own.
        server.addOrganization("grace", "Grace Fellowship", "", "2024-05-01", new JSONArray());
        Accounts.signIn("lydia@example.org", "purple-cloth", "Lydia", "Thyatira", "grace");
        // She moves to an organisation whose menu has a banner and no sections: Home shows the banner, which opens Help.
        server.addOrganization("berea", "Berea Chapel", "", "2024-06-01", new JSONArray().put(new JSONObject().put("type", "dynamicMenu")
                .put("asset", new JSONObject().put("layout", "wide").put("banners", new JSONArray()
                        .put(new JSONObject().put("image", "dynamic_menu_help").put("action", "help"))).toString())));
        LoginManager.manager().registerOrganization("berea", null);
        FeedScreens.until("Berea's banner on the Home screen", () -> TestApp.find(TestApp.layout(main), BannerView.class) != null);
        assertFalse(TestApp.visibleTexts(TestApp.layout(main)).contains("Daily readings"));
        TestApp.find(TestApp.layout(main), BannerView.class).performClick();
        show(shadowOf(main).getNextStartedActivity(), WebActivity.class);
        server.addOrganization("default", "Audio Bible", "", "2024-07-01", new JSONArray().put(new JSONObject()
                .put("type", "dynamicMenu").put("asset", new JSONObject().put("layout", "default").toString())));
        List<String> reloads = BiblesTest.listen(LoginManagerHelper.LoginEventSync.LOGIN_EVENT_USER_ORG_UPDATED);
        LoginManager.manager().registerOrganization("default", null);
        FeedScreens.until("the default org's menu loaded, then again with the server's new default menu", () -> reloads.size() == 2);
        assertTrue(TestApp.visibleTexts(TestApp.layout(main)).containsAll(List.of("Bible", "Daily readings", "Help")));
    }

    private static Intent open(MainActivity main, String item) {
        TestApp.layout(main);
        BiblesTest.click(main, item);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertTrue("nothing opened for " + item, next != null);
        return next;
    }

    /** The screen the intent names, opened; what it shows. */
    private static List<String> show(Intent intent, Class<? extends Activity> screen) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return TestApp.visibleTexts(TestApp.layout(Robolectric.buildActivity(screen, intent).setup().get()));
    }
}
