/*
 * Downloads a daily celebrity access ranking as JSON on a background thread, shows it in a list,
 * and offers a menu of actions for each row. onStart shows a progress dialog and starts a thread
 * that runs run(), which stores the response in str and signals handler; handler parses it into
 * row maps, binds them to the ListView and installs the row click listener. A row click copies
 * that row's surname, name, id and official URLs into the fragment's fields, which
 * ListDialogListener and EditListener then read, so a row must be tapped before those dialogs act.
 * Editing actions are gated on a stored email and hashed password in SharedPreferences, and
 * non-premium users get an interstitial ad loaded in onCreate and shown a second after the list
 * arrives.
 */
package net.obdefen.myojiAndroid;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.firebase.analytics.FirebaseAnalytics;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.params.BasicHttpParams;
import cz.msebera.android.httpclient.params.HttpConnectionParams;
import cz.msebera.android.httpclient.params.HttpParams;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obdefen.util.network.NetworkUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements Runnable so the fragment itself is the body of the worker thread started in onStart.
 */
public class CelebrityAccessDailyFragment extends Fragment implements Runnable {


    /**
     * Fields of the most recently tapped row, overwritten by the row click listener in handler and
     * read by the menu and edit listeners; they start empty so length checks work before any tap.
     */
    String myojiKanji = "";
    String name = "";
    String genre = "";
    String month = "";
    String day = "";
    String twitterUrl = "";
    String facebookUrl = "";
    String siteUrl = "";
    String celebrityId = "";
    int loginUserId = 0;

    private final String RESULT_FAIL = "0";
    private final String RESULT_SUCCESS = "1";

	/**
	 * Raw ranking response written by run() on the worker thread and read by handler after the
	 * message is posted; null means the request failed.
	 */
	String str;

    /**
     * Loaded ad waiting to be shown, or null when none has loaded yet or the last one was
     * dismissed.
     */
    private InterstitialAd interstitial;

	ListView listView;
	private SimpleAdapter adapter;

    /**
     * FROM and TO pair up by index, so the map key "name" fills R.id.col1 and "celebrityId" fills
     * R.id.col4; the row click listener relies on col1 and col4 to read those values back from the
     * tapped view.
     */
    private static final String[] FROM = { "name" , "birth" , "genre" , "celebrityId" , "comment" , "rank"};
    private static final int[] TO = { R.id.col1 , R.id.col2 , R.id.col3 , R.id.col4 , R.id.col5 , R.id.col6 };

    /**
     * Cleared in onDetach so the fragment holds no reference to a detached host.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Created in onStart and dismissed by handler once the response has been processed.
     */
    private ProgressDialog progressDialog;

