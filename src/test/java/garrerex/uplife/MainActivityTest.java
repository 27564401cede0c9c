package garrerex.uplife;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.view.View;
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
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        Fixtures.setUp();
        basicProfile("Kim");
    }

    @After
    public void tearDown() {
        stopServer();
    }

    private void open() throws InterruptedException {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        waitFor(() -> ChatFragment.isVisible);
    }

    private void send(String text) {
        ((EditText) activity.findViewById(R.id.msg_edit)).setText(text);
        activity.findViewById(R.id.send_btn).performClick();
    }

    /** The messages table, a row a line: sender_id, message, external_id, is_synced. */
    private String messages() {
        Cursor c = app().getContentResolver().query(MessageDataProvider.CONTENT_URI_MESSAGES,
                new String[]{"sender_id", "message", "external_id", "is_synced"}, null, null, "_id ASC");
        StringBuilder sb = new StringBuilder();
        while (c.moveToNext()) {
            sb.append(c.getString(0)).append(' ').append(c.getString(1)).append(' ')
                    .append(c.getString(2)).append(' ').append(c.getString(3)).append('\n');
        }
        c.close();
        return sb.toString();
    }

    private ListView messageList() {
        MessageListFragment list = (MessageListFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("chat_fragment").getChildFragmentManager().findFragmentById(R.id.message_list);
        return list.getListView();
    }

    @Test
    public void sentMessagesAreSyncedAndRepliesArePulledOnResume() throws Exception {
        open();
        send("  ");
        send("Hallo");
        waitFor(() -> messages().equals("0 Hallo 1 1\n"));
        send("Bist du da?");
        waitFor(() -> messages().equals("0 Hallo 1 1\n0 Bist du da? 2 1\n"));

        callServer("f=reply&user_id=1&message=Ja, ich bin da.");
        controller.pause().resume();
        waitFor(() -> messages().endsWith("140314 Ja, ich bin da. 3 1\n"));
        waitFor(() -> messageList().getAdapter().getCount() == 3);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.no_connection).getVisibility());
    }

    @Test
    public void withTheServerDownTheBannerShowsAndMessagesWait() throws Exception {
        stopServer();
        open();
        View banner = activity.findViewById(R.id.no_connection);
        waitFor(() -> banner.getVisibility() == View.VISIBLE);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app().getPackageManager().getComponentEnabledSetting(
                new ComponentName(app(), MainActivity.NetworkChangeReceiver.class)));
        send("Hallo");
        waitFor(() -> messages().equals("0 Hallo null 0\n"));

        startServer();
        send("Wieder da");
        waitFor(() -> messages().equals("0 Hallo 1 1\n0 Wieder da 2 1\n"));
        waitFor(() -> banner.getVisibility() == View.INVISIBLE);
    }

    @Test
    public void drawerItemsOpenTheirScreens() throws Exception {
        open();
        ListView drawer = activity.findViewById(R.id.left_drawer);
        assertEquals(5, drawer.getAdapter().getCount());
        Class<?>[] screens = {null, ChatFragment.class, SettingsFragment.class, Slide02Fragment.class};
        for (int position : new int[]{2, 3, 1}) {
            drawer.performItemClick(null, position, 0);
            activity.getSupportFragmentManager().executePendingTransactions();
            assertEquals(screens[position], activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).getClass());
        }
        drawer.performItemClick(null, 4, 0);
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void theChosenScreenStaysOnResumeAndRecreation() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(app(), MainActivity.class)
                .putExtra("startFragment", "webview").putExtra("url", "https://service.example/tipps/")).setup();
        activity = controller.get();
        ((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(null, 2, 0);
        activity.getSupportFragmentManager().executePendingTransactions();
        ((EditText) activity.findViewById(R.id.settings_name)).setText("Kimi");
        controller.pause().resume();
        activity.getSupportFragmentManager().executePendingTransactions();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof SettingsFragment);

        activity = controller.recreate().get();
        activity.getSupportFragmentManager().executePendingTransactions();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof SettingsFragment);
        assertEquals("Kimi", ((EditText) activity.findViewById(R.id.settings_name)).getText().toString());
    }

    @Test
    public void aLoggedInAccountLogsOut() throws Exception {
        setProfile("status", 4, "is_authenticated", 1);
        open();
        ListView drawer = activity.findViewById(R.id.left_drawer);
        assertEquals(6, drawer.getAdapter().getCount());
        drawer.performItemClick(null, 5, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(activity.getMainLooper()).idle();
        assertFalse(profile().isAuthenticated);
        assertEquals("0", profileColumn("is_authenticated"));
        assertEquals(LoginActivity.class, shadowOf(shadowOf(activity).getNextStartedActivity()).getIntentClass());
        assertTrue(activity.isFinishing());
    }
}
