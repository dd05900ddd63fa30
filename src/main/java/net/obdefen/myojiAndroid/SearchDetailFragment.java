/*
 * Provides a detailed surname search form with kanji, kana, a length spinner, a character field
 * and a character-position spinner, and shows the matches in a list. When the search button is
 * clicked, the listener reads the form and shows a dialog if every field is left at its default.
 * Otherwise it runs an AsyncTask that calls doGet on a pool thread to fetch JSON over HTTPS. The
 * raw response is passed to the UI thread through the shared field resultText, where parseJSON
 * turns it into rows for a SimpleAdapter on listView. Tapping a row swaps in SearchResultFragment,
 * which receives the chosen kanji.
 */
package net.obdefen.myojiAndroid;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.StatusLine;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.params.BasicHttpParams;
import cz.msebera.android.httpclient.params.HttpConnectionParams;
import cz.msebera.android.httpclient.params.HttpParams;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 詳細検索Fragment
 */

public class SearchDetailFragment extends Fragment {
	private OnFragmentInteractionListener mListener;
	/**
	 * Created in onPreExecute and dismissed in onPostExecute through this shared field, so it is
	 * the only link between those two steps.
	 */
	private ProgressDialog progressDialog;
	private SimpleAdapter adapter;
	/**
	 * Each search overwrites this with doGet's return value on the background thread, and
	 * onPostExecute then reads it; null means the request failed.
	 */
	String resultText;
	SqliteData sqliteData;
	ListView listView;

	/**
	 * FROM and TO are parallel arrays: each key that parseJSON puts into a row is shown in the
	 * view at the same index, so "info" goes to infoTextView.
	 */
	private static final String[] FROM = {"myojiKanji", "myojiKana", "info"};
	private static final int[] TO = {R.id.myojiKanjiTextView, R.id.myojiKanaTextView, R.id.infoTextView};

	/**
	 * 文字数スピナーの選択肢
	 */
	private String[] lengthStrings = {"指定しない", "1文字", "2文字", "3文字", "4文字", "5文字"};

	/**
	 * 文字位置スピナーの選択肢
	 */
	private String[] charPositionStrings = {"指定しない", "1文字目", "2文字目", "3文字目", "4文字目", "5文字目", "末尾"};

