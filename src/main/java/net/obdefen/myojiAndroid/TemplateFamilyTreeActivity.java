/*
 * Builds a five-tab screen with a shared options menu. Each tab is a hand-built icon-and-label
 * layout, and touching a tab starts another activity instead of switching in place. createTabs
 * fills layoutList, and changeSelectTab repaints the tabs from that list using view tags 1 (icon)
 * and 2 (label); onResume marks index 3 as selected. The menu and the family-tree tab pass
 * loginUserId, set through setLoginUserId, to the screens they open. Button presses are reported
 * to a server from a background task, with a local table as fallback, and back presses first
 * unwind web view history.
 */
package net.obdefen.myojiAndroid;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.AdSize;
import com.zero.star.tabnyan.TabNyanActivity;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

public class TemplateFamilyTreeActivity extends TabNyanActivity {
    /**
     * Sent as the "loginUserId" extra by the search, timeline and family-tree tab navigations; it
     * stays 0 until setLoginUserId is called.
     */
    int loginUserId = 0;
	/**
	 * One layout per tab in tab order, from 0 (Home) to 4 (other); changeSelectTab walks this
	 * list, so a layout's position here must equal the index passed there.
	 */
	ArrayList<LinearLayout> layoutList = new ArrayList<>();

   	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//アクションバーのアイコン・タイトルを表示する
        ActionBar actionBar = getActionBar();
        // With home-as-up enabled and the launcher icon as indicator, tapping the action bar icon
        // delivers android.R.id.home, which onOptionsItemSelected turns into a jump to
        // TopActivity.
        actionBar.setHomeButtonEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_launcher);
        actionBar.setDisplayHomeAsUpEnabled(true);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Marks the family-tree tab (index 3) as selected whenever the screen returns to the
		// foreground; while layoutList is still empty the loop has nothing to repaint.
		changeSelectTab(layoutList, 3);
	}

	// オプションメニュー
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();

		WebView appsWebView;
		Intent i;
		// Each branch only starts another screen; most open SetFragmentActivity with the
		// fragment's fully qualified class name in the "fragment" extra, and an unknown item id
		// starts nothing.
		switch (item.getItemId()) {
		case android.R.id.home: {
			i = new Intent(TemplateFamilyTreeActivity.this, TopActivity.class);
			startActivity(i);
			break;
		}
		case (R.id.menu_mypage): {
			// マイページボタン押下
			i = new Intent(this, SetFragmentActivity.class);
			String fragmentClassFullName;
			fragmentClassFullName = UserMyPageFragment.class.getName();
			i.putExtra("fragment", fragmentClassFullName);
			startActivity(i);
			break;
		}
		case (R.id.menu_premium): {
			// プレミアムボタン押下
			i = new Intent(this, SetFragmentActivity.class);
			String fragmentClassFullName;
			fragmentClassFullName = JoinPremiumFragment.class.getName();
			i.putExtra("fragment", fragmentClassFullName);
			startActivity(i);
			break;
		}
		case (R.id.menu_howtouse): {
			// 使い方ボタン押下
			i = new Intent(this, SetFragmentActivity.class);
			String fragmentClassFullName;
			fragmentClassFullName = HowToUseFragment.class.getName();
			i.putExtra("fragment", fragmentClassFullName);
			startActivity(i);
			break;
		}
		case (R.id.menu_info): {
			// アプリに関してボタン押下
			i = new Intent(this, SetFragmentActivity.class);
			String fragmentClassFullName;
			fragmentClassFullName = AboutFragment.class.getName();
			i.putExtra("fragment", fragmentClassFullName);
			startActivity(i);
			break;
		}
		case (R.id.menu_regist): {
			// 新規登録ボタン押下
			i = new Intent(this, SetFragmentActivity.class);
			String fragmentClassFullName;
			fragmentClassFullName = UserRegistSelectFragment.class.getName();
			i.putExtra("fragment", fragmentClassFullName);
			startActivity(i);
			break;
		}
		case (R.id.menu_inquiry): {
			// お問い合わせボタン押下
			String url = "https://www.app-maker.example/contact_app.html";
			i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			// NEW_TASK combined with MULTIPLE_TASK opens the viewer in a separate task rather than
			// on top of this one.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			startActivity(i);
			break;
		}
		case R.id.menu_search: {
			// 家系図から検索する
			i = new Intent(this, FamilyTreeSearchActivity.class);
			// Search and timeline receive the current loginUserId, which is 0 if setLoginUserId
			// was never called.
			i.putExtra("loginUserId", loginUserId);
			startActivity(i);
			break;
		}
		case R.id.menu_familytree:
		{
			// 家系図を開く
			i = new Intent(this, FamilyTreeActivity.class);
			startActivity(i);
			break;
		}
		case R.id.menu_timeline:
		{
			// タイムライン
			i = new Intent(this, FamilyTreeTimelineActivity.class);
			i.putExtra("loginUserId", loginUserId);
			startActivity(i);
			break;
		}
		case R.id.menu_preferences: {
			// 設定
			i = new Intent(this, SetFragmentActivity.class);
			String fragmentClassFullName;
			fragmentClassFullName = PreferenceFragment.class.getName();
			i.putExtra("fragment", fragmentClassFullName);
			startActivity(i);
			break;
		}
		}
		// Runs after every item, handled or not: if the current layout holds an appsWebView it is
		// made visible again.
		appsWebView = (WebView) findViewById(R.id.appsWebView);
		if (appsWebView != null)
			appsWebView.setVisibility(View.VISIBLE);
		// The return value comes from the superclass, so this method does not itself mark the item
		// as consumed.
		return super.onOptionsItemSelected(item);
	}

    @Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Builds the five tabs in a fixed order, registers each with addTab against a fragment class,
	 * and then installs touch listeners that start activities on release. Each tab is a vertical
	 * layout holding an ImageView tagged Integer 1 and a TextView tagged Integer 2.
	 * changeSelectTab looks them up by those tags, so the tags must stay unique within a tab.
	 */
	public void createTabs() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int dw = metrics.widthPixels;
		// Scale factor against a 320-pixel-wide screen: a 1080-pixel display gives 1080 / 320 =
		// 3.375, so the 3.0f padding below becomes (int) 10.125 = 10 px.
		float df = dw / 320.0f;

		// A fresh list on each call keeps repeated calls from piling up old layouts; layouts are
		// added in the same order as addTab, so list position equals tab index.
		layoutList = new ArrayList<>();

		// 基本タブを作成
		LinearLayout layout1ForTab1 = new LinearLayout(this);
		layout1ForTab1.setOrientation(LinearLayout.VERTICAL);
		layout1ForTab1.setGravity(Gravity.CENTER_VERTICAL);
		layout1ForTab1.setWeightSum(1.0F);
		layoutList.add(layout1ForTab1);

		ImageView img1 = new ImageView(this);
		// Only the Home tab gets this scaled top and bottom padding; the other tabs have none.
		img1.setPadding(0, (int) (3.0f * df), 0, 0);
		img1.setImageResource(R.drawable.tab_home);
		// Boxed Integer tags let findViewWithTag(1) in changeSelectTab match by equals, since the
		// tag lookup compares with equals.
		Integer id = 1;
		img1.setTag(id);

		TextView tv1 = new TextView(this);
		tv1.setPadding(0, 0, 0, (int)(3.0f * df));
		tv1.setText("Home");
		tv1.setTextColor(Color.parseColor("#05542a")); // 文字色
		tv1.setGravity(Gravity.CENTER);
		tv1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9);
		tv1.setFocusable(true);
		id = 2;
		tv1.setTag(id);

		layout1ForTab1.addView(img1);
		layout1ForTab1.addView(tv1);

		addTab("tab1", layout1ForTab1, TopFragment.class);

		// 都道府県別
		LinearLayout layout2ForTab2 = new LinearLayout(this);
		layout2ForTab2.setOrientation(LinearLayout.VERTICAL);
		layout2ForTab2.setGravity(Gravity.CENTER_VERTICAL);
		layout2ForTab2.setWeightSum(1.0F);
		layoutList.add(layout2ForTab2);

		ImageView img2 = new ImageView(this);
		img2.setImageResource(R.drawable.tab_prefecture);
		id= 1;
		img2.setTag(id);

		TextView tv2 = new TextView(this);
		tv2.setText("都道府県別");
		tv2.setTextColor(Color.parseColor("#05542a")); // 文字色
		tv2.setGravity(Gravity.CENTER);
		tv2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9);
		tv2.setFocusable(true);
		id = 2;
		tv2.setTag(id);

		layout2ForTab2.addView(img2);
		layout2ForTab2.addView(tv2);
		addTab("tab2", layout2ForTab2, PrefectureRankingFragment.class);

		// 家紋検索
		LinearLayout layout3ForTab3 = new LinearLayout(this);
		layout3ForTab3.setOrientation(LinearLayout.VERTICAL);
		layout3ForTab3.setGravity(Gravity.CENTER_VERTICAL);
		layout3ForTab3.setWeightSum(1.0F);
		layoutList.add(layout3ForTab3);

		ImageView img3 = new ImageView(this);
		img3.setImageResource(R.drawable.tab_kamon);
		id= 1;
		img3.setTag(id);

		TextView tv3 = new TextView(this);
		tv3.setText("家紋検索");
		tv3.setTextColor(Color.parseColor("#05542a")); // 文字色
		tv3.setGravity(Gravity.CENTER);
		tv3.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9);
		tv3.setFocusable(true);
		id = 2;
		tv3.setTag(id);

		layout3ForTab3.addView(img3);
		layout3ForTab3.addView(tv3);
		addTab("tab3", layout3ForTab3, KamonTopFragment.class);

		// 家系図
		LinearLayout layout4ForTab4 = new LinearLayout(this);
		layout4ForTab4.setOrientation(LinearLayout.VERTICAL);
		layout4ForTab4.setGravity(Gravity.CENTER_VERTICAL);
		layout4ForTab4.setWeightSum(1.0F);
		layoutList.add(layout4ForTab4);

		ImageView img4 = new ImageView(this);
		img4.setImageResource(R.drawable.tab_familytree);
		id= 1;
		img4.setTag(id);

		TextView tv4 = new TextView(this);
		tv4.setText("家系図");
		tv4.setTextColor(Color.parseColor("#05542a")); // 文字色
		tv4.setGravity(Gravity.CENTER);
		tv4.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9);
		tv4.setFocusable(true);
		id = 2;
		tv4.setTag(id);

		layout4ForTab4.addView(img4);
		layout4ForTab4.addView(tv4);
		addTab("tab4", layout4ForTab4, FamilyTreeFragment.class);

		// その他
		LinearLayout layout5ForTab5 = new LinearLayout(this);
		layout5ForTab5.setOrientation(LinearLayout.VERTICAL);
		layout5ForTab5.setGravity(Gravity.CENTER_VERTICAL);
		layout5ForTab5.setWeightSum(1.0F);
		layoutList.add(layout5ForTab5);

		ImageView img5 = new ImageView(this);
		img5.setImageResource(R.drawable.tab_other);
		id= 1;
		img5.setTag(id);

		TextView tv5 = new TextView(this);
		tv5.setText("その他");
		tv5.setTextColor(Color.parseColor("#05542a")); // 文字色
		tv5.setGravity(Gravity.CENTER);
		tv5.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9);
		tv5.setFocusable(true);
		id = 2;
		tv5.setTag(id);

		layout5ForTab5.addView(img5);
		layout5ForTab5.addView(tv5);
		addTab("tab5", layout5ForTab5, OtherFragment.class);

		// レイアウトをクリックした時の動作
		layout1ForTab1.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only the release consumes the touch; down and move return false, so the view's
				// own touch handling still runs. Both branches open TopActivity whatever the
				// current tab is.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					int index = getCurrentTab();
					if (index == 0) {
						Intent intent = new Intent(TemplateFamilyTreeActivity.this, TopActivity.class);
						startActivity(intent);
					    return true;
					} else {
						Intent intent = new Intent(TemplateFamilyTreeActivity.this, TopActivity.class);
						startActivity(intent);
					    return true;
					}
				}
				return false;
			}
		});
		layout2ForTab2.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					getCurrentTab();
					Intent intent = new Intent(TemplateFamilyTreeActivity.this, SetFragmentActivity.class);
					// The fragment is named by a literal string rather than Class.getName(), so
					// renaming or moving that class requires changing this string too.
					String page = "net.obdefen.myojiAndroid.PrefectureRankingFragment";
					intent.putExtra("fragment", page);
					// tabIndex "1" equals this tab's position in layoutList; the HashMap travels
					// as a Serializable extra.
					HashMap<String, String> extra=new HashMap<>();
					extra.put("tabIndex","1");
					intent.putExtra("extra", extra);
					startActivity(intent);
				    return true;
				}
				return false;
			}
		});
		layout3ForTab3.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					getCurrentTab();
					Intent intent = new Intent(TemplateFamilyTreeActivity.this, SetFragmentActivity.class);
					String page = "net.obdefen.myojiAndroid.KamonTopFragment";
					intent.putExtra("fragment", page);
					HashMap<String, String> extra=new HashMap<>();
					extra.put("tabIndex","2");
					intent.putExtra("extra", extra);
					startActivity(intent);
				    return true;
				}
				return false;
			}
		});
		layout4ForTab4.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					getCurrentTab();
					// ユーザー情報がない場合は「設定画面」か基本情報設定画面への誘導を行う
					SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(),
							Context.MODE_PRIVATE);
					// Missing keys default to empty strings, so a user who never saved credentials
					// counts as not logged in.
					String email = prefs.getString(getText(R.string.email).toString(), "");
					String hashedPassword = prefs.getString(getText(R.string.hashedPassword).toString(), "");
					// The dialog appears only when both stored values are empty. If either one is
					// present, the family tree opens directly with loginUserId and tabIndex "3".
					if (email.length() == 0 && hashedPassword.length() == 0) {
						// ログインできていない場合
						new AlertDialog.Builder(TemplateFamilyTreeActivity.this)
						.setTitle("家系図")
						// メッセージ
						.setMessage("家系図を作成するには、基本情報設定が必要です。\n設定済みの方は「設定画面」からログインをお願いします。未登録の方は「新規登録」から登録をお願いします。")
						// OK（肯定的な）ボタンとリスナ
						.setPositiveButton("設定画面", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// The positive button opens the preference fragment, and the
								// neutral button below opens the registration-select fragment,
								// both through SetFragmentActivity.
								Intent i = new Intent(TemplateFamilyTreeActivity.this, SetFragmentActivity.class);
								String fragmentClassFullName;
								fragmentClassFullName = PreferenceFragment.class.getName();
								i.putExtra("fragment", fragmentClassFullName);
								startActivity(i);
							}
						})
						// NG（中立的な）ボタンとリスナ
						.setNeutralButton("基本情報設定", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								Intent i = new Intent(TemplateFamilyTreeActivity.this, SetFragmentActivity.class);
								String fragmentClassFullName;
								fragmentClassFullName = UserRegistSelectFragment.class.getName();
								i.putExtra("fragment", fragmentClassFullName);
								startActivity(i);
							}
						})
						// キャンセル（否定的な）ボタンとリスナ
						.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
							// Empty on purpose: the button press dismisses the dialog, and nothing
							// else happens.
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						})
						.show();
					} else {
						Intent intent = new Intent(TemplateFamilyTreeActivity.this, FamilyTreeActivity.class);
						intent.putExtra("loginUserId", loginUserId);
						HashMap<String, String> extra=new HashMap<>();
						extra.put("tabIndex","3");
						intent.putExtra("extra", extra);
						startActivity(intent);
					}
				    // The release is consumed whether the dialog or the activity was shown.
				    return true;
				}
				return false;
			}
		});
		layout5ForTab5.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					getCurrentTab();
					Intent intent = new Intent(TemplateFamilyTreeActivity.this, SetFragmentActivity.class);
					String page = "net.obdefen.myojiAndroid.OtherFragment";
					intent.putExtra("fragment", page);
					HashMap<String, String> extra=new HashMap<>();
					extra.put("tabIndex","4");
					intent.putExtra("extra", extra);
					startActivity(intent);
				    return true;
				}
				return false;
			}
		});
	}

	// ボタン押下情報をサーバーに送信する（送信できない場合はテーブルに登録）
	public boolean buttonLinkClick(final String buttonName) {
		// Records one press of buttonName with the current date. The background step sends it to
		// the server when a network is connected, otherwise it writes the press to the local temp
		// table. onPostExecute also writes it locally when the send did not return exactly
		// "success". The caller gets false at once, before the task finishes.
		AsyncTask<Void, Void, Void> executer = new AsyncTask<Void, Void, Void>() {

			String result = "";
			boolean savedLocally = false;
			// The date is captured when the task is created, so the server and local records carry
			// the day of the press even if the task runs later.
			Calendar cal = Calendar.getInstance();

			// doInBackgroundの処理が始まる前に呼ばれる
			@Override
			protected void onPreExecute() {
			}

			@Override
			protected Void doInBackground(Void... params) {
				// The network state is checked inside the background step, once per press.
				final ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
				final NetworkInfo networkInfo = cm.getActiveNetworkInfo();
				/**
				 * 回線接続されていたらネットワークにアクセス
				 */
				if (networkInfo != null && networkInfo.isConnected()) {
					// サーバーに送信
					result = buttonLinkAccessUpdate(buttonName, cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH) + 1) + "-"
							  + cal.get(Calendar.DATE));
				} else {
					// テーブルに登録
					SqliteData DbData = SqliteData.getInstance(TemplateFamilyTreeActivity.this, getResources().getAssets());
					// Offline path: the date is stored as numeric year, 1-based month and day, and
					// savedLocally keeps onPostExecute from storing the press a second time.
					DbData.insertButtonLinkAccessTemp(buttonName, cal.get(Calendar.YEAR),
							(cal.get(Calendar.MONTH) + 1), cal.get(Calendar.DATE));
					savedLocally = true;
				}
				return null;
			}

			// doInBackgroundの処理が終わった後に呼ばれる
			@Override
			protected void onPostExecute(Void params) {
				// Covers the online path's failure cases: a null result (any error or non-200
				// status) or any body other than "success" counts as not recorded, so the press is
				// kept locally. This insert runs on the main thread.
				if (savedLocally || (result != null && result.equals("success"))) {
					//	サーバーに登録できた場合（または登録済みの場合）は処理終了
					return;
				} else {
					// テーブルに登録
					SqliteData DbData = SqliteData.getInstance(TemplateFamilyTreeActivity.this, getResources().getAssets());
					DbData.insertButtonLinkAccessTemp(buttonName, cal.get(Calendar.YEAR),
							(cal.get(Calendar.MONTH) + 1), cal.get(Calendar.DATE));
				}
			}
		};

		//	AsyncTaskを実行する
		executer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		return false;
	}

    public String buttonLinkAccessUpdate(String buttonName, String date) {
    	final String webApp = "mapp/buttonLinkAccessUpdate.htm?";
        final HttpClient client = new DefaultHttpClient();
        try{
            final StringBuilder sb = new StringBuilder();
            sb.append("https").append("://").append(getText(R.string.serverUrl)).append("/").append(webApp);

            final List<NameValuePair> params = new ArrayList<NameValuePair>();
            // アプリ識別子
            params.add(new BasicNameValuePair("appName","namaeLabor"));

			// ボタン押下情報
			params.add(new BasicNameValuePair("buttonName",buttonName));
			// ボタン押下日
			params.add(new BasicNameValuePair("accessDate",date));

            // The parameters are form-encoded as UTF-8 and joined with & in list order after the
            // '?'; for example, a buttonName of "a b" is sent as buttonName=a+b.
            final String paramString = URLEncodedUtils.format(params, "UTF-8");
            final HttpGet httpGet = new HttpGet(sb.append(paramString).toString());
            // クライアント名をヘッダに設定
            httpGet.setHeader("ClientName", "myojiAndroid");
            // Blocks until the server responds or the client gives up.
            final HttpResponse response = client.execute(httpGet);
            final int status = response.getStatusLine().getStatusCode();
            if(status != HttpStatus.SC_OK) {
                // The empty-message exception exists only to reach the catch block, so a non-200
                // status returns null just like a connection error.
                throw new Exception("");
            }
            final String result = EntityUtils.toString(response.getEntity(), "UTF-8");
            //	成功
            return result;

        } catch(final Exception e) {
            //	失敗
            return  null;
        } finally {
            // Runs on success and failure alike, releasing the connections of this per-call
            // client.
            client.getConnectionManager().shutdown();
        }
    }

	@Override
	public void onBackPressed() {
		// Back first goes through the column web view's history, then the SNS web view's history,
		// and only then to the default behaviour. Any exception is printed, and that back press
		// then does nothing.
		try {
			WebView myojiColumnWebView = null;
			if (findViewById(R.id.myojiColumnWebView) != null) {
				myojiColumnWebView = (WebView) findViewById(R.id.myojiColumnWebView);
				if (myojiColumnWebView.canGoBack()) {
					myojiColumnWebView.goBack();
					return;
				} else {
					// 戻る場所がない場合は最初のwebページを表示する
					if (!myojiColumnWebView.getUrl().contains("columnTop")) {
						myojiColumnWebView.loadUrl(getText(R.string.http).toString()+ getText(R.string.serverUrl) +  "/mapp/columnTop.htm");
						myojiColumnWebView.setWebViewClient(new WebViewClient(){
							@Override
							public void onPageFinished(WebView view, String url) {
							    super.onPageFinished(view, url);
							    if( view.getUrl().contains("columnTop")) {
							    	//	クリア
							    	view.clearHistory();
							    }
							}
						});
						return;
					}
				}
			}
			// Reached when there is no column view, or it is already on its top page with no
			// history.
			WebView snsWebView = null;
			if (findViewById(R.id.snsWebView) != null) {
				snsWebView = (WebView) findViewById(R.id.snsWebView);
				if (snsWebView.canGoBack()) {
					snsWebView.goBack();
					return;
				}
			}
			super.onBackPressed();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// registerForActivityResult の結果（写真の選択など）は登録した側へ
		if (getActivityResultRegistry().dispatchResult(requestCode, resultCode, data)) {
			return;
		}
		FragmentManager fm = getSupportFragmentManager();
		// Fragments are checked in this fixed order, and only the first that exists and is visible
		// receives the result, because each match returns immediately.
		Fragment cf = fm.findFragmentByTag("KamonOmamoriPreviewFragment");
		if (cf != null && cf.isVisible()) {
			((KamonOmamoriPreviewFragment)cf).onActivityResult(requestCode, resultCode, data);
			return;
		}
		cf = fm.findFragmentByTag("JoinPremiumFragment");
		if (cf != null && cf.isVisible()) {
			((JoinPremiumFragment)cf).onActivityResult(requestCode, resultCode, data);
			return;
		}
		cf = fm.findFragmentByTag("UserMyPageFragment");
		if (cf != null && cf.isVisible()) {
			((UserMyPageFragment)cf).onActivityResult(requestCode, resultCode, data);
			return;
		}
		cf = fm.findFragmentByTag("PreferenceFragment");
		if (cf != null && cf.isVisible()) {
			((PreferenceFragment)cf).onActivityResult(requestCode, resultCode, data);
		}
	}

	public void setLoginUserId(int loginUserId) {
		this.loginUserId = loginUserId;
	}

	/**
	 * 家系図画面が書いた人物一覧（familyTreePersons.json）を読む。読めない場合はそこまでに読めた人物だけ
	 */
	ArrayList readFamilyTreePersons() {
		ArrayList persons = new ArrayList();
		StringBuilder builder = new StringBuilder();
		// Line breaks are dropped while joining the file into one string, which the JSON parser
		// tolerates between tokens. A missing file or unreadable text goes to the catch block and
		// yields an empty list.
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(openFileInput("familyTreePersons.json"), "UTF-8"))) {
			String line;
			while ((line = reader.readLine()) != null) {
				builder.append(line);
			}
			JSONArray jsonArray = new JSONArray(builder.toString());
			for (int i = 0; i < jsonArray.length(); i++) {
				// Each element must hold its fields under a nested "nameValuePairs" object; an
				// element without it throws and ends the loop, keeping the persons added before
				// it. Values are copied as returned by get, so they may be strings, numbers,
				// JSONObject or JSONArray instances.
				JSONObject values = jsonArray.getJSONObject(i).getJSONObject("nameValuePairs");
				Iterator<String> keys = values.keys();
				Map person = new HashMap();
				while (keys.hasNext()) {
					String key = keys.next();
					person.put(key, values.get(key));
				}
				persons.add(person);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return persons;
	}

	/*
	 * タブの選択変更時にイメージを更新する
	 *
	 */
	void changeSelectTab(ArrayList<LinearLayout> layoutList, int index) {
		// Paints the tab at index as selected, with a #5abc50 background and white icon and label.
		// Every other tab gets a transparent background, an icon tinted #5abc50 and a #05542a
		// label. Icons are chosen by position 0 to 4 to match createTabs, and an index outside
		// that range leaves every tab unselected.
		int i = 0;
		for (LinearLayout ll : layoutList) {
		    if( i == index ) {
				ll.setBackgroundColor(Color.parseColor("#5abc50")); // 背景色
				// Found by the Integer tag 1 set in createTabs; the label is found by tag 2.
				ImageView iv = (ImageView) ll.findViewWithTag(1);
				if (index == 0) {
		            Drawable drawable = ContextCompat.getDrawable(this, (R.drawable.tab_home));
		            // Wrapping gives a tintable drawable; SRC_IN keeps the icon's shape and
		            // replaces its colours with the tint.
		            drawable = DrawableCompat.wrap(drawable);
		            DrawableCompat.setTint(drawable, Color.WHITE);
				    DrawableCompat.setTintMode(drawable, PorterDuff.Mode.SRC_IN);
					iv.setImageDrawable(drawable);
				}
				else if (index == 1) {
		            Drawable drawable = ContextCompat.getDrawable(this, (R.drawable.tab_prefecture));
		            drawable = DrawableCompat.wrap(drawable);
		            DrawableCompat.setTint(drawable, Color.WHITE);
				    DrawableCompat.setTintMode(drawable, PorterDuff.Mode.SRC_IN);
					iv.setImageDrawable(drawable);
				}
				else if (index == 2) {
		            Drawable drawable = ContextCompat.getDrawable(this, (R.drawable.tab_kamon));
		            drawable = DrawableCompat.wrap(drawable);
		            DrawableCompat.setTint(drawable, Color.WHITE);
				    DrawableCompat.setTintMode(drawable, PorterDuff.Mode.SRC_IN);
					iv.setImageDrawable(drawable);
				}
				else if (index == 3) {
		            Drawable drawable = ContextCompat.getDrawable(this, (R.drawable.tab_familytree));
		            drawable = DrawableCompat.wrap(drawable);
		            DrawableCompat.setTint(drawable, Color.WHITE);
				    DrawableCompat.setTintMode(drawable, PorterDuff.Mode.SRC_IN);
					iv.setImageDrawable(drawable);
				}
				else if (index == 4) {
		            Drawable drawable = ContextCompat.getDrawable(this, (R.drawable.tab_other));
		            drawable = DrawableCompat.wrap(drawable);
		            DrawableCompat.setTint(drawable, Color.WHITE);
				    DrawableCompat.setTintMode(drawable, PorterDuff.Mode.SRC_IN);
					iv.setImageDrawable(drawable);
				}

				TextView textView = (TextView) ll.findViewWithTag(2);
				textView.setTextColor(Color.WHITE); // 文字色
		    }
		    else {
				ll.setBackgroundColor(Color.TRANSPARENT); // 背景色

				ImageView iv = (ImageView) ll.findViewWithTag(1);
				if (i == 0) {
		            Drawable drawable = ContextCompat.getDrawable(this, (R.drawable.tab_home));
		            drawable = DrawableCompat.wrap(drawable);
		            DrawableCompat.setTint(drawable, Color.parseColor("#5abc50"));
				    DrawableCompat.setTintMode(drawable, PorterDuff.Mode.SRC_IN);
					iv.setImageDrawable(drawable);
				}
				else if (i == 1) {
		            Drawable drawable = ContextCompat.getDrawable(this, (R.drawable.tab_prefecture));
		            drawable = DrawableCompat.wrap(drawable);
		            DrawableCompat.setTint(drawable, Color.parseColor("#5abc50"));
				    DrawableCompat.setTintMode(drawable, PorterDuff.Mode.SRC_IN);
					iv.setImageDrawable(drawable);
				}
				else if (i == 2) {
		            Drawable drawable = ContextCompat.getDrawable(this, (R.drawable.tab_kamon));
		            drawable = DrawableCompat.wrap(drawable);
		            DrawableCompat.setTint(drawable, Color.parseColor("#5abc50"));
				    DrawableCompat.setTintMode(drawable, PorterDuff.Mode.SRC_IN);
					iv.setImageDrawable(drawable);
				}
				else if (i == 3) {
		            Drawable drawable = ContextCompat.getDrawable(this, (R.drawable.tab_familytree));
		            drawable = DrawableCompat.wrap(drawable);
		            DrawableCompat.setTint(drawable, Color.parseColor("#5abc50"));
				    DrawableCompat.setTintMode(drawable, PorterDuff.Mode.SRC_IN);
					iv.setImageDrawable(drawable);
				}
				else if (i == 4) {
		            Drawable drawable = ContextCompat.getDrawable(this, (R.drawable.tab_other));
		            drawable = DrawableCompat.wrap(drawable);
		            DrawableCompat.setTint(drawable, Color.parseColor("#5abc50"));
				    DrawableCompat.setTintMode(drawable, PorterDuff.Mode.SRC_IN);
					iv.setImageDrawable(drawable);
				}
				TextView textView = (TextView) ll.findViewWithTag(2);
				textView.setTextColor(Color.parseColor("#05542a")); // 文字色
		    }
			i++;
		}
	}

	// バナー広告のサイズ設定
	public AdSize getAdSize() {
	    // Determine the screen width (less decorations) to use for the ad width.
	    Display display = getWindowManager().getDefaultDisplay();
	    // The width is turned into density-independent pixels: a 1080-pixel-wide screen at density
	    // 3.0 gives 1080 / 3.0 = 360, the width handed to the adaptive banner call for the current
	    // orientation.
	    DisplayMetrics outMetrics = new DisplayMetrics();
	    display.getMetrics(outMetrics);

	    float widthPixels = outMetrics.widthPixels;
	    float density = outMetrics.density;

	    int adWidth = (int) (widthPixels / density);

	    // Get adaptive ad size and return for setting on the ad view.
	    return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
	}
}
