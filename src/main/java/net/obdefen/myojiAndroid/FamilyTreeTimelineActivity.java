/*
 * Downloads one timeline entry per family member from the server on a worker thread, then draws it
 * as three linked custom views: a date ruler (GridView), a name and age column (NameView) and a
 * chart with one bar per person plus event labels (TimelineView). All three read shared fields
 * that must be set first: timelineList, startDate, the zoom pair scale/drawScale, the row height
 * personScale and the pixel sizes timelineViewWidth/Height. run() fills timelineList and signals
 * the handler, and only then does the handler compute startDate and the sizes and create the
 * views, so no view exists before the data does. A pinch on the chart changes the zoom and the
 * seek bar changes the row height; both recompute the sizes and redraw. Tapping a name loads that
 * person's details and the user's family lists, then opens the person info screen; non-premium
 * users also get an ad and a banner read from a remote HTML page.
 */
package net.obdefen.myojiAndroid;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.GsonBuilder;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.obdefen.util.gesture.PinchGestureDetector;
import net.obdefen.util.network.SerializableCookieStore;
import net.obdefen.util.widget.BothScrollView;
import net.obdefen.util.widget.MyProgressFragment;
import net.obdefen.util.widget.ObservableHorizontalScrollView;
import net.obdefen.util.widget.ObservableScrollView;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class FamilyTreeTimelineActivity extends TemplateFamilyTreeActivity implements Runnable {
	/**
	 * Premium flag as a string, where "0" means not premium; it is overwritten by the launching
	 * intent or the saved state.
	 */
	String isPremium = "0";
	/**
	 * Only used to reach cookieStore, which the other requests read through the class name, so it
	 * is a static field and every request here shares one cookie store.
	 */
	private SerializableCookieStore store = new SerializableCookieStore();
	/**
	 * January 1 of the decade that holds the earliest event date; it is set in the handler, and
	 * every x position on the ruler and the chart is measured from it.
	 */
	Calendar startDate;
	View gridView;
	/**
	 * Row height in dp for one person, always seek bar progress + 10, so it is never below 10.
	 */
	float personScale;
	View timelineView;
	View nameView;
	/**
	 * Pixel width and height that the views force in onMeasure; they are recomputed after data
	 * arrives, on pinch and on seek bar change.
	 */
	float timelineViewWidth;
	float timelineViewHeight;
	/**
	 * Committed zoom, where one year spans 2 * scale * 100 dp, so the default 0.05 gives 10 dp per
	 * year; drawScale is the live value during a pinch and is copied into scale when a finger
	 * lifts.
	 */
	float scale = 0.05f;
	float drawScale = 0.05f;
	/**
	 * Screen density from DisplayMetrics, used to turn every dp value into pixels.
	 */
	float viewDensity = 1;
	int offsetX=0;
	int offsetY=0;
	/**
	 * Sent to the timeline request together with treeNo, and passed on to the family tree and
	 * person info screens.
	 */
	int selectedUserId;
	/**
	 * Filled by getFamilyTreePersons and getFamilyTreeSpouse, then handed to the person info
	 * activity as intent extras.
	 */
	ArrayList	familyTreePersonMenCombo = new ArrayList();
	ArrayList familyTreePersonWomenCombo = new ArrayList();
	ArrayList familyTreeLink = new ArrayList();
	ArrayList familyTreePersons = new ArrayList();
	ArrayList familyTreeSpouse = new ArrayList();
	/**
	 * Sent to the person info activity as the "unlinkPersons" extra.
	 */
	ArrayList unlinkPersons = new ArrayList();
	/**
	 * Zero means run() adds no query parameters, so the server picks the tree.
	 */
	int treeNo=0;//紐づけ数
	private AdView adView;
	private MyProgressFragment progressDialog;
	/**
	 * Index of the banner chosen at random in getButtonLink; the banner click listener reads it.
	 */
	int rand;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.familytree_timeline);
		setup(R.id.realtabcontent, null);
		createTabs();

		// A fresh start reads its values from the launching intent, so that intent must carry
		// extras; a missing key keeps the field's default.
		if (savedInstanceState == null || savedInstanceState.isEmpty()) {
			if (getIntent().getExtras().get("loginUserId") != null) {
				loginUserId = getIntent().getExtras().getInt("loginUserId");
			}
			if (getIntent().getExtras().containsKey("treeNo")) {
				treeNo = getIntent().getExtras().getInt("treeNo");
			}
			if (getIntent().getExtras().containsKey("selectedUserId")) {
				selectedUserId = getIntent().getExtras().getInt("selectedUserId");
			}
			if (getIntent().getExtras().get("isPremium") != null) {
				isPremium = getIntent().getExtras().getString("isPremium");
			}
		} else {
			// A recreated activity takes the values that onSaveInstanceState stored instead of the
			// intent extras.
			restoreState(savedInstanceState);
		}

		// The density is read before any drawing, because every size below is multiplied by it.
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		viewDensity = metrics.density;

		SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
		String domain = prefs.getString(getText(R.string.email).toString(), "");
		String passwd = prefs.getString(getText(R.string.hashedPassword).toString(), "");
		// The login dialog is shown only when both the stored email and the hashed password are
		// empty.
		if (domain.length() == 0 && passwd.length() == 0) {
			new AlertDialog.Builder(this).setTitle("")
				.setMessage("「家系図・遠縁検索」" +
				"の利用には、名字由来net" +
				"への基本情報設定が必要です。" +
				"\n" +
				"登録済みの方は「ログイン」から" +
				"ログインをお願いします。" +
				"未登録の方は「新規登録」から登録をお願いします。")
				.setPositiveButton("ログイン", new NoLoginListener())
				.setNeutralButton("新規登録", new NoLoginListener())
				.setNegativeButton("キャンセル", new NoLoginListener())
				.show();

			// Returning here skips the fetch thread, the listeners, the ad and the scroll sync, so
			// the handler never runs and no timeline views are built.
			return;
		}

		// The progress dialog is shown before the worker thread starts; the handler closes it two
		// seconds after the data has been handled.
		progressDialog = MyProgressFragment.newInstance("データ取得中…");
		progressDialog.show(getFragmentManager(), "Tag");
		// The thread runs this activity's run(), which does the network request off the UI thread.
		Thread thread = new Thread(this);
		thread.start();
		Button todayButton = (Button) findViewById(R.id.todayButton);
		todayButton.setOnClickListener(todayListener);
		Button howToUseButton = (Button) findViewById(R.id.howToUseButton);
		howToUseButton.setOnClickListener(howToUseListener);
		SeekBar seekBar = (SeekBar) findViewById(R.id.seekBar);
		seekBar.setOnSeekBarChangeListener(seekBarChangeListener);

        // The banner is loaded only when the application-wide flag says not premium; this check
        // uses the application's isPremium, not the activity field.
        if(((MyojiAndroidApplication)getApplication()).isPremium.equals("0")){
		    getButtonLink();
        }

		// For non-premium users the AdView from the layout is replaced by one built in code with
		// the same id, so findViewById still finds it; premium users get the ad and its parent
		// hidden.
		adView = (AdView) findViewById(R.id.adView);
        if(((MyojiAndroidApplication)getApplication()).isPremium.equals("0")){
		    AdRequest adRequest = new AdRequest.Builder().build();
			ViewGroup parent = (ViewGroup)adView.getParent();
			parent.removeView(adView);
	        adView = new AdView(this);
	        adView.setId(R.id.adView);
	        adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
	        AdSize adSize = getAdSize();
	        adView.setAdSize(adSize);
	        parent.addView(adView);
			adView.loadAd(adRequest);
		} else {
			adView.setVisibility(View.GONE);
			((View) adView.getParent()).setVisibility(View.GONE);
		}
		getActionBar().setTitle("家族年表");

		// Dragging the ruler moves the chart horizontally; together with the chart listener set in
		// the handler, the ruler shares the chart's x and the name column its y.
		ObservableHorizontalScrollView gridScrollView = (ObservableHorizontalScrollView) findViewById(R.id.gridScrollView);
		gridScrollView.setOnScrollViewListener(new ObservableHorizontalScrollView.HorizontalScrollViewListener() {

			@Override
			public void onScrollChanged(ObservableHorizontalScrollView scrollView, int x, int y, int oldx, int oldy) {
				BothScrollView dsv = (BothScrollView) findViewById(R.id.timelineScrollView);
				dsv.setScrollX(scrollView.getScrollX());
			}
		});
		// Dragging the name column moves the chart vertically.
		ObservableScrollView nameScrollView = (ObservableScrollView) findViewById(R.id.nameScrollView);
		nameScrollView.setOnScrollViewListener(new ObservableScrollView.ScrollViewListener() {
			@Override
			public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
				BothScrollView dsv = (BothScrollView) findViewById(R.id.timelineScrollView);
				dsv.setScrollY(scrollView.getScrollY());
			}
		});
	}
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// isPremium is stored only when non-null; the other three ints are always stored.
		if (isPremium != null) {
			savedInstanceState.putString("isPremium", isPremium);
		}
		savedInstanceState.putInt("loginUserId", loginUserId);
		savedInstanceState.putInt("selectedUserId", selectedUserId);
		savedInstanceState.putInt("treeNo", treeNo);
		super.onSaveInstanceState(savedInstanceState);
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		restoreState(savedInstanceState);
	}

	/** onSaveInstanceState で保存した値を戻す（onCreate と onRestoreInstanceState から） */
	private void restoreState(Bundle savedInstanceState) {
		// Bundle.getString returns null for a missing key, so isPremium is null if it was never
		// saved.
		isPremium = savedInstanceState.getString("isPremium");
		loginUserId = savedInstanceState.getInt("loginUserId");
		selectedUserId = savedInstanceState.getInt("selectedUserId");
		treeNo = savedInstanceState.getInt("treeNo");
	}
	@Override
	public void onResume() {
		super.onResume();
		// The title is set again on each resume, as other screens may change the action bar.
		getActionBar().setTitle("家族年表");
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    getMenuInflater().inflate(R.menu.menu_timeline, menu);
	    return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_search) {
			// Any value other than "0" opens the search screen; "0" shows an offer to join premium
			// instead.
			if (! isPremium.equals("0")) {
				Intent intent = new Intent(this, FamilyTreeSearchActivity.class);
				intent.putExtra("loginUserId", loginUserId);
				startActivity(intent);
			} else {
				new AlertDialog.Builder(this)
					.setTitle("遠縁検索")
					.setMessage("プレミアム・Pro会員になりますと、遠縁検索が利用できます。" +
					"こちらよりプレミアム・Pro会員登録をお願いいたします。")
					.setPositiveButton("プレミアム・Pro会員登録", new JoinPremiumListener())
					.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
						// An empty handler: the dialog just closes.
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
						}
					})
					.show();
			}

			return true;
		}
		// Opens the family tree screen for the same tree and selected person.
		if (item.getItemId() == R.id.menu_familytree) {
			Intent intent = new Intent(this, FamilyTreeActivity.class);
			intent.putExtra("selectedUserId", selectedUserId);
			intent.putExtra("treeNo", treeNo);
			startActivity(intent);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	/* 家族年表の情報 */
	private ArrayList timelineList;
	/**
	 * Runs on the worker thread: it requests the timeline JSON, parses it into timelineList and
	 * then always sends message 0, so the handler runs even after a failure.
	 */
	public void run() {
		try {
			//サーバーアクセスを指定
			String url = getText(R.string.http).toString()
					+ getText(R.string.serverUrl).toString()
					+ "/familyTree/timelineJSON.htm";

			// Query parameters are added only for a given tree; otherwise the plain URL is
			// requested.
			if (treeNo != 0) {
				url += "?treeNo=" + treeNo;
				url += "&selectedUserId=" + selectedUserId;
			}
			HttpGet request = new HttpGet(url);

			DefaultHttpClient client = new DefaultHttpClient();
			// The shared cookie store is set before the request and saved after it, so session
			// cookies carry over between requests.
			client.setCookieStore(SerializableCookieStore.cookieStore);
			HttpResponse response = client.execute(request);
			SerializableCookieStore.cookieStore = client.getCookieStore();
			int status = response.getStatusLine().getStatusCode();

			// A non-200 status throws before timelineList is assigned, so it stays null on a first
			// failed load and the handler draws nothing.
			if (status != HttpStatus.SC_OK) {
				throw new Exception("");
			}
			//Web上から読み出すHTMLのテキストコードはUTF-8
			String json = EntityUtils.toString(response.getEntity(), "UTF-8");
			timelineList = new ArrayList();
			// The body is parsed as a JSON array only when it is non-empty and not the literal
			// failure object; a parse error leaves timelineList empty or partly filled.
			if (json != null && json.length() != 0 && ! (json.equals("{\"result\":\"fail\"}"))) {
				JSONArray jsonObj = new JSONArray(json);
				for (int i = 0; i < jsonObj.length(); i++) {
					Map map = new HashMap();
					Iterator itr = jsonObj.getJSONObject(i).keys();
					while (itr.hasNext()) {
						String key = (String) itr.next();
						// A JSON null becomes an empty string, so readers can call toString()
						// without a null check.
						if (jsonObj.getJSONObject(i).get(key).equals(JSONObject.NULL)) {
							map.put(key, "");
						} else if (key.equals("events")) {
							JSONArray eventsObj = jsonObj.getJSONObject(i).getJSONArray(key);
							ArrayList eventList = new ArrayList();
							for (int j = 0; j < eventsObj.length(); j++) {
								Map eventMap = new HashMap();
								Iterator eventItr = eventsObj.getJSONObject(j).keys();
								while (eventItr.hasNext()) {
									String eventKey = (String) eventItr.next();
									eventMap.put(eventKey, eventsObj.getJSONObject(j).get(eventKey).equals(JSONObject.NULL) ? "" : eventsObj.getJSONObject(j).getString(eventKey));
								}
								eventList.add(eventMap);
							}
							map.put(key, eventList);
						} else {
							map.put(key, jsonObj.getJSONObject(i).getString(key));
						}
					}
					timelineList.add(map);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Sent after the try block, so the handler and the progress dialog dismissal always run.
		handler.sendEmptyMessage(0);
	}
	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs on the
	 * UI thread and may touch views.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Views are built only for non-empty data; either way the progress dialog is still
			// dismissed below.
			if (timelineList != null && timelineList.size() != 0) {
				// startDate starts at now and each event at or before it moves it back to January
				// 1 of the event's decade; later events inside that decade are after it and leave
				// it alone, so it ends on the earliest decade.
				startDate = Calendar.getInstance();
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				Iterator timeItr = timelineList.iterator();
				while (timeItr.hasNext()) {
					Map lineMap = (Map) timeItr.next();
					// A null row returns from handleMessage, which skips building the views and
					// the progress dismissal below.
					if (lineMap == null) {
						return;
					}
					Iterator eventItr = ((List) lineMap.get("events")).iterator();
					while (eventItr.hasNext()) {
						try {
							Map eventMap = (Map) eventItr.next();
							Calendar agoCal = new GregorianCalendar();
							// "today" is a marker meaning the current time instead of a yyyy-MM-dd
							// date.
							if (eventMap.get("startdate").toString().equals("today")) {
								agoCal = Calendar.getInstance();
							} else {
								agoCal.setTime(sdf.parse(eventMap.get("startdate").toString()));
							}
							if (startDate.compareTo(agoCal) >= 0) {
								int startYear = agoCal.get(Calendar.YEAR);
								// Integer division drops the last digit and the appended "0"
								// restores it, so a startYear of 1987 becomes 1980, giving January
								// 1 of that decade.
								Date date = sdf.parse(startYear / 10 + "0-01-01");
								// Years of 1 or below don't move startDate.
								if (startYear > 1) {
									startDate.setTime(date);
								}
							}
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}
				}
				BothScrollView timelineScrollView = (BothScrollView) findViewById(R.id.timelineScrollView);
				SeekBar seekBar = (SeekBar) findViewById(R.id.seekBar);

				Calendar nowCal = Calendar.getInstance();
				// Whole years from startDate to now, which sets the chart width.
				int Dia = nowCal.get(Calendar.YEAR) - startDate.get(Calendar.YEAR);

				// Width in dp is years * 2 * scale * 100 plus a 50 dp margin; for 70 years at 0.05
				// that is 750 dp, or 1500 px at density 2.
				timelineViewWidth = (Dia * 2 * scale * 100 + 50) * viewDensity;
				timelineViewHeight = (float) timelineList.size() * (seekBar.getProgress() + 10) * viewDensity;
				// The chart is never narrower than its viewport, so short timelines still fill the
				// screen.
				if (timelineViewWidth < timelineScrollView.getWidth()) {
					timelineViewWidth = timelineScrollView.getWidth();
				}

				ObservableHorizontalScrollView gridScrollView = (ObservableHorizontalScrollView) findViewById(R.id.gridScrollView);
				// Each view is created after startDate and the sizes are set, because their
				// onMeasure and onDraw read those fields.
				gridView = new GridView(FamilyTreeTimelineActivity.this);
				gridScrollView.addView(gridView);

				personScale = (float) (seekBar.getProgress() + 10);

				ObservableScrollView nameScrollView = (ObservableScrollView) findViewById(R.id.nameScrollView);
				nameView = new NameView(FamilyTreeTimelineActivity.this);
				nameScrollView.addView(nameView);

				timelineView = new TimelineView(FamilyTreeTimelineActivity.this);
				timelineScrollView.addView(timelineView);

				// Scrolling the chart in either direction moves the ruler's x and the name
				// column's y to match.
				timelineScrollView.setOnScrollViewListener(new BothScrollView.ScrollViewListener() {
					@Override
					public void onScrollChanged(int x, int y, int oldx, int oldy) {
						ObservableHorizontalScrollView gridScrollView = (ObservableHorizontalScrollView) findViewById(R.id.gridScrollView);
						gridScrollView.setScrollX(timelineScrollView.getScrollX());
						ObservableScrollView nameScrollView = (ObservableScrollView) findViewById(R.id.nameScrollView);
						nameScrollView.setScrollY(timelineScrollView.getScrollY());
					}
				});
			}
			// This Handler is created on the UI thread, so the dismissal posted to it runs there
			// after the sleeper thread's two-second pause.
			final Handler mHandler = new Handler();

			Runnable sleeper = new Runnable() {

				public void run() {
					try {

						Thread.sleep(2000);
					} catch (InterruptedException ie) {
						// ignore
					}

					// dismiss dialog on UI thread
					mHandler.post(new Runnable() {

						public void run() {
							if (progressDialog != null) {
								progressDialog.cancel();
							}
						}
					});
				}
			};

				Thread separateThread = new Thread(sleeper);
				separateThread.start();

		}
	};
	View.OnClickListener familyTreeAMListener = new View.OnClickListener() {

		@SuppressWarnings("unused")
		@Override
		public void onClick(View v) {
			Intent sendintent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://service.example/familyTree/applicationManage/"));

			// The browser is started in a new task, apart from this activity's task.
			sendintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			startActivity(sendintent);

		}
	};
	/**
	 * Scrolls to the chart's full width, which is its right end; the width runs up to now plus a
	 * 50 dp margin, so the present comes into view.
	 */
	View.OnClickListener todayListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			BothScrollView sv = (BothScrollView) findViewById(R.id.timelineScrollView);

			sv.scrollTo((int) timelineViewWidth, 0);

		}
	};
	SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			try {
				// Same formula as the handler: row height is progress + 10 dp, and only the chart
				// and the name column need a new height.
				personScale = (float) (seekBar.getProgress() + 10);
				timelineViewHeight = (float) timelineList.size() * personScale * viewDensity;
				timelineView.requestLayout();
				nameView.requestLayout();
				timelineView.invalidate();
				nameView.invalidate();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {

		}
	};
	View.OnClickListener howToUseListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			new AlertDialog.Builder(FamilyTreeTimelineActivity.this)
				.setTitle("家族年表の使い方")
				.setMessage("1.画面左にある名前をタップすると、その人物の詳細を表示することができます。\n\n" +
				"2.たくさんの人物を一度に表示したい場合は「表示サイズ」を変更してください。\n\n" +
				"3.「今日を表示」を選択すると、年表が本日時点に移動します。\n\n" +
				"4.生年月日・没年月日を入れていない場合、バーが全面に表示されますので、できるだけ入力するようにしましょう。\n\n" +
				"5.日にちの近いイベントは年表のサイズ幅によって表示されない場合がございます。\n")
				.setNeutralButton("閉じる", null)
				.show();
		}
	};
	//2つの日付の差を月数で返す
	public static int differenceMonth(Date end, Date start) {
		// Builds a Joda Period from end to start and returns only its months field, the part left
		// after whole years.
		DateTime ayear1 = new DateTime(end);
		DateTime ayear2 = new DateTime(start);
		Period period = new Period(ayear1, ayear2);
		return period.getMonths();
	}
	/**
	 * The ruler above the chart: 60 dp tall and as wide as the chart, drawn with ticks whose
	 * spacing and labels depend on drawScale.
	 */
	public class GridView extends View {
		public GridView(Context context) {

			super(context);
		}
		@Override
		protected void onDraw(Canvas canvas) {
			try {
				canvas.drawColor(Color.parseColor("#EEEEEE"));
				SimpleDateFormat timesdf = new SimpleDateFormat("yyyy/MM/dd");

				// A copy of startDate is stepped forward so startDate itself isn't changed.
				Calendar nowDate = (Calendar) startDate.clone();

				Paint linePaint = new Paint();
				linePaint.setStyle(Paint.Style.STROKE);
				linePaint.setColor(Color.DKGRAY);
				linePaint.setStrokeWidth(2 * viewDensity);
				Paint linePaint2 = new Paint();
				linePaint2.setStyle(Paint.Style.STROKE);
				linePaint2.setColor(Color.DKGRAY);
				linePaint2.setStrokeWidth(1 * viewDensity);
				Paint linePaint3 = new Paint();
				linePaint3.setStyle(Paint.Style.STROKE);
				linePaint3.setColor(Color.GRAY);
				linePaint3.setStrokeWidth(1);
				Paint paint = new Paint();
				paint.setARGB(255, 0, 0, 0);
				paint.setTextSize(12 * viewDensity);
				paint.setColor(Color.BLACK);
				paint.setAntiAlias(true);
				// The loop has no increment: each pass sets i to the current tick's x from
				// nowDate's offset and then steps nowDate, and the loop ends once i reaches the
				// view width.
				for (int i = 0; i < this.getWidth();) {
					int Dia2 = nowDate.get(Calendar.YEAR) - startDate.get(Calendar.YEAR);
					int monthDia = differenceMonth(nowDate.getTime(), startDate.getTime());
					// Holds whole days, not months, since startDate (milliseconds / 86400000).
					int monthDia2 = (int) ((nowDate.getTimeInMillis() - startDate.getTimeInMillis()) / 86400000);//24時間*60分*60秒*1000
					// Below 0.03 the ticks are five years apart, with a long, dated tick where the
					// year offset is a multiple of 50.
					if (drawScale < 0.03) {
						// Tick x in dp is years * 2 * drawScale * 100; at 0.02 that is 4 dp per
						// year, so five-year ticks are 20 dp apart.
						i = (int) (Dia2 * 2 * drawScale * 100);
						if (Dia2 % 50 == 0) {
							canvas.drawLine((i) * viewDensity, 10 * viewDensity, (i) * viewDensity, 60 * viewDensity, linePaint);
							canvas.drawText(timesdf.format(nowDate.getTime()), (i + 2) * viewDensity, 11 * viewDensity, paint);
						} else {
							canvas.drawLine((i) * viewDensity, 20 * viewDensity, (i) * viewDensity, 60 * viewDensity, linePaint2);
						}

						nowDate.add(Calendar.YEAR, 5);
					} else if (drawScale >= 0.03 && drawScale < 0.07) {
						i = (int) (Dia2 * 2 * drawScale * 100);
						if (Dia2 % 50 == 0) {
							canvas.drawLine((i) * viewDensity, 10 * viewDensity, (i) * viewDensity, 60 * viewDensity, linePaint);
							canvas.drawText(timesdf.format(nowDate.getTime()), (i + 2) * viewDensity, 11 * viewDensity, paint);
						} else {
							canvas.drawLine((i) * viewDensity, 20 * viewDensity, (i) * viewDensity, 60 * viewDensity, linePaint2);
							canvas.drawText(nowDate.get(Calendar.YEAR) + "", (i + 2) * viewDensity, 31 * viewDensity, paint);
						}
						nowDate.add(Calendar.YEAR, 5);
					} else if (drawScale >= 0.07 && drawScale < 0.17) {
						i = (int) (Dia2 * 2 * drawScale * 100);
						if (Dia2 % 5 == 0) {
							canvas.drawLine((i) * viewDensity, 10 * viewDensity, (i) * viewDensity, 60 * viewDensity, linePaint);
							canvas.drawText(timesdf.format(nowDate.getTime()), (i + 2) * viewDensity, 11 * viewDensity, paint);
						} else {
							canvas.drawLine((i) * viewDensity, 20 * viewDensity, (i) * viewDensity, 60 * viewDensity, linePaint2);

						}
						nowDate.add(Calendar.YEAR, 1);
					} else if (drawScale >= 0.17 && drawScale < 0.6) {
						i = (int) (Dia2 * 2 * drawScale * 100);
						if (Dia2 % 5 == 0) {
							canvas.drawLine((i) * viewDensity, 10 * viewDensity, (i) * viewDensity, 60 * viewDensity, linePaint);
							canvas.drawText(timesdf.format(nowDate.getTime()), (i + 2) * viewDensity, 11 * viewDensity, paint);
						} else {
							canvas.drawLine((i) * viewDensity, 20 * viewDensity, (i) * viewDensity, 60 * viewDensity, linePaint2);
							canvas.drawText(nowDate.get(Calendar.YEAR) + "", (i + 2) * viewDensity, 31 * viewDensity, paint);
						}
						nowDate.add(Calendar.YEAR, 1);
					} else if (drawScale >= 0.6 && drawScale < 0.9) {
						i = (int) ((Dia2 * 2 + (float) monthDia / 12 * 2) * drawScale * 100);
						if (monthDia % 12 == 0) {
							canvas.drawLine((i) * viewDensity, 10 * viewDensity, (i) * viewDensity, 60 * viewDensity, linePaint);
							canvas.drawText(timesdf.format(nowDate.getTime()), (i + 2) * viewDensity, 11 * viewDensity, paint);
						} else {
							canvas.drawLine((i) * viewDensity, 20 * viewDensity, (i) * viewDensity, 60 * viewDensity, linePaint2);
							canvas.drawText((nowDate.get(Calendar.MONTH) + 1) + "", (i + 2) * viewDensity, 31 * viewDensity, paint);
						}
						nowDate.add(Calendar.MONTH, 1);
					} else if (drawScale >= 0.9) {
						i = (int) ((Dia2 * 2 + (float) monthDia / 12 * 2) * drawScale * 100);
						if (monthDia2 % 12 == 0) {
							canvas.drawLine((i) * viewDensity, 10 * viewDensity, (i) * viewDensity, 60 * viewDensity, linePaint);
							canvas.drawText(timesdf.format(nowDate.getTime()), (i + 2) * viewDensity, 11 * viewDensity, paint);
						} else {
							canvas.drawLine((i) * viewDensity, 20 * viewDensity, (i) * viewDensity, 60 * viewDensity, linePaint2);
							canvas.drawText((nowDate.get(Calendar.MONTH) + 1) + "/" + nowDate.get(Calendar.DAY_OF_MONTH), i + 2, 25, paint);
						}
						nowDate.add(Calendar.MONTH, 1);
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Forces the width to the chart width and the height to 60 dp, whatever the parent
			// offers.
			super.onMeasure(MeasureSpec.makeMeasureSpec((int) timelineViewWidth, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec((int) (60 * viewDensity), MeasureSpec.EXACTLY));
		}
	}
	/**
	 * The main chart: for each person row it draws event titles and a coloured life bar, then a
	 * red line at the present; it also handles the pinch zoom.
	 */
	public class TimelineView extends View implements View.OnTouchListener {
		PinchGestureDetector pinchGestureDetector = new PinchGestureDetector(new ScaleListener());
		public TimelineView(Context context) {
			super(context);
			setOnTouchListener(this);
		}
		@Override
		protected void onDraw(Canvas canvas) {
			try {
				canvas.drawColor(Color.WHITE);
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				Iterator timeItr = timelineList.iterator();
				// Row index, which turns into the row's y offset of cnt * personScale dp.
				int cnt = 0;
				while (timeItr.hasNext()) {
					Map lineMap = (Map) timeItr.next();
					String title = lineMap.get("title").toString();
					String gender = lineMap.get("sex").toString();

					Iterator eventItr = ((List) lineMap.get("events")).iterator();
					Calendar start = null, end = null;
					// Starts at -50 so the first titled event passes the spacing test when its x
					// is above 0.
					int beforeStartx = -50;
					int eventsCnt = 0;
					while (eventItr.hasNext()) {
						Map eventMap = (Map) eventItr.next();
						eventsCnt++;
						// start is the first event with a real date; "today" events are skipped
						// for it.
						if (start == null) {
							if (! eventMap.get("startdate").toString().equals("today")) {
								start = new GregorianCalendar();
								start.setTime(sdf.parse(eventMap.get("startdate").toString()));
							}
						}
						// end is taken from the last event, where "today" means now.
						if (eventsCnt == ((List) lineMap.get("events")).size()) {
							if (eventMap.get("startdate").toString().equals("today")) {
								end = Calendar.getInstance();
							} else {
								end = new GregorianCalendar();
								end.setTime(sdf.parse(eventMap.get("startdate").toString()));
							}
						}
						Calendar agoCal;
						if (eventMap.get("startdate").toString().equals("today")) {
							agoCal = Calendar.getInstance();
						} else {
							agoCal = new GregorianCalendar();
							agoCal.setTime(sdf.parse(eventMap.get("startdate").toString()));
						}

						int nenDia = agoCal.get(Calendar.YEAR) - startDate.get(Calendar.YEAR);
						int dayDia = (int) ((agoCal.getTimeInMillis() - startDate.getTimeInMillis()) / 86400000);

						// Event titles are placed by whole years only; an event 30 years after
						// startDate at 0.05 lands at 300 dp.
						int startX = (int) (nenDia * 2 * drawScale * 100);
						// A title is drawn only if it is more than 50 dp right of the last drawn
						// one and not blank, so close events are left out, as the help text says.
						if (beforeStartx + 50 < startX && eventMap.get("title").toString().trim().length() != 0) {
							String eventTitle = eventMap.get("title").toString();

							// 描画
							Paint paint = new Paint();
							paint.setARGB(255, 0, 0, 0);
							paint.setTextSize(12 * viewDensity);
							paint.setColor(Color.BLACK);
							paint.setAntiAlias(true);
							// The baseline is the row top plus 6 dp plus half of the 12 dp text
							// size.
							canvas.drawText(eventTitle, startX * viewDensity, (cnt * personScale + 6) * viewDensity + 12 * viewDensity / 2, paint);
							beforeStartx = startX;
						}
					}
					Paint linePaint = new Paint();
					linePaint.setStyle(Paint.Style.FILL);
					// Sex "0" gets a blue bar and any other value a pink one, matching the
					// men/women split in getFamilyTreePersons.
					if (gender.equals("0")) {
						linePaint.setARGB(255, 181, 186, 255);
					} else {
						linePaint.setARGB(255, 255, 186, 189);
					}
					int startnenDia = start.get(Calendar.YEAR);
					int startnenDia2 = startDate.get(Calendar.YEAR);
					int startDia = (int) ((start.getTimeInMillis() - startDate.getTimeInMillis()) / 86400000);
					// The bar uses days / 365 for a finer position than the titles; 3650 days at
					// 0.05 gives 10 years, or 100 dp.
					int startFixX = (int) (startDia / 365.0 * 2 * drawScale * 100);

					int endnenDia = end.get(Calendar.YEAR);
					int endnenDia2 = startDate.get(Calendar.YEAR);
					int endDia = (int) ((end.getTimeInMillis() - startDate.getTimeInMillis()) / 86400000);
					int endFixX = (int) (endDia / 365.0 * 2 * drawScale * 100);
					// The bar starts 15 dp below the row top and is half a row tall.
					canvas.drawRect(startFixX * viewDensity, (personScale * cnt + 15) * viewDensity, endFixX * viewDensity, (personScale * cnt + 15 + personScale / 2) * viewDensity, linePaint);
					cnt++;
				}
				//現在の日付を描画
				int nowDia = (int) ((new Date().getTime() - startDate.getTimeInMillis()) / 86400000);
				// The present line uses the committed scale rather than drawScale.
				int nowFixX = (int) (nowDia / 365.0 * 2 * scale * 100);
				Paint linePaint = new Paint();
				linePaint.setStyle(Paint.Style.STROKE);
				linePaint.setColor(Color.RED);
				linePaint.setStrokeWidth(2 * viewDensity);
				canvas.drawLine(nowFixX * viewDensity, 0, nowFixX * viewDensity, canvas.getHeight(), linePaint);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// The size comes from the shared fields, so changing them and calling requestLayout
			// resizes the chart.
			super.onMeasure(MeasureSpec.makeMeasureSpec((int) (timelineViewWidth), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec((int) timelineViewHeight, MeasureSpec.EXACTLY));
		}
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Every touch goes to the pinch detector first.
			pinchGestureDetector.onTouchEvent(event);
			// When the second finger lifts, the live zoom becomes the committed one, so the next
			// pinch multiplies from the new zoom.
			if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP) {
				//縮小の倍率を更新
				scale = drawScale;
			}
			return true;
		}
		/**
		 * Turns the finger distance ratio into a new drawScale and resizes the chart and the ruler
		 * to match.
		 */
		private class ScaleListener implements PinchGestureDetector.PinchGestureListener {

			@Override
			public void onPinchGestureListener(PinchGestureDetector detector) {
				// scale stays fixed during a pinch, so drawScale is scale times this ratio;
				// spreading the fingers to twice the distance at 0.05 gives 0.1, the yearly tick
				// band.
				float sc = detector.getDistance() / detector.getPreDistance();
				// Zoom above 0.4 is refused, and the view keeps its last size.
				if (scale * sc > 0.4) {
					return;
				}
				drawScale = scale * sc;
				Calendar nowCal = Calendar.getInstance();
				int Dia2 = nowCal.get(Calendar.YEAR) - startDate.get(Calendar.YEAR);
				BothScrollView sv = (BothScrollView) FamilyTreeTimelineActivity.this.findViewById(R.id.timelineScrollView);
				SeekBar seekBar = (SeekBar) FamilyTreeTimelineActivity.this.findViewById(R.id.seekBar);
				// The same width formula as the handler, with the live zoom and the viewport as
				// the minimum.
				timelineViewWidth = (Dia2 * 2 * drawScale * 100 + 50) * viewDensity;
				timelineViewHeight = (float) timelineList.size() * (seekBar.getProgress() + 10) * viewDensity;
				if (timelineViewWidth < sv.getWidth()) {
					timelineViewWidth = sv.getWidth();
				}
				// Only the chart and the ruler change width; the name column's width is fixed.
				timelineView.requestLayout();
				gridView.requestLayout();
				timelineView.invalidate();
				gridView.invalidate();
			}
		}
	}
	/**
	 * Handles the login dialog buttons: positive opens the settings fragment, neutral the
	 * registration fragment and negative the top screen.
	 */
	public class NoLoginListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent prefIntent = new Intent(FamilyTreeTimelineActivity.this,
						SetFragmentActivity.class);
					prefIntent.putExtra("fragment", PreferenceFragment.class.getName());
					startActivity(prefIntent);

					break;
				case DialogInterface.BUTTON_NEUTRAL:
					Intent regIntent = new Intent(FamilyTreeTimelineActivity.this,
						SetFragmentActivity.class);
					regIntent.putExtra("fragment", UserRegistSelectFragment.class.getName());
					startActivity(regIntent);

					break;
				case DialogInterface.BUTTON_NEGATIVE:
					Intent topIntent = new Intent(FamilyTreeTimelineActivity.this,
						TopActivity.class);
					startActivity(topIntent);
					break;
			}
		}
	}
	/*
	 * 検索機能利用時
	 */
	public class JoinPremiumListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			Intent premiumIntent = new Intent(FamilyTreeTimelineActivity.this,
				SetFragmentActivity.class);
			premiumIntent.putExtra("fragment", JoinPremiumFragment.class.getName());
			startActivity(premiumIntent);
		}
	}
	/**
	 *  家族構成 家系図情報
	 */
	public void getFamilyTreePersons(int userId) {
		try {
			String url = getText(R.string.http).toString() +
					getText(R.string.serverUrl).toString() +
					"/familyTree/familyTreePersons3JSON.htm?";
			ArrayList postKey = new ArrayList();
			postKey.add(new BasicNameValuePair("createdUserId", Integer.toString(userId)));

			String params = URLEncodedUtils.format(postKey, "UTF-8");

			HttpGet request = new HttpGet(url + params);

			DefaultHttpClient client = new DefaultHttpClient();
			client.setCookieStore(SerializableCookieStore.cookieStore);
			HttpResponse response = client.execute(request);
			SerializableCookieStore.cookieStore = client.getCookieStore();
			int status = response.getStatusLine().getStatusCode();

			if (status != HttpStatus.SC_OK) {
				throw new Exception("");
			}
			//Web上から読み出すHTMLのテキストコードはUTF-8
			String json = EntityUtils.toString(response.getEntity(), "UTF-8");
			// The lists are reset only after a 200 status, so a failed request keeps the old lists
			// and a failed parse leaves them empty or partly filled.
			familyTreePersons = new ArrayList();
			familyTreePersonMenCombo = new ArrayList();
			familyTreePersonWomenCombo = new ArrayList();

			if (json != null && json.length() != 0 && ! (json.equals("{\"result\":\"fail\"}"))) {
				JSONObject jsonObj = new JSONObject(json);
				JSONArray jsonObj2 = jsonObj.getJSONArray("list");
				for (int i = 0; i < jsonObj2.length(); i++) {
					Map map = new HashMap();
					Iterator itr = jsonObj2.getJSONObject(i).keys();
					while (itr.hasNext()) {
						String key = (String) itr.next();
						// Every value is stored as a string, with a JSON null stored as "".
						map.put(key, jsonObj2.getJSONObject(i).get(key).equals(JSONObject.NULL) ? "" : jsonObj2.getJSONObject(i).getString(key));
					}
					familyTreePersons.add(map);
				}
				if (familyTreePersons.size() != 0) {
					// The combo lists are built only for the logged-in user's own tree.
					if (loginUserId == userId) {
						//家系図コンボ作成
						Iterator itr = familyTreePersons.iterator();
						while (itr.hasNext()) {
							Map persMap = (Map) itr.next();
							String sex = persMap.get("sex").toString();
							Map combo = new HashMap();

							// With surname "不明" and a non-empty given name, only the given name is
							// shown; otherwise it is surname, a space and the given name.
							if (persMap.get("myojiKanji").toString().equals("不明") &&
									persMap.get("namae").toString().length() != 0) {
								// Each combo is a one-entry map from personId to the display name.
								combo.put(persMap.get("personId").toString(), persMap.get("namae").toString());
							} else {
								combo.put(persMap.get("personId").toString(), persMap.get("myojiKanji").toString() + " " + persMap.get("namae").toString());
							}
							// Sex "0" goes to the men list and every other value to the women
							// list.
							if (sex.equals("0")) {
								familyTreePersonMenCombo.add(combo);
							} else {
								familyTreePersonWomenCombo.add(combo);
							}
						}

					}

				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 *  配偶者リストを取得（取得できない場合は false）
	 */
	public boolean getFamilyTreeSpouse(int userId) {
		try {
			//サーバーアクセスを指定
			String url = getText(R.string.http).toString() +
					getText(R.string.serverUrl).toString() +
					"/familyTree/familyTreeSpouseJSON.htm?";
			ArrayList postKey = new ArrayList();
			postKey.add(new BasicNameValuePair("createdUserId", Integer.toString(userId)));

			String params = URLEncodedUtils.format(postKey, "UTF-8");

			HttpGet request = new HttpGet(url + params);

			DefaultHttpClient client = new DefaultHttpClient();
			client.setCookieStore(SerializableCookieStore.cookieStore);
			HttpResponse response = client.execute(request);
			SerializableCookieStore.cookieStore = client.getCookieStore();
			int status = response.getStatusLine().getStatusCode();
			if (status != HttpStatus.SC_OK) {
				throw new Exception("");
			}
			// Reset only after a 200 status, so a non-200 reply leaves the previous spouse list in
			// place.
			familyTreeSpouse = new ArrayList();

			//Web上から読み出すHTMLのテキストコードはUTF-8
			String json = EntityUtils.toString(response.getEntity(), "UTF-8");
			if (json != null && json.length() != 0 && ! (json.equals("{\"result\":\"fail\"}"))) {
				JSONObject jsonObj = new JSONObject(json);
				JSONArray jsonObj2 = jsonObj.getJSONArray("list");

				for (int i = 0; i < jsonObj2.length(); i++) {
					Map map = new HashMap();
					Iterator itr = jsonObj2.getJSONObject(i).keys();
					while (itr.hasNext()) {
						String key = (String) itr.next();
						map.put(key, jsonObj2.getJSONObject(i).get(key).equals(JSONObject.NULL) ? "" : jsonObj2.getJSONObject(i).getString(key));
					}
					familyTreeSpouse.add(map);
				}
				return true;
			}

		} catch (Exception e) {
		}
		return false;
	}
	/**
	 * The 80 dp name column: each row shows the person's title and age, and a tap opens that
	 * person's details.
	 */
	public class NameView extends View {
		public NameView(Context context) {
			super(context);
		}
		@Override
		protected void onDraw(Canvas canvas) {
			try {
				canvas.drawColor(Color.WHITE);
				Iterator timeItr = timelineList.iterator();
				int cnt = 0;
				while (timeItr.hasNext()) {
					Map lineMap = (Map) timeItr.next();
					String title = "";

					Iterator eventItr = ((List) lineMap.get("events")).iterator();
					Calendar start = null, end = null;
					int eventsCnt = 0;
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
					while (eventItr.hasNext()) {
						Map eventMap = (Map) eventItr.next();
						eventsCnt++;
						if (start == null) {
							if (! eventMap.get("startdate").toString().equals("today")) {
								start = new GregorianCalendar();
								start.setTime(sdf.parse(eventMap.get("startdate").toString()));
							}
						}
						if (eventsCnt == ((List) lineMap.get("events")).size()) {
							if (eventMap.get("startdate").toString().equals("today")) {
								end = Calendar.getInstance();
							} else {
								end = new GregorianCalendar();
								end.setTime(sdf.parse(eventMap.get("startdate").toString()));
							}
						}

					}
					// The age runs from the first dated event to the last event, so a row ending
					// in "today" shows the current age.
					Calendar nowCal = end;
					int nenDia = nowCal.get(Calendar.YEAR) - start.get(Calendar.YEAR);
					// 誕生日前なら年齢を1引く
					if (nowCal.get(Calendar.MONTH) < start.get(Calendar.MONTH) ||
							(nowCal.get(Calendar.MONTH) == start.get(Calendar.MONTH) &&
									nowCal.get(Calendar.DAY_OF_MONTH) < start.get(Calendar.DAY_OF_MONTH))) {
						// Takes a year off when the end month/day is before the start month/day;
						// start month 5 day 20 and end month 5 day 10 lose one year.
						nenDia = nenDia - 1;
					}
					if (lineMap.get("title") != null) {
						title = lineMap.get("title").toString();
					}
					// Ages of 120 and over are not shown.
					if (nenDia < 120) {
						title += "(" + nenDia + "歳)";
					}
					// The text is fitted to the 80 dp column and then capped at 20 dp.
					int txtSize = getTextSize(viewDensity * 80, title);
					if (txtSize > viewDensity * 20) {
						txtSize = (int) (viewDensity * 20);
					}
					// 描画
					Paint paint = new Paint();
					paint.setARGB(255, 0, 0, 0);
					paint.setTextSize(txtSize);
					paint.setColor(Color.BLACK);
					paint.setAntiAlias(true);
					// The baseline is the text size in px plus a quarter row plus cnt rows, in dp
					// times density.
					canvas.drawText(title, 0, txtSize + (personScale / 4 + cnt * personScale) * viewDensity, paint);
					cnt++;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(MeasureSpec.makeMeasureSpec((int) (80 * viewDensity), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec((int) (timelineViewHeight), MeasureSpec.EXACTLY));
		}
		/**
		 * Grows the size by 1 from 1 until measureText reaches width and returns the last size
		 * that fit, then caps it at the row height in px minus 1; empty text gives 1.
		 */
		int getTextSize(float width, String text) {

			if (text == null || 0 == text.length()) {
				return 1;
			}
			boolean calc = true;
			int step = 1;//ステップ
			int j = 1;
			while (calc) {
				Paint paint = new Paint();
				paint.setTextSize(j);
				float wid = paint.measureText(text);
				if (wid < width) {
					j++;
				} else {
					calc = false;
					j = j - step;
				}
			}
			if (j > (personScale) * viewDensity) {
				// With a 20 dp row at density 2 the cap is 39.
				j = (int) (personScale * viewDensity) - 1;
			}
			return j;
		}
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Only the finger lift opens a person, so a drag that scrolls the column opens nothing
			// until the finger leaves the screen.
			if (event.getAction() == MotionEvent.ACTION_UP) {
				//タップしたy座標を取得
				int tapY = (int) event.getY();

				//押された位置に存在するMapを取得
				float tapLine = tapY / (personScale * viewDensity);
				// A negative value or one above the row count returns false.
				if (tapLine < 0f || tapLine > timelineList.size()) {
					return false;
				}
				final Map m = (Map) timelineList.get((int) tapLine);
				// The person's details, then the family lists and the spouse list, are loaded on a
				// pool thread before the info screen opens.
				AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
					HashMap personMap;
					@Override
					protected Void doInBackground(Void... params) {
						try {
							ArrayList postKey = new ArrayList();
							// The row id carries a "familyTimeline-" prefix that is stripped to
							// get the personId.
							postKey.add(new BasicNameValuePair("personId",
								m.get("id").toString().replace("familyTimeline-", "")));

							//キーと値をURLエンコード
							String param = URLEncodedUtils.format(postKey, "UTF-8");

							new DefaultHttpClient();
							String url = "https://service.example/familyTree/familyTreePersonJSON.htm?";
							HttpGet request = new HttpGet(url + param);
							DefaultHttpClient client = new DefaultHttpClient();
							// The same static cookie store as the other requests.
							client.setCookieStore(store.cookieStore);
							HttpResponse response = client.execute(request);
							store.cookieStore = client.getCookieStore();

							int status = response.getStatusLine().getStatusCode();
							if (status != HttpStatus.SC_OK) {
								throw new Exception("");
							}
							//Web上から読み出すHTMLのテキストコードはUTF-8
							String json = EntityUtils.toString(response.getEntity(), "UTF-8");
							if (json != null && json.length() != 0 && ! (json.equals("{\"result\":\"fail\"}"))) {
								JSONObject jsonObj = new JSONObject(json);
								HashMap map = new HashMap();
								Iterator itr = jsonObj.keys();
								while (itr.hasNext()) {
									String key = (String) itr.next();
									map.put(key, jsonObj.get(key).equals(JSONObject.NULL) ? "" : jsonObj.getString(key));
								}
								personMap = map;
							}
							// The family lists are fetched after the person; if the spouse list
							// fails, personMap is set to null, but the screen still opens.
							getFamilyTreePersons(loginUserId);
							if (!getFamilyTreeSpouse(loginUserId)) {
								personMap = null;
							}
						} catch (Exception e) {
						}
						return null;
					}
					@Override
					protected void onPostExecute(Void result) {
						try {
							// Closes the progress dialog from onPreExecute before leaving.
							if (progressDialog != null) {
								progressDialog.cancel();
							}
							Intent intent = null;
							intent = new Intent(FamilyTreeTimelineActivity.this,
								FamilyTreePersonInfoActivity.class);
							intent.putExtra("personMap", personMap);
							intent.putExtra("loginUserId", loginUserId);
							intent.putExtra("selectedUserId", selectedUserId);
							intent.putExtra("treeNo", treeNo);

							// The ArrayLists of HashMaps are Serializable, so they can travel as
							// intent extras.
							intent.putExtra("familyTreePersonMenCombo", familyTreePersonMenCombo);
							intent.putExtra("familyTreePersonWomenCombo", familyTreePersonWomenCombo);
							intent.putExtra("familyTreeSpouse", familyTreeSpouse);

							// The person list is written to a private file instead of travelling
							// in the intent.
							JSONArray jsonArrayToStore = new JSONArray(familyTreePersons);

							String filename = "familyTreePersons.json";
							try {
								FileOutputStream fileout = openFileOutput(filename, MODE_PRIVATE);
								OutputStreamWriter outputWriter = new OutputStreamWriter(fileout, "UTF-8");
								PrintWriter pw = new PrintWriter(outputWriter);
								// Writes the "values" member of the tree that Gson builds from the
								// JSONArray.
								String jsonString = new GsonBuilder().create().toJsonTree(jsonArrayToStore).getAsJsonObject().get("values").toString();
								pw.append(jsonString);
								pw.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
							intent.putExtra("unlinkPersons", unlinkPersons);

							intent.putExtra("isPremium", isPremium);
							startActivity(intent);
						} catch (Exception e) {
						}
					}
					@Override
					protected void onPreExecute() {

						// Replaces the shared progress dialog field, which onPostExecute then
						// closes.
						progressDialog = MyProgressFragment.newInstance("データ取得中…");
						progressDialog.show(getFragmentManager(), "Tag");
					}
				};

				// The thread pool executor runs this task in parallel with others, such as the
				// banner load.
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			return true;
		}
	}

	/**
	 * Loads up to three banner slots from a remote HTML page in the background, then shows one
	 * chosen at random on the banner button and routes its click.
	 */
	void getButtonLink(){
	    AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
	        @Override
	        protected void onPreExecute() {
	        }
	        // Written in doInBackground and read in onPostExecute; AsyncTask makes background
	        // writes visible to onPostExecute.
	        String result;
			String bannerFamilyTree1image;
			String bannerFamilyTree1analytics;
			String bannerFamilyTree1url;
			String bannerFamilyTree2image;
			String bannerFamilyTree2analytics;
			String bannerFamilyTree2url;
			String bannerFamilyTree3image;
			String bannerFamilyTree3analytics;
			String bannerFamilyTree3url;
	        @Override
	        protected Void doInBackground(Void... params) {
				try {
					//サーバーアクセスを指定
				    HttpGet request = new HttpGet("https://company.example/android/bannerLink.html");

				    DefaultHttpClient client = new DefaultHttpClient();
				    HttpResponse response = client.execute(request);
				    int status = response.getStatusLine().getStatusCode();

				    if (status == HttpStatus.SC_OK) {
				        //Web上から読み出すHTMLのテキストコードはUTF-8
				        result = EntityUtils.toString(response.getEntity(), "UTF-8");
				    } else {
				        throw new Exception("");
				    }
					org.jsoup.nodes.Document document = Jsoup.parse(result);
					Elements div = document.select("div");
					if(div.size() != 0){
				        // Each div is matched by its id; a repeated id overwrites the earlier
				        // value, and each value is the div's text.
				        for (Element el : div) {
				            if(el.id().equals("bannerFamilyTree1image")){
				                bannerFamilyTree1image = el.text();
				            } else if(el.id().equals("bannerFamilyTree1analytics")){
				                bannerFamilyTree1analytics = el.text();
				            } else if(el.id().equals("bannerFamilyTree1url")){
				                bannerFamilyTree1url = el.text();
				                } else if(el.id().equals("bannerFamilyTree2image")){
				                bannerFamilyTree2image = el.text();
				            } else if(el.id().equals("bannerFamilyTree2analytics")){
				                bannerFamilyTree2analytics = el.text();
				            } else if(el.id().equals("bannerFamilyTree2url")){
				                bannerFamilyTree2url = el.text();
				                } else if(el.id().equals("bannerFamilyTree3image")){
				                bannerFamilyTree3image = el.text();
				            } else if(el.id().equals("bannerFamilyTree3analytics")){
				                bannerFamilyTree3analytics = el.text();
				            } else if(el.id().equals("bannerFamilyTree3url")){
				                bannerFamilyTree3url = el.text();
				            }
				        }
					}
				}catch(Exception e){
				}
	            return null;
	        }

	        @Override
	        protected void onPostExecute(Void result) {
				try{
					List<Map<String, String>> bannerList = new ArrayList<Map<String, String>>();
					// A slot counts only when its image is non-empty; its url and analytics may be
					// null.
					if(bannerFamilyTree1image != null && bannerFamilyTree1image.length() != 0){
						Map <String, String>map = new HashMap<String, String>();
                        map.put("image", bannerFamilyTree1image);
                        map.put("url", bannerFamilyTree1url);
                        map.put("analytics", bannerFamilyTree1analytics);
                        bannerList.add(map);
					}
					if(bannerFamilyTree2image != null && bannerFamilyTree2image.length() != 0){
						Map <String, String>map = new HashMap<String, String>();
                        map.put("image", bannerFamilyTree2image);
                        map.put("url", bannerFamilyTree2url);
                        map.put("analytics", bannerFamilyTree2analytics);
                        bannerList.add(map);
					}
					if(bannerFamilyTree3image != null && bannerFamilyTree3image.length() != 0){
						Map <String, String>map = new HashMap<String, String>();
                        map.put("image", bannerFamilyTree3image);
                        map.put("url", bannerFamilyTree3url);
                        map.put("analytics", bannerFamilyTree3analytics);
                        bannerList.add(map);
					}

					if(bannerList != null && ! bannerList.isEmpty()){
						// Math.random() is below 1, so for 3 banners rand is 0, 1 or 2.
						rand = (int) (Math.random() * bannerList.size());
						ImageButton bannerButton = (ImageButton) findViewById(R.id.familyTreeBannerButton);
						bannerButton.setVisibility(View.VISIBLE);
						if(bannerList.get(rand).get("image") != null && bannerList.get(rand).get("image").length() != 0){
							// GIFs go to Glide; other images go to getImageAsync, which decodes
							// one frame.
							if(bannerList.get(rand).get("image").endsWith(".gif")){
							    Glide.with(FamilyTreeTimelineActivity.this)
									.load(bannerList.get(rand).get("image")).into(bannerButton);
							} else {
								getImageAsync(bannerList.get(rand).get("image"), bannerButton);
							}
						}
						// Without a url the button shows but gets no click listener.
						if(bannerList.get(rand).get("url") != null && bannerList.get(rand).get("url").length() != 0){
							bannerButton.setOnClickListener(new View.OnClickListener(){

								@SuppressWarnings("static-access")
								@Override
								public void onClick(View v) {

									if(bannerList.get(rand).get("analytics") != null && bannerList.get(rand).get("analytics").length() != 0){
										FirebaseAnalytics mFirebaseAnalytics = null;
										// getInstance is static, so calling it through the null
										// variable is a plain static call.
										mFirebaseAnalytics = mFirebaseAnalytics.getInstance(FamilyTreeTimelineActivity.this);
										Bundle bundle = new Bundle();
										bundle.putString(FirebaseAnalytics.Param.ITEM_ID, bannerList.get(rand).get("analytics"));
										bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tap");
										bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "bannerFamilyTree");
										mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
									}
									// A url with "referenceDownload.htm" or
									// "familyTreeRollIntro.htm" opens a screen in the app after
									// hiding the keyboard; any other url opens in the browser.
									if(bannerList.get(rand).get("url").contains("referenceDownload.htm")){
										((InputMethodManager) getSystemService(
											Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
												v.getWindowToken(), 0);

										Intent prefIntent = new Intent(FamilyTreeTimelineActivity.this,
											SetFragmentActivity.class);
										prefIntent.putExtra("fragment", ReferenceDownloadFragment.class.getName());
										startActivity(prefIntent);
									} else if(bannerList.get(rand).get("url").contains("familyTreeRollIntro.htm")){
										((InputMethodManager) getSystemService(
											Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
												v.getWindowToken(), 0);

										Intent intent = new Intent(FamilyTreeTimelineActivity.this,
											FamilyTreeRollActivity.class);
										startActivity(intent);
									} else {
										Intent sendintent = new Intent(Intent.ACTION_VIEW,
												Uri.parse(bannerList.get(rand).get("url")));
										startActivity(sendintent);
									}
								}
							});
						}
					}
				}catch(Exception e){
					e.printStackTrace();
				}
	        }
	    };
	    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	/**
	 * Downloads and decodes an image on a pool thread and sets it on the button on the UI thread.
	 */
	public void getImageAsync(final String url, final ImageButton imageButton) {
	    AsyncTask<String, Integer, Bitmap> task = new AsyncTask<String, Integer, Bitmap>() {
	        @Override
	        protected void onPreExecute() {
	        }
	        String result;
	        @Override
	        protected Bitmap doInBackground(String... params) {
				try {
					URL connectUrl = new URL(url);
					InputStream in = connectUrl.openStream();
					try {
						return BitmapFactory.decodeStream(in);
					} finally {
						in.close();
					}
				} catch (Exception e) {
	            }
	            // Any failure returns null, so setImageBitmap receives null and the button shows
	            // no image.
	            return null;
	        }

	        @Override
	        protected void onPostExecute(Bitmap bitmap) {
				try {
					imageButton.setImageBitmap(bitmap);
					imageButton.setVisibility(View.VISIBLE);
				} catch (Exception e) {
					e.printStackTrace();
	            }
	        }
	    };
	    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
