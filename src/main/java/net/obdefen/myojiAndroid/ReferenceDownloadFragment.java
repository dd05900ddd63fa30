/*
 * Shows the bundled reference-download page through HtmlPageFragment and replaces its
 * WebViewClient so that links stay inside the app. A link whose URL contains superPremium.htm
 * opens SuperPremiumFragment. Every other link is swallowed.
 */
package net.obdefen.myojiAndroid;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.FragmentTransaction;

/**
 * 文献ダウンロードの案内（アプリ同梱の html/referenceDownload.html を表示する）。
 * ページのリンク superPremium.htm で文献プレミアム会員登録を開く。
 */
public class ReferenceDownloadFragment extends HtmlPageFragment {

	public ReferenceDownloadFragment() {
		super("html/referenceDownload.html", "文献ダウンロード");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The cast requires HtmlPageFragment's view to be the WebView itself.
		WebView webView = (WebView) super.onCreateView(inflater, container, savedInstanceState);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url != null && url.contains("superPremium.htm")) {
					FragmentTransaction ft = getFragmentManager().beginTransaction();
					// getId() is this fragment's container, so the membership screen takes this
					// page's place.
					ft.replace(getId(), new SuperPremiumFragment(), "SuperPremiumFragment");
					ft.addToBackStack(null);
					ft.commit();
				}
				// Returning true for every URL stops the WebView from loading any link itself, so
				// links that do not match do nothing.
				return true;
			}
		});
		return webView;
	}
}
