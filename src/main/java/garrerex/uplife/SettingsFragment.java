/*
 * Fills the settings form from the shared Profile. On save it checks the name, writes name, gender
 * and birth year through Profile.update and starts a background ProfileSyncTask with the
 * "register" form. A register button appears only when the profile is at STATUS_BASIC, and it
 * swaps RegisterFragment into content_frame. When the sync fails, MainActivity's network change
 * listener is enabled so that a later reconnect can sync again.
 */
package garrerex.uplife;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

/**
 * Edits display name, gender and birth year, saves them and syncs them in the background. A
 * profile at status 2 is offered to register an account here too.
 */
public class SettingsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.settings, container, false);
        final EditText name = (EditText) view.findViewById(R.id.settings_name);
        final RadioGroup gender = (RadioGroup) view.findViewById(R.id.settings_gender);
        final EditText birthYear = (EditText) view.findViewById(R.id.settings_birthyear);
        final Profile profile = Profile.getInstance(getActivity());

        name.setText(profile.displayName);
        birthYear.setText(profile.birthYear);
        // Gender is kept as "w" or "m"; any other value, null included, leaves both radio buttons
        // unchecked.
        if ("w".equals(profile.gender)) {
            gender.check(R.id.gender_female);
        } else if ("m".equals(profile.gender)) {
            gender.check(R.id.gender_male);
        }

        view.findViewById(R.id.settings_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String displayName = name.getText().toString().trim();
                if (displayName.isEmpty()) {
                    name.setError("Bitte gib einen Namen ein");
                    return;
                }
                // With no radio button checked, getCheckedRadioButtonId returns -1 and gender is
                // stored as null.
                int checked = gender.getCheckedRadioButtonId();
                profile.update(displayName,
                        checked == R.id.gender_female ? "w" : checked == R.id.gender_male ? "m" : null,
                        birthYear.getText().toString().trim());
                // The application context is passed because the task's callback can run after this
                // fragment's activity is gone, and the toast uses it instead of getActivity().
                sync(profile, getActivity().getApplicationContext());
            }
        });

        // The status is checked once, while the view is built, so a later status change shows or
        // hides the button only with a new view.
        if (profile.status == Profile.STATUS_BASIC) {
            View register = view.findViewById(R.id.settings_register);
            register.setVisibility(View.VISIBLE);
            register.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag "register_fragment" lets the fragment manager find this fragment
                    // again by name.
                    getFragmentManager().beginTransaction()
                            .replace(R.id.content_frame, new RegisterFragment(), "register_fragment")
                            .commit();
                }
            });
        }
        return view;
    }

    private void sync(final Profile profile, final Context context) {
        new ProfileSyncTask(profile) {
            @Override
            protected void onPostExecute(String msg) {
                // Saved on the device either way; SyncService sends it once the server is back.
                if (!msg.isEmpty()) {
                    MainActivity.enableNetworkChangeListener(context);
                }
                Toast.makeText(context, msg.isEmpty() ? "Gespeichert"
                        : "Gespeichert; wird übertragen, sobald du wieder online bist", Toast.LENGTH_SHORT).show();
            }
        }.execute("register");
    }
}
