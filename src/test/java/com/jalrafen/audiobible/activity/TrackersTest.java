/*
 * Runs two tracker scenarios in a single test against a local tracker server. Signed out, it saves
 * a tracker, opens its details, deletes the tracker from the list in edit mode and keeps laying
 * out the still-open details, while a default uncaught-exception handler records any thread's
 * crash so the test can assert there was none. Signed in, it saves a second tracker, plays Genesis
 * 1 to its end and syncs repeatedly with the background broadcast, checking the server and the
 * Books screen after each change made from another device and after each deliberately failed
 * request. sync and anotherDeviceMarksGenesis both wait for TrackerSyncer to be idle before they
 * act.
 */
package com.jalrafen.audiobible.activity;

import static com.jalrafen.audiobible.activity.BookmarksTest.clickCard;
import static com.jalrafen.audiobible.activity.BookmarksTest.open;
import static com.jalrafen.audiobible.login.Accounts.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.TestApp;
import com.jalrafen.audiobible.data.tracker.TrackerManager;
import com.jalrafen.audiobible.data.tracker.TrackerSyncer;
import com.jalrafen.audiobible.fragment.ListenTest;
import com.jalrafen.audiobible.login.Accounts;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.standin.StandInServer;
import com.jalrafen.standin.TrackerStandIn;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A tracker never synced, deleted while its details are open, is gone and the app goes on. A
 * signed-in user adds a reading-plan tracker, hears Genesis 1 to its end (the tracker counts
 * it read), the tracker and its books reach the server, its details show the book, chapters another
 * device marks show there after a sync (also on the sync after one whose request for them failed),
 * and deleting it deletes it on the server too (on the next sync when the server failed the first
 * delete).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ListenTest.ShadowSpeedMediaPlayer.class)
