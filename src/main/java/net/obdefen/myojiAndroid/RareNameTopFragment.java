/*
 * Builds a ListView in code from three parallel string arrays, showing the titles. Tapping row i
 * passes kinds[i], titles[i] and comments[i] to RareNameFragment. The arrays must stay in the same
 * order, and kinds and comments need at least as many entries as titles, or the tap throws an
 * index error.
 */
package net.obdefen.myojiAndroid;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * 珍しいレア名字ランキングの種類一覧（res/values/rarename.xml）。タップで RareNameFragment を開く。
 */
public class RareNameTopFragment extends Fragment {

	public RareNameTopFragment() {
		// Required empty public constructor
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		// Parallel arrays: the same index in each array describes the same ranking.
		final String[] kinds = getResources().getStringArray(R.array.rare_name_kinds);
		final String[] titles = getResources().getStringArray(R.array.rare_name_titles);
		final String[] comments = getResources().getStringArray(R.array.rare_name_comments);

		// The list is created without a layout file and returned directly as the fragment's view.
		ListView listView = new ListView(getActivity());
		listView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, titles));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Bundle bundle = new Bundle();
				bundle.putString("rareNameKind", kinds[position]);
				bundle.putString("rareNameTitle", titles[position]);
				bundle.putString("comments", comments[position]);
				RareNameFragment fragment = new RareNameFragment();
				fragment.setArguments(bundle);
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				// Replaces the shared container and adds a back stack entry, so Back returns to
				// this list.
				ft.replace(R.id.fragment, fragment, "RareNameFragment");
				ft.addToBackStack(null);
				ft.commit();
			}
		});
		return listView;
	}

	@Override
	public void onStart() {
		super.onStart();
		try {
			FirebaseAnalytics.getInstance(getActivity()).setCurrentScreen(getActivity(), getClass().getSimpleName(), getClass().getSimpleName());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try {
			// The title is set once the activity exists. A missing action bar is caught and
			// printed.
			getActivity().getActionBar().setTitle("珍しいレア名字ランキング");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
