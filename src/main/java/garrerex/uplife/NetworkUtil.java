/*
 * Reports as one of two int constants whether the device has an active, connected network.
 */
package garrerex.uplife;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's connection.
 */
public class NetworkUtil {
    public static final int TYPE_NOT_CONNECTED = 0;
    public static final int TYPE_CONNECTED = 1;

    /**
     * @return TYPE_NOT_CONNECTED without a connection, else TYPE_CONNECTED
     */
    public static int getConnectivityStatus(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // No active network at all, and one that exists but is not connected, both count as not
        // connected.
        return activeNetwork != null && activeNetwork.isConnected() ? TYPE_CONNECTED : TYPE_NOT_CONNECTED;
    }
}
