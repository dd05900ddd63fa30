/*
 * Sets up the shared explanation page for crest omamori: it reads the "kamonId" argument, shows
 * howToUseOmamori.html and links to KamonOmamoriSelectFragment.
 */
package net.obdefen.myojiAndroid;

import androidx.fragment.app.Fragment;

/**
 * 家紋御守の説明（家紋詳細から）。リンク omamori.html で御守の選択へ。
 */
public class HowToUseOmamoriFragment extends HowToUseOmamoriPageFragment {

	public HowToUseOmamoriFragment() {
		super("kamonId", "howToUseOmamori.html", "家紋御守について");
	}

	@Override
	Fragment selectFragment() {
		return new KamonOmamoriSelectFragment();
	}
}
