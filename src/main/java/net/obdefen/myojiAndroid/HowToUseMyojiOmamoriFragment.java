/*
 * Shows the omamori help page bundled in the app's assets in a WebView. A tap on any link
 * containing "omamori.html" opens MyojiOmamoriSelectFragment and forwards the surname received in
 * the "myojiKanji" argument. Every other link is swallowed, so the WebView stays on this page.
 * While this fragment is resumed, the activity's own appsWebView is hidden.
 */
package net.obdefen.myojiAndroid;

import android.app.ActionBar;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;

public class HowToUseMyojiOmamoriFragment extends Fragment {
    private static final String ARG_PARAM1 = "myojiKanji";
    String myojiKanji = "";
    private OnFragmentInteractionListener mListener;

    /**
     * The framework recreates fragments through this no-argument constructor, so the surname must
     * arrive in the arguments Bundle.
     */
    public HowToUseMyojiOmamoriFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // getString returns null when the key is missing, and that null is then forwarded as
            // is to the next fragment.
            myojiKanji = getArguments().getString(ARG_PARAM1);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved under the same key the arguments use, and only when a surname is present.
        if (myojiKanji != null){
            outState.putString(ARG_PARAM1, myojiKanji);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);        //メニュー表示をする
        View view = inflater.inflate(R.layout.howtouse_myoji_omamori, container, false);

        WebView webView = (WebView)view.findViewById(R.id.howToUseWebView);
        webView.loadUrl("file:///android_asset/html/howToUseMyojiOmamori.html");
        webView.getSettings().setJavaScriptEnabled(true);  //JavaScript使用可に

        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String Url) {
                if (Url == null) return true;
                if (Url.contains("omamori.html")){
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    Fragment fragment = null;
                    Bundle bundle = new Bundle();
                    bundle.putString("myojiKanji", myojiKanji);
                    fragment = new MyojiOmamoriSelectFragment();
                    fragment.setArguments(bundle);
                    ft.replace(R.id.fragment, fragment, "MyojiOmamoriSelectFragment");
                    ft.addToBackStack(null);
                    ft.commit();
                }
                return true;
            }
        });
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            FirebaseAnalytics.getInstance(getActivity()).setCurrentScreen(getActivity(), this.getClass().getSimpleName(), this.getClass().getSimpleName());
        } catch (Exception e){
            e.printStackTrace();
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        try {
            // appsWebView belongs to the activity's layout, not this fragment's. A missing
            // activity or view throws and is only logged.
            WebView webView = (WebView)getActivity().findViewById(R.id.appsWebView);
            webView.setVisibility(View.GONE);
        } catch (Exception e){
            e.printStackTrace();
        }
    }
    @Override
    public void onPause() {
        super.onPause();
        try {
            WebView webView = (WebView)getActivity().findViewById(R.id.appsWebView);
        } catch (Exception e){
            e.printStackTrace();
        }
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try{
            ActionBar actionBar = getActivity().getActionBar();
            actionBar.setTitle("名字御守について");
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
