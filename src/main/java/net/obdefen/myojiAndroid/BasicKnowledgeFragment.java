/*
 * Shows the bundled page html/basicKnowledge.html under its title through HtmlPageFragment.
 */
package net.obdefen.myojiAndroid;

/**
 * 名字の基礎知識（アプリ同梱の html/basicKnowledge.html を表示する）。
 */
public class BasicKnowledgeFragment extends HtmlPageFragment {

	public BasicKnowledgeFragment() {
		super("html/basicKnowledge.html", "名字の基礎知識");
	}
}
