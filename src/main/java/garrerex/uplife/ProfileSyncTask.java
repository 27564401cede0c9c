package garrerex.uplife;

import android.os.AsyncTask;

import java.io.IOException;

/**
 * Syncs the profile with the server in the background, with the sync form given to execute; the
 * result handed to onPostExecute is empty on success, else the error's text.
 */
abstract class ProfileSyncTask extends AsyncTask<String, Void, String> {
    protected final Profile profile;

    ProfileSyncTask(Profile profile) {
        this.profile = profile;
    }

    @Override
    protected String doInBackground(String... form) {
        try {
            profile.sync(form[0]);
            return "";
        } catch (IOException ex) {
            return ex.getMessage();
        }
    }
}
