package garrerex.uplife;

import android.app.AlertDialog;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import static garrerex.uplife.Fixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OnBoardingActivityTest {
    private OnBoardingActivity activity;

    @Before
    public void setUp() throws Exception {
        Fixtures.setUp();
        activity = Robolectric.buildActivity(OnBoardingActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        stopServer();
    }

    private Slide03Fragment lastSlide() {
        ((CirclePageIndicator) activity.findViewById(R.id.pageIndicator)).setCurrentItem(2);
        activity.getSupportFragmentManager().executePendingTransactions();
        return (Slide03Fragment) activity.findFragmentByPosition(2);
    }

    @Test
    public void pagingSendsTheSlidesScreenView() {
        ShadowLog.clear();
        ((CirclePageIndicator) activity.findViewById(R.id.pageIndicator)).setCurrentItem(1);
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager_layout)).getCurrentItem());
        assertTrue(ShadowLog.getLogsForTag("Analytics").get(0).msg.endsWith("screenview OnBoardingSlide02"));
    }

    @Test
    public void submittingANameRegistersTheDeviceAndOpensMain() throws Exception {
        Slide03Fragment slide = lastSlide();
        View button = slide.fragmentView.findViewById(R.id.submitUsername);
        button.performClick();
        assertEquals("", profile().displayName);
        assertEquals(View.VISIBLE, button.getVisibility());

        ((EditText) slide.fragmentView.findViewById(R.id.username)).setText("Kim");
        button.performClick();
        assertEquals(View.INVISIBLE, button.getVisibility());
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class, shadowOf(shadowOf(activity).getNextStartedActivity()).getIntentClass());
        assertEquals("2", profileColumn("status"));
        assertEquals("1", profileColumn("external_id"));
        assertEquals("Kim", profileColumn("display_name"));
    }

    @Test
    public void submittingWithTheServerDownShowsTheDialog() throws Exception {
        stopServer();
        Slide03Fragment slide = lastSlide();
        ((EditText) slide.fragmentView.findViewById(R.id.username)).setText("Kim");
        View button = slide.fragmentView.findViewById(R.id.submitUsername);
        button.performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Anmeldung fehlgeschlagen", shadowOf(dialog).getTitle().toString());
        assertEquals(View.VISIBLE, button.getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
