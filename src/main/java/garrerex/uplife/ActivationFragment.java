/*
 * Shows the activation screen and asks the server for the activation status on each resume and on
 * each tap of the check button. A ProfileSyncTask runs the "get_activation_status" sync off the
 * main thread. Its onPostExecute then reads profile.status and either opens LaunchActivity,
 * finishing the host activity, or shows a toast. The static isVisible flag is state shared with
 * other classes, set by onResume and cleared by onPause.
 */
package garrerex.uplife;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

/**
 * Tells the user to confirm the mail and asks the server for the activation status; once the
 * profile is activated, the app goes on through LaunchActivity.
 */
public class ActivationFragment extends Fragment {
    /**
     * True only between onResume and onPause; read by GcmBroadcastReceiver.
     */
    public static boolean isVisible = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activation_fragment, container, false);
        view.findViewById(R.id.activation_check).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkActivation();
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        isVisible = true;
        // Checking on every resume means no tap is needed when the user comes back to this screen.
        checkActivation();
    }

    @Override
    public void onPause() {
        super.onPause();
        isVisible = false;
    }

    private void checkActivation() {
        final Profile profile = Profile.getInstance(getActivity());
        new ProfileSyncTask(profile) {
            @Override
            protected void onPostExecute(String msg) {
                // The task can finish after the fragment was detached; getActivity() is then null
                // and the result is dropped.
                if (getActivity() == null) {
                    return;
                }
                if (profile.status == Profile.STATUS_REGISTERED) {
                    startActivity(new Intent(getActivity(), LaunchActivity.class));
                    getActivity().finish();
                } else {
                    // An empty msg means the sync itself worked, so the profile just is not
                    // activated yet; any other msg is the sync's error text, shown as a connection
                    // problem.
                    Toast.makeText(getActivity(), msg.isEmpty() ? "Deine E-Mail-Adresse ist noch nicht bestätigt."
                            : "Keine Verbindung zum Server", Toast.LENGTH_SHORT).show();
                }
            }
        }.execute("get_activation_status");
    }
}
