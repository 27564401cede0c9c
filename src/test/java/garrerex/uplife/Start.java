package garrerex.uplife;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static garrerex.uplife.Fixtures.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start as Android makes it, in Robolectric: the manifest's launcher activity, the
 * splash's second, then the screen it routes to. The README's start command runs it; the test run
 * leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Activity splash = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        Activity reached = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        // The splash's GCM registration syncs with the server in the background.
        for (int i = 0; i < 300 && profileColumn("external_id") == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        System.out.println("Started " + splash.getLocalClassName() + ", reached " + reached.getLocalClassName()
                + " (server " + Constants.SERVER_API_URL + ": user id " + profileColumn("external_id")
                + ", profile status " + profileColumn("status") + ")");
    }
}
