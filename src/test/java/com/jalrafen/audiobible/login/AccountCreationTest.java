package com.jalrafen.audiobible.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.TestApp;
import com.jalrafen.audiobible.activity.FSAccountCreatorActivity;
import com.jalrafen.audiobible.activity.MainActivity;
import com.jalrafen.standin.SignInStandIn;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** A new user creates an account from the User content tab; the sign-in server then holds it. */
@RunWith(RobolectricTestRunner.class)
public class AccountCreationTest {
    /**
     * The whole UI path: User content tab, its secondary button, the creator form, the terms
     * dialog and the confirmation, then what the server stored.
     */
    @Test
    public void createAccountFromUserContentTab() throws Exception {
        SignInStandIn server = SignInStandIn.start();
        MainActivity main = TestApp.startMain();
        main.findViewById(R.id.main_tab_user_content).performClick();
        TestApp.layout(main).findViewById(R.id.user_content_secondary_action_button).performClick();
        // The tab only records the start; the creator activity is built from that intent by hand.
        Intent create = shadowOf(main).getNextStartedActivity();
        FSAccountCreatorActivity creator = Robolectric.buildActivity(FSAccountCreatorActivity.class, create).setup().get();

        ((EditText) creator.findViewById(R.id.editEmailAddress)).setText("ruth@example.org");
        ((EditText) creator.findViewById(R.id.editNewPassword)).setText("boaz-field");
        ((EditText) creator.findViewById(R.id.editUserName)).setText("ruth");
        ((EditText) creator.findViewById(R.id.editFirstName)).setText("Ruth");
        ((EditText) creator.findViewById(R.id.editLastname)).setText("Moab");
        creator.findViewById(R.id.buttonCreateAccount).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick(); // agree to the terms

        // Waits, running the looper, for this exact message from the server's reply; another text
        // fails after the timeout.
        AlertDialog done = Accounts.message("Your account was created. You may now log in.");
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Looked up by e-mail; first name and user name are checked apart because both were typed.
        JSONObject account = server.account("ruth@example.org");
        assertEquals("Ruth", account.getString("firstName"));
        assertEquals("Moab", account.getString("lastName"));
        assertEquals("ruth", account.getString("userName"));
        assertFalse(LoginManager.manager().isLoggedIn()); // created, not signed in yet
    }
}
