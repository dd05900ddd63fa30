/*
 * Shows a family-tree person and a person from another tree side by side, so the user can link the
 * two or decline the link. onCreate reads the ids from the launching intent or from saved state
 * and fills the left side from the locally loaded persons. It also starts a background thread
 * whose run method fetches the other person as JSON into toPerson. The handler then fills the
 * right side on the main thread. The link and unlink buttons set stateFlg and open a confirmation
 * whose UpdateListener sends fromPersonId, toPersonId and stateFlg to the server, then returns to
 * FamilyTreeActivity through SavedListener.
 */
package net.obdefen.myojiAndroid;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.params.BasicHttpParams;
import cz.msebera.android.httpclient.params.HttpConnectionParams;
import cz.msebera.android.httpclient.params.HttpParams;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.sharakova.android.urlimageview.UrlImageView;
import net.obdefen.util.network.SerializableCookieStore;
import net.obdefen.util.widget.MyProgressFragment;

import org.json.JSONObject;

/**
 * 家系図リンク処理
 *
 */
public class FamilyTreeLinkActivity extends TemplateFamilyTreeActivity implements Runnable {

	/**
	 * List of person maps returned by readFamilyTreePersons; onCreate searches it for the entry
	 * whose personId equals fromPersonId.
	 */
	ArrayList familyTreePersons;
	/**
	 * Shared by the initial fetch and the save task; each path cancels it when its work ends, and
	 * the save task replaces it with a new instance.
	 */
	private MyProgressFragment progressDialog;

	String myojiKanji = "";
	String statusText;
	boolean submitButtonTapped = false;
	boolean confirmDialogTapped = false;

	Map selectedFamilyTreePerson = new HashMap();
	/**
	 * Stored as a string extra; onSaveInstanceState skips it when null, so after a restore it can
	 * come back as null.
	 */
	String isPremium = "0";
	int loginUserId = 0;
	/**
	 * Optional extra: when the intent lacks it the int field stays 0, and the save request only
	 * sends it when treeNo is non-zero.
	 */
	int selectedUserId;
	/**
	 * Zero means no tree number was passed; UpdateListener uses that to leave both treeNo and
	 * selectedUserId out of the update query.
	 */
	int treeNo = 0;
	/**
	 * fromPersonId names the person shown on the left, looked up locally; toPersonId names the
	 * person on the right, fetched from the server by run.
	 */
	int fromPersonId = 0;
	int toPersonId = 0;
	/**
	 * Written by the background thread in run and read on the main thread by the handler and
	 * familyTreeListener; it stays null when the fetch or parse fails, and the handler checks for
	 * that.
	 */
	Map toPerson;

	/**
	 * One map per line of the country.csv asset, "value" holding the first column and "key" the
	 * second. A person's birthCountry is matched against "value", and the "key" text is displayed.
	 */
	ArrayList<Map<String, String>> countryList = new ArrayList<Map<String, String>>();
	ArrayList<String> countryStringsList = new ArrayList<String>();

	/**
	 * Set just before a confirmation dialog opens: "1" by the link button and "9" by the unlink
	 * button. doInBackground reads it when it builds the query, so the last button pressed decides
	 * the value sent.
	 */
	String stateFlg = "0";
	
