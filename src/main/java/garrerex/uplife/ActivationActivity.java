/*
 * Sets up the activation screen. It loads the register layout and swaps the toolbar's title for a
 * centered custom view. On first creation it places an ActivationFragment in the content frame,
 * and on every creation it reports an "Activation" screen view to the application's analytics
 * tracker.
 */
package garrerex.uplife;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class ActivationActivity extends ActionBarActivity {
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.register);

        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        if(mToolbar != null) {
            setSupportActionBar(mToolbar);
            // With DISPLAY_SHOW_CUSTOM as the only option, the default title and home items are
            // hidden and only the custom view set below is shown.
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

            TextView mTitleTextView = (TextView) LayoutInflater.from(this).inflate(R.layout.actionbar_layout, null);
            // The view was inflated with no parent, so it has no layout params of its own. These
            // params make it wrap its width, fill the bar's height and sit centered.
            ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);

            getSupportActionBar().setCustomView(mTitleTextView, params);
        }

        Fragment firstFragment = new ActivationFragment();

        FragmentManager supportFragmentManager = getSupportFragmentManager();
        // The tag lets this fragment be looked up later with findFragmentByTag. A recreated activity
        // keeps the fragment it restores.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(R.id.content_frame, firstFragment, "activation_fragment").commit();
        }

        Tracker t = ((UplifeApplication) getApplication()).getTracker(UplifeApplication.TrackerName.APP_TRACKER);

        // The screen name stays on the shared tracker, so later hits from it also carry
        // "Activation" until something sets another name. Recreation, such as a rotation, sends
        // another screen view.
        t.setScreenName("Activation");
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }
}
