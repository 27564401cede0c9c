package garrerex.uplife;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import static garrerex.uplife.Fixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GcmBroadcastReceiverTest {
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        Fixtures.setUp();
        basicProfile("Kim");
        notifications = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @After
    public void tearDown() {
        stopServer();
    }

    /** Delivers a broadcast to the receivers that the manifest declares for it, as the system does. */
    private static void deliver(Intent intent) throws Exception {
        for (ResolveInfo info : app().getPackageManager().queryBroadcastReceivers(intent, 0)) {
            BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(info.activityInfo.name).getDeclaredConstructor().newInstance();
            app().registerReceiver(receiver, new IntentFilter(intent.getAction()));
            app().sendBroadcast(intent);
            shadowOf(Looper.getMainLooper()).idle();
            app().unregisterReceiver(receiver);
        }
    }

    /** A push as GCM delivers it. */
    private static void push(String type, String... extras) throws Exception {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("type", type);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        deliver(intent);
    }

    private static int messageCount() {
        Cursor c = app().getContentResolver().query(MessageDataProvider.CONTENT_URI_MESSAGES, null, null, null, null);
        int count = c.getCount();
        c.close();
        return count;
    }

    private Intent tapIntent(int id) {
        Notification notification = notifications.getNotification(id);
        assertFalse(shadowOf(notification.contentIntent).isCanceled());
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void aChatMessageIsStoredAndNotifiedOnlyForThisUser() throws Exception {
        push("1", "message", "Hallo", "sender_id", "140314", "receiver_id", "2", "external_id", "7");
        assertEquals(0, messageCount());
        assertEquals(0, notifications.size());

        push("1", "message", "Hallo", "sender_id", "140314", "receiver_id", "1", "external_id", "7");
        assertEquals(1, messageCount());
        assertEquals("chat", tapIntent(1).getStringExtra("startFragment"));
    }

    @Test
    public void notificationsOfEachTypeKeepTheirTapActions() throws Exception {
        push("1", "message", "Hallo", "sender_id", "140314", "receiver_id", "1", "external_id", "7");
        push("2", "message", "Lies mal", "receiver_id", "1", "url", "https://service.example/tipps/");
        push("3", "message", "Schau mal wieder rein");
        assertEquals(3, notifications.size());
        assertEquals("chat", tapIntent(1).getStringExtra("startFragment"));
        assertEquals(LaunchActivity.class.getName(), tapIntent(3).getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, tapIntent(2)).setup().get();
        Fragment shown = main.getSupportFragmentManager().findFragmentByTag("webview_fragment");
        assertEquals("https://service.example/tipps/", shown.getArguments().getString("url"));
        assertNotNull(shadowOf(((android.webkit.WebView) shown.getView())).getLastLoadedUrl());
    }

    @Test
    public void anActivationPushActivatesTheProfile() throws Exception {
        profile().registerProfile("kim@example.org", "geheim", true);
        profile().sync();
        push("4", "message", "Dein Konto ist aktiv", "receiver_id", "1");
        assertEquals("4", profileColumn("status"));
        assertEquals("kim@example.org", profileColumn("email"));
        assertEquals(LaunchActivity.class.getName(), tapIntent(4).getComponent().getClassName());
    }

    @Test
    public void aConnectivityChangeStartsOneSyncWhileTheListenerIsOn() throws Exception {
        profile().update("Kimi", null);
        MainActivity.enableNetworkChangeListener(app());
        deliver(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        deliver(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        Intent service = shadowOf(app()).getNextStartedService();
        assertEquals(SyncService.class.getName(), service.getComponent().getClassName());
        assertNull(shadowOf(app()).getNextStartedService());
        Robolectric.buildService(SyncService.class).create().get().onHandleIntent(service);
        assertEquals("1", profileColumn("is_synced"));
    }
}
