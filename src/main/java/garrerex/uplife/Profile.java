package garrerex.uplife;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Profile instance of the current user. User data is stored in sqlite database
 * and retrieved/saved via the local database
 */

public class Profile {
    public String displayName;
    public String email;
    public String password;
    public String passwordNew;
    public String salt;
    public String emailNew;
    public String birthYear;
    public String cloudMessagingId;
    public String externalId;
    public String authToken;
    public String gender;
    public boolean newsletter;
    public int remindSafety;

    /**
     * The order of these values matters because the code compares with < STATUS_REGISTERED.
     */
    public static final int STATUS_NEW = 0;
    public static final int STATUS_NOTIFICATION = 1;
    public static final int STATUS_BASIC = 2;
    public static final int STATUS_PENDING_REGISTRATION = 3;
    public static final int STATUS_REGISTERED = 4;

    public int status;
    public boolean isAuthenticated;

    private static Profile sInstance;

    private int registeredVersion;
    private boolean isSynced;

    private DbHelper dbHelper;
    private Context ctx;
    private GoogleCloudMessaging gcm;

    public Profile(Context context) {
        this.displayName = "";
        this.email = "";
        this.password = "";
        this.passwordNew = "";
        this.salt = "";
        this.emailNew = "";
        this.birthYear = "";
        this.cloudMessagingId = "";
        this.externalId = "";
        this.authToken = "";
        this.gender = "";
        this.newsletter = true;
        this.remindSafety = 0;
        this.status = 0;
        this.registeredVersion = 0;
        this.isSynced = true;
        this.isAuthenticated = false;
        ctx = context;

        if (dbHelper == null)
            dbHelper = DbHelper.getInstance(context);

        getData();
    }

    public static Profile getInstance(Context context) {
        if (sInstance == null) {
            // The application context is held so the singleton does not keep an activity alive.
            sInstance = new Profile(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Fill profile object with data from device's local database
     */
    public void getData() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        final String[] projection = {
                "display_name",
                "birthyear",
                "email",
                "email_new",
                "is_synced",
                "cloudmessaging_id",
                "external_id",
                "gender",
                "auth_token",
                "registered_version",
                "status",
                "password",
                "password_new",
                "salt",
                "remind_safety",
                "newsletter",
                "is_authenticated"
        };
        Cursor c = db.query(
                "profile",
                projection,
                "_id = ?",
                new String[]{String.valueOf(1)},
                null,
                null,
                null
        );

        // All profile data lives in the single row _id = 1. If that row is missing, the
        // constructor defaults are kept. NULL columns map to "" or 0, except is_synced and
        // newsletter, which default to true.
        if (c.moveToFirst()) {
            displayName = (!c.isNull(0))?c.getString(0):"";
            birthYear = (!c.isNull(1))?c.getString(1):"";
            email = (!c.isNull(2))?c.getString(2):"";
            emailNew = (!c.isNull(3))?c.getString(3):"";
            isSynced = (!c.isNull(4))?c.getInt(4)==1:true;
            cloudMessagingId = (!c.isNull(5))?c.getString(5):"";
            externalId = (!c.isNull(6))?c.getString(6):"";
            gender = (!c.isNull(7))?c.getString(7):"";
            authToken = (!c.isNull(8))?c.getString(8):"";
            registeredVersion = (!c.isNull(9))?c.getInt(9):0;
            status = (!c.isNull(10))?c.getInt(10):0;
            password = (!c.isNull(11))?c.getString(11):"";
            passwordNew = (!c.isNull(12))?c.getString(12):"";
            salt = (!c.isNull(13))?c.getString(13):"";
            remindSafety = (!c.isNull(14))?c.getInt(14):0;
            newsletter = (!c.isNull(15))?c.getInt(15)==1:true;
            isAuthenticated = (!c.isNull(16))?c.getInt(16)==1:false;
        }
        c.close();
        db.close();
    }

    /**
     * Update user data in local database
     *
     * @param displayname   New visible user name
     * @param gender        New gender information
     */
    public void update(String displayname, String gender) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // A null gender is stored as SQL NULL, which getData reads back as "".
        String qGender = (gender == null) ? "NULL" : DatabaseUtils.sqlEscapeString(gender);
        db.execSQL(
                "UPDATE profile SET " +
                        "display_name = " + DatabaseUtils.sqlEscapeString(displayname) + ", " +
                        "gender = " + qGender + ", " +
                        "is_synced = 0 " +
                        "WHERE _id = 1"
        );
        db.close();
        // The fields are reloaded so they match what was written.
        getData();
    }

    public void update(String displayname, String gender, String birthyear) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String qGender = (gender == null) ? "NULL" : DatabaseUtils.sqlEscapeString(gender);
        db.execSQL(
                "UPDATE profile SET " +
                        "display_name = " + DatabaseUtils.sqlEscapeString(displayname) + ", " +
                        "birthyear = " + DatabaseUtils.sqlEscapeString(birthyear) + ", " +
                        "gender = " + qGender + ", " +
                        "is_synced = 0 " +
                        "WHERE _id = 1"
        );
        db.close();
        getData();
    }

