/*
 * Sets up the shared explanation page for warlord omamori: it forwards the optional "myojiKanji"
 * argument, shows howToUseSengokuOmamori.html and links to SengokuOmamoriSelectFragment.
 */
package net.obdefen.myojiAndroid;

import androidx.fragment.app.Fragment;

/**
 * 武将御守の説明（名字の検索結果・家紋詳細・御守トップから。名字は任意）。リンク omamori.html で御守の選択へ。
 */
public class HowToUseSengokuOmamoriFragment extends HowToUseOmamoriPageFragment {

	public HowToUseSengokuOmamoriFragment() {
		super("myojiKanji", "howToUseSengokuOmamori.html", "武将御守について");
	}

	@Override
	Fragment selectFragment() {
		return new SengokuOmamoriSelectFragment();
	}
}
