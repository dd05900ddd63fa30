/*
 * Opens FamilyTreeActivity when this tab fragment is created, passing a string map under "extra"
 * whose "tabIndex" entry is "3".
 */
package net.obdefen.myojiAndroid;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import java.util.HashMap;

/**
 * 「家系図」タブ：選ばれたら家系図画面を開く（未ログイン時の案内は家系図画面が出す）
 */
public class FamilyTreeFragment extends Fragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This runs only on a fresh creation, so recreating the fragment from saved state does not
		// start the activity again.
		if (savedInstanceState == null) {
			Intent intent = new Intent(getActivity(), FamilyTreeActivity.class);
			HashMap<String, String> extra = new HashMap<>();
			extra.put("tabIndex", "3");
			intent.putExtra("extra", extra);
			startActivity(intent);
		}
	}
}
