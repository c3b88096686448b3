package com.jalrafen.audiobible.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.TestApp;
import com.jalrafen.audiobible.activity.FeedbackActivity;
import com.jalrafen.audiobible.activity.MainActivity;
import com.jalrafen.standin.SignInStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.Map;

/** A member of an organisation whose Home menu offers feedback sends a note; the server receives it. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
    @Test
    public void sendFeedbackFromHomeMenu() throws Exception {
        SignInStandIn server = SignInStandIn.start();
        // One section with one button whose action is "feedback"; its title is what the test
        // clicks.
        JSONObject menu = new JSONObject().put("layout", "default").put("sections", new JSONArray().put(new JSONObject()
                .put("title", "Contact").put("buttons", new JSONArray().put(new JSONObject().put("title", "Write to us").put("action", "feedback")))));
        // The menu reaches the app as the organisation's dynamicMenu asset, sent as a JSON string.
        server.addOrganization("hope", "Hope Chapel", "", "1",
                new JSONArray().put(new JSONObject().put("type", "dynamicMenu").put("asset", menu.toString())));
        MainActivity main = TestApp.startMain();
        // Signing in under "hope" is what brings that menu; the wait below covers its arrival.
        Accounts.signIn("phoebe@example.org", "cenchreae", "Phoebe", "Deacon", "hope");

        Accounts.until("the org's Home menu", () -> TestApp.visibleTexts(TestApp.layout(main)).contains("Write to us"));
        Accounts.click(TestApp.layout(main), "Write to us");
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The e-mail field is filled in from the signed-in account.
        assertEquals("phoebe@example.org", ((EditText) feedback.findViewById(R.id.feedback_email_edit_text)).getText().toString());
        ((EditText) feedback.findViewById(R.id.feedback_message_edit_text)).setText("The audio of Romans 16 skips a verse.");
        feedback.findViewById(R.id.feedback_send_button).performClick();
        Accounts.message(feedback.getString(R.string.feedback_sent_message)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(feedback.isFinishing());

        List<Map<String, String>> received = server.feedback();
        // Exactly one note arrived, so a repeated send would fail here.
        assertEquals(1, received.size());
        assertTrue(received.get(0).get("Feedback").contains("The audio of Romans 16 skips a verse."));
        // The sender's address is carried in the Feedback text along with the message.
        assertTrue(received.get(0).get("Feedback").contains("phoebe@example.org"));
    }
}