    /**
     * Update registration data in local database
     *
     * @param email         Email address
     * @param password      Password
     * @param newsletter    Wether user wants to receive the Uplife E-Mail Newsletter
     */
    public void registerProfile(String email, String password, boolean newsletter) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        //create new password seed for new user
        randomKeyGenerator key = new randomKeyGenerator();
        // The salt is 10 characters drawn by SecureRandom from a 62-character alphabet.
        String seed = key.randomString(10);

        db.execSQL(new StringBuilder("UPDATE ")
                .append("profile")
                .append(" SET ")
                .append("email_new")
                .append(" = ")
                .append(DatabaseUtils.sqlEscapeString(email))
                .append(", ")
                .append("password_new")
                .append(" = ")
                .append(DatabaseUtils.sqlEscapeString(computeSHAHash(password+seed)))
                .append(", ")
                .append("salt")
                .append(" = ")
                .append(DatabaseUtils.sqlEscapeString(seed))
                .append(", ")
                .append("newsletter")
                .append(" = ")
                .append((newsletter) ? "1" : "0")
                .append(", ")
                .append("is_synced")
                .append(" = 0 ")
                .append("WHERE ")
                .append("_id")
                .append(" = 1")
                .toString());
        db.close();

        getData();
    }

    /**
     * Activate user account
     */
    public void activateProfile() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // This only has an effect once. The pending email and password become the active ones, and
        // the pending copies are cleared. The check uses the fields from the last getData.
        if (status < STATUS_REGISTERED)
            db.execSQL(
                    "UPDATE profile" +
                            " SET " +
                            "email = email_new, " +
                            "password = password_new, " +
                            "email_new = NULL, " +
                            "password_new = NULL, " +
                            "is_authenticated = 1, " +
                            "status = " + STATUS_REGISTERED + " " +
                            "WHERE _id = 1");
        db.close();
        getData();
    }

    /**
     * Save the GCM registration id of the device and the current app version to the local database
     */
    public void saveCloudMessagingId(String cmId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.execSQL(
                "UPDATE profile" +
                        " SET " +
                        "cloudmessaging_id = " + DatabaseUtils.sqlEscapeString(cmId) + ", " +
                        "registered_version = " + getAppVersion(ctx) + ", " +
                        "is_synced = 0 " +
                        "WHERE _id = 1"
        );
        db.close();
        getData();
    }

    /**
     * Sync profile data on the local database with online profile
     */
    public void sync() throws IOException {
        sync("register");
    }

    /**
     *  Sync profile data on the local database with online profile of specific form
     *  @param form Defines the type of sync request
     */
    public void sync(String form) throws IOException {
        boolean success = false;
        int retry = 0;
        Map<String, String> postParams;

        // Do not sync when there's no change in the profile data but check for activation status every sync
        if (isSynced && !TextUtils.equals(form, "get_activation_status"))
            return;

        postParams = new HashMap<>();

        postParams.put("cloudmessaging_id", cloudMessagingId);
        postParams.put("user_id", externalId);
        postParams.put("auth_token", authToken);
        postParams.put("display_name", displayName);
        postParams.put("email_new", emailNew);
        postParams.put("password_new", passwordNew);
        postParams.put("newsletter", (newsletter ? "1" : "0"));
        postParams.put("salt", salt);
        postParams.put("birthyear", birthYear);
        postParams.put("gender", gender);
        postParams.put("v", "3");
        postParams.put("p", "android");
        postParams.put("f", form);
        postParams.put("locale", getLocale());
        postParams.put("av", String.valueOf(getAppVersion(ctx)));

        HttpURLConnection conn = null;

        URL url;
        try {
            url = new URL(Constants.SERVER_API_URL);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("invalid url: " + Constants.SERVER_API_URL);
        }

        StringBuilder bodyBuilder = new StringBuilder();
        Iterator<Map.Entry<String, String>> iterator = postParams.entrySet().iterator();

        // constructs the POST body using the parameters
        while (iterator.hasNext()) {
            Map.Entry<String, String> param = iterator.next();
            // Each pair is written as key=value, the value form-encoded. HashMap gives no fixed
            // parameter order.
            bodyBuilder.append(param.getKey()).append('=')
                    .append(URLEncoder.encode(param.getValue(), "UTF-8"));
            if (iterator.hasNext()) {
                bodyBuilder.append('&');
            }
        }

        // send POST data
        String body = bodyBuilder.toString();
        // The platform default charset is used; on Android it is UTF-8, which matches the declared
        // Content-Type.
        byte[] bytes = body.getBytes();
        OutputStream out;

        try {
            // There are at most three attempts. The waits after failed attempts are 200, 400 and
            // 600 ms, so about 1.2 s in total before the exception.
            while (!success && retry < 3) {
                conn = (HttpURLConnection) url.openConnection();
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                // A fixed-length body requires exactly bytes.length bytes to be written.
                conn.setFixedLengthStreamingMode(bytes.length);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded;charset=UTF-8");
                try {
                    // post the request
                    out = conn.getOutputStream();
                    out.write(bytes);
                    out.close();

                    int status = conn.getResponseCode();
                    // A non-200 code is thrown into the inner catch, so it counts as a failed
                    // attempt.
                    if (status != 200) {
                        throw new IOException("Post failed with error code " + status);
                    }
                    BufferedReader br=new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String line;
                    StringBuilder sb = new StringBuilder();
                    while ((line=br.readLine())!=null) {
                        sb.append(line+"\n");
                    }
                    br.close();

                    JSONTokener tokener = new JSONTokener(sb.toString());

                    try {
                        JSONObject json = new JSONObject(tokener);
                        // A reply with success false still ends the loop, and local data is left
                        // unchanged. Only I/O errors, non-200 codes and unreadable JSON lead to
                        // another attempt.
                        if (json.getBoolean("success")){
                            SQLiteDatabase db = dbHelper.getWritableDatabase();
                            // Stores the server's user id, token and status, and marks the row
                            // synced. The fields are refreshed later by getData.
                            db.execSQL(
                                    "UPDATE profile SET " +
                                            "external_id = " + DatabaseUtils.sqlEscapeString(json.getString("user_id")) + ", " +
                                            "auth_token = " + DatabaseUtils.sqlEscapeString(json.getString("auth_token")) + ", " +
                                            "status = " + json.getInt("status") + ", " +
                                            "is_synced = 1 " +
                                            "WHERE _id = 1"
                            );

                            // Activate user if the status token from API reports that the user is registered
                            if (json.getInt("status") == Profile.STATUS_REGISTERED && this.status < Profile.STATUS_REGISTERED) {
                                activateProfile();
                                // activateProfile closed the database that the message below uses.
                                db = dbHelper.getWritableDatabase();
                            }

                            // A server message is saved as an already-synced message row, using
                            // Uplife's sender id.
                            if (!json.isNull("message")) {
                                // store the server message as sent by the admin user
                                db.execSQL(
                                        "INSERT INTO messages (_id, external_id, sender_id, receiver_id, message, created, is_synced) " +
                                                "VALUES (NULL, NULL, " +
                                                DatabaseUtils.sqlEscapeString(Constants.UPLIFE_SENDER_ID) + ", " +
                                                "'0', " +
                                                DatabaseUtils.sqlEscapeString(json.getString("message")) + ", " +
                                                System.currentTimeMillis() + ", " +
                                                "1" +
                                                ")"
                                );
                            }

                            db.close();
                            getData();
                        }
                        success = true;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } catch (IOException e) {
                    // Posting or reading the response failed, retried below
                }
                if (!success) {
                    conn.disconnect();
                    retry++;
                    try {
                        Thread.sleep(retry * 200);
                    } catch (InterruptedException e) {}
                }
            }
            if (!success) {
                // registerInBackground turns this exception into the callback's error message.
                throw new IOException("No internet");
            }
        } finally {
            // Close connection
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private boolean checkPlayServices() {

        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(ctx);
        if (resultCode != ConnectionResult.SUCCESS) {
            return false;
        }
        return true;
    }

    public void registerGcm(RegisterInBackgroundCompleted callback) {
        if (checkPlayServices()) {
            gcm = GoogleCloudMessaging.getInstance(ctx);
            String regid = getRegistrationId(ctx);
            // The callback is only invoked through registerInBackground. When Play services is
            // unavailable or a valid ID is already stored, no callback follows.
            if (regid.isEmpty()) {
                registerInBackground(callback);
            }
        }
    }

    /**
     * Get device registration ID
     *
     * @return registration ID, or empty string if there is no existing
     */
    private String getRegistrationId(Context context) {
        if (cloudMessagingId.isEmpty()) {
            return "";
        }

        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int currentVersion = getAppVersion(context);
        // An ID saved under a different app version code is treated as missing, which forces a new
        // registration.
        if (registeredVersion != currentVersion) {
            return "";
        }
        return cloudMessagingId;
    }

    /**
     * Get app version
     *
     * @return App's version code or throws an exception if version can not be found
     */
    public static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Get current locale of the device
     * @return String for locale, example: de_DE for Germany
     */
    public static String getLocale() {
        return Locale.getDefault().toString();
    }

    /**
     * Increment counter for remind safety message if profile is still in its initial state
     * and meant to be saved on the cloud later
     *
     * @return true at a ten step interval when the account should be reminded about safety first or
     * false to do nothing
     */
    public boolean remindSafety() {
        if (status == STATUS_BASIC) {
            remindSafety++;
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.execSQL(
                    "UPDATE profile SET " +
                            "remind_safety = remind_safety + 1 " +
                            "WHERE _id = 1");
            db.close();

            // The counter is loaded from the database, so it persists across launches. The method
            // returns true on the 10th, 20th, and so on call while STATUS_BASIC.
            return (remindSafety % 10 == 0);
        } else {
            return false;
        }
    }

    public interface RegisterInBackgroundCompleted {
        public void onRegisterInBackgroundCompleted(String msg);
    }

    public void registerInBackground(final RegisterInBackgroundCompleted callback) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(ctx);
                    }
                    // gcm.register blocks on the network, which is why it runs in doInBackground.
                    String regid = gcm.register(Constants.SENDER_ID);
                    saveCloudMessagingId(regid);
                    sync();
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                // A non-empty msg means registration or sync failed.
                if (!msg.isEmpty()) {
                    MainActivity.enableNetworkChangeListener(ctx);
                }
                if (callback != null) {
                    // onPostExecute runs on the main thread, so the callback may update views.
                    callback.onRegisterInBackgroundCompleted(msg);
                }
            }
        }.execute(null, null, null);
    }

    /**
     * Convert byte array to Hex String
     *
     * @param data byte array to convert
     * @return String hex String
     */
    private static String bin2hex(byte[] data) {
        // BigInteger(1, …) reads the bytes as unsigned. The width of two digits per byte keeps
        // leading zeros, so SHA-256's 32 bytes always give 64 hex characters.
        return String.format("%0" + (data.length * 2) + "x", new BigInteger(1, data));
    }

    /**
     * Create sha-2 hash from string
     *
     * @param s String to hash
     * @return String representing as a SHA-2 hash
     */
    public String computeSHAHash(String s) {
        MessageDigest mdSha2 = null;
        try {
            mdSha2 = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
        }

        try {
            mdSha2.update(s.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        byte[] data = mdSha2.digest();
        return bin2hex(data);
    }

    /**
     * Create a random String of specified length to use as a salt
     */
    public final class randomKeyGenerator{
        private final String AB = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
        private Random rnd;

        public randomKeyGenerator() {
            rnd = new SecureRandom();
        }

        /**
         * Create a random String of specified length
         * @param len specifies length of desired salt
         * @return randomly created salt
         */
        public String randomString(int len )
        {
            StringBuilder sb = new StringBuilder( len );
            for( int i = 0; i < len; i++ )
                sb.append( AB.charAt( rnd.nextInt(AB.length()) ) );
            return sb.toString();
        }
    }

    /**
     * Try to authenticate user with provided login information
     * @param email                 Email address
     * @param password              Password before hashing
     * @return  Wether authentication with local data was successful
     */
    public boolean auth(String email, String password) {
        // Login compares against the activated password, so it only succeeds once status is
        // STATUS_REGISTERED.
        String hPassword = computeSHAHash(password + salt);
        if (status == STATUS_REGISTERED && email.equals(this.email) && hPassword.equals(this.password)) {
            isAuthenticated = true;
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.execSQL("UPDATE profile SET " +
                                    "is_authenticated = 1 " +
                                    "WHERE _id = 1");
            db.close();
        } else {
            isAuthenticated = false;
        }
        return isAuthenticated;
    }

    /**
     * Log out user
     */
    public void logout() {
        // The flag is cleared both in memory and in the database, so it stays cleared after a
        // reload.
        isAuthenticated = false;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.execSQL("UPDATE profile SET " +
                "is_authenticated = 0 " +
                "WHERE _id = 1");
        db.close();
    }
}
