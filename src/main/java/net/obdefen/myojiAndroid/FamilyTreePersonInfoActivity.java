/*
 * Shows the detail screen for one family-tree person as a single ListView: fixed rows for actions
 * and the person's fields surround a variable run of event rows, and each row tap leads to an add,
 * link, edit, event, reference, map or surname-search screen. The person map and helper lists
 * arrive as intent extras, and the full person list is read from an internal JSON file that the
 * link action rewrites. onResume then refreshes the person, spouse and event data through three
 * parallel AsyncTasks that share one cookie store, redrawing the list when a response is usable.
 * The list's add and edit taps check the person's creator against the logged-in or selected user.
 * greToJpn turns every displayed Gregorian date into a Japanese era label, and apps not flagged
 * premium also get an ad view and server-defined banner rows.
 */
package net.obdefen.myojiAndroid;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import jp.sharakova.android.urlimageview.UrlImageView;

import net.obdefen.util.network.SerializableCookieStore;
import net.obdefen.util.widget.MyProgressFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Relies on TemplateFamilyTreeActivity for getAdSize and setLoginUserId; all per-person state
 * lives in the fields below and is read by the list adapter every time a row is drawn.
 */
public class FamilyTreePersonInfoActivity extends TemplateFamilyTreeActivity {
	/**
	 * Every person of the tree as HashMaps, loaded from familyTreePersons.json in onCreate. It
	 * stays null if the file cannot be read or parsed, and it is not put in the saved instance
	 * state, so a recreated screen reloads it from the file. Row 14 resolves parent ids against
	 * it, and the add dialog counts it for the 50-person limit.
	 */
	ArrayList familyTreePersons;
	/**
	 * Fields of the person shown. Rows read most values through toString(), so keys such as
	 * myojiKanji, namae, sex, the birth parts, deathUnknown, createdUserId and personId are
	 * expected to be present. getFamilyTreePerson replaces the whole map with the server copy, in
	 * which JSON nulls become empty strings.
	 */
	HashMap personMap = new HashMap();
	/**
	 * Premium flag as passed by the caller, "1" meaning premium. It drives row 5, the 50-person
	 * limit and the event-insert listener, while ads and banners follow the application-wide flag
	 * instead.
	 */
	String isPremium = "0";
	int loginUserId = 0;
	/**
	 * Creator id that grants edit rights on any tree; it is also the owner sent to the spouse
	 * query when treeNo is not 0.
	 */
	int selectedUserId;
	/**
	 * 0 selects the logged-in user's own tree; any other value makes selectedUserId the owner for
	 * the edit-rights rule and the spouse query.
	 */
	int treeNo = 0;
	ArrayList familyTreePersonMenCombo;
	ArrayList familyTreePersonWomenCombo;
	ArrayList familyTreeSpouse;
	ArrayList unlinkPersons;
	/**
	 * Event maps for the person. Its size shifts every row from 20 onward, so it should only be
	 * replaced together with notifyDataSetChanged, as getFamilyTreePersonEvent does.
	 */
	ArrayList selectedFamilyTreePersonEvent = new ArrayList();
	private MyProgressFragment progressDialog;
	/**
	 * Built from the country.csv asset: each map keeps column 0 under "value", which is matched
	 * against birthCountry, and column 1 under "key", the text shown. countryStringsList holds the
	 * same column-1 text in file order.
	 */
	ArrayList<Map<String, String>> countryList = new ArrayList<Map<String, String>>();
	ArrayList<String> countryStringsList = new ArrayList<String>();
	/**
	 * One cookie store shared by the three fetches. Each fetch copies the client's store back
	 * after its request, so cookies set by one response go out with later requests.
	 */
	private SerializableCookieStore store = new SerializableCookieStore();
	/**
	 * Indexed directly by birthPrefecture in row 13 and in the map search. It has 48 entries, so
	 * valid indexes are 0 to 47 and any other value throws.
	 */
	private String[] prefectureStrings =new String[] {
	        "", "北海道", "青森県", "岩手県", "宮城県", "秋田県", "山形県", "福島県", "茨城県", "栃木県", "群馬県", "埼玉県",
	        "千葉県", "東京都", "神奈川県", "新潟県", "富山県", "石川県", "福井県", "山梨県", "長野県", "岐阜県", "静岡県", "愛知県",
	        "三重県", "滋賀県", "京都府", "大阪府", "兵庫県", "奈良県", "和歌山県", "鳥取県", "島根県", "岡山県", "広島県", "山口県",
	        "徳島県", "香川県", "愛媛県", "高知県", "福岡県", "佐賀県", "長崎県", "熊本県", "大分県", "宮崎県", "鹿児島県", "沖縄県"
	      };
	/**
	 * Index of the banner drawn most recently; getView writes it and the banner's tap handler
	 * reads it again at tap time.
	 */
	int rand =0;
	private AdView adView;
	/**
	 * Banner maps with image, url and analytics keys, up to three of them, appended by
	 * getButtonLink. It is empty until that fetch finishes, and while empty the closing banner row
	 * sets nothing up.
	 */
	final List<Map<String,String>> bannerList = new ArrayList<Map<String,String>>();
	/**
	 * Builds the screen in this order: person data from the intent and file, the country table,
	 * the ad view, the list adapter and its tap handler, the research button, then the banner
	 * fetch. Network loads wait for onResume, which runs after this and after any state restore.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
		setContentView(R.layout.familytree_person_info);
		//復元時も人物一覧をファイルから読み込むため、常にインテントから取得する(保存状態は後で上書きされる)
		{
			// With no personMap extra the screen opens TopActivity and returns before any view is
			// wired. getExtras() itself must be non-null or this check throws.
			if(this.getIntent().getExtras().get("personMap")==null && this.getIntent().getExtras().get("personMap")==null) {
				Intent intent = new Intent(this, TopActivity.class);
        		this.startActivity(intent);
        		return;
			}else{
				this.personMap = (HashMap) this.getIntent().getExtras().get("personMap");
				this.familyTreePersonMenCombo = (ArrayList) this.getIntent().getExtras().get("familyTreePersonMenCombo");
				this.familyTreePersonWomenCombo = (ArrayList) this.getIntent().getExtras().get("familyTreePersonWomenCombo");
				this.familyTreeSpouse = (ArrayList) this.getIntent().getExtras().get("familyTreeSpouse");
				
				StringBuilder lineBf=new StringBuilder();  //1行ごとに受け取る
				FileInputStream out = null;
				// Reads the whole file into one string. The line breaks are dropped, which does
				// not affect JSON parsing.
				try{
			    //ファイル読み出し           
		        out = openFileInput("familyTreePersons.json");
			    BufferedReader in = new BufferedReader(new InputStreamReader(out, "UTF-8"));
			    //1行ずつ読みだしていく	
			    String line;
			    while((line=in.readLine())!=null){          
			    	lineBf.append(line);
			    }
			    JSONArray familyTreePersons1 = new JSONArray(lineBf.toString());
			    this.familyTreePersons = new ArrayList<Map>();
				for(int i=0; i<familyTreePersons1.length(); i++){
					// Each element's pairs sit under a nameValuePairs object because that is the
					// shape the link action writes, where Gson serializes the org.json array and
					// its objects field by field. Every pair is copied into a plain HashMap so the
					// rows can use get(). An exception anywhere stops the loop and is only
					// printed, so the list may be partly filled.
					JSONObject  obj = familyTreePersons1.getJSONObject(i).getJSONObject("nameValuePairs");
					Iterator<String> keys = familyTreePersons1.getJSONObject(i).getJSONObject("nameValuePairs").keys();
					Map personTemp = new HashMap();
					while( keys.hasNext() ){
						String key = keys.next();
						personTemp.put(key, obj.get(key));
					}
					this.familyTreePersons.add(personTemp);
		        }
		    }catch(Exception e){
		        //例外があれば例外を表示する
		    	e.printStackTrace();
		    }finally{
		    	try{
		    		if(out!=null) out.close();
		    	}catch(IOException e){}
		    }

				// These extras are read whether or not the file block failed, because that block
				// catches every exception. getInt gives 0 for an absent loginUserId, and treeNo
				// and selectedUserId keep their defaults when their keys are absent.
				this.unlinkPersons = (ArrayList) this.getIntent().getExtras().get("unlinkPersons");
				this.isPremium = this.getIntent().getExtras().getString("isPremium");
				this.loginUserId = this.getIntent().getExtras().getInt("loginUserId");
				if(this.getIntent().getExtras().containsKey("treeNo")) this.treeNo = this.getIntent().getExtras().getInt("treeNo");
				if(this.getIntent().getExtras().containsKey("selectedUserId")) this.selectedUserId = this.getIntent().getExtras().getInt("selectedUserId");
			}
		}
		//スプリファレンスからデータ取得
		SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
		String email = prefs.getString(getText(R.string.email).toString(), "");
		if(email.length() == 0) {
			prefs.getString(getText(R.string.hashedPassword).toString(), "").length();
	    }
		InputStream is = null;
		BufferedReader reader = null;
		// Loads the country table from assets. Any exception, including a line with fewer than two
		// comma-separated columns, ends the load silently and keeps the rows already added.
		try {
		    is = getResources().getAssets().open("country.csv");
		    reader = new BufferedReader(new InputStreamReader(is));
		    String line = "";
		    while((line = reader.readLine()) != null){
		        String[] columns = line.split(",");
			    Map<String,String> map =new HashMap<String,String>();
	             map.put("value", columns[0]);
	             map.put("key", columns[1]);	            
	             countryList.add(map);
	             countryStringsList.add(columns[1]);
        	}
		} catch (Exception e) {
		} finally {
		    try {
		        if(reader != null) {
		            is.close();
		            reader.close();
		        }
		    } catch (IOException e) {}
		}
		adView = (AdView) findViewById(R.id.adView);
		// Ads follow the application-wide premium flag, not the isPremium extra. For "0" the
		// layout's AdView is removed, and a new one with the same id, the ad unit and the computed
		// size goes into the same parent before the request is loaded.
		if(((MyojiAndroidApplication)this.getApplication()).isPremium.equals("0")){
			AdRequest ar = new AdRequest.Builder().build();
	        ViewGroup vg = (ViewGroup) adView.getParent();
	        vg.removeView(adView);
	         
	        adView = new AdView(this);
	        adView.setId(R.id.adView);
	        adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
	        AdSize as = getAdSize();
	        adView.setAdSize(as);
	        vg.addView(adView);
	         
	        adView.loadAd(ar);		
		}else{
			// Premium users see neither the ad nor the container that holds it.
			adView.setVisibility(View.GONE);
			View v =(View) adView.getParent();
        	v.setVisibility(View.GONE);
		}
		

		getActionBar().setTitle("人物詳細");

		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		ListView listView = (ListView) findViewById(R.id.listView);
		// Rows 0-19 are fixed. With n events, rows 20 to n+19 show the events, n+20 the death
		// line, n+21 a blank header and n+22 a banner, giving n+23 rows. Example: with 2 events
		// the count is 25, the events sit at 20-21, death at 22, the header at 23 and the banner
		// at 24. getItem and getItemId both return the position.
		listView.setAdapter(new BaseAdapter() {
			//ListViewの要素数の設定を行う
			@Override
			public int getCount() {
				//イベント数に固定行数を足す
				return FamilyTreePersonInfoActivity.this.selectedFamilyTreePersonEvent.size()+23;
			}
			@Override
			public Object getItem(int position) {
				return position;
			}
			//getItemIdメソッドでは、1行ごとの行IDを指定する。
			@Override
			public long getItemId(int position) {
				return position;
			}
			
			//getViewメソッドでは、指定したListViewの行の要素を返すメソッド。
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Each branch inflates a new row view for its position and picks the layout by row
				// kind. Rows 0, 6 and 17 are section headers whose only content is their text.
				if(position == 0){
					View tempView;
					tempView = layoutInflater.inflate(R.layout.familytree_person_info_header, null);
					TextView textview = (TextView)tempView.findViewById(R.id.textView);
					textview.setText("操作");
					return tempView;
				} else if(position == 1){
					
					View tempView;
					// Rows 1 and 2 are red action rows. Their taps are handled by the item click
					// listener, which applies the edit-rights rule first.
					tempView = layoutInflater.inflate(R.layout.familytree_person_info_list, null);
					TextView textview = (TextView)tempView.findViewById(R.id.textView);
					textview.setText("新規人物追加");
					textview.setTextColor(Color.RED);
					return tempView;
				} else if(position == 2){
					
					View tempView;
					tempView = layoutInflater.inflate(R.layout.familytree_person_info_list, null);
					TextView textview = (TextView)tempView.findViewById(R.id.textView);
					textview.setText("登録済みの人とつなげる");
					textview.setTextColor(Color.RED);
					return tempView;
				} else if(position == 3){
					
					View tempView;
					tempView = layoutInflater.inflate(R.layout.familytree_reference_list, null);
					TextView textview = (TextView)tempView.findViewById(R.id.textView);
					textview.setText("家系調査に役立つ文献");
					return tempView;
				} else if(position == 4){
					
					View tempView;
					// Row 4 is a fixed banner image that opens SuperPremiumFragment through
					// SetFragmentActivity. The button handles its own tap, and the item listener
					// does nothing for position 4.
					tempView = layoutInflater.inflate(R.layout.banner_list, null);
					ImageButton bannerButton = (ImageButton)tempView.findViewById(R.id.bannerButton);
					bannerButton.setVisibility(View.VISIBLE);
					bannerButton.setImageResource(R.drawable.literature_premium_bunner);
					bannerButton.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(FamilyTreePersonInfoActivity.this, SetFragmentActivity.class);
							intent.putExtra("fragment", SuperPremiumFragment.class.getName());
							startActivity(intent);
				        }
					});
					return tempView;
				} else if(position == 5){
					// For premium users (activity flag "1") row 5 is an empty placeholder layout,
					// and for everyone else it invites joining. The item listener still opens
					// JoinPremiumFragment for any tap on row 5.
					if(FamilyTreePersonInfoActivity.this.isPremium.equals("1")){
						View tempView;
						tempView = layoutInflater.inflate(R.layout.familytree_person_info_none, null);
						return tempView;
					}else{
						View tempView;
						tempView = layoutInflater.inflate(R.layout.familytree_premium_list, null);
						TextView textview = (TextView)tempView.findViewById(R.id.textView);
						textview.setText("プレミアム・Pro会員登録へ");
						return tempView;
					}
				} else if(position == 6){
					
					View tempView;
					tempView = layoutInflater.inflate(R.layout.familytree_person_info_header, null);
					TextView textview = (TextView)tempView.findViewById(R.id.textView);
					textview.setText("人物情報");
					return tempView;
				} else if(position == 7){
					
					View tempView;
					tempView = layoutInflater.inflate(R.layout.familytree_person_info_list, null);
					TextView textview = (TextView)tempView.findViewById(R.id.textView);
					textview.setText("人物編集");
					textview.setTextColor(Color.RED);
					return tempView;
				} else if(position == 8){
					
					View tempView;
					tempView = layoutInflater.inflate(R.layout.familytree_person_info_list, null);
					// The photo is shown only when image1 is a non-empty file name. The name is
					// appended to the image base path and loaded by UrlImageView.
					if(personMap.get("image1")!=null && personMap.get("image1").toString().length()!=0){
						String url = "https://images.example/familyTree/uploadImages/" + personMap.get("image1").toString();
						UrlImageView imageview = (UrlImageView)tempView.findViewById(R.id.imageView);
						imageview.setImageUrl(url);		
						imageview.setVisibility(View.VISIBLE);
					}
					TextView textview = (TextView)tempView.findViewById(R.id.textView);
					// If the surname is the unknown marker and a given name exists, only the given
					// name shows; otherwise the row shows surname, space, given name. A non-empty
					// old surname then overrides both forms as surname(old) given name, even when
					// the surname is the marker.
					if(personMap.get("myojiKanji").toString().equals("不明") && personMap.get("namae").toString().length()!=0){
						textview.setText(personMap.get("namae").toString());
					}else{
						textview.setText(personMap.get("myojiKanji")+" "+personMap.get("namae"));
					}
					if(personMap.get("oldMyojiKanji")!=null && personMap.get("oldMyojiKanji").toString().length()!=0){
						textview.setText(personMap.get("myojiKanji")+"("+personMap.get("oldMyojiKanji")+") "+personMap.get("namae"));
					}
					return tempView;
				} else if(position == 9){
					
					View tempView;
					tempView = layoutInflater.inflate(R.layout.familytree_person_info_list, null);

					TextView textview = (TextView)tempView.findViewById(R.id.textView);
					// Sex is coded "0" for male and "1" for female; any other value shows as
					// unknown.
					if(personMap.get("sex")!=null && personMap.get("sex").toString().equals("0")){
						textview.setText("性別：男性");
					} else if(personMap.get("sex").toString().equals("1")){						
						textview.setText("性別：女性");
					}else{
						textview.setText("性別：不明");
					}
					return tempView;
				} else if(position == 10){
					
					View tempView;
					tempView = layoutInflater.inflate(R.layout.familytree_person_info_list, null);

					TextView textview = (TextView)tempView.findViewById(R.id.textView);
					String str = "";
					// A birth year of "1" with month and day both "1" or both "0" marks an unknown
					// birth date. The row then shows the unknown text and returns before any
					// number is parsed. Year "1" with other month and day values falls through and
					// shows only those parts.
					if((personMap.get("birthYear").toString().equals("1") && personMap.get("birthMonth").toString().equals("1") && personMap.get("birthDay").toString().equals("1"))
							|| (personMap.get("birthYear").toString().equals("1") && personMap.get("birthMonth").toString().equals("0") && personMap.get("birthDay").toString().equals("0"))){
						textview.setText("生年月日：不明");
						return tempView;
					}
					//日本暦取得
					String jpn = greToJpn(Integer.parseInt(personMap.get("birthYear").toString()), Integer.parseInt(personMap.get("birthMonth").toString()), Integer.parseInt(personMap.get("birthDay").toString()));
					Calendar birthday = new GregorianCalendar();
					// Calendar months are zero-based, hence the minus one.
					birthday.set(Integer.parseInt(personMap.get("birthYear").toString()), Integer.parseInt(personMap.get("birthMonth").toString())-1, Integer.parseInt(personMap.get("birthDay").toString()));
					// The comparison date starts as now. When a death year exists it becomes the
					// death date, and Math.max turns a missing or zero month into January and a
					// missing or zero day into the 1st.
					Calendar deathdayCal = Calendar.getInstance();
					int month = 0;
					if(personMap.get("deathYear")!=null && personMap.get("deathYear").toString().length()!=0){
						if(personMap.get("deathMonth")!=null && personMap.get("deathMonth").toString().length()!=0) {
							month = Integer.parseInt(personMap.get("deathMonth").toString());
						}
						int day = 0;
						if(personMap.get("deathDay")!=null && personMap.get("deathDay").toString().length()!=0){
							day = Integer.parseInt(personMap.get("deathDay").toString());
						}
						deathdayCal.set(Integer.parseInt(personMap.get("deathYear").toString()), Math.max(month, 1)-1, Math.max(day, 1));
					}
					Calendar todayCal = deathdayCal;
					// Age is the year difference, minus one when the comparison date falls before
					// the birthday within its year. Example: born 1950/8/15, died 2000 with no
					// month or day. Death is taken as 2000-01-01, 2000-1950 = 50, and January
					// comes before August, so the age is 49.
					int age = (todayCal.get(Calendar.YEAR) - birthday.get(Calendar.YEAR));
					if (todayCal.get(Calendar.MONTH) < birthday.get(Calendar.MONTH)
					    || (todayCal.get(Calendar.MONTH) == birthday.get(Calendar.MONTH)
					    && todayCal.get(Calendar.DAY_OF_MONTH) < birthday.get(Calendar.DAY_OF_MONTH))) {
					    age--;
					}
					// The date text starts with the year and its era only when the year is not the
					// unknown value "1". Month and day are then added, each only when it is not
					// "0".
					if(!personMap.get("birthYear").toString().equals("1")){
						str = "生年月日：" + personMap.get("birthYear")+ "("+jpn +")年";
					}else{
						str = "生年月日：";
					}
					if(!personMap.get("birthMonth").toString().equals("0")){	
						str += personMap.get("birthMonth")+"月";
					}
					if(!personMap.get("birthDay").toString().equals("0")){
						str += personMap.get("birthDay")+"日";
					}
					//生年不明、120歳以上、没年不明の場合は年齢を表示しない
					if(personMap.get("birthYear").toString().equals("1") || !((personMap.get("deathYear")!=null && personMap.get("deathYear").toString().length()!=0) || ((personMap.get("deathYear")==null||  personMap.get("deathYear").toString().length()==0) && ((personMap.get("deathMonth")==null|| personMap.get("deathMonth").toString().length()==0)) && ((personMap.get("deathDay")==null|| personMap.get("deathDay").toString().length()==0))))|| age>=120 || !personMap.get("deathUnknown").toString().equals("0")){
						textview.setText(str);						
					}else{
						textview.setText(str+" ("+age+"歳)");
					}
					return tempView;
				} else if(position == 11){
					
					View tempView;
					tempView = layoutInflater.inflate(R.layout.familytree_person_info_list, null);

					TextView textview = (TextView)tempView.findViewById(R.id.textView);
					String str = "";
					// The death row is filled when any of the three death fields is non-empty;
					// otherwise it shows a dash.
					if((personMap.get("deathYear")!=null && personMap.get("deathYear").toString().length()!=0) || (personMap.get("deathMonth")!=null && personMap.get("deathMonth").toString().length()!=0) || (personMap.get("deathDay")!=null && personMap.get("deathDay").toString().length()!=0)){
						//日本暦取得
						int year = 1;
						// For the era lookup, absent, empty or zero parts default to 1. For
						// example, death year 1945 with no month or day is looked up as 1945/1/1,
						// while the displayed text still leaves those parts out.
						if(personMap.get("deathYear")!=null && personMap.get("deathYear").toString().length()!=0 && Integer.parseInt(personMap.get("deathYear").toString())!=0) {
							year = Integer.parseInt(personMap.get("deathYear").toString());
						}
						int month = 1;
						if(personMap.get("deathMonth")!=null && personMap.get("deathMonth").toString().length()!=0 && Integer.parseInt(personMap.get("deathMonth").toString())!=0) {
							month = Integer.parseInt(personMap.get("deathMonth").toString());
						}
						int day = 1;
						if(personMap.get("deathDay")!=null && personMap.get("deathDay").toString().length()!=0 && Integer.parseInt(personMap.get("deathDay").toString())!=0) {
							day = Integer.parseInt(personMap.get("deathDay").toString());
						}
						String jpn = greToJpn(year, month, day);
						if(personMap.get("deathYear")!=null && personMap.get("deathYear").toString().length()!=0 && !personMap.get("deathYear").toString().equals("0")){
							str = "没年月日：" + personMap.get("deathYear") + "("+jpn +")年";
						}else{
							str = "没年月日：";
						}
						if(personMap.get("deathMonth")!=null && personMap.get("deathMonth").toString().length()!=0 && !personMap.get("deathMonth").toString().equals("0")){
							
							str += personMap.get("deathMonth")+"月";
						}
						if(personMap.get("deathDay")!=null && personMap.get("deathDay").toString().length()!=0 && !personMap.get("deathDay").toString().equals("0")){
							
							str += personMap.get("deathDay")+"日";
						}
						textview.setText(str);						
					}else{
						textview.setText("没年月日：―");
					}
					return tempView;
				} else if(position == 12){
					
					View tempView;
					tempView = layoutInflater.inflate(R.layout.familytree_person_info_list, null);

					TextView textview = (TextView)tempView.findViewById(R.id.textView);
					// The relationship value is shown exactly as stored.
					textview.setText("続柄："+personMap.get("relationship").toString());
					return tempView;
				} else if(position == 13){
					
					View tempView;
					tempView = layoutInflater.inflate(R.layout.familytree_person_info_list, null);

					TextView textview = (TextView)tempView.findViewById(R.id.textView);
					String country = "";
					// Finds the display name whose value column equals birthCountry. The loop
					// never stops early, so the last matching entry wins, and with no match the
					// name stays empty.
					for (int i = 0; i < countryList.size(); i++) { 
	                   Map map = countryList.get(i);
	                   if(map.get("value").toString().equals(personMap.get("birthCountry"))){
	                	   country = map.get("key").toString();
	                   }
					}
					// birthPrefecture must be an integer string within the range of
					// prefectureStrings; birthAddress is appended straight after the prefecture
					// name.
					textview.setText("出生地："+country+" "+prefectureStrings[Integer.parseInt(personMap.get("birthPrefecture").toString())]+personMap.get("birthAddress"));
					return tempView;
				} else if(position == 14){
					
					View tempView;
					tempView = layoutInflater.inflate(R.layout.familytree_person_info_list, null);

					TextView textview = (TextView)tempView.findViewById(R.id.textView);
					String str = "その他：";
					// Each relation id (father, mother, real parents, and both pairs of disadopted
					// parents) is resolved by scanning all persons for a matching personId and
					// adding the label with that person's surname and given name. An id with no
					// match adds nothing, and every scan is skipped when the person list could not
					// be loaded.
					if(personMap.get("fatherId") != null && personMap.get("fatherId").toString().length()!=0 && FamilyTreePersonInfoActivity.this.familyTreePersons!=null){
						for(int i=0; i<FamilyTreePersonInfoActivity.this.familyTreePersons.size(); i++){
							Map person = (Map)FamilyTreePersonInfoActivity.this.familyTreePersons.get(i);
							// A candidate counts only if it also has a non-null value under the
							// same relation key. A parent whose own record lacks that key is
							// therefore not listed.
							if(person.get("fatherId") != null && Integer.parseInt(personMap.get("fatherId").toString()) == Integer.parseInt(person.get("personId").toString())){
								str += "父:"+person.get("myojiKanji")+person.get("namae")+"　";
							}
						}
					}
					if(personMap.get("motherId") != null && personMap.get("motherId").toString().length()!=0 && FamilyTreePersonInfoActivity.this.familyTreePersons!=null){
						for(int i=0; i<FamilyTreePersonInfoActivity.this.familyTreePersons.size(); i++){
							Map person = (Map)FamilyTreePersonInfoActivity.this.familyTreePersons.get(i);
							if(person.get("motherId") != null && Integer.parseInt(personMap.get("motherId").toString()) == Integer.parseInt(person.get("personId").toString())){
								str += "母:"+person.get("myojiKanji")+person.get("namae")+"　";
							}
						}
					}
					if(personMap.get("realFatherId") != null && personMap.get("realFatherId").toString().length()!=0 && FamilyTreePersonInfoActivity.this.familyTreePersons!=null){
						for(int i=0; i<FamilyTreePersonInfoActivity.this.familyTreePersons.size(); i++){
							Map person = (Map)FamilyTreePersonInfoActivity.this.familyTreePersons.get(i);
							if(person.get("realFatherId") != null && Integer.parseInt(personMap.get("realFatherId").toString()) == Integer.parseInt(person.get("personId").toString())){
								str += "実父:"+person.get("myojiKanji")+person.get("namae")+"　";
							}
						}
					}
					if(personMap.get("realMotherId") != null && personMap.get("realMotherId").toString().length()!=0 && FamilyTreePersonInfoActivity.this.familyTreePersons!=null){
						for(int i=0; i<FamilyTreePersonInfoActivity.this.familyTreePersons.size(); i++){
							Map person = (Map)FamilyTreePersonInfoActivity.this.familyTreePersons.get(i);
							if(person.get("realMotherId") != null && Integer.parseInt(personMap.get("realMotherId").toString()) == Integer.parseInt(person.get("personId").toString())){
								str += "実母:"+person.get("myojiKanji")+person.get("namae")+"　";
							}
						}
					}
					if(personMap.get("disAdoptedFatherId") != null && personMap.get("disAdoptedFatherId").toString().length()!=0 && FamilyTreePersonInfoActivity.this.familyTreePersons!=null){
						for(int i=0; i<FamilyTreePersonInfoActivity.this.familyTreePersons.size(); i++){
							Map person = (Map)FamilyTreePersonInfoActivity.this.familyTreePersons.get(i);
							if(person.get("disAdoptedFatherId") != null && Integer.parseInt(personMap.get("disAdoptedFatherId").toString()) == Integer.parseInt(person.get("personId").toString())){
								str += "離縁した父:"+person.get("myojiKanji")+person.get("namae")+"　";
							}
						}
					}
					if(personMap.get("disAdoptedMotherId") != null && personMap.get("disAdoptedMotherId").toString().length()!=0 && FamilyTreePersonInfoActivity.this.familyTreePersons!=null){
						for(int i=0; i<FamilyTreePersonInfoActivity.this.familyTreePersons.size(); i++){
							Map person = (Map)FamilyTreePersonInfoActivity.this.familyTreePersons.get(i);
							if(person.get("disAdoptedMotherId") != null && Integer.parseInt(personMap.get("disAdoptedMotherId").toString()) == Integer.parseInt(person.get("personId").toString())){
								str += "離縁した母:"+person.get("myojiKanji")+person.get("namae")+"　";
							}
						}
					}
					if(personMap.get("disAdoptedFatherId2") != null && personMap.get("disAdoptedFatherId2").toString().length()!=0 && FamilyTreePersonInfoActivity.this.familyTreePersons!=null){
						for(int i=0; i<FamilyTreePersonInfoActivity.this.familyTreePersons.size(); i++){
							Map person = (Map)FamilyTreePersonInfoActivity.this.familyTreePersons.get(i);
							if(person.get("disAdoptedFatherId2") != null && Integer.parseInt(personMap.get("disAdoptedFatherId2").toString()) == Integer.parseInt(person.get("personId").toString())){
								str += "離縁した父2:"+person.get("myojiKanji")+person.get("namae")+"　";
							}
						}
					}
					if(personMap.get("disAdoptedMotherId2") != null && personMap.get("disAdoptedMotherId2").toString().length()!=0 && FamilyTreePersonInfoActivity.this.familyTreePersons!=null){
						for(int i=0; i<FamilyTreePersonInfoActivity.this.familyTreePersons.size(); i++){
							Map person = (Map)FamilyTreePersonInfoActivity.this.familyTreePersons.get(i);
							if(person.get("disAdoptedMotherId2") != null && Integer.parseInt(personMap.get("disAdoptedMotherId2").toString()) == Integer.parseInt(person.get("personId").toString())){
								str += "離縁した母2:"+person.get("myojiKanji")+person.get("namae")+"　";
							}
						}
					}
					// adoptedFlg "1" adds the adopted label after any parent names; a non-empty
					// job goes on a new line.
					if(personMap.get("adoptedFlg") != null && personMap.get("adoptedFlg").toString().equals("1")){
						str += "養子";
					}
					if(personMap.get("job")!= null && personMap.get("job").toString().length()!=0){
						str  += "\n職業：" + personMap.get("job").toString();
					}
					textview.setText(str);
					return tempView;
				} else if(position == 15){
					
					View tempView;
					tempView = layoutInflater.inflate(R.layout.familytree_person_info_list, null);

					TextView textview = (TextView)tempView.findViewById(R.id.textView);
					textview.setText("備考："+personMap.get("comments").toString());
					return tempView;
				} else if(position == 16){
					
					View tempView;
					tempView = layoutInflater.inflate(R.layout.familytree_roll_list, null);

					TextView textview = (TextView)tempView.findViewById(R.id.textView);
					textview.setText("巻物家系図について");
					return tempView;
				} else if(position == 17){
					
					View tempView;
					tempView = layoutInflater.inflate(R.layout.familytree_person_info_header, null);
					TextView textview = (TextView)tempView.findViewById(R.id.textView);
					textview.setText("イベント");
					return tempView;
				} else if(position == 18){
					
					View tempView;
					tempView = layoutInflater.inflate(R.layout.familytree_person_info_list, null);
					TextView textview = (TextView)tempView.findViewById(R.id.textView);
					textview.setText("イベント追加");
					return tempView;
				}else if(position == 19){
					
					View tempView;
					tempView = layoutInflater.inflate(R.layout.familytree_person_info_list, null);

					TextView textview = (TextView)tempView.findViewById(R.id.textView);
					String str = "";
					// Row 19 opens the events section with the birth line. It uses the same
					// unknown-date test and part rules as row 10, adds no age, and ends with the
					// born suffix.
					if((personMap.get("birthYear").toString().equals("1") && personMap.get("birthMonth").toString().equals("1") && personMap.get("birthDay").toString().equals("1"))
							|| (personMap.get("birthYear").toString().equals("1") && personMap.get("birthMonth").toString().equals("0") && personMap.get("birthDay").toString().equals("0"))){
						textview.setText("生年月日：不明");
						return tempView;
					}
					//日本暦取得
					String jpn = greToJpn(Integer.parseInt(personMap.get("birthYear").toString()), Integer.parseInt(personMap.get("birthMonth").toString()), Integer.parseInt(personMap.get("birthDay").toString()));
					if(!personMap.get("birthYear").toString().equals("1")){
						str +=  personMap.get("birthYear")+ "("+jpn +")年";
					}
					if(!personMap.get("birthMonth").toString().equals("0")){	
						str += personMap.get("birthMonth")+"月";
					}
					if(!personMap.get("birthDay").toString().equals("0")){
						str += personMap.get("birthDay")+"日";
					}
					str += " 生";
					textview.setText(str);						
						return tempView;
					}else if(position == selectedFamilyTreePersonEvent.size()+20){
					
					View tempView;
					tempView = layoutInflater.inflate(R.layout.familytree_person_info_list, null);
					// Row n+20 closes the events with the death line. It is built like row 11,
					// with the same default-to-1 era lookup, and ends with the died suffix.
					if((personMap.get("deathYear")!=null || personMap.get("deathMonth")!=null || personMap.get("deathDay")!=null) && ((personMap.get("deathYear").toString().length()!=0 || personMap.get("deathMonth").toString().length()!=0 || personMap.get("deathDay").toString().length()!=0))){
						TextView textview = (TextView)tempView.findViewById(R.id.textView);
						String str = "";
	
							//日本暦取得
							int year = 1;
							if(personMap.get("deathYear")!=null && personMap.get("deathYear").toString().length()!=0 && Integer.parseInt(personMap.get("deathYear").toString())!=0) {
								year = Integer.parseInt(personMap.get("deathYear").toString());
							}
							int month = 1;
							if(personMap.get("deathMonth")!=null && personMap.get("deathMonth").toString().length()!=0 && Integer.parseInt(personMap.get("deathMonth").toString())!=0) {
								month = Integer.parseInt(personMap.get("deathMonth").toString());
							}
							int day = 1;
							if(personMap.get("deathDay")!=null && personMap.get("deathDay").toString().length()!=0 && Integer.parseInt(personMap.get("deathDay").toString())!=0) {
								day = Integer.parseInt(personMap.get("deathDay").toString());
							}
							String jpn = greToJpn(year, month, day);
							if(personMap.get("deathYear")!=null && personMap.get("deathYear").toString().length()!=0 && !personMap.get("deathYear").toString().equals("0")){
								str +=  personMap.get("deathYear") + "("+jpn +")年";
							}
							if(personMap.get("deathMonth")!=null && personMap.get("deathMonth").toString().length()!=0 && !personMap.get("deathMonth").toString().equals("0")){
								
								str += personMap.get("deathMonth")+"月";
							}
							if(personMap.get("deathDay")!=null && personMap.get("deathDay").toString().length()!=0 && !personMap.get("deathDay").toString().equals("0")){
								
								str += personMap.get("deathDay")+"日";
							}
							str += " 死去";
							textview.setText(str);						
					}else{//没年月日がない場合は行を表示しない
						// Without a death date the row is still returned but set to GONE, so the
						// row count does not depend on the death fields.
						tempView.setVisibility(View.GONE);
					}
					return tempView;
				} else if(position>19 && position<selectedFamilyTreePersonEvent.size()+20){
					
					View tempView;
					tempView = layoutInflater.inflate(R.layout.familytree_person_info_list, null);
					// Event rows map position p to event index p-20. For example, with 3 events,
					// positions 20, 21 and 22 show events 0, 1 and 2.
					Map map = (Map)FamilyTreePersonInfoActivity.this.selectedFamilyTreePersonEvent.get(position-20);
					if(map.get("image1") != null && map.get("image1").toString().length()!=0){
						String url = "https://images.example/familyTree/uploadImages/" + map.get("image1").toString();
						UrlImageView imageview = (UrlImageView)tempView.findViewById(R.id.imageView);
						imageview.setImageUrl(url);						
						imageview.setVisibility(View.VISIBLE);
					}
					TextView textview = (TextView)tempView.findViewById(R.id.textView);
					String str = "";
					// The eventKind codes 01 to 06 put a kind label before the event name; any
					// other code adds no label.
					if(map.get("eventKind").toString().equals("01")){
						str ="入学 ";
					} else if(map.get("eventKind").toString().equals("02")){
						str ="卒業 ";
					} else if(map.get("eventKind").toString().equals("03")){
						str ="就職 ";
					} else if(map.get("eventKind").toString().equals("04")){
						str ="退職 ";
					} else if(map.get("eventKind").toString().equals("05")){
						str ="結婚 ";
					} else if(map.get("eventKind").toString().equals("06")){
						str ="離婚 ";
					}

					// All three event date parts are parsed as integers, so each must be a numeric
					// string. The text shows year(era), month, day, the kind label and the name.
					String jpn = greToJpn(Integer.parseInt(map.get("eventYear").toString()), Integer.parseInt(map.get("eventMonth").toString()), Integer.parseInt(map.get("eventDay").toString()));
					textview.setText(map.get("eventYear") + "("+jpn +")年" + map.get("eventMonth")+"月" + map.get("eventDay")+"日 "+str+map.get("eventName"));
					return tempView;
				} else if(position==selectedFamilyTreePersonEvent.size()+21){
					
					// Row n+21 is a header with empty text that separates the events from the
					// closing banner.
					View tempView;
					tempView = layoutInflater.inflate(R.layout.familytree_person_info_header, null);
					TextView textview = (TextView)tempView.findViewById(R.id.textView);
					textview.setText("");
					return tempView;
				} else {
					
					View tempView;
					// The closing row shows a randomly chosen banner from bannerList; while the
					// list is empty nothing is loaded or wired.
					tempView = layoutInflater.inflate(R.layout.banner_list, null);
					if(!bannerList.isEmpty()){
						// Math.random() lies in [0,1), so multiplying by the size gives an index
						// from 0 to size-1; with 3 banners, 0.7 gives index 2. A new pick is made
						// each time the row is drawn.
						rand = (int)(Math.random() * bannerList.size());
						ImageButton bannerButton = (ImageButton)tempView.findViewById(R.id.bannerButton);
						bannerButton.setVisibility(View.VISIBLE);
						if(bannerList.get(rand).get("image")!=null && bannerList.get(rand).get("image").length()!=0){
							// GIF images are loaded through Glide, and all other images through
							// getImageAsync, which decodes a single bitmap.
							if(bannerList.get(rand).get("image").endsWith(".gif")){
								Glide.with(FamilyTreePersonInfoActivity.this)
		                        .load(bannerList.get(rand).get("image"))
		                        .into(bannerButton);
							}else{
								getImageAsync(bannerList.get(rand).get("image"), bannerButton);
							}
						}
						if(bannerList.get(rand).get("url")!=null && bannerList.get(rand).get("url").length()!=0){
							bannerButton.setOnClickListener(new View.OnClickListener(){
								@Override
								public void onClick(View v) {
									// When the banner has an analytics id, a tap logs a
									// SELECT_CONTENT event with that id as the item id.
									if(bannerList.get(rand).get("analytics")!=null && bannerList.get(rand).get("analytics").length()!=0){
										FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(FamilyTreePersonInfoActivity.this);
										Bundle bundle = new Bundle();
										bundle.putString(FirebaseAnalytics.Param.ITEM_ID, bannerList.get(rand).get("analytics"));
										bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tap");
										bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "BannerTop");
										firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
									}
									// A URL naming the reference download page or the roll intro
									// page opens the matching in-app screen after the soft
									// keyboard is hidden. Any other URL goes out as an ACTION_VIEW
									// intent.
									if(bannerList.get(rand).get("url").contains("referenceDownload.htm")){
										//キーボードを閉じる
										InputMethodManager inputMethodManager=(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
										inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
										Intent intent = new Intent(FamilyTreePersonInfoActivity.this, SetFragmentActivity.class);
										intent.putExtra("fragment", ReferenceDownloadFragment.class.getName());
										startActivity(intent);
									}else if(bannerList.get(rand).get("url").contains("familyTreeRollIntro.htm")){
										//キーボードを閉じる
										InputMethodManager inputMethodManager=(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
										inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
										Intent intent = new Intent(FamilyTreePersonInfoActivity.this, FamilyTreeRollActivity.class);
										startActivity(intent);
									}else{
										Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(bannerList.get(rand).get("url")));
										startActivity(intent);
									}
								}
							});
						}
					}
					return tempView;
				}
			}
		});
		
		// Handles row taps by position, following the adapter's row layout. Positions 4 and n+20
		// do nothing, and the header rows have no branch.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	          @Override
	          public void onItemClick(AdapterView<?> parent, View view, 
	                  int position, long id) {
  
		          if(position == 1){
		        	  // Edit rights: createdUserId must equal loginUserId while treeNo is 0, or
		        	  // equal selectedUserId on any tree. Example: with treeNo 3, selectedUserId 8
		        	  // and createdUserId 8 the check passes; with treeNo 3 and createdUserId
		        	  // equal only to loginUserId it fails.
		        	  if((treeNo == 0 && Integer.parseInt(personMap.get("createdUserId").toString()) == FamilyTreePersonInfoActivity.this.loginUserId) || Integer.parseInt(personMap.get("createdUserId").toString()) == FamilyTreePersonInfoActivity.this.selectedUserId){
				    	// The order of the items matters: PersonInsertDialogListener reads the
				    	// chosen index 0-6 as father, mother, sibling, spouse, child, real father
				    	// and real mother.
				    	String[] items = {"父親を追加", "母親を追加", "兄弟姉妹を追加", "配偶者を追加", "子を追加", "実父(養子元)を追加", "実母(養子元)を追加"
				    	};
				    	PersonInsertDialogListener personInsertDialogListener = new PersonInsertDialogListener();
				        AlertDialog.Builder builder = new AlertDialog.Builder(FamilyTreePersonInfoActivity.this);
						builder.setTitle("新規人物追加")
					       .setItems(items, personInsertDialogListener)
					       .setCancelable(true);
				        AlertDialog dialog = builder.create();
				    	dialog.show();
		        	 }else{
		        		AlertDialog dialog = new AlertDialog.Builder(FamilyTreePersonInfoActivity.this)
										        		                    		.setMessage("ご自分が登録した人物でない場合は追加できません")
										        		                    		.setNeutralButton("OK", null)
										        		                    		.show();
		        	 }
		          } else if(position == 2){
			          if((treeNo == 0 && Integer.parseInt(personMap.get("createdUserId").toString()) == FamilyTreePersonInfoActivity.this.loginUserId) || Integer.parseInt(personMap.get("createdUserId").toString()) == FamilyTreePersonInfoActivity.this.selectedUserId){
		    	        Intent intent = new Intent(FamilyTreePersonInfoActivity.this, FamilyTreeRelationActivity.class);
		                intent.putExtra("personMap", personMap);
		                intent.putExtra("familyTreePersonMenCombo", FamilyTreePersonInfoActivity.this.familyTreePersonMenCombo);
		                intent.putExtra("familyTreePersonWomenCombo", FamilyTreePersonInfoActivity.this.familyTreePersonWomenCombo);
		                intent.putExtra("familyTreeSpouse", FamilyTreePersonInfoActivity.this.familyTreeSpouse);
		        	    // Before the link screen opens, the current person list is written back to
		        	    // familyTreePersons.json instead of being passed as an extra. This
		        	    // activity's onCreate reads the same file.
		        	    JSONArray familyTreePersons1 = new JSONArray(FamilyTreePersonInfoActivity.this.familyTreePersons);
		        	    
						  try {
						    FileOutputStream fos = FamilyTreePersonInfoActivity.this.openFileOutput("familyTreePersons.json", MODE_PRIVATE);
						    PrintWriter pw = new PrintWriter(new OutputStreamWriter(fos, "UTF-8"));
		        	    Gson gson = new GsonBuilder().create();
		        	    // Gson turns the JSONArray into a tree whose values member holds the
		        	    // elements, and only that list is written. Its text is the format onCreate
		        	    // parses, where each element carries its pairs under nameValuePairs.
		        	    String json = gson.toJsonTree(familyTreePersons1).getAsJsonObject()
		        	            .get("values") // values内のリストを取得
		        	            .toString();
		        	            pw.append(json);
		        	            pw.close();
						  } catch (IOException e) {
						    e.printStackTrace();
						  }
		        	    intent.putExtra("isPremium", FamilyTreePersonInfoActivity.this.isPremium);
		                intent.putExtra("loginUserId", FamilyTreePersonInfoActivity.this.loginUserId);
		                intent.putExtra("selectedUserId", FamilyTreePersonInfoActivity.this.selectedUserId);
		                intent.putExtra("treeNo", FamilyTreePersonInfoActivity.this.treeNo);
		                startActivity(intent);
			          }else{
			        	  AlertDialog dialog = new AlertDialog.Builder(FamilyTreePersonInfoActivity.this)
																.setMessage("ご自分が登録した人物でない場合は編集できません")
																.setNeutralButton("OK", null)
																.show();
			          }
				   } else if(position == 3){
		    	        Intent intent = new Intent(FamilyTreePersonInfoActivity.this, SetFragmentActivity.class);
		    			intent.putExtra("fragment", ReferenceDownloadFragment.class.getName());
		    			startActivity(intent);
				   } else if(position == 4){
					        
				   } else if(position == 5){
		    	        // Row 5 opens the join-premium fragment whichever form the row was drawn
		    	        // in.
		    	        Intent intent = new Intent(FamilyTreePersonInfoActivity.this, SetFragmentActivity.class);
		    			intent.putExtra("fragment", JoinPremiumFragment.class.getName());
		    			startActivity(intent);
		    	   } else if(position == 7){
		    		 //家族作成者か
				          if((treeNo == 0 && Integer.parseInt(personMap.get("createdUserId").toString()) == FamilyTreePersonInfoActivity.this.loginUserId) || Integer.parseInt(personMap.get("createdUserId").toString()) == FamilyTreePersonInfoActivity.this.selectedUserId){
				    	        Intent intent = new Intent(FamilyTreePersonInfoActivity.this, FamilyTreeEditPersonActivity.class);
				    	        intent.putExtra("selectedFamilyTreePerson", personMap);
				    	        intent.putExtra("isPremium", FamilyTreePersonInfoActivity.this.isPremium);
				    	        intent.putExtra("loginUserId", FamilyTreePersonInfoActivity.this.loginUserId);
				    	        intent.putExtra("selectedUserId", FamilyTreePersonInfoActivity.this.selectedUserId);
				    			intent.putExtra("treeNo", FamilyTreePersonInfoActivity.this.treeNo);
				    	        startActivity(intent);
		    	   }else{
			        	  AlertDialog dialog = new AlertDialog.Builder(FamilyTreePersonInfoActivity.this)
																.setMessage("ご自分が登録した人物でない場合は編集できません")
																.setNeutralButton("OK", null)
																.show();
		    		 
		    	   }
		    	   } else if(position == 8){
			    	    // Tapping the name row offers edit or surname search. The edit choice
			    	    // compares createdUserId only with loginUserId, a narrower rule than row
			    	    // 7's, so a match on selectedUserId alone is refused.
			    	    String[] items = {"人物編集", "名字の情報"};
			    	    AlertDialog.Builder builder = new AlertDialog.Builder(FamilyTreePersonInfoActivity.this);
						builder.setTitle(personMap.get("myojiKanji").toString()+" "+personMap.get("namae").toString())
					       .setItems(items, new DialogInterface.OnClickListener(){
					           public void onClick(DialogInterface dialog, int which) {
					               if(which == 0){
										       if(Integer.parseInt(personMap.get("createdUserId").toString()) == FamilyTreePersonInfoActivity.this.loginUserId){
									    	        Intent intent = new Intent(FamilyTreePersonInfoActivity.this, FamilyTreeEditPersonActivity.class);
									    	        intent.putExtra("selectedFamilyTreePerson", personMap);
									    	        intent.putExtra("isPremium", FamilyTreePersonInfoActivity.this.isPremium);
									    	        intent.putExtra("loginUserId", FamilyTreePersonInfoActivity.this.loginUserId);
									    	        intent.putExtra("selectedUserId", FamilyTreePersonInfoActivity.this.selectedUserId);
									    			intent.putExtra("treeNo", FamilyTreePersonInfoActivity.this.treeNo);
									    	        startActivity(intent);
							    	   }else{
										        	  new AlertDialog.Builder(FamilyTreePersonInfoActivity.this)
																						.setMessage("ご自分が登録した人物でない場合は編集できません")
																						.setNeutralButton("OK", null)
																						.show();
							    		 
							    	   }
					               }else if(which == 1){
					            	   // The surname search passes myojiKanji to
					            	   // SearchResultActivity.
					            	   String myoji = personMap.get("myojiKanji").toString();
									   Intent intent = new Intent(FamilyTreePersonInfoActivity.this, SearchResultActivity.class);
										intent.putExtra("myojiKanji", myoji);
										startActivity(intent);
					               }
					           }
					       }).setCancelable(true);
						AlertDialog dialog = builder.create();
						dialog.show();
				   }	else if(position == 13){
					   // Row 13 opens a maps search for prefecture plus address, URL-encoded as
					   // the q parameter. Nothing happens when either field is absent.
					   if(personMap.get("birthPrefecture")!=null && personMap.get("birthAddress")!=null){
							List<NameValuePair> param = new ArrayList<NameValuePair>();
							param.add(new BasicNameValuePair("q", prefectureStrings[Integer.parseInt(personMap.get("birthPrefecture").toString())]+personMap.get("birthAddress").toString()));
							String url = "https://maps.google.com/maps?" + URLEncodedUtils.format(param, "UTF-8");
					        Intent i2 = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
	        		        startActivity(i2);
												  
					   }
	          	    } else if(position == 16){
		    	    Intent intent = new Intent(FamilyTreePersonInfoActivity.this, FamilyTreeRollActivity.class);
		            startActivity(intent);
				 } else if(position == 18){
					//My家系図を借りているか作成者か
			          if((treeNo == 0 && Integer.parseInt(personMap.get("createdUserId").toString()) == FamilyTreePersonInfoActivity.this.loginUserId) || Integer.parseInt(personMap.get("createdUserId").toString()) == FamilyTreePersonInfoActivity.this.selectedUserId){
			    	        Intent intent = new Intent(FamilyTreePersonInfoActivity.this, FamilyTreeEditPersonEventActivity.class);
			    	        intent.putExtra("selectedFamilyTreePerson", personMap);
			    	        intent.putExtra("isPremium", FamilyTreePersonInfoActivity.this.isPremium);
			    	        intent.putExtra("loginUserId", FamilyTreePersonInfoActivity.this.loginUserId);
			    	        intent.putExtra("selectedUserId", FamilyTreePersonInfoActivity.this.selectedUserId);
			    			intent.putExtra("treeNo", FamilyTreePersonInfoActivity.this.treeNo);
			    	        intent.putExtra("familyTreePersonMenCombo", FamilyTreePersonInfoActivity.this.familyTreePersonMenCombo);
			    			intent.putExtra("familyTreePersonWomenCombo", FamilyTreePersonInfoActivity.this.familyTreePersonWomenCombo);
			    	        intent.putExtra("newData", true);
			    			startActivityForResult(intent, 0);
			    	   }else{
				        	  AlertDialog dialog = new AlertDialog.Builder(FamilyTreePersonInfoActivity.this)
																.setMessage("ご自分が登録した人物でない場合は追加できません")
																.setNeutralButton("OK", null)
																.show();
			    		 
			    	   }
				 } else if(position == selectedFamilyTreePersonEvent.size()+20){
					
				 } else if(position>=20 && FamilyTreePersonInfoActivity.this.selectedFamilyTreePersonEvent!=null && position<selectedFamilyTreePersonEvent.size()+20 ){
					    //My家系図を借りているか作成者か
				          if(((treeNo == 0 && Integer.parseInt(personMap.get("createdUserId").toString()) == FamilyTreePersonInfoActivity.this.loginUserId) || Integer.parseInt(personMap.get("createdUserId").toString()) == FamilyTreePersonInfoActivity.this.selectedUserId) && FamilyTreePersonInfoActivity.this.selectedFamilyTreePersonEvent!=null && FamilyTreePersonInfoActivity.this.selectedFamilyTreePersonEvent.size()!=0){
						      // For an event row, index position-20 picks the event. The whole
						      // event list, that event's branchNo and its index go to the editor
						      // with newData false, and the size check keeps an empty list away
						      // from get().
						      Map map = (Map)FamilyTreePersonInfoActivity.this.selectedFamilyTreePersonEvent.get(position-20);
				    	        Intent intent = new Intent(FamilyTreePersonInfoActivity.this, FamilyTreeEditPersonEventActivity.class);
				    	        intent.putExtra("selectedFamilyTreePerson", personMap);
				    	        intent.putExtra("isPremium", FamilyTreePersonInfoActivity.this.isPremium);
				    	        intent.putExtra("loginUserId", FamilyTreePersonInfoActivity.this.loginUserId);
				    	        intent.putExtra("selectedUserId", FamilyTreePersonInfoActivity.this.selectedUserId);
				    			intent.putExtra("treeNo", FamilyTreePersonInfoActivity.this.treeNo);
				    	        intent.putExtra("familyTreePersonMenCombo", FamilyTreePersonInfoActivity.this.familyTreePersonMenCombo);
				    			intent.putExtra("familyTreePersonWomenCombo", FamilyTreePersonInfoActivity.this.familyTreePersonWomenCombo);
				    			intent.putExtra("familyTreePersonEvent", FamilyTreePersonInfoActivity.this.selectedFamilyTreePersonEvent);
				    			intent.putExtra("branchNo", Integer.parseInt(map.get("branchNo").toString()));
				    			intent.putExtra("eventIndex", position-20);
				        intent.putExtra("newData", false);
				        startActivity(intent);
		    	   }else{
		        	 AlertDialog dialog = new AlertDialog.Builder(FamilyTreePersonInfoActivity.this)
																.setMessage("ご自分が登録した人物でない場合は編集できません")
																.setNeutralButton("OK", null)
																.show();
		    		 
		          }
				 }
	          }
		});
	    
        // Opens the research intro page in a browser, with the stored email and hashed password as
        // query parameters.
        findViewById(R.id.researchBannerButton).setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v){
        	    SharedPreferences prefs = FamilyTreePersonInfoActivity.this.getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
	    		// Surname and given name are added only for birth years 2 to 1926 inclusive. Year
	    		// 1 (unknown) and later years send only the credentials.
	    		if(personMap.get("birthYear")!=null && Integer.parseInt(personMap.get("birthYear").toString()) > 1 && Integer.parseInt(personMap.get("birthYear").toString()) <= 1926 ){
	           	    	String str = getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/familyTree/familyTreeResearchIntro.htm?";	    	        
	           	        List<NameValuePair> param = new ArrayList<NameValuePair>();
	           	        param.add(new BasicNameValuePair("myoji", personMap.get("myojiKanji").toString()));
		           	    param.add(new BasicNameValuePair("namae", personMap.get("namae").toString()));
		           	    param.add(new BasicNameValuePair("email", prefs.getString(FamilyTreePersonInfoActivity.this.getText(R.string.email).toString(),"")));
		           	    param.add(new BasicNameValuePair("password", prefs.getString(FamilyTreePersonInfoActivity.this.getText(R.string.hashedPassword).toString(),"")));
		           	    str += URLEncodedUtils.format(param, "UTF-8");
		           	    Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse(str));
		           	    // NEW_TASK together with MULTIPLE_TASK starts the viewing activity in a
		           	    // separate task.
		           	    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
	           	        startActivity(i);
	    		}else{
	           	    	String str = getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/familyTree/familyTreeResearchIntro.htm?";	    	        
	           	        List<NameValuePair> param = new ArrayList<NameValuePair>();
		           	    param.add(new BasicNameValuePair("email", prefs.getString(FamilyTreePersonInfoActivity.this.getText(R.string.email).toString(),"")));
		           	    param.add(new BasicNameValuePair("password", prefs.getString(FamilyTreePersonInfoActivity.this.getText(R.string.hashedPassword).toString(),"")));
		           	    str += URLEncodedUtils.format(param, "UTF-8");
		           	    Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse(str));
		           	    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
	           	        startActivity(i);
	    		}
		           }
	    });	
		// The banner fetch runs only when the application-wide premium flag is "0".
		if(((MyojiAndroidApplication)this.getApplication()).isPremium.equals("0")){
			getButtonLink();			
		}
	}
	
	/**
	 * Saves the intent-derived state except familyTreePersons, which onCreate reloads from its
	 * file; the null checks skip lists that are absent.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState){
		if(this.personMap!=null){
			outState.putSerializable("personMap", this.personMap);
		}
		if(this.familyTreePersonMenCombo!=null){
			outState.putSerializable("familyTreePersonMenCombo", this.familyTreePersonMenCombo);
		}
		if(this.familyTreePersonWomenCombo!=null){
			outState.putSerializable("familyTreePersonWomenCombo", this.familyTreePersonWomenCombo);
		}
		if(this.familyTreeSpouse!=null){
			outState.putSerializable("familyTreeSpouse", this.familyTreeSpouse);
		}
		if(this.unlinkPersons!=null){
			outState.putSerializable("unlinkPersons", this.unlinkPersons);
		}
		if(this.isPremium!=null){
			outState.putString("isPremium", this.isPremium);
		}
		outState.putInt("loginUserId", this.loginUserId);
		outState.putInt("selectedUserId", this.selectedUserId);
		outState.putInt("treeNo", this.treeNo);
        super.onSaveInstanceState(outState);
	}
	/**
	 * On recreation this runs after onCreate, so the saved values replace the ones just read from
	 * the intent before onResume starts the fetches.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
        this.personMap = (HashMap) savedInstanceState.getSerializable("personMap");
        this.familyTreePersonMenCombo = (ArrayList) savedInstanceState.getSerializable("familyTreePersonMenCombo");
        this.familyTreePersonWomenCombo = (ArrayList) savedInstanceState.getSerializable("familyTreePersonWomenCombo");
        this.familyTreeSpouse = (ArrayList) savedInstanceState.getSerializable("familyTreeSpouse");
        this.unlinkPersons = (ArrayList) savedInstanceState.getSerializable("unlinkPersons");
        this.isPremium = savedInstanceState.getString("isPremium");
        this.loginUserId = savedInstanceState.getInt("loginUserId");
		this.selectedUserId = savedInstanceState.getInt("selectedUserId");
		this.treeNo = savedInstanceState.getInt("treeNo");
    }
	
	/**
	 * Every return to the screen shows a progress dialog, starts the three fetches in parallel and
	 * scrolls to the top. Only the event fetch closes the dialog, so it stays up until that fetch
	 * ends, whatever the other two do.
	 */
	@Override
    public void onResume(){
    	super.onResume();
    	setLoginUserId(this.loginUserId);
    	progressDialog=MyProgressFragment.newInstance("データ取得中…");
		progressDialog.show(getFragmentManager(), "Tag");
    	this.getFamilyTreePerson();
    	this.getFamilyTreeSpouse();
    	this.getFamilyTreePersonEvent();
    	ListView listView = (ListView) findViewById(R.id.listView);
    	listView.setSelection(0);
    }

