/*
 * Shows a MyojiCelebrityFragment for a surname that comes from intent extras or from the
 * myojiKanji query parameter of a VIEW link. Any other launch starts TopActivity instead. The page
 * also carries a local apps WebView, whose links all open outside the app, and a banner AdView
 * rebuilt in code. The fragment is pushed in onResume, and onPause nulls myojiKanji so that later
 * resumes do not push it again.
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

public class MyojiCelebrityActivity extends TemplateActivity {

	private AdView adView;
	String yuraiStr;
	String str;
	String myojiKanji = "";
	/**
	 * Defaults to true and is forwarded to the fragment as its "eval" argument.
	 */
	boolean eval = true;

	String selectId = "0";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.top_activity);
		super.setup(R.id.realtabcontent, null);
		super.createTabs();

		// Only a fresh launch reads the intent. On recreation myojiKanji stays empty, so onResume
		// adds no fragment.
		if(savedInstanceState == null || savedInstanceState.isEmpty()) {

			if(getIntent().getExtras() != null && getIntent().getExtras().getString("myojiKanji") != null) {

				myojiKanji = getIntent().getExtras().getString("myojiKanji");

				// Checked with get first so that a missing extra keeps the default true, rather
				// than the false that getBoolean would return.
				if(getIntent().getExtras().get("eval") != null) {
					eval = getIntent().getExtras().getBoolean("eval");
				}
			} else if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
				
				Uri uri = getIntent().getData();
				if(uri == null){
					
					Intent i = new Intent(this, TopActivity.class);
					startActivity(i);
					// Returning here skips the WebView and ad setup below for this instance.
					return;
				}else {
					// This is null when the link has no myojiKanji parameter, and onResume then
					// shows nothing.
					myojiKanji = uri.getQueryParameter("myojiKanji");
				}
			} else {
				Intent i = new Intent(this, TopActivity.class);
				startActivity(i);
				return;
			}
		}

		WebView appsWebView = (WebView) findViewById(R.id.appsWebView);
		appsWebView.loadUrl("file:///android_asset/html/app/apps.html");
		appsWebView.setWebViewClient(new WebViewClient(){

			@Override
			public boolean shouldOverrideUrlLoading(WebView webView, String url) {

				if(url == null) {return true;}

				Uri uri = Uri.parse(url);
				Intent i = new Intent(Intent.ACTION_VIEW, uri);
				// Every link is handed to an external app in a new task. Returning true stops the
				// WebView from navigating itself.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				startActivity(i);
				return true;
			}
		});

		adView = (AdView)findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();

		// The AdView from the layout is swapped for one built in code. The new view keeps the same
		// id and sits in the same parent, and gets its unit id and getAdSize() size before loadAd.
		ViewGroup parentView = (ViewGroup)adView.getParent();
		parentView.removeView(adView);

		adView = new AdView(this);
		adView.setId(R.id.adView);
		adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		AdSize adSize = getAdSize();
		adView.setAdSize(adSize);
		parentView.addView(adView);
		adView.loadAd(adRequest);
	}

	@Override
	public void onPause(){
		
		if (adView != null) {
			adView.pause();
		}
		
		super.onPause();

		// Cleared after pausing so that returning from the background does not push a second copy
		// of the fragment.
		myojiKanji = null;
	}
	@Override
	protected void onResume() {
		
		super.onResume();
		
		if (adView != null) {
			// Premium users only have the banner hidden; the ad view is still resumed.
			if(((MyojiAndroidApplication)getApplication()).isPremium.equals("1") ) {
				adView.setVisibility(View.GONE);
			}
			adView.resume();
		}
		
		
		if(myojiKanji != null && myojiKanji.length() != 0) {
			
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			
			Bundle args = new Bundle();
			args.putString("myojiKanji", myojiKanji);
			args.putBoolean("eval", eval);
			MyojiCelebrityFragment myojiCelebrityFragment = new MyojiCelebrityFragment();
			myojiCelebrityFragment.setArguments(args);
			transaction.replace(R.id.fragment, myojiCelebrityFragment, "MyojiCelebrityFragment");
			// Added to the back stack so that Back returns to the previous content.
			transaction.addToBackStack(null);
			transaction.commit();
		}
	}
	
	@Override
	public void onDestroy() {
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}
}
