/*
 * On every resume while logged in, loadFamilyTree logs in on a background thread with the saved
 * email and hashed password. It then fetches the person and spouse lists for treeUserId. Back on
 * the main thread it builds the name lists, writes familyTreePersons.json and calls
 * showFamilyTree. That method assigns each person a generation row and a column, then draws the
 * connecting lines and one PersonView per person on a gesture layout. The touch listener tells a
 * tap from a drag or pinch, and a tap opens person info with the lists passed as extras. Every
 * request passes the shared SerializableCookieStore.cookieStore in and stores it back.
 */
package net.obdefen.myojiAndroid;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.obdefen.util.network.SerializableCookieStore;
import net.obdefen.util.widget.GestureTransformableFrameLayout;
import net.obdefen.util.widget.MyProgressFragment;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 家系図画面：ログインユーザー（または指定されたユーザー）の家系図の人物を
 * 世代ごとに並べて表示する（親は上、配偶者は横、子は下）。人物をタップすると人物詳細を開く。
 */
public class FamilyTreeActivity extends TemplateFamilyTreeActivity {
	// 人物の大きさと間隔(dp)
	static final int PERSON_WIDTH = 60;
	static final int PERSON_HEIGHT = 110;
	/**
	 * The column pitch leaves a 16dp gap between people (76 - 60).
	 */
	static final int CELL_WIDTH = 76;
	/**
	 * The row pitch leaves a 50dp gap between generations (160 - 110). The horizontal
	 * parent-to-child line runs through the middle of that gap.
	 */
	static final int ROW_HEIGHT = 160;
	static final int MARGIN = 20;

	int selectedUserId;
	int treeNo = 0;
	/**
	 * treeUserId chooses the tree by these three fields, with createdUserId first.
	 */
	int createdUserId = 0; // 他のユーザーの家系図を表示する場合の作成者
	String personId;       // 中央に表示する人物
	/**
	 * Marks a return after adding a person. With normalPosition false it shows a notice once,
	 * after the next load, and is then cleared.
	 */
	boolean newData;
	boolean normalPosition = true;
	/**
	 * Computed once in onCreate from the saved credentials.
	 */
	boolean loggedIn;

	/**
	 * Each item is a HashMap of a server row whose values are all strings (see
	 * readFamilyTreeList).
	 */
	ArrayList familyTreePersons;
	ArrayList familyTreeSpouse = new ArrayList();
	/**
	 * Each item maps a personId to its display name. Men (sex "0") and everyone else are kept
	 * apart for the info screen.
	 */
	ArrayList familyTreePersonMenCombo = new ArrayList();
	ArrayList familyTreePersonWomenCombo = new ArrayList();
	/**
	 * Rebuilt on each showFamilyTree and passed to the person info screen.
	 */
	ArrayList unlinkPersons = new ArrayList();
	/**
	 * Hit-tested on a tap to find the person under the finger.
	 */
	ArrayList<PersonView> personViews = new ArrayList<PersonView>();

