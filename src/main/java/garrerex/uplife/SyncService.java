package garrerex.uplife;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;

/**
 * Started by MainActivity.NetworkChangeReceiver once a connection is back: syncs the profile with
 * the server, and listens for the next change when that fails.
 */
public class SyncService extends IntentService {

    public SyncService() {
        super("SyncService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            Profile.getInstance(this).sync();
        } catch (IOException e) {
            MainActivity.enableNetworkChangeListener(getApplicationContext());
        } finally {
            MainActivity.NetworkChangeReceiver.completeWakefulIntent(intent);
        }
    }
}