	/**
	 * Indexed directly by the parsed birthPrefecture value: index 0 is the empty string, so 0
	 * shows nothing, and indices 1 to 47 give the listed names. Any other number throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private String[] prefectureStrings = {
			"",
			"北海道",
			"青森県",
			"岩手県",
			"宮城県",
			"秋田県",
			"山形県",
			"福島県",
			"茨城県",
			"栃木県",
			"群馬県",
			"埼玉県",
			"千葉県",
			"東京都",
			"神奈川県",
			"新潟県",
			"富山県",
			"石川県",
			"福井県",
			"山梨県",
			"長野県",
			"岐阜県",
			"静岡県",
			"愛知県",
			"三重県",
			"滋賀県",
			"京都府",
			"大阪府",
			"兵庫県",
			"奈良県",
			"和歌山県",
			"鳥取県",
			"島根県",
			"岡山県",
			"広島県",
			"山口県",
			"徳島県",
			"香川県",
			"愛媛県",
			"高知県",
			"福岡県",
			"佐賀県",
			"長崎県",
			"熊本県",
			"大分県",
			"宮崎県",
			"鹿児島県",
			"沖縄県",
	};

	//セッション情報格納
	private SerializableCookieStore store = new SerializableCookieStore();

	/**
	 * Reads the ids, starts the fetch of the right-hand person, fills the left-hand person
	 * synchronously from local data, loads the country list and wires the three buttons. The fetch
	 * thread starts before the country list is read. The handler still sees a full list, because
	 * its message is processed on the main thread only after onCreate has returned.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.familytree_link);

		// A fresh launch takes everything from the intent extras; a recreated activity takes the
		// same keys from the bundle through restoreState.
		if (savedInstanceState == null || savedInstanceState.isEmpty()) {
			isPremium = getIntent().getExtras().getString("isPremium");
			loginUserId = getIntent().getExtras().getInt("loginUserId");
			// treeNo and selectedUserId are read only when present, so a missing extra leaves the
			// field at 0; the other ids are read unconditionally and default to 0 when absent.
			if (getIntent().getExtras().containsKey("treeNo")) {
				treeNo = getIntent().getExtras().getInt("treeNo");
			}
			if (getIntent().getExtras().containsKey("selectedUserId")) {
				selectedUserId = getIntent().getExtras().getInt("selectedUserId");
			}
			fromPersonId = getIntent().getExtras().getInt("fromPersonId");
			toPersonId = getIntent().getExtras().getInt("toPersonId");
		} else {
			// statusText is reset only on recreation; the ids come back through restoreState, and
			// onRestoreInstanceState later applies the same values again.
			statusText = "";
			restoreState(savedInstanceState);
		}

		//編集画面の初期化
		familyTreePersons = readFamilyTreePersons();

		// 編集画面表示
		progressDialog = MyProgressFragment.newInstance("データ取得中…");
		// The dialog appears before the thread starts, so the handler's cancel always has a dialog
		// to close, on the success path and on the failure path.
		progressDialog.show(getFragmentManager(), "Tag");
		(new Thread(this)).start();

		// Starts as an empty map, so if no person has the id fromPersonId, the first
		// get(...).toString() below throws. fromPersonId must therefore match a loaded person; if
		// several match, the last one wins.
		Map fromPerson = new HashMap();
		for (int i = 0; i < familyTreePersons.size(); i++) {
			Map familyTreePerson = (Map) familyTreePersons.get(i);
			// Entries without a personId are skipped, and the id is compared as a parsed int, so a
			// stored "12" matches fromPersonId 12.
			if (familyTreePerson.get("personId") != null && Integer.parseInt(familyTreePerson.get("personId").toString()) == fromPersonId) {
				fromPerson = familyTreePerson;
			}
		}

		// 元の姓
		((TextView)findViewById(R.id.myojiKanjiFromText)).setText(fromPerson.get("myojiKanji").toString());

		// 旧姓
		((TextView)findViewById(R.id.oldMyojiKanjiFromText)).setText(fromPerson.get("oldMyojiKanji").toString());

		// 名前
		((TextView)findViewById(R.id.namaeFromText)).setText(fromPerson.get("namae").toString());

		// 生年月日(年齢)
		TextView birthFromText = (TextView)findViewById(R.id.birthFromText);
		// Two encodings count as an unknown birth date: year 1 with month and day 1, or year 1
		// with month and day 0. Both show "不明" and skip the age.
		if ((fromPerson.get("birthYear").toString().equals("1") && fromPerson.get("birthMonth").toString().equals("1") && fromPerson.get("birthDay").toString().equals("1")) || (fromPerson.get("birthYear").toString().equals("1") && fromPerson.get("birthMonth").toString().equals("0") && fromPerson.get("birthDay").toString().equals("0"))) {
			birthFromText.setText("不明");
		} else {
			// 和暦の年
			String jpnYear = greToJpn(Integer.parseInt(fromPerson.get("birthYear").toString()), Integer.parseInt(fromPerson.get("birthMonth").toString()), Integer.parseInt(fromPerson.get("birthDay").toString()));

			// 年齢
			Calendar birthDate = new GregorianCalendar();
			// Calendar months are zero-based, hence the -1; a birthMonth of 8 becomes Calendar
			// month 7.
			birthDate.set(Integer.parseInt(fromPerson.get("birthYear").toString()), Integer.parseInt(fromPerson.get("birthMonth").toString()) - 1, Integer.parseInt(fromPerson.get("birthDay").toString()));
			Calendar today = Calendar.getInstance();//今日の日付
			// When a death year is recorded, the age is measured at death instead of today. A
			// missing or empty month or day is parsed as 0 and raised to 1 by Math.max, so month
			// "" becomes 1-1 = Calendar month 0 and day "" becomes day 1.
			if (fromPerson.get("deathYear") != null && fromPerson.get("deathYear").toString().length() != 0) {
				// 没年がある場合は没年月日時点の年齢
				today.set(Integer.parseInt(fromPerson.get("deathYear").toString()), Math.max((fromPerson.get("deathMonth") != null && fromPerson.get("deathMonth").toString().length() != 0) ? Integer.parseInt(fromPerson.get("deathMonth").toString()) : 0, 1) - 1, Math.max((fromPerson.get("deathDay") != null && fromPerson.get("deathDay").toString().length() != 0) ? Integer.parseInt(fromPerson.get("deathDay").toString()) : 0, 1));
			}

			// The age is the difference in years, minus one if the reference date falls before the
			// birthday in that year. For example, birth year 1950 month 8 and reference year 2020
			// month 3 give 70, and since month 2 < 7 the result is 69.
			int age = today.get(Calendar.YEAR) - birthDate.get(Calendar.YEAR) ;
			if(today.get(Calendar.MONTH) < birthDate.get(Calendar.MONTH)){
				//誕生日前
				age--;
			} else if(today.get(Calendar.MONTH) == birthDate.get(Calendar.MONTH)) {
				if(today.get(Calendar.DAY_OF_MONTH) < birthDate.get(Calendar.DAY_OF_MONTH)){
					age--; //今月誕生日の誕生日前
				}
			}

			// Each part is shown only when known: year 1 means no year, and month or day 0 means
			// that part is omitted. Year 1990, month 0, day 0 gives just the year with its era in
			// brackets.
			String birthYear = "";
			String birthMonth = "";
			String birthDay = "";
			if (!fromPerson.get("birthYear").toString().equals("1")) {
				birthYear = fromPerson.get("birthYear") + "(" + jpnYear + ")年";
			}
			if (!fromPerson.get("birthMonth").toString().equals("0")) {
				birthMonth = fromPerson.get("birthMonth") + "月";
			}
			if (!fromPerson.get("birthDay").toString().equals("0")) {
				birthDay = fromPerson.get("birthDay") + "日";
			}
			// The age suffix appears only when the birth year is known, the age is under 120 and
			// deathUnknown is "0". In addition, either a death year is recorded or no death field
			// is filled at all. A death month or day without a year therefore suppresses the age.
			birthFromText.setText(birthYear + birthMonth + birthDay + ((!fromPerson.get("birthYear").toString().equals("1") && ((fromPerson.get("deathYear") != null && fromPerson.get("deathYear").toString().length() != 0) || ((fromPerson.get("deathYear") == null || fromPerson.get("deathYear").toString().length() == 0) && (fromPerson.get("deathMonth") == null || fromPerson.get("deathMonth").toString().length() == 0) && (fromPerson.get("deathDay") == null || fromPerson.get("deathDay").toString().length() == 0))) && age < 120 && fromPerson.get("deathUnknown").toString().equals("0")) ? " (" + age + "歳)" : ""));
		}

		// 性別
		RadioGroup sexFromRadioGroup = (RadioGroup)findViewById(R.id.sexFromRadioGroup);
		// The group is cleared first so only one button ends up checked. Sex "0" checks the first
		// button and any other value checks the second.
		sexFromRadioGroup.clearCheck();
		RadioButton sexFromRadio0 = (RadioButton)findViewById(R.id.sexFromRadio0);
		RadioButton sexFromRadio1 = (RadioButton)findViewById(R.id.sexFromRadio1);
		if (fromPerson.get("sex").toString().equals("0")) {
			sexFromRadio0.setChecked(true);
		} else {
			sexFromRadio1.setChecked(true);
		}
		// Both buttons are disabled, which makes the sex display read-only; this screen never
		// edits the person.
		sexFromRadio0.setEnabled(false);
		sexFromRadio1.setEnabled(false);

		// 画像１
		if (fromPerson.get("image1") != null && fromPerson.get("image1").toString().length() != 0) {
			//http通信 (UrlImageView が別スレッドで取得して表示する)
			String serverUrl = getText(R.string.http).toString() + getText(R.string.serverUrl).toString() + "/familyTree/uploadImages/";
			// The view is cast to UrlImageView only when an image name exists, and the image URL
			// is the configured server base plus the uploadImages path plus the file name.
			UrlImageView imageView1 = (UrlImageView)findViewById(R.id.fromImageView1);
			imageView1.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imageView1.setMaxHeight(30);
			imageView1.setImageUrl(serverUrl + fromPerson.get("image1").toString());
		} else {
			// With no image name, the same view is used as a plain ImageView and shows the bundled
			// noimage drawable.
			ImageView imageView1 = (ImageView)findViewById(R.id.fromImageView1);
			imageView1.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imageView1.setMaxHeight(30);
			imageView1.setImageResource(R.drawable.noimage);
		}

		// 没年月日
		TextView deathFromText = (TextView)findViewById(R.id.deathFromText);
		// A death line is built when any one of year, month or day is non-empty; otherwise a dash
		// is shown.
		if ((fromPerson.get("deathYear") != null && fromPerson.get("deathYear").toString().length() != 0) || (fromPerson.get("deathMonth") != null && fromPerson.get("deathMonth").toString().length() != 0) || (fromPerson.get("deathDay") != null && fromPerson.get("deathDay").toString().length() != 0)) {
			// 和暦の年
			String jpnYear = greToJpn((fromPerson.get("deathYear") != null && fromPerson.get("deathYear").toString().length() != 0 && Integer.parseInt(fromPerson.get("deathYear").toString()) != 0) ? Integer.parseInt(fromPerson.get("deathYear").toString()) : 1, (fromPerson.get("deathMonth") != null && fromPerson.get("deathMonth").toString().length() != 0 && Integer.parseInt(fromPerson.get("deathMonth").toString()) != 0) ? Integer.parseInt(fromPerson.get("deathMonth").toString()) : 1, (fromPerson.get("deathDay") != null && fromPerson.get("deathDay").toString().length() != 0 && Integer.parseInt(fromPerson.get("deathDay").toString()) != 0) ? Integer.parseInt(fromPerson.get("deathDay").toString()) : 1);
			String deathYear = "";
			String deathMonth = "";
			String deathDay = "";
			// Like the birth parts, each death part is appended only when non-empty and not "0",
			// so a year of 2001 with month and day empty shows only the year and era.
			if (fromPerson.get("deathYear") != null && fromPerson.get("deathYear").toString().length() != 0 && !fromPerson.get("deathYear").toString().equals("0")) {
				deathYear = fromPerson.get("deathYear") + "(" + jpnYear + ")年";
			}
			if (fromPerson.get("deathMonth") != null && fromPerson.get("deathMonth").toString().length() != 0 && !fromPerson.get("deathMonth").toString().equals("0")) {
				deathMonth = fromPerson.get("deathMonth") + "月";
			}
			if (fromPerson.get("deathDay") != null && fromPerson.get("deathDay").toString().length() != 0 && !fromPerson.get("deathDay").toString().equals("0")) {
				deathDay = fromPerson.get("deathDay") + "日";
			}
			deathFromText.setText(deathYear + deathMonth + deathDay);
		} else {
			deathFromText.setText("―");
		}

		// 出生地
		((TextView)findViewById(R.id.birthAddressFromText)).setText(fromPerson.get("birthAddress").toString());

		// 備考
		((TextView)findViewById(R.id.commentsFromText)).setText(fromPerson.get("comments").toString());

		// 国リスト取得
		BufferedReader bufferReader = null;  
		InputStream in = null;
		// Reads the country.csv asset line by line. Any exception, including a line without a
		// comma (which makes parts[1] throw), stops the loop silently and keeps the countries read
		// so far.
		try {
			in = getResources().getAssets().open("country.csv");
			bufferReader = new BufferedReader(new InputStreamReader(in));
			String countryLine;
			while((countryLine = bufferReader.readLine()) != null){  
				// Only the first two comma-separated columns are used; a country name containing a
				// comma would be cut at that comma.
				String[] parts = countryLine.split(",");
				Map<String,String> countryObj = new HashMap<String,String>();
				countryObj.put("value", parts[0]);
				countryObj.put("key", parts[1]);
				countryList.add(countryObj);
				countryStringsList.add(parts[1]);
			}
		}catch(Exception e){
		}finally{  
			// The streams are closed only when the reader was created; if open itself failed, both
			// are still null and nothing needs closing.
			if(bufferReader != null){  
				try{  
					in.close();
					bufferReader.close();  
				}catch(IOException ex){  
				}  
			}  
		}

		// 出生国
		for (int i = 0; i < countryList.size(); i++) {
			Map<String,String> country = countryList.get(i);
			// Linear search by the stored code; the first match sets the label and breaks. An
			// unmatched code leaves the label as the layout defines it.
			if (country.get("value").equals(fromPerson.get("birthCountry").toString())) {
				((TextView)findViewById(R.id.birthCountryFromText)).setText(country.get("key").toString());
				break;
			}
		}

		// 出生都道府県
		((TextView)findViewById(R.id.birthPrefectureFromText)).setText(prefectureStrings[Integer.parseInt(fromPerson.get("birthPrefecture").toString())]);

		// The family-tree button opens the right-hand person's tree; its listener reads toPerson,
		// and the handler disables the button when the fetch failed.
		Button familyTreeButton = (Button)findViewById(R.id.familyTreeButton);
		familyTreeButton.setOnClickListener(familyTreeListener);

		// The link and unlink buttons differ only in the stateFlg they set and the dialog text;
		// both confirm through UpdateListener.
		Button linkButton = (Button)findViewById(R.id.linkButton);
		linkButton.setOnClickListener(linkListener);

		Button unLinkButton = (Button)findViewById(R.id.unLinkButton);
		unLinkButton.setOnClickListener(unLinkListener);

	}

	/**
	 * アクティビティが一時停止する前に呼び出されるコールバックメソッド
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {

		// Saves the ids that onCreate and restoreState read back under the same keys; the person
		// maps and the country list are rebuilt on recreation instead.
		if (isPremium != null) {
			outState.putString("isPremium", isPremium);
		}
		outState.putInt("loginUserId", loginUserId);
		outState.putInt("selectedUserId", selectedUserId);
		outState.putInt("treeNo", treeNo);
		outState.putInt("fromPersonId", fromPersonId);
		outState.putInt("toPersonId", toPersonId);

		// The superclass call comes after the puts, so the bundle handed to the framework already
		// contains these keys.
		super.onSaveInstanceState(outState);
	}

	/**
	 * onSaveInstanceState()で保存したインスタンスを復元する
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Applies the same values onCreate has already restored, so the fields end up with the
		// saved values either way.
		super.onRestoreInstanceState(savedInstanceState);
		restoreState(savedInstanceState);
	}

	/** onSaveInstanceState で保存した値を戻す（onCreate と onRestoreInstanceState から） */
	private void restoreState(Bundle savedInstanceState) {
		// Every key is read unconditionally; getString returns null for a missing isPremium, and
		// getInt returns 0 for a missing int.
		isPremium = savedInstanceState.getString("isPremium");
		loginUserId = savedInstanceState.getInt("loginUserId");
		selectedUserId = savedInstanceState.getInt("selectedUserId");
		treeNo = savedInstanceState.getInt("treeNo");
		fromPersonId = savedInstanceState.getInt("fromPersonId");
		toPersonId = savedInstanceState.getInt("toPersonId");
	}

