/*
 * Shows a bundled HTML explanation page in a WebView. When the page loads any URL containing
 * "omamori.html", this fragment is replaced in R.id.fragment by the subclass's selection fragment,
 * which receives one string argument. Subclasses pass the argument key, the page file and the
 * action bar title through the constructor, and name the target fragment in selectFragment. The
 * argument is read in onCreate, which runs before the view and its links exist.
 */
package net.obdefen.myojiAndroid;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * 御守の説明の画面。引数（家紋ID・名字）をリンク omamori.html で開く御守の選択へ渡す。
 */
public abstract class HowToUseOmamoriPageFragment extends Fragment {

	private final String argName;
	private final String page;
	private final String title;
	/**
	 * When there are no arguments, or none under argName, this empty string is what gets
	 * forwarded.
	 */
	private String argValue = "";

	protected HowToUseOmamoriPageFragment(String argName, String page, String title) {
		this.argName = argName;
		this.page = page;
		this.title = title;
	}

	/** リンク omamori.html で開く御守の選択 */
	abstract Fragment selectFragment();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			// The current value is the default, so a missing key leaves "" in place.
			argValue = getArguments().getString(argName, argValue);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		View v = inflater.inflate(R.layout.howtouse_omamori, container, false);

		WebView webView = (WebView) v.findViewById(R.id.howToUseWebView);
		webView.loadUrl("file:///android_asset/html/" + page);
		webView.getSettings().setJavaScriptEnabled(true);

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// The check is a substring match, so any URL that merely contains "omamori.html"
				// also counts.
				if (url != null && url.contains("omamori.html")) {
					Bundle bundle = new Bundle();
					bundle.putString(argName, argValue);
					Fragment fragment = selectFragment();
					fragment.setArguments(bundle);
					FragmentTransaction ft = getFragmentManager().beginTransaction();
					ft.replace(R.id.fragment, fragment, fragment.getClass().getSimpleName());
					// Pressing back returns to this explanation page.
					ft.addToBackStack(null);
					ft.commit();
				}
				// Every URL returns true, so the WebView never navigates by itself and links other
				// than omamori.html do nothing.
				return true;
			}
		});
		return v;
	}

	@Override
	public void onStart() {
		super.onStart();
		try {
			FirebaseAnalytics.getInstance(getActivity()).setCurrentScreen(getActivity(), getClass().getSimpleName(), getClass().getSimpleName());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			// Hides the activity's appsWebView while this page is shown. If the view is missing,
			// the exception is caught and printed.
			WebView appsWebView = (WebView) getActivity().findViewById(R.id.appsWebView);
			appsWebView.setVisibility(View.GONE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try {
			ActionBar actionBar = getActivity().getActionBar();
			actionBar.setTitle(title);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
