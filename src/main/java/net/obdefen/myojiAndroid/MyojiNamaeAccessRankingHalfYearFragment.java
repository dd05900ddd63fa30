/*
 * Shows a half-year access ranking of full names fetched from the app's server, and opens a name's
 * search result when a row is tapped. onStart and the search button each show a progress dialog
 * and start a thread that runs run(). run() downloads the list of rankings once, fills the spinner
 * through the main-thread handler, waits for a spinner selection, then downloads and parses that
 * ranking's entries. The handler message then binds the parsed rows to the ListView and closes the
 * dialog. Fields such as rankingStrings, rankingDataList and responseText are written on the
 * worker thread and read on the main thread.
 */
package net.obdefen.myojiAndroid;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.protocol.HTTP;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyojiNamaeAccessRankingHalfYearFragment extends Fragment implements Runnable {

	private OnFragmentInteractionListener mListener;
	private ProgressDialog progressDialog;
	
	String myojiKanji = "";
	String namae = "";
	ListView listView;

	String responseText;
	private SimpleAdapter adapter;
	/**
	 * Stays null until the first successful ranking-list fetch; run() uses that to download the
	 * list only once per fragment instance.
	 */
	List<Map<String, String>> rankingList = null;
	/**
	 * Ranking names in spinner order; doGet turns a spinner position into a server id from its
	 * length.
	 */
	private String[] rankingStrings;


	/**
	 * Map keys produced by parseJSON, bound in order to the three columns of each list row.
	 */
	private static final String[] FROM = { "rank", "myojiNamae", "count" };
	private static final int[] TO = { R.id.col1, R.id.col2, R.id.col3 };
	/**
	 * Created on the thread that builds the fragment, so handleMessage and posted runnables run
	 * there and may touch views.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				// Reads the field set from doGet in run(), not the ranking-list body, which run()
				// keeps in a local variable; on failure only the dialog is closed.
				if (responseText == null || responseText.length() == 0
						|| responseText.equals("fail")) {
					
				} else {
					adapter = new SimpleAdapter(
							getActivity().getApplicationContext(),
							rankingDataList,
							R.layout.myoji_namae_ranking_list, FROM, TO);

					listView.setAdapter(adapter);

					listView.setOnItemClickListener(new OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							TextView ortView = (TextView) view
									.findViewById(R.id.col2);
							String str = ortView.getText().toString();
							
							// The row text is built in parseJSON as surname, a space and given
							// name, so "山田 太郎" splits into "山田" and "太郎".
							myojiKanji = str.substring(0, str.indexOf(" "));
							namae = str.replace(myojiKanji + " ", "");
							
							FragmentTransaction trans = getFragmentManager()
									.beginTransaction();
							Bundle args = new Bundle();
							args.putString("myojiKanji", myojiKanji);
							args.putString("namae", namae);

							FullNameSearchResultFragment nextFrag = new FullNameSearchResultFragment();
							nextFrag.setArguments(args);
							trans.replace(R.id.fragment, nextFrag,
									"FullNameSearchResultFragment");
							// Back navigation returns to this ranking screen.
							trans.addToBackStack(null);
							trans.commit();
						}
					});

				}
				// 通信中ダイアログを閉じる
				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
		}
	};
	/**
	 * Repeats the onStart load; because run() is synchronized, a second thread waits until the
	 * first finishes.
	 */
	OnClickListener searchListener = new OnClickListener() {
		@Override
		public void onClick(View v) {

			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setTitle("通信中");
			progressDialog.setMessage("データ取得中・・・");
			progressDialog.setIndeterminate(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();

			Thread t = new Thread(MyojiNamaeAccessRankingHalfYearFragment.this);
			t.start();

		}
	};
	List<Map<String, String>> rankingDataList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getArguments();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		// Inflate the layout for this fragment
		View view = inflater.inflate(
				R.layout.myoji_namae_access_ranking_halfyear, container, false);

		listView = (ListView) view.findViewById(R.id.list);
		
		Button btn = (Button) view.findViewById(R.id.searchButton);
		btn.setOnClickListener(searchListener);

		return view;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

	public interface OnFragmentInteractionListener {
		public void onFragmentInteraction(Uri uri);
	}

	@Override
	public void onStart() {
		super.onStart();

		try {
				
			// Skips the analytics call and the load when the fragment is not attached, since both
			// need getActivity().
			if (!isAdded())
				return;
			
    		// Obtain the FirebaseAnalytics instance.
    		FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
    		mFirebaseAnalytics.setCurrentScreen(getActivity(), this.getClass().getSimpleName(), this.getClass().getSimpleName());


		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setTitle("通信中");
		progressDialog.setMessage("データ取得中・・・");
		progressDialog.setIndeterminate(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();

		Thread t = new Thread(this);
		t.start();

		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

	}

	/**
	 * onActivityCreated
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try {
			// Any exception here, including a null action bar, is printed and ignored.
			getActivity().getActionBar().setTitle("同姓同名トレンドランキング");
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	@Override
	public synchronized void run() {


		if (rankingList == null) {
			String responseText = doGetRanking();
			if (responseText == null) {
				// Still sends the message so handleMessage can close the progress dialog.
				handler.sendEmptyMessage(0);
				return;
			}
			rankingList = parseRankingJSON(responseText);

			List<String> rankingStrs = new ArrayList<String>();
			
			for(Map<String,String> rankings : rankingList) {
				rankingStrs.add(rankings.get("rankingName"));
			}

			rankingStrings = rankingStrs.toArray(new String[0]);

			View view = getView();
			// The view or activity can be gone by the time the download returns; the message only
			// closes the dialog.
			if (view == null || getActivity() == null) {
				handler.sendEmptyMessage(0);
				return;
			}
			final Spinner rankingSpinner = (Spinner) view.findViewById(
					R.id.rankingSpinner);

			final ArrayAdapter<String> rankingAdapter = new ArrayAdapter<String>(
					getActivity(), android.R.layout.simple_spinner_item,
					rankingStrings);
			rankingAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			// 作成したAdapterをSpinnerにセットします
			handler.post(new Runnable() {
				public void run() {
					rankingSpinner.setAdapter(rankingAdapter);
				}
			});
		} else {
			Spinner spinner = (Spinner) getView()
					.findViewById(R.id.rankingSpinner);

			// A spinner with no items means the view was rebuilt after the names were cached, so
			// the adapter is recreated from rankingStrings.
			int count = spinner.getCount();
			if (count == 0) {

				final Spinner rankingSpinner = (Spinner) getView()
						.findViewById(R.id.rankingSpinner);

				final ArrayAdapter<String> rankingAdapter = new ArrayAdapter<String>(
						getActivity(), android.R.layout.simple_spinner_item,
						rankingStrings);
				rankingAdapter
						.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

				// 作成したAdapterをSpinnerにセットします
				handler.post(new Runnable() {
					public void run() {
						rankingSpinner.setAdapter(rankingAdapter);
					}
				});
			}
		}
		
		// Blocks inside doGet until the posted spinner adapter has produced a selection.
		responseText = doGet();
		//JSONデータが渡されていれば解析する
		if (responseText == null || responseText.length() == 0
				|| responseText.equals("fail")) {
		} else {
			//JSON解析
			rankingDataList = parseJSON(responseText);
		}

		//ハンドラに完了通知
		handler.sendEmptyMessage(0);
	}

	/**
	 * Returns the ranking-list body, or null on any failure, including a non-200 status.
	 */
	public String doGetRanking() {
		String body = "";
		String url = "https://" + getText(R.string.serverUrl)
				+ "/mapp/myojiNamaeAccessHalfYearJSON.htm";
		try {
			//doGet
			HttpGet httpRequest = new HttpGet(url);

			body = execute(httpRequest);

		} catch (Exception e) {
			body = null;
		}
		return body;
	}

	/**
	 * GETを送信し、200ならその本文を返す（クライアントは毎回閉じる）
	 */
	private String execute(HttpGet httpRequest) throws Exception {
		// Every request carries this client header; a new client is made per call and its
		// connection manager is shut down in finally, even when the call throws.
		httpRequest.setHeader("ClientName", "myojiAndroid");

		HttpClient httpClient = new DefaultHttpClient();

		try {
			//GET送信
			HttpResponse response = httpClient.execute(httpRequest);

			final int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode != HttpStatus.SC_OK) {
				// A non-200 status becomes an exception, which doGet and doGetRanking turn into a
				// null body.
				throw new Exception("");
			}
			return EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	}

	/**
	 * parseRankingJSON
	 * 
	 * @param json
	 *            ランキング一覧（JSON形式）
	 * @return List<Map<String, String>> 結果を格納したMapのList形式の配列
	 */
	public List<Map<String, String>> parseRankingJSON(String json) {

		// If the JSON is malformed, the entries parsed before the error are returned; a bad root
		// gives an empty list.
		List<Map<String, String>> data = new ArrayList<Map<String, String>>();

		try {

			JSONObject root = new JSONObject(json);
			JSONArray list = root.getJSONArray("list");

			for (int i = 0; i < list.length(); i++) {
				Map<String, String> item = new HashMap<String, String>();
				// The server's "ranking" value is kept under "id"; only "rankingName" is used by
				// run().
				item.put("id", list.getJSONObject(i).getString("ranking"));
				item.put("rankingName", list.getJSONObject(i).getString("rankingName"));
				item.put("comments", list.getJSONObject(i).getString("comments"));
				data.add(item);

			}
		} catch (JSONException e) {

		}

		return data;
	}

	
	public String doGet() {
		String body = "";
		String url = "https://" + getText(R.string.serverUrl)
				+ "/mapp/myojiNamaeAccessRankingHalfYearJSON.htm?";
		try {
			//***パラメータを設定
			
			//ランキング選択状態の確認
			final Spinner rankingSpinner = (Spinner) getView().findViewById(R.id.rankingSpinner);
			// With no rankings there is no id to send, so the body becomes null.
			if (rankingStrings.length == 0) {
				throw new Exception("");
			}
			
			// Polls every 10 ms until the spinner has a selection, which only appears after the
			// adapter posted from run() is set.
			while(true) {
				
				if(rankingSpinner.getSelectedItemPosition() != Spinner.INVALID_POSITION) {
					break; 
				}
				Thread.sleep(10);
			}


			//パラメータ
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// Positions map to ids in reverse: with 6 rankings, position 0 sends id 6 and position
			// 5 sends id 1.
			params.add(new BasicNameValuePair("id", Integer.toString(rankingStrings.length - rankingSpinner.getSelectedItemPosition())));

			//urlエンコード
			String encodedPrms = URLEncodedUtils.format(params, HTTP.UTF_8);

			//doGet
			HttpGet httpRequest = new HttpGet(url + encodedPrms);

			body = execute(httpRequest);

		} catch (Exception e) {
			body = null;
		}
		return body;
	}

	/**
	 * parseJSON
	 * 
	 * @param json
	 *            ヒットしたデータリスト（JSON形式）
	 * @return List<Map<String, String>> 結果を格納したMapのList形式の配列
	 */
	public List<Map<String, String>> parseJSON(String json) {

		// As in parseRankingJSON, a JSON error returns the rows parsed so far.
		List<Map<String, String>> data = new ArrayList<Map<String, String>>();

		try {
			JSONObject root = new JSONObject(json);
			JSONArray list = root.getJSONArray("list");
			
			NumberFormat nf = NumberFormat.getNumberInstance();
			
			for (int i = 0; i < list.length(); i++) {
				Map<String, String> item = new HashMap<String, String>();
				item.put("rank",
						list.getJSONObject(i).getString("RANK") + "位");
				item.put("myojiKanji",
						list.getJSONObject(i).getString("MYOJIKANJI"));
				item.put("myojiNamae",
						list.getJSONObject(i).getString("MYOJIKANJI") + " "
								+ list.getJSONObject(i).getString("NAMAE"));

				//アクセス数から人数を推定
				double val = Integer.parseInt(list
						.getJSONObject(i).getString("COUNT")) * 4906 / 2338 * 2.67/ 2; 
				
				// The digit count of the truncated value picks the rounding unit below.
				String valStr = Integer.toString((int)val);
				
				double count = 0;
				
				//上位の桁に丸める（3桁以下は1桁、4桁以上は2桁）
				if(valStr.length() < 4) {
					// Under four digits, round to one significant digit: 26.7 has length 2, 26.7 /
					// 10 rounds to 3, giving 30.
					count = Math.round(val/Math.pow(10, valStr.length()-1)) * Math.pow(10, valStr.length()-1);
				} else {
					// Four or more digits keep two significant digits: 2800.83 has length 4,
					// 2800.83 / 100 rounds to 28, giving 2800.
					count = Math.round(val/Math.pow(10, valStr.length()-2)) * Math.pow(10, valStr.length()-2);
				}
				
				// The count is grouped in the default locale's number format, for example
				// "およそ2,800人".
				item.put("count",
						String.format(
								"およそ" + nf.format(count) + "人",
								0));
								
				data.add(item);

			}
		} catch (JSONException e) {

		}

		return data;
	}

}
