package com.jalrafen.audiobible.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.amazon.device.messaging.ADM;
import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.TestApp;
import com.jalrafen.audiobible.activity.MainActivity;
import com.jalrafen.audiobible.activity.RemoteMessagingOptionsActivity;
import com.jalrafen.audiobible.fragment.PlayerMenuTest;
import com.jalrafen.audiobible.login.Accounts;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.standin.SignInStandIn;
import com.jalrafen.standin.SnsStandIn;
import com.jalrafen.standin.StandInServer;
import com.sun.net.httpserver.HttpHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileWriter;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The player menu's Notifications screen lists the topics the app holds, each with its
 * subscription; switching topics on subscribes the app's SNS endpoint (made from its ADM token and
 * told to the sign-in server) to them, switching one off unsubscribes it. A new ADM id whose
 * endpoint SNS failed to make gets its endpoint on the app's next run.
 */
@RunWith(RobolectricTestRunner.class)
public class TopicsTest {
    @Test
    public void theNotificationsScreenListsTheTopicsAndSubscribesThoseSwitchedOn() throws Exception {
        SnsStandIn sns = SnsStandIn.start();
        SignInStandIn signIn = SignInStandIn.start();
        String newsArn = sns.topic("news-en");
        String verseArn = sns.topic("verse-en");
        String studyArn = sns.topic("study-en");
        // An application/fs.messaging.topic item fetched in an earlier run into the app's storage,
        // with one topic subscribed then.
        Application app = RuntimeEnvironment.getApplication();
        File folder = new File(app.getFilesDir(), MessageTopics.SNS_MESSAGES_FOLDER);
        folder.mkdirs();
        try (FileWriter topics = new FileWriter(new File(folder, MessageTopics.SNS_TOPICS_FILE))) {
            topics.write("<Package><ID>topics-1</ID><Version>1</Version>"
                    + "<Topic><TopicName>news-en</TopicName><ARN>" + newsArn + "</ARN><Title>News</Title>"
                    + "<Description>What is new in the app</Description><Language>en</Language></Topic>"
                    + "<Topic><TopicName>verse-en</TopicName><ARN>" + verseArn + "</ARN><Title>Verse of the day</Title>"
                    + "<OnByDefault>yes</OnByDefault><Language>en</Language></Topic>"
                    + "<Topic><TopicName>study-en</TopicName><ARN>" + studyArn + "</ARN><Title>Bible study</Title>"
                    + "<Language>en</Language></Topic></Package>");
        }
        SharedPreferences saved = app.getSharedPreferences("sns_topic_settings", Context.MODE_PRIVATE);
        saved.edit().putString("sns_topic_arn_subscription_key" + verseArn, "arn:subscription:verse").commit();

        MainActivity main = TestApp.startMain();
        Intent options = PlayerMenuTest.clickMenuRow(main, main.getString(R.string.notifications_title));
        assertEquals(RemoteMessagingOptionsActivity.class.getName(), options.getComponent().getClassName());
        RemoteMessagingOptionsActivity screen = Robolectric.buildActivity(RemoteMessagingOptionsActivity.class, options).setup().get();
        View shown = TestApp.layout(screen);

        List<String> texts = TestApp.visibleTexts(shown);
        assertTrue(texts.toString(), texts.containsAll(List.of("News", "What is new in the app", "Verse of the day")));
        RecyclerView list = screen.findViewById(R.id.remote_messaging_options_recycler_view);
        SwitchCompat news = list.getChildAt(0).findViewById(R.id.remote_messaging_option_switch);
        SwitchCompat verse = list.getChildAt(1).findViewById(R.id.remote_messaging_option_switch);
        assertFalse(news.isChecked());
        assertTrue(verse.isChecked());

        // ADM hands the app its registration id: the app makes its SNS endpoint and tells the server.
        RemoteNotificationTest.runAdmHandler(app);
        MessagingManager messaging = Managers.get(MessagingManager.class);
        Accounts.until("the SNS endpoint", () -> messaging.getSNSEndpointARN() != null);
        String token = messaging.getDeviceToken();
        String endpoint = sns.endpoint(token);
        assertEquals(endpoint, messaging.getSNSEndpointARN());
        Accounts.until("the endpoint told to the server", () -> signIn.messagingEndpoint(token) != null);
        assertEquals(endpoint, signIn.messagingEndpoint(token)[0]);

        // The user switches News and Bible study on.
        list.getChildAt(0).performClick();
        list.getChildAt(2).performClick();
        Accounts.until("the two subscriptions", () -> !saved.getString("sns_topic_arn_subscription_key" + newsArn, "").isEmpty()
                && !saved.getString("sns_topic_arn_subscription_key" + studyArn, "").isEmpty());
        assertEquals(List.of(saved.getString("sns_topic_arn_subscription_key" + newsArn, "")), sns.subscriptions(newsArn, endpoint));
        assertEquals(List.of(saved.getString("sns_topic_arn_subscription_key" + studyArn, "")), sns.subscriptions(studyArn, endpoint));
        // The list rebinds on each topic's broadcast, which may come after its saved subscription.
        Accounts.until("the three switches on", () -> {
            TestApp.layout(screen);
            for (int i = 0; i < 3; i++) {
                if (!((SwitchCompat) list.getChildAt(i).findViewById(R.id.remote_messaging_option_switch)).isChecked()) {
                    return false;
                }
            }
            return true;
        });

        // and News off again.
        list.getChildAt(0).performClick();
        Accounts.until("News unsubscribed", () -> sns.subscriptions(newsArn, endpoint).isEmpty());
        Accounts.until("News's subscription forgotten", () -> saved.getString("sns_topic_arn_subscription_key" + newsArn, null).isEmpty());
        assertEquals(1, sns.subscriptions(studyArn, endpoint).size());
        ShadowLooper.idleMainLooper();
        TestApp.layout(screen);
        assertFalse(((SwitchCompat) list.getChildAt(0).findViewById(R.id.remote_messaging_option_switch)).isChecked());

        // ADM hands the app a new registration id while SNS answers with errors: no endpoint for it yet.
        AtomicBoolean snsDown = new AtomicBoolean(true);
        HttpHandler snsHandler = StandInServer.get().handler(SnsStandIn.SNS);
        StandInServer.get().handle(SnsStandIn.SNS, exchange -> {
            if (snsDown.get()) {
                StandInServer.reply(exchange, 503, "text/xml", "<ErrorResponse><Error><Type>Receiver</Type>"
                        + "<Code>ServiceUnavailable</Code><Message>Service unavailable</Message></Error></ErrorResponse>");
            } else {
                snsHandler.handle(exchange);
            }
        });
        app.sendBroadcast(new Intent(ADM.REGISTRATION_ACTION).setPackage(app.getPackageName())
                .putExtra(ADMMessageHandlerBase.EXTRA_REGISTRATION_ID, "adm-registration-2"));
        RemoteNotificationTest.runAdmHandler(app);
        Accounts.until("the new id told to the server", () -> signIn.messagingEndpoint("adm-registration-2") != null);
        assertNull(sns.endpoint("adm-registration-2"));
        // SNS is back; the app's next run makes the endpoint for the new id.
        snsDown.set(false);
        Managers.shutdownManagers();
        while (shadowOf(app).getNextStartedActivity() != null) {
            // screens this run opened are not the next run's
        }
        TestApp.startMain();
        Accounts.until("the new id's endpoint", () -> sns.endpoint("adm-registration-2") != null);
        assertEquals(sns.endpoint("adm-registration-2"), Managers.get(MessagingManager.class).getSNSEndpointARN());
    }
}