	/**
	 * 必須Fragmentコンストラクタ
	 */
	public SearchDetailFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getArguments() != null) {
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}


	@Override
	public View onCreateView(
			LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Declares that this fragment takes part in the options menu.
		setHasOptionsMenu(true);
		View view = inflater.inflate(R.layout.search_detail, container, false);

		// 文字数選択スピナーの準備
		Spinner lengthSpinner = (Spinner) view.findViewById(R.id.myojiLengthSpinner);
		// A spinner position equals the character count it names, so position 2 ("2文字") is later
		// sent by doGet as "2", and position 0 sends nothing.
		ArrayAdapter<String> lengthAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, lengthStrings);
		lengthAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		lengthSpinner.setAdapter(lengthAdapter);
		// Both selection listeners are empty because the selection is read only at click time
		// through getSelectedItemPosition.
		lengthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		// 文字位置選択スピナーの準備
		Spinner charPositionSpinner = (Spinner) view.findViewById(R.id.myojiCharPositionSpinner);
		ArrayAdapter<String> charPositionAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, charPositionStrings);
		charPositionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		charPositionSpinner.setAdapter(charPositionAdapter);
		charPositionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		// 検索ボタン
		Button searchButton = (Button) view.findViewById(R.id.searchButton);
		// searchListener is a field initialised when the fragment is constructed, so it is already
		// non-null when the view is created.
		searchButton.setOnClickListener(searchListener);

		// 名字テキストボックスでのＥｎｔｅｒキー
		EditText myojiKanjiEditText = (EditText) view.findViewById(R.id.myojiKanjiEditText);
		// Enter on key-down only hides the soft keyboard and consumes the event; it does not start
		// a search, and other key events return false so the field handles them normally.
		myojiKanjiEditText.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN &&
						keyCode == KeyEvent.KEYCODE_ENTER) {
					// ソフトキーボード閉じる
					InputMethodManager imanager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imanager.hideSoftInputFromWindow(v.getWindowToken(), 0);
					return true;
				}
				return false;
			}
		});	listView = (ListView) view.findViewById(R.id.list);


		return view;
	}

	/**
	 * 検索ボタンリスナー
	 */
	View.OnClickListener searchListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// Views are found through the activity's window, so these ids must resolve to this
			// fragment's attached layout at click time.
			EditText editText_kanji = (EditText) getActivity().findViewById(R.id.myojiKanjiEditText);
			EditText editText_kana = (EditText) getActivity().findViewById(R.id.myojiKanaEditText);
			Spinner lengthSpinner = (Spinner) getActivity().findViewById(R.id.myojiLengthSpinner);
			EditText editText_char = (EditText) getActivity().findViewById(R.id.myojiCharEditText);
			Spinner charPositionSpinner = (Spinner) getActivity().findViewById(R.id.myojiCharPositionSpinner);

			// 何も入力されていない場合
			if (editText_kanji.getText().length() == 0 &&
					editText_kana.getText().length() == 0 &&
					lengthSpinner.getSelectedItemPosition() == 0 &&
					editText_char.getText().length() == 0 &&
					charPositionSpinner.getSelectedItemPosition() == 0) {
				// Any one non-default criterion is enough to search; only when all five are empty
				// or at position 0 does the dialog appear and the listener return.
				new AlertDialog.Builder(getActivity())
						.setTitle("お知らせ")
						.setMessage("検索条件を入力してください")
						.setPositiveButton("OK", null )
						.show();
				return;
			}

			// The field initialisers copy the form values on the UI thread when the task is
			// created, so doInBackground never touches views.
			AsyncTask<Void, Void, Void> taskGet = new AsyncTask<Void, Void, Void>() {
				String myojiKanji = editText_kanji.getText().toString();
				String myojiKana = editText_kana.getText().toString();
				int myojiLength = lengthSpinner.getSelectedItemPosition();
				String myojiChar = editText_char.getText().toString();
				int myojiCharPosition = charPositionSpinner.getSelectedItemPosition();

				@Override
				protected void onPreExecute() {
					//通信開始前の画面表示
					try {
						progressDialog = new ProgressDialog(getActivity());
						progressDialog.setTitle("通信中");
						progressDialog.setMessage("データ取得中・・・");
						progressDialog.setIndeterminate(false);
						progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						// Back can cancel the dialog, but this only hides it; the task keeps
						// running and onPostExecute still fills the list.
						progressDialog.setCancelable(true);
						progressDialog.setCanceledOnTouchOutside(false);
						progressDialog.show();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				protected Void doInBackground(Void... params) {
					try {
						// doGet already returns null on failure, so an exception swallowed here
						// leaves resultText at its previous value.
						resultText = doGet(myojiKanji, myojiKana, myojiLength, myojiChar, myojiCharPosition);
					} catch (Exception e) {
					}
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					try {
						// The dialog is dismissed before the result is handled, so it closes on
						// success and on failure.
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
						// A null result shows the retry toast, but only while the fragment still
						// has an activity.
						if (resultText == null && getActivity() != null) {
							Toast.makeText(getActivity(), "データが取得できませんでした。しばらくお待ちいただき、再度お試しください。", Toast.LENGTH_SHORT).show();
						}
						// An empty body or the literal "fail" is ignored silently, with no toast
						// and no change to the list.
						if (resultText != null && resultText.length() != 0 && !resultText.equals("fail")) {
							final List<Map<String, Object>> items = parseJSON(resultText);
							adapter = new SimpleAdapter(getActivity().getApplicationContext(),
									items,
									R.layout.result_list_list,
									FROM,
									TO);
							listView.setAdapter(adapter);

							// リストタッチリスナー
							listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
									Map<String, Object> item = items.get(position);

									FragmentTransaction ft = getFragmentManager()
											.beginTransaction();
									Bundle data = new Bundle();
									// The target fragment receives only the kanji, under the
									// argument key "myojiKanji".
									data.putString("myojiKanji", item.get("myojiKanji").toString());
									SearchResultFragment fragment = new SearchResultFragment();
									fragment.setArguments(data);
									// Replacing the R.id.fragment container and adding to the back
									// stack lets Back return to this form.
									ft.replace(R.id.fragment, fragment, "SearchResultFragment");
									ft.addToBackStack(null);
									ft.commit();
								}
							});
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};

			// The thread-pool executor lets the task run alongside other AsyncTasks instead of
			// queueing on the default serial executor.
			taskGet.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		}

	};

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

	@Override
	public void onStart() {
		super.onStart();
		try {
			// Returns early when the fragment is not attached, because getActivity would then have
			// no activity to report.
			if (!isAdded()) {
				return;
			}

			// Passes the class's simple name both as the screen name and as the screen class
			// override.
			FirebaseAnalytics
					.getInstance(getActivity())
					.setCurrentScreen(getActivity(), getClass().getSimpleName(), getClass().getSimpleName());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try {

			// Any exception while setting the title, such as a missing action bar, is printed and
			// ignored.
			ActionBar actionBar = getActivity().getActionBar();
			actionBar.setTitle("詳細検索");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public interface OnFragmentInteractionListener {
		public void onFragmentInteraction(Uri uri);
	}

	/**
	 * 詳細検索結果取得
	 *
	 * @param myojiKanji
	 * @param myojiKana
	 * @param myojiLength
	 * @param myojiChar
	 * @param myojiCharPosition
	 * @return
	 */
	public String doGet(String myojiKanji, String myojiKana, int myojiLength, String myojiChar, int myojiCharPosition) {
		String result = "";

		// 文字数選択スピナーの項目番号が0かそれ以外か
		String aryLength = "";
		// Position 0 leaves myojiLength empty, meaning unspecified; position 3 sends "3".
		if (myojiLength > 0) {
			aryLength = Integer.toString(myojiLength);
		}

		// 文字位置選択スピナーの項目番号が0かそれ以外か
		String aryCharPosition = "";
		// The last choice, "末尾" at index 6 (length 7 minus 1), is sent as "9"; positions 1 to 5
		// send their own number, such as "2文字目" sending "2", and position 0 sends an empty value.
		if (myojiCharPosition == charPositionStrings.length - 1) {
			aryCharPosition = "9";
		} else if (myojiCharPosition > 0) {
			aryCharPosition = Integer.toString(myojiCharPosition);
		}

		// The host comes from the serverUrl string resource, and the encoded query is appended
		// directly after "?".
		String url = "https://" + getText(R.string.serverUrl) + "/mapp/searchDetailJSON.htm?";
		HttpClient client = null;
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("myojiKanji", myojiKanji));
			params.add(new BasicNameValuePair("myojiKana", myojiKana));
			params.add(new BasicNameValuePair("myojiLength", aryLength));
			params.add(new BasicNameValuePair("myojiChar", myojiChar));
			params.add(new BasicNameValuePair("myojiCharPosition", aryCharPosition));
			// Every parameter is sent even when its value is empty (for example "myojiLength="),
			// and kanji and kana are percent-encoded as UTF-8.
			String query = URLEncodedUtils.format(params, "UTF-8");
			url = url + query;

			// タイムアウト設定
			int timeout = 10000;

			// リクエストの取得
			HttpGet request = new HttpGet(url);
			// Every request carries a custom ClientName header.
			request.setHeader("ClientName", "myojiAndroid");

			HttpParams httpParams = new BasicHttpParams();
			// The connection timeout is 10000 ms, and the read timeout set below is twice that,
			// 20000 ms.
			HttpConnectionParams.setConnectionTimeout(httpParams, timeout);

			HttpConnectionParams.setSoTimeout(httpParams, timeout * 2);

			// HttpClient生成
			client = new DefaultHttpClient(httpParams);

			// Perform the request and check the status code
			HttpResponse response = client.execute(request);
			StatusLine statusLine = response.getStatusLine();
			// Only status 200 is accepted; any other status is thrown into the catch, so the
			// method returns null.
			if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity entity = response.getEntity();

				result = EntityUtils.toString(entity, "UTF-8");
			} else {
				Exception ex = new Exception("");
				throw ex;
			}
		} catch (Exception e) {
			// Any failure, whether network, timeout or status, yields null, which onPostExecute
			// turns into the retry toast.
			return null;
		} finally {
			if (client != null) {
				// The finally block shuts down the connection manager on every path once the
				// client exists.
				client.getConnectionManager().shutdown();
			}
		}
		return result;
	}

	/**
	 * JSONパーサー
	 */

	public List<Map<String, Object>> parseJSON(String json) {
		List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		Map<String, Object> item;
		try {
			// The response must be an object holding a "list" array whose elements have string
			// fields myojiKanji, myojiKana, count and rank.
			JSONObject object = new JSONObject(json);
			JSONArray array = object.getJSONArray("list");

			for (int i = 0; i < array.length(); i++) {
				item = new HashMap<String, Object>();
				item.put("myojiKanji", array.getJSONObject(i).getString("myojiKanji"));
				// Kana is shown in parentheses, so "やまだ" becomes "(やまだ)".
				item.put("myojiKana", "(" + array.getJSONObject(i).getString("myojiKana") + ")");
				// A count of "0" shows "調査中" for both the headcount and the rank, and the rank is
				// not read.
				if (array.getJSONObject(i).getString("count").equals("0")) {
					item.put("info", "全国人数：調査中　全国順位：調査中");
				} else {
					// Numbers use the default locale's grouping, so with comma grouping a count of
					// "1234567" becomes "1,234,567人".
					NumberFormat numberFormat = NumberFormat.getNumberInstance();
					item.put("info", "全国人数：" + numberFormat.format(Integer.parseInt(array.getJSONObject(i).getString("count"))) + "人"
							+ "　全国順位：" + numberFormat.format(Integer.parseInt(array.getJSONObject(i).getString("rank"))) + "位");
				}
				items.add(item);
			}
		} catch (JSONException e) {
		}

		// On a JSONException, the rows built before the bad element are still returned; a missing
		// "list" yields an empty list.
		return items;
	}
}
