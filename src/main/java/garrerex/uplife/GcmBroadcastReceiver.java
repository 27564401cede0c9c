/*
 * Handles Google Cloud Messaging pushes under a partial wake lock and dispatches on the numeric
 * "type" extra. Chat messages addressed to this profile are saved through MessageDataProvider.
 * They then either raise a notification or, while ChatFragment is showing, trigger an
 * online-status post on a background task. URL, launch and profile-activation pushes may raise
 * notifications that reopen MainActivity or LaunchActivity, and activation can restart
 * LaunchActivity directly. onReceive stores its Context in ctx, which checkOnlineStatus and
 * sendNotification read, so both may only run after onReceive has set it.
 */
package garrerex.uplife;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class GcmBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "UPLIFE";

    /**
     * Values of the "type" extra. Each also serves as the notification id and PendingIntent
     * request code for its kind, so a new push replaces the earlier notification of the same kind
     * while different kinds stay side by side.
     */
    private static final int TYPE_MESSAGE = 1;
    private static final int TYPE_URL = 2;
    private static final int TYPE_LAUNCH = 3;
    private static final int TYPE_ACTIVATE_PROFILE = 4;

    private Context ctx;

    /**
     * Posts the profile's auth token, external id, locale and app version with
     * f=check_online_status to SERVER_API_URL through ChatFragment.post. The request runs on an
     * AsyncTask thread, so it can still be in progress after onReceive has returned and released
     * its wake lock. An IOException is caught and its message becomes the task result.
     */
    public void checkOnlineStatus() {

        /**
         * Background Async task to report the online status to the server
         * */
        AsyncTask<Void,Void,String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                    Profile profile = Profile.getInstance(ctx.getApplicationContext());

                    // Prepare the post parameters to send
                    Map<String, String> postParams = new HashMap<String, String>();
                    postParams.put("auth_token", profile.authToken);
                    postParams.put("sender_id", profile.externalId);
                    postParams.put("f", "check_online_status");
                    postParams.put("locale", Profile.getLocale());
                    postParams.put("av", String.valueOf(Profile.getAppVersion(ctx.getApplicationContext())));

                    ChatFragment.post(Constants.SERVER_API_URL, postParams, null, ctx);
                } catch (IOException ex) {
                    msg = ex.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {

            }
        };
        task.execute(null,null,null);

    }

    @Override
    public void onReceive(Context context, Intent intent) {

        ctx = context;

        // The partial wake lock keeps the CPU running while the message is parsed, stored and
        // notified. It is released in the finally block below whether the handling succeeds or
        // throws.
        PowerManager mPowerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock  mWakeLock = mPowerManager.newWakeLock
                (PowerManager.PARTIAL_WAKE_LOCK, "UPLIFE");
        mWakeLock.acquire();

        try {

            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
            // The getMessageType() intent parameter must be the intent you received in your BroadcastReceiver.
            String messageType = gcm.getMessageType(intent);

            // Only send-error and deleted notices are skipped; every other message type, ordinary
            // messages included, is parsed by its "type" extra.
            if (!GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType) && !GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {

                // message received
                int type = Integer.parseInt(intent.getStringExtra("type"));
                // Integer.parseInt throws NumberFormatException when the "type" extra is missing
                // or not a number. The exception leaves onReceive without setting the result code,
                // though the finally still releases the wake lock. Values other than 1 to 4 match
                // no case and are ignored.
                switch (type) {
                    case TYPE_MESSAGE:

                        String message = intent.getStringExtra("message");
                        String sender_id = intent.getStringExtra("sender_id");
                        String receiver_id = intent.getStringExtra("receiver_id");
                        String external_id = intent.getStringExtra("external_id");
                        // Stamped with the device's receive time in epoch milliseconds, not a time
                        // taken from the push.
                        long created = System.currentTimeMillis();

                        Profile profile = Profile.getInstance(ctx);

                        // Messages whose receiver_id differs from this profile's external id, or
                        // is absent, are dropped without storing or notifying.
                        if(profile.externalId.equals(receiver_id)) {

                            // save in local db
                            ContentValues values = new ContentValues(4);
                            values.put("message", message);
                            values.put("sender_id", sender_id);
                            // The row is stored with receiver_id "0" and is_synced "1", whatever
                            // receiver_id the push carried.
                            values.put("receiver_id", "0");
                            values.put("is_synced", "1");
                            values.put("external_id", external_id);
                            values.put("created", created);
                            context.getContentResolver().insert(MessageDataProvider.CONTENT_URI_MESSAGES, values);

                            // While ChatFragment is showing no notification is raised; instead the
                            // online status is reported. Otherwise a notification is raised unless
                            // the profile is registered but not authenticated, so a logged-out
                            // account gets no alert although the message is still saved.
                            if(!ChatFragment.isVisible) {
                                if(!(profile.status == Profile.STATUS_REGISTERED && !profile.isAuthenticated)){
                                    sendNotification("Neue Nachricht");
                                }
                            } else {
                                checkOnlineStatus();
                            }
                        }
                        break;

                    case TYPE_URL:
                        String message_url = intent.getStringExtra("message");
                        String receiver_id_url = intent.getStringExtra("receiver_id");
                        String url = intent.getStringExtra("url");
                        Profile profile_url = Profile.getInstance(ctx);

                        // Same recipient check as for chat messages. The url travels as an extra
                        // to MainActivity, whose onResume opens it in a WebviewFragment when
                        // startFragment is "webview".
                        if(profile_url.externalId.equals(receiver_id_url)) {
                            // send android notification
                            NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

                            NotificationCompat.Builder mBuilder =
                                new NotificationCompat.Builder(ctx)
                                        .setAutoCancel(true)
                                        .setSmallIcon(R.drawable.launch_icon)
                                        .setContentTitle(ctx.getString(R.string.app_name))
                                        .setContentText(message_url);

                            mBuilder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);

                            Intent url_intent = new Intent(ctx, MainActivity.class);
                            url_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            url_intent.putExtra("startFragment", "webview");
                            url_intent.putExtra("url", url);
                            // Extras are not part of PendingIntent matching, so each type has its
                            // own request code; this cancels only an earlier URL notification's.
                            PendingIntent pi = PendingIntent.getActivity(ctx, TYPE_URL, url_intent, PendingIntent.FLAG_CANCEL_CURRENT);
                            mBuilder.setContentIntent(pi);

                            mNotificationManager.notify(TYPE_URL, mBuilder.build());
                        }
                        break;

                    // Launch pushes have no recipient check and always notify; tapping opens
                    // LaunchActivity, which routes by profile status.
                    case TYPE_LAUNCH:

                        String message_launch = intent.getStringExtra("message");
                        // send android notification
                        NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

                        NotificationCompat.Builder mBuilder =
                                new NotificationCompat.Builder(ctx)
                                        .setAutoCancel(true)
                                        .setSmallIcon(R.drawable.launch_icon)
                                        .setContentTitle(ctx.getString(R.string.app_name))
                                        .setContentText(message_launch);

                        mBuilder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);

                        Intent launch_intent = new Intent(ctx, LaunchActivity.class);
                        launch_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // Its own request code, so the activation notification, which also opens
                        // LaunchActivity, keeps its PendingIntent.
                        PendingIntent pi = PendingIntent.getActivity(ctx, TYPE_LAUNCH, launch_intent, PendingIntent.FLAG_CANCEL_CURRENT);
                        mBuilder.setContentIntent(pi);
                        mNotificationManager.notify(TYPE_LAUNCH, mBuilder.build());
                        break;

                    case TYPE_ACTIVATE_PROFILE:

                        String message_activate_profile = intent.getStringExtra("message");
                        String receiver_id_activate_profile = intent.getStringExtra("receiver_id");
                        Profile profile_activate_profile = Profile.getInstance(ctx);

                        // After activateProfile, an open activation or registration screen is
                        // replaced at once: FLAG_ACTIVITY_CLEAR_TASK empties the task and
                        // LaunchActivity routes again by the profile's status. Otherwise the user
                        // is told by a notification whose tap opens LaunchActivity.
                        if(profile_activate_profile.externalId.equals(receiver_id_activate_profile)) {
                            profile_activate_profile.activateProfile();
                            if(ActivationFragment.isVisible || RegisterFragment.isVisible) {
                                // Starting an activity from the application context requires
                                // FLAG_ACTIVITY_NEW_TASK, since it is not an activity context.
                                Intent start_intent = new Intent(ctx.getApplicationContext(), LaunchActivity.class);
                                start_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                ctx.getApplicationContext().startActivity(start_intent);
                            } else {
                                // send android notification
                                NotificationManager mActivateNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

                                NotificationCompat.Builder mActivateProfileNotificationBuilder =
                                        new NotificationCompat.Builder(ctx)
                                                .setAutoCancel(true)
                                                .setSmallIcon(R.drawable.launch_icon)
                                                .setContentTitle(ctx.getString(R.string.app_name))
                                                .setContentText(message_activate_profile);

                                mActivateProfileNotificationBuilder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);

                                Intent activate_profile_intent = new Intent(ctx, LaunchActivity.class);
                                activate_profile_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                PendingIntent activate_profile_pi = PendingIntent.getActivity(ctx, TYPE_ACTIVATE_PROFILE, activate_profile_intent, PendingIntent.FLAG_CANCEL_CURRENT);
                                mActivateProfileNotificationBuilder.setContentIntent(activate_profile_pi);
                                mActivateNotificationManager.notify(TYPE_ACTIVATE_PROFILE, mActivateProfileNotificationBuilder.build());
                            }
                        }
                        break;

                }
            }

            // Reached only when no exception was thrown; the result code matters only for ordered
            // broadcasts.
            setResultCode(Activity.RESULT_OK);
        } finally {
            mWakeLock.release();
        }
    }

    /**
     * Builds the chat notification. Tapping it opens MainActivity with startFragment "chat", which
     * onResume turns into a ChatFragment if none is showing. FLAG_CANCEL_CURRENT replaces any
     * earlier PendingIntent under request code TYPE_MESSAGE.
     */
    private void sendNotification(String message) {

        NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(ctx)
                        .setAutoCancel(true)
                        .setSmallIcon(R.drawable.launch_icon)
                        .setContentTitle(ctx.getString(R.string.app_name))
                        .setContentText(message);

        mBuilder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);

        Intent intent = new Intent(ctx, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("startFragment", "chat");
        PendingIntent pi = PendingIntent.getActivity(ctx, TYPE_MESSAGE, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        mBuilder.setContentIntent(pi);

        mNotificationManager.notify(TYPE_MESSAGE, mBuilder.build());
    }
}
