/*
 * Shows a bundled HTML menu in a WebView and turns each link the page follows into the next
 * registration step. When the fragment is shown, it picks one of two local pages depending on
 * whether an email is stored in the shared preferences file named by R.string.prefs_name. The
 * WebViewClient intercepts link loads: a premium link opens JoinPremiumFragment or
 * UserRegistFragment, an external link goes to another app, and any other link opens
 * UserRegistFragment with isPremium false. onStart reports the screen to Firebase Analytics, and
 * onActivityCreated sets the action bar title.
 */
package net.obdefen.myojiAndroid;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;

public class UserRegistSelectFragment extends Fragment {
    String name = "";
    private OnFragmentInteractionListener mListener;

    public UserRegistSelectFragment() {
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

        // Opts this fragment into the host activity's options-menu callbacks.
        setHasOptionsMenu(true);

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.user_regist_select, container, false);

        WebView wv = (WebView) v.findViewById(R.id.userRegistWebView);
        // JavaScript and script-opened windows are enabled so the bundled HTML pages can run their
        // own scripts.
        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        // The preference file name and the key both come from string resources, so they must match
        // whatever screen stores the email after registration.
        SharedPreferences prefs = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
        String email = prefs.getString(getText(R.string.email).toString(), "");

        // A missing key and a stored empty string both fall to the "not registered" page, because
        // the default passed to getString is "".
        if (email.length() != 0) {
            wv.loadUrl("file:///android_asset/html/userRegistSelectRegisted.html");
        } else {
            wv.loadUrl("file:///android_asset/html/userRegistSelect.html");
        }

        wv.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                FragmentManager fmgr = getFragmentManager();
                FragmentTransaction tr = fmgr.beginTransaction();

                Bundle bundle = new Bundle();

                if (url.contains("userRegistPremium.htm")) {
                    // Preferences are read again here rather than reusing the values from
                    // onCreateView, so the check reflects what is stored at the moment of the
                    // click.
                    SharedPreferences prefs = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
                    String email = prefs.getString(getText(R.string.email).toString(), "");
                    String hashedPassword = prefs.getString(getText(R.string.hashedPassword).toString(), "");
                    // Both email and hashed password must be non-empty to skip the registration
                    // form and go straight to joining premium; otherwise the form opens with
                    // isPremium true.
                    if (email.length() != 0 && hashedPassword.length() != 0) {
                        JoinPremiumFragment fragment = new JoinPremiumFragment();
                        fragment.setArguments(bundle);
                        // replace swaps the content of R.id.fragment, and addToBackStack(null)
                        // lets the back button return to this menu.
                        tr.replace(R.id.fragment, fragment, "JoinPremiumFragment");
                        tr.addToBackStack(null);
                        tr.commit();
                    } else {
                        bundle.putBoolean("isPremium", true);
                        UserRegistFragment fragment = new UserRegistFragment();
                        fragment.setArguments(bundle);
                        tr.replace(R.id.fragment, fragment, "UserRegistFragment");
                        tr.addToBackStack(null);
                        tr.commit();
                    }
                } else if (url.contains("privacymark.jp")) {
                    Uri uri = Uri.parse(url);
                    Intent i = new Intent(Intent.ACTION_VIEW, uri);
                    // NEW_TASK together with MULTIPLE_TASK opens the external page in a separate
                    // task instead of on top of this activity.
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    startActivity(i);
                    return true;
                } else {
                    // Any other link opens the plain registration form, with isPremium explicitly
                    // false.
                    bundle.putBoolean("isPremium", false);
                    UserRegistFragment fragment = new UserRegistFragment();
                    fragment.setArguments(bundle);
                    tr.replace(R.id.fragment, fragment, "UserRegistFragment");
                    tr.addToBackStack(null);
                    tr.commit();
                }
                return true;
            }

        });

        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The listener reference is dropped so the detached fragment holds nothing from its host.
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

    @Override
    public void onStart() {
        super.onStart();
        try {

             // Analytics failures are printed and swallowed so they never abort onStart.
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

            // getActionBar() is the framework action bar; if it is null, the resulting exception
            // is caught and the title stays unchanged.
            getActivity().getActionBar().setTitle("基本情報設定");

        } catch( Exception e ){
            e.printStackTrace();
        }
    }
}