	private MyProgressFragment progressDialog;
	private AdView adView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.familytree_activity);
		setup(R.id.realtabcontent, null);
		createTabs();

		readExtras(getIntent());

		adView = (AdView) findViewById(R.id.adView);
		// Ads only for isPremium "0". The AdView from the layout is replaced by a new one with the
		// same id, sized by getAdSize and appended to the same parent.
		if (((MyojiAndroidApplication) getApplication()).isPremium.equals("0")) {
			AdRequest adRequest = new AdRequest.Builder().build();
			ViewGroup parent = (ViewGroup) adView.getParent();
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
		}
		getActionBar().setTitle("家系図");

		// タップで人物詳細、ドラッグで移動、ピンチで拡大縮小
		final GestureTransformableFrameLayout treeLayout = (GestureTransformableFrameLayout) findViewById(R.id.familyTreeLayout);
		// Movement beyond this many pixels turns a touch from a tap into a drag.
		final int touchSlop = ViewConfiguration.get(this).getScaledTouchSlop();
		treeLayout.setOnTouchListener(new View.OnTouchListener() {
			float downX;
			float downY;
			boolean tap;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					downX = event.getRawX();
					downY = event.getRawY();
					tap = true;
					break;
				// A second finger means a pinch, never a tap.
				case MotionEvent.ACTION_POINTER_DOWN:
					tap = false;
					break;
				case MotionEvent.ACTION_MOVE:
					// Raw screen coordinates are used so the layout moving under the finger during
					// a drag does not hide the movement.
					if (Math.abs(event.getRawX() - downX) > touchSlop || Math.abs(event.getRawY() - downY) > touchSlop) {
						tap = false;
					}
					break;
				case MotionEvent.ACTION_UP:
					if (tap) {
						for (PersonView personView : personViews) {
							// event.getX and getY are in the layout's own coordinates, the same
							// ones the children's bounds use. Only the first person hit is opened.
							if (event.getX() >= personView.getLeft() && event.getX() < personView.getRight()
									&& event.getY() >= personView.getTop() && event.getY() < personView.getBottom()) {
								openPersonInfo((HashMap) personView.getPersonMap());
								break;
							}
						}
					}
					break;
				}
				// Every event is also passed to the layout's own handler, which performs the drag
				// and pinch.
				return treeLayout.onTouch(v, event);
			}
		});

		SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
		String email = prefs.getString(getText(R.string.email).toString(), "");
		String hashedPassword = prefs.getString(getText(R.string.hashedPassword).toString(), "");
		// The user counts as logged in when either value is stored. Only when both are empty does
		// the dialog appear instead of loading.
		loggedIn = !(email.length() == 0 && hashedPassword.length() == 0);
		if (!loggedIn) {
			showNoLoginDialog();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// 人物の追加・削除後などに戻ってきた場合（onResumeで読み直す）
		setIntent(intent);
		readExtras(intent);
	}

	// 他の画面から渡された値
	void readExtras(Intent intent) {
		Bundle extras = intent.getExtras();
		if (extras == null) {
			// Without extras, an empty bundle gives every field its default.
			extras = new Bundle();
		}
		// loginUserId is kept when the caller does not pass it.
		if (extras.get("loginUserId") != null) {
			loginUserId = extras.getInt("loginUserId");
		}
		selectedUserId = extras.getInt("selectedUserId", 0);
		treeNo = extras.getInt("treeNo", 0);
		createdUserId = extras.getInt("createdUserId", 0);
		personId = extras.get("personId") != null ? extras.get("personId").toString() : null;
		newData = extras.getBoolean("newData", false);
		normalPosition = extras.getBoolean("normalPosition", true);
	}

	@Override
	public void onResume() {
		super.onResume();
		getActionBar().setTitle("家系図");
		if (adView != null) {
			adView.resume();
		}
		if (loggedIn) {
			loadFamilyTree();
		}
	}

	@Override
	protected void onPause() {
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}

	// 表示する家系図の作成者
	int treeUserId() {
		// For example, createdUserId 0, treeNo 2 and selectedUserId 15 give 15. With all three at
		// 0, the logged-in user's own tree is shown.
		if (createdUserId != 0) {
			return createdUserId;
		}
		if (treeNo != 0) {
			return selectedUserId;
		}
		return loginUserId;
	}

	/**
	 * ログインして家系図の人物と配偶者を取得し、表示する
	 */
	void loadFamilyTree() {
		final SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
		// Runs on the thread pool, not the default serial executor, so it does not wait behind
		// other AsyncTasks.
		new AsyncTask<Void, Void, Void>() {
			// Stays null when the login request fails before a result is read. onPostExecute then
			// shows the fetch failure message, not the login dialog.
			String loginResult;
			ArrayList persons;
			ArrayList spouse;

			@Override
			protected void onPreExecute() {
				progressDialog = MyProgressFragment.newInstance("データ取得中…");
				progressDialog.show(getFragmentManager(), "Tag");
			}

			@Override
			protected Void doInBackground(Void... params) {
				try {
					ArrayList postKey = new ArrayList();
					postKey.add(new BasicNameValuePair("email", prefs.getString(getText(R.string.email).toString(), "")));
					postKey.add(new BasicNameValuePair("hashedPassword", prefs.getString(getText(R.string.hashedPassword).toString(), "")));
					String url = getText(R.string.http).toString() + getText(R.string.serverUrl).toString()
							+ "/familyTree/login.htm?" + URLEncodedUtils.format(postKey, "UTF-8");

					DefaultHttpClient client = new DefaultHttpClient();
					// The store is passed in and saved back so the session cookie from this login
					// reaches the list requests that follow.
					client.setCookieStore(SerializableCookieStore.cookieStore);
					HttpResponse response = client.execute(new HttpGet(url));
					SerializableCookieStore.cookieStore = client.getCookieStore();
					// A status other than 200 goes to the catch, leaving loginResult and persons
					// null.
					if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
						throw new Exception("");
					}
					JSONObject json = new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));
					loginResult = json.getString("result");
					if (!loginResult.equals("success")) {
						return null;
					}
					// The user id arrives as a string in the JSON and is parsed. treeUserId may
					// then use it for the list requests below.
					loginUserId = Integer.parseInt(json.getString("userId"));
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
				persons = new ArrayList();
				if (!readFamilyTreeList("familyTreePersons3JSON.htm", treeUserId(), persons)) {
					persons = null;
				}
				spouse = new ArrayList();
				if (!readFamilyTreeList("familyTreeSpouseJSON.htm", treeUserId(), spouse)) {
					persons = null;
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if (progressDialog != null) {
					progressDialog.cancel();
				}
				TextView messageTextView = (TextView) findViewById(R.id.messageTextView);
				messageTextView.setVisibility(View.GONE);
				// Only an explicit refusal from the server shows the login dialog.
				if (loginResult != null && !loginResult.equals("success")) {
					showNoLoginDialog();
					return;
				}
				setLoginUserId(loginUserId);
				if (persons == null) {
					messageTextView.setText("家系図を取得できませんでした。しばらくお待ちいただき、再度お試しください。");
					messageTextView.setVisibility(View.VISIBLE);
					return;
				}
				familyTreePersons = persons;
				familyTreeSpouse = spouse;
				familyTreePersonMenCombo = new ArrayList();
				familyTreePersonWomenCombo = new ArrayList();
				for (Object person : persons) {
					Map map = (Map) person;
					Map combo = new HashMap();
					// A surname of "不明" with a given name shows the given name alone. Otherwise
					// the display name is surname, space, given name.
					if (map.get("myojiKanji").toString().equals("不明") && map.get("namae").toString().length() != 0) {
						combo.put(map.get("personId").toString(), map.get("namae").toString());
					} else {
						combo.put(map.get("personId").toString(), map.get("myojiKanji").toString() + " " + map.get("namae").toString());
					}
					// Any sex value other than "0" goes to the women list.
					if (map.get("sex").toString().equals("0")) {
						familyTreePersonMenCombo.add(combo);
					} else {
						familyTreePersonWomenCombo.add(combo);
					}
				}
				if (persons.size() == 0) {
					// An empty own tree opens the edit screen to register the user as its first
					// person and closes this one. An empty tree of someone else only shows a
					// message.
					if (treeUserId() == loginUserId) {
						// まだ人物がいない場合は、まず自分を登録する
						Intent intent = new Intent(FamilyTreeActivity.this, FamilyTreeEditPersonActivity.class);
						intent.putExtra("isPremium", ((MyojiAndroidApplication) getApplication()).isPremium);
						intent.putExtra("loginUserId", loginUserId);
						intent.putExtra("selectedUserId", selectedUserId);
						intent.putExtra("treeNo", treeNo);
						intent.putExtra("own", "1");
						intent.putExtra("relation", "");
						intent.putExtra("newData", true);
						startActivity(intent);
						finish();
					} else {
						messageTextView.setText("人物が登録されていません。");
						messageTextView.setVisibility(View.VISIBLE);
					}
					return;
				}
				// The file is written before the tree is drawn so the screens opened from it read
				// the current list.
				writeFamilyTreePersons();
				showFamilyTree();
				// newData is cleared right after, so this notice appears only once per addition.
				if (newData && !normalPosition) {
					new AlertDialog.Builder(FamilyTreeActivity.this)
						.setMessage("追加した人物を家系図の通常の位置に配置できませんでした。人物詳細の「登録済みの人とつなげる」から関係を設定してください。")
						.setNeutralButton("OK", null)
						.show();
				}
				newData = false;
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 *  家系図のリスト（人物・配偶者）を取得して list に足す（取得できない場合は false）
	 */
	boolean readFamilyTreeList(String page, int userId, ArrayList list) {
		try {
			ArrayList postKey = new ArrayList();
			postKey.add(new BasicNameValuePair("createdUserId", Integer.toString(userId)));
			String url = getText(R.string.http).toString() + getText(R.string.serverUrl).toString()
					+ "/familyTree/" + page + "?" + URLEncodedUtils.format(postKey, "UTF-8");

			DefaultHttpClient client = new DefaultHttpClient();
			client.setCookieStore(SerializableCookieStore.cookieStore);
			HttpResponse response = client.execute(new HttpGet(url));
			SerializableCookieStore.cookieStore = client.getCookieStore();
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				throw new Exception("");
			}
			String json = EntityUtils.toString(response.getEntity(), "UTF-8");
			// An empty body or the exact failure JSON returns false. Any other JSON without "list"
			// throws, which also returns false.
			if (json == null || json.length() == 0 || json.equals("{\"result\":\"fail\"}")) {
				return false;
			}
			JSONArray rows = new JSONObject(json).getJSONArray("list");
			for (int i = 0; i < rows.length(); i++) {
				HashMap map = new HashMap();
				Iterator itr = rows.getJSONObject(i).keys();
				while (itr.hasNext()) {
					String key = (String) itr.next();
					// JSON null becomes an empty string and every other value is stored through
					// getString as text. That is why later code compares values such as "0" as
					// strings.
					map.put(key, rows.getJSONObject(i).get(key).equals(JSONObject.NULL) ? "" : rows.getJSONObject(i).getString(key));
				}
				list.add(map);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 人物一覧を familyTreePersons.json に書く（人物詳細・関係・つながり・年表の画面が読む形：[{"nameValuePairs":{...}}, ...]）
	 */
	void writeFamilyTreePersons() {
		try {
			JSONArray rows = new JSONArray();
			for (Object person : familyTreePersons) {
				JSONObject row = new JSONObject();
				// Each row is wrapped as {"nameValuePairs": {...}}, the shape the other screens
				// read. A failed write is only printed and leaves the previous file in place.
				row.put("nameValuePairs", new JSONObject((Map) person));
				rows.put(row);
			}
			FileOutputStream fileout = openFileOutput("familyTreePersons.json", MODE_PRIVATE);
			PrintWriter pw = new PrintWriter(new OutputStreamWriter(fileout, "UTF-8"));
			pw.append(rows.toString());
			pw.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 人物の親（父・母、養子の場合は実父・実母も）のうち家系図にいる人のID
	ArrayList<String> parentIds(Map person, Map<String, Map> personById, String fatherKey, String motherKey) {
		// Keeps only IDs that are in the tree. A missing key or a parent outside the tree is
		// ignored.
		ArrayList<String> ids = new ArrayList<String>();
		for (String key : new String[] { fatherKey, motherKey }) {
			Object id = person.get(key);
			if (id != null && personById.containsKey(id.toString())) {
				ids.add(id.toString());
			}
		}
		return ids;
	}

	/**
	 * Covers both the adoptive and the birth parents, so layout and root detection treat either
	 * kind as a parent.
	 */
	ArrayList<String> allParentIds(Map person, Map<String, Map> personById) {
		ArrayList<String> ids = parentIds(person, personById, "fatherId", "motherId");
		ids.addAll(parentIds(person, personById, "realFatherId", "realMotherId"));
		return ids;
	}

	ArrayList<String> spouseIds(Map<String, ArrayList<String>> spouses, String id) {
		// Returns the stored list itself; callers only read it.
		return spouses.containsKey(id) ? spouses.get(id) : new ArrayList<String>();
	}

	/**
	 * 家系図を表示する：世代ごとに1行、親は上の行、配偶者は右隣、子は下の行（親の位置から右へ）
	 */
	void showFamilyTree() {
		float density = getResources().getDisplayMetrics().density;

		// LinkedHashMap keeps the server's order. That order decides who is placed first and so
		// shapes the layout.
		final Map<String, Map> personById = new LinkedHashMap<String, Map>();
		for (Object person : familyTreePersons) {
			personById.put(((Map) person).get("personId").toString(), (Map) person);
		}
		final Map<String, ArrayList<String>> spouses = new HashMap<String, ArrayList<String>>();
		// A pair is kept only when both people are in the tree. It is stored in both directions.
		for (Object spouse : familyTreeSpouse) {
			String husbandId = String.valueOf(((Map) spouse).get("husbandId"));
			String wifeId = String.valueOf(((Map) spouse).get("wifeId"));
			if (personById.containsKey(husbandId) && personById.containsKey(wifeId)) {
				if (!spouses.containsKey(husbandId)) spouses.put(husbandId, new ArrayList<String>());
				if (!spouses.containsKey(wifeId)) spouses.put(wifeId, new ArrayList<String>());
				spouses.get(husbandId).add(wifeId);
				spouses.get(wifeId).add(husbandId);
			}
		}

		// 世代：親より1つ下、配偶者と同じ
		final Map<String, Integer> generation = new HashMap<String, Integer>();
		for (String id : personById.keySet()) {
			generation.put(id, 0);
		}
		// Repeats passes that raise each person to max(parent + 1, spouse). For example, A is a
		// parent of B and C married B: B becomes 1, then C becomes 1. The loop stops on a pass
		// with no change or after one pass per person.
		for (int n = 0; n < personById.size(); n++) {
			boolean changed = false;
			for (String id : personById.keySet()) {
				int g = generation.get(id);
				for (String parentId : allParentIds(personById.get(id), personById)) {
					g = Math.max(g, generation.get(parentId) + 1);
				}
				for (String spouseId : spouseIds(spouses, id)) {
					g = Math.max(g, generation.get(spouseId));
				}
				if (g != generation.get(id)) {
					generation.put(id, g);
					changed = true;
				}
			}
			if (!changed) {
				break;
			}
		}

		// 列：家族ごとに左から、配偶者は右隣、子は親の列から右へ
		final Map<String, Integer> column = new HashMap<String, Integer>();
		// For each generation, the first column still free in that row.
		final Map<Integer, Integer> rowNext = new HashMap<Integer, Integer>();
		class Placer {
			int next(int g) {
				return rowNext.containsKey(g) ? rowNext.get(g) : 0;
			}

			/**
			 * Columns chosen here are never below the row's next free column, so the row's next
			 * free column only grows.
			 */
			void put(String id, int col) {
				column.put(id, col);
				rowNext.put(generation.get(id), col + 1);
			}

			/**
			 * Places a person at the later of their row's next free column and minCol. Their
			 * unplaced spouses go to the right of that column. Then every child of anyone in this
			 * family is placed depth-first from the person's column. A person who is already
			 * placed is returned at once, so each person gets exactly one column.
			 */
			void place(String id, int minCol) {
				if (column.containsKey(id)) {
					return;
				}
				int col = Math.max(next(generation.get(id)), minCol);
				put(id, col);
				ArrayList<String> family = new ArrayList<String>();
				family.add(id);
				for (String spouseId : spouseIds(spouses, id)) {
					if (!column.containsKey(spouseId)) {
						put(spouseId, Math.max(next(generation.get(spouseId)), col + 1));
						family.add(spouseId);
					}
				}
				// Every person is scanned for this family's parents. A child is placed once, even
				// with both parents in the family.
				for (String childId : personById.keySet()) {
					ArrayList<String> parents = allParentIds(personById.get(childId), personById);
					for (String parentId : family) {
						if (parents.contains(parentId)) {
							place(childId, col);
							break;
						}
					}
				}
			}

			/**
			 * The largest next free column, which equals the number of columns in use.
			 */
			int width() {
				int max = 0;
				for (int next : rowNext.values()) {
					max = Math.max(max, next);
				}
				return max;
			}
		}
		Placer placer = new Placer();
		// The first pass starts only from roots: people with no parents in the tree whose spouses
		// have none either. Someone who married in is therefore placed beside their spouse. Each
		// root starts at the current width, so families sit side by side.
		for (String id : personById.keySet()) {
			boolean root = allParentIds(personById.get(id), personById).isEmpty();
			for (String spouseId : spouseIds(spouses, id)) {
				if (!allParentIds(personById.get(spouseId), personById).isEmpty()) {
					root = false;
				}
			}
			if (root && !column.containsKey(id)) {
				placer.place(id, placer.width());
			}
		}
		// The second pass places anyone the roots never reached, such as people whose parent links
		// loop.
		for (String id : personById.keySet()) {
			placer.place(id, placer.width());
		}

		// 人物の位置(px)
		int personWidth = (int) (PERSON_WIDTH * density);
		int personHeight = (int) (PERSON_HEIGHT * density);
		final Map<String, int[]> position = new HashMap<String, int[]>();
		int maxGeneration = 0;
		for (String id : personById.keySet()) {
			// For example, column 2 and generation 1 at density 2 give x = (20 + 152) * 2 = 344
			// and y = (20 + 160) * 2 = 360.
			position.put(id, new int[] { (int) ((MARGIN + column.get(id) * CELL_WIDTH) * density),
					(int) ((MARGIN + generation.get(id) * ROW_HEIGHT) * density) });
			maxGeneration = Math.max(maxGeneration, generation.get(id));
		}

		// 線：親子（親の下から子の上へ）、配偶者（横）
		final ArrayList<float[]> lines = new ArrayList<float[]>();
		final ArrayList<float[]> realParentLines = new ArrayList<float[]>();
		unlinkPersons = new ArrayList();
		for (String id : personById.keySet()) {
			int[] child = position.get(id);
			float childX = child[0] + personWidth / 2f;
			// Halfway up the gap above the child, 25dp above its top.
			float middleY = child[1] - (ROW_HEIGHT - PERSON_HEIGHT) * density / 2;
			// Pass 0 draws the parents and pass 1 the birth parents. Each is an elbow: down from
			// the average of the parents' centres at the bottom of the lowest parent, across at
			// middleY, then down to the child's top.
			for (int kind = 0; kind < 2; kind++) {
				ArrayList<String> parents = kind == 0 ? parentIds(personById.get(id), personById, "fatherId", "motherId")
						: parentIds(personById.get(id), personById, "realFatherId", "realMotherId");
				if (parents.isEmpty()) {
					continue;
				}
				float parentX = 0;
				float parentBottom = 0;
				for (String parentId : parents) {
					parentX += position.get(parentId)[0] + personWidth / 2f;
					parentBottom = Math.max(parentBottom, position.get(parentId)[1] + personHeight);
				}
				parentX /= parents.size();
				ArrayList<float[]> target = kind == 0 ? lines : realParentLines;
				target.add(new float[] { parentX, parentBottom, parentX, middleY });
				target.add(new float[] { parentX, middleY, childX, middleY });
				target.add(new float[] { childX, middleY, childX, child[1] });
			}
			// Because spouses are stored both ways, each couple's line is added once from each
			// side.
			for (String spouseId : spouseIds(spouses, id)) {
				int[] spouse = position.get(spouseId);
				lines.add(new float[] { child[0] + personWidth / 2f, child[1] + personHeight / 2f,
						spouse[0] + personWidth / 2f, spouse[1] + personHeight / 2f });
			}
			// どの人ともつながっていない人物
			if (personById.size() > 1 && allParentIds(personById.get(id), personById).isEmpty() && spouseIds(spouses, id).isEmpty()) {
				boolean hasChild = false;
				for (Map other : personById.values()) {
					if (allParentIds(other, personById).contains(id)) {
						hasChild = true;
					}
				}
				if (!hasChild) {
					unlinkPersons.add(personById.get(id));
				}
			}
		}

		GestureTransformableFrameLayout treeLayout = (GestureTransformableFrameLayout) findViewById(R.id.familyTreeLayout);
		treeLayout.removeAllViews();
		personViews.clear();
		// For example, 3 columns at density 2 give (40 + 2 * 76 + 60) * 2 = 504 px.
		int treeWidth = (int) ((MARGIN * 2 + (placer.width() - 1) * CELL_WIDTH + PERSON_WIDTH) * density);
		int treeHeight = (int) ((MARGIN * 2 + maxGeneration * ROW_HEIGHT + PERSON_HEIGHT) * density);
		treeLayout.setLayoutParams(new FrameLayout.LayoutParams(treeWidth, treeHeight));

		final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(2 * density);
		// Added before the people, so the lines are drawn beneath them.
		treeLayout.addView(new View(this) {
			@Override
			protected void onDraw(Canvas canvas) {
				linePaint.setColor(Color.DKGRAY);
				for (float[] line : lines) {
					canvas.drawLine(line[0], line[1], line[2], line[3], linePaint);
				}
				// 実父・実母（養子元）は薄い色
				linePaint.setColor(Color.LTGRAY);
				for (float[] line : realParentLines) {
					canvas.drawLine(line[0], line[1], line[2], line[3], linePaint);
				}
			}
		}, new FrameLayout.LayoutParams(treeWidth, treeHeight));

		for (String id : personById.keySet()) {
			PersonView personView = new PersonView(this, (HashMap) personById.get(id), loginUserId, false);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(personWidth, personHeight);
			params.leftMargin = position.get(id)[0];
			params.topMargin = position.get(id)[1];
			treeLayout.addView(personView, params);
			personViews.add(personView);
		}

		// 指定された人物を中央に表示する
		treeLayout.setX(0);
		treeLayout.setY(0);
		if (personId != null && position.containsKey(personId)) {
			final int[] focus = position.get(personId);
			final float focusX = focus[0] + personWidth / 2f;
			final float focusY = focus[1] + personHeight / 2f;
			final View container = findViewById(R.id.fragment);
			// Posted so the container has been laid out and has its size. The person's centre is
			// then placed in the middle of it.
			container.post(new Runnable() {
				@Override
				public void run() {
					GestureTransformableFrameLayout treeLayout = (GestureTransformableFrameLayout) findViewById(R.id.familyTreeLayout);
					treeLayout.setX(container.getWidth() / 2f - focusX);
					treeLayout.setY(container.getHeight() / 2f - focusY);
				}
			});
		}
	}

	/**
	 * 人物詳細を開く
	 */
	void openPersonInfo(HashMap personMap) {
		// Passes the lists built in loadFamilyTree and showFamilyTree so the info screen can edit
		// relations without reloading.
		Intent intent = new Intent(this, FamilyTreePersonInfoActivity.class);
		intent.putExtra("personMap", personMap);
		intent.putExtra("loginUserId", loginUserId);
		intent.putExtra("selectedUserId", selectedUserId);
		intent.putExtra("treeNo", treeNo);
		intent.putExtra("familyTreePersonMenCombo", familyTreePersonMenCombo);
		intent.putExtra("familyTreePersonWomenCombo", familyTreePersonWomenCombo);
		intent.putExtra("familyTreeSpouse", familyTreeSpouse);
		intent.putExtra("unlinkPersons", unlinkPersons);
		intent.putExtra("isPremium", ((MyojiAndroidApplication) getApplication()).isPremium);
		startActivity(intent);
	}

	/**
	 * 未ログイン時：設定画面（ログイン）か新規登録へ案内する
	 */
	void showNoLoginDialog() {
		// The dialog cannot be dismissed without a button, and every button goes through
		// NoLoginListener.
		new AlertDialog.Builder(this)
			.setTitle("家系図")
			.setMessage("家系図を作成するには、基本情報設定が必要です。\n設定済みの方は「設定画面」からログインをお願いします。未登録の方は「新規登録」から登録をお願いします。")
			.setPositiveButton("設定画面", new NoLoginListener())
			.setNeutralButton("基本情報設定", new NoLoginListener())
			.setNegativeButton("キャンセル", new NoLoginListener())
			.setCancelable(false)
			.show();
	}

	public class NoLoginListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The positive button opens settings to log in, and the neutral button opens
			// registration.
			if (which == DialogInterface.BUTTON_POSITIVE) {
				Intent intent = new Intent(FamilyTreeActivity.this, SetFragmentActivity.class);
				intent.putExtra("fragment", PreferenceFragment.class.getName());
				startActivity(intent);
			} else if (which == DialogInterface.BUTTON_NEUTRAL) {
				Intent intent = new Intent(FamilyTreeActivity.this, SetFragmentActivity.class);
				intent.putExtra("fragment", UserRegistSelectFragment.class.getName());
				startActivity(intent);
			}
			// Every button closes this screen, cancel included, so the tree is never left open
			// without a login.
			finish();
		}
	}
}
