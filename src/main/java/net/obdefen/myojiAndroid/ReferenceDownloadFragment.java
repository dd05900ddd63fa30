package net.obdefen.myojiAndroid;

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
 * 文献ダウンロードの案内（アプリ同梱の html/referenceDownload.html を表示する）。
 * ページのリンク superPremium.htm で文献プレミアム会員登録を開く。
 */
public class ReferenceDownloadFragment extends Fragment {

	public ReferenceDownloadFragment() {
		// Required empty public constructor
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		WebView webView = new WebView(getActivity());
		webView.loadUrl("file:///android_asset/html/referenceDownload.html");
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url != null && url.contains("superPremium.htm")) {
					FragmentTransaction ft = getFragmentManager().beginTransaction();
					ft.replace(getId(), new SuperPremiumFragment(), "SuperPremiumFragment");
					ft.addToBackStack(null);
					ft.commit();
				}
				return true;
			}
		});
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
			getActivity().getActionBar().setTitle("文献ダウンロード");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
