/*
 * Lists the created omamori stored by SqliteUserData, one inflated row per history entry with a
 * downsampled image, the name and the creation time. When the history is empty, it shows a dialog
 * and returns the layout with no rows. The other lifecycle methods report the analytics screen,
 * hide the apps WebView and set the title.
 */
package net.obdefen.myojiAndroid;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 作成した御守の履歴（アプリ内に保存した画像と名字、作成日時）
 */
public class OmamoriHistoryFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		View v = inflater.inflate(R.layout.omamori_history, container, false);

		SqliteUserData sqliteUserData = SqliteUserData.getInstance(getActivity(), getResources().getAssets());
		// Each entry is a map read by the keys imageName, namae and createdDate.
		List<Map<String, Object>> historyList = sqliteUserData.getOmamoriHistory();
		if (historyList.isEmpty()) {
			new AlertDialog.Builder(getActivity())
					.setTitle("御守履歴")
					.setMessage("作成した御守はありません")
					.setNeutralButton("OK", null)
					.show();
			// Returns the empty layout so the screen still appears behind the dialog.
			return v;
		}

		LinearLayout linearLayout = (LinearLayout) v.findViewById(R.id.linearLayout);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
		BitmapFactory.Options options = new BitmapFactory.Options();
		// A sample size of 4 decodes every fourth pixel in each direction, e.g. a 1200x1600 image
		// becomes 300x400, which keeps the row bitmaps small.
		options.inSampleSize = 4;
		for (Map<String, Object> history : historyList) {
			View row = inflater.inflate(R.layout.omamori_history_list, linearLayout, false);

			ImageView omamoriImageView = (ImageView) row.findViewById(R.id.omamoriImageView);
			// imageName is a plain file name that getFileStreamPath resolves inside the app's
			// private files directory.
			String path = getActivity().getFileStreamPath((String) history.get("imageName")).getPath();
			// decodeFile returns null for a missing or undecodable file, which leaves the row
			// without an image.
			omamoriImageView.setImageBitmap(BitmapFactory.decodeFile(path, options));

			((TextView) row.findViewById(R.id.myojiTextView)).setText((String) history.get("namae"));
			// The stored value is in seconds and must be a Long for this cast. Because createdDate
			// is a long, the multiplication below cannot overflow int, e.g. 1000000000 becomes
			// 1000000000000 milliseconds.
			long createdDate = (Long) history.get("createdDate");
			((TextView) row.findViewById(R.id.dateTextView)).setText(sdf.format(new Date(createdDate * 1000)));

			linearLayout.addView(row);
		}
		return v;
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
	public void onResume() {
		super.onResume();
		try {
			WebView appsWebView = (WebView) getActivity().findViewById(R.id.appsWebView);
			appsWebView.setVisibility(View.GONE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try {
			ActionBar actionBar = getActivity().getActionBar();
			actionBar.setTitle("御守履歴");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
