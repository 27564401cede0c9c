/*
 * Shows the chat as a list fed by a CursorLoader on MessageDataProvider. onActivityCreated builds
 * the adapter, then starts loader 0; each finished load swaps its cursor into the adapter, and a
 * reset removes it. The provider's cursors watch the messages URI, so each insert or update
 * reloads the list, and transcript mode scrolls it to the newest row.
 */
package garrerex.uplife;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Lists the conversation from MessageDataProvider in the order it was written, own messages
 * (sender_id "0") on the right, received ones on the left; it refreshes when rows change.
 */
public class MessageListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    public interface OnFragmentInteractionListener {
        public String getProfileEmail();
    }

    private SimpleCursorAdapter adapter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        adapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_1, null,
                new String[]{"message"}, new int[]{android.R.id.text1}, 0);
        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                // The binder runs for the one bound column but reads sender_id from the same row,
                // so the projection in onCreateLoader must keep sender_id.
                boolean own = "0".equals(cursor.getString(cursor.getColumnIndex("sender_id")));
                TextView text = (TextView) view;
                text.setGravity(own ? Gravity.END : Gravity.START);
                text.setBackgroundResource(own ? R.color.own_message : R.color.received_message);
                // The adapter still sets the message text.
                return false;
            }
        });
        setListAdapter(adapter);
        // Always-scroll keeps the newest message in view whenever rows are added.
        getListView().setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // CursorAdapter needs the _id column, and sorting by created ASC puts the oldest message
        // first.
        return new CursorLoader(getActivity(), MessageDataProvider.CONTENT_URI_MESSAGES,
                new String[]{"_id", "sender_id", "message"}, null, null, "created ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        adapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The adapter lets go of the cursor here, before the loader closes it.
        adapter.swapCursor(null);
    }
}
