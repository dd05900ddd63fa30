/*
 * Shows the bundled page html/bestOfMyoji.html under its title through HtmlPageFragment.
 */
package net.obdefen.myojiAndroid;

/**
 * ベスト・オブ・名字の案内（アプリ同梱の html/bestOfMyoji.html を表示する）。
 */
public class BestOfMyojiFragment extends HtmlPageFragment {

	public BestOfMyojiFragment() {
		super("html/bestOfMyoji.html", "ベスト・オブ・名字");
	}
}
