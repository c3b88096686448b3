package com.jalrafen.audiobible.activity;

import static com.jalrafen.audiobible.activity.BookmarksTest.menu;
import static com.jalrafen.audiobible.activity.BookmarksTest.open;
import static com.jalrafen.audiobible.activity.BookmarksTest.pageLoaded;
import static com.jalrafen.audiobible.activity.CloudSyncTest.leaveApp;
import static com.jalrafen.audiobible.login.Accounts.until;

import com.jalrafen.audiobible.BuildConfig;
import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.TestApp;
import com.jalrafen.audiobible.fragment.PlayerFragment;
import com.jalrafen.audiobible.login.Accounts;
import com.jalrafen.standin.StandInServer;
import com.jalrafen.standin.UserContentStandIn;
import com.sun.net.httpserver.HttpHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Cloud sync: a sync that failed does not keep the later ones from running.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BookmarksTest.PageScripts.class)
public class CloudSyncAfterFailureTest {
    /** A sync that failed on an item it could not read does not keep the later ones from running. */
    @Test
    public void syncRunsAgainAfterFailedSync() throws Exception {
        UserContentStandIn server = UserContentStandIn.start();
        // Once, the server sends a highlight whose colour is not a number: the sign-in's sync fails on it.
        String url = BuildConfig.DefaultEndpoints.get("Login")[0] + "/GetUserContentForType";
        HttpHandler contentForType = StandInServer.get().handler(url);
        AtomicBoolean sent = new AtomicBoolean();
        StandInServer.get().handle(url, exchange -> {
            if (exchange.getRequestURI().getPath().endsWith("/highlight") && !sent.getAndSet(true)) {
                StandInServer.reply(exchange, 200, "application/json", "{\"Error\":false,\"Response\":{\"userItems\":[{\"itemID\":\"h1\","
                        + "\"itemType\":\"highlight\",\"name\":\"1.1.1\",\"data\":\"yellow\",\"timestamp\":\"1\",\"tags\":[]}],"
                        + "\"serverTimestamp\":\"1\",\"moreData\":false}}");
            } else {
                contentForType.handle(exchange);
            }
        });
        MainActivity main = TestApp.startMain();
        Accounts.signIn("boaz@example.org", "threshing", "Boaz", "Bethlehem");
        until("the highlight was sent", sent::get);

        main.findViewById(R.id.main_tab_bible).performClick();
        PlayerFragment player = main.getBibleTabFragment();
        pageLoaded(player);
        player.onBookmarkRequest(0);
        menu(open(main, BookmarkEditorActivity.class), "Save");
        leaveApp(); // a later sync
        until("the bookmark reaches the server", () -> server.items("boaz@example.org", "bookmark").size() == 1);
    }
}
