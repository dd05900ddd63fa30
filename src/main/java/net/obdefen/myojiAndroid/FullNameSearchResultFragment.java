/*
 * Shows how many people share a given surname and given name. Each time the fragment starts it
 * shows a spinner and runs itself on a background thread. That thread asks the app's server for a
 * JSON result; if the server returns nothing or "fail", it posts the names to an external site
 * instead, scrapes a number from the HTML, scales it and reports it back to the server. The worker
 * writes the shared fields myojiKanji, namae, rank and count, then messages a Handler that copies
 * them into the views, loads a web page for the names and dismisses the spinner. The buttons
 * either replace this fragment with another screen on the back stack or launch separate apps,
 * offering a store page when the app is missing.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.params.BasicHttpParams;
import cz.msebera.android.httpclient.params.HttpConnectionParams;
import cz.msebera.android.httpclient.params.HttpParams;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obdefen.util.string.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Implements Runnable so onStart can hand this instance to a Thread, and run() then does the
 * network work off the calling thread.
 */
public class FullNameSearchResultFragment extends Fragment implements Runnable {

	/**
	 * These keys are shared by the incoming arguments and onSaveInstanceState, so a saved bundle
	 * has the same shape as the arguments.
	 */
	private static final String ARG_PARAM1 = "myojiKanji";
	private static final String ARG_PARAM2 = "namae";

	/**
	 * The names come from the arguments and may be overwritten in run() with the values the server
	 * returns. The Handler and every button listener read the latest values.
	 */
	String myojiKanji = "";
	String namae = "";
	/**
	 * These are display strings, not numbers. run() fills them with text such as "1,234位" or "−"
	 * and "およそ2,800人" or "0人", and they stay empty until run() assigns them.
	 */
	String rank = "";
	String count = "";

	private OnFragmentInteractionListener mListener;
    /**
     * Created and shown in onStart, and dismissed by the Handler once the results are on screen.
     */
    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bundle.getString returns null for a missing key, so myojiKanji can become null here.
        // namae is read only when its key is present, so otherwise it keeps its empty default.
        if (getArguments() != null) {
            myojiKanji = getArguments().getString(ARG_PARAM1);
            if (getArguments().containsKey(ARG_PARAM2)) {
            	namae = getArguments().getString(ARG_PARAM2);
            }
        }
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The null checks cover a surname missing from the arguments, and the values go under the
		// same keys the arguments use.
		if (myojiKanji != null) {
            outState.putString(ARG_PARAM1, myojiKanji);
        }
		if (namae != null) {
            outState.putString(ARG_PARAM2, namae);
        }
        super.onSaveInstanceState(outState);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.setHasOptionsMenu(true);

		// Only the two surname-based labels are set here. The four fortune-button labels wait for
		// the Handler, because run() may replace the names with the server's values.
		View view = inflater.inflate(R.layout.fullname_search_result, container, false);

		 // ボタンのclickイベント処理
		view.findViewById(R.id.searchResultButton).setOnClickListener(searchResultButtonListener);
		view.findViewById(R.id.myojiCelebrityButton).setOnClickListener(myojiCelebrityButtonListener);
		view.findViewById(R.id.myojiOmikujiMenButton).setOnClickListener(myojiOmikujiMenButtonListener);
		view.findViewById(R.id.myojiOmikujiWomenButton).setOnClickListener(myojiOmikujiWomenButtonListener);
		view.findViewById(R.id.todaysFortuneButton).setOnClickListener(todaysFortuneButtonListener);
		view.findViewById(R.id.namaeOmikujiMenButton).setOnClickListener(namaeOmikujiMenButtonListener);
		view.findViewById(R.id.namaeOmikujiWomenButton).setOnClickListener(namaeOmikujiWomenButtonListener);
		view.findViewById(R.id.myojiNamaeAccessRankingButton).setOnClickListener(myojiNamaeAccessRankingButtonListener);
	    view.findViewById(R.id.myojiNamaeAccessRankingHalfYearButton).setOnClickListener(myojiNamaeAccessRankingHalfYearButtonListener);
		view.findViewById(R.id.myojiNamaeRankingButton).setOnClickListener(myojiNamaeRankingButtonListener);
		view.findViewById(R.id.namaeYuraiButton).setOnClickListener(namaeYuraiButtonListener);
		view.findViewById(R.id.namaeAndroidButton).setOnClickListener(namaeAndroidButtonListener);