	public CelebrityAccessDailyFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getArguments() != null) {
		}

        // Only users whose application-level isPremium flag equals "1" skip ad loading; any other
        // value, including "0", loads an interstitial.
        if (!((MyojiAndroidApplication)getActivity().getApplication()).isPremium.equals("1")) {
            loadInterstitial();
        }

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		// アクションバーにメニューを表示する
		setHasOptionsMenu(true);

        // The false argument leaves attaching the view to container to the fragment framework.
        View v =  inflater.inflate(R.layout.celebrity_access_daily, container, false);

        listView = (ListView)v.findViewById(R.id.list);

        // 有名人情報新規追加ボタン
        Button celebrityEditButton = (Button)v.findViewById(R.id.celebrityEditButton);
        // Adding a new celebrity requires login; the listener checks stored credentials before
        // opening the edit screen in new-data mode.
        celebrityEditButton.setOnClickListener(celebrityEditButtonListener);
        View mnkButton = v.findViewById(R.id.mnkButton);
        // Opens a fixed news page in an external app via an ACTION_VIEW intent rather than inside
        // this fragment.
        mnkButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // インテントのインスタンス生成
                Uri uri = Uri.parse("https://news.example/genre.htm?genreId=1");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

        return v;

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
            // Returns early when the fragment is not attached, since getActivity would yield no
            // activity for the analytics call or the dialog.
            if (!isAdded()) {
                return;
            }
            // Send screen view hit
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
            mFirebaseAnalytics.setCurrentScreen(getActivity(), this.getClass().getSimpleName(), this.getClass().getSimpleName());

            // A new dialog is created on each start, so returning to this screen shows the spinner
            // and refetches the ranking every time.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle("通信中");
            progressDialog.setMessage("データ取得中・・・");
            progressDialog.setIndeterminate(false);
            // プログレスをくるくるタイプにする。
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // キャンセルを可能にする（プログレスダイアログの外側をタッチしてもキャンセルされないようにする）
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            // プログレスダイアログを表示
            progressDialog.show();

            // データ取得で時間がかかる可能性があるので、非同期処理で実施する。
            Thread thread = new Thread(this);
            // The network call in run() must not block the main thread; its result comes back
            // through handler, which also closes this dialog.
            thread.start();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Any failure here, such as the activity having no framework action bar, is only printed
		// and the title stays unchanged.
		try{
			//タイトルを設定
			getActivity().getActionBar().setTitle("有名人日別アクセスランキング");
		}catch(Exception ex){
			ex.printStackTrace();
		}

	}

	// 一覧項目タップ時のメニュー選択処理
	public class ListDialogListener implements DialogInterface.OnClickListener {

		/**
		 * which is the index of the tapped entry in the datas array built in the row click
		 * listener, so cases 0 to 8 follow that array's order.
		 */
		public void onClick(DialogInterface dialog, int which) {

            // ログイン情報を取得
            SharedPreferences pref = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
            // Empty strings mean not logged in; both values must be non-empty for the edit paths
            // below to open the editor.
            String email = pref.getString(getText(R.string.email).toString(), "");
            String hashedPassword = pref.getString(getText(R.string.hashedPassword).toString(), "");

            // 有名人アクセスカウントを実施する。
            new AsyncTask<Void, Void, Void>() {
                // 非同期処理を開始する前に呼ばれる
                @Override
                protected void onPreExecute() {
                }

                // 非同期処理
                @Override
                protected Void  doInBackground(Void... params) {
                    // Every menu choice first records an access for the selected celebrity on a
                    // pool thread, independent of the navigation below; any failure is swallowed
                    // so the chosen action still runs.
                    try{
                        doMyojiCelebrityAccessCount(celebrityId);
                    }catch(Exception ex){
                    }

                    return null;
                }

                // 非同期処理が終わった後に呼ばれる
                @Override
                protected void onPostExecute(Void v) {

                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

			// One transaction is begun for all cases but only committed by cases that replace the
			// fragment.
			FragmentManager fragmentManager = getFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			Bundle args = null;
            switch (which) {
                // Opens the surname origin search result for the tapped row's surname, adding it
                // to the back stack so Back returns to the ranking.
                case 0:
                    // 名字の由来
                    Bundle bundleMyoji = new Bundle();
                    bundleMyoji.putString("myojiKanji", myojiKanji);
                    SearchResultFragment searchResultFragment = new SearchResultFragment();
                    searchResultFragment.setArguments(bundleMyoji);
                    fragmentTransaction.replace(R.id.fragment, searchResultFragment, "SearchResultFragment");
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                    break;

                // Opens the editor for the existing celebrity (flgNewData "0" with its id) when
                // logged in; otherwise offers login or registration through NoLoginListener.
                case 1:
                    // 有名人編集
                    if (email.length() != 0 && hashedPassword.length() != 0) {
                        args = new Bundle();
                        args.putString("celebrityId", celebrityId);
                        args.putString("flgNewData", "0");

                        MyojiCelebrityEditFragment myojiCelebrityEditFragment = new MyojiCelebrityEditFragment();
                        myojiCelebrityEditFragment.setArguments(args);

                        fragmentTransaction.replace(R.id.fragment, myojiCelebrityEditFragment);
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commit();
                    } else {
                        new AlertDialog.Builder(getActivity())
                                .setTitle("編集")
                                .setMessage("「有名人情報の編集」機能を使用するには、" + "名字由来netの基本情報設定が必要です。\n" +
                                        "登録済みの方は「ログイン画面へ」からログインをお願いします。未登録の方は「新規登録」から登録をお願いします。")
                                .setPositiveButton("ログイン画面へ", new CelebrityAccessDailyFragment.NoLoginListener())
                                .setNeutralButton("新規登録", new CelebrityAccessDailyFragment.NoLoginListener())
                                .setNegativeButton("キャンセル", null)
                                .show();//登録へボタンでダイアログ表示
                    }
                    break;

                case 2:
                    // X(twitter)でつぶやく
                    try {
                        // The inner encode makes the surname safe inside the shared link; the
                        // outer UTF-8 encode makes the whole message, link included, safe as the
                        // tweet intent's text parameter.
                        String text = URLEncoder.encode("【名字由来net】"
                                + myojiKanji
                                + name
                                + "さんの有名人情報はこちら https://names.example/searchResult.htm?myojiKanji="
                                + URLEncoder.encode(myojiKanji)
                                + " #名字由来 #ニュース #芸能", "UTF-8");

                        Intent intentTwitter = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/intent/tweet?text=" + text));
                        startActivity(intentTwitter);
                    } catch (UnsupportedEncodingException e) {
                        // 処理なし
                        e.printStackTrace();
                    }
                    break;

                case 3:
                    // Facebookでいいね!
                    try {
                        // The sharer page receives the search result link for the tapped surname
                        // as its u parameter.
                        Intent intentFacebook = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/share.php?u=https://names.example/searchResult.htm?myojiKanji=" + myojiKanji));
                        startActivity(intentFacebook);

                    } catch (Exception ex) {
                        // 処理なし
                        ex.printStackTrace();
                    }
                    break;

                case 4:
                    // LINEで送る
                    PackageManager manager = getActivity().getPackageManager();
                    try {
                        // Used only as an installed check: it throws NameNotFoundException when
                        // the LINE package is absent, which jumps to the alert below.
                        manager.getApplicationInfo("jp.naver.line.android", 0);
                        String text = URLEncoder.encode(myojiKanji + name + "さんの名字の由来はこちらhttps://names.example/searchResult.htm?myojiKanji=" + myojiKanji, "UTF-8");
                        Intent intentLine = new Intent();
                        intentLine.setAction(Intent.ACTION_VIEW);
                        intentLine.setData(Uri.parse("line://msg/text/" + text));
                        startActivity(intentLine);
                    } catch (UnsupportedEncodingException e) {
                        // 処理なし
                        e.printStackTrace();
                    } catch (PackageManager.NameNotFoundException e) {
                        new AlertDialog.Builder(getActivity())
                                .setTitle("")
                                .setMessage("LINEがインストールされていません")
                                .setPositiveButton("OK", null)
                                .show();

                    }
                    break;

                case 5:
                    // 有名人詳細情報
                    try {
                        // Surname and given name are joined with no space, e.g. 山田 and 太郎 give the
                        // article title 山田太郎.
                        String text = URLEncoder.encode(myojiKanji + name, "UTF-8");
                        Intent intentWikipedia = new Intent(Intent.ACTION_VIEW, Uri.parse("https://ja.wikipedia.org/wiki/" + text));
                        startActivity(intentWikipedia);
                    } catch (UnsupportedEncodingException e) {
                        // 処理なし
                        e.printStackTrace();
                    }
                    break;

                // Three outcomes: no URL and not logged in prompts login or registration; no URL
                // but logged in offers to edit; a stored URL opens the profile whatever the login
                // state.
                case 6:
                    // 公式X(twitter)
                    if ((email.length()==0 || hashedPassword.length()==0) && twitterUrl.length() == 0){
                        new AlertDialog.Builder(getActivity())
                                .setTitle("有名人公式X(twitter)")
                                .setMessage("まだ有名人公式X(twitter)アカウントが登録されていません。" +
                                        "名字由来netに無料会員すると、公式X(witter)情報を編集できるようになります。\n" +
                                        "登録済みの方は「ログイン画面へ」からログインをお願いします。未登録の方は「新規登録」から登録をお願いします。")
                                .setPositiveButton("ログイン画面へ", new CelebrityAccessDailyFragment.NoLoginListener())
                                .setNeutralButton("新規登録", new CelebrityAccessDailyFragment.NoLoginListener())
                                .setNegativeButton("キャンセル", null)
                                .show();//登録へボタンでダイアログ表示

                    } else {
                        if (twitterUrl.length() == 0) {
                            new AlertDialog.Builder(getActivity())
                                    .setTitle("有名人公式X(twitter)")
                                    .setMessage("まだ有名人公式X(twitter)アカウントが登録されていません。" +
                                            "公式X(twitter)情報を編集しますか？")
                                    .setPositiveButton("編集する", new EditListener())
                                    .setNegativeButton("キャンセル", null)
                                    .show();//公式情報編集ボタンでダイアログ表示
                        } else {
                            // twitterUrl is treated as an account handle appended to the site
                            // root, not as a full URL.
                            Intent intentTwitter = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/" + twitterUrl));
                            startActivity(intentTwitter);
                        }
                    }
                    break;

                case 7:
                    // Same three-way choice as the X case, using facebookUrl as a page path under
                    // the site root.
                    if ((email.length() == 0 || hashedPassword.length() == 0) && facebookUrl.length() == 0) {
                        new AlertDialog.Builder(getActivity())
                                .setTitle("有名人公式Facebook")
                                .setMessage("まだ有名人公式Facebookアカウントが登録されていません。" +
                                        "名字由来netに無料会員すると、公式Facebook情報を編集できるようになります。\n" +
                                        "登録済みの方は「ログイン画面へ」からログインをお願いします。未登録の方は「新規登録」から登録をお願いします。")
                                .setPositiveButton("ログイン画面へ", new CelebrityAccessDailyFragment.NoLoginListener())
                                .setNeutralButton("新規登録", new CelebrityAccessDailyFragment.NoLoginListener())
                                .setNegativeButton("キャンセル", null)
                                .show();//登録へボタンでダイアログ表示
                    } else {
                        if (facebookUrl.length() == 0) {
                            new AlertDialog.Builder(getActivity())
                                    .setTitle("有名人公式Facebook")
                                    .setMessage("まだ有名人公式Facebookアカウントが登録されていません。" +
                                            "公式Facebook情報を編集しますか？")
                                    .setPositiveButton("編集する", new EditListener())
                                    .setNegativeButton("キャンセル", null)
                                    .show();//公式情報編集ボタンでダイアログ表示
                        } else {

                            Intent intentFacebook = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/" + facebookUrl));
                            startActivity(intentFacebook);
                        }
                    }
                    break;

                case 8:
                    // Same three-way choice again, for the official site.
                    if ((email.length() == 0 || hashedPassword.length() == 0) && siteUrl.length() == 0) {
                        new AlertDialog.Builder(getActivity())
                                .setTitle("有名人公式サイト")
                                .setMessage("まだ有名人公式サイトが登録されていません。" +
                                        "名字由来netに無料会員すると、公式サイト情報を編集できるようになります。\n" +
                                        "登録済みの方は「ログイン画面へ」からログインをお願いします。未登録の方は「新規登録」から登録をお願いします。")
                                .setPositiveButton("ログイン画面へ", new CelebrityAccessDailyFragment.NoLoginListener())
                                .setNeutralButton("新規登録", new CelebrityAccessDailyFragment.NoLoginListener())
                                .setNegativeButton("キャンセル", null)
                                .show();//登録へボタンでダイアログ表示
                    } else {
                        if (siteUrl.length() == 0) {
                            new AlertDialog.Builder(getActivity())
                                    .setTitle("有名人公式サイト")
                                    .setMessage("まだ有名人公式サイトが登録されていません。" +
                                            "公式サイト情報を編集しますか？")
                                    .setPositiveButton("編集する", new EditListener())
                                    .setNegativeButton("キャンセル", null)
                                    .show();//公式情報編集ボタンでダイアログ表示
                        } else {

                            Intent intentSite = new Intent(Intent.ACTION_VIEW, Uri.parse("https://" + siteUrl));
                            startActivity(intentSite);
                        }
                    }
                    break;
			}
		}
	}

	/* (非 Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		// ランキングデータ取得
		str = doGet();
		// str is assigned before the message is sent, so handler sees the final value; message 0
		// carries no data of its own.
		handler.sendEmptyMessage(0);
	}

	/**
     * 有名人日別アクセスランキングのJSONを取得する。
     * 取得に失敗した場合はnullを返す。
     */
	public String doGet(){
		// Stays null on any failure, which handler reports as a retrieval error.
		String result = null;
		DefaultHttpClient httpClient = null;

		try {
            // The host comes from the serverUrl string resource; this request always uses https.
            String url = "https://" + getText(R.string.serverUrl) + "/mapp/celebrityAccessDailyJSON.htm";
			HttpGet httpGet = new HttpGet(url);
			httpGet.setHeader("ClientName", "myojiAndroid");

            // タイムアウト設定
            HttpParams params = new BasicHttpParams();

            // Allows 10 seconds to connect and 20 seconds between received data before the call
            // throws and the result stays null.
            HttpConnectionParams.setConnectionTimeout(params, 10000); //接続のタイムアウト
            HttpConnectionParams.setSoTimeout(params, 20000); //データ取得のタイムアウト

			httpClient = new DefaultHttpClient(params);
			HttpResponse response = httpClient.execute(httpGet);

			// Only HTTP 200 yields a body; the entity is decoded as UTF-8.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity entity = response.getEntity();
				result = EntityUtils.toString(entity,"UTF-8");
			} else {
				// Any other status is turned into an exception so it takes the same catch path as
				// network errors.
				throw new Exception("");
			}
		} catch (Exception ex) {
		} finally {
			// Shutting down the connection manager releases the client's connections whether or
			// not the request succeeded.
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
		}
		return result;
	}

	/**
	 * ListViewのアイテム
	 */
	public List<Map<String, String>> parseJSON(String str) {
		// Each map is one list row; the list is returned even when parsing fails, possibly empty.
		List<Map<String, String>> ret = new ArrayList<Map<String, String>>();
		JSONArray jsonArray = null;
		Map<String, String> genreNames = null;

		try {
			// JSONパース
			JSONObject json = new JSONObject(str);
			jsonArray = json.getJSONArray("list");
			// Maps two-digit genre codes from the server to display labels; a code not listed here
			// gives a null genre, leaving that column blank.
			genreNames = new HashMap<String, String>();

			// 有名人ジャンル
			genreNames.put("01" , "スポーツ選手");
			genreNames.put("02" , "芸能人");
			genreNames.put("03" , "政治家");
			genreNames.put("04" , "経営者");
			genreNames.put("05" , "音楽家");
			genreNames.put("06" , "芸術家");
			genreNames.put("07" , "文学者");
			genreNames.put("08" , "研究者");
			genreNames.put("09" , "医学");
			genreNames.put("10" , "歴史");
			genreNames.put("11" , "その他");

			// ランキング一覧
			for(int i=0; i<jsonArray.length(); i++){
				Map<String, String> item = new HashMap<String, String>();
				//ListView のフォーマットに従って設定
				item.put("name", jsonArray.getJSONObject(i).getString("myojiKanji") + " " + jsonArray.getJSONObject(i).getString("name"));

				// Each date part is added only when it is not "0", so birthYear 1980, birthMonth 0
				// and birthDay 5 give "1980年5日", and all three zero give an empty string.
				String birth = "";
				if (!jsonArray.getJSONObject(i).getString("birthYear").equals("0")) {
					birth = jsonArray.getJSONObject(i).getString("birthYear") + "年";
				}
				if (!jsonArray.getJSONObject(i).getString("birthMonth").equals("0")) {
					birth = birth + jsonArray.getJSONObject(i).getString("birthMonth") + "月";
				}
				if (!jsonArray.getJSONObject(i).getString("birthDay").equals("0")) {
					birth = birth + jsonArray.getJSONObject(i).getString("birthDay") + "日";
				}
				item.put("birth", birth);
				item.put("genre", genreNames.get(jsonArray.getJSONObject(i).getString("genre")));
				// The 【備考】 label is prepended even when the comment is empty.
				item.put("comment", "【備考】" + jsonArray.getJSONObject(i).getString("comment"));
				item.put("celebrityId", jsonArray.getJSONObject(i).getString("celebrityId"));
				// These three URL keys are not in FROM, so they are not displayed but stay in the
				// map for the row click listener.
				item.put("twitterUrl", jsonArray.getJSONObject(i).getString("twitterUrl"));
				item.put("facebookUrl", jsonArray.getJSONObject(i).getString("facebookUrl"));
				item.put("siteUrl", jsonArray.getJSONObject(i).getString("siteUrl"));
				item.put("rank", jsonArray.getJSONObject(i).getString("rank") + "位");
				ret.add(item);
			}
		} catch (Exception ex) {
			// 処理なし
		}
		// A parse error on any row stops the loop, returning only the rows added before it; a
		// malformed top-level object returns an empty list.
		return ret;
	}

	// 非同期処理結果
	private Handler handler = new Handler() {

		// Runs on the looper of the thread that constructed the fragment, normally the main
		// thread, so it may touch views; it reads str after run() has written it.
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {

            try {
                // ListViewのセットとクリック時処理の設定をまとめて実施する。
                List<Map<String, String>> accessList = null;

                // null means the request failed; an empty body or the literal "fail" means no
                // matching celebrities; anything else is parsed as the ranking.
                if (str == null) {
                    if (getActivity() != null) {
                        new AlertDialog.Builder(getActivity())
                                .setTitle("有名人検索")
                                .setMessage("データが取得できませんでした。しばらくお待ちいただき、再度お試しください。")
                                .setPositiveButton("OK", null)
                                .show();
                    }
                } else if (str.length()==0 || str.equals("fail")) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("有名人検索")
                            .setMessage("この条件の有名人は見つかりませんでした。")
                            .setPositiveButton("OK", null)
                            .show();
                } else {

                    // 有名人リスト設定
                    accessList = parseJSON(str);

                    // The application context is passed so the adapter does not hold the activity
                    // itself.
                    adapter = new SimpleAdapter(CelebrityAccessDailyFragment.this.getActivity().getApplicationContext(), accessList, R.layout.celebrity_access_list, FROM, TO);
                    listView.setAdapter(adapter);
                    // A final copy is needed so the anonymous click listener can read the row maps
                    // by position.
                    final List<Map<String, String>> finalAccessList = accessList;
                    // ListViewのクリックイベント
                    listView.setOnItemClickListener(new ListView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // 名字漢字を取得する
                            TextView textView = (TextView) view.findViewById(R.id.col1);
                            // For a col1 text of "山田 太郎", myojiKanji becomes "山田" and name becomes
                            // "太郎" once "山田 " is removed; a text with no space would make indexOf
                            // return -1 and substring throw.
                            name = textView.getText().toString();
                            myojiKanji = name.substring(0, name.indexOf(" "));
                            name = name.replace(myojiKanji + " ", "");//名字漢字をカットする
                            TextView textView2 = (TextView) view.findViewById(R.id.col4);
                            // The id is read back from col4 of the tapped view, where FROM and TO
                            // placed the celebrityId value.
                            celebrityId = textView2.getText().toString();
                            // position indexes the same list the adapter shows, so these URLs
                            // belong to the tapped row.
                            twitterUrl = finalAccessList.get(position).get("twitterUrl");
                            facebookUrl = finalAccessList.get(position).get("facebookUrl");
                            siteUrl = finalAccessList.get(position).get("siteUrl");

                            // The order of these entries fixes the which values 0 to 8 handled by
                            // ListDialogListener.
                            final CharSequence[] datas = new CharSequence[]{"名字の由来", "編集", "X(twitter)でつぶやく", "Facebookでいいね!", "LINEで送る", "有名人の詳細情報", "有名人公式twitter", "有名人公式Facebook", "有名人公式サイト"};
                            ListDialogListener listDialogListener = new CelebrityAccessDailyFragment.ListDialogListener();
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle("").setItems(datas, listDialogListener).setCancelable(true);
                            AlertDialog alertDialog = builder.create();
                            alertDialog.show();
                        }
                    });
                }

                // プログレスダイアログをクローズする。
                if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();

                // 広告
                Handler haandler = new Handler();
                // The ad is shown a second after the list is processed, and only if one has
                // finished loading by then; all three branches above reach this point.
                haandler.postDelayed(new Runnable() {
                    public void run() {
                        if (interstitial != null) {
                            showInterstitial();
                        }
                    }
                }, 1000);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
		}
	};

	/**
	 * 有名人へのアクセスカウント
	 *
	 * @param celebrityId
	 */
	public void doMyojiCelebrityAccessCount(String celebrityId) {
		// アクセスするURLとパラメータ
        final String url = getText(R.string.http).toString() + getText(R.string.serverUrl).toString() + "/mapp/myojiCelebrityAccessCount.htm?";

		NetworkUtil util = null;
		// Failures are swallowed, so a lost count never reaches the user.
		try {
	        ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
	        list.add(new BasicNameValuePair("celebrityId", celebrityId));

	        util = new NetworkUtil();
	        util.doGetHttp(url, list);
	        util.getData();

		} catch (Exception ex) {
		}
	}

    // 有名人情報新規追加ボタンクリック時処理
    View.OnClickListener celebrityEditButtonListener = new View.OnClickListener() {
        // Requires both stored email and hashed password to be non-empty; otherwise it shows the
        // login or registration dialog and stops.
        public void onClick(View v) {


            SharedPreferences pref = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
            String email = pref.getString(getText(R.string.email).toString(), "");
            String hashedPassword = pref.getString(getText(R.string.hashedPassword).toString(), "");
            if (email.length() == 0 || hashedPassword.length() == 0) {
                new AlertDialog.Builder(getActivity())
                        .setTitle("編集")
                        .setMessage("「有名人情報 新規追加」機能を使用するには、" +
                                "名字由来netの基本情報設定が必要です。\n" +
                                "登録済みの方は「ログイン画面へ」からログインをお願いします。" +
                                "未登録の方は「新規登録」から登録をお願いします。")
                        .setPositiveButton("ログイン画面へ", new CelebrityAccessDailyFragment.NoLoginListener())
                        .setNeutralButton("新規登録", new CelebrityAccessDailyFragment.NoLoginListener())
                        .setNegativeButton("キャンセル", null)
                        .show();//登録へボタンでダイアログ表示

                return;
            }

            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            // 新規追加モードで呼ぶ。
            Bundle args = new Bundle();
            // No celebrityId is passed, since new-data mode has no existing record to load.
            args.putString("flgNewData", "1");//flgNewDataに"1"を設定する

            MyojiCelebrityEditFragment myojiCelebrityEditFragment = new MyojiCelebrityEditFragment();
            myojiCelebrityEditFragment.setArguments(args);

            fragmentTransaction.replace(R.id.fragment, myojiCelebrityEditFragment, "MyojiCelebrityEditFragment");
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }
    };

    //――広告表示
    /**
     * インタースティシャル広告読み込み (即表示ではない）
     * インタースティシャル広告は即表示ではなく、表示用にロードする
     */
    public void loadInterstitial(){
        // Loading is asynchronous; the result arrives in the callback below and is kept in
        // interstitial until showInterstitial uses it.
        AdRequest.Builder builder = new AdRequest.Builder();

        FullScreenContentCallback fullScreenContentCallback =
                new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // Clearing the field after dismissal keeps a shown ad from being shown a
                        // second time.
                        interstitial = null;
                    }
                };

        InterstitialAd.load(getActivity(),
                "ca-app-pub-0000000000000000/0000000000",
                builder.build(),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        // The dismissal callback is attached as soon as the ad loads, so it is in
                        // place before any show call.
                        interstitial = interstitialAd;
                        interstitial.setFullScreenContentCallback(fullScreenContentCallback);
                    }
                    // On failure interstitial stays null, so the delayed show in handler does
                    // nothing.
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                    }
                });

    }
    /**
     * 読み込み済みの広告があれば表示する
     */
    public void showInterstitial() {
        // Guards against being called before loading finishes or after the ad was dismissed.
        if (interstitial != null) {
            interstitial.show(getActivity());
        }
    }
    /**
     * 有名人情報の編集画面へ移動する
     */
    public class EditListener implements DialogInterface.OnClickListener {
        public EditListener() {
        }

        public void onClick(DialogInterface dialog, int which) {
            // Only the positive "編集する" button acts; it opens the editor for the current
            // celebrityId in edit mode, flgNewData "0".
            switch (which) {
                // ここのwhichはpositiveなら-1、neutralなら-3、negativeなら-2になる。よってこのような値になる。
                case -1://編集するボタンの場合

                    // 有名人編集画面へ
                    FragmentManager fragmentManager = getFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                    Bundle args = new Bundle();
                    args.putString("celebrityId", celebrityId);
                    args.putString("flgNewData", "0");
                    MyojiCelebrityEditFragment myojiCelebrityEditFragment = new MyojiCelebrityEditFragment();
                    myojiCelebrityEditFragment.setArguments(args);

                    fragmentTransaction.replace(R.id.fragment, myojiCelebrityEditFragment, "MyojiCelebrityEditFragment");
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();

                    break;
            }
        }
    }
    /**
     * 名字由来net無料会員登録
     */
    public class NoLoginListener implements DialogInterface.OnClickListener {
        public NoLoginListener() {
        }

        public void onClick(DialogInterface dialog, int which) {

            // Positive opens the preference screen for login, negative does nothing, and neutral
            // opens the registration choice screen; each navigation is added to the back stack.
            switch (which) {
                // ここのwhichはpositiveなら-1、neutralなら-3、negativeなら-2になる。よってこのような値になる。
                case -1://ログイン画面へボタンの場合

                    FragmentManager fragmentManager = getFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    PreferenceFragment p = new PreferenceFragment();
                    fragmentTransaction.replace(R.id.fragment, p, "PreferenceFragment");
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();


                    break;
                case -2://キャンセルボタンの場合

                    break;
                case -3://新規登録ボタンの場合
                    FragmentManager fm = getFragmentManager();
                    FragmentTransaction p8 = fm.beginTransaction();
                    p8.replace(R.id.fragment, new UserRegistSelectFragment(), "UserRegistSelectFragment");
                    p8.addToBackStack(null);
                    p8.commit();
                // The neutral case falls through to here, which only breaks.
                default://どれでもない場合

                    break;
            }
        }
    }

    /**
     * ログイン画面へ移動する
     */
    public class GoToPreferenceListener implements DialogInterface.OnClickListener {
        public GoToPreferenceListener() {
        }

        /**
         * Performs the same login navigation as the positive branch of NoLoginListener, ignoring
         * every other button.
         */
        public void onClick(DialogInterface dialog, int which) {

            switch (which) {
                // ここのwhichはpositiveなら-1、neutralなら-3、negativeなら-2になる。よってこのような値になる。
                case -1://positiveボタンの場合

                    FragmentManager fragmentManager = getFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    PreferenceFragment p = new PreferenceFragment();
                    fragmentTransaction.replace(R.id.fragment, p, "PreferenceFragment");
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();

                    break;

            }
        }
    }

    /**
     * Callback type for the host activity held in mListener, which onDetach clears.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }
}
