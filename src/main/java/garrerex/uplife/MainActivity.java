/*
 * Main screen of the app: a navigation drawer over a content frame that starts with ChatFragment
 * and swaps in settings, intro, registration or web view fragments. onCreate publishes the
 * application context and the no-connection banner in static fields and disables
 * NetworkChangeReceiver. Once re-enabled by enableNetworkChangeListener, that receiver starts
 * SyncService on the next connected broadcast and hides the banner. onResume sends a registered
 * but unauthenticated profile to LoginActivity and opens the fragment named by the launching
 * intent's startFragment extra, as set by the notifications GcmBroadcastReceiver builds. Drawer
 * clicks map list positions to screens, a browser link and logout.
 */
package garrerex.uplife;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MainActivity extends ActionBarActivity {

    /**
     * Application context, set in onCreate. onResume and the drawer's logout case read it for
     * Profile.getInstance, so it must be set before either runs.
     */
    public static Context context;
    /**
     * True from onResume until onPause.
     */
    public static boolean isVisible = false;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    private String[] mDrawerTitles;
    /**
     * Holds the banner from the most recent onCreate until that activity is destroyed;
     * NetworkChangeReceiver hides it once a connection is back.
     */
    public static View noConnectionView;

    Intent intent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat);

        noConnectionView = findViewById(R.id.no_connection);
        MainActivity.context = getApplicationContext();
        // NetworkChangeReceiver stays disabled from here until enableNetworkChangeListener turns
        // it on again; the application context is non-null here, so the component setting is
        // written.
        disableNetworkChangeListener(MainActivity.context);

        // Only the intent from onCreate is kept. onResume acts on its startFragment once, on the
        // first resume; a recreated activity keeps the screen it restores.
        intent = (savedInstanceState == null) ? getIntent() : null;

        // Set a Toolbar to replace the ActionBar.
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        // Without a toolbar in the layout the custom title is not set, and the drawer toggle
        // receives a null toolbar.
        if(mToolbar != null){
            setSupportActionBar(mToolbar);
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

            RelativeLayout v = (RelativeLayout)LayoutInflater.from(this).inflate(R.layout.actionbar_layout, null);
            ActionBar.LayoutParams params = new ActionBar.LayoutParams(
                    ActionBar.LayoutParams.WRAP_CONTENT,
                    ActionBar.LayoutParams.MATCH_PARENT,
                    Gravity.CENTER
            );
            getSupportActionBar().setCustomView(v, params);
        }

        Fragment fragment = new ChatFragment();
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Only a fresh start adds ChatFragment; after recreation the fragment manager restores
        // whichever fragment was showing.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction()
                    .replace(R.id.content_frame, fragment, "chat_fragment")
                    .commit();
        }

        mDrawerTitles = getResources().getStringArray(R.array.nav_drawer_items);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);

        Profile profile = Profile.getInstance(MainActivity.context);
        // Only a registered, authenticated profile gets the logout entry appended, so that last
        // entry exists only then. The array passed to toArray is one slot short, so toArray
        // allocates a new array of the full size.
        if(profile.status == Profile.STATUS_REGISTERED && profile.isAuthenticated) {
            List<String> itemsList_old = Arrays.asList(mDrawerTitles);
            ArrayList<String> itemsList = new ArrayList<String>(itemsList_old);
            itemsList.add("Abmelden");
            mDrawerTitles = itemsList.toArray(new String[itemsList_old.size()]);
        }

        // create ListView
        LayoutInflater inflater = getLayoutInflater();
        // The header is added as non-selectable and takes list position 0, so title i arrives in
        // onItemClick as position i + 1. For a four-entry title array, the appended "Abmelden" is
        // index 4 and thus position 5, the logout case.
        View header = inflater.inflate(R.layout.drawer_header, mDrawerList, false);
        mDrawerList.addHeaderView(header, null, false);

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the sliding drawer and the action bar app icon
        mDrawerToggle = new ActionBarDrawerToggle(
                this,                  /* host Activity */
                mDrawerLayout,         /* DrawerLayout object */
                mToolbar,
                R.string.drawer_open,  /* "open drawer" description for accessibility */
                R.string.drawer_closed  /* "close drawer" description for accessibility */
        ) {
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }

            // Opening the drawer hides any soft keyboard that was showing.
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(drawerView.getWindowToken(), 0);
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        // syncState aligns the toggle icon with the drawer's current open or closed state; it is
        // called after the listener is set.
        mDrawerToggle.syncState();

        // Set the adapter for the list view
        mDrawerList.setAdapter(new ArrayAdapter(this,
                R.layout.drawer_list_item, mDrawerTitles));
        // Set the list's click listener
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

        // Get tracker.
        Tracker t = ((UplifeApplication) getApplication()).getTracker(UplifeApplication.TrackerName.APP_TRACKER);

        // Set screen name.
        t.setScreenName("Chat");

        // Send a screen view.
        t.send(new HitBuilders.ScreenViewBuilder().build());

        // Every tenth start of a profile without an account offers registering one.
        if (profile.remindSafety()) {
            // Accepting hides the no-connection banner and replaces the content with
            // RegisterFragment; declining only dismisses the dialog.
            new AlertDialog.Builder(MainActivity.this)
                    .setTitle("Sicherheit")
                    .setMessage("Lege ein Konto an, damit dein Chat geschützt ist und du ihn nicht verlierst.")
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            findViewById(R.id.no_connection).setVisibility(View.INVISIBLE);
                            getSupportFragmentManager().beginTransaction()
                                    .replace(R.id.content_frame, new RegisterFragment(), "register_fragment")
                                    .commit();
                        }
                    })
                    .setNegativeButton(android.R.string.no, null).show();
        }
    }

    /**
     * On a connectivity change, it syncs once through SyncService and then disables itself.
     * BOOT_COMPLETED and a lost connection are ignored.
     */
    public static class NetworkChangeReceiver extends WakefulBroadcastReceiver {

        /**
         * Set by the first connected broadcast so later ones do nothing. Only
         * enableNetworkChangeListener clears it, and being static it also starts false in a new
         * process.
         */
        public static boolean connectedChange = false;

        @Override
        public void onReceive(final Context context, final Intent intent) {

            int status = NetworkUtil.getConnectivityStatus(context);
            if (!"android.intent.action.BOOT_COMPLETED".equals(intent.getAction())) {
                if(status != NetworkUtil.TYPE_NOT_CONNECTED){
                    if(!connectedChange) {
                        connectedChange = true;
                        Intent service = new Intent(context, SyncService.class);
                        // startWakefulService holds a wake lock for SyncService until
                        // completeWakefulIntent is called with this intent.
                        startWakefulService(context, service);

                        // Disabling the component stops further connectivity broadcasts reaching
                        // it; the connectedChange flag covers any delivered before that takes
                        // effect.
                        disableNetworkChangeListener(context);
                        if(noConnectionView != null) {
                            noConnectionView.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns the receiver on and clears connectedChange so the next connected broadcast triggers
     * one sync again. The flag is cleared even when ctx is null, though the component then stays
     * in its current state. DONT_KILL_APP keeps the app process running across the state change.
     */
    public static void enableNetworkChangeListener(Context ctx) {
        if (ctx != null) {
            ComponentName receiver = new ComponentName(ctx, NetworkChangeReceiver.class);
            PackageManager pm = ctx.getPackageManager();

            pm.setComponentEnabledSetting(receiver,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);
        }
        NetworkChangeReceiver.connectedChange = false;
    }

    /**
     * Leaves connectedChange untouched; with a null ctx it does nothing.
     */
    public static void disableNetworkChangeListener(Context ctx) {
        if (ctx != null) {
            ComponentName receiver = new ComponentName(ctx, NetworkChangeReceiver.class);
            PackageManager pm = ctx.getPackageManager();

            pm.setComponentEnabledSetting(receiver,
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        isVisible = true;

        Profile profile = Profile.getInstance(MainActivity.context);
        // A registered profile that is not authenticated is sent to login. finish() does not
        // return from this method, so the startFragment handling and drawer closing below still
        // run for this instance.
        if(profile.status == Profile.STATUS_REGISTERED && !profile.isAuthenticated) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        }
        if(intent != null) {
            String startFragment = intent.getStringExtra("startFragment");
            // A chat notification opens ChatFragment only if one is not already showing, so the
            // current chat is not rebuilt.
            if(TextUtils.equals(startFragment, "chat")) {
                if(!ChatFragment.isVisible) {
                    Fragment fragment = new ChatFragment();
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    fragmentManager.beginTransaction()
                            .replace(R.id.content_frame, fragment, "chat_fragment")
                            .commit();
                }
            }
            // A URL notification always replaces the content with a WebviewFragment carrying the
            // url argument; a missing url extra passes null.
            if(TextUtils.equals(startFragment, "webview")) {
                String url = intent.getStringExtra("url");
                // Get tracker.
                Tracker t = ((UplifeApplication) getApplication()).getTracker(UplifeApplication.TrackerName.APP_TRACKER);
                // Set screen name.
                t.setScreenName("WebView");
                // Send a screen view.
                t.send(new HitBuilders.ScreenViewBuilder().build());

                Fragment fragment = new WebviewFragment();
                Bundle args = new Bundle();
                args.putString("url", url);
                fragment.setArguments(args);

                FragmentManager fragmentManager = getSupportFragmentManager();
                fragmentManager.beginTransaction()
                        .replace(R.id.content_frame, fragment, "webview_fragment")
                        .commit();
            }
            intent = null;
        }
        // The drawer is closed on every resume, including after returning from the browser link or
        // login.
        mDrawerLayout.closeDrawer(mDrawerList);
    }

    @Override
    protected void onPause() {
        super.onPause();
        isVisible = false;
    }

    /* The click listner for ListView in the navigation drawer */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {

            // Get tracker.
            Tracker t = ((UplifeApplication) MainActivity.this.getApplication()).getTracker(
                    UplifeApplication.TrackerName.APP_TRACKER);
            Fragment fragment;

            // Position 0 is the non-selectable header and is not delivered here; unlisted
            // positions only close the drawer.
            switch (position) {
                // Tapping chat while ChatFragment is showing neither reloads it nor records a
                // screen view.
                case 1:
                    // Set screen name.
                    if(!ChatFragment.isVisible) {
                        t.setScreenName("Chat");
                        // Send a screen view.
                        t.send(new HitBuilders.ScreenViewBuilder().build());

                        fragment = new ChatFragment();
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        fragmentManager.beginTransaction()
                                .replace(R.id.content_frame, fragment, "chat_fragment")
                                .commit();
                    }
                    break;
                case 2:
                    // Set screen name.
                    t.setScreenName("Settings");

                    // Send a screen view.
                    t.send(new HitBuilders.ScreenViewBuilder().build());

                    fragment = new SettingsFragment();
                    Bundle args = new Bundle();
                    args.putBoolean("fromDrawer", true);
                    fragment.setArguments(args);

                    // The settings and intro screens hide the no-connection banner, and both are
                    // told through fromDrawer that they were opened from the drawer.
                    findViewById(R.id.no_connection).setVisibility(View.INVISIBLE);

                    FragmentManager fragmentManager = getSupportFragmentManager();
                    fragmentManager.beginTransaction()
                            .replace(R.id.content_frame, fragment, "settings_fragment")
                            .commit();
                    break;
                case 3:
                    // Set screen name.
                    t.setScreenName("Intro");

                    // Send a screen view.
                    t.send(new HitBuilders.ScreenViewBuilder().build());

                    fragment = new Slide02Fragment();
                    Bundle argsIntro = new Bundle();
                    argsIntro.putBoolean("fromDrawer", true);
                    fragment.setArguments(argsIntro);

                    findViewById(R.id.no_connection).setVisibility(View.INVISIBLE);

                    FragmentManager fragmentManagerIntro = getSupportFragmentManager();
                    fragmentManagerIntro.beginTransaction()
                            .replace(R.id.content_frame, fragment, "intro_fragment")
                            .commit();
                    break;
                case 4:
                    // Opens a fixed web address in an external app via ACTION_VIEW; no screen view
                    // is recorded.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://service.example/agb/"));
                    MainActivity.this.startActivity(browserIntent);
                    break;
                case 5:
                    // The dialog has no negative button; it is dismissed by back or an outside
                    // tap. Confirming logs the profile out, opens LoginActivity and finishes this
                    // activity.
                    final Profile profile = Profile.getInstance(MainActivity.context);
                    new AlertDialog.Builder(MainActivity.this)
                            .setTitle("Abmelden...")
                            .setMessage("Wenn du abgemeldet bist, wirst du nicht über neue Nachrichten von unseren Beratern informiert.")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    profile.logout();
                                    startActivity(new Intent(MainActivity.this, LoginActivity.class));
                                    MainActivity.this.finish();
                                }
                            }).show();
                    break;
            }

            // close the drawer
            MainActivity.this.mDrawerLayout.closeDrawer(mDrawerList);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the static banner only if it still belongs to this instance. When a newer
        // MainActivity has already run onCreate, the field points to that one's view and must be
        // kept for NetworkChangeReceiver.
        if (noConnectionView == findViewById(R.id.no_connection)) {
            noConnectionView = null;
        }
    }
}