	/**
	 * Runs on the thread started in onCreate. It fetches the right-hand person by toPersonId,
	 * parses the JSON into toPerson and always notifies the handler, so the progress dialog closes
	 * even on failure.
	 */
	@Override
	public void run() {
		try{
			//http通信
			String serverUrl = getText(R.string.http).toString() + getText(R.string.serverUrl).toString() + "/familyTree/familyTreePersonJSON.htm?";
			List <NameValuePair> params = new ArrayList<NameValuePair>();
			// The single query parameter is URL-encoded as UTF-8, so toPersonId 42 yields the
			// query "personId=42".
			params.add(new BasicNameValuePair("personId", Integer.toString(toPersonId)));
			String query = URLEncodedUtils.format(params, "UTF-8");
			String url = serverUrl + query;
			HttpGet get = new HttpGet(url);
			DefaultHttpClient client = new DefaultHttpClient();
			// The shared static cookie store is handed to the client and read back after the
			// request, so session cookies set by the server carry over to later requests,
			// including the save in UpdateListener.
			client.setCookieStore(SerializableCookieStore.cookieStore);
			HttpResponse response = client.execute(get);
			SerializableCookieStore.cookieStore = client.getCookieStore();
			//レスポンス部分
			if (response.getStatusLine().getStatusCode() != 200) {
				// A non-200 status is turned into an exception so that it takes the same path as a
				// network failure: toPerson stays null.
				throw new Exception("");
			}

			HttpEntity entity = response.getEntity();
			String result = EntityUtils.toString(entity, "UTF-8");
			// An empty body or the exact text {"result":"fail"} counts as failure and leaves
			// toPerson null; any other body must parse as a JSON object, or the catch below
			// swallows the error.
			if (result != null && result.length() != 0 && !result.equals("{\"result\":\"fail\"}")) {
				JSONObject json = new JSONObject(result);
				Map personInfo = new HashMap();
				Iterator iterator = json.keys();
				while(iterator.hasNext()){
					String key=iterator.next().toString();
					// JSON null becomes "", and other values are stored through getString, so
					// numbers such as birthYear arrive as strings like "1950" that the handler
					// parses with Integer.parseInt.
					personInfo.put(key, json.get(key).equals(JSONObject.NULL) ? "" : json.getString(key));
				}
				// The map is assigned only after it is complete, so the handler never sees a
				// partly filled toPerson.
				toPerson = personInfo;
			} 
		}catch(Exception e) {
			e.printStackTrace();
		}
		// Sent outside the try, so the handler runs after both success and failure; it tells them
		// apart by checking toPerson for null.
		handler.sendEmptyMessage(0);
	}

