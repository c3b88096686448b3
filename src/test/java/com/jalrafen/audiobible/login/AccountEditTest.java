package com.jalrafen.audiobible.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.TestApp;
import com.jalrafen.audiobible.activity.FSAccountDetailsActivity;
import com.jalrafen.audiobible.activity.FSAccountEmailOptionsActivity;
import com.jalrafen.audiobible.activity.FSEditAccountActivity;
import com.jalrafen.audiobible.activity.MainActivity;
import com.jalrafen.standin.SignInStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** From the account screen, edit the name, change the password and subscribe to an e-mail list. */
@RunWith(RobolectricTestRunner.class)
public class AccountEditTest {
    @Test
    public void editAccountPasswordAndEmailOptions() throws Exception {
        SignInStandIn server = SignInStandIn.start();
        // The only e-mail option, so it is index 0 in emailOptions at the end and the one CheckBox
        // found is its; it starts unsubscribed, so one click subscribes.
        server.addEmailOption(7, "Daily verse", "A verse each morning", false);
        MainActivity main = TestApp.startMain();
        Accounts.signIn("lydia@example.org", "purple-cloth", "Lydia", "Thyatira");

        main.findViewById(R.id.main_tab_user_content).performClick();
        TestApp.layout(main).findViewById(R.id.user_content_primary_action_button).performClick(); // Account
        FSAccountDetailsActivity details = Robolectric.buildActivity(FSAccountDetailsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // The details screen shows first and last name joined by a space.
        assertTrue(TestApp.visibleTexts(TestApp.layout(details)).contains("Lydia Thyatira"));

        Accounts.withText(TestApp.layout(details), "Edit account").performClick();
        FSEditAccountActivity edit = Robolectric.buildActivity(FSEditAccountActivity.class,
                shadowOf(details).getNextStartedActivity()).setup().get();
        // The edit screen opens with a dialog that must be dismissed before typing.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // the instructions
        ((EditText) edit.findViewById(R.id.editFirstName)).setText("Lydia Ann");
        ((EditText) edit.findViewById(R.id.editCurrentPassword)).setText("purple-cloth");
        ((EditText) edit.findViewById(R.id.editNewPassword)).setText("river-side");
        Accounts.withText(TestApp.layout(edit), "Save").performClick();
        // The password change and the account update report with separate toasts, so both are
        // awaited.
        Accounts.until("both changes saved", () -> ShadowToast.showedToast("Your password has been updated.") && ShadowToast.showedToast("Account updated"));
        assertEquals("Lydia Ann", server.account("lydia@example.org").getString("firstName"));
        shadowOf(edit).clickMenuItem(R.id.login_action_select); // Close, nothing left to save
        assertTrue(edit.isFinishing());

        // Drops the start still queued on the details screen, so the next read is the e-mail
        // options screen.
        shadowOf(details).getNextStartedActivity();
        Accounts.withText(TestApp.layout(details), "Email options").performClick();
        ActivityController<FSAccountEmailOptionsActivity> options = Robolectric.buildActivity(FSAccountEmailOptionsActivity.class,
                shadowOf(details).getNextStartedActivity()).setup();
        ListView list = options.get().findViewById(R.id.listViewEmailOptions);
        // The adapter is set only once the server's list arrives, so it is awaited before layout.
        Accounts.until("the e-mail lists shown", () -> list.getAdapter() != null);
        View screen = TestApp.layout(options.get());
        assertTrue(TestApp.visibleTexts(screen).contains("Daily verse"));
        CheckBox subscribe = TestApp.find(screen, CheckBox.class);
        subscribe.performClick();
        shadowOf(options.get()).clickMenuItem(R.id.login_action_select); // Close
        assertTrue(options.get().isFinishing());
        // isFinishing alone does not run pause, stop and destroy under Robolectric; the controller
        // drives them.
        options.pause().stop().destroy(); // leaving the screen saves the choice
        Accounts.until("the subscription saved", () -> {
            // BooleanSupplier cannot throw checked exceptions, so a JSON failure becomes an
            // AssertionError.
            try {
                return server.account("lydia@example.org").getJSONArray("emailOptions").getJSONObject(0).getBoolean("enabled");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }
}
