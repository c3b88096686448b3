/*
 * Checks the ADM push path end to end. The messaging manager registers and gets a device token. A
 * message broadcast with its checksum then becomes exactly one notification. Tapping that
 * notification launches InitActivity, then MainActivity on its home tab, then FeedbackActivity
 * from the message's menu action. Robolectric runs no started service, so runAdmHandler must be
 * called after each broadcast: it finds the ADMMessageHandler intent the receiver queued and runs
 * the service by hand. The waits for the token and the notification poll up to 100 times at 50 ms.
 */
package com.jalrafen.audiobible.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.jalrafen.audiobible.TestApp;
import com.jalrafen.audiobible.activity.FeedbackActivity;
import com.jalrafen.audiobible.activity.InitActivity;
import com.jalrafen.audiobible.activity.MainActivity;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.messaging.adm.ADMMessageHandler;
import com.jalrafen.audiobible.messaging.adm.MD5ChecksumCalculator;
import com.jalrafen.audiobible.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A pushed message becomes a notification; tapped, it opens the app on the home menu, which runs its action. */
@RunWith(RobolectricTestRunner.class)
public class RemoteNotificationTest {
    @Test
    public void aPushedMessageIsNotifiedAndTappedOpensItsMenuAction() throws Exception {
        TestApp.startMain();
        Application app = RuntimeEnvironment.getApplication();
        // A null here means no messaging provider was registered, which the assertion below
        // reports.
        MessagingManager messaging = Managers.get(MessagingManager.class);
        assertNotNull("the ADM provider loaded", messaging);

        // The provider asked ADM to register; the host's answer reaches the app's ADM handler.
        runAdmHandler(app);
        // Registration finishes asynchronously, so the device token is polled for up to about 5
        // seconds.
        for (int i = 0; i < 100 && messaging.getDeviceToken() == null; i++) {
            Thread.sleep(50);
        }
        assertNotNull("the registration id reached the provider", messaging.getDeviceToken());

        // The host delivers a message, with its checksum, to the app's ADM receiver.
        Map<String, String> data = new HashMap<>();
        data.put("title", "Reading plan");
        data.put("body", "Today's reading is ready.");
        data.put("type", "menuaction");
        data.put("action", "feedback");
        // ADM's RECEIVE action limited to the app's package, so only the app's own receiver
        // handles it.
        Intent message = new Intent("com.amazon.device.messaging.intent.RECEIVE").setPackage(app.getPackageName());
        for (Map.Entry<String, String> entry : data.entrySet()) {
            message.putExtra(entry.getKey(), entry.getValue());
        }
        // The checksum is computed over the same map that filled the extras, so both describe
        // identical data.
        message.putExtra("adm_message_md5", new MD5ChecksumCalculator().calculateChecksum(data));
        app.sendBroadcast(message);
        // The broadcast only queues the handler service; running it is what posts the
        // notification.
        runAdmHandler(app);

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        // The notification list is fetched again each round rather than reusing the first result.
        for (int i = 0; i < 100 && shown.isEmpty(); i++) {
            Thread.sleep(50);
            shown = shadowOf(notifications).getAllNotifications();
        }
        // Exactly one notification is allowed, so a duplicate post for the same message fails
        // here.
        assertEquals(1, shown.size());
        Notification notification = shown.get(0);
        assertEquals("notifications_channel", notification.getChannelId());
        assertEquals("Reading plan", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Today's reading is ready.", notification.extras.getString(Notification.EXTRA_TEXT));

        // Tapped: InitActivity, then MainActivity on its home tab, whose menu runs the action.
        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
        // The content PendingIntent's saved intent is what a tap would send; building InitActivity
        // from it replays the tap.
        InitActivity init = Robolectric.buildActivity(InitActivity.class, tapped).setup().get();
        Intent next = TestApp.waitForStart(init);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        TestApp.layout(main);
        assertTrue(main.findViewById(R.id.main_tab_home).isActivated());
        Intent started = TestApp.waitForStart(main);
        // waitForStart returns the next started intent; intents without a component are skipped
        // until an explicit one arrives.
        while (started.getComponent() == null) { // MainActivity first asks for its permissions
            started = TestApp.waitForStart(main);
        }
        assertEquals(FeedbackActivity.class.getName(), started.getComponent().getClassName());
    }

    /** Robolectric, the host, runs no started service by itself: run the ADM handler the receiver started. */
    static void runAdmHandler(Application app) {
        // Idling first delivers the pending broadcast, so its receiver has queued the service
        // start before the queue is read.
        ShadowLooper.idleMainLooper();
        Intent started;
        // Queued service starts are taken in order; any start for another service is dropped.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (ADMMessageHandler.class.getName().equals(started.getComponent().getClassName())) {
                // create then startCommand with flags 0 and startId 1 runs the handler once; the
                // method returns at the first match, leaving later starts queued.
                Robolectric.buildService(ADMMessageHandler.class, started).create().startCommand(0, 1);
                return;
            }
        }
        // Reached when the queue runs dry without a start for the ADM handler.
        throw new AssertionError("the ADM receiver started no handler");
    }
}
