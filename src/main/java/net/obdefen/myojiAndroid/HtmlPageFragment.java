/*
 * Displays a bundled asset page in a WebView created in code. The title goes on the activity's
 * action bar, and the screen name is logged to Firebase Analytics in onStart. Subclasses pass the
 * asset path and the title.
 */
package net.obdefen.myojiAndroid;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * アプリ同梱の html ページを表示する画面（タイトルはアクションバーに出す）。
 */
public abstract class HtmlPageFragment extends Fragment {

	private final String page;
	private final String title;

	protected HtmlPageFragment(String page, String title) {
		this.page = page;
		this.title = title;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		WebView webView = new WebView(getActivity());
		webView.loadUrl("file:///android_asset/" + page);
		return webView;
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
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try {
			getActivity().getActionBar().setTitle(title);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
