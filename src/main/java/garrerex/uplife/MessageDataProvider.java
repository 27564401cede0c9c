/*
 * Offers the messages table as a content provider under a single URI. query returns cursors that
 * watch CONTENT_URI_MESSAGES, and insert and update call notifyChange on that same URI. Any loader
 * holding such a cursor therefore reloads after a write.
 */
package garrerex.uplife;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * The chat messages of DbHelper's messages table. It keeps a DbHelper of its own: Profile closes
 * the database of the shared instance after every call.
 */
public class MessageDataProvider extends ContentProvider {

    public static final Uri CONTENT_URI_MESSAGES = Uri.parse("content://garrerex.uplife.provider/messages");

    private DbHelper dbHelper;

    @Override
    public boolean onCreate() {
        dbHelper = new DbHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The uri is not parsed: every query runs on the messages table with the caller's
        // projection, selection and sort order.
        Cursor cursor = dbHelper.getReadableDatabase().query("messages", projection, selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), CONTENT_URI_MESSAGES);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = dbHelper.getWritableDatabase().insert("messages", null, values);
        getContext().getContentResolver().notifyChange(CONTENT_URI_MESSAGES, null);
        // SQLiteDatabase.insert gives -1 when the row cannot be written, and that value is then
        // appended to the returned URI.
        return ContentUris.withAppendedId(CONTENT_URI_MESSAGES, id);
    }

    /**
     * Updates the message whose _id is appended to the uri.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = dbHelper.getWritableDatabase().update("messages", values, "_id = ?", new String[]{uri.getLastPathSegment()});
        getContext().getContentResolver().notifyChange(CONTENT_URI_MESSAGES, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
