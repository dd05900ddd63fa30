/*
 * Reselects tab 0 of layoutList on every resume, after the parent's onResume has run.
 */
package net.obdefen.myojiAndroid;

/**
 * 家系図以外の画面のテンプレート。タブ・メニュー・戻る操作・広告サイズは家系図のテンプレートと同じで、
 * 選択中のタブはホーム（画面が tabIndex で変えることもある）
 */
public class TemplateActivity extends TemplateFamilyTreeActivity {

	@Override
	protected void onResume() {
		super.onResume();
		changeSelectTab(layoutList, 0);
	}
}
