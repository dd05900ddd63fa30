/*
 * Shows a server column page in a WebView and routes its links. Links containing
 * "searchResult.htm" open SearchResultFragment in the app with the link's myojiKanji parameter.
 * Links containing "mynavi" open in an external app, and all others load in the same WebView.
 * onPause records the current URL and onResume reloads it, so navigation inside the page survives
 * a pause. onStart logs a screen view to Firebase Analytics, and onActivityCreated sets the
 * action-bar title.
 */
package net.obdefen.myojiAndroid;

import android.content.Intent;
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

public class MyojiColumnFragment extends Fragment {

	/**
	 * The same key is used for the arguments and the saved state, but onCreate reads it only from
	 * getArguments.
	 */
	private static final String ARG_PARAM1 = "name";
	
	private OnFragmentInteractionListener mListener;
	
	String name = "";
	String showUrl;
	
	public MyojiColumnFragment() {}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			name = getArguments().getString(ARG_PARAM1);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		if(name != null) {
			outState.putString(ARG_PARAM1, name);
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		setHasOptionsMenu(true);
		
		View view = inflater.inflate(R.layout.myoji_column, container, false);

		WebView myojiColumnWebView = (WebView)view.findViewById(R.id.myojiColumnWebView);
		// name is appended right after ".htm" with no separator. The default "" loads
		// ".../columnTop.htm", while "?x=1" would give ".../columnTop.htm?x=1".
		myojiColumnWebView.loadUrl(getText(R.string.http).toString() + getText(R.string.serverUrl).toString() + "/mapp/columnTop.htm" + name);
		myojiColumnWebView.setWebViewClient(new WebViewClient(){

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				
				if(url == null) {return true;}
				
				// Checked before the "mynavi" test, so a URL containing both stays in the app.
				if(url.contains("searchResult.htm")) {
					
					Uri uri = Uri.parse(url);
					
					String myojiKanji = "";
					
					if(uri != null) {
						// getQueryParameter returns null when the parameter is absent, and that
						// null is passed on as the argument.
						myojiKanji = uri.getQueryParameter("myojiKanji");
					}
					
					FragmentTransaction transaction = getFragmentManager().beginTransaction();
					
					Bundle args = new Bundle();
					args.putString("myojiKanji", myojiKanji);
					SearchResultFragment searchResultFragment = new SearchResultFragment();
					searchResultFragment.setArguments(args);
					transaction.replace(R.id.fragment, searchResultFragment, "SearchResultFragment");
					transaction.addToBackStack(null);
					transaction.commit();
					
					return true;
				}else if(url.contains("mynavi")) {
					
					Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					startActivity(intent);
					return true;
				}
				
				// The page loads in place; returning true stops the default handling from loading
				// it a second time.
				view.loadUrl(url);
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
	
	public interface OnFragmentInteractionListener {

		public void onFragmentInteraction(Uri uri);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		try{
			FirebaseAnalytics.getInstance(getActivity())
					.setCurrentScreen(getActivity(), getClass().getSimpleName(),
							getClass().getSimpleName());
		}catch(Exception e) {
			// A failure to log the screen is only printed, and start continues.
			e.printStackTrace();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		WebView myojiColumnWebView = (WebView)getView().findViewById(R.id.myojiColumnWebView);
		
		// On the first resume showUrl is still null, so the URL from onCreateView stays. After a
		// pause, the page saved in onPause is reloaded.
		if(showUrl != null && showUrl.length() !=0) {
			myojiColumnWebView.loadUrl(showUrl);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		WebView myojiColumnWebView = (WebView)getView().findViewById(R.id.myojiColumnWebView);
		
		showUrl = myojiColumnWebView.getUrl();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		super.onActivityCreated(savedInstanceState);

		try {
			// Uses the platform action bar. If it is absent, the exception is caught and the title
			// is left unchanged.
			getActivity().getActionBar().setTitle("名字コラム");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
