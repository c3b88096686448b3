package com.jalrafen.audiobible.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.TestApp;
import com.jalrafen.audiobible.activity.MainActivity;
import com.jalrafen.audiobible.activity.RemoteMessagingOptionsActivity;
import com.jalrafen.audiobible.fragment.PlayerMenuTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

/** J30: the player menu's Notifications screen lists the topics the app holds, each with its subscription. */
@RunWith(RobolectricTestRunner.class)
public class TopicsTest {
    @Test
    public void theNotificationsScreenListsTheTopicsWithTheirSubscription() throws Exception {
        // An application/fs.messaging.topic item fetched in an earlier run into the app's storage,
        // with one topic subscribed then.
        File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), MessageTopics.SNS_MESSAGES_FOLDER);
        folder.mkdirs();
        try (FileWriter topics = new FileWriter(new File(folder, MessageTopics.SNS_TOPICS_FILE))) {
            topics.write("<Package><ID>topics-1</ID><Version>1</Version>"
                    + "<Topic><TopicName>news-en</TopicName><ARN>arn:topic:news</ARN><Title>News</Title>"
                    + "<Description>What is new in the app</Description><Language>en</Language></Topic>"
                    + "<Topic><TopicName>verse-en</TopicName><ARN>arn:topic:verse</ARN><Title>Verse of the day</Title>"
                    + "<OnByDefault>yes</OnByDefault><Language>en</Language></Topic></Package>");
        }
        RuntimeEnvironment.getApplication().getSharedPreferences("sns_topic_settings", Context.MODE_PRIVATE).edit()
                .putString("sns_topic_arn_subscription_key" + "arn:topic:verse", "arn:subscription:verse").commit();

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
    }
}
