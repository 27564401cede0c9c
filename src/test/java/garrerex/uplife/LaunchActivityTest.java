package garrerex.uplife;

import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

import static garrerex.uplife.Fixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {
    @Before
    public void setUp() throws Exception {
        Fixtures.setUp();
    }

    @After
    public void tearDown() {
        stopServer();
    }

    private Class<?> routeOf(Object... profileColumns) {
        if (profileColumns.length > 0) {
            setProfile(profileColumns);
        }
        Activity splash = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(splash.isFinishing());
        Intent next = shadowOf(splash).getNextStartedActivity();
        return next == null ? null : shadowOf(next).getIntentClass();
    }

    @Test
    public void newInstallRegistersWithGcmAndGoesToOnboarding() throws Exception {
        assertEquals(OnBoardingActivity.class, routeOf());
        // The registration runs in the background and syncs the device with the server.
        waitFor(() -> "1".equals(profileColumn("status")));
        assertFalse(profileColumn("cloudmessaging_id").isEmpty());
        assertNotNull(profileColumn("auth_token"));
    }

    @Test
    public void routesByStatus() {
        // A registration id of this app version: the splash registers no more.
        assertEquals(MainActivity.class, routeOf("status", 2, "cloudmessaging_id", "x", "registered_version", 1));
        assertEquals(ActivationActivity.class, routeOf("status", 3));
        assertEquals(MainActivity.class, routeOf("status", 4, "is_authenticated", 1));
        assertEquals(LoginActivity.class, routeOf("status", 4, "is_authenticated", 0));
    }
}
