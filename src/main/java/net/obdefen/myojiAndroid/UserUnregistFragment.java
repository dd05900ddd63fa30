/*
 * Runs the account-withdrawal page of the server in a WebView and clears the stored login once the
 * server reports completion. On view creation it reads the stored email and hashed password from
 * shared preferences and sends both as query parameters in the first request. A WebChromeClient
 * and a WebViewClient drive the host activity's progress indicators while pages load. The
 * URL-loading hook watches for the completion page, removes both credentials, and then keeps every
 * navigation inside this WebView.
 */
package net.obdefen.myojiAndroid;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;

public class UserUnregistFragment extends Fragment {
    private OnFragmentInteractionListener mListener;

    public UserUnregistFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        setHasOptionsMenu(true);

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.user_unregist, container, false);

        // Declared final so the anonymous WebViewClient below can reuse it when it erases the
        // credentials.
        final SharedPreferences prefs = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);

        WebView wv = (WebView) v.findViewById(R.id.userRegistWebView);
        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        String email = prefs.getString(getText(R.string.email).toString(), "");
        String hashedPassword = prefs.getString(getText(R.string.hashedPassword).toString(), "");

        // Both values are passed through Uri.encode so characters such as "+" or "&" in an email
        // cannot break the query string; when nothing is stored, both parameters are sent empty.
        wv.loadUrl(getText(R.string.http).toString() + getText(R.string.serverUrl) + "/mapp/userUnregist.htm?email=" + Uri.encode(email) + "&hashedPassword=" + Uri.encode(hashedPassword));

        wv.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // Activity と ProgressBar を紐付け
                getActivity().setProgress(progress * 100);
                if (progress == 100) {
                    getActivity().setProgressBarVisibility(false);
                }
            }
        });
        wv.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The indeterminate spinner stays visible from the start of each page load until
                // onPageFinished turns it off.
                getActivity().setProgressBarIndeterminateVisibility(true);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                getActivity().setProgressBarIndeterminateVisibility(false);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {

                // Credentials are removed before the completion page is loaded. commit() writes
                // synchronously, so a screen that later checks the stored email, such as the
                // registration menu, sees the account as gone.
                if (url.contains("userUnregistCompleted.htm")) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.remove(getText(R.string.email).toString());
                    editor.remove(getText(R.string.hashedPassword).toString());
                    editor.commit();
                }
                // Loading the URL here and returning true keeps every link, including the
                // completion page, inside this WebView.
                webView.loadUrl(url);
                return true;
            }

        });

        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

    @Override
    public void onStart() {
        super.onStart();
        try {

             // Analytics errors are printed and ignored so the fragment still starts.
             FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
             mFirebaseAnalytics.setCurrentScreen(getActivity(), getClass().getSimpleName(),getClass().getSimpleName());

        } catch( Exception e ){
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {

            // A missing action bar throws; the exception is caught and the title is left as it
            // was.
            getActivity().getActionBar().setTitle("名字由来net退会");

        } catch( Exception e ){
            e.printStackTrace();
        }
    }
}
