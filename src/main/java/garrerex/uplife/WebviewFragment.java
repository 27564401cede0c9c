/*
 * Builds a WebView in code and loads the URL from the "url" argument.
 */
package garrerex.uplife;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

/**
 * Shows the page of the "url" argument.
 */
public class WebviewFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        WebView webView = new WebView(getActivity());
        // The fragment must be created with arguments holding "url"; without any arguments,
        // getArguments() returns null and this line throws.
        webView.loadUrl(getArguments().getString("url"));
        return webView;
    }
}
