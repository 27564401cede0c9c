/*
 * Runs the onboarding flow as three swipeable pages in a ViewPager, with a circle indicator and a
 * fade-in/out page transform. Each settled page sends a Google Analytics screen view. The activity
 * also receives Profile's background-registration result: it restores the third page's submit
 * button, then shows an error dialog or opens MainActivity.
 */
package garrerex.uplife;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Implements Profile's completion callback, where an empty message means registration and sync
 * succeeded and any other text means an IOException occurred.
 */
public class OnBoardingActivity extends ActionBarActivity implements Profile.RegisterInBackgroundCompleted {
    public FragmentPagerAdapter adapterViewPager;
    private ViewPager vpPager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_on_boarding);

        final Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        if (mToolbar != null) {
            setSupportActionBar(mToolbar);
            // With only DISPLAY_SHOW_CUSTOM set, the default title and home views are hidden, so
            // only the inflated custom title is shown.
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            // The view is inflated with a null parent, so its layout params have to be given
            // explicitly when it is set as the custom view below.
            TextView v = (TextView) LayoutInflater.from(this).inflate(R.layout.actionbar_layout, null);
            ActionBar.LayoutParams params = new ActionBar.LayoutParams(
                    ActionBar.LayoutParams.WRAP_CONTENT,
                    ActionBar.LayoutParams.MATCH_PARENT,
                    Gravity.CENTER);
            getSupportActionBar().setCustomView(v, params);
        }

        //create ViewPager
        vpPager = (ViewPager) findViewById(R.id.pager_layout);
        // findFragmentByPosition depends on this adapter's item ids to build fragment tags.
        adapterViewPager = new OnboardingPagerAdapter(getSupportFragmentManager());
        vpPager.setAdapter(adapterViewPager);

        //create indicator
        CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.pageIndicator);
        indicator.setViewPager(vpPager);

        //add pageTransformer to set alpha value of views for a fade out effect of the fragments instead of normal fragment sliding
        ViewPager.PageTransformer customTransformer = new ViewPager.PageTransformer() {
            @SuppressLint("NewApi")
            public void transformPage(View page, float position) {
                // Alpha falls off with distance from the centre: position 0 gives |0-1| = 1
                // (opaque), 0.5 gives 0.5, and -1 or 1 gives 0 (invisible), so pages cross-fade
                // while sliding.
                final float normalizedposition = Math.abs(Math.abs(position) - 1);
                page.setAlpha(normalizedposition);
            }
        };
        // false keeps the normal drawing order of pages.
        vpPager.setPageTransformer(false, customTransformer);

        //send screen name to analytics
        Tracker t = ((UplifeApplication) getApplication()).getTracker(UplifeApplication.TrackerName.APP_TRACKER);
        // The first page needs its hit sent here, because ViewPager does not call onPageSelected
        // for the page shown at start.
        t.setScreenName("OnBoardingSlide01");
        t.send(new HitBuilders.ScreenViewBuilder().build());

        //Watch for page changes.
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int index) {
                //send screen name to analytics
                Tracker t = ((UplifeApplication) getApplication()).getTracker(UplifeApplication.TrackerName.APP_TRACKER);
                // An index with no matching case leaves the previous screen name on the tracker
                // and sends it again.
                switch (index) {
                    case 0:
                        t.setScreenName("OnBoardingSlide01");
                        break;
                    case 1:
                        t.setScreenName("OnBoardingSlide02");
                        break;
                    case 2:
                        t.setScreenName("OnBoardingSlide03");
                        break;
                }
                t.send(new HitBuilders.ScreenViewBuilder().build());
            }

            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }

            @Override
            public void onPageScrollStateChanged(int index) {
                //hide Keyboard once the pager has settled on the second page
                if (index == ViewPager.SCROLL_STATE_IDLE && vpPager.getCurrentItem() == 1) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(vpPager.getWindowToken(), 0);
                }
            }
        });
    }

    public Fragment findFragmentByPosition(int position) {
        // Builds the tag that FragmentPagerAdapter gives the fragments it adds, such as
        // "android:switcher:<pagerId>:2" for position 2. The result is null if that page has never
        // been created.
        return getSupportFragmentManager().findFragmentByTag("android:switcher:" + vpPager.getId() + ":" + adapterViewPager.getItemId(position));
    }

    public void onRegisterInBackgroundCompleted(String msg) {
        // The cast holds because the adapter creates a Slide03Fragment at position 2.
        Slide03Fragment fragment = (Slide03Fragment)findFragmentByPosition(2);
        if (fragment != null) {
            Button button = (Button)fragment.fragmentView.findViewById(R.id.submitUsername);
            ProgressBar pb = (ProgressBar)fragment.fragmentView.findViewById(R.id.submitUsernameLoader);
            // Shows the submit button again and hides its loader, so the user can retry after a
            // failure.
            if (button != null && pb !=  null) {
                button.setVisibility(View.VISIBLE);
                pb.setVisibility(View.INVISIBLE);
            }
        }
        // Profile sets a non-empty message only when register or sync threw an IOException.
        if (!TextUtils.isEmpty(msg)) {
            new AlertDialog.Builder(this)
                    .setTitle("Anmeldung fehlgeschlagen")
                    .setMessage("Bitte kontrolliere deine Internetverbindung und probiere es dann noch einmal.")
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The button only closes the dialog, so the user stays on the page.
                            return;
                        }
                    }).show();
        } else {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            // Finishing removes onboarding from the back stack, so Back from MainActivity does not
            // return here.
            finish();
        }
    }



    public static class OnboardingPagerAdapter extends FragmentPagerAdapter {
        /**
         * The count must match the cases in getItem, because any other position makes getItem
         * return null.
         */
        private static int NUM_ITEMS = 3;

        public OnboardingPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        // Returns total number of pages
        @Override
        public int getCount() {
            return NUM_ITEMS;
        }

        // Returns the fragment to display for that page
        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch (position) {
                case 0: // first onboarding slide
                    // Each slide gets its page index and the same title that getPageTitle returns
                    // for that position.
                    fragment = Slide01Fragment.newInstance(0, "STATISTIK");
                    break;
                case 1: // second onboarding slide
                    fragment = Slide02Fragment.newInstance(1, "STARTSEITE");
                    break;
                case 2: // third onboarding slide
                    fragment = Slide03Fragment.newInstance(2, "TRAINING");
                    break;
            }
            return fragment;
        }

        // Returns the page title for the top indicator
        @Override
        public CharSequence getPageTitle(int position) {
            String s;
            switch (position) {
                case 0:
                    s = "STATISTIK";
                    break;
                case 1:
                    s = "STARTSEITE";
                    break;
                case 2:
                    s = "TRAINING";
                    break;
                default:
                    // Positions outside 0–2 fall back to the second page's title.
                    s = "STARTSEITE";

            }
            return s;
        }
    }

}