	/**
	 * Reloads the person by personId; on a usable reply it replaces personMap and redraws the
	 * visible rows.
	 */
	void getFamilyTreePerson(){
		new AsyncTask<Void,Void,Void>() {
			String jsonString = "";

			@Override
			protected void onPreExecute () {

			}

			@Override
			protected Void doInBackground(Void... arg0) {
				try{
					String str = FamilyTreePersonInfoActivity.this.getText(R.string.http).toString() + FamilyTreePersonInfoActivity.this.getText(R.string.serverUrl).toString() + "/familyTree/familyTreePersonJSON.htm?";	    	        
					List<NameValuePair> param = new ArrayList<NameValuePair>();
					param.add(new BasicNameValuePair("personId", FamilyTreePersonInfoActivity.this.personMap.get("personId").toString()));
					str += URLEncodedUtils.format(param, "UTF-8");
					HttpGet httpRequest = new HttpGet(str);
					DefaultHttpClient httpClient = new DefaultHttpClient();
					httpClient.setCookieStore(FamilyTreePersonInfoActivity.this.store.cookieStore);
					HttpResponse httpResponse=httpClient.execute(httpRequest);
					FamilyTreePersonInfoActivity.this.store.cookieStore = httpClient.getCookieStore();
					// Any status other than 200 jumps to the catch and leaves jsonString empty, so
					// onPostExecute skips the redraw.
					if(httpResponse.getStatusLine().getStatusCode()!=200){
						throw new Exception("");
					}
					jsonString = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
					// An empty body or the literal {"result":"fail"} body is treated as no data,
					// and personMap is left as it was.
					if(jsonString!=null && jsonString.length() != 0 && !jsonString.equals("{\"result\":\"fail\"}")){

						
						JSONObject json = new JSONObject(jsonString);
						Map result = new HashMap();
						Iterator<?> keys = json.keys();
						while(keys.hasNext() ){
							String key = keys.next().toString();
							// JSON null values become empty strings and all other values their
							// string form, so numbers such as personId come back as strings that
							// the rows parse.
							result.put(key, json.get(key).equals(JSONObject.NULL)?"":json.getString(key));
						}
						// The reply replaces personMap as a whole, so keys absent from the reply
						// are gone afterwards.
						FamilyTreePersonInfoActivity.this.personMap = (HashMap)result;				

					}
				}catch(Exception e){
		            return null;
				}
				return null;
			}

			@Override
			protected void onPostExecute (Void result) {
				// Redraws only when the reply was usable; the visible rows then read the new
				// personMap.
				if(this.jsonString!=null && this.jsonString.length() != 0 && !this.jsonString.equals("{\"result\":\"fail\"}")){
			        ListView listView = (ListView) findViewById(R.id.listView);
			    	listView.invalidateViews();
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Reloads all spouse pairs of the tree owner, which is the logged-in user on tree 0 and
	 * selectedUserId otherwise.
	 */
	public void getFamilyTreeSpouse(){
		new AsyncTask<Void,Void,Void>() {
			String jsonString = "";

			@Override
			protected void onPreExecute () {

			}

			@Override
			protected Void doInBackground(Void... arg0) {
				try{
					String str = FamilyTreePersonInfoActivity.this.getText(R.string.http).toString() + FamilyTreePersonInfoActivity.this.getText(R.string.serverUrl).toString() + "/familyTree/familyTreeSpouseJSON.htm?";
					List<NameValuePair> param = new ArrayList<NameValuePair>();
					if(treeNo == 0){
						param.add(new BasicNameValuePair("createdUserId", Integer.toString(FamilyTreePersonInfoActivity.this.loginUserId)));
					}else{
						param.add(new BasicNameValuePair("createdUserId", Integer.toString(selectedUserId)));
					}
					// A random UUID parameter makes every request URL different.
					param.add(new BasicNameValuePair("rand1", UUID.randomUUID().toString()));
					str += URLEncodedUtils.format(param, "UTF-8");
					HttpGet httpRequest = new HttpGet(str);
					DefaultHttpClient httpClient = new DefaultHttpClient();
					httpClient.setCookieStore(FamilyTreePersonInfoActivity.this.store.cookieStore);
					HttpResponse httpResponse=httpClient.execute(httpRequest);
					FamilyTreePersonInfoActivity.this.store.cookieStore = httpClient.getCookieStore();
					if(httpResponse.getStatusLine().getStatusCode()!=200){
						throw new Exception("");
					}
					// The old spouse list is dropped as soon as a 200 arrives, before parsing, so
					// a fail or unparsable body leaves it empty. The child case of the add dialog
					// looks up the other parent in this list.
					FamilyTreePersonInfoActivity.this.familyTreeSpouse = new ArrayList();
					jsonString = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
					if(jsonString!=null && jsonString.length() != 0 && !jsonString.equals("{\"result\":\"fail\"}")){

						
						JSONObject json = new JSONObject(jsonString);
						// Each list element becomes a map, with JSON nulls turned into empty
						// strings as in the person fetch.
						JSONArray jsonArray = json.getJSONArray("list");
						 for(int i = 0; i<jsonArray.length(); i++){
								Map map1 = new HashMap();
								Iterator<?> key = jsonArray.getJSONObject(i).keys();
								while(key.hasNext()) {
									String key1 = key.next().toString();
									map1.put(key1, jsonArray.getJSONObject(i).get(key1).equals(JSONObject.NULL)?"":jsonArray.getJSONObject(i).getString(key1));
								}	  
								
								FamilyTreePersonInfoActivity.this.familyTreeSpouse.add(map1);
				        }
					}
				}catch(Exception e){
		            return null;
				}
				return null;
			}

			@Override
			protected void onPostExecute (Void result) {
				if(this.jsonString!=null && this.jsonString.length() != 0 && !this.jsonString.equals("{\"result\":\"fail\"}")){
					ListView listView = (ListView) findViewById(R.id.listView);
					listView.invalidateViews();
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Loads the person's events with the user and tree context and, when the request got a 200,
	 * swaps the new list into the adapter.
	 */
	void getFamilyTreePersonEvent(){
		new AsyncTask<Void,Void,Void>() {
			ArrayList events;
			String jsonString = "";

			@Override
			protected void onPreExecute () {

			}

			@Override
			protected Void doInBackground(Void... arg0) {
				try{
					String str = FamilyTreePersonInfoActivity.this.getText(R.string.http).toString() + FamilyTreePersonInfoActivity.this.getText(R.string.serverUrl).toString() + "/familyTree/familyTreePersonEventJSON.htm?";	    	        
					List<NameValuePair> param = new ArrayList<NameValuePair>();
					param.add(new BasicNameValuePair("personId", FamilyTreePersonInfoActivity.this.personMap.get("personId").toString()));
					param.add(new BasicNameValuePair("userId", Integer.toString(FamilyTreePersonInfoActivity.this.loginUserId)));//マイ家系図のユーザーID
					param.add(new BasicNameValuePair("selectedUserId", Integer.toString(selectedUserId)));
					param.add(new BasicNameValuePair("treeNo", Integer.toString(treeNo)));//家系図No
					str += URLEncodedUtils.format(param, "UTF-8");
					HttpGet httpRequest = new HttpGet(str);
					DefaultHttpClient httpClient = new DefaultHttpClient();
					httpClient.setCookieStore(FamilyTreePersonInfoActivity.this.store.cookieStore);
					HttpResponse httpResponse=httpClient.execute(httpRequest);
					FamilyTreePersonInfoActivity.this.store.cookieStore = httpClient.getCookieStore();
					if(httpResponse.getStatusLine().getStatusCode()!=200){
						throw new Exception("");
					}
					jsonString = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
					// events is created only after a 200 response. A network failure leaves it
					// null and keeps the previous list, while a fail body gives an empty list.
					events = new ArrayList();
					if(jsonString!=null && jsonString.length() != 0 && !jsonString.equals("{\"result\":\"fail\"}")){

						
						JSONObject json = new JSONObject(jsonString);
						JSONArray jsonArray = json.getJSONArray("list");
						 for(int i = 0; i<jsonArray.length(); i++){
								Map map1 = new HashMap();
								Iterator<?> key = jsonArray.getJSONObject(i).keys();
								while(key.hasNext()) {
									String key1 = key.next().toString();
									map1.put(key1, jsonArray.getJSONObject(i).get(key1).equals(JSONObject.NULL)?"":jsonArray.getJSONObject(i).getString(key1));
								}	  
								
								events.add(map1);
				        }
					}
				}catch(Exception e){
		            return null;
				}
				return null;
			}

			@Override
			protected void onPostExecute (Void result) {

				if(this.jsonString!=null && this.jsonString.length() != 0 && !this.jsonString.equals("{\"result\":\"fail\"}")){
					ListView listView = (ListView) findViewById(R.id.listView);
					listView.invalidateViews();
				}
				// notifyDataSetChanged is needed because the row count depends on the size of the
				// event list.
				if(events!=null){
					FamilyTreePersonInfoActivity.this.selectedFamilyTreePersonEvent = events;
					((BaseAdapter)((ListView) findViewById(R.id.listView)).getAdapter()).notifyDataSetChanged();
				}
				// The progress dialog opened in onResume is closed here whether the fetch
				// succeeded or failed.
				if(FamilyTreePersonInfoActivity.this.progressDialog!=null) progressDialog.cancel();

			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	//西暦を和暦に変換する
	String greToJpn(int year, int month, int day) {

		// Key in yyyymmdd form: 1989/1/8 gives 19890108. Only the eras from Meiji onward use it;
		// earlier eras compare the year alone.
		int date = year*10000 + month*100 + day;

		// Each branch returns the era name followed by the year minus the last year of the
		// previous range, so an era's first year is 1. Example: 1700 falls in (1687,1703], giving
		// that era's name plus 13. Years of 70 or below match no branch and get the empty result.
		if(year>70&&year<=130) {
			return "景行"+(year-70);
		}else if(year>130&&year<=191) {
			return "成務"+(year-130);
		}else if(year>191&&year<=200) {
			return "仲哀"+(year-191);
		}else if(year>200&&year<=269) {
			return "神功"+(year-200);
		}else if(year>269&&year<=312) {
			return "応神"+(year-269);
		}else if(year>312&&year<=399) {
			return "仁徳"+(year-312);
		}else if(year>399&&year<=405) {
			return "履中"+(year-399);
		}else if(year>405&&year<=411) {
			return "反正"+(year-405);
		}else if(year>411&&year<=453) {
			return "允恭"+(year-411);
		}else if(year>453&&year<=456) {
			return "安康"+(year-453);
		}else if(year>456&&year<=479) {
			return "雄略"+(year-456);
		}else if(year>479&&year<=484) {
			return "清寧"+(year-479);
		}else if(year>484&&year<=487) {
			return "顕宗"+(year-484);
		}else if(year>487&&year<=498) {
			return "仁賢"+(year-487);
		}else if(year>498&&year<=506) {
			return "武烈"+(year-498);
		}else if(year>506&&year<=533) {
			return "継体"+(year-506);
		}else if(year>533&&year<=535) {
			return "安閑"+(year-533);
		}else if(year>535&&year<=539) {
			return "宣化"+(year-535);
		}else if(year>539&&year<=571) {
			return "欽明"+(year-539);
		}else if(year>571&&year<=585) {
			return "敏達"+(year-571);
		}else if(year>585&&year<=587) {
			return "用明"+(year-585);
		}else if(year>587&&year<=592) {
			return "崇峻"+(year-587);
		}else if(year>592&&year<=628) {
			return "推古"+(year-592);
		}else if(year>628&&year<=641) {
			return "舒明"+(year-628);
		}else if(year>641&&year<=644) {
			return "皇極"+(year-641);
		}else if(year>644&&year<=649) {
			return "大化"+(year-644);
		}else if(year>649&&year<=654) {
			return "白雉"+(year-649);
		}else if(year>654&&year<=661) {
			return "斉明"+(year-654);
		}else if(year>661&&year<=671) {
			return "天智"+(year-661);
		}else if(year>671&&year<=685) {
			return "天武"+(year-671);
		}else if(year>685&&year<=686) {
			return "朱鳥"+(year-685);
		}else if(year>686&&year<=696) {
			return "持統"+(year-686);
		}else if(year>696&&year<=700) {
			return "文武"+(year-696);
		}else if(year>700&&year<=703) {
			return "大宝"+(year-700);
		}else if(year>703&&year<=707) {
			return "慶雲"+(year-703);
		}else if(year>707&&year<=714) {
			return "和銅"+(year-707);
		}else if(year>714&&year<=716) {
			return "霊亀"+(year-714);
		}else if(year>716&&year<=723) {
			return "養老"+(year-716);
		}else if(year>723&&year<=728) {
			return "神亀"+(year-723);
		}else if(year>728&&year<=748) {
			return "天平"+(year-728);
		}else if(year>748&&year<=756) {
			return "天平勝宝"+(year-748);
		}else if(year>756&&year<=764) {
			return "天平宝字"+(year-756);
		}else if(year>764&&year<=766) {
			return "天平神護"+(year-764);
		}else if(year>766&&year<=769) {
			return "神護景雲"+(year-766);
		}else if(year>769&&year<=780) {
			return "宝亀"+(year-769);
		}else if(year>780&&year<=781) {
			return "天応"+(year-780);
		}else if(year>781&&year<=805) {
			return "延暦"+(year-781);
		}else if(year>805&&year<=809) {
			return "大同"+(year-805);
		}else if(year>809&&year<=823) {
			return "弘仁"+(year-809);
		}else if(year>823&&year<=833) {
			return "天長"+(year-823);
		}else if(year>833&&year<=847) {
			return "承和"+(year-833);
		}else if(year>847&&year<=850) {
			return "嘉祥"+(year-847);
		}else if(year>850&&year<=853) {
			return "仁寿"+(year-850);
		}else if(year>853&&year<=856) {
			return "斉衡"+(year-853);
		}else if(year>856&&year<=858) {
			return "天安"+(year-856);
		}else if(year>858&&year<=876) {
			return "貞観"+(year-858);
		}else if(year>876&&year<=884) {
			return "元慶"+(year-876);
		}else if(year>884&&year<=888) {
			return "仁和"+(year-884);
		}else if(year>888&&year<=897) {
			return "寛平"+(year-888);
		}else if(year>897&&year<=900) {
			return "昌泰"+(year-897);
		}else if(year>900&&year<=922) {
			return "延喜"+(year-900);
		}else if(year>922&&year<=930) {
			return "延長"+(year-922);
		}else if(year>930&&year<=937) {
			return "承平"+(year-930);
		}else if(year>937&&year<=946) {
			return "天慶"+(year-937);
		}else if(year>946&&year<=956) {
			return "天暦"+(year-946);
		}else if(year>956&&year<=960) {
			return "天徳"+(year-956);
		}else if(year>960&&year<=963) {
			return "応和"+(year-960);
		}else if(year>963&&year<=967) {
			return "康保"+(year-963);
		}else if(year>967&&year<=969) {
			return "安和"+(year-967);
		}else if(year>969&&year<=972) {
			return "天禄"+(year-969);
		}else if(year>972&&year<=975) {
			return "天延"+(year-972);
		}else if(year>975&&year<=977) {
			return "貞元"+(year-975);
		}else if(year>977&&year<=982) {
			return "天元"+(year-977);
		}else if(year>982&&year<=984) {
			return "永観"+(year-982);
		}else if(year>984&&year<=986) {
			return "寛和"+(year-984);
		}else if(year>986&&year<=988) {
			return "永延"+(year-986);
		}else if(year>988&&year<=989) {
			return "永祚"+(year-988);
		}else if(year>989&&year<=994) {
			return "正暦"+(year-989);
		}else if(year>994&&year<=998) {
			return "長徳"+(year-994);
		}else if(year>998&&year<=1003) {
			return "長保"+(year-998);
		}else if(year>1003&&year<=1011) {
			return "寛弘"+(year-1003);
		}else if(year>1011&&year<=1016) {
			return "長和"+(year-1011);
		}else if(year>1016&&year<=1020) {
			return "寛仁"+(year-1016);
		}else if(year>1020&&year<=1023) {
			return "治安"+(year-1020);
		}else if(year>1023&&year<=1027) {
			return "万寿"+(year-1023);
		}else if(year>1027&&year<=1036) {
			return "長元"+(year-1027);
		}else if(year>1036&&year<=1039) {
			return "長暦"+(year-1036);
		}else if(year>1039&&year<=1043) {
			return "長久"+(year-1039);
		}else if(year>1043&&year<=1045) {
			return "寛徳"+(year-1043);
		}else if(year>1045&&year<=1052) {
			return "永承"+(year-1045);
		}else if(year>1052&&year<=1057) {
			return "天喜"+(year-1052);
		}else if(year>1057&&year<=1064) {
			return "康平"+(year-1057);
		}else if(year>1064&&year<=1068) {
			return "治暦"+(year-1064);
		}else if(year>1068&&year<=1073) {
			return "延久"+(year-1068);
		}else if(year>1073&&year<=1076) {
			return "承保"+(year-1073);
		}else if(year>1076&&year<=1080) {
			return "承暦"+(year-1076);
		}else if(year>1080&&year<=1083) {
			return "永保"+(year-1080);
		}else if(year>1083&&year<=1086) {
			return "応徳"+(year-1083);
		}else if(year>1086&&year<=1093) {
			return "寛治"+(year-1086);
		}else if(year>1093&&year<=1095) {
			return "嘉保"+(year-1093);
		}else if(year>1095&&year<=1096) {
			return "永長"+(year-1095);
		}else if(year>1096&&year<=1098) {
			return "承徳"+(year-1096);
		}else if(year>1098&&year<=1103) {
			return "康和"+(year-1098);
		}else if(year>1103&&year<=1105) {
			return "長治"+(year-1103);
		}else if(year>1105&&year<=1107) {
			return "嘉承"+(year-1105);
		}else if(year>1107&&year<=1109) {
			return "天仁"+(year-1107);
		}else if(year>1109&&year<=1112) {
			return "天永"+(year-1109);
		}else if(year>1112&&year<=1117) {
			return "永久"+(year-1112);
		}else if(year>1117&&year<=1119) {
			return "元永"+(year-1117);
		}else if(year>1119&&year<=1123) {
			return "保安"+(year-1119);
		}else if(year>1123&&year<=1125) {
			return "天治"+(year-1123);
		}else if(year>1125&&year<=1130) {
			return "大治"+(year-1125);
		}else if(year>1130&&year<=1131) {
			return "天承"+(year-1130);
		}else if(year>1131&&year<=1134) {
			return "長承"+(year-1131);
		}else if(year>1134&&year<=1140) {
			return "保延"+(year-1134);
		}else if(year>1140&&year<=1141) {
			return "永治"+(year-1140);
		}else if(year>1141&&year<=1143) {
			return "康治"+(year-1141);
		}else if(year>1143&&year<=1144) {
			return "天養"+(year-1143);
		}else if(year>1144&&year<=1150) {
			return "久安"+(year-1144);
		}else if(year>1150&&year<=1153) {
			return "仁平"+(year-1150);
		}else if(year>1153&&year<=1155) {
			return "久寿"+(year-1153);
		}else if(year>1155&&year<=1158) {
			return "保元"+(year-1155);
		}else if(year>1158&&year<=1159) {
			return "平治"+(year-1158);
		}else if(year>1159&&year<=1160) {
			return "永暦"+(year-1159);
		}else if(year>1160&&year<=1162) {
			return "応保"+(year-1160);
		}else if(year>1162&&year<=1164) {
			return "長寛"+(year-1162);
		}else if(year>1164&&year<=1165) {
			return "永万"+(year-1164);
		}else if(year>1165&&year<=1168) {
			return "仁安"+(year-1165);
		}else if(year>1168&&year<=1170) {
			return "嘉応"+(year-1168);
		}else if(year>1170&&year<=1174) {
			return "承安"+(year-1170);
		}else if(year>1174&&year<=1176) {
			return "安元"+(year-1174);
		}else if(year>1176&&year<=1180) {
			return "治承"+(year-1176);
		}else if(year>1180&&year<=1181) {
			return "養和"+(year-1180);
		}else if(year>1181&&year<=1183) {
			return "寿永"+(year-1181);
		}else if(year>1183&&year<=1184) {
			return "元暦"+(year-1183);
		}else if(year>1184&&year<=1189) {
			return "文治"+(year-1184);
		}else if(year>1189&&year<=1198) {
			return "建久"+(year-1189);
		}else if(year>1198&&year<=1200) {
			return "正治"+(year-1198);
		}else if(year>1200&&year<=1203) {
			return "建仁"+(year-1200);
		}else if(year>1203&&year<=1205) {
			return "元久"+(year-1203);
		}else if(year>1205&&year<=1206) {
			return "建永"+(year-1205);
		}else if(year>1206&&year<=1210) {
			return "承元"+(year-1206);
		}else if(year>1210&&year<=1212) {
			return "建暦"+(year-1210);
		}else if(year>1212&&year<=1218) {
			return "建保"+(year-1212);
		}else if(year>1218&&year<=1221) {
			return "承久"+(year-1218);
		}else if(year>1221&&year<=1223) {
			return "貞応"+(year-1221);
		}else if(year>1223&&year<=1224) {
			return "元仁"+(year-1223);
		}else if(year>1224&&year<=1226) {
			return "嘉禄"+(year-1224);
		}else if(year>1226&&year<=1228) {
			return "安貞"+(year-1226);
		}else if(year>1228&&year<=1231) {
			return "寛喜"+(year-1228);
		}else if(year>1231&&year<=1232) {
			return "貞永"+(year-1231);
		}else if(year>1232&&year<=1233) {
			return "天福"+(year-1232);
		}else if(year>1233&&year<=1234) {
			return "文暦"+(year-1233);
		}else if(year>1234&&year<=1237) {
			return "嘉禎"+(year-1234);
		}else if(year>1237&&year<=1238) {
			return "暦仁"+(year-1237);
		}else if(year>1238&&year<=1239) {
			return "延応"+(year-1238);
		}else if(year>1239&&year<=1242) {
			return "仁治"+(year-1239);
		}else if(year>1242&&year<=1246) {
			return "寛元"+(year-1242);
		}else if(year>1246&&year<=1248) {
			return "宝治"+(year-1246);
		}else if(year>1248&&year<=1255) {
			return "建長"+(year-1248);
		}else if(year>1255&&year<=1256) {
			return "康元"+(year-1255);
		}else if(year>1256&&year<=1258) {
			return "正嘉"+(year-1256);
		}else if(year>1258&&year<=1259) {
			return "正元"+(year-1258);
		}else if(year>1259&&year<=1260) {
			return "文応"+(year-1259);
		}else if(year>1260&&year<=1263) {
			return "弘長"+(year-1260);
		}else if(year>1263&&year<=1274) {
			return "文永"+(year-1263);
		}else if(year>1274&&year<=1277) {
			return "建治"+(year-1274);
		}else if(year>1277&&year<=1287) {
			return "弘安"+(year-1277);
		}else if(year>1287&&year<=1292) {
			return "正応"+(year-1287);
		}else if(year>1292&&year<=1298) {
			return "永仁"+(year-1292);
		}else if(year>1298&&year<=1301) {
			return "正安"+(year-1298);
		}else if(year>1301&&year<=1302) {
			return "乾元"+(year-1301);
		}else if(year>1302&&year<=1305) {
			return "嘉元"+(year-1302);
		}else if(year>1305&&year<=1307) {
			return "徳治"+(year-1305);
		}else if(year>1307&&year<=1310) {
			return "延慶"+(year-1307);
		}else if(year>1310&&year<=1311) {
			return "応長"+(year-1310);
		}else if(year>1311&&year<=1316) {
			return "正和"+(year-1311);
		}else if(year>1316&&year<=1318) {
			return "文保"+(year-1316);
		}else if(year>1318&&year<=1320) {
			return "元応"+(year-1318);
		}else if(year>1320&&year<=1323) {
			return "元亨"+(year-1320);
		}else if(year>1323&&year<=1325) {
			return "正中"+(year-1323);
		}else if(year>1325&&year<=1328) {
			return "嘉暦"+(year-1325);
		}else if(year>1328&&year<=1330) {
			return "元徳"+(year-1328);
		}else if(year>1330&&year<=1333) {
			return "元弘"+(year-1330);
		}else if(year>1333&&year<=1335) {
			return "建武"+(year-1333);
		}else if(year>1335&&year<=1339) {
			return "延元"+(year-1335);
		}else if(year>1339&&year<=1345) {
			return "興国"+(year-1339);
		}else if(year>1345&&year<=1369) {
			return "正平"+(year-1345);
		}else if(year>1369&&year<=1371) {
			return "建徳"+(year-1369);
		}else if(year>1371&&year<=1374) {
			return "文中"+(year-1371);
		}else if(year>1374&&year<=1380) {
			return "天授"+(year-1374);
		}else if(year>1380&&year<=1383) {
			return "弘和"+(year-1380);
		}else if(year>1383&&year<=1389) {
			return "元中"+(year-1383);
		}else if(year>1389&&year<=1393) {
			return "明徳"+(year-1389);
		}else if(year>1393&&year<=1427) {
			return "応永"+(year-1393);
		}else if(year>1427&&year<=1428) {
			return "正長"+(year-1427);
		}else if(year>1428&&year<=1440) {
			return "永享"+(year-1428);
		}else if(year>1440&&year<=1443) {
			return "嘉吉"+(year-1440);
		}else if(year>1443&&year<=1448) {
			return "文安"+(year-1443);
		}else if(year>1448&&year<=1451) {
			return "宝徳"+(year-1448);
		}else if(year>1451&&year<=1454) {
			return "享徳"+(year-1451);
		}else if(year>1454&&year<=1456) {
			return "康正"+(year-1454);
		}else if(year>1456&&year<=1459) {
			return "長禄"+(year-1456);
		}else if(year>1459&&year<=1465) {
			return "寛正"+(year-1459);
		}else if(year>1465&&year<=1466) {
			return "文正"+(year-1465);
		}else if(year>1466&&year<=1468) {
			return "応仁"+(year-1466);
		}else if(year>1468&&year<=1486) {
			return "文明"+(year-1468);
		}else if(year>1486&&year<=1488) {
			return "長享"+(year-1486);
		}else if(year>1488&&year<=1491) {
			return "延徳"+(year-1488);
		}else if(year>1491&&year<=1500) {
			return "明応"+(year-1491);
		}else if(year>1500&&year<=1503) {
			return "文亀"+(year-1500);
		}else if(year>1503&&year<=1520) {
			return "永正"+(year-1503);
		}else if(year>1520&&year<=1527) {
			return "大永"+(year-1520);
		}else if(year>1527&&year<=1531) {
			return "享禄"+(year-1527);
		}else if(year>1531&&year<=1554) {
			return "天文"+(year-1531);
		}else if(year>1554&&year<=1557) {
			return "弘治"+(year-1554);
		}else if(year>1557&&year<=1569) {
			return "永禄"+(year-1557);
		}else if(year>1569&&year<=1572) {
			return "元亀"+(year-1569);
		}else if(year>1572&&year<=1591) {
			return "天正"+(year-1572);
		}else if(year>1591&&year<=1595) {
			return "文禄"+(year-1591);
		}else if(year>1595&&year<=1614) {
			return "慶長"+(year-1595);
		}else if(year>1614&&year<=1623) {
			return "元和"+(year-1614);
		}else if(year>1623&&year<=1643) {
			return "寛永"+(year-1623);
		}else if(year>1643&&year<=1647) {
			return "正保"+(year-1643);
		}else if(year>1647&&year<=1651) {
			return "慶安"+(year-1647);
		}else if(year>1651&&year<=1654) {
			return "承応"+(year-1651);
		}else if(year>1654&&year<=1657) {
			return "明暦"+(year-1654);
		}else if(year>1657&&year<=1660) {
			return "万治"+(year-1657);
		}else if(year>1660&&year<=1672) {
			return "寛文"+(year-1660);
		}else if(year>1672&&year<=1680) {
			return "延宝"+(year-1672);
		}else if(year>1680&&year<=1683) {
			return "天和"+(year-1680);
		}else if(year>1683&&year<=1687) {
			return "貞享"+(year-1683);
		}else if(year>1687&&year<=1703) {
			return "元禄"+(year-1687);
		}else if(year>1703&&year<=1710) {
			return "宝永"+(year-1703);
		}else if(year>1710&&year<=1715) {
			return "正徳"+(year-1710);
		}else if(year>1715&&year<=1735) {
			return "享保"+(year-1715);
		}else if(year>1735&&year<=1740) {
			return "元文"+(year-1735);
		}else if(year>1740&&year<=1743) {
			return "寛保"+(year-1740);
		}else if(year>1743&&year<=1747) {
			return "延享"+(year-1743);
		}else if(year>1747&&year<=1750) {
			return "寛延"+(year-1747);
		}else if(year>1750&&year<=1763) {
			return "宝暦"+(year-1750);
		}else if(year>1763&&year<=1771) {
			return "明和"+(year-1763);
		}else if(year>1771&&year<=1780) {
			return "安永"+(year-1771);
		}else if(year>1780&&year<=1788) {
			return "天明"+(year-1780);
		}else if(year>1788&&year<=1800) {
			return "寛政"+(year-1788);
		}else if(year>1800&&year<=1803) {
			return "享和"+(year-1800);
		}else if(year>1803&&year<=1817) {
			return "文化"+(year-1803);
		}else if(year>1817&&year<=1829) {
			return "文政"+(year-1817);
		}else if(year>1829&&year<=1843) {
			return "天保"+(year-1829);
		}else if(year>1843&&year<=1847) {
			return "弘化"+(year-1843);
		}else if(year>1847&&year<=1853) {
			return "嘉永"+(year-1847);
		}else if(year>1853&&year<=1859) {
			return "安政"+(year-1853);
		}else if(year>1859&&year<=1860) {
			return "万延"+(year-1859);
		}else if(year>1860&&year<=1863) {
			return "文久"+(year-1860);
		}else if(year>1863&&year<=1864) {
			return "元治"+(year-1863);
		}else if(year>1864&&year<=1867) {
			return "慶應"+(year-1864);
		}else if(year>1867&&date<=19120729) {
			return "明治"+(year-1867);
		}else if(date>=19120730&&date<=19261224) {
			return "大正"+(year-1911);
		}else if(date>=19261225&&date<=19890107) {
			return "昭和"+(year-1925);
		}else if(date>=19890108&&date<=20190430) {
			return "平成"+(year-1988);
		}else if(date>=20190501) {
			return "令和"+(year-2018);
		}
         // Reached for years of 70 or below and for keys that fall between two listed ranges, such
         // as 2019/4/31 with key 20190431.
         return "";
	}	
    /**
     * Downloads and decodes the banner image off the main thread, then sets it on the given
     * button.
     */
    public void getImageAsync(String url, ImageButton bannerButton){
		new AsyncTask<String, Integer, Bitmap>(){
			String result;
	    
			@Override
			protected void onPreExecute () {
			}
	    
			@Override
			protected Bitmap doInBackground(String... params) {
				InputStream is = null;
				try {
					URL imageUrl = new URL(url);
					is = imageUrl.openStream();
					// Any failure, including a body that cannot be decoded, gives null; the stream
					// is closed in every case.
					return BitmapFactory.decodeStream(is);
				} catch (Exception e) {
					return null;
				} finally {
					try {
						if(is != null) is.close();
					} catch (IOException e) {}
				}
			}
	    
			@Override
			protected void onPostExecute (Bitmap result) {

				try {
					// A null bitmap clears the button's image; the button is made visible either
					// way.
					bannerButton.setImageBitmap(result);
					bannerButton.setVisibility(View.VISIBLE);
				}catch(Exception ex) {
			          ex.printStackTrace();
				}
		    
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	/**
	 * Fetches the banner page, collects up to three banners from div elements with fixed ids, and
	 * appends them to bannerList.
	 */
	void getButtonLink(){
	    new AsyncTask<Void,Void,Void>() {
	        String bannerPersonInfo1image;
	        String bannerPersonInfo1url;
	        String bannerPersonInfo1analytics;
	        String bannerPersonInfo2image;
	        String bannerPersonInfo2url;
	        String bannerPersonInfo2analytics;
	        String bannerPersonInfo3image;
	        String bannerPersonInfo3url;
	        String bannerPersonInfo3analytics;
	        String result;
	 
	        @Override
	        protected void onPreExecute () {
	        }
	 
	        @Override
	        protected Void doInBackground(Void... arg0) {
	            try{
	    			HttpGet httpRequest = new HttpGet("https://banner.example/android/bannerLink.html");
	    			DefaultHttpClient httpClient = new DefaultHttpClient();
	    			HttpResponse httpResponse=httpClient.execute(httpRequest);
	    			if(httpResponse.getStatusLine().getStatusCode()!=200){
	    				throw new Exception("");
	    			}
                	result = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
            		Document doc = Jsoup.parse(result);
            		// Each of the nine ids fills one image, url or analytics field. Divs with
            		// other ids are ignored, and an id that is missing leaves its field null.
            		Elements datas = doc.select("div");
            		if(!(datas.size() == 0)){
             		    for (Element element : datas) {
             		    	if(element.id().equals("bannerPersonInfo1image")){
            		    		bannerPersonInfo1image  = element.text();
            		    	}else if(element.id().equals("bannerPersonInfo1analytics")){
             		    		bannerPersonInfo1analytics  = element.text();
             		    	}else if(element.id().equals("bannerPersonInfo1url")){
            		    		bannerPersonInfo1url  = element.text();
            		    	}else if(element.id().equals("bannerPersonInfo2image")){
             		    		bannerPersonInfo2image  = element.text();
             		    	}else if(element.id().equals("bannerPersonInfo2analytics")){
             		    		bannerPersonInfo2analytics  = element.text();
             		    	}else if(element.id().equals("bannerPersonInfo2url")){
             		    		bannerPersonInfo2url  = element.text();
             		    	}else if(element.id().equals("bannerPersonInfo3image")){
             		    		bannerPersonInfo3image  = element.text();
             		    	}else if(element.id().equals("bannerPersonInfo3analytics")){
             		    		bannerPersonInfo3analytics  = element.text();
             		    	}else if(element.id().equals("bannerPersonInfo3url")){
             		    		bannerPersonInfo3url  = element.text();
             		    	}
            		    }
            		}
	            }catch(Exception e){
	                return null;
	            }
	            return null;
	        }
	 
	        @Override
	        protected void onPostExecute (Void result) {
	            try{
	            	// A banner is kept only when its image text is non-empty. url and analytics
	            	// may stay null, in which case the banner gets no tap action or logs no
	            	// analytics event.
	            	if( this.bannerPersonInfo1image != null && this.bannerPersonInfo1image.length() != 0 ){
	            		Map<String,String> siteMap =new HashMap<String,String>();
	            		siteMap.put("image", this.bannerPersonInfo1image);
	            		siteMap.put("url", this.bannerPersonInfo1url);
	            		siteMap.put("analytics", this.bannerPersonInfo1analytics);
	            		bannerList.add(siteMap);
	            	}
	            	if( this.bannerPersonInfo2image != null && this.bannerPersonInfo2image.length() != 0 ){
	            		Map<String,String> siteMap =new HashMap<String,String>();
	            		siteMap.put("image", this.bannerPersonInfo2image);
	            		siteMap.put("url", this.bannerPersonInfo2url);
	            		siteMap.put("analytics", this.bannerPersonInfo2analytics);
	            		bannerList.add(siteMap);
	            	}
	            	if( this.bannerPersonInfo3image != null && this.bannerPersonInfo3image.length() != 0 ){
	            		Map<String,String> siteMap =new HashMap<String,String>();
	            		siteMap.put("image", this.bannerPersonInfo3image);
	            		siteMap.put("url", this.bannerPersonInfo3url);
	            		siteMap.put("analytics", this.bannerPersonInfo3analytics);
	            		bannerList.add(siteMap);
	            	}
              	    // Redraws the visible rows so the closing banner row can pick from the new
              	    // entries.
              	    ListView listView = (ListView) findViewById(R.id.listView);
                  	listView.invalidateViews();

	           }catch(Exception ex) {
	                     ex.printStackTrace();
	           }
	 
	        }
	    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	 
	}
	/**
	 * Handles the add-person menu choice: it applies the free-user limit, then sets sex, relation
	 * and parent ids for the chosen relative before opening the edit screen in new-record mode.
	 */
	public class PersonInsertDialogListener implements DialogInterface.OnClickListener{
		public void onClick(DialogInterface dialog, int which) {
			 // Free users (activity flag "0") with 50 or more persons get an upgrade prompt
			 // instead of the editor; with 49 persons, one more can still be added.
			 if(FamilyTreePersonInfoActivity.this.familyTreePersons.size() >= 50 && FamilyTreePersonInfoActivity.this.isPremium.equals("0")){
					AlertDialog dialog1 = new AlertDialog.Builder(FamilyTreePersonInfoActivity.this)
         		                    		.setMessage("無料会員様は50人まで登録できます。プレミアム会員になりますと、51人以上のご登録が可能になりますので、こちらよりプレミアム会員登録をお願いいたします。")
        		                    		.setNeutralButton("プレミアム会員登録", new JoinPremiumListener())
        		                    		.setNegativeButton("キャンセル", null)
         		                    		.show();
			}else{

		        Intent intent = new Intent(FamilyTreePersonInfoActivity.this, FamilyTreeEditPersonActivity.class);
		        ArrayList dataList = new ArrayList();
		        dataList.add(FamilyTreePersonInfoActivity.this.store);
	
		        intent.putExtra("selectedFamilyTreePerson", FamilyTreePersonInfoActivity.this.personMap);
		        intent.putExtra("isPremium", FamilyTreePersonInfoActivity.this.isPremium);
		        intent.putExtra("loginUserId", FamilyTreePersonInfoActivity.this.loginUserId);
		        intent.putExtra("selectedUserId", FamilyTreePersonInfoActivity.this.selectedUserId);
    			intent.putExtra("treeNo", FamilyTreePersonInfoActivity.this.treeNo);
	            // own "0" and newData true mark a new record; each case then sets sex, relation,
	            // motherId and fatherId.
	            intent.putExtra("own", "0");	        
	            intent.putExtra("newData", true); 	
		        switch (which){
		            case 0:
		            	// A father, and likewise a mother, can be added only while the person has
		            	// none. Otherwise an alert appears and the method returns before
		            	// startActivity.
		            	if(personMap.get("fatherId")==null || personMap.get("fatherId").toString().length()==0){
					        intent.putExtra("sex", "0");
		                	intent.putExtra("relation", "father");
		                	intent.putExtra("motherId", 0);
		                	intent.putExtra("fatherId", 0);
		            	}else{
					      	AlertDialog dialog1 = new AlertDialog.Builder(FamilyTreePersonInfoActivity.this)
        		                    		.setMessage("父親はすでに登録されています。")
						                    		.setNeutralButton("OK", null)
        		                    		.show();
		            		return;
		            	}
		                break;
		            case 1:
		            	if(personMap.get("motherId")==null || personMap.get("motherId").toString().length()==0){
					        intent.putExtra("sex", "1");
		                	intent.putExtra("relation", "mother");
		                	intent.putExtra("motherId", 0);
		                	intent.putExtra("fatherId", 0);
		            	}else{
					      	AlertDialog dialog2 = new AlertDialog.Builder(FamilyTreePersonInfoActivity.this)
        		                    		.setMessage("母親はすでに登録されています。")
						                    		.setNeutralButton("OK", null)
        		                    		.show();
		            		return;
		            	}
		                break;
		            case 2:
				        // A sibling gets no preset sex and takes the person's own parent ids, with
				        // 0 where a parent is unknown.
				        intent.putExtra("sex", "");
		                intent.putExtra("relation", "sibling");
		                if(personMap.get("motherId")!=null && personMap.get("motherId").toString().length()!=0){
		                	intent.putExtra("motherId", Integer.parseInt(personMap.get("motherId").toString()));
		                }else{
		                	intent.putExtra("motherId", 0);
		                }
		                if(personMap.get("fatherId")!=null && personMap.get("fatherId").toString().length()!=0){
		                	intent.putExtra("fatherId", Integer.parseInt(personMap.get("fatherId").toString()));
		                }else{
		                	intent.putExtra("fatherId", 0);
		                }
		                break;
		            case 3:
		            	// A spouse gets the opposite sex: "0" gives "1", and any other value gives
		            	// "0".
		            	if(personMap.get("sex").equals("0")){
		            		intent.putExtra("sex", "1");		            		
		            	}else{
		            		intent.putExtra("sex", "0");		            		
		            	}
		                intent.putExtra("relation", "spouse");
		                intent.putExtra("motherId", 0);
		                intent.putExtra("fatherId", 0);
		                break;
		            case 4:
		            	intent.putExtra("sex", "");
		                intent.putExtra("relation", "child");
		            	// A child gets the person as father when the person's sex is "0", and as
		            	// mother otherwise. The other parent is taken from the last spouse pair
		            	// whose husbandId, or wifeId, equals personId, and only while the
		            	// edit-rights rule holds; otherwise it is 0. Example: male person 12 with
		            	// the pair {husbandId 12, wifeId 30} gives fatherId 12 and motherId 30.
		            	if(personMap.get("sex").equals("0")){
			                intent.putExtra("fatherId", Integer.parseInt(personMap.get("personId").toString()));
			                int w = 0;
			                for(int i = 0; i<FamilyTreePersonInfoActivity.this.familyTreeSpouse.size(); i++){
			                	Map spouse = (Map)FamilyTreePersonInfoActivity.this.familyTreeSpouse.get(i);
			                	if(Integer.parseInt(spouse.get("husbandId").toString())==Integer.parseInt(personMap.get("personId").toString()) && ((FamilyTreePersonInfoActivity.this.treeNo == 0 && Integer.parseInt(personMap.get("createdUserId").toString()) == FamilyTreePersonInfoActivity.this.loginUserId) || Integer.parseInt(personMap.get("createdUserId").toString()) == FamilyTreePersonInfoActivity.this.selectedUserId)){
			                		w = Integer.parseInt(spouse.get("wifeId").toString());
			                	}
			                }
			                intent.putExtra("motherId", w);
		            	}else{
			                intent.putExtra("motherId", Integer.parseInt(personMap.get("personId").toString()));
			                int w = 0;
			                for(int i = 0; i<FamilyTreePersonInfoActivity.this.familyTreeSpouse.size(); i++){
			                	Map spouse = (Map)FamilyTreePersonInfoActivity.this.familyTreeSpouse.get(i);
			                	if(Integer.parseInt(spouse.get("wifeId").toString())==Integer.parseInt(personMap.get("personId").toString()) && ((FamilyTreePersonInfoActivity.this.treeNo == 0 && Integer.parseInt(personMap.get("createdUserId").toString()) == FamilyTreePersonInfoActivity.this.loginUserId) || Integer.parseInt(personMap.get("createdUserId").toString()) == FamilyTreePersonInfoActivity.this.selectedUserId)){
			                		w = Integer.parseInt(spouse.get("husbandId").toString());
			                	}
			                }
			                intent.putExtra("fatherId", w);
		            	}
			            break;
		            case 5:
		            	// A real father or real mother can be added only while realFatherId or
		            	// realMotherId is absent or empty, the same rule as for father and mother.
		            	if(personMap.get("realFatherId")==null || personMap.get("realFatherId").toString().length()==0){
					        intent.putExtra("sex", "0");
		                	intent.putExtra("relation", "realFather");
		                	intent.putExtra("motherId", 0);
		                	intent.putExtra("fatherId", 0);
		            	}else{
					      	AlertDialog dialog3 = new AlertDialog.Builder(FamilyTreePersonInfoActivity.this)
		                                	   .setMessage("実父はすでに登録されています。")
						                    		.setNeutralButton("OK", null)
         		                    		.show();
		            		return;
		            	}
		                break;
		            case 6:
		            	if(personMap.get("realMotherId")==null || personMap.get("realMotherId").toString().length()==0){
					        intent.putExtra("sex", "1");
		                	intent.putExtra("relation", "realMother");
		                	intent.putExtra("motherId", 0);
		                	intent.putExtra("fatherId", 0);
		            	}else{
					      	AlertDialog dialog4 = new AlertDialog.Builder(FamilyTreePersonInfoActivity.this)
        		                    		.setMessage("実母はすでに登録されています。")
						                    		.setNeutralButton("OK", null)
        		                    		.show();
		            		return;
		            	}
		                break;
		            }
		            // Reached only by cases that did not return; an index without a case would
		            // launch with just the common extras.
		            startActivity(intent);
		        }
		}
	}
	/**
	 * Opens the join-premium fragment when the dialog's neutral button is pressed; other buttons
	 * do nothing.
	 */
	public class JoinPremiumListener implements DialogInterface.OnClickListener{    
		public void onClick(DialogInterface dialog, int which){
			switch(which){
			case DialogInterface.BUTTON_NEUTRAL://プレミアム・Pro会員登録へ
		    	      Intent intent = new Intent(FamilyTreePersonInfoActivity.this, SetFragmentActivity.class);
		  			intent.putExtra("fragment", JoinPremiumFragment.class.getName());
		  			startActivity(intent);
			}
		}
	}
	
	/**
	 * Opens the event editor for the event whose list index equals the tapped view's id, but only
	 * when the person was created by the logged-in user.
	 */
	View.OnClickListener eventEditListener = new View.OnClickListener() {	
		          @Override
		          public void onClick(View v) {
		    			if(Integer.parseInt(personMap.get("createdUserId").toString()) == FamilyTreePersonInfoActivity.this.loginUserId){
							int eventIndex = v.getId();
							Map personEvent = (Map)FamilyTreePersonInfoActivity.this.selectedFamilyTreePersonEvent.get(eventIndex);
							Intent intent = new Intent(FamilyTreePersonInfoActivity.this, FamilyTreeEditPersonEventActivity.class);
							intent.putExtra("selectedFamilyTreePerson", personMap);
			    	        intent.putExtra("isPremium", FamilyTreePersonInfoActivity.this.isPremium);
			    	        intent.putExtra("loginUserId", FamilyTreePersonInfoActivity.this.loginUserId);
			    	        intent.putExtra("selectedUserId", FamilyTreePersonInfoActivity.this.selectedUserId);
			    			intent.putExtra("treeNo", FamilyTreePersonInfoActivity.this.treeNo);
			    	        intent.putExtra("familyTreePersonMenCombo", FamilyTreePersonInfoActivity.this.familyTreePersonMenCombo);
			    			intent.putExtra("familyTreePersonWomenCombo", FamilyTreePersonInfoActivity.this.familyTreePersonWomenCombo);
			    			intent.putExtra("familyTreePersonEvent", FamilyTreePersonInfoActivity.this.selectedFamilyTreePersonEvent);
			    			intent.putExtra("branchNo", Integer.parseInt(personEvent.get("branchNo").toString()));
			    			intent.putExtra("eventIndex", eventIndex);
							startActivityForResult(intent, 0);
				    	   }
		          }
		      };
	
	/**
	 * Opens the person editor under the same creator check.
	 */
	View.OnClickListener personEditListener = new View.OnClickListener() {
		          @Override
		          public void onClick(View v) {
		    			if(Integer.parseInt(personMap.get("createdUserId").toString()) == FamilyTreePersonInfoActivity.this.loginUserId){
							Intent intent = new Intent(FamilyTreePersonInfoActivity.this, FamilyTreeEditPersonActivity.class);
			    	        intent.putExtra("selectedFamilyTreePerson", personMap);
			    	        intent.putExtra("isPremium", FamilyTreePersonInfoActivity.this.isPremium);
			    	        intent.putExtra("loginUserId", FamilyTreePersonInfoActivity.this.loginUserId);
			    	        intent.putExtra("selectedUserId", FamilyTreePersonInfoActivity.this.selectedUserId);
			    			intent.putExtra("treeNo", FamilyTreePersonInfoActivity.this.treeNo);
			    			startActivity(intent);

				    	   }
		          }
		      };
		      
	/**
	 * Opens the add-person menu for persons created by the logged-in user; otherwise the tap does
	 * nothing.
	 */
	View.OnClickListener personInsertListener = new View.OnClickListener() {
		          @Override
		          public void onClick(View v) {
		    			if(Integer.parseInt(personMap.get("createdUserId").toString()) == FamilyTreePersonInfoActivity.this.loginUserId){
					    	// This menu offers only the first five choices, so real parents cannot
					    	// be added from it.
					    	String[] items = {"父親を追加", "母親を追加", "兄弟姉妹を追加", "配偶者を追加", "子を追加"
					    	};
							
					    	PersonInsertDialogListener personInsertDialogListener = new PersonInsertDialogListener();
					        AlertDialog.Builder builder = new AlertDialog.Builder(FamilyTreePersonInfoActivity.this);
							builder.setTitle("新規人物追加")
						       .setItems(items, personInsertDialogListener)
						       .setCancelable(true);
					        AlertDialog dialog = builder.create();
					    	dialog.show();
				    	   }
		          }
		      };	      
	View.OnClickListener myTreeListener = new View.OnClickListener() {
		          @Override
		          public void onClick(View v) {
		    			// Opens FamilyTreeActivity only for persons not created by the logged-in
		    			// user.
		    			if(Integer.parseInt(personMap.get("createdUserId").toString()) != FamilyTreePersonInfoActivity.this.loginUserId){
							Intent intent = new Intent(FamilyTreePersonInfoActivity.this, FamilyTreeActivity.class);
							startActivity(intent);
				    	   }
		          }
		      };
		      
	/**
	 * Opens the event editor for a new event on persons created by the logged-in user.
	 */
	View.OnClickListener personEventInsertListener = new View.OnClickListener() {	
		          @Override
		          public void onClick(View v) {
		    			if(Integer.parseInt(personMap.get("createdUserId").toString()) == FamilyTreePersonInfoActivity.this.loginUserId){
		    				//自分で登録した人物でプレミアムのみ
					    	if(FamilyTreePersonInfoActivity.this.isPremium.equals("1")){
							// This path also needs the activity's premium flag to be "1"; free
							// users get the upgrade prompt wired to JoinPremiumListener.
							Intent intent = new Intent(FamilyTreePersonInfoActivity.this, FamilyTreeEditPersonEventActivity.class);
							intent.putExtra("selectedFamilyTreePerson", personMap);
							intent.putExtra("familyTreePersonMenCombo", FamilyTreePersonInfoActivity.this.familyTreePersonMenCombo);
							intent.putExtra("familyTreePersonWomenCombo", FamilyTreePersonInfoActivity.this.familyTreePersonWomenCombo);
			    	        intent.putExtra("isPremium", FamilyTreePersonInfoActivity.this.isPremium);
			    	        intent.putExtra("loginUserId", FamilyTreePersonInfoActivity.this.loginUserId);
			    	        intent.putExtra("selectedUserId", FamilyTreePersonInfoActivity.this.selectedUserId);
			    			intent.putExtra("treeNo", FamilyTreePersonInfoActivity.this.treeNo);
							startActivityForResult(intent, 0);
					    	}else{
							      	AlertDialog dialog = new AlertDialog.Builder(FamilyTreePersonInfoActivity.this)
																			.setMessage("イベント追加はプレミアム・Pro会員のみご利用いただけます。こちらよりプレミアム・Pro会員登録をお願いいたします。")
																			.setNeutralButton("プレミアム・Pro会員登録", new JoinPremiumListener())
																			.setNegativeButton("キャンセル", null)
																			.show();
					    	   }
				    	   }
		          }
		      };

	/**
	 * Opens the join-premium fragment without any check.
	 */
	View.OnClickListener joinPremiumListener = new View.OnClickListener() {
		          @Override
		          public void onClick(View v) {
				      	Intent intent = new Intent(FamilyTreePersonInfoActivity.this, SetFragmentActivity.class);
				      	intent.putExtra("fragment", JoinPremiumFragment.class.getName());
				      	startActivity(intent);
			    }
		      };
}
