/*
 * Hosts LoginFragment inside the register layout under a toolbar with a centered custom title, and
 * reports a "Login" screen view to analytics.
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

public class LoginActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register);

        // Set a Toolbar to replace the ActionBar.

        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar is optional in the layout; without it the custom title view is never set.
        if(mToolbar != null){
            setSupportActionBar(mToolbar);
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

            // Inflated with no parent, so its layout comes solely from the ActionBar.LayoutParams
            // passed to setCustomView: full toolbar height, content width, centered.
            TextView v = (TextView) LayoutInflater.from(this).inflate(R.layout.actionbar_layout, null);
            ActionBar.LayoutParams params = new ActionBar.LayoutParams(
                    ActionBar.LayoutParams.WRAP_CONTENT,
                    ActionBar.LayoutParams.MATCH_PARENT,
                    Gravity.CENTER
            );
            getSupportActionBar().setCustomView(v, params);
        }

        Fragment fragment = new LoginFragment();
        FragmentManager fragmentManager = getSupportFragmentManager();
        // A recreated activity keeps the restored LoginFragment and what was typed into it.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction()
                    .replace(R.id.content_frame, fragment, "login_fragment")
                    .commit();
        }

        // Get tracker.
        Tracker t = ((UplifeApplication) getApplication()).getTracker(UplifeApplication.TrackerName.APP_TRACKER);

        // Set screen name.
        t.setScreenName("Login");

        // Send a screen view.
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }
}
