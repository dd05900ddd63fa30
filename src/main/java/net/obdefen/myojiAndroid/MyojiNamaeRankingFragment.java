/*
 * Fetches a server ranking of identical full names as JSON, shows it in a three-column list, and
 * lets the user open a fortune app for the surname or the given name of a tapped row. onStart
 * shows a progress dialog and starts a thread running run(), which stores doGet's body in
 * resultJson and then messages handler. The handler dismisses the dialog, converts the JSON with
 * parseJSON and binds the rows. A row tap fills myojiKanji and namae, which ListDialogListener
 * later reads to launch the chosen app, or to offer its store page if it is not installed.
 */
package net.obdefen.myojiAndroid;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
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

public class MyojiNamaeRankingFragment extends Fragment  implements Runnable {
	/**
	 * The keys match the map keys that parseJSON writes, and are paired by position with the row
	 * layout's three columns.
	 */
	private static final String[] FROM = { "rank", "myojiNamae", "count" };
	private static final int[] TO = { R.id.col1, R.id.col2, R.id.col3 };
	private OnFragmentInteractionListener mListener;
	ListView listView;
	String myojiKanji = "";
	String namae = "";
	private ProgressDialog progressDialog;
	/**
	 * Written by the worker thread in run and read by handleMessage; it is null when doGet failed.
	 */
	String resultJson;
	private SimpleAdapter adapter;
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				// A failed request (null), an empty body or the literal "fail" skips binding, so
				// the list keeps whatever adapter it had.
				if (resultJson != null && resultJson.length() != 0 && !resultJson.equals("fail")) {
					// Malformed JSON yields an empty list here rather than an exception, so the
					// list simply shows no rows.
					List<Map<String, String>> list = parseJSON(resultJson);
					adapter = new SimpleAdapter(getActivity().getApplicationContext(), list,
							R.layout.myoji_namae_ranking_list, FROM, TO);
					listView.setAdapter(adapter);
					listView.setOnItemClickListener(new ListView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
								// col2 holds the surname, one space and the given name, as built
								// in parseJSON. For example, "佐藤 翔" splits into myojiKanji "佐藤"
								// and namae "翔".
								TextView textView = (TextView) view.findViewById(R.id.col2);
								String myojiNamae = textView.getText().toString();
								myojiKanji = myojiNamae.substring(0, myojiNamae.indexOf(" "));
								namae = myojiNamae.replace(myojiKanji + " ", "");
								// The order matters: index 0 is the surname fortune and index 1
								// the given-name fortune, matching the `which` branches in
								// ListDialogListener.
								CharSequence[] items = { myojiKanji + "さん 本日の運勢", namae + "さん 本日の運勢" };
								ListDialogListener listener = new ListDialogListener();

								// builderを生成
								AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
								dialogBuilder.setTitle("").setItems(items, listener).setCancelable(true);

								// bulderからdialogを生成
								AlertDialog dialog = dialogBuilder.create();
								dialog.show();
							}
						});
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		View view = inflater.inflate(R.layout.myoji_namae_ranking, container, false);
		listView = (ListView) view.findViewById(R.id.list);
		TextView tv = (TextView) view.findViewById(R.id.webTextView);
		tv.setText(Html.fromHtml("<a href='https://surname-site.example/myojiNamaeRanking.htm'>21位以下はこちらをご覧ください</a>"));
		tv.setMovementMethod(LinkMovementMethod.getInstance());
		return view;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

	@Override
	public void onStart() {
		super.onStart();
		try {
			// Returns early when the fragment is not attached, because getActivity would then give
			// no activity for analytics or the dialog.
			if(!isAdded()) return;
			FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
			mFirebaseAnalytics.setCurrentScreen(getActivity(),getClass().getSimpleName(),getClass().getSimpleName());
			// Each onStart refetches, so any dialog left from an earlier start is dismissed first
			// to avoid stacking dialogs.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setTitle("通信中");
			progressDialog.setMessage("データ取得中・・・");
			progressDialog.setIndeterminate(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
			// The network call runs off the main thread; this fragment is itself the Runnable.
			Thread thread = new Thread(this);
			thread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try{
			// Any failure here, such as the activity having no action bar, is only logged and
			// leaves the title unchanged.
			getActivity().getActionBar().setTitle("同姓同名全国ランキング");
		}catch (Exception e) {
			e.printStackTrace();
		}
    }

	@Override
	public void run() {
		// resultJson must be set before the message is sent, because the handler reads the field
		// rather than the message.
		resultJson = doGet();
		handler.sendEmptyMessage(0);
	}

	public String doGet() {
		HttpGet httpGet = null;
		HttpClient httpClient = null;
		try {
			String url = "https://" + getText(R.string.serverUrl) + "/mapp/myojiNamaeRankingJSON.htm?";
			httpGet = new HttpGet(url);
			httpGet.setHeader("ClientName", "myojiAndroid");
			HttpParams params = new BasicHttpParams();
			// Timeouts are in milliseconds: 10 s to connect and 20 s waiting for data.
			HttpConnectionParams.setConnectionTimeout(params, 10000);
			HttpConnectionParams.setSoTimeout(params, 20000);
			httpClient = new DefaultHttpClient(params);
			HttpResponse httpResponse = httpClient.execute(httpGet);
			// Any status other than 200 jumps to the catch, so doGet returns null.
			if (httpResponse.getStatusLine().getStatusCode() != 200) {
				throw new Exception("");
			}
			return EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
		} catch (Exception e) {
		} finally {
			// Running in finally releases the client's connections on both success and failure.
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
		}
		return null;
	}

	public List<Map<String, String>> parseJSON(String aJson) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		try {
			JSONObject jsonAll = new JSONObject(aJson);
			JSONArray jsonArray = jsonAll.getJSONArray("list");
			Map<String, String> map;
			NumberFormat nf = NumberFormat.getNumberInstance();
			for (int j = 0; j < jsonArray.length(); j++) {
				map = new HashMap<String, String>();
				// The server rank gets the 位 suffix, so "1" becomes "1位".
				map.put("rank", jsonArray.getJSONObject(j).getString("RANK") + "位");
				map.put("myojiKanji", jsonArray.getJSONObject(j).getString("MYOJIKANJI"));
				map.put("myojiNamae", jsonArray.getJSONObject(j).getString("MYOJIKANJI") + " "
						+ jsonArray.getJSONObject(j).getString("NAMAE"));
				// The multiply and divide by 2338 are integer operations and truncate before the
				// doubles apply. For COUNT "100": 100*4906/2338 = 209, then 209*2.67/2 = 279.015.
				double countD = (Integer.parseInt(jsonArray.getJSONObject(j).getString("COUNT")) * 4906 / 2338) * 2.67 / 2;
				String countS = Integer.toString((int) countD);
				// Under 1000 the value keeps one significant digit, otherwise two. 279.015 has
				// countS "279", so it becomes round(2.79015)=3, times 100, giving 300. For COUNT
				// "1000": 2098*2.67/2 = 2800.83 gives countS "2800", so round(28.0083)*100 = 2800.
				if (countS.length() < 4) {
					// A value below 1 gives countS "0" of length 1, so the divisor is 10^0 and it
					// just rounds.
					countD = Math.round(countD / Math.pow(10, countS.length() - 1));
					countD = countD * Math.pow(10, countS.length() - 1);
				} else {
					countD = Math.round(countD / Math.pow(10, countS.length() - 2));
					countD = countD * Math.pow(10, countS.length() - 2);
				}
				// NumberFormat uses the default locale's digit grouping, for example "およそ2,800人".
				map.put("count", "およそ" + nf.format(countD) + "人");
				list.add(map);
			}
		} catch (JSONException e) {
		}
		// On a JSON error, the rows parsed before the bad element are still returned.
		return list;
	}

	/**
	 * Yes opens the store listing for the surname fortune app; No only closes the dialog.
	 */
	private void confirmMarketMyojiOmikuji() {
		AlertDialog.Builder confirm = new AlertDialog.Builder(getActivity());
		confirm.setTitle(R.string.myoji_omikuji_not_installed);
		confirm.setMessage(R.string.myoji_omikuji_confirm_goto_market);
		confirm.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Uri uri = Uri.parse("market://details?id=net.obdefen.myojiOmikuji");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);

			}
		});
		confirm.setNegativeButton(R.string.no, null);
		AlertDialog a = confirm.create();
		a.show();
	}

	/**
	 * Same prompt as confirmMarketMyojiOmikuji, but for the given-name fortune app.
	 */
	private void confirmMarketNamaeOmikuji() {
		AlertDialog.Builder confirm = new AlertDialog.Builder(getActivity());
		confirm.setTitle(R.string.namae_omikuji_not_installed);
		confirm.setMessage(R.string.namae_omikuji_confirm_goto_market);
		confirm.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Uri uri = Uri.parse("market://details?id=net.namae_yurai.namaeOmikuji");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);

			}
		});
		confirm.setNegativeButton(R.string.no, null);
		AlertDialog a = confirm.create();
		a.show();
	}

	/**
	 * `which` is the index into the items array built on row tap. Each branch first probes
	 * installation with getApplicationInfo, and on NameNotFoundException it shows the store prompt
	 * and returns without launching.
	 */
	public class ListDialogListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			PackageManager pm = getActivity().getPackageManager();
			if (which == 0) {
				// 名字の運勢
				try {
					pm.getApplicationInfo("net.obdefen.myojiOmikuji", 0);
				} catch (PackageManager.NameNotFoundException e) {
					// インストールされてない場合
					confirmMarketMyojiOmikuji();
					return;
				}
				// Starts the target app's LotteryActivity by explicit class name, passing the
				// tapped surname and sex "0". NEW_TASK with MULTIPLE_TASK opens it in a separate
				// task.
				Intent i = new Intent();
				i.setClassName("net.obdefen.myojiOmikuji", "net.obdefen.myojiOmikuji.LotteryActivity");
				i.putExtra("myojiKanji", myojiKanji);
				i.putExtra("sex", "0");
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				startActivity(i);
			} else if (which == 1) {
				// 名前の運勢
				try {
					pm.getApplicationInfo("net.namae_yurai.namaeOmikuji", 0);
				} catch (PackageManager.NameNotFoundException e) {
					// インストールされてない場合
					confirmMarketNamaeOmikuji();
					return;
				}
				// Mirrors the surname branch, but passes the tapped given name under the "namae"
				// extra.
				Intent i = new Intent();
				i.setClassName("net.namae_yurai.namaeOmikuji", "net.namae_yurai.namaeOmikuji.LotteryActivity");
				i.putExtra("namae", namae);
				i.putExtra("sex", "0");
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				startActivity(i);
			}
		}
	}

	public interface OnFragmentInteractionListener {
		public void onFragmentInteraction(Uri uri);
	}

}