	/**
	 * Created on the main thread during construction, so handleMessage runs on the main thread and
	 * may touch views. It fills the right-hand column with the same rules onCreate uses for the
	 * left-hand person.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {

			// リンク先の人物を取得できなかった場合はお知らせする
			if (toPerson == null) {
				if (progressDialog != null) {
					progressDialog.cancel();
				}
				// The family-tree button is disabled on failure because its listener parses
				// toPerson's createdUserId and would fail on a null toPerson.
				findViewById(R.id.familyTreeButton).setEnabled(false);
				new AlertDialog.Builder(FamilyTreeLinkActivity.this).setMessage("データが取得できませんでした。しばらくお待ちいただき、再度お試しください。")
						.setNegativeButton("OK", null).show();
				return;
			}

			// リンク先の家系図
			// 元の姓
			((TextView)findViewById(R.id.myojiKanjiToText)).setText(toPerson.get("myojiKanji").toString());

			// 旧姓
			((TextView)findViewById(R.id.oldMyojiKanjiToText)).setText(toPerson.get("oldMyojiKanji").toString());

			// 名前
			((TextView)findViewById(R.id.namaeToText)).setText(toPerson.get("namae").toString());

			// 生年月日(年齢)
			TextView birthToText = (TextView)findViewById(R.id.birthToText);
			// Same unknown-birth test as for the left person: year 1 with month and day both 1 or
			// both 0 shows "不明".
			if ((toPerson.get("birthYear").toString().equals("1") && toPerson.get("birthMonth").toString().equals("1") && toPerson.get("birthDay").toString().equals("1")) || (toPerson.get("birthYear").toString().equals("1") && toPerson.get("birthMonth").toString().equals("0") && toPerson.get("birthDay").toString().equals("0"))) {
				birthToText.setText("不明");
			} else {
				// 和暦の年
				String jpnYear = greToJpn(Integer.parseInt(toPerson.get("birthYear").toString()), Integer.parseInt(toPerson.get("birthMonth").toString()), Integer.parseInt(toPerson.get("birthDay").toString()));

				// 年齢
				Calendar birthDate = new GregorianCalendar();
				// Month is shifted to the zero-based Calendar month, as on the left side.
				birthDate.set(Integer.parseInt(toPerson.get("birthYear").toString()), Integer.parseInt(toPerson.get("birthMonth").toString()) - 1, Integer.parseInt(toPerson.get("birthDay").toString()));
				Calendar today = Calendar.getInstance();//今日の日付
				// A recorded death year moves the reference date to the death date, with missing
				// month or day raised to 1.
				if (toPerson.get("deathYear") != null && toPerson.get("deathYear").toString().length() != 0) {
					// 没年がある場合は没年月日時点の年齢
					today.set(Integer.parseInt(toPerson.get("deathYear").toString()), Math.max((toPerson.get("deathMonth") != null && toPerson.get("deathMonth").toString().length() != 0) ? Integer.parseInt(toPerson.get("deathMonth").toString()) : 0, 1) - 1, Math.max((toPerson.get("deathDay") != null && toPerson.get("deathDay").toString().length() != 0) ? Integer.parseInt(toPerson.get("deathDay").toString()) : 0, 1));
				}

				// Age in whole years, lowered by one when the reference month, or the same month
				// with an earlier day, comes before the birthday.
				int age = today.get(Calendar.YEAR) - birthDate.get(Calendar.YEAR) ;
				if(today.get(Calendar.MONTH) < birthDate.get(Calendar.MONTH)){
					//誕生日前
					age--;
				} else if(today.get(Calendar.MONTH) == birthDate.get(Calendar.MONTH)) {
					if(today.get(Calendar.DAY_OF_MONTH) < birthDate.get(Calendar.DAY_OF_MONTH)){
						age--; //今月誕生日の誕生日前
					}
				}

				String birthYear = "";
				String birthMonth = "";
				String birthDay = "";
				if (!toPerson.get("birthYear").toString().equals("1")) {
					birthYear = toPerson.get("birthYear") + "(" + jpnYear + ")年";
				}
				if (!toPerson.get("birthMonth").toString().equals("0")) {
					birthMonth = toPerson.get("birthMonth") + "月";
				}
				if (!toPerson.get("birthDay").toString().equals("0")) {
					birthDay = toPerson.get("birthDay") + "日";
				}
				// The age suffix follows the same rule as on the left: known birth year, under
				// 120, deathUnknown "0", and either a death year or no death data at all.
				birthToText.setText(birthYear + birthMonth + birthDay + ((!toPerson.get("birthYear").toString().equals("1") && ((toPerson.get("deathYear") != null && toPerson.get("deathYear").toString().length() != 0) || ((toPerson.get("deathYear") == null || toPerson.get("deathYear").toString().length() == 0) && (toPerson.get("deathMonth") == null || toPerson.get("deathMonth").toString().length() == 0) && (toPerson.get("deathDay") == null || toPerson.get("deathDay").toString().length() == 0))) && age < 120 && toPerson.get("deathUnknown").toString().equals("0")) ? " (" + age + "歳)" : ""));
			}

			// 性別
			RadioGroup sexToRadioGroup = (RadioGroup)findViewById(R.id.sexToRadioGroup);
			sexToRadioGroup.clearCheck();
			RadioButton sexToRadio0 = (RadioButton)findViewById(R.id.sexToRadio0);
			RadioButton sexToRadio1 = (RadioButton)findViewById(R.id.sexToRadio1);
			// Sex "0" checks the first radio and anything else the second; both are then disabled.
			if (toPerson.get("sex").toString().equals("0")) {
				sexToRadio0.setChecked(true);
			} else {
				sexToRadio1.setChecked(true);
			}
			sexToRadio0.setEnabled(false);
			sexToRadio1.setEnabled(false);

			// 画像１
			if (toPerson.get("image1") != null && toPerson.get("image1").toString().length() != 0) {
				//http通信 (UrlImageView が別スレッドで取得して表示する)
				String serverUrl = getText(R.string.http).toString() + getText(R.string.serverUrl).toString() + "/familyTree/uploadImages/";
				// Loads the right-hand person's image from the uploadImages path of the configured
				// server, as on the left side.
				UrlImageView imageView1 = (UrlImageView)findViewById(R.id.toImageView1);
				imageView1.setScaleType(ImageView.ScaleType.FIT_CENTER);
				imageView1.setMaxHeight(30);
				imageView1.setImageUrl(serverUrl + toPerson.get("image1").toString());
			} else {
				ImageView imageView1 = (ImageView)findViewById(R.id.toImageView1);
				imageView1.setScaleType(ImageView.ScaleType.FIT_CENTER);
				imageView1.setMaxHeight(30);
				imageView1.setImageResource(R.drawable.noimage);
			}

			// 没年月日
			TextView deathToText = (TextView)findViewById(R.id.deathToText);
			// A death line is shown when any death field is non-empty; missing parts are passed to
			// greToJpn as 1 and left out of the text.
			if ((toPerson.get("deathYear") != null && toPerson.get("deathYear").toString().length() != 0) || (toPerson.get("deathMonth") != null && toPerson.get("deathMonth").toString().length() != 0) || (toPerson.get("deathDay") != null && toPerson.get("deathDay").toString().length() != 0)) {
				// 和暦の年
				String jpnYear = greToJpn((toPerson.get("deathYear") != null && toPerson.get("deathYear").toString().length() != 0 && Integer.parseInt(toPerson.get("deathYear").toString()) != 0) ? Integer.parseInt(toPerson.get("deathYear").toString()) : 1, (toPerson.get("deathMonth") != null && toPerson.get("deathMonth").toString().length() != 0 && Integer.parseInt(toPerson.get("deathMonth").toString()) != 0) ? Integer.parseInt(toPerson.get("deathMonth").toString()) : 1, (toPerson.get("deathDay") != null && toPerson.get("deathDay").toString().length() != 0 && Integer.parseInt(toPerson.get("deathDay").toString()) != 0) ? Integer.parseInt(toPerson.get("deathDay").toString()) : 1);
				String deathYear = "";
				String deathMonth = "";
				String deathDay = "";
				if (toPerson.get("deathYear") != null && toPerson.get("deathYear").toString().length() != 0 && !toPerson.get("deathYear").toString().equals("0")) {
					deathYear = toPerson.get("deathYear") + "(" + jpnYear + ")年";
				}
				if (toPerson.get("deathMonth") != null && toPerson.get("deathMonth").toString().length() != 0 && !toPerson.get("deathMonth").toString().equals("0")) {
					deathMonth = toPerson.get("deathMonth") + "月";
				}
				if (toPerson.get("deathDay") != null && toPerson.get("deathDay").toString().length() != 0 && !toPerson.get("deathDay").toString().equals("0")) {
					deathDay = toPerson.get("deathDay") + "日";
				}
				deathToText.setText(deathYear + deathMonth + deathDay);
			} else {
				deathToText.setText("―");
			}

			// 出生地
			((TextView)findViewById(R.id.birthAddressToText)).setText(toPerson.get("birthAddress").toString());

			// 備考
			((TextView)findViewById(R.id.commentsToText)).setText(toPerson.get("comments").toString());

			// 出生国
			for (int i = 0; i < countryList.size(); i++) {
				Map<String,String> country = countryList.get(i);
				// Looks up the display name of the country code in the list that onCreate loaded
				// before this message was handled.
				if (country.get("value").equals(toPerson.get("birthCountry").toString())) {
					((TextView)findViewById(R.id.birthCountryToText)).setText(country.get("key").toString());
					break;
				}
			}

			// 出生都道府県
			((TextView)findViewById(R.id.birthPrefectureToText)).setText(prefectureStrings[Integer.parseInt(toPerson.get("birthPrefecture").toString())]);
			
			// 編集画面のプログレスダイアログを閉じる
			if (progressDialog != null) {
				// The dialog closes only after every field is filled; if a field throws first, for
				// example a missing key, the handler stops and the dialog stays open.
				progressDialog.cancel();
			}
		}
	};

	// リスナー
	View.OnClickListener familyTreeListener = new View.OnClickListener() {
		// Opens FamilyTreeActivity on the right-hand person's tree, passing toPersonId as the
		// person to show and the creator id taken from toPerson.
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(FamilyTreeLinkActivity.this, FamilyTreeActivity.class);
			// 編集画面にログインユーザーのIDを渡す
			intent.putExtra("loginUserId", loginUserId);
			// 編集画面に選択されたユーザーのIDを渡す
			intent.putExtra("selectedUserId", selectedUserId);
			// 家系図番号を渡す
			intent.putExtra("treeNo", treeNo);
			// 個人のIDを渡す
			intent.putExtra("personId", toPersonId);
			// createdUserId arrives as a string in toPerson and must parse as an int; a JSON null
			// stored as "" would throw here.
			intent.putExtra("createdUserId", Integer.parseInt(toPerson.get("createdUserId").toString()));

			// 編集画面に遷移
			startActivity(intent);
		}
	};

	/**
	 * Only sets the flag and asks for confirmation; nothing is sent until the positive button
	 * reaches UpdateListener.
	 */
	View.OnClickListener linkListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// "1" is set before the dialog appears, so the request built later carries it.
			stateFlg = "1";
			new AlertDialog.Builder(FamilyTreeLinkActivity.this)
	        .setMessage("遠縁の方の家系図がご自分の家系図とつながります。")
	        .setPositiveButton("つながる", new UpdateListener())
	        .setNegativeButton("キャンセル", null)
	        .show();
		}
	};

	/**
	 * Shares UpdateListener with the link button and differs only in stateFlg "9" and the warning
	 * text.
	 */
	View.OnClickListener unLinkListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			stateFlg = "9";
			new AlertDialog.Builder(FamilyTreeLinkActivity.this)
	        .setMessage("遠縁と繋がるチャンスを失いますが、本当によろしいでしょうか？")
	        .setPositiveButton("OK", new UpdateListener())
	        .setNegativeButton("キャンセル", null)
	        .show();
		}
	};

	// 西暦を和暦変換
	String greToJpn(int y, int m, int d){
		// Maps a Gregorian date to a Japanese era name plus year number, such as 1600 to 慶長 with
		// 1600-1595 = 5. Years up to 1867 are chosen by the year alone, and the newer eras compare
		// ymd so that month and day decide boundary years. ymd packs the date as y*10000 + m*100 +
		// d, so 1989, 1, 8 gives 19890108.
		int ymd = y * 10000 + m * 100 + d;
		// Years 70 and below get no era text, which is also what the death display relies on when
		// it substitutes year 1 for a missing year.
		if (y <= 70) {
			return ""; //"旧紀元";
		} else if (y > 70 && y <= 130) {
			// Each branch covers the years after the previous era's last year; the offset is that
			// last year, so the first year of an era yields 1, e.g. 71 - 70 = 1.
			return "景行" + Integer.toString(y - 70); //"景行";
		} else if (y > 130 && y <= 191) {
			return "成務" + Integer.toString(y - 130); //"成務";
		} else if (y > 191 && y <= 200) {
			return "仲哀" + Integer.toString(y - 191); //"仲哀";
		} else if (y > 200 && y <= 269) {
			return "神功" + Integer.toString(y - 200); //"神功";
		} else if (y > 269 && y <= 312) {
			return "応神" + Integer.toString(y - 269); //"応神";
		} else if (y > 312 && y <= 399) {
			return "仁徳" + Integer.toString(y - 312); //"仁徳";
		} else if (y > 399 && y <= 405) {
			return "履中" + Integer.toString(y - 399); //"履中";
		} else if (y > 405 && y <= 411) {
			return "反正" + Integer.toString(y - 405); //"反正";
		} else if (y > 411 && y <= 453) {
			return "允恭" + Integer.toString(y - 411); //"允恭";
		} else if (y > 453 && y <= 456) {
			return "安康" + Integer.toString(y - 453); //"安康";
		} else if (y > 456 && y <= 479) {
			return "雄略" + Integer.toString(y - 456); //"雄略";
		} else if (y > 479 && y <= 484) {
			return "清寧" + Integer.toString(y - 479); //"清寧";
		} else if (y > 484 && y <= 487) {
			return "顕宗" + Integer.toString(y - 484); //"顕宗";
		} else if (y > 487 && y <= 498) {
			return "仁賢" + Integer.toString(y - 487); //"仁賢";
		} else if (y > 498 && y <= 506) {
			return "武烈" + Integer.toString(y - 498); //"武烈";
		} else if (y > 506 && y <= 533) {
			return "継体" + Integer.toString(y - 506); //"継体";
		} else if (y > 533 && y <= 535) {
			return "安閑" + Integer.toString(y - 533); //"安閑";
		} else if (y > 535 && y <= 539) {
			return "宣化" + Integer.toString(y - 535); //"宣化";
		} else if (y > 539 && y <= 571) {
			return "欽明" + Integer.toString(y - 539); //"欽明";
		} else if (y > 571 && y <= 585) {
			return "敏達" + Integer.toString(y - 571); //"敏達";
		} else if (y > 585 && y <= 587) {
			return "用明" + Integer.toString(y - 585); //"用明";
		} else if (y > 587 && y <= 592) {
			return "崇峻" + Integer.toString(y - 587); //"崇峻";
		} else if (y > 592 && y <= 628) {
			return "推古" + Integer.toString(y - 592); //"推古";
		} else if (y > 628 && y <= 641) {
			return "舒明" + Integer.toString(y - 628); //"舒明";
		} else if (y > 641 && y <= 644) {
			return "皇極" + Integer.toString(y - 641); //"皇極";
		} else if (y > 644 && y <= 649) {
			return "大化" + Integer.toString(y - 644); //"大化";
		} else if (y > 649 && y <= 654) {
			return "白雉" + Integer.toString(y - 649); //"白雉";
		} else if (y > 654 && y <= 661) {
			return "斉明" + Integer.toString(y - 654); //"斉明";
		} else if (y > 661 && y <= 671) {
			return "天智" + Integer.toString(y - 661); //"天智";
		} else if (y > 671 && y <= 685) {
			return "天武" + Integer.toString(y - 671); //"天武";
		} else if (y > 685 && y <= 686) {
			return "朱鳥" + Integer.toString(y - 685); //"朱鳥";
		} else if (y > 686 && y <= 696) {
			return "持統" + Integer.toString(y - 686); //"持統";
		} else if (y > 696 && y <= 700) {
			return "文武" + Integer.toString(y - 696); //"文武";
		} else if (y > 700 && y <= 703) {
			return "大宝" + Integer.toString(y - 700); //"大宝";
		} else if (y > 703 && y <= 707) {
			return "慶雲" + Integer.toString(y - 703); //"慶雲";
		} else if (y > 707 && y <= 714) {
			return "和銅" + Integer.toString(y - 707); //"和銅";
		} else if (y > 714 && y <= 716) {
			return "霊亀" + Integer.toString(y - 714); //"霊亀";
		} else if (y > 716 && y <= 723) {
			return "養老" + Integer.toString(y - 716); //"養老";
		} else if (y > 723 && y <= 728) {
			return "神亀" + Integer.toString(y - 723); //"神亀";
		} else if (y > 728 && y <= 748) {
			return "天平" + Integer.toString(y - 728); //"天平";
		} else if (y > 748 && y <= 756) {
			return "天平勝宝" + Integer.toString(y - 748); //"天平勝宝";
		} else if (y > 756 && y <= 764) {
			return "天平宝字" + Integer.toString(y - 756); //"天平宝字";
		} else if (y > 764 && y <= 766) {
			return "天平神護" + Integer.toString(y - 764); //"天平神護";
		} else if (y > 766 && y <= 769) {
			return "神護景雲" + Integer.toString(y - 766); //"神護景雲";
		} else if (y > 769 && y <= 781) {
			return "宝亀" + Integer.toString(y - 769); //"宝亀";
		} else if (y > 780 && y <= 781) {
			return "天応" + Integer.toString(y - 780); //"天応";
		} else if (y > 781 && y <= 805) {
			return "延暦" + Integer.toString(y - 781); //"延暦";
		} else if (y > 805 && y <= 809) {
			return "大同" + Integer.toString(y - 805); //"大同";
		} else if (y > 809 && y <= 823) {
			return "弘仁" + Integer.toString(y - 809); //"弘仁";
		} else if (y > 823 && y <= 833) {
			return "天長" + Integer.toString(y - 823); //"天長";
		} else if (y > 833 && y <= 847) {
			return "承和" + Integer.toString(y - 833); //"承和";
		} else if (y > 847 && y <= 850) {
			return "嘉祥" + Integer.toString(y - 847); //"嘉祥";
		} else if (y > 850 && y <= 853) {
			return "仁寿" + Integer.toString(y - 850); //"仁寿";
		} else if (y > 853 && y <= 856) {
			return "斉衡" + Integer.toString(y - 853); //"斉衡";
		} else if (y > 856 && y <= 858) {
			return "天安" + Integer.toString(y - 856); //"天安";
		} else if (y > 858 && y <= 876) {
			return "貞観" + Integer.toString(y - 858); //"貞観";
		} else if (y > 876 && y <= 884) {
			return "元慶" + Integer.toString(y - 876); //"元慶";
		} else if (y > 884 && y <= 888) {
			return "仁和" + Integer.toString(y - 884); //"仁和";
		} else if (y > 888 && y <= 897) {
			return "寛平" + Integer.toString(y - 888); //"寛平";
		} else if (y > 897 && y <= 900) {
			return "昌泰" + Integer.toString(y - 897); //"昌泰";
		} else if (y > 900 && y <= 922) {
			return "延喜" + Integer.toString(y - 900); //"延喜";
		} else if (y > 922 && y <= 930) {
			return "延長" + Integer.toString(y - 922); //"延長";
		} else if (y > 930 && y <= 937) {
			return "承平" + Integer.toString(y - 930); //"承平";
		} else if (y > 937 && y <= 946) {
			return "天慶" + Integer.toString(y - 937); //"天慶";
		} else if (y > 946 && y <= 956) {
			return "天暦" + Integer.toString(y - 946); //"天暦";
		} else if (y > 956 && y <= 960) {
			return "天徳" + Integer.toString(y - 956); //"天徳";
		} else if (y > 960 && y <= 963) {
			return "応和" + Integer.toString(y - 960); //"応和";
		} else if (y > 963 && y <= 967) {
			return "康保" + Integer.toString(y - 963); //"康保";
		} else if (y > 967 && y <= 969) {
			return "安和" + Integer.toString(y - 967); //"安和";
		} else if (y > 969 && y <= 972) {
			return "天禄" + Integer.toString(y - 969); //"天禄";
		} else if (y > 972 && y <= 975) {
			return "天延" + Integer.toString(y - 972); //"天延";
		} else if (y > 975 && y <= 977) {
			return "貞元" + Integer.toString(y - 975); //"貞元";
		} else if (y > 977 && y <= 982) {
			return "天元" + Integer.toString(y - 977); //"天元";
		} else if (y > 982 && y <= 984) {
			return "永観" + Integer.toString(y - 982); //"永観";
		} else if (y > 984 && y <= 986) {
			return "寛和" + Integer.toString(y - 984); //"寛和";
		} else if (y > 986 && y <= 988) {
			return "永延" + Integer.toString(y - 986); //"永延";
		} else if (y > 988 && y <= 989) {
			return "永祚" + Integer.toString(y - 988); //"永祚";
		} else if (y > 989 && y <= 994) {
			return "正暦" + Integer.toString(y - 989); //"正暦";
		} else if (y > 994 && y <= 998) {
			return "長徳" + Integer.toString(y - 994); //"長徳";
		} else if (y > 998 && y <= 1003) {
			return "長保" + Integer.toString(y - 998); //"長保";
		} else if (y > 1003 && y <= 1011) {
			return "寛弘" + Integer.toString(y - 1003); //"寛弘";
		} else if (y > 1011 && y <= 1016) {
			return "長和" + Integer.toString(y - 1011); //"長和";
		} else if (y > 1016 && y <= 1020) {
			return "寛仁" + Integer.toString(y - 1016); //"寛仁";
		} else if (y > 1020 && y <= 1023) {
			return "治安" + Integer.toString(y - 1020); //"治安";
		} else if (y > 1023 && y <= 1027) {
			return "万寿" + Integer.toString(y - 1023); //"万寿";
		} else if (y > 1027 && y <= 1036) {
			return "長元" + Integer.toString(y - 1027); //"長元";
		} else if (y > 1036 && y <= 1039) {
			return "長暦" + Integer.toString(y - 1036); //"長暦";
		} else if (y > 1039 && y <= 1043) {
			return "長久" + Integer.toString(y - 1039); //"長久";
		} else if (y > 1043 && y <= 1045) {
			return "寛徳" + Integer.toString(y - 1043); //"寛徳";
		} else if (y > 1045 && y <= 1052) {
			return "永承" + Integer.toString(y - 1045); //"永承";
		} else if (y > 1052 && y <= 1057) {
			return "天喜" + Integer.toString(y - 1052); //"天喜";
		} else if (y > 1057 && y <= 1064) {
			return "康平" + Integer.toString(y - 1057); //"康平";
		} else if (y > 1064 && y <= 1068) {
			return "治暦" + Integer.toString(y - 1064); //"治暦";
		} else if (y > 1068 && y <= 1073) {
			return "延久" + Integer.toString(y - 1068); //"延久";
		} else if (y > 1073 && y <= 1076) {
			return "承保" + Integer.toString(y - 1073); //"承保";
		} else if (y > 1076 && y <= 1080) {
			return "承暦" + Integer.toString(y - 1076); //"承暦";
		} else if (y > 1080 && y <= 1083) {
			return "永保" + Integer.toString(y - 1080); //"永保";
		} else if (y > 1083 && y <= 1086) {
			return "応徳" + Integer.toString(y - 1083); //"応徳";
		} else if (y > 1086 && y <= 1093) {
			return "寛治" + Integer.toString(y - 1086); //"寛治";
		} else if (y > 1093 && y <= 1095) {
			return "嘉保" + Integer.toString(y - 1093); //"嘉保";
		} else if (y > 1095 && y <= 1096) {
			return "永長" + Integer.toString(y - 1095); //"永長";
		} else if (y > 1096 && y <= 1098) {
			return "承徳" + Integer.toString(y - 1096); //"承徳";
		} else if (y > 1098 && y <= 1103) {
			return "康和" + Integer.toString(y - 1098); //"康和";
		} else if (y > 1103 && y <= 1105) {
			return "長治" + Integer.toString(y - 1103); //"長治";
		} else if (y > 1105 && y <= 1107) {
			return "嘉承" + Integer.toString(y - 1105); //"嘉承";
		} else if (y > 1107 && y <= 1109) {
			return "天仁" + Integer.toString(y - 1107); //"天仁";
		} else if (y > 1109 && y <= 1112) {
			return "天永" + Integer.toString(y - 1109); //"天永";
		} else if (y > 1112 && y <= 1117) {
			return "永久" + Integer.toString(y - 1112); //"永久";
		} else if (y > 1117 && y <= 1119) {
			return "元永" + Integer.toString(y - 1117); //"元永";
		} else if (y > 1119 && y <= 1123) {
			return "保安" + Integer.toString(y - 1119); //"保安";
		} else if (y > 1123 && y <= 1125) {
			return "天治" + Integer.toString(y - 1123); //"天治";
		} else if (y > 1125 && y <= 1130) {
			return "大治" + Integer.toString(y - 1125); //"大治";
		} else if (y > 1130 && y <= 1131) {
			return "天承" + Integer.toString(y - 1130); //"天承";
		} else if (y > 1131 && y <= 1134) {
			return "長承" + Integer.toString(y - 1131); //"長承";
		} else if (y > 1134 && y <= 1140) {
			return "保延" + Integer.toString(y - 1134); //"保延";
		} else if (y > 1140 && y <= 1141) {
			return "永治" + Integer.toString(y - 1140); //"永治";
		} else if (y > 1141 && y <= 1143) {
			return "康治" + Integer.toString(y - 1141); //"康治";
		} else if (y > 1143 && y <= 1144) {
			return "天養" + Integer.toString(y - 1143); //"天養";
		} else if (y > 1144 && y <= 1150) {
			return "久安" + Integer.toString(y - 1144); //"久安";
		} else if (y > 1150 && y <= 1153) {
			return "仁平" + Integer.toString(y - 1150); //"仁平";
		} else if (y > 1153 && y <= 1155) {
			return "久寿" + Integer.toString(y - 1153); //"久寿";
		} else if (y > 1155 && y <= 1158) {
			return "保元" + Integer.toString(y - 1155); //"保元";
		} else if (y > 1158 && y <= 1159) {
			return "平治" + Integer.toString(y - 1158); //"平治";
		} else if (y > 1159 && y <= 1160) {
			return "永暦" + Integer.toString(y - 1159); //"永暦";
		} else if (y > 1160 && y <= 1162) {
			return "応保" + Integer.toString(y - 1160); //"応保";
		} else if (y > 1162 && y <= 1164) {
			return "長寛" + Integer.toString(y - 1162); //"長寛";
		} else if (y > 1164 && y <= 1165) {
			return "永万" + Integer.toString(y - 1164); //"永万";
		} else if (y > 1165 && y <= 1168) {
			return "仁安" + Integer.toString(y - 1165); //"仁安";
		} else if (y > 1168 && y <= 1170) {
			return "嘉応" + Integer.toString(y - 1168); //"嘉応";
		} else if (y > 1170 && y <= 1174) {
			return "承安" + Integer.toString(y - 1170); //"承安";
		} else if (y > 1174 && y <= 1176) {
			return "安元" + Integer.toString(y - 1174); //"安元";
		} else if (y > 1176 && y <= 1180) {
			return "治承" + Integer.toString(y - 1176); //"治承";
		} else if (y > 1180 && y <= 1181) {
			return "養和" + Integer.toString(y - 1180); //"養和";
		} else if (y > 1181 && y <= 1183) {
			return "寿永" + Integer.toString(y - 1181); //"寿永";
		} else if (y > 1183 && y <= 1184) {
			return "元暦" + Integer.toString(y - 1183); //"元暦";
		} else if (y > 1184 && y <= 1189) {
			return "文治" + Integer.toString(y - 1184); //"文治";
		} else if (y > 1189 && y <= 1198) {
			return "建久" + Integer.toString(y - 1189); //"建久";
		} else if (y > 1198 && y <= 1200) {
			return "正治" + Integer.toString(y - 1198); //"正治";
		} else if (y > 1200 && y <= 1203) {
			return "建仁" + Integer.toString(y - 1200); //"建仁";
		} else if (y > 1203 && y <= 1205) {
			return "元久" + Integer.toString(y - 1203); //"元久";
		} else if (y > 1205 && y <= 1206) {
			return "建永" + Integer.toString(y - 1205); //"建永";
		} else if (y > 1206 && y <= 1210) {
			return "承元" + Integer.toString(y - 1206); //"承元";
		} else if (y > 1210 && y <= 1212) {
			return "建暦" + Integer.toString(y - 1210); //"建暦";
		} else if (y > 1212 && y <= 1218) {
			return "建保" + Integer.toString(y - 1212); //"建保";
		} else if (y > 1218 && y <= 1221) {
			return "承久" + Integer.toString(y - 1218); //"承久";
		} else if (y > 1221 && y <= 1223) {
			return "貞応" + Integer.toString(y - 1221); //"貞応";
		} else if (y > 1223 && y <= 1224) {
			return "元仁" + Integer.toString(y - 1223); //"元仁";
		} else if (y > 1224 && y <= 1226) {
			return "嘉禄" + Integer.toString(y - 1224); //"嘉禄";
		} else if (y > 1226 && y <= 1228) {
			return "安貞" + Integer.toString(y - 1226); //"安貞";
		} else if (y > 1228 && y <= 1231) {
			return "寛喜" + Integer.toString(y - 1228); //"寛喜";
		} else if (y > 1231 && y <= 1232) {
			return "貞永" + Integer.toString(y - 1231); //"貞永";
		} else if (y > 1232 && y <= 1233) {
			return "天福" + Integer.toString(y - 1232); //"天福";
		} else if (y > 1233 && y <= 1234) {
			return "文暦" + Integer.toString(y - 1233); //"文暦";
		} else if (y > 1234 && y <= 1237) {
			return "嘉禎" + Integer.toString(y - 1234); //"嘉禎";
		} else if (y > 1237 && y <= 1238) {
			return "暦仁" + Integer.toString(y - 1237); //"暦仁";
		} else if (y > 1238 && y <= 1239) {
			return "延応" + Integer.toString(y - 1238); //"延応";
		} else if (y > 1239 && y <= 1242) {
			return "仁治" + Integer.toString(y - 1239); //"仁治";
		} else if (y > 1242 && y <= 1246) {
			return "寛元" + Integer.toString(y - 1242); //"寛元";
		} else if (y > 1246 && y <= 1248) {
			return "宝治" + Integer.toString(y - 1246); //"宝治";
		} else if (y > 1248 && y <= 1255) {
			return "建長" + Integer.toString(y - 1248); //"建長";
		} else if (y > 1255 && y <= 1256) {
			return "康元" + Integer.toString(y - 1255); //"康元";
		} else if (y > 1256 && y <= 1258) {
			return "正嘉" + Integer.toString(y - 1256); //"正嘉";
		} else if (y > 1258 && y <= 1259) {
			return "正元" + Integer.toString(y - 1258); //"正元";
		} else if (y > 1259 && y <= 1260) {
			return "文応" + Integer.toString(y - 1259); //"文応";
		} else if (y > 1260 && y <= 1263) {
			return "弘長" + Integer.toString(y - 1260); //"弘長";
		} else if (y > 1263 && y <= 1274) {
			return "文永" + Integer.toString(y - 1263); //"文永";
		} else if (y > 1274 && y <= 1277) {
			return "建治" + Integer.toString(y - 1274); //"建治";
		} else if (y > 1277 && y <= 1287) {
			return "弘安" + Integer.toString(y - 1277); //"弘安";
		} else if (y > 1287 && y <= 1292) {
			return "正応" + Integer.toString(y - 1287); //"正応";
		} else if (y > 1292 && y <= 1298) {
			return "永仁" + Integer.toString(y - 1292); //"永仁";
		} else if (y > 1298 && y <= 1301) {
			return "正安" + Integer.toString(y - 1298); //"正安";
		} else if (y > 1301 && y <= 1302) {
			return "乾元" + Integer.toString(y - 1301); //"乾元";
		} else if (y > 1302 && y <= 1305) {
			return "嘉元" + Integer.toString(y - 1302); //"嘉元";
		} else if (y > 1305 && y <= 1307) {
			return "徳治" + Integer.toString(y - 1305); //"徳治";
		} else if (y > 1307 && y <= 1310) {
			return "延慶" + Integer.toString(y - 1307); //"延慶";
		} else if (y > 1310 && y <= 1311) {
			return "応長" + Integer.toString(y - 1310); //"応長";
		} else if (y > 1311 && y <= 1316) {
			return "正和" + Integer.toString(y - 1311); //"正和";
		} else if (y > 1316 && y <= 1318) {
			return "文保" + Integer.toString(y - 1316); //"文保";
		} else if (y > 1318 && y <= 1320) {
			return "元応" + Integer.toString(y - 1318); //"元応";
		} else if (y > 1320 && y <= 1323) {
			return "元亨" + Integer.toString(y - 1320); //"元亨";
		} else if (y > 1323 && y <= 1325) {
			return "正中" + Integer.toString(y - 1323); //"正中";
		} else if (y > 1325 && y <= 1328) {
			return "嘉暦" + Integer.toString(y - 1325); //"嘉暦";
		} else if (y > 1328 && y <= 1330) {
			return "元徳" + Integer.toString(y - 1328); //"元徳";
		// 南北朝
		} else if (y > 1330 && y <= 1333) {
			return "元弘" + Integer.toString(y - 1330); //"元弘";
		} else if (y > 1333 && y <= 1335) {
			return "建武" + Integer.toString(y - 1333); //"建武";
		} else if (y > 1335 && y <= 1339) {
			return "延元" + Integer.toString(y - 1335); //"延元";
		} else if (y > 1339 && y <= 1345) {
			return "興国" + Integer.toString(y - 1339); //"興国";
		} else if (y > 1345 && y <= 1369) {
			return "正平" + Integer.toString(y - 1345); //"正平";
		} else if (y > 1369 && y <= 1371) {
			return "建徳" + Integer.toString(y - 1369); //"建徳";
		} else if (y > 1371 && y <= 1374) {
			return "文中" + Integer.toString(y - 1371); //"文中";
		} else if (y > 1374 && y <= 1380) {
			return "天授" + Integer.toString(y - 1374); //"天授";
		} else if (y > 1380 && y <= 1383) {
			return "弘和" + Integer.toString(y - 1380); //"弘和";
		} else if (y > 1383 && y <= 1389) {
			return "元中" + Integer.toString(y - 1383); //"元中";
		// 室町時代
		} else if (y > 1389 && y <= 1393) {
			return "明徳" + Integer.toString(y - 1389); //"明徳";
		} else if (y > 1393 && y <= 1427) {
			return "応永" + Integer.toString(y - 1393); //"応永";
		} else if (y > 1427 && y <= 1428) {
			return "正長" + Integer.toString(y - 1427); //"正長";
		} else if (y > 1428 && y <= 1440) {
			return "永享" + Integer.toString(y - 1428); //"永享";
		} else if (y > 1440 && y <= 1443) {
			return "嘉吉" + Integer.toString(y - 1440); //"嘉吉";
		} else if (y > 1443 && y <= 1448) {
			return "文安" + Integer.toString(y - 1443); //"文安";
		} else if (y > 1448 && y <= 1451) {
			return "宝徳" + Integer.toString(y - 1448); //"宝徳";
		} else if (y > 1451 && y <= 1454) {
			return "享徳" + Integer.toString(y - 1451); //"享徳";
		} else if (y > 1454 && y <= 1456) {
			return "康正" + Integer.toString(y - 1454); //"康正";
		} else if (y > 1456 && y <= 1459) {
			return "長禄" + Integer.toString(y - 1456); //"長禄";
		} else if (y > 1459 && y <= 1465) {
			return "寛正" + Integer.toString(y - 1459); //"寛正";
		} else if (y > 1465 && y <= 1466) {
			return "文正" + Integer.toString(y - 1465); //"文正";
		} else if (y > 1466 && y <= 1468) {
			return "応仁" + Integer.toString(y - 1466); //"応仁";
		} else if (y > 1468 && y <= 1486) {
			return "文明" + Integer.toString(y - 1468); //"文明";
		} else if (y > 1486 && y <= 1488) {
			return "長享" + Integer.toString(y - 1486); //"長享";
		} else if (y > 1488 && y <= 1491) {
			return "延徳" + Integer.toString(y - 1488); //"延徳";
		} else if (y > 1491 && y <= 1500) {
			return "明応" + Integer.toString(y - 1491); //"明応";
		} else if (y > 1500 && y <= 1503) {
			return "文亀" + Integer.toString(y - 1500); //"文亀";
		} else if (y > 1503 && y <= 1520) {
			return "永正" + Integer.toString(y - 1503); //"永正";
		} else if (y > 1520 && y <= 1527) {
			return "大永" + Integer.toString(y - 1520); //"大永";
		} else if (y > 1527 && y <= 1531) {
			return "享禄" + Integer.toString(y - 1527); //"享禄";
		} else if (y > 1531 && y <= 1554) {
			return "天文" + Integer.toString(y - 1531); //"天文";
		// 戦国時代
		} else if (y > 1554 && y <= 1557) {
			return "弘治" + Integer.toString(y - 1554); //"弘治";
		} else if (y > 1557 && y <= 1569) {
			return "永禄" + Integer.toString(y - 1557); //"永禄";
		} else if (y > 1569 && y <= 1572) {
			return "元亀" + Integer.toString(y - 1569); //"元亀";
		} else if (y > 1572 && y <= 1591) {
			return "天正" + Integer.toString(y - 1572); //"天正";
		// 安土桃山時代
		} else if (y > 1591 && y <= 1595) {
			return "文禄" + Integer.toString(y - 1591); //"文禄";
		} else if (y > 1595 && y <= 1614) {
			return "慶長" + Integer.toString(y - 1595); //"慶長";
		// 江戸時代
		} else if (y > 1614 && y <= 1623) {
			return "元和" + Integer.toString(y - 1614); //"元和";
		} else if (y > 1623 && y <= 1643) {
			return "寛永" + Integer.toString(y - 1623); //"寛永";
		} else if (y > 1643 && y <= 1647) {
			return "正保" + Integer.toString(y - 1643); //"正保";
		} else if (y > 1647 && y <= 1651) {
			return "慶安" + Integer.toString(y - 1647); //"慶安";
		} else if (y > 1651 && y <= 1654) {
			return "承応" + Integer.toString(y - 1651); //"承応";
		} else if (y > 1654 && y <= 1657) {
			return "明暦" + Integer.toString(y - 1654); //"明暦";
		} else if (y > 1657 && y <= 1660) {
			return "万治" + Integer.toString(y - 1657); //"万治";
		} else if (y > 1660 && y <= 1672) {
			return "寛文" + Integer.toString(y - 1660); //"寛文";
		} else if (y > 1672 && y <= 1680) {
			return "延宝" + Integer.toString(y - 1672); //"延宝";
		} else if (y > 1680 && y <= 1683) {
			return "天和" + Integer.toString(y - 1680); //"天和";
		} else if (y > 1683 && y <= 1687) {
			return "貞享" + Integer.toString(y - 1683); //"貞享";
		} else if (y > 1687 && y <= 1703) {
			return "元禄" + Integer.toString(y - 1687); //"元禄";
		} else if (y > 1703 && y <= 1710) {
			return "宝永" + Integer.toString(y - 1703); //"宝永";
		} else if (y > 1710 && y <= 1715) {
			return "正徳" + Integer.toString(y - 1710); //"正徳";
		} else if (y > 1715 && y <= 1735) {
			return "享保" + Integer.toString(y - 1715); //"享保";
		} else if (y > 1735 && y <= 1740) {
			return "元文" + Integer.toString(y - 1735); //"元文";
		} else if (y > 1740 && y <= 1743) {
			return "寛保" + Integer.toString(y - 1740); //"寛保";
		} else if (y > 1743 && y <= 1747) {
			return "延享" + Integer.toString(y - 1743); //"延享";
		} else if (y > 1747 && y <= 1750) {
			return "寛延" + Integer.toString(y - 1747); //"寛延";
		} else if (y > 1750 && y <= 1763) {
			return "宝暦" + Integer.toString(y - 1750); //"宝暦";
		} else if (y > 1763 && y <= 1771) {
			return "明和" + Integer.toString(y - 1763); //"明和";
		} else if (y > 1771 && y <= 1780) {
			return "安永" + Integer.toString(y - 1771); //"安永";
		} else if (y > 1780 && y <= 1788) {
			return "天明" + Integer.toString(y - 1780); //"天明";
		} else if (y > 1788 && y <= 1800) {
			return "寛政" + Integer.toString(y - 1788); //"寛政";
		} else if (y > 1800 && y <= 1803) {
			return "享和" + Integer.toString(y - 1800); //"享和";
		} else if (y > 1803 && y <= 1817) {
			return "文化" + Integer.toString(y - 1803); //"文化";
		} else if (y > 1817 && y <= 1829) {
			return "文政" + Integer.toString(y - 1817); //"文政";
		} else if (y > 1829 && y <= 1843) {
			return "天保" + Integer.toString(y - 1829); //"天保";
		} else if (y > 1843 && y <= 1847) {
			return "弘化" + Integer.toString(y - 1843); //"弘化";
		} else if (y > 1847 && y <= 1853) {
			return "嘉永" + Integer.toString(y - 1847); //"嘉永";
		} else if (y > 1853 && y <= 1859) {
			return "安政" + Integer.toString(y - 1853); //"安政";
		} else if (y > 1859 && y <= 1860) {
			return "万延" + Integer.toString(y - 1859); //"万延";
		} else if (y > 1860 && y <= 1863) {
			return "文久" + Integer.toString(y - 1860); //"文久";
		} else if (y > 1863 && y <= 1864) {
			return "元治" + Integer.toString(y - 1863); //"元治";
		} else if (y > 1864 && y <= 1867) {
			return "慶應" + Integer.toString(y - 1864); //"慶應";
		} else if (y > 1867 && ymd <= 19120729) {
			return "明治" + Integer.toString(y - 1867); //"明治";
		} else if (ymd >= 19120730 && ymd <= 19261224) {
			return "大正" + Integer.toString(y - 1911); //"大正";
		} else if (ymd >= 19261225 && ymd <= 19890107) {
			// 1926 with month 12 and day 25 gives 19261225 and returns 昭和1, because 1926 - 1925 =
			// 1.
			return "昭和" + Integer.toString(y - 1925); //"昭和";
		} else if (ymd >= 19890108 && ymd <= 20190430) {
			return "平成" + Integer.toString(y - 1988); //"平成";
		} else if (ymd >= 20190501) {
			// Open-ended final range: any ymd from 20190501 upward gets 令和, so 2019 returns 令和1.
			return "令和" + Integer.toString(y - 2018); //"令和";
		} else {
			// Reached only by ymd values that fall outside every range above, and returns no era
			// text.
			return "";
		}
	}

	/**
	 * Handles the confirmation dialogs of both the link and unlink buttons. The positive button
	 * starts an AsyncTask that sends the link update with the current stateFlg and reports the
	 * result in a dialog.
	 */
	public class UpdateListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {

			// confirmDialogTapped is set on entry and cleared at the end of this same call, so it
			// only guards re-entry while onClick is running.
			if (!confirmDialogTapped) {
				confirmDialogTapped = true;
				
				// Only the positive button saves; the negative button has a null listener and
				// never reaches this class.
				if (which == DialogInterface.BUTTON_POSITIVE) {
					//データ保存
					new AsyncTask<Void, Void, Void>() {
						// Stays "" when the request throws or returns a non-200 status, which
						// onPostExecute treats as a failed save.
						String result = "";
		
						@Override
						protected void onPreExecute() {
							//プログレスダイアログ
							progressDialog = MyProgressFragment.newInstance("データ保存中…");
							// Replaces the shared progressDialog with a "saving" instance;
							// onPostExecute cancels whichever instance the field holds then.
							progressDialog.show(getFragmentManager(), "Tag");
						}
		
						@Override
						protected Void doInBackground(Void... params) {
							try {
								// The query always carries fromPersonId, toPersonId and stateFlg,
								// all URL-encoded as UTF-8.
								String serverUrl = getText(R.string.http).toString() + getText(R.string.serverUrl).toString() + "/familyTree/updatePersonLink.htm?";
								List <NameValuePair> params2 = new ArrayList<NameValuePair>();
								params2.add(new BasicNameValuePair("fromPersonId", Integer.toString(fromPersonId)));
								params2.add(new BasicNameValuePair("toPersonId", Integer.toString(toPersonId)));
								params2.add(new BasicNameValuePair("stateFlg", stateFlg));
								// selectedUserId and treeNo are sent only as a pair, and only when
								// treeNo is non-zero.
								if (treeNo != 0) {
									params2.add(new BasicNameValuePair("selectedUserId", Integer.toString(selectedUserId)));
									params2.add(new BasicNameValuePair("treeNo", Integer.toString(treeNo)));
								}
								String query = URLEncodedUtils.format(params2, "UTF-8");
								String url = serverUrl + query;
								HttpGet get = new HttpGet(url);
								// Unlike the fetch in run, this request sends a ClientName header
								// and uses explicit timeouts.
								get.setHeader("ClientName", "myojiAndroid");
								HttpParams httpParameters = new BasicHttpParams();
								// Both the connection timeout and the socket read timeout are
								// 60000 ms, i.e. 60 seconds, so a stalled request fails into the
								// catch within a bounded time.
								HttpConnectionParams.setConnectionTimeout(httpParameters, 60000);
								HttpConnectionParams.setSoTimeout(httpParameters, 60000);
								DefaultHttpClient client = new DefaultHttpClient(httpParameters);
								// Uses and then writes back the same shared static cookie store as
								// run, so the session from the earlier fetch is sent with the
								// update.
								client.setCookieStore(SerializableCookieStore.cookieStore);
								HttpResponse response = client.execute(get);
								SerializableCookieStore.cookieStore = client.getCookieStore();
								//レスポンス部分
								if (response.getStatusLine().getStatusCode() != 200) {
									// A non-200 status becomes an exception that the empty catch
									// absorbs, leaving result as "".
									throw new Exception("");
								}
								HttpEntity entity = response.getEntity();
								// The raw body is kept as text; onPostExecute checks it only for
								// emptiness and for the exact fail JSON.
								result = EntityUtils.toString(entity, "UTF-8");
							} catch(Exception e) { 
							}
							return null;
						}
		
						@Override
						protected void onPostExecute(Void v) {
							// Any non-empty body other than exactly {"result":"fail"} counts as
							// success, and only the success dialog's OK leads on through
							// SavedListener.
							if (result != null && result.length() != 0 && !result.equals("{\"result\":\"fail\"}")) {
								AlertDialog.Builder builder = new AlertDialog.Builder(FamilyTreeLinkActivity.this).setMessage("保存しました").setNeutralButton("OK", new SavedListener());
								AlertDialog alertDialog = builder.show();
							} else {
								AlertDialog.Builder builder = new AlertDialog.Builder(FamilyTreeLinkActivity.this).setMessage("保存できませんでした").setNeutralButton("OK", null);
								AlertDialog alertDialog = builder.show();
							}
							// Exceptions from cancel are swallowed so that the result dialog
							// already shown is unaffected.
							try {
								if (progressDialog != null) {
									progressDialog.cancel();
								}
							} catch (Exception e) {
							}
						}
					}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
				// Runs right after the task is queued or after a non-positive button, not when the
				// task finishes.
				confirmDialogTapped = false;
			}
		}
	}

	/**
	 * Handles OK on the "saved" dialog by reopening FamilyTreeActivity for the same user and tree
	 * and closing this screen.
	 */
	public class SavedListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {

			// The success dialog sets only a neutral button, so this check matches its OK.
			if (which == DialogInterface.BUTTON_NEUTRAL) {
				Intent intent = new Intent(FamilyTreeLinkActivity.this, FamilyTreeActivity.class);
				// 編集画面にログインユーザーのIDを渡す
				intent.putExtra("loginUserId", loginUserId);
				// 編集画面に選択されたユーザーのIDを渡す
				intent.putExtra("selectedUserId", selectedUserId);
				// 家系図番号を渡す
				intent.putExtra("treeNo", treeNo);

				// 編集画面に遷移
				startActivity(intent);
				// finish removes this screen, so Back from the reopened tree does not return to
				// the finished link screen.
				finish();
			}
		}
	}
}
