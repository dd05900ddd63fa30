package net.obdefen.myojiAndroid;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * ベスト・オブ・名字の案内（アプリ同梱の html/bestOfMyoji.html を表示する）。
 */
public class BestOfMyojiFragment extends Fragment {

	public BestOfMyojiFragment() {
		// Required empty public constructor
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		WebView webView = new WebView(getActivity());
		webView.loadUrl("file:///android_asset/html/bestOfMyoji.html");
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
			getActivity().getActionBar().setTitle("ベスト・オブ・名字");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
