/*
 * Fills in JoinPremiumFragment's title, message and plans for a separate membership. Each plan row
 * holds a SKU, a label and a product type: two are "subs" subscriptions and one is an "inapp"
 * one-time purchase.
 */
package net.obdefen.myojiAndroid;

/**
 * 文献プレミアム会員の案内と購入（Google Play）。購入の処理は JoinPremiumFragment と同じ。
 */
public class SuperPremiumFragment extends JoinPremiumFragment {

	public SuperPremiumFragment() {
		title = "文献プレミアム会員登録";
		message = "文献プレミアム会員は、家系調査に役立つ文献をご利用いただける会員です。"
				+ "プレミアム・Pro会員とは別にご登録いただけます。\n\n"
				+ "ご登録にはログインが必要です。お支払いはGoogle Playで行います。";
		plans = new String[][] {
				{PreferenceFragment.SKU_PREMIUM_SUPER_MONTH, "文献プレミアム会員（1ヶ月）", "subs"},
				{PreferenceFragment.SKU_PREMIUM_SUPER_YEAR, "文献プレミアム会員（1年）", "subs"},
				{PreferenceFragment.SKU_PREMIUM_SUPER_3YEAR, "文献プレミアム会員（3年）", "inapp"}
		};
	}
}
