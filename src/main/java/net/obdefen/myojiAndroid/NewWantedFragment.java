/*
 * Shows the bundled news and information-wanted HTML page through HtmlPageFragment.
 */
package net.obdefen.myojiAndroid;

/**
 * 新着・更新・情報求むの案内（アプリ同梱の html/newWanted.html を表示する）。
 */
public class NewWantedFragment extends HtmlPageFragment {

	public NewWantedFragment() {
		super("html/newWanted.html", "新着・更新・情報求む");
	}
}
