/*
 * Hosts one fragment, chosen by class name from the launching intent's "fragment" extra, inside
 * the shared tab layout, together with a web view of bundled app listings and a banner ad. On a
 * fresh start, onCreate resolves and instantiates that fragment, and it falls back to TopActivity
 * when the extra is absent, the class is not a Fragment in this app's package, or instantiation
 * throws. onResume then commits the fragment, passing the string pairs from the "extra" extra as
 * its arguments, and can switch the selected tab. onPause clears the field, so the fragment is
 * added at most once.
 */
package net.obdefen.myojiAndroid;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.HashMap;
import java.util.Iterator;

import net.obdefen.util.string.StringUtil;

public class SetFragmentActivity extends TemplateActivity{

	// 広告
	private AdView adView;
	
	/**
	 * Set only in onCreate on a fresh start and cleared in onPause; a non-null value tells
	 * onResume to add it.
	 */
	Fragment fragment;
	
	/**
	 * Key/value strings copied into the fragment's argument bundle in onResume; a "tabIndex" key
	 * also selects a tab.
	 */
	HashMap<String, String> extraMap;
	
	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.top_activity);
		
        // アクションバー設定
        setup(R.id.realtabcontent, null);
        createTabs();
        
		// A recreated activity with saved state skips this block, leaving fragment null, so
		// onResume adds nothing new.
		if(savedInstanceState == null  || savedInstanceState.isEmpty()) {
			if(getIntent().getExtras() != null && getIntent().getExtras().getString("fragment") != null) {
				try {
					// Passing false for initialization loads the class without running its static
					// initializers before isAppFragment has accepted it.
					Class cls = Class.forName(getIntent().getExtras().getString("fragment"), false, getClassLoader());
					// A name outside this package, or a class that is not a Fragment, sends the
					// user to TopActivity instead.
					if(!isAppFragment(cls)) {
						startActivity(new Intent(this, TopActivity.class));
						return;
					}
					if(cls != null) {
						fragment = (Fragment)cls.newInstance();
					}
				} catch (Exception e) {
					e.printStackTrace();
					startActivity(new Intent(this, TopActivity.class));
					return;
				}
				if(getIntent().getExtras() != null && getIntent().getExtras().get("extra") != null) {
					// The cast is unchecked, so the extra must hold a HashMap of strings.
					extraMap = (HashMap<String, String>)getIntent().getExtras().get("extra");
				}
			} else {
				startActivity(new Intent(this, TopActivity.class));
				return;
			}
		}
		
		
        //WebView
        WebView appsWebView = (WebView)findViewById(R.id.appsWebView);
        // The page is a bundled asset; the client below hands every link it tries to follow to
        // another app, so this view never navigates away.
        appsWebView.loadUrl("file:///android_asset/html/app/apps.html");
        appsWebView.setWebViewClient(new WebViewClient(){

			// リンクは外部アプリで開く
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if(url == null) {
					return true;
				}
				
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				// NEW_TASK with MULTIPLE_TASK opens the target in a task of its own rather than on
				// this activity's stack.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				startActivity(intent);

				return true;
			}
        	
        });
        
        // 広告
		 adView = (AdView)findViewById(R.id.adView);
		 Bundle extras = new Bundle();
		 // コラプシブルバナーを表示する場合は、showCollapsibleBannerをtrueにする
		 boolean showCollapsibleBanner = ((MyojiAndroidApplication)getApplication()).showCollapsibleBanner;
		 // The collapsible setting reaches AdMob through the adapter's network extras bundle, with
		 // "bottom" as the anchor.
		 if (showCollapsibleBanner) {
		 	extras.putString("collapsible", "bottom");
		 }

		 AdRequest request = new AdRequest.Builder()
		 		    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
		 		    .build();

		 // テンプレート上のAdViewを新規作成したAdViewに置き換える
		 ViewGroup parent = (ViewGroup) adView.getParent();
		 parent.removeView(adView);
		 adView = new AdView(this);
		 adView.setId(R.id.adView);
		 adView.setAdUnitId("YOUR_AD_UNIT_ID");
		 AdSize adSize = getAdSize();
		 adView.setAdSize(adSize);
		 parent.addView(adView);
		 adView.loadAd(request);
		
	}
	
	@Override
	public void onPause() {
		if (this.adView != null) this.adView.pause();
		super.onPause();
		this.fragment = null;
	}
	
	protected void onResume() {
		super.onResume();
		
		if (this.adView != null) {
			// Premium users ("1") get the banner hidden, but it is still resumed, to pair with
			// pause in onPause.
			if(((MyojiAndroidApplication)this.getApplication()).isPremium.equals("1")) {
				this.adView.setVisibility(View.GONE);
			}
			this.adView.resume();
		}
	 	
	 	if(this.fragment != null) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			// The tag is the fragment's simple class name, e.g. "SearchResultFragment".
			ft.replace(R.id.fragment, this.fragment, this.fragment.getClass().getSimpleName());
			
			if(extraMap != null && extraMap.size() > 0) {
				// 画面間オブジェクト受渡し準備
				Bundle bundle = new Bundle();
				Iterator<String> it = extraMap.keySet().iterator();
				while(it.hasNext()) {
					String key = it.next();
					bundle.putString(key, extraMap.get(key));
					// tabIndex指定されている場合は、表示タブを変更する
					if(key.equals("tabIndex") && StringUtil.isNumber(extraMap.get(key))) {
						int tabIndex = Integer.parseInt(extraMap.get(key));
						this.changeSelectTab(layoutList, tabIndex);
					}
				}
				// Fragment表示前に画面間オブジェクト受渡しを設定する
				this.fragment.setArguments(bundle);
			}
			// After the first display, the back stack holds exactly one entry, which is what
			// onBackPressed checks.
			ft.addToBackStack(null);
			ft.commit();
	 	}
	 	
	}
	
	/**
	 * Returns true only for Fragment subclasses whose full name starts with this class's package
	 * plus a dot, e.g. "net.obdefen.myojiAndroid.", which also admits subpackages; null returns
	 * false.
	 */
	private static boolean isAppFragment(Class<?> cls) {
		if(cls == null || !Fragment.class.isAssignableFrom(cls)) {
			return false;
		}
		String ownName = SetFragmentActivity.class.getName();
		String basePackage = ownName.substring(0, ownName.lastIndexOf('.') + 1);
		return cls.getName().startsWith(basePackage);
	}
	
	@Override
	public void onDestroy(){
		if (this.adView != null) this.adView.destroy();
		super.onDestroy();
	}
	
	public void onBackPressed() {
		try {
			// 最初の画面だけが残っている場合は閉じる（fragment は onPause で消えるので使わない）
			if(getSupportFragmentManager().getBackStackEntryCount() <= 1) {
				this.finish();
			} else {
				super.onBackPressed();	
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
}
