/*
 * Robolectric tests for the account flow: saving settings, registering, activation, login and the
 * account offer on start. Each test starts from Fixtures.setUp with a basic profile named Kim and
 * stops the test server afterwards. Assertions read profile columns from the database through
 * profileColumn. Results of background syncs are awaited with waitFor, and started activities are
 * taken from the shadow of the activity that started them.
 */
package garrerex.uplife;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static garrerex.uplife.Fixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    @Before
    public void setUp() throws Exception {
        Fixtures.setUp();
        basicProfile("Kim");
    }

    @After
    public void tearDown() {
        stopServer();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static Class<?> nextStarted(Activity activity) throws InterruptedException {
        // Activities are started from background task callbacks, so this polls until one is queued
        // before taking it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(shadowOf(activity).getNextStartedActivity()).getIntentClass();
    }

    private static MainActivity settings() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // This waits until the chat screen shows, then clicks drawer position 2 and runs the
        // pending transaction at once, so the settings views can be found.
        waitFor(() -> ChatFragment.isVisible);
        ((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(null, 2, 0);
        activity.getSupportFragmentManager().executePendingTransactions();
        return activity;
    }

    @Test
    public void settingsAreSavedAndSynced() throws Exception {
        MainActivity activity = settings();
        // An empty name must be refused before anything is written.
        type(activity, R.id.settings_name, "");
        activity.findViewById(R.id.settings_save).performClick();
        assertEquals("Kim", profileColumn("display_name"));

        type(activity, R.id.settings_name, "Kimi");
        activity.findViewById(R.id.gender_male).performClick();
        type(activity, R.id.settings_birthyear, "2008");
        activity.findViewById(R.id.settings_save).performClick();
        // Gender and birth year are checked right after the click because Profile.update writes
        // them before the sync ends; only is_synced has to be waited for.
        assertEquals("m", profileColumn("gender"));
        assertEquals("2008", profileColumn("birthyear"));
        waitFor(() -> "1".equals(profileColumn("is_synced")));
        assertEquals("Kimi", profileColumn("display_name"));
    }

    @Test
    public void registeringLeadsToActivation() throws Exception {
        MainActivity activity = settings();
        activity.findViewById(R.id.settings_register).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        type(activity, R.id.register_email, "kim@example.org");
        activity.findViewById(R.id.register_submit).performClick();
        // Without a password the submit is refused and no email_new is written.
        assertNull(profileColumn("email_new"));

        type(activity, R.id.register_password, "geheim");
        activity.findViewById(R.id.register_submit).performClick();
        assertEquals(ActivationActivity.class, nextStarted(activity));
        // Status 3 is the pending state, and the email waits in email_new until activation.
        assertEquals("3", profileColumn("status"));
        assertEquals("kim@example.org", profileColumn("email_new"));
    }

    @Test
    public void theActivationCheckGoesOnOnceTheAccountIsActivated() throws Exception {
        Profile profile = profile();
        profile.registerProfile("kim@example.org", "geheim", true);
        profile.sync();
        // This activates user 1 on the server, so the check the activity starts sees an activated
        // account.
        callServer("f=activate&user_id=1");

        Activity activity = Robolectric.buildActivity(ActivationActivity.class).setup().get();
        assertEquals(LaunchActivity.class, nextStarted(activity));
        // After activation the status is 4, the pending email has moved to email, and both pending
        // columns are cleared.
        assertEquals("4", profileColumn("status"));
        assertEquals("1", profileColumn("is_authenticated"));
        assertEquals("kim@example.org", profileColumn("email"));
        assertNull(profileColumn("email_new"));
        assertNull(profileColumn("password_new"));
    }

    @Test
    public void loginChecksThePassword() throws Exception {
        Profile profile = profile();
        profile.registerProfile("kim@example.org", "geheim", true);
        profile.sync();
        callServer("f=activate&user_id=1");
        profile.sync("get_activation_status");
        profile.logout();

        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        type(controller.get(), R.id.login_email, "kim@example.org");
        // Recreating the activity checks that the typed email survives a configuration change.
        Activity activity = controller.recreate().get();
        assertEquals("kim@example.org", ((EditText) activity.findViewById(R.id.login_email)).getText().toString());
        type(activity, R.id.login_password, "falsch");
        activity.findViewById(R.id.login_submit).performClick();
        assertNotNull(((EditText) activity.findViewById(R.id.login_password)).getError());
        // A wrong password must leave the field in error and start no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());

        type(activity, R.id.login_password, "geheim");
        activity.findViewById(R.id.login_submit).performClick();
        assertEquals(MainActivity.class, nextStarted(activity));
        assertEquals("1", profileColumn("is_authenticated"));
    }

    @Test
    public void theTenthStartOffersAnAccount() throws Exception {
        // With the counter at 9, the next start of MainActivity must show the dialog, and its
        // positive button must lead to RegisterFragment.
        setProfile("remind_safety", 9);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // This runs the posted fragment transaction before the check.
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof RegisterFragment);
    }
}
