/*
 * Shows the bundled page html/about.html under its title through HtmlPageFragment.
 */
package net.obdefen.myojiAndroid;

/**
 * アプリについての案内（アプリ同梱の html/about.html を表示する）。
 */
public class AboutFragment extends HtmlPageFragment {

	public AboutFragment() {
		super("html/about.html", "アプリについて");
	}
}
