/*
 * Opens a server page in a WebView by posting the stored email and hashed password, and turns some
 * links into native screens or external views. onCreate enables JavaScript, disables the cache and
 * schedules the POST 400 ms later, passing it back to the main thread through mHandler. The
 * WebViewClient opens registration URLs as fragments in R.id.container, sends a set of URLs to an
 * external viewer, and for any other URL shows a progress dialog that onPageFinished dismisses.
 * Back walks the WebView history first; a banner ad is loaded in onCreate and hidden on resume
 * when the premium flag is "1".
 */
package net.obdefen.myojiAndroid;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class FamilyTreeRollActivity extends TemplateFamilyTreeActivity{
	private AdView adView;
	/**
	 * Created on the main thread; the Timer task runs on the Timer's own thread, so posting
	 * through this handler makes postUrl run on the UI thread, where WebView must be used.
	 */
	Handler mHandler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.familytree_roll);

		if(savedInstanceState != null){
			if(!savedInstanceState.isEmpty()){

			}
		}

		final WebView webView = (WebView)findViewById(R.id.rollWebView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		Timer mTimer = new Timer();
			mTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					mHandler.post(new Runnable() {
						public void run() {
							// Email and hashedPassword come from the preferences file and default
							// to "" when absent; they are form-encoded as the POST body.
							SharedPreferences prefs =  getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
							String baseURL = getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/mapp/familyTreeRollIntro.htm";

							ArrayList<BasicNameValuePair> postParams = new ArrayList<BasicNameValuePair>();
							postParams.add(new BasicNameValuePair("email", prefs.getString(getText(R.string.email).toString(), "")));
							postParams.add(new BasicNameValuePair("hashedPassword", prefs.getString(getText(R.string.hashedPassword).toString(), "")));

				            String params = URLEncodedUtils.format(postParams, "UTF-8");

							webView.postUrl(baseURL, params.getBytes(StandardCharsets.UTF_8));
						}
					});
				}
			}, 400);

		webView.setWebViewClient(new WebViewClient() {
			// Shared by the three callbacks below so that only one progress dialog is up at a
			// time; null when none is showing.
			private ProgressDialog dialog = null;
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// A null URL is consumed and nothing loads.
				if (url == null) {
					return true;
				}

				FragmentTransaction ft = getSupportFragmentManager()
		                .beginTransaction();

				Bundle bundle = new Bundle();

				// Registration URLs are handled in the app: a fragment replaces the container
				// content and goes on the back stack, and the isPremium argument tells it which
				// route was chosen.
				if(url.contains("userRegistPremium.htm")){

					bundle.putBoolean("isPremium", true);

					JoinPremiumFragment joinPremiumFragment = new JoinPremiumFragment();

					joinPremiumFragment.setArguments(bundle);
					ft.replace(R.id.container, joinPremiumFragment, "JoinPremiumFragment");
					ft.addToBackStack(null);
					ft.commit();
					return true;
				}else if(url.contains("userRegist.htm")){

					bundle.putBoolean("isPremium", false);

					UserRegistSelectFragment userRegistSelectFragment = new UserRegistSelectFragment();
					userRegistSelectFragment.setArguments(bundle);
					ft.replace(R.id.container, userRegistSelectFragment, "UserRegistSelectFragment");
					ft.addToBackStack(null);
					ft.commit();
					return true;
				}else if(url.contains("inquiryUser.htm") || url.contains("applicationManage/main.htm") || url.contains("about.htm") || url.contains("applicationManage/sp")){
					Intent intent = new Intent(Intent.ACTION_VIEW , Uri.parse(url));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					startActivity(intent);
					return true;
				}else{
					// Any other URL loads in the WebView because false is returned; the dialog is
					// shown here only if none is already showing.
					if (this.dialog == null || !this.dialog.isShowing()) {
						this.dialog = new ProgressDialog(FamilyTreeRollActivity.this);
						this.dialog.setTitle("読み込み中");
						this.dialog.setMessage("しばらくお待ちください。画面が切り替わらない場合はアプリトップに戻り、再度お手続きください。");
						this.dialog.show();
	 				}
					return false;
				}
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// ProgressDialog表示
				if(this.dialog != null && this.dialog.isShowing()){
					return;
				}

				this.dialog = new ProgressDialog(FamilyTreeRollActivity.this);
				this.dialog.setTitle("読み込み中");
				this.dialog.setMessage("しばらくお待ちください。画面が切り替わらない場合はアプリトップに戻り、再度お手続きください。");
				this.dialog.show();
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// Clearing the reference lets the next onPageStarted create a new dialog.
				if(this.dialog != null){
					this.dialog.dismiss();
					this.dialog = null;
				}
			}
		});

		adView = (AdView)findViewById(R.id.adView);

		// The ad is requested here for every user; premium users only get it hidden in onResume.
		AdRequest adRequest = new AdRequest.Builder().build();

		ViewGroup parentLayout = (ViewGroup)adView.getParent();

		parentLayout.removeView(adView);
		adView = new AdView(this);
		adView.setId(R.id.adView);

		adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

		AdSize adSize = getAdSize();

		adView.setAdSize(adSize);
		parentLayout.addView(adView);
		adView.loadAd(adRequest);

	};

	@Override
	public void onBackPressed() {
		try{
			// Back first steps through WebView history and leaves the activity only when there is
			// none or the view is absent.
			if(findViewById(R.id.rollWebView) != null){
				WebView webView = (WebView)findViewById(R.id.rollWebView);
				if(webView.canGoBack()){
					webView.goBack();
				}else{
					super.onBackPressed();
				}
			}else{
				super.onBackPressed();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		// AdViewの一時停止
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}
	@Override
	protected void onDestroy() {
		// AdViewの破棄
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// AdViewのリジューム
		if (adView != null) {
			String isPremium = ((MyojiAndroidApplication)this.getApplication()).isPremium;
			if(isPremium.equals("1")){
				adView.setVisibility(View.GONE);
			}
			adView.resume();

		}
	}

}
