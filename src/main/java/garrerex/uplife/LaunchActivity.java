/*
 * Shows the splash layout, starts GCM registration through Profile, and one second later opens the
 * screen that fits the stored profile status before finishing itself.
 */
package garrerex.uplife;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

public class LaunchActivity extends Activity {

    private final int SPLASH_DISPLAY_LENGTH = 1000;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);

        final Profile profile  = Profile.getInstance(getApplicationContext());
        profile.registerGcm(null);

        // Handler() binds to the main thread's looper, so the routing runs on the UI thread even
        // if the splash has already been left.
        new Handler().postDelayed(new Runnable(){
            @Override
            public void run() {

                // Any status below STATUS_BASIC leads to onboarding; the others are matched
                // exactly, and a registered profile goes to MainActivity only when authenticated.
                // A status matching no branch opens nothing, yet finish() still closes the splash.
                if(profile.status < Profile.STATUS_BASIC) {
                    startActivity(new Intent(LaunchActivity.this, OnBoardingActivity.class));
                } else if(profile.status == Profile.STATUS_PENDING_REGISTRATION) {
                    startActivity(new Intent(LaunchActivity.this, ActivationActivity.class));
                } else if (profile.status == Profile.STATUS_REGISTERED) {
                    if(profile.isAuthenticated) {
                        startActivity(new Intent(LaunchActivity.this, MainActivity.class));
                    } else {
                        startActivity(new Intent(LaunchActivity.this, LoginActivity.class));
                    }
                } else if(profile.status == Profile.STATUS_BASIC) {
                    startActivity(new Intent(LaunchActivity.this, MainActivity.class));
                }
                // close this activity
                finish();
            }
        }, SPLASH_DISPLAY_LENGTH);
    }
}
