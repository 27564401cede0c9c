/*
 * Shows the login form and, on submit, checks the typed email and password through Profile.auth,
 * called on the main thread. On success MainActivity starts and the host activity finishes, so
 * back does not lead to the login again; on failure an error is set on the password field and the
 * user stays.
 */
package garrerex.uplife;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

/**
 * Logs the user in with email and password, then opens MainActivity.
 */
public class LoginFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.login_fragment, container, false);
        final EditText email = (EditText) view.findViewById(R.id.login_email);
        final EditText password = (EditText) view.findViewById(R.id.login_password);

        view.findViewById(R.id.login_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Profile profile = Profile.getInstance(getActivity());
                // Only the email is trimmed; the password goes to auth exactly as typed.
                if (profile.auth(email.getText().toString().trim(), password.getText().toString())) {
                    startActivity(new Intent(getActivity(), MainActivity.class));
                    getActivity().finish();
                } else {
                    password.setError("E-Mail oder Passwort ist falsch");
                }
            }
        });
        return view;
    }
}
