/*
 * Shows the server's thread list page in a JavaScript-enabled web view, sending the stored email
 * and hashed password from shared preferences as query parameters, optionally filtered by a
 * myojiNamae argument. Link loads are intercepted: search-result and the two registration URLs
 * open matching native fragments in R.id.fragment with back stack entries, and any other URL loads
 * in the same web view. onStart reports the screen to Firebase Analytics, and onActivityCreated
 * sets the action bar title.
 */
package net.obdefen.myojiAndroid;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.protocol.HTTP;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple {@link Fragment} subclass that shows the SNS thread list.
 */
public class SnsThreadListFragment extends Fragment {
	// the fragment initialization parameters
	private static final String ARG_PARAM1 = "myojiNamae";
	
	private OnFragmentInteractionListener mListener;

	/**
	 * An empty value means no filter; the name parameter is then left out of the query.
	 */
	String myojiNamae = "";

	public SnsThreadListFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			if(getArguments().containsKey(ARG_PARAM1)) {
				// getString can still give null if the key maps to null, which the null check in
				// onCreateView allows for.
				myojiNamae = getArguments().getString(ARG_PARAM1);
			} else {
				myojiNamae = "";
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		View ret = inflater.inflate(R.layout.sns_thread_list, container, false);

		List<NameValuePair> qparams = new ArrayList<NameValuePair>();

		SharedPreferences prefs = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
		// Missing preferences become empty strings; both parameters are sent either way.
		qparams.add(new BasicNameValuePair("email", prefs.getString(getText(R.string.email).toString(), "")));
		qparams.add(new BasicNameValuePair("hashedPassword", prefs.getString(getText(R.string.hashedPassword).toString(), "")));

		if(myojiNamae != null && myojiNamae.length() != 0) {
			qparams.add(new BasicNameValuePair("myojiNamae", myojiNamae));
		}

		String qstr = URLEncodedUtils.format(qparams, HTTP.UTF_8);

		//WebView
		final WebView snsWebView = (WebView)ret.findViewById(R.id.snsWebView);
		WebSettings webSettings = snsWebView.getSettings();
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		webSettings.setJavaScriptEnabled(true);
		
		StringBuilder sb = new StringBuilder();
		CharSequence https = getText(R.string.https);
		CharSequence serverUrl = getText(R.string.serverUrl);
		sb.append(https)
		.append(serverUrl)
		.append("/mapp/sns/snsThreadList.htm?")
		.append(qstr);
		String url = sb.toString();

		snsWebView.loadUrl(url);

		// 特定の画面へのリンクはアプリ内の画面で開く
		snsWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// A null URL is consumed, so nothing loads.
				if(url == null) {
					return true;
				}
				
				// フラグメントトランザクション生成
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				Bundle bundle = new Bundle();

				// These are substring tests, checked in order; "userRegistPremium.htm" does not
				// contain "userRegist.htm", so the premium branch can still be reached.
				if(url.contains("searchResult.htm")) {
					// 画面間受渡し
					String myojiKanji = "";
					Uri uri = Uri.parse(url);
					if(uri != null) {
						// getQueryParameter gives null when the parameter is absent, so the bundle
						// may carry a null myojiKanji.
						myojiKanji = uri.getQueryParameter("myojiKanji");	
					}
					bundle.putString("myojiKanji", myojiKanji);
					
					// サービス画面表示
					SearchResultFragment fragmentA = new SearchResultFragment();
					fragmentA.setArguments(bundle);
					ft.replace(R.id.fragment, fragmentA, "SearchResultFragment");
					ft.addToBackStack(null);
					ft.commit();
					return true;
				} else if(url.contains("userRegist.htm")) {
					// The same UserRegistFragment serves both registration links; only this flag
					// differs.
					bundle.putBoolean("isPremium", false);
					// サービス画面表示
					UserRegistFragment fragment = new UserRegistFragment();
					fragment.setArguments(bundle);
					ft.replace(R.id.fragment, fragment, "UserRegistFragment");
					ft.addToBackStack(null);
					ft.commit();
					return true;
				} else if(url.contains("userRegistPremium.htm")) {
					bundle.putBoolean("isPremium", true);
					// サービス画面表示
					UserRegistFragment fragment = new UserRegistFragment();
					fragment.setArguments(bundle);
					ft.replace(R.id.fragment, fragment, "UserRegistFragment");
					ft.addToBackStack(null);
					ft.commit();
					return true;
				}

				// Other URLs are loaded explicitly, and the method returns true, so the web view
				// does not also load them itself.
				snsWebView.loadUrl(url);
				return true;
			}
		});

		return ret;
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
	        FirebaseAnalytics firebaseAnalytics = 
	        FirebaseAnalytics.getInstance(getActivity());
			firebaseAnalytics.setCurrentScreen(getActivity(), 
					getClass().getSimpleName(), getClass().getSimpleName());
        } catch(Exception e) {
            e.printStackTrace();
        }
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try {
			// With no platform action bar, getActionBar returns null; the resulting exception is
			// caught and printed.
			getActivity().getActionBar().setTitle("名字伝言板");
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Listener for interaction events of this fragment.
	 */
	public interface OnFragmentInteractionListener {
		public void onFragmentInteraction(Uri uri);
	}

}
