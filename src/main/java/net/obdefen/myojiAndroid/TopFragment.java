/*
 * The home screen search. The spinner position picks the search: position 0 opens
 * SearchResultFragment with the surname, and positions 1 to 3 open SearchListFragment with the
 * keyword and that position as kind. The detail button opens SearchDetailFragment. All navigation
 * goes through show().
 */
package net.obdefen.myojiAndroid;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import net.obdefen.util.string.StringUtil;

/**
 * ホーム画面：名字の検索（名字で・読み方で・一部文字で・読み方(完全一致)）と条件検索への入口
 */
public class TopFragment extends Fragment {

	// 先頭は名字の検索結果、残りは SearchListFragment の kind (1～3)
	private String[] strings = {"名字で", "読み方で", "一部文字で", "読み方(完全一致)"};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.top, container, false);

		Spinner spinner = (Spinner) view.findViewById(R.id.topSearchSpinner);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, strings);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);

		view.findViewById(R.id.topSearchButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				search(v);
			}
		});
		view.findViewById(R.id.topDetailSearchButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				show(new SearchDetailFragment(), "SearchDetailFragment");
			}
		});
		return view;
	}

	private void search(View v) {
		EditText editText = (EditText) getView().findViewById(R.id.topMyojiEditText);
		// The input is trimmed with StringUtil.trimUni first, so input that trims to nothing stops
		// at the dialog below.
		String keyword = StringUtil.trimUni(editText.getText().toString());
		if (keyword.length() == 0) {
			new AlertDialog.Builder(getActivity())
					.setTitle("お知らせ")
					.setMessage("検索条件を入力してください")
					.setPositiveButton("OK", null)
					.show();
			return;
		}
		InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the keyboard only once the input is accepted.
		inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

		// The position is used directly as kind, e.g. selecting 一部文字で gives position 2 and
		// therefore kind 2.
		int kind = ((Spinner) getView().findViewById(R.id.topSearchSpinner)).getSelectedItemPosition();
		Bundle bundle = new Bundle();
		if (kind == 0) {
			bundle.putString("myojiKanji", keyword);
			SearchResultFragment searchResultFragment = new SearchResultFragment();
			searchResultFragment.setArguments(bundle);
			show(searchResultFragment, "SearchResultFragment");
		} else {
			bundle.putString("keyword", keyword);
			bundle.putInt("kind", kind);
			SearchListFragment searchListFragment = new SearchListFragment();
			searchListFragment.setArguments(bundle);
			show(searchListFragment, "SearchListFragment");
		}
	}

	private void show(Fragment fragment, String tag) {
		// Replaces the shared container R.id.fragment and adds a back stack entry, so Back returns
		// to the home screen.
		FragmentTransaction ft = getParentFragmentManager().beginTransaction();
		ft.replace(R.id.fragment, fragment, tag);
		ft.addToBackStack(null);
		ft.commit();
	}
}