public class TrackersTest {
    @Test
    public void trackerLifeWithSync() throws Exception {
        // Started before the app, so every tracker request below reaches it.
        TrackerStandIn server = TrackerStandIn.start();
        ListenTest.writeBible();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        MainActivity main = TestApp.startMain();
        // Built directly, beside the main screen, and kept open for the whole test.
        TrackersActivity trackers = Robolectric.buildActivity(TrackersActivity.class).setup().get();
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // Replaces the default handler for every thread, so a crash on a background thread is
        // recorded instead of ending the run.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> { // where a device kills the app
            e.printStackTrace();
            crashes.add(e);
        });
        try {
            trackers.findViewById(R.id.add_button).performClick();
            TrackerAddOrEditActivity draft = open(trackers, TrackerAddOrEditActivity.class);
            ((EditText) draft.findViewById(R.id.tracker_name_edit_text)).setText("Draft");
            draft.findViewById(R.id.tracker_save_button).performClick();
            until("the list shows the draft", () -> TestApp.visibleTexts(TestApp.layout(trackers)).contains("Draft"));
            clickCard(trackers.getWindow().getDecorView(), "Draft", 0);
            TrackerDetailsActivity draftDetails = open(trackers, TrackerDetailsActivity.class);
            // contentEquals is used because getTitle returns a CharSequence.
            until("the draft's details load", () -> "Draft".contentEquals(draftDetails.getTitle()));
            trackers.findViewById(R.id.edit_button).performClick();
            TestApp.layout(trackers);
            // The delete control exists only in edit mode, which the edit button and layout just
            // above turned on.
            clickCard(trackers.getWindow().getDecorView(), "Draft", R.id.delete);
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            until("the draft is gone", () -> TrackerManager.INSTANCE.getTrackers().isEmpty());
            // About one second (20 rounds of 50 ms) of repeated layout while the deletion reaches
            // the open details screen.
            for (int i = 0; i < 20; i++) { // the open details hear of the deletion
                Thread.sleep(50);
                TestApp.layout(draftDetails);
            }
            // Compared with an empty list, so a failure prints the recorded crashes.
            assertEquals(List.of(), crashes);
            trackers.findViewById(R.id.add_button).performClick(); // "Done"
            assertFalse(TestApp.visibleTexts(TestApp.layout(trackers)).contains("Draft"));
        } finally {
            // Restored in finally, so the recording handler does not outlive the draft part even
            // when an assertion fails.
            Thread.setDefaultUncaughtExceptionHandler(null);
        }

        Accounts.signIn("boaz@example.org", "threshing", "Ruth", "Moab");
        trackers.findViewById(R.id.add_button).performClick();
        TrackerAddOrEditActivity add = open(trackers, TrackerAddOrEditActivity.class);
        ((EditText) add.findViewById(R.id.tracker_name_edit_text)).setText("Beginnings");
        add.findViewById(R.id.tracker_save_button).performClick();
        until("the list shows the tracker", () -> TestApp.visibleTexts(TestApp.layout(trackers)).contains("Beginnings"));

        View player = main.getBibleTabFragment().requireView();
        player.findViewById(R.id.player_play_button).performClick();
        // Moves the main looper clock 6.1 seconds with the player shadow from Config; the position
        // reading 2:1 shows playback passed the end of chapter 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6100)); // Genesis 1 plays to its end
        android.widget.TextView shown = player.findViewById(R.id.player_position_text_view);
        assertTrue(shown.getText().toString(), shown.getText().toString().endsWith("2:1"));
        player.findViewById(R.id.player_play_button).performClick();
        // The range 1..1 covers chapter 1 alone, so a count of 1 means Genesis 1 is marked read.
        until("Genesis 1 counts as read", () -> TrackerManager.INSTANCE.getTrackers().get(0).chaptersCompletedInRange(new kotlin.ranges.IntRange(1, 1)) == 1);

        sync();
        until("the server holds the tracker with Genesis 1 read", () -> {
            JSONArray held = server.trackers("boaz@example.org");
            // Book "1" must hold "10": chapter 1 read, chapter 2 not.
            return held.length() == 1 && "10".equals(held.optJSONObject(0).optJSONObject("books").optString("1"));
        });

        clickCard(trackers.getWindow().getDecorView(), "Beginnings", 0);
        TrackerDetailsActivity details = open(trackers, TrackerDetailsActivity.class);
        until("the details load", () -> "Beginnings".contentEquals(details.getTitle()));
        // Clicks the button whose text equals the books string.
        for (View touchable : TestApp.layout(details).getTouchables()) { // its Books button
            if (touchable instanceof android.widget.Button && details.getString(R.string.books).contentEquals(((android.widget.Button) touchable).getText())) {
                touchable.performClick();
            }
        }
        TrackerDetailsBooksStatusActivity books = open(details, TrackerDetailsBooksStatusActivity.class);
        // "1 / 2 chapters" matches the flags "10" sent by the sync.
        until("the books show", () -> TestApp.visibleTexts(TestApp.layout(books)).containsAll(java.util.List.of("Genesis", "1 / 2 chapters")));
        // "11" marks both chapters read, so the next sync should show 2 / 2.
        anotherDeviceMarksGenesis(server, "boaz@example.org", "11"); // it reads Genesis 2
        sync();
        until("the books show Genesis 2, read on the other device", () -> TestApp.visibleTexts(TestApp.layout(books)).contains("2 / 2 chapters"));
        sync(); // this device sends what it holds before the other device's next change
        anotherDeviceMarksGenesis(server, "boaz@example.org", "10"); // it marks Genesis 2 unread
        // Installed before this sync, so its first GET for changes fails; the sync after it must
        // still bring the unread mark.
        AtomicInteger changeRequests = failsOnce("GET", "changes");
        sync();
        until("the server failed the request for the changes", () -> changeRequests.get() > 0);
        sync();
        until("the books show Genesis 2 unread again", () -> TestApp.visibleTexts(TestApp.layout(books)).contains("1 / 2 chapters"));

        // Wraps the handler set now, which is already the changes wrapper; since that wrapper's
        // count is past 0, requests pass through it to the server.
        AtomicInteger deletes = failsOnce("DELETE", "delete");
        trackers.findViewById(R.id.edit_button).performClick();
        TestApp.layout(trackers);
        clickCard(trackers.getWindow().getDecorView(), "Beginnings", R.id.delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The tracker leaves the list at once, before any sync reaches the server.
        until("the list is empty", () -> !TestApp.visibleTexts(TestApp.layout(trackers)).contains("Beginnings"));
        sync();
        until("the server failed the delete", () -> deletes.get() > 0);
        sync();
        // The server keeps the record flagged as deleted rather than removing it, so one tracker
        // is still listed below.
        until("the server has it deleted", () -> server.trackers("boaz@example.org").optJSONObject(0).optBoolean("deleted"));
        assertEquals(1, server.trackers("boaz@example.org").length());
        assertTrue(TrackerManager.INSTANCE.getTrackers().isEmpty());
    }

    /** Another device of the account, once this one's sync is done, marks Genesis's chapters ("10": 1 read, 2 not) in the account's tracker. */
    private static void anotherDeviceMarksGenesis(TrackerStandIn server, String email, String flags) throws Exception {
        // Waiting first keeps these marks from arriving in the middle of this device's sync.
        until("no tracker sync running", () -> !TrackerSyncer.INSTANCE.isSyncing());
        // The account holds one tracker, so the first entry is the one to mark.
        String id = server.trackers(email).getJSONObject(0).getString("id");
        HttpURLConnection put = (HttpURLConnection) new URL(TrackerStandIn.URL + "/changes?id=" + id).openConnection();
        put.setRequestMethod("PUT");
        // Sent with the signed-in user's login token in the Token header.
        put.setRequestProperty("Token", LoginManager.manager().getUserSession().getLoginToken());
        put.setRequestProperty("Content-Type", "application/json");
        put.setDoOutput(true);
        try (OutputStream body = put.getOutputStream()) {
            // One entry for book 1 with two chapters; completed is true only when the flags have
            // no '0', e.g. "11" gives true and "10" gives false.
            body.write(new JSONArray().put(new JSONObject().put("bookNumber", 1).put("chapterCount", 2).put("chapterFlags", flags)
                    .put("completed", !flags.contains("0"))).toString().getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, put.getResponseCode());
    }

    /** The tracker server answers its first request of this HTTP method and path with an error; the count is of such requests. */
    private static AtomicInteger failsOnce(String httpMethod, String path) throws Exception {
        // The handler registered now for the tracker URL, kept so requests that do not fail are
        // passed on to it.
        HttpHandler api = StandInServer.get().handler(TrackerStandIn.URL);
        AtomicInteger requests = new AtomicInteger();
        StandInServer.get().handle(TrackerStandIn.URL, exchange -> {
            if (httpMethod.equals(exchange.getRequestMethod()) && path.equals(StandInServer.method(exchange, TrackerStandIn.URL))
                    && requests.getAndIncrement() == 0) {
                StandInServer.reply(exchange, 503, "text/plain", "down for maintenance");
            } else {
                api.handle(exchange);
            }
        });
        return requests;
    }

    /** The app goes to the background, as when the user leaves it: the trackers sync. */
    private static void sync() throws InterruptedException {
        // Waiting first makes the broadcast start a fresh tracker sync after any running one.
        until("no tracker sync running", () -> !TrackerSyncer.INSTANCE.isSyncing());
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(new Intent("enteredBackground"));
    }
}
