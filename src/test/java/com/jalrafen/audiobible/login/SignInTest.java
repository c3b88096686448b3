/*
 * Signs in from the User content tab against SignInStandIn. The login screen must arrive with the
 * account's email filled in. A wrong password brings up an "Incorrect password" message and leaves
 * no session, and the right one finishes the screen with RESULT_OK. The live LoginManager session
 * is compared with a UserSession loaded from storage. Sign-out must then clear both and remove the
 * email from the tab. Each wait is bounded at 400 rounds of 50 ms, about 20 seconds.
 */
package com.jalrafen.audiobible.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.TestApp;
import com.jalrafen.audiobible.activity.LoginActivity;
import com.jalrafen.audiobible.activity.MainActivity;
import com.jalrafen.standin.SignInStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;


/** Sign in from the User content tab, refused with a wrong password; the session outlives the process; sign out. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    @Test
    public void signInWrongThenRightThenSignOut() throws Exception {
        SignInStandIn.start();
        MainActivity main = TestApp.startMain();
        LoginManager login = LoginManager.manager();
        // The account exists only on the server at this point; the login screen is then expected
        // to show its email already.
        Accounts.create("naomi@example.org", "bethlehem", "Naomi", "Mara", null);

        main.findViewById(R.id.main_tab_user_content).performClick();
        TestApp.layout(main).findViewById(R.id.user_content_primary_action_button).performClick();
        Intent signIn = shadowOf(main).getNextStartedActivity();
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class, signIn).setup().get();
        assertEquals("naomi@example.org", ((EditText) screen.findViewById(R.id.email)).getText().toString());
        ((EditText) screen.findViewById(R.id.password)).setText("moab-fields");
        screen.findViewById(R.id.email_sign_in_button).performClick();
        // Dismissing the message keeps the login screen open for the second try.
        Accounts.message("Incorrect password").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(login.isLoggedIn());

        ((EditText) screen.findViewById(R.id.password)).setText("bethlehem");
        screen.findViewById(R.id.email_sign_in_button).performClick();
        // Sign-in completes off the main thread; each round idles the main looper so posted
        // callbacks run, and after 400 rounds the assertions below report the failure.
        for (int i = 0; i < 400 && !screen.isFinishing(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(TestApp.visibleTexts(TestApp.layout(main)).contains("naomi@example.org"));
        // what a new process reads back from the secure storage
        assertEquals(login.getUserSession().getLoginToken(), UserSession.load().getLoginToken());
        assertTrue(UserSession.load().isLoggedIn());

        TestApp.layout(main).findViewById(R.id.user_content_secondary_action_button).performClick(); // Sign out
        // Unlike the sign-in wait, this loop does not idle the looper; it only sleeps until the
        // email leaves the tab or 400 rounds pass.
        for (int i = 0; i < 400 && TestApp.visibleTexts(TestApp.layout(main)).contains("naomi@example.org"); i++) {
            Thread.sleep(50);
        }
        assertFalse(login.isLoggedIn());
        // Signing out must clear both the manager's state and the stored session.
        assertFalse(UserSession.load().isLoggedIn());
        assertFalse(TestApp.visibleTexts(TestApp.layout(main)).contains("naomi@example.org"));
    }
}
