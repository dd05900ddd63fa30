/*
 * Hosts the surname result screen: it picks the surname from intent extras or from the query of a
 * VIEW intent's URI, and otherwise opens TopActivity. It loads a bundled HTML page into a WebView
 * whose links open outside the app, and replaces the layout's ad with one built in code. onResume
 * pushes a SearchResultFragment for the chosen name, and onPause clears the name, so a later
 * resume pushes nothing more.
 */
package net.obdefen.myojiAndroid;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class SearchResultActivity extends TemplateActivity  {
    String myojiKanji = "";
    String str;
    boolean eval = true;
    String yuraiStr;
    String selectId = "0";

    private AdView adView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.top_activity);
        setup(R.id.realtabcontent, null);
        createTabs();

        // The intent is read only on a fresh start. On recreation with saved state, myojiKanji
        // stays "" and onResume pushes nothing.
        if (savedInstanceState == null || savedInstanceState.isEmpty()) {
            if (getIntent().getExtras() == null || getIntent().getExtras().getString("myojiKanji") == null) {
                // Without a name extra, only a VIEW intent with a data URI is accepted; otherwise
                // TopActivity is started and onCreate returns before the WebView and ad are set
                // up.
                if (!Intent.ACTION_VIEW.equals(getIntent().getAction())) {
                    startActivity(new Intent(this, TopActivity.class));
                    return;
                }
                Uri uri = getIntent().getData();
                if (uri == null) {
                    startActivity(new Intent(this, TopActivity.class));
                    return;
                }
                myojiKanji = uri.getQueryParameter("myojiKanji");
            } else {
                myojiKanji = getIntent().getExtras().getString("myojiKanji");
                // eval stays true unless the extra is present.
                if (getIntent().getExtras().get("eval") != null) {
                    eval = getIntent().getExtras().getBoolean("eval");
                }
            }
        }

        WebView webView = (WebView) findViewById(R.id.appsWebView);

        webView.loadUrl("file:///android_asset/html/app/apps.html");

        webView.setWebViewClient(new WebViewClient()
        { //setWebViewClient() 呼び出し無し・nullで HTML 内リンクは通常通り動作(アプリ内ブラウジング)
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String urlStr) {
                // A null URL is consumed, so nothing is loaded or opened.
                if (urlStr == null) {
                    return true;
                }

                // Every link is handed to another app as a VIEW intent and never loads in this
                // WebView.
                Intent viewIntent =
                        new Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse(urlStr));

                viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

                startActivity(viewIntent);
                return true;
            }
        });

        adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();                               // 広告リクエストを作る
        // The layout's AdView is removed and a new one with the same id is added to the same
        // parent, so its size can come from getAdSize().
        ViewGroup parent = (ViewGroup) adView.getParent();
        parent.removeView(adView);
        adView = new AdView(this);
        adView.setId(R.id.adView);

        adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

        AdSize adSize = getAdSize();
        adView.setAdSize(adSize);

        parent.addView(adView);
        adView.loadAd(adRequest);   // 広告リクエストを読み込む
    }

    //非表示
    @Override
    public void onPause() {
        if(adView != null) {
            adView.pause();
        }
        super.onPause();
        myojiKanji = null;
    }


    @Override
    protected void onResume() {
        super.onResume();
        if(adView != null) {
            // Premium users get the ad hidden, but it is still resumed.
            if (((MyojiAndroidApplication) getApplication()).isPremium.equals("1")) {
                adView.setVisibility(View.GONE);
            }
            adView.resume();
        }

        // A non-empty name pushes the detail fragment onto the back stack; onPause then clears the
        // name, so this runs once per name.
        if(myojiKanji != null && myojiKanji.length() != 0){
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            Bundle bundle = new Bundle();
            bundle.putString("myojiKanji", myojiKanji);
            bundle.putBoolean("eval", eval);
            SearchResultFragment searchResultFragment = new SearchResultFragment();
            searchResultFragment.setArguments(bundle);
            fragmentTransaction.replace(R.id.fragment, searchResultFragment, "SearchResultFragment");
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }

    }

    //アプリ終了
    @Override
    public void onDestroy() {
        if(adView != null) {
            // Destroys the ad before the activity is torn down.
            adView.destroy();
        }
        super.onDestroy();

    }

}
