/*
 * Shows the bundled basic-knowledge HTML page by handing HtmlPageFragment its asset path and
 * action bar title.
 */
package net.obdefen.myojiAndroid;

/**
 * 家紋の基礎知識（アプリ同梱の html/kamonBasicKnowledge.html を表示する）。
 */
public class KamonBasicKnowledgeFragment extends HtmlPageFragment {

	public KamonBasicKnowledgeFragment() {
		super("html/kamonBasicKnowledge.html", "家紋の基礎知識");
	}
}
