/*
 * Shows a remote help and Q&A page in a WebView and routes every link tap itself. An optional
 * "name" argument becomes a "#" anchor appended to the page URL, so the page opens at that
 * section, or at the top without one. Registration links open JoinPremiumFragment or
 * UserRegistSelectFragment, and other links containing "http" go to an external viewer. The
 * inquiry button asks for confirmation, then opens a contact page in the browser.
 */
package net.obdefen.myojiAndroid;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;

public class HowToUseFragment extends Fragment {
    private static final String ARG_PARAM1 = "name";
    /**
     * Stays empty when no section is requested, so the base URL is loaded unchanged.
     */
    String name = "";
    private OnFragmentInteractionListener mListener;

    /**
     * The framework recreates fragments through this no-argument constructor, so inputs must
     * travel in the arguments Bundle.
     */
    public HowToUseFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null && getArguments().containsKey(ARG_PARAM1)) {
            name = "#"+getArguments().getString(ARG_PARAM1);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The stored value already carries the leading "#" added in onCreate.
        if (name != null){
            outState.putString(ARG_PARAM1, name);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);        //メニュー表示をする
        View view = inflater.inflate(R.layout.howtouse, container, false);

//      WebViewの表示
        WebView webView = (WebView)view.findViewById(R.id.howToUseWebView);
        webView.getSettings().setJavaScriptEnabled(true);  //JavaScript使用可に
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);  //キャッシュ使用不可に
        webView.loadUrl("https://www.app-developer.example/howToUseAndroid/myojiAndroid/howToUse.html" + name );
        // Every branch returns true, so the WebView never navigates by itself. A null URL is
        // ignored, and the two registration pages become in-app fragments with an isPremium flag.
        // A URL containing "http" anywhere opens in an external app, and any other URL is dropped.
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String Url) {
                if (Url == null) return true;
//                下記以外のURLの場合Intentで表示
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                Fragment fragment = null;
                Bundle bundle = new Bundle();
//                どのフラグメントを呼び出すか
                if (Url.contains("userRegistPremium.htm")){
                    bundle.putBoolean("isPremium", true);
                    fragment = new JoinPremiumFragment();
                    fragment.setArguments(bundle);
                    ft.replace(R.id.fragment, fragment, "JoinPremiumFragment");
                    ft.addToBackStack(null);
                    ft.commit();
                } else if (Url.contains("userRegist.htm")){
                    bundle.putBoolean("isPremium", false);
                    fragment = new UserRegistSelectFragment();
                    fragment.setArguments(bundle);
                    ft.replace(R.id.fragment, fragment, "UserRegistSelectFragment");
                    ft.addToBackStack(null);
                    ft.commit();
                } else {
                    if (Url.contains("http")){       //http,httpsを含む場合のみ
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Url));
                    // NEW_TASK with MULTIPLE_TASK starts the viewer in its own task, apart from
                    // this app's.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    startActivity(intent);
                    }
                }
                return true;
            }
        });

//        お問い合わせボタン
        Button inquiryButton = (Button)view.findViewById(R.id.inquiryButton);
        inquiryButton.setOnClickListener(inquiryListener);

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
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try{
            ActionBar actionBar = getActivity().getActionBar();
            actionBar.setTitle("使い方・Q&A");
        } catch (Exception e){
            e.printStackTrace();
        }
    }

//    お問い合わせボタン
    OnClickListener inquiryListener = new OnClickListener() {
        // Only asks for confirmation; the browser is opened by OkListener when the positive button
        // is pressed.
        public void onClick(View v) {
            new AlertDialog.Builder(getActivity())
                    .setTitle("お問い合わせ")
                    .setMessage("お問い合わせページに移動します。\nよろしいですか？\n(ブラウザが開きます)")
                    .setPositiveButton("OK", new OkListener())
                    .setNegativeButton("キャンセル", null)
                    .show();
        }
    };
    /**
     * The positive button is the only one wired to this listener, since cancel passes null, so the
     * other cases never act.
     */
    public class OkListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
            switch(whichButton){
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.app-developer.example/contact_app.html"));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    startActivity(intent);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    break;
                case DialogInterface.BUTTON_NEUTRAL:
                    break;
            }
        }
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
