/*
 * Shows the registration form and checks that email and password are not empty before anything is
 * stored. A valid submit hands the data to Profile.registerProfile, then a ProfileSyncTask runs
 * the "register" sync in the background. Its onPostExecute checks whether the profile reached
 * STATUS_PENDING_REGISTRATION and either opens ActivationActivity, finishing the host, or shows a
 * long toast. isVisible is static state shared with other classes.
 */
package garrerex.uplife;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Registers the account: email, password and the newsletter choice are saved and synced; once the
 * server has the profile pending activation (status 3), the user goes on to ActivationActivity.
 */
public class RegisterFragment extends Fragment {
    /**
     * True only between onResume and onPause; read by GcmBroadcastReceiver.
     */
    public static boolean isVisible = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.register_fragment, container, false);
        final EditText email = (EditText) view.findViewById(R.id.register_email);
        final EditText password = (EditText) view.findViewById(R.id.register_password);
        final CheckBox newsletter = (CheckBox) view.findViewById(R.id.register_newsletter);

        view.findViewById(R.id.register_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String mail = email.getText().toString().trim();
                // The email is trimmed before the check, so input of only spaces counts as empty
                // and sets the error without saving.
                if (mail.isEmpty()) {
                    email.setError("Bitte gib deine E-Mail-Adresse ein");
                    return;
                }
                // The password is checked untrimmed, so a single space passes.
                if (password.getText().length() == 0) {
                    password.setError("Bitte gib ein Passwort ein");
                    return;
                }
                Profile profile = Profile.getInstance(getActivity());
                // The data goes into the Profile before the sync task that works on that same
                // instance is started.
                profile.registerProfile(mail, password.getText().toString(), newsletter.isChecked());
                register(profile);
            }
        });
        return view;
    }

    private void register(final Profile profile) {
        new ProfileSyncTask(profile) {
            @Override
            protected void onPostExecute(String msg) {
                // The result is skipped when the fragment was detached while the task ran.
                if (getActivity() == null) {
                    return;
                }
                // Only the status the sync left in the profile decides, not msg; every other
                // outcome, error or not, gets the same failure toast.
                if (profile.status == Profile.STATUS_PENDING_REGISTRATION) {
                    startActivity(new Intent(getActivity(), ActivationActivity.class));
                    getActivity().finish();
                } else {
                    Toast.makeText(getActivity(), "Registrierung fehlgeschlagen. Bitte kontrolliere deine Internetverbindung und probiere es noch einmal.",
                            Toast.LENGTH_LONG).show();
                }
            }
        }.execute("register");
    }

    @Override
    public void onResume() {
        super.onResume();
        isVisible = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        isVisible = false;
    }
}
