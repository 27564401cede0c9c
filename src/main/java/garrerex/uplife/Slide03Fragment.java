package garrerex.uplife;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

/**
 * Onboarding slide 3: the user submits a name, which registers the device and syncs the profile;
 * OnBoardingActivity gets the result.
 */
public class Slide03Fragment extends Fragment {
    /**
     * Read by OnBoardingActivity to reset the button and the loader.
     */
    public View fragmentView;

    public static Slide03Fragment newInstance(int page, String title) {
        Slide03Fragment fragment = new Slide03Fragment();
        Bundle args = new Bundle();
        args.putInt("page", page);
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.slide03, container, false);
        final EditText username = (EditText) fragmentView.findViewById(R.id.username);
        final Button button = (Button) fragmentView.findViewById(R.id.submitUsername);
        final ProgressBar loader = (ProgressBar) fragmentView.findViewById(R.id.submitUsernameLoader);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = username.getText().toString().trim();
                if (!name.isEmpty()) {
                    loader.setVisibility(View.VISIBLE);
                    button.setVisibility(View.INVISIBLE);

                    Profile profile = Profile.getInstance(getActivity());
                    profile.update(name, profile.gender);
                    // registerGcm would call back only while no registration id is stored.
                    profile.registerInBackground((OnBoardingActivity) getActivity());
                }
            }
        });
        return fragmentView;
    }
}
