/*
 * Chat screen that keeps messages in the local messages provider and exchanges them with the API
 * server. On every resume it marks itself visible, clears notification 1 and syncs: it takes the
 * external_id of the newest received row and asks the server for what follows. Sending first
 * stores the text as an unsynced row, then uploads every unsynced row in creation order. Both jobs
 * run post on a background thread, which retries, writes the server's reply into the provider, and
 * throws on failure so the activity's no_connection view is shown. The static mActivity, set in
 * onAttach, serves every task.
 */
package garrerex.uplife;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ChatFragment extends Fragment implements MessageListFragment.OnFragmentInteractionListener {
    /**
     * Static and public, so other code can see whether a chat is on screen without a fragment
     * reference: true from onResume until onPause.
     */
    public static boolean isVisible = false;

    private Button sendBtn;
    private EditText msgEdit;
    /**
     * Assigned in onAttach. The cast throws ClassCastException unless the host is a MainActivity.
     */
    private static MainActivity mActivity;

    /**
     * Page and title go into the arguments bundle, which the framework keeps across recreation.
     */
    public static ChatFragment newInstance(int page, String title) {
        ChatFragment fragment = new ChatFragment();
        Bundle args = new Bundle();
        args.putInt("page", page);
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        isVisible = false;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (MainActivity) activity;
    }

    @Override
    public void onResume() {
        super.onResume();

        isVisible = true;

        // The sync starts before the notification is cancelled, and both happen on each resume,
        // not only the first.
        checkOnlineStatus();

        NotificationManager mNotificationManager =
                (NotificationManager) mActivity.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        // Removes this app's untagged notification with id 1, if one is showing, whenever the chat
        // comes on screen.
        mNotificationManager.cancel(1);
    }

    public void checkOnlineStatus() {
        AsyncTask<Void, Void, String> mTask = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg;

                try {
                    Profile profile = Profile.getInstance(mActivity.getApplicationContext());
                    String last_message_id = "";

                    // Received rows are stored with receiver_id "0", so the first row in created
                    // DESC order is the last message received. Example: rows created 100
                    // (external_id "7") and 200 (external_id "9") give "9".
                    Cursor cursor = mActivity.getApplicationContext().getContentResolver().query(MessageDataProvider.CONTENT_URI_MESSAGES, new String[]{"external_id"}, "receiver_id" + " = ?", new String[]{"0"}, "created" + " DESC");

                    if (cursor.moveToFirst()) {
                        // With no rows, or a null external_id on the newest one, last_message_id
                        // stays empty.
                        if (!cursor.isNull(cursor.getColumnIndex("external_id"))) {
                            last_message_id = cursor.getString(cursor.getColumnIndex("external_id"));
                        }
                    }

                    cursor.close();

                    Map<String, String> postParams = new HashMap<>();

                    postParams.put("auth_token", profile.authToken);
                    postParams.put("sender_id", profile.externalId);
                    postParams.put("last_message_id", last_message_id);
                    postParams.put("f", "sync_messages");
                    postParams.put("locale", Profile.getLocale());
                    postParams.put("av", String.valueOf(Profile.getAppVersion(mActivity.getApplicationContext())));

                    // post stores any received messages itself. An empty string then means
                    // success, and an exception's message means failure.
                    post(Constants.SERVER_API_URL, postParams, "sync_messages", mActivity);
                    msg = "";
                } catch (IOException ex) {
                    msg = ex.getMessage();
                }

                return msg;
            }

            @Override
            protected void onPostExecute(final String msg) {
                // Runs on the UI thread. The view is looked up on the activity, and each branch
                // checks for null in case it is absent.
                View noConnection = mActivity.findViewById(R.id.no_connection);

                if (msg.isEmpty()) {
                    if (noConnection != null) {
                        noConnection.setVisibility(View.INVISIBLE);
                    }
                } else {
                    if (noConnection != null) {
                        noConnection.setVisibility(View.VISIBLE);
                        // The listener is turned on only when the banner view exists and the
                        // request failed.
                        MainActivity.enableNetworkChangeListener(MainActivity.context);
                    }
                }
            }
        };
        mTask.execute((Void) null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.chat_fragment, container, false);
        msgEdit = (EditText) view.findViewById(R.id.msg_edit);
        sendBtn = (Button) view.findViewById(R.id.send_btn);

        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blank or whitespace-only input is ignored, but the text is sent untrimmed.
                if (!msgEdit.getText().toString().trim().isEmpty()) {
                    send(msgEdit.getText().toString());

                    // The field is cleared as soon as the task starts, before the upload finishes.
                    msgEdit.setText(null);
                }
            }
        });

        return view;
    }

    @Override
    public String getProfileEmail() {
        // Returns the constant "1" to meet the MessageListFragment listener interface.
        return "1";
    }

    private void send(final String txt) {
        AsyncTask<Void, Void, String> mTask = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // The capacity of 2 is only a size hint; five values fit. sender_id "0" marks the
                // row as this user's, and is_synced "0" queues it for upload.
                ContentValues messageValues = new ContentValues(2);

                messageValues.put("message", txt);
                messageValues.put("receiver_id", Constants.UPLIFE_SENDER_ID);
                messageValues.put("sender_id", "0");
                messageValues.put("created", System.currentTimeMillis());
                messageValues.put("is_synced", "0");

                // The row is stored before any network call, so the message survives a failed
                // upload. Because the query below picks every unsynced row, it is sent again with
                // the next message.
                mActivity.getContentResolver().insert(MessageDataProvider.CONTENT_URI_MESSAGES, messageValues);

                String msg;

                try {
                    Profile profile = Profile.getInstance(mActivity.getApplicationContext());

                    Map<String, String> postParams = new HashMap<>();

                    postParams.put("auth_token", profile.authToken);
                    postParams.put("sender_id", profile.externalId);
                    postParams.put("f", "send_messages");
                    postParams.put("locale", Profile.getLocale());
                    postParams.put("av", String.valueOf(Profile.getAppVersion(mActivity.getApplicationContext())));

                    JSONArray jsonArray = new JSONArray();

                    // Picks up the row just inserted plus any earlier unsent ones, oldest first.
                    // Example: two failed sends and a new one give a three-entry array.
                    Cursor cursor = mActivity.getApplicationContext().getContentResolver().query(MessageDataProvider.CONTENT_URI_MESSAGES, new String[]{"_id", "receiver_id", "sender_id", "message", "created"}, "is_synced" + " = ?", new String[]{"0"}, "created" + " ASC");

                    if (cursor.moveToFirst()) {
                        do {
                            String message = cursor.getString(cursor.getColumnIndex("message"));
                            String created = cursor.getString(cursor.getColumnIndex("created"));
                            // The local _id goes out as internal_id so the server's reply can name
                            // the exact row that post must mark as synced.
                            Long internal_id = cursor.getLong(cursor.getColumnIndex("_id"));

                            try {
                                JSONObject messageObj = new JSONObject();

                                messageObj.put("internal_id", internal_id);
                                messageObj.put("message", message);
                                // The receiver is taken from the constant, not from the row's
                                // receiver_id column.
                                messageObj.put("receiver_id", Constants.UPLIFE_SENDER_ID);
                                messageObj.put("created", created);

                                jsonArray.put(messageObj);
                            } catch (JSONException e) {
                                // An entry that fails to build is left out of this batch, but its
                                // row stays unsynced for a later send.
                                e.printStackTrace();
                            }

                        } while (cursor.moveToNext());
                    }

                    cursor.close();

                    postParams.put("messages", jsonArray.toString());

                    post(Constants.SERVER_API_URL, postParams, "send_messages", mActivity);

                    msg = "";
                } catch (IOException ex) {
                    // Unlike the sync task, a failed send reports fixed text instead of the
                    // exception's message.
                    msg = "Message could not be sent";
                }

                return msg;
            }

            @Override
            protected void onPostExecute(final String msg) {
                View noConnection = mActivity.findViewById(R.id.no_connection);

                if (msg.isEmpty()) {
                    if (noConnection != null) {
                        noConnection.setVisibility(View.INVISIBLE);
                    }
                } else {
                    if (noConnection != null) {
                        noConnection.setVisibility(View.VISIBLE);
                        MainActivity.enableNetworkChangeListener(MainActivity.context);
                    }
                }
            }
        };
        mTask.execute((Void) null);
    }

    /**
     * Form-encodes params, POSTs them, parses the JSON reply and applies it to the provider
     * according to posttype. It makes at most three attempts and throws IOException("No internet")
     * if none succeeds. A malformed endpoint throws IllegalArgumentException before any attempt.
     */
    public static void post(String endpoint, Map<String, String> params, String posttype, Context ctx)
            throws IOException {
        boolean success = false;
        URL url;
        int retry = 0;

        try {
            url = new URL(endpoint);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("invalid url: " + endpoint);
        }
        StringBuilder bodyBuilder = new StringBuilder();
        Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
        // constructs the POST body using the parameters
        while (iterator.hasNext()) {
            Map.Entry<String, String> param = iterator.next();
            // Values are URL-encoded as UTF-8 but keys are not; pairs are joined by '&' in HashMap
            // order. Example: f=sync_messages and locale "en US" give
            // "f=sync_messages&locale=en+US", in either order.
            bodyBuilder.append(param.getKey()).append('=')
                    .append(URLEncoder.encode(param.getValue(), "UTF-8"));
            if (iterator.hasNext()) {
                bodyBuilder.append('&');
            }
        }
        String body = bodyBuilder.toString();
        // Every key here is plain ASCII and the values are percent-encoded, so the default charset
        // yields exactly one byte per character.
        byte[] bytes = body.getBytes();
        HttpURLConnection conn = null;
        try {
            while (!success && retry < 3) {
                // Each attempt opens a new connection, since an HttpURLConnection serves only one
                // request.
                conn = (HttpURLConnection) url.openConnection();
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                // The body is streamed without buffering, so exactly bytes.length bytes must be
                // written.
                conn.setFixedLengthStreamingMode(bytes.length);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded;charset=UTF-8");
                // post the request
                try {
                    OutputStream out = conn.getOutputStream();
                    out.write(bytes);
                    out.close();

                    int status = conn.getResponseCode();
                    // Any status other than 200 lands in the IOException catch below and counts as
                    // a failed attempt.
                    if (status != 200) {
                        throw new IOException("Post failed with error code " + status);
                    }
                    BufferedReader br = new BufferedReader(new InputStreamReader((conn.getInputStream())));
                    StringBuilder sb = new StringBuilder();
                    String output;
                    while ((output = br.readLine()) != null) {
                        sb.append(output + "\n");
                    }
                    br.close();

                    JSONTokener tokener = new JSONTokener(sb.toString());
                    JSONObject responseData;

                    try {
                        responseData = new JSONObject(tokener);
                        // A missing "success" key throws JSONException and the attempt is retried.
                        // A reply with success false changes no rows but still ends the loop as a
                        // success.
                        boolean statusSuccess = responseData.getBoolean("success");

                        if (statusSuccess) {
                            if (TextUtils.equals(posttype, "send_messages")) {
                                // Each entry pairs a local internal_id with the server's
                                // message_id. The update goes to that row's URI, storing
                                // external_id and setting is_synced to "1".
                                JSONArray message_ids = responseData.getJSONArray("message_ids");

                                for (int i = 0; i < message_ids.length(); i++) {
                                    JSONObject temp = message_ids.getJSONObject(i);

                                    ContentValues messageValues = new ContentValues(2);

                                    messageValues.put("external_id", temp.getString("message_id"));
                                    messageValues.put("is_synced", "1");

                                    ctx.getContentResolver().update(ContentUris.withAppendedId(MessageDataProvider.CONTENT_URI_MESSAGES, temp.getLong("internal_id")), messageValues, null, null);
                                }
                            } else if (TextUtils.equals(posttype, "sync_messages")) {
                                JSONArray messages = responseData.getJSONArray("messages");
                                // All entries are read before any is stored, so a bad entry
                                // stores none and the retry adds no duplicates.
                                ContentValues[] rows = new ContentValues[messages.length()];

                                for (int i = 0; i < messages.length(); i++) {
                                    JSONObject temp = messages.getJSONObject(i);

                                    ContentValues messageValues = new ContentValues(4);

                                    messageValues.put("message", temp.getString("message"));
                                    messageValues.put("sender_id", temp.getString("sender_id"));
                                    messageValues.put("receiver_id", "0");
                                    messageValues.put("is_synced", "1");
                                    messageValues.put("external_id", temp.getString("external_id"));
                                    messageValues.put("created", temp.getString("created"));

                                    rows[i] = messageValues;
                                }
                                ctx.getContentResolver().bulkInsert(MessageDataProvider.CONTENT_URI_MESSAGES, rows);
                            }
                        }

                        // Set only after the reply has been parsed and applied; any exception
                        // before this point leaves it false.
                        success = true;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (!success) {
                        conn.disconnect();
                        retry++;

                        // Waits longer after each failure: 200 ms after the first, 400 after the
                        // second and 600 after the third, before the loop ends.
                        long backoff = retry * 200;

                        try {
                            // An interrupt is ignored and the loop goes on to its next attempt.
                            Thread.sleep(backoff);
                        } catch (InterruptedException e1) {
                        }
                    }
                }
            }

            if (!success) {
                throw new IOException("No internet");
            }
        } finally {
            if (conn != null) {
                // The last connection is closed here after a success too. On a failure it was
                // already closed in the inner finally.
                conn.disconnect();
            }
        }
    }
}