		// ボタンのテロップ
	    ((Button) view.findViewById(R.id.searchResultButton)).setText(myojiKanji + "さんの詳細");
	    ((Button) view.findViewById(R.id.myojiCelebrityButton)).setText(myojiKanji + "さん有名人一覧");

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
			// Returns early when the fragment is not attached, since the analytics call, the
			// dialog and the worker's getText calls all need the hosting activity.
			if (!isAdded()) {
				return;
			}

			FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
			// Logs this screen using the class's simple name as both the screen name and the class
			// override.
			mFirebaseAnalytics.setCurrentScreen(getActivity(), this.getClass().getSimpleName(), this.getClass().getSimpleName());

	        progressDialog = new ProgressDialog(getActivity());
			progressDialog.setTitle("通信中");
			progressDialog.setMessage("データ取得中・・・");
			progressDialog.setIndeterminate(false);
	        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// The user can cancel with Back but not by touching outside the dialog. Cancelling
			// only hides the spinner; the worker thread keeps running.
			progressDialog.setCancelable(true);
	        progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();

	        // A new thread starts on every onStart, so returning to this fragment fetches the
	        // result again behind a fresh spinner.
	        Thread th = new Thread(this);
	        th.start();

	    } catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		try {
			// getActionBar() can return null for an activity without a framework action bar. The
			// resulting exception is caught and printed, leaving the title unchanged.
			getActivity().getActionBar().setTitle("同姓同名検索結果");

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Raw body from doGet, kept as a field; a null, empty or "fail" value sends run() down the
	 * external-site path.
	 */
	String responseText;

	@Override
	public void run() {
		// Runs on the worker thread and blocks until the app server answers or fails. doGet
		// returns null on any error or non-200 status.
		responseText = doGet(myojiKanji, namae);

		// Null, an empty body and the literal "fail" all mean the server had no answer, so the
		// count is looked up on an external site instead.
		if (responseText == null || responseText.length() == 0 || responseText.equals("fail")) {
			// 外部サイトから人数を取得する
			HttpClient client = new DefaultHttpClient();
			try {
		        HttpPost post = new HttpPost("https://www2.nipponsoft.co.jp/bldoko/index.asp");

		        List<BasicNameValuePair> param = new ArrayList<BasicNameValuePair>();
		        param.add(new BasicNameValuePair("surname", myojiKanji));
		        param.add(new BasicNameValuePair("firstname", namae));
		        param.add(new BasicNameValuePair("tdfkn", "0"));
		        param.add(new BasicNameValuePair("search", "bunpu"));
		        param.add(new BasicNameValuePair("submit_bunpu", "表示"));

		        try {
		            // Both the form body and the reply are in Shift_JIS ("SJIS").
		            HttpEntity entity = new UrlEncodedFormEntity(param, "SJIS");
		            post.setEntity(entity);
		        } catch (UnsupportedEncodingException e1) {
		            e1.printStackTrace();
		        }

		        HttpResponse res = client.execute(post);
		        String resBody = EntityUtils.toString(res.getEntity(),"SJIS");
		        Document doc = Jsoup.parse(resBody);

				// A number is read only when the page has exactly three centered table cells and
				// the middle one is numeric. Any other layout leaves rankTempInt at 0, and the
				// count then shows "0人".
				Elements elements = doc.select("td[align=center]");
				List<String> reteview = new ArrayList<String>();
				int rankTempInt = 0;
				if (elements.size() != 0) {
					for (Element element : elements) {
						reteview.add(element.text());
					}
					if (reteview.size() == 3) {
						if(StringUtil.isNumber(reteview.get(1))) {
							rankTempInt = Integer.parseInt(reteview.get(1));
						}
					}
				}

				// This path never yields a rank, so rank is always shown as "−" here.
				rank = "−";
				if (rankTempInt == 0) {
					count = "0人";
				} else {
					// Worked example for 1000: 1000*4906/2338 is 2098 in integer math, and
					// 2098*2.67/2 is 2800.83. That has 4 digits, so it is rounded to two
					// significant digits: round(28.0083)*100 = 2800, shown as "およそ2,800人". Below
					// 1000 only one significant digit is kept, so 100 gives 279.015 and then 300.
					int proximity = rankTempInt * 4906 / 2338;
					double countDouble = proximity * 2.67 / 2;
					int countDigit = Integer.toString((int) countDouble).length();
					if (countDigit < 4) {
						countDouble = Math.round(countDouble / Math.pow(10, (countDigit - 1))) * Math.pow(10, (countDigit - 1));
					} else {
						countDouble = Math.round(countDouble / Math.pow(10, (countDigit - 2))) * Math.pow(10, (countDigit - 2));
					}
					count = "およそ" + NumberFormat.getNumberInstance().format((int) countDouble) + "人";
					// Only non-zero scraped values are sent back, as the unscaled integer in the
					// "count" parameter; the reply is ignored.
					doUpload(myojiKanji, namae, Integer.toString(rankTempInt));
				}

			} catch (Exception e) {
			} finally {
				// Any exception above is caught without output, and rank and count keep whatever
				// they held at that point. The finally block still shuts down the client's
				// connections.
				client.getConnectionManager().shutdown();
			}
		} else {
			// The default-locale number format adds grouping separators, for example 1234 becomes
			// "1,234" in an English or Japanese locale.
			NumberFormat nfmt = NumberFormat.getNumberInstance();
			// parseJSON may return a partial or empty map, so each key is null-checked before use.
			// A missing key falls back to the current name or to the zero display.
			Map<String, String> map = parseJSON(responseText);
			// The server's spelling of each name replaces the requested one when present, so the
			// labels show what the server matched.
			myojiKanji = map.get("myojiKanji") != null ? map.get("myojiKanji") : myojiKanji;
			namae = map.get("namae") != null ? map.get("namae") : namae;
			if (map.get("rank") == null || map.get("rank").equals("0")) {
				rank = "−";
			} else {
				// For example, a rank of "1234" becomes "1,234位", while "0" or a missing rank
				// shows "−".
				rank = nfmt.format(Integer.parseInt(map.get("rank"))) + "位";
			}
			if (map.get("count") == null || map.get("count").equals("0")) {
				count = "0人";
			} else {
				// The server's count goes through the same scaling and rounding as the scraped
				// value in the external-site branch.
				int proximity = Integer.parseInt(map.get("count")) * 4906 / 2338;
				double countDouble = proximity * 2.67 / 2;
				int countDigit = Integer.toString((int) countDouble).length();
				if (countDigit < 4) {
					countDouble = Math.round(countDouble / Math.pow(10, (countDigit - 1))) * Math.pow(10, (countDigit - 1));
				} else {
					countDouble = Math.round(countDouble / Math.pow(10, (countDigit - 2))) * Math.pow(10, (countDigit - 2));
				}
				count = "およそ" + nfmt.format((int) countDouble) + "人";
			}
		}

    	// The message makes the Handler apply the fields on its own looper's thread, because the
    	// views are not touched from this worker.
    	handler.sendEmptyMessage(0);

	}

    /**
     * Sends both names as UTF-8 query parameters with a ClientName header. Returns the response
     * body as UTF-8 text, or null when the request throws or the status isn't 200, and shuts the
     * client down in every case.
     */
    public String doGet(String myojiKanji, String namae) {
		String url = "https://" + getText(R.string.serverUrl) + "/mapp/fullNameSearchResultJSON.htm?";
		String text = null;
		DefaultHttpClient client = new DefaultHttpClient();

		try {
			ArrayList<BasicNameValuePair> postParams = new ArrayList<BasicNameValuePair>();
			postParams.add(new BasicNameValuePair("myojiKanji", myojiKanji));
			postParams.add(new BasicNameValuePair("namae", namae));
			String query = URLEncodedUtils.format(postParams, "UTF-8");

		    HttpGet request = new HttpGet(url + query);
		    request.setHeader("ClientName", "myojiAndroid");

		    HttpResponse response = client.execute(request);

		    if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
	        	// A non-200 status is turned into an exception so it ends in the same null result
	        	// as a network error.
	        	throw new Exception("");
	        }

		    // テキスト形式でレスポンス本文を取得
		    text = EntityUtils.toString(response.getEntity(), "UTF-8");

		} catch (Exception e) {
			text = null;
		} finally {
			client.getConnectionManager().shutdown();
		}

    	return text;
	}

    /**
     * Reports a scraped value to the server as the myojiKanji, namae and count query parameters.
     * Unlike doGet it sets a 10 s connect timeout and a 20 s read timeout. It returns the body or
     * null, and run() ignores the result.
     */
    public String doUpload(String myojiKanji, String namae, String proximity) {
		String url = "https://" + getText(R.string.serverUrl) + "/mapp/fullNameUpload.htm?";
		String text = null;
		DefaultHttpClient client = null;

		try {
			ArrayList<BasicNameValuePair> postParams = new ArrayList<BasicNameValuePair>();
			postParams.add(new BasicNameValuePair("myojiKanji", myojiKanji));
			postParams.add(new BasicNameValuePair("namae", namae));
			postParams.add(new BasicNameValuePair("count", proximity));
			String query = URLEncodedUtils.format(postParams, "UTF-8");

			HttpGet request = new HttpGet(url + query);
			request.setHeader("ClientName", "myojiAndroid");

			HttpParams params = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(params, 10000); // タイムアウト10秒
			HttpConnectionParams.setSoTimeout(params, 20000); // ソケットタイムアウト20秒
			// The client is created inside try, so the finally null-check also covers a failure
			// before this line.
			client = new DefaultHttpClient(params);
			HttpResponse response = client.execute(request);

			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
		        	throw new Exception("");
		    }

			text = EntityUtils.toString(response.getEntity(), "UTF-8");

		} catch (Exception e) {
			text = null;
		} finally {
			if (client != null) {
				client.getConnectionManager().shutdown();
			}
		}

		return text;
	}

    /**
     * Copies four upper-case JSON keys into lower-case map keys, in the order COUNT, RANK,
     * MYOJIKANJI, NAMAE. json.get throws on the first missing key, so the map keeps only the
     * entries put before it, and an unparsable string yields an empty map. Values are stringified,
     * so a numeric 0 becomes "0".
     */
    public Map<String, String> parseJSON(String str) {
    	Map<String, String> map = new HashMap<String, String>();
        try {
	        JSONObject json = new JSONObject(str);
	        map.put("count", json.get("COUNT").toString());
	        map.put("rank", json.get("RANK").toString());
	        map.put("myojiKanji", json.get("MYOJIKANJI").toString());
	        map.put("namae", json.get("NAMAE").toString());
        } catch (JSONException e) {
        }
        return map;
    }

    /**
     * The no-argument constructor binds this Handler to the looper of the thread that constructs
     * the fragment. handleMessage runs there and reads the fields the worker wrote just before
     * sendEmptyMessage.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	// getView() is null once the fragment's view is gone. The exception that follows is
        	// caught, so the finally block still dismisses the spinner.
        	try {
	        	// レイアウトを取得
	    	 	((TextView) getView().findViewById(R.id.myojiNamaeText)).setText(myojiKanji + " " + namae + "さん 同姓同名は…");
	    	 	((TextView) getView().findViewById(R.id.rankText)).setText(rank);
	    	 	((TextView) getView().findViewById(R.id.countText)).setText(count);
			    ((Button) getView().findViewById(R.id.myojiOmikujiMenButton)).setText(myojiKanji + "さんの運勢(男性)");
			    ((Button) getView().findViewById(R.id.myojiOmikujiWomenButton)).setText(myojiKanji + "さんの運勢(女性)");
			    ((Button) getView().findViewById(R.id.namaeOmikujiMenButton)).setText(namae + "さんの運勢(男性)");
			    ((Button) getView().findViewById(R.id.namaeOmikujiWomenButton)).setText(namae + "さんの運勢(女性)");
	    	 	// The web view loads a server page for the URL-encoded names with JavaScript
	    	 	// enabled. If encoding fails, the parameters are sent empty.
	    	 	WebView wv = (WebView) getView().findViewById(R.id.snsWebView);

			    String myojiKanjiEnc = "";
			    String namaeEnc = "";
				try {
					myojiKanjiEnc = URLEncoder.encode(myojiKanji, "UTF-8");
					namaeEnc = URLEncoder.encode(namae, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
	    	 	wv.getSettings().setJavaScriptEnabled(true);
	    	 	wv.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
	    	 	wv.getSettings().setLoadWithOverviewMode(true);
	    	 	wv.loadUrl("https://" + getText(R.string.serverUrl) + "/mapp/fullNameSearchResultSns.htm?myojiKanji=" + myojiKanjiEnc + "&namae=" + namaeEnc);

		 	} catch (Exception e) {
		 		e.printStackTrace();
			} finally {
				try {
	    	 		// isShowing is checked because the user may already have cancelled the dialog
	    	 		// with Back.
	    	 		if(progressDialog != null && progressDialog.isShowing()){
	    	 			progressDialog.dismiss();
	    	 		}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
        }
    };

    // WebViewClient
    private class CustomBrowserClient extends WebViewClient {
    	/**
    	 * Keeps every link inside the same WebView by loading it there and returning true, so the
    	 * system does not handle it.
    	 */
    	@Override
    	public boolean shouldOverrideUrlLoading(WebView view, String url) {
    		// 画面遷移
    		view.loadUrl(url);
    		return true;
    	}
    }

    // 検索結果
    View.OnClickListener searchResultButtonListener = new View.OnClickListener() {
    	@Override
    	public void onClick(View v) {
    		// Opens the detail screen for the current surname, which may be the server-corrected
    		// one. Adding the swap to the back stack lets Back return here.
    		FragmentManager fragmentManager = getFragmentManager();
			FragmentTransaction transaction = fragmentManager.beginTransaction();

			Bundle args = new Bundle();
            args.putString("myojiKanji", myojiKanji);

			// コンテントフラグメントを生成し、画面遷移
			SearchResultFragment contentFragment = new SearchResultFragment();
			contentFragment.setArguments(args);
			transaction.replace(R.id.fragment, contentFragment, "SearchResultFragment");
			transaction.addToBackStack(null);
			transaction.commit();
		}
	};

    // 苗字有名人一覧画面
    View.OnClickListener myojiCelebrityButtonListener = new View.OnClickListener() {
    	@Override
    	public void onClick(View v) {
    		// Follows the same replace-and-back-stack pattern as the detail button, passing only
    		// the surname.
    		FragmentManager fragmentManager = getFragmentManager();
			FragmentTransaction transaction = fragmentManager.beginTransaction();

			Bundle args = new Bundle();
            args.putString("myojiKanji", myojiKanji);

			// コンテントフラグメントを生成し、画面遷移
            MyojiCelebrityFragment contentFragment = new MyojiCelebrityFragment();
			contentFragment.setArguments(args);
			transaction.replace(R.id.fragment, contentFragment, "MyojiCelebrityFragment");
			transaction.addToBackStack(null);
			transaction.commit();
		}
	};

    // トップアクセスランキング画面
    View.OnClickListener myojiNamaeAccessRankingButtonListener = new View.OnClickListener() {
    	@Override
    	public void onClick(View v) {
            // The ranking screens take no arguments; each replaces the R.id.fragment container and
            // can be popped with Back.
            FragmentManager fragmentManager = getFragmentManager();
	   	    FragmentTransaction transaction = fragmentManager.beginTransaction();

	   	    // コンテントフラグメントを生成し、画面遷移
	   	    MyojiNamaeAccessRankingFragment contentFragment = new MyojiNamaeAccessRankingFragment();
	   	    transaction.replace(R.id.fragment, contentFragment, "MyojiNamaeAccessRankingFragment");
	   	    transaction.addToBackStack(null);
	   	    transaction.commit();
		}
	};

    // 半年間のアクセスランキング画面
    View.OnClickListener myojiNamaeAccessRankingHalfYearButtonListener = new View.OnClickListener() {
    	@Override
    	public void onClick(View v) {
            FragmentManager fragmentManager = getFragmentManager();
	   	    FragmentTransaction transaction = fragmentManager.beginTransaction();

	   	    // コンテントフラグメントを生成し、画面遷移
	   	    MyojiNamaeAccessRankingHalfYearFragment contentFragment = new MyojiNamaeAccessRankingHalfYearFragment();
	   	    transaction.replace(R.id.fragment, contentFragment, "MyojiNamaeAccessRankingHalfYearFragment");
	   	    transaction.addToBackStack(null);
	   	    transaction.commit();
		}
	};

    // 人気苗字名前ランキング画面
    View.OnClickListener myojiNamaeRankingButtonListener = new View.OnClickListener() {
    	@Override
    	public void onClick(View v) {
            FragmentManager fragmentManager = getFragmentManager();
	   	    FragmentTransaction transaction = fragmentManager.beginTransaction();

	   	    // コンテントフラグメントを生成し、画面遷移
	   	    MyojiNamaeRankingFragment contentFragment = new MyojiNamaeRankingFragment();
	   	    transaction.replace(R.id.fragment, contentFragment, "MyojiNamaeRankingFragment");
	   	    transaction.addToBackStack(null);
	   	    transaction.commit();
		}
	};

    // 苗字おみくじ
    View.OnClickListener myojiOmikujiMenButtonListener = new View.OnClickListener() {
    	@Override
    	public void onClick(View v) {
    		// getApplicationInfo throws NameNotFoundException when the target package isn't
    		// installed, which leads to the store prompt instead of a launch. This button sends
    		// sex "0", and the women's button sends "1".
    		PackageManager pm = getActivity().getPackageManager();
    		try {
    		    pm.getApplicationInfo("net.obdefen.myojiOmikuji", 0);
            	Intent intent = new Intent();
            	intent.setClassName("net.obdefen.myojiOmikuji", "net.obdefen.myojiOmikuji.LotteryActivity");
            	intent.putExtra("myojiKanji", myojiKanji);
            	intent.putExtra("sex", "0");
            	// NEW_TASK together with MULTIPLE_TASK starts the other app's activity in a fresh
            	// task rather than on top of this one.
            	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        	    startActivity(intent);

    		} catch (PackageManager.NameNotFoundException e) {
    		    confirmMarketMyojiOmikuji();
    		}
    	}
    };

    View.OnClickListener myojiOmikujiWomenButtonListener = new View.OnClickListener() {
    	@Override
    	public void onClick(View v) {
    		PackageManager pm = getActivity().getPackageManager();
    		try {
    		    pm.getApplicationInfo("net.obdefen.myojiOmikuji", 0);
            	Intent intent = new Intent();
            	intent.setClassName("net.obdefen.myojiOmikuji", "net.obdefen.myojiOmikuji.LotteryActivity");
            	intent.putExtra("myojiKanji", myojiKanji);
            	intent.putExtra("sex", "1");
            	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        	    startActivity(intent);

    		} catch (PackageManager.NameNotFoundException e) {
    		    confirmMarketMyojiOmikuji();
    		}
    	}
    };

    // 名前おみくじ
    View.OnClickListener namaeOmikujiMenButtonListener = new View.OnClickListener() {
    	@Override
    	public void onClick(View v) {
    		// Uses the same install check and launch as the surname buttons, but passes namae to a
    		// different package.
    		PackageManager pm = getActivity().getPackageManager();
    		try {
    		    pm.getApplicationInfo("net.namae_yurai.namaeOmikuji", 0);
            	Intent intent = new Intent();
            	intent.setClassName("net.namae_yurai.namaeOmikuji", "net.namae_yurai.namaeOmikuji.LotteryActivity");
            	intent.putExtra("namae", namae);
            	intent.putExtra("sex", "0");
            	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        	    startActivity(intent);
    		} catch (PackageManager.NameNotFoundException e) {
    		    confirmMarketNamaeOmikuji();
    		}
    	}
    };

    View.OnClickListener namaeOmikujiWomenButtonListener = new View.OnClickListener() {
    	@Override
    	public void onClick(View v) {
    		PackageManager pm = getActivity().getPackageManager();
    		try {
    		    pm.getApplicationInfo("net.namae_yurai.namaeOmikuji", 0);
            	Intent intent = new Intent();
            	intent.setClassName("net.namae_yurai.namaeOmikuji", "net.namae_yurai.namaeOmikuji.LotteryActivity");
            	intent.putExtra("namae", namae);
            	intent.putExtra("sex", "1");
            	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        	    startActivity(intent);

    		} catch (PackageManager.NameNotFoundException e) {
    		    confirmMarketNamaeOmikuji();
    		}
    	}
    };

    // 今日の運勢
    View.OnClickListener todaysFortuneButtonListener = new View.OnClickListener() {
    	@Override
    	public void onClick(View v) {
    		// Launches a different activity in the same package as the surname buttons, with no
    		// extras.
    		PackageManager pm = getActivity().getPackageManager();
			try {
			    pm.getApplicationInfo("net.obdefen.myojiOmikuji", 0);
				Intent intent = new Intent();
				intent.setClassName("net.obdefen.myojiOmikuji", "net.obdefen.myojiOmikuji.TodaysFortuneActivity");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				startActivity(intent);

			} catch (PackageManager.NameNotFoundException e) {
			    confirmMarketMyojiOmikuji();
			}
		}
	};

    // 名前Android
    View.OnClickListener namaeAndroidButtonListener = new View.OnClickListener() {
    	@Override
    	public void onClick(View v) {
    		// Opens another app's top activity, with the same install check and store prompt.
    		PackageManager pm = getActivity().getPackageManager();
    		try {
    		    pm.getApplicationInfo("net.namae_yurai.namaeAndroid", 0);
            	Intent intent = new Intent();
            	intent.setClassName("net.namae_yurai.namaeAndroid", "net.namae_yurai.namaeAndroid.TopActivity");
            	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        	    startActivity(intent);

    		} catch (PackageManager.NameNotFoundException e) {
    		    confirmMarketNamaeAndroid();
    		}
    	}
    };

    // 名前サイトへ遷移
    View.OnClickListener namaeYuraiButtonListener = new View.OnClickListener() {
    	@Override
    	public void onClick(View v) {
    		// Opens the address in whatever app handles ACTION_VIEW for it.
    		Uri uri = Uri.parse("https://name-origin.example/sp/");
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			startActivity(intent);
		}
	};

	/**
	 * Callback type for mListener, which onDetach clears.
	 */
	public interface OnFragmentInteractionListener {
		public void onFragmentInteraction(Uri uri);
		}

	/**
	 * Asks before leaving the app: Yes opens the store listing through a market: URI, and No has a
	 * null listener, so it only dismisses the dialog. The two methods below follow the same shape
	 * for other packages.
	 */
	private void confirmMarketMyojiOmikuji() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.myoji_omikuji_not_installed);
		builder.setMessage(R.string.myoji_omikuji_confirm_goto_market);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Uri uri = Uri.parse("market://details?id=net.obdefen.myojiOmikuji");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
		    }
		});
		builder.setNegativeButton(R.string.no, null);
		builder.create().show();
	}

	private void confirmMarketNamaeOmikuji() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.namae_omikuji_not_installed);
		builder.setMessage(R.string.namae_omikuji_confirm_goto_market);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Uri uri = Uri.parse("market://details?id=net.namae_yurai.namaeOmikuji");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
		    }
		});
		builder.setNegativeButton(R.string.no, null);
		builder.create().show();
	}

	private void confirmMarketNamaeAndroid() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.namae_android_not_installed);
		builder.setMessage(R.string.namae_android_confirm_goto_market);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Uri uri = Uri.parse("market://details?id=net.namae_yurai.namaeAndroid");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
		    }
		});
		builder.setNegativeButton(R.string.no, null);
		builder.create().show();
	}

}
