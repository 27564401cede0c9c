/*
 * Creates onboarding slide 2 and inflates its fixed layout. newInstance stores the page number and
 * title as arguments, which survive re-creation of the fragment, though onCreateView does not read
 * them.
 */
package garrerex.uplife;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Onboarding slide 2.
 */
public class Slide02Fragment extends Fragment {

    public static Slide02Fragment newInstance(int page, String title) {
        Slide02Fragment fragment = new Slide02Fragment();
        Bundle args = new Bundle();
        args.putInt("page", page);
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.slide02, container, false);
    }
}
