package garrerex.uplife;

import android.content.ContentValues;
import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import apiserver.ApiServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared steps of the tests: a fresh app state, the stub API server at the app's server address,
 * and the profile row.
 */
final class Fixtures {
    private static HttpServer server;
    private static ApiServer api;

    /** Drops the singletons of an earlier test's app and starts the stub server. */
    static void setUp() throws Exception {
        for (Class<?> type : new Class<?>[]{Profile.class, DbHelper.class}) {
            java.lang.reflect.Field instance = type.getDeclaredField("sInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        ChatFragment.isVisible = false;
        RegisterFragment.isVisible = false;
        ActivationFragment.isVisible = false;
        MainActivity.NetworkChangeReceiver.connectedChange = false;
        api = new ApiServer();
        startServer();
    }

    /** Starts the stub server, again with what it held before a stopServer. */
    static void startServer() throws IOException {
        server = ApiServer.start(URI.create(Constants.SERVER_API_URL).getPort(), api);
    }

    static void stopServer() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static Profile profile() {
        return Profile.getInstance(app());
    }

    /** Writes profile columns as an earlier run of the app left them. */
    static void setProfile(Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            values.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
        }
        SQLiteDatabase db = DbHelper.getInstance(app()).getWritableDatabase();
        db.update("profile", values, "_id = 1", null);
        db.close();
        profile().getData();
    }

    /** Read on a connection of its own: Profile closes its database after each call, on any thread. */
    static String profileColumn(String column) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app().getDatabasePath(DbHelper.DATABASE_NAME).getPath(),
                null, SQLiteDatabase.OPEN_READONLY);
        Cursor c = db.query("profile", new String[]{column}, "_id = 1", null, null, null, null);
        c.moveToFirst();
        String value = c.getString(0);
        c.close();
        db.close();
        return value;
    }

    /** A device with a display name, synced with the stub server: status 2. */
    static Profile basicProfile(String name) throws IOException {
        Profile profile = profile();
        profile.saveCloudMessagingId("gcm-test");
        profile.update(name, null);
        profile.sync();
        return profile;
    }

    /** A call of the stub's counsellors' side or activation link, which the app does not make. */
    static String callServer(String body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(Constants.SERVER_API_URL).openConnection();
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        return new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Runs the main looper while background tasks go on, until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }
}
