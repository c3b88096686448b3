/*
 * Drives an organisation change through the app's screens against SignInStandIn, whose only added
 * organisation carries a dynamicMenu asset. A signed-in user goes Account, Edit account, the
 * organisation picker, then Save. Robolectric starts no activity by itself, so each screen is
 * built by hand from the intent the previous screen queued. The picker's result is handed back to
 * the edit screen with receiveResult. The test then waits for the chosen ID to reach local
 * settings and the server, for the Home menu to show the organisation's button, and for a new
 * details screen to show the organisation's name.
 */
package com.jalrafen.audiobible.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.TestApp;
import com.jalrafen.audiobible.activity.FSAccountDetailsActivity;
import com.jalrafen.audiobible.activity.FSEditAccountActivity;
import com.jalrafen.audiobible.activity.FSLoginOrgPickerActivity;
import com.jalrafen.audiobible.activity.MainActivity;
import com.jalrafen.audiobible.data.settings.OrganizationSettings;
import com.jalrafen.standin.SignInStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** A signed-in user picks an organisation; its name and its Home menu come with it. */
@RunWith(RobolectricTestRunner.class)
public class OrganizationTest {
    @Test
    public void pickOrganizationBringsItsMenu() throws Exception {
        SignInStandIn server = SignInStandIn.start();
        // One section with one button whose action is feedback; that button's title is the text
        // the later wait looks for on the Home screen.
        JSONObject menu = new JSONObject().put("layout", "default").put("sections", new JSONArray().put(new JSONObject()
                .put("title", "Grace news").put("buttons", new JSONArray().put(new JSONObject().put("title", "Write to us").put("action", "feedback")))));
        // The menu is passed as a string inside an asset of type dynamicMenu, so it is serialized
        // with toString rather than nested as an object.
        server.addOrganization("grace", "Grace Fellowship", "A church by the river", "2024-05-01",
                new JSONArray().put(new JSONObject().put("type", "dynamicMenu").put("asset", menu.toString())));
        MainActivity main = TestApp.startMain();
        Accounts.signIn("priscilla@example.org", "tent-maker", "Priscilla", "Aquila");

        Accounts.click(TestApp.layout(main), "Account"); // the Home menu's account button
        // getNextStartedActivity takes the intent MainActivity queued off the queue, and the
        // details screen is built and set up from it.
        FSAccountDetailsActivity details = Robolectric.buildActivity(FSAccountDetailsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        Accounts.click(TestApp.layout(details), "Edit account");
        FSEditAccountActivity edit = Robolectric.buildActivity(FSEditAccountActivity.class,
                shadowOf(details).getNextStartedActivity()).setup().get();
        // Building the edit screen leaves an alert dialog up; its positive button is pressed
        // before the organisation field is tapped.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        edit.findViewById(R.id.textOrganization).performClick();
        // The picker is started for a result, so its intent is kept: the same intent goes back to
        // the edit screen with the picker's result.
        Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
        FSLoginOrgPickerActivity picker = Robolectric.buildActivity(FSLoginOrgPickerActivity.class, pick).setup().get();
        ListView orgs = picker.findViewById(R.id.orgListView);
        // The list fills asynchronously; a count above two means the default header and row plus
        // at least one more entry have arrived.
        Accounts.until("the organisations listed", () -> orgs.getAdapter() != null && orgs.getAdapter().getCount() > 2);
        TestApp.layout(picker);
        int grace = 3; // the default's header and row, then the "G" header
        assertEquals("Grace Fellowship", ((JSONObject) orgs.getAdapter().getItem(grace)).getString("name"));
        // performItemClick is given a row view taken from the adapter at the same position, with
        // position and id both 3.
        orgs.performItemClick(orgs.getAdapter().getView(grace, null, orgs), grace, grace);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // Accept
        // Lets the picker act on Accept and set its result before that result intent is read.
        ShadowLooper.idleMainLooper();
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

        Accounts.click(TestApp.layout(edit), "Save");
        // Save completes asynchronously, so the stored organisation ID is polled first; the
        // server's account record is checked only after it.
        Accounts.until("the organisation registered", () -> "grace".equals(OrganizationSettings.getOrganizationID()));
        assertEquals("grace", server.account("priscilla@example.org").getString("OrganizationID"));
        Accounts.until("the org's Home menu", () -> TestApp.visibleTexts(TestApp.layout(main)).contains("Write to us"));
        shadowOf(details).getNextStartedActivity();
        // A fresh details screen is built so it reads the organisation as stored now, not what the
        // first instance showed.
        details = Robolectric.buildActivity(FSAccountDetailsActivity.class, new Intent(main, FSAccountDetailsActivity.class)).setup().get();
        assertTrue(TestApp.visibleTexts(TestApp.layout(details)).contains("Grace Fellowship"));
    }
}
