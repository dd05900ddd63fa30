/*
 * Lets the user edit one person's parents and spouses in a family tree and sends the result to a
 * server. onCreate loads the person, candidate lists and ids from the launching intent or from
 * saved state. It derives the parent ids and the spouse id list, then builds a list of a header,
 * four parent rows, a second header, an "add marriage" row and one row per spouse. Tapping a row
 * opens a picker dialog that changes the shared id fields and redraws the list. The save menu item
 * asks for confirmation, then SaveListener posts every id from a background task, and
 * SavedListener closes the screen after a successful save.
 */
package net.obdefen.myojiAndroid;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.protocol.HTTP;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.obdefen.util.network.SerializableCookieStore;
import net.obdefen.util.widget.MyProgressFragment;


/**
 * 家系図の関係編集を行うActivity
 */
public class FamilyTreeRelationActivity extends TemplateFamilyTreeActivity{
    /**
     * Banner ad. For non-premium users onCreate swaps the view from the layout for one built in
     * code; for premium users it is hidden.
     */
    private AdView adView;
    /**
     * 編集対象の人物
     */
    HashMap personMap = new HashMap();
    /**
     * 家系図人物選択コンボ
     */
    ArrayList familyTreePersonMenCombo;
    /**
     * Candidates for mother, real mother and a man's spouse. Each element is a Map whose first key
     * is read as the person id and whose values are shown as the label; the men list is read the
     * same way.
     */
    ArrayList familyTreePersonWomenCombo;
    /**
     * Marriage records, each a Map with "husbandId" and "wifeId". onCreate reads them only to seed
     * spouseArray and spouseCount.
     */
    ArrayList familyTreeSpouse;
    /**
     * ログインしているユーザID
     */
    int loginUserId = 0;
    /**
     * 家系図NO
     */
    int treeNo = 0;
    /**
     * Read from the intent only when present. It is sent to the server only when treeNo is not 0.
     */
    int selectedUserId;
    /**
     * 選択された父、母
     */
    int fatherId = 0;
    /**
     * As with fatherId, 0 means no parent is set. The list row then shows only its label, and "0"
     * is sent on save.
     */
    int motherId = 0;
    /**
     * 選択された実の父、実の母
     */
    int realFatherId = 0;
    /**
     * Same 0-means-none rule as the other three parent ids; parsed from personMap in onCreate and
     * changed by the picker dialogs.
     */
    int realMotherId = 0;

    /**
     * 結婚情報件数
     */
    int spouseCount;
    /**
     * 配偶者
     */
    ArrayList spouseArray;

    /**
     * 未関係人物
     */
    ArrayList unlinkPersons;
    /**
     * Full person list from readFamilyTreePersons. It is used only to turn ids into "surname +
     * given name" text in getView, by linear search on "personId".
     */
    ArrayList familyTreePersons;

    /**
     * ボタンタップの二重処理を防ぐため
     */
    boolean submitButtonTapped = false;
    /**
     * Kept as a field so both callbacks of the save task reach the same dialog: onPreExecute shows
     * it and onPostExecute cancels it.
     */
    private MyProgressFragment progressDialog;


    ArrayList selectedFamilyTreePersonEvent = new ArrayList();

    /**
     * Its cookieStore is set on the HTTP client in doInBackground, so the save request sends and
     * receives cookies through this store.
     */
    private SerializableCookieStore store = new SerializableCookieStore();


    /**
     * Loading state must come first: everything after it reads personMap, the candidate lists and
     * familyTreeSpouse, and dereferences them without null checks.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // レイアウトの登録
        setContentView(R.layout.familytree_relation);

        // 端末回転という状況を考慮する。
        if (savedInstanceState == null || savedInstanceState.isEmpty()) {
            // 端末回転の直後ではない
            // 人物情報が渡されているか？
            if (getIntent().getExtras().get("personMap") != null || getIntent().getExtras().get("personMap") != null) {
                // The intent extras carry the editing context: the person map, both candidate
                // lists, the marriage records and the login user id.
                personMap = (HashMap)getIntent().getExtras().get("personMap");
                familyTreePersonMenCombo = (ArrayList)getIntent().getExtras().get("familyTreePersonMenCombo");
                familyTreePersonWomenCombo = (ArrayList)getIntent().getExtras().get("familyTreePersonWomenCombo");
                familyTreeSpouse = (ArrayList)getIntent().getExtras().get("familyTreeSpouse");
                loginUserId = getIntent().getExtras().getInt("loginUserId");
                // treeNo is optional and stays 0 when absent. A 0 later keeps treeNo and
                // selectedUserId out of the POST parameters.
                if(getIntent().getExtras().containsKey("treeNo")){
                    treeNo = getIntent().getExtras().getInt("treeNo");
                }
                if(getIntent().getExtras().containsKey("selectedUserId")){
                    selectedUserId = getIntent().getExtras().getInt("selectedUserId");
                }

            } else {
                // 人物情報が無い場合はトップ画面に戻る。
                Intent intent = new Intent(this, TopActivity.class);
                // With no person data the top screen is opened instead.
                startActivity(intent);
                // This return is required. Everything below calls methods on personMap values and
                // on the candidate lists, which were never filled on this path.
                return;
            }
        } else {
            // 端末回転の直後は保存された状態から復元する
            restoreState(savedInstanceState);
        }

        // Loaded after state is in place so the adapter's getView can map ids to names.
        familyTreePersons = readFamilyTreePersons();

        //******************************************************************************
        // ログイン情報（メールアドレスとパスワード）の取得
        //******************************************************************************
        SharedPreferences pref = getSharedPreferences( getText(R.string.prefs_name).toString(), MODE_PRIVATE );
        // The empty string is the default when no address is stored.
        String email = pref.getString( getText(R.string.email).toString(), "" ); //第２引数はdefault値
        if(email.length() == 0){
            pref.getString( getText(R.string.hashedPassword).toString(), "" ).length();
        }

        // 広告の設置
        // Create the adView.
        adView = (AdView) findViewById(R.id.adView);

        // isPremium "0" means ads are shown. A new AdView goes into the same parent with the same
        // id, so the ad unit and the size from getAdSize can be set in code before loadAd.
        if(((MyojiAndroidApplication)this.getApplication()).isPremium.equals("0")){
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
        }else{
            // Any isPremium value other than "0" keeps the layout's ad view but hides it.
            adView.setVisibility(View.GONE);
        }

        // ///////////////////////////////////
        // 広告領域はここまで
        // ///////////////////////////////////

        // ActionBarのタイトル指定
        getActionBar().setTitle(personMap.get("myojiKanji").toString() + personMap.get("namae").toString() + "さん");

        // 父、母のIDの確保
        if(personMap.get("fatherId") != null && personMap.get("fatherId").toString().length() != 0){
            // A missing key or an empty string leaves the id at 0. A non-numeric value would throw
            // NumberFormatException from parseInt.
            fatherId = Integer.parseInt(personMap.get("fatherId").toString());
        }
        if(personMap.get("motherId") != null && personMap.get("motherId").toString().length() != 0){
            motherId = Integer.parseInt(personMap.get("motherId").toString());
        }
        if(personMap.get("realFatherId") != null && personMap.get("realFatherId").toString().length() != 0){
            realFatherId = Integer.parseInt(personMap.get("realFatherId").toString());
        }
        if(personMap.get("realMotherId") != null && personMap.get("realMotherId").toString().length() != 0){
            realMotherId = Integer.parseInt(personMap.get("realMotherId").toString());
        }

        // 結婚情報
        spouseArray = new ArrayList();
        // "0" takes the husband branch: spouses are the wifeIds of records whose husbandId equals
        // this personId. For example, with personId 5 and records {husbandId 5, wifeId 9} and
        // {husbandId 5, wifeId 12}, spouseArray becomes [9, 12] and spouseCount 2.
        if(personMap.get("sex").equals("0")){
            for (int i = 0; i < familyTreeSpouse.size(); i++) {
                Map map = (Map) familyTreeSpouse.get(i);
                if(Integer.parseInt(map.get("husbandId").toString()) == Integer.parseInt(personMap.get("personId").toString())){
                    spouseArray.add(map.get("wifeId"));
                    spouseCount++;
                }
            }
            // 選択候補の中から本人を削除
            for (int i = familyTreePersonMenCombo.size() - 1; i >= 0; i--) {
                Map map = (Map) familyTreePersonMenCombo.get(i);
                // The candidate's id is the first key of its map, parsed from text.
                int personId = Integer.parseInt(map.keySet().iterator().next().toString());
                if(personId == Integer.parseInt(personMap.get("personId").toString())){
                    familyTreePersonMenCombo.remove(i);
                }
            }
        }else{
            // Any sex value other than "0" takes the wife branch. It matches wifeId, collects
            // husbandIds and removes the person from the women list.
            for (int i = 0; i < familyTreeSpouse.size(); i++) {
                Map map = (Map) familyTreeSpouse.get(i);
                if(Integer.parseInt(map.get("wifeId").toString()) == Integer.parseInt(personMap.get("personId").toString())){
                    spouseArray.add(map.get("husbandId"));
                    spouseCount++;
                }
            }
            // 選択候補の中から本人を削除
            for (int i = familyTreePersonWomenCombo.size() - 1; i >= 0; i--) {
                Map map = (Map) familyTreePersonWomenCombo.get(i);
                int personId = Integer.parseInt(map.keySet().iterator().next().toString());
                if(personId == Integer.parseInt(personMap.get("personId").toString())){
                    familyTreePersonWomenCombo.remove(i);
                }
            }
        }

        final LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        final ListView listView = (ListView) findViewById(R.id.listView);

        // The list layout is fixed by position. Positions 0 to 6 are headers, parent rows and the
        // add row, and position 7 onward shows spouseArray entries at index position - 7. For
        // example, spouseCount 2 gives 9 rows, with spouses at positions 7 and 8.
        listView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return spouseCount + 7;
            }
            @Override
            public Object getItem(int position) {
                // No item objects are used. The click listener and getView work from the position
                // alone.
                return null;
            }
            @Override
            public long getItemId(int position) {
                return position;
            }
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // リストに表示されるオブジェクトを生成（TextViewを表示する場合）
                if (position == 0) {
                    // convertView is not reused. Each call inflates either the header layout or
                    // the list layout for its position, so the two row types never share a view.
                    convertView = layoutInflater.inflate(R.layout.familytree_person_info_header, null);
                    TextView textView1 = (TextView) convertView.findViewById(R.id.textView);
                    textView1.setText("親の情報");
                }else if (position == 1) {
                    convertView = layoutInflater.inflate(R.layout.familytree_person_info_list, null);
                    String monjiretsu = "父: ";
                    // The name is appended only when fatherId matches a person. With no match, or
                    // id 0, the row shows just "父: ".
                    if(fatherId != 0){
                        for (Map persons : (ArrayList<Map>)familyTreePersons) {
                            if(fatherId == Integer.parseInt(persons.get("personId").toString())){
                                monjiretsu += persons.get("myojiKanji");
                                monjiretsu += persons.get("namae");
                            }
                        }
                    }
                    TextView textView1 = (TextView) convertView.findViewById(R.id.textView);
                    textView1.setText(monjiretsu);
                }else if (position == 2) {
                    convertView = layoutInflater.inflate(R.layout.familytree_person_info_list, null);
                    String monjiretsu = "母: ";
                    // Same lookup as the father row, using motherId.
                    if(motherId != 0){
                        for (Map persons : (ArrayList<Map>)familyTreePersons) {
                            if(motherId == Integer.parseInt(persons.get("personId").toString())){
                                monjiretsu += persons.get("myojiKanji");
                                monjiretsu += persons.get("namae");
                            }
                        }
                    }
                    TextView textView1 = (TextView) convertView.findViewById(R.id.textView);
                    textView1.setText(monjiretsu);
                }else if (position == 3) {
                    convertView = layoutInflater.inflate(R.layout.familytree_person_info_list, null);
                    String monjiretsu = "実父: ";
                    // Same lookup, using realFatherId.
                    if(realFatherId != 0){
                        for (Map persons : (ArrayList<Map>)familyTreePersons) {
                            if(realFatherId == Integer.parseInt(persons.get("personId").toString())){
                                monjiretsu += persons.get("myojiKanji");
                                monjiretsu += persons.get("namae");
                            }
                        }
                    }
                    TextView textView1 = (TextView) convertView.findViewById(R.id.textView);
                    textView1.setText(monjiretsu);
                }else if (position == 4) {
                    convertView = layoutInflater.inflate(R.layout.familytree_person_info_list, null);
                    String monjiretsu = "実母: ";
                    // Same lookup, using realMotherId.
                    if(realMotherId != 0){
                        for (Map persons : (ArrayList<Map>)familyTreePersons) {
                            if(realMotherId == Integer.parseInt(persons.get("personId").toString())){
                                monjiretsu += persons.get("myojiKanji");
                                monjiretsu += persons.get("namae");
                            }
                        }
                    }
                    TextView textView1 = (TextView) convertView.findViewById(R.id.textView);
                    textView1.setText(monjiretsu);
                }else if (position == 5) {
                    convertView = layoutInflater.inflate(R.layout.familytree_person_info_header, null);
                    TextView textView1 = (TextView) convertView.findViewById(R.id.textView);
                    textView1.setText("結婚情報");
                }else if(position == 6){
                    convertView = layoutInflater.inflate(R.layout.familytree_person_info_list, null);
                    TextView textView1 = (TextView) convertView.findViewById(R.id.textView);
                    textView1.setText("結婚情報を追加");
                    textView1.setTextColor(Color.RED);
                }else{
                    convertView = layoutInflater.inflate(R.layout.familytree_person_info_list, null);
                    String monjiretsu = "配偶者: ";
                    for (Map persons : (ArrayList<Map>)familyTreePersons) {
                        // The size check comes first, so get(position - 7) is never reached for a
                        // row that has no entry yet. For example, with spouseArray [9] and
                        // spouseCount 2, position 8 fails 1 >= 2 and shows only "配偶者: ". An entry
                        // of 0 matches no person and also shows only the label.
                        if(spouseArray.size() >= position - 6 && Integer.parseInt(spouseArray.get(position-7).toString()) == Integer.parseInt(persons.get("personId").toString())){
                            monjiretsu += persons.get("myojiKanji");
                            monjiretsu += persons.get("namae");
                        }
                    }
                    TextView textView1 = (TextView) convertView.findViewById(R.id.textView);
                    textView1.setText(monjiretsu);
                }
                return convertView;
            }
        });

        // Each branch builds a picker from one candidate list and writes the chosen id into the
        // field for that row. invalidateViews then redraws the rows from the fields.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    final int position, long id) {
                if (position == 1){
                    // 父親の選択
                    ArrayList combo = new ArrayList();
                    // Entry 0 is always "none". Candidate k therefore appears at dialog index k +
                    // 1, which is why the handlers read index which - 1.
                    combo.add("なし(削除)");
                    for (int i = 0; i < familyTreePersonMenCombo.size();i++) {
                        Map map1 = (Map) familyTreePersonMenCombo.get(i);
                        // Every value of each map is added as a label. The labels line up with
                        // which - 1 only while each candidate map holds a single entry.
                        for (Object mapVal : map1.values()) {
                            combo.add(mapVal.toString());
                        }
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(FamilyTreeRelationActivity.this);
                    builder.setTitle("父親を選択")
                            .setItems((String[]) combo.toArray(new String[combo.size()]), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,int which) {
                                    // Choosing "none" clears the id to 0, and the row then shows
                                    // only its label.
                                    if(which == 0){
                                        fatherId = 0;
                                        listView.invalidateViews();
                                        return;
                                    }
                                    // which - 1 skips the "none" entry. The id is the map's first
                                    // key, read the same way as in onCreate.
                                    Map map1 = (Map) familyTreePersonMenCombo.get(which-1);
                                    Set keys2 = map1.keySet();
                                    int personIdSelected = Integer.parseInt(keys2.toArray()[0].toString());
                                    fatherId = personIdSelected;
                                    // Only the field changes here. Nothing is sent until save.
                                    listView.invalidateViews();
                                }
                            })
                            .setCancelable(true);
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }else if(position == 2){
                    // 母親の選択
                    ArrayList combo = new ArrayList();
                    combo.add("なし(削除)");
                    for (int i = 0; i < familyTreePersonWomenCombo.size();i++) {
                        Map map1 = (Map) familyTreePersonWomenCombo.get(i);
                        for (Object mapVal : map1.values()) {
                            combo.add(mapVal.toString());
                        }
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(FamilyTreeRelationActivity.this);
                    builder.setTitle("母親を選択")
                            .setItems((String[]) combo.toArray(new String[combo.size()]), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,int which) {
                                    if(which == 0){
                                        motherId = 0;
                                        listView.invalidateViews();
                                        return;
                                    }
                                    // Same mapping as the father picker, using the women list.
                                    Map map1 = (Map) familyTreePersonWomenCombo.get(which-1);
                                    Set keys2 = map1.keySet();
                                    int personIdSelected = Integer.parseInt(keys2.toArray()[0].toString());
                                    motherId = personIdSelected;
                                    listView.invalidateViews();
                                }
                            })
                            .setCancelable(true);
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }else if(position == 3){
                    // 実父の選択
                    ArrayList combo = new ArrayList();
                    combo.add("なし(削除)");
                    for (int i = 0; i < familyTreePersonMenCombo.size();i++) {
                        Map map1 = (Map) familyTreePersonMenCombo.get(i);
                        for (Object mapVal : map1.values()) {
                            combo.add(mapVal.toString());
                        }
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(FamilyTreeRelationActivity.this);
                    builder.setTitle("実父を選択")
                            .setItems((String[]) combo.toArray(new String[combo.size()]), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,int which) {
                                    if(which == 0){
                                        realFatherId = 0;
                                        listView.invalidateViews();
                                        return;
                                    }
                                    // The real father is chosen from the same men list as the
                                    // father.
                                    Map map1 = (Map) familyTreePersonMenCombo.get(which-1);
                                    Set keys2 = map1.keySet();
                                    int personIdSelected = Integer.parseInt(keys2.toArray()[0].toString());
                                    realFatherId = personIdSelected;
                                    listView.invalidateViews();
                                }
                            })
                            .setCancelable(true);
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }else if(position == 4){
                    // 実母の選択
                    ArrayList combo = new ArrayList();
                    combo.add("なし(削除)");
                    for (int i = 0; i < familyTreePersonWomenCombo.size();i++) {
                        Map map1 = (Map) familyTreePersonWomenCombo.get(i);
                        for (Object mapVal : map1.values()) {
                            combo.add(mapVal.toString());
                        }
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(FamilyTreeRelationActivity.this);
                    builder.setTitle("実母を選択")
                            .setItems((String[]) combo.toArray(new String[combo.size()]), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,int which) {
                                    if(which == 0){
                                        realMotherId = 0;
                                        listView.invalidateViews();
                                        return;
                                    }
                                    // The real mother is chosen from the same women list as the
                                    // mother.
                                    Map map1 = (Map) familyTreePersonWomenCombo.get(which-1);
                                    Set keys2 = map1.keySet();
                                    int personIdSelected = Integer.parseInt(keys2.toArray()[0].toString());
                                    realMotherId = personIdSelected;
                                    listView.invalidateViews();
                                }
                            })
                            .setCancelable(true);
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }else if(position == 6){
                    // Only the row count grows. spouseArray is unchanged until a spouse is picked
                    // on the new row.
                    spouseCount++;
                    listView.invalidateViews();
                }else if(position > 6){
                    // 配偶者の選択（本人と異性の候補から）
                    if(personMap.get("sex").equals("0")){
                        ArrayList combo = new ArrayList();
                        combo.add("なし(削除)");
                        for (int i = 0; i < familyTreePersonWomenCombo.size();i++) {
                            Map map1 = (Map) familyTreePersonWomenCombo.get(i);
                            for (Object mapVal : map1.values()) {
                                combo.add(mapVal.toString());
                            }
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(FamilyTreeRelationActivity.this);
                        builder.setTitle("配偶者を選択")
                                .setItems((String[]) combo.toArray(new String[combo.size()]), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,int which) {
                                        if(which == 0){
                                            // If the row has no entry yet, a 0 is appended.
                                            // Otherwise the entry at position - 7 is set to 0. The
                                            // row stays, and its 0 is still sent in the spouse
                                            // list on save.
                                            if(spouseArray.size() < position - 6){
                                                spouseArray.add(0);
                                            }else {
                                                spouseArray.set(position - 7, 0);
                                            }
                                            listView.invalidateViews();
                                            return;
                                        }
                                        Map map1 = (Map) familyTreePersonWomenCombo.get(which-1);
                                        Set keys2 = map1.keySet();
                                        int spouseIdSelected = Integer.parseInt(keys2.toArray()[0].toString());
                                        // The list is padded with 0 so the appended id lands at
                                        // index position - 7. For example, spouseArray [9] and a
                                        // tap on position 9 pads to [9, 0]. Since 2 < 3, the id is
                                        // then appended, giving [9, 0, id].
                                        while(spouseArray.size() < position - 7){
                                            spouseArray.add(0);
                                        }
                                        // size < position - 6 means index position - 7 is not yet
                                        // in use, so the id is appended; otherwise it replaces the
                                        // existing entry.
                                        if(spouseArray.size() < position - 6){
                                            spouseArray.add(spouseIdSelected);
                                        }else {
                                            spouseArray.set(position - 7, spouseIdSelected);
                                        }
                                        listView.invalidateViews();
                                    }
                                })
                                .setCancelable(true);
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }else{
                        ArrayList combo = new ArrayList();
                        combo.add("なし(削除)");
                        for (int i = 0; i < familyTreePersonMenCombo.size();i++) {
                            Map map1 = (Map) familyTreePersonMenCombo.get(i);
                            for (Object mapVal : map1.values()) {
                                combo.add(mapVal.toString());
                            }
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(FamilyTreeRelationActivity.this);
                        builder.setTitle("配偶者を選択")
                                .setItems((String[]) combo.toArray(new String[combo.size()]), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,int which) {
                                        if(which == 0){
                                            // Same clearing rule as the other sex's branch: append
                                            // 0 for an unbacked row, otherwise overwrite with 0.
                                            if(spouseArray.size() < position - 6){
                                                spouseArray.add(0);
                                            }else {
                                                spouseArray.set(position - 7, 0);
                                            }
                                            listView.invalidateViews();
                                            return;
                                        }
                                        Map map1 = (Map) familyTreePersonMenCombo.get(which-1);
                                        Set keys2 = map1.keySet();
                                        int spouseIdSelected = Integer.parseInt(keys2.toArray()[0].toString());
                                        // Same padding as the other branch, so the chosen husband
                                        // id ends up at index position - 7.
                                        while(spouseArray.size() < position - 7){
                                            spouseArray.add(0);
                                        }
                                        if(spouseArray.size() < position - 6){
                                            spouseArray.add(spouseIdSelected);
                                        }else {
                                            spouseArray.set(position - 7, spouseIdSelected);
                                        }
                                        listView.invalidateViews();
                                    }
                                })
                                .setCancelable(true);
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                }
            }
        });

    }

    /**
     * 他のアプリへの切替時や、回転時にもデータを復帰するため。
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the inputs and the four parent ids are saved. spouseArray and spouseCount are not
        // in the bundle; onCreate rebuilds them from familyTreeSpouse each time.
        if(personMap != null){
            outState.putSerializable("personMap", personMap);
        }
        if(familyTreePersonMenCombo != null){
            outState.putSerializable("familyTreePersonMenCombo", familyTreePersonMenCombo);
        }
        if(familyTreePersonWomenCombo != null){
            outState.putSerializable("familyTreePersonWomenCombo", familyTreePersonWomenCombo);
        }
        if(familyTreeSpouse != null){
            outState.putSerializable("familyTreeSpouse", familyTreeSpouse);
        }
        outState.putInt("loginUserId", loginUserId);
        outState.putInt("selectedUserId", selectedUserId);
        outState.putInt("treeNo", treeNo);
        outState.putInt("fatherId", fatherId);
        outState.putInt("motherId", motherId);
        outState.putInt("realFatherId", realFatherId);
        outState.putInt("realMotherId", realMotherId);

        // Subclass values go into outState before super adds the view hierarchy state.
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // This runs after onCreate, which has already restored state and then re-parsed the parent
        // ids from personMap. This second restore puts back the ids chosen before recreation.
        // Values derived in onCreate, such as spouseArray, are not recomputed.
        restoreState(savedInstanceState);
    }

    /** onSaveInstanceState で保存した値を戻す（onCreate と onRestoreInstanceState から） */
    private void restoreState(Bundle savedInstanceState) {
        // 状態の復元
        personMap = (HashMap)savedInstanceState.getSerializable("personMap");
        // The casts assume the same types that onSaveInstanceState stored. A key left out because
        // its value was null restores as null.
        familyTreePersonMenCombo = (ArrayList)savedInstanceState.getSerializable("familyTreePersonMenCombo");
        familyTreePersonWomenCombo = (ArrayList)savedInstanceState.getSerializable("familyTreePersonWomenCombo");
        familyTreeSpouse = (ArrayList)savedInstanceState.getSerializable("familyTreeSpouse");
        loginUserId = savedInstanceState.getInt("loginUserId");
        selectedUserId = savedInstanceState.getInt("selectedUserId");
        treeNo = savedInstanceState.getInt("treeNo");
        // getInt returns 0 for a missing key, which matches the "no parent" meaning of 0.
        fatherId = savedInstanceState.getInt("fatherId");
        motherId = savedInstanceState.getInt("motherId");
        realFatherId = savedInstanceState.getInt("realFatherId");
        realMotherId = savedInstanceState.getInt("realMotherId");
    }

    ////////////////////////////////////////
    // RESUME
    ////////////////////////////////////////
    @Override
    public void onResume() {
        // Ads are checked again on resume. isPremium "1" hides both the ad view and its parent
        // container.
        super.onResume();
        if (adView != null) {
            if(((MyojiAndroidApplication)this.getApplication()).isPremium.equals("1")){
                adView.setVisibility(View.GONE);
                ((View)adView.getParent()).setVisibility(View.GONE);
            }

            // Resumes the ad view whenever one exists, hidden or not.
            adView.resume();
        }
    }

    ////////////////////////////////////////
    // Option Menu
    ////////////////////////////////////////
    //メニューリソースのInflate
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu resource supplies the menu_save item handled below.
        getMenuInflater().inflate(R.menu.menu_insert, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch(id){
            case R.id.menu_save:
                if(!submitButtonTapped){
                    submitButtonTapped = true;

                    // Saving starts only from the dialog's OK button through SaveListener. Cancel
                    // has no listener and just closes the dialog.
                    AlertDialog.Builder dialog = new AlertDialog.Builder(this);

                    dialog.setTitle("入力内容を確定")
                            .setMessage("この内容で保存します")
                            .setPositiveButton("OK", new SaveListener())
                            .setNegativeButton("キャンセル", null)
                            .show();

                    submitButtonTapped = false;
                }
                break;
        }

        // The menu_save case falls through to super, which returns the default result.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Posts the edited relations once the user confirms, then reports the outcome in a dialog.
     */
    public class SaveListener implements DialogInterface.OnClickListener{
        public void onClick(DialogInterface dialog, int which) {

            // Only OK starts the task. executeOnExecutor with the thread pool runs it without
            // waiting behind tasks queued through execute().
            if(which == DialogInterface.BUTTON_POSITIVE){
                // ////////////////////////////////////
                // 家系図編集の結果をサーバへ送信
                // ////////////////////////////////////
                new AsyncTask<Void, Void, Void>(){
                    // Starts empty and stays empty if anything in doInBackground throws, which
                    // onPostExecute reports as failure.
                    String result = "";

                    @Override
                    protected void onPreExecute(){
                        // Shown on the UI thread before the request begins.
                        progressDialog = MyProgressFragment.newInstance("データ保存中…");
                        progressDialog.show(getFragmentManager(), "Tag");
                    }

                    @Override
                    protected Void doInBackground(Void... voids){
                        try {
                            // The address is built from the protocol and server string resources
                            // plus the fixed path.
                            String url = getText(R.string.http).toString() + getText(R.string.serverUrl) + "/familyTree/registPersonRelations.htm";
                            DefaultHttpClient httpClient = new DefaultHttpClient();
                            // クッキーの管理はこのStoreから行う
                            httpClient.setCookieStore(store.cookieStore);
                            HttpPost httpPost = new HttpPost(url);
                            List<NameValuePair> params = new ArrayList<NameValuePair>();
                            // Each parent id is sent as a decimal string, with "0" for none.
                            params.add(new BasicNameValuePair("father", Integer.toString(fatherId)));
                            params.add(new BasicNameValuePair("mother", Integer.toString(motherId)));
                            params.add(new BasicNameValuePair("realFather", Integer.toString(realFatherId)));
                            params.add(new BasicNameValuePair("realMother", Integer.toString(realMotherId)));
                            params.add(new BasicNameValuePair("selectedPersonId", personMap.get("personId").toString()));
                            // Spouse ids are joined with commas and no trailing comma. For
                            // example, [9, 0, 12] becomes "9,0,12", and an empty spouseArray sends
                            // "".
                            String selectedUserIds = "";
                            for(int i = 0; i < spouseArray.size(); i++){
                                selectedUserIds += spouseArray.get(i);
                                if(i != spouseArray.size() - 1){
                                    selectedUserIds += ",";
                                }
                            }
                            params.add(new BasicNameValuePair("spouse", selectedUserIds));
                            // フォームデータ
                            if(treeNo != 0){
                                // Sent only for a nonzero treeNo, so both values travel together
                                // or not at all.
                                params.add(new BasicNameValuePair("selectedUserId", Integer.toString(selectedUserId)));
                                params.add(new BasicNameValuePair("treeNo", Integer.toString(treeNo)));
                            }

                            try{
                                // The form body is URL-encoded as UTF-8.
                                httpPost.setEntity(new UrlEncodedFormEntity(params,HTTP.UTF_8));
                            }catch(final UnsupportedEncodingException e){
                                e.printStackTrace();
                            }

                            // Runs on the background thread. The whole response body is read as
                            // UTF-8 into result. Any exception on the way is caught and ignored,
                            // which leaves result empty.
                            HttpResponse httpResponse = httpClient.execute(httpPost);
                            result  = EntityUtils.toString(httpResponse.getEntity(), HTTP.UTF_8);
                        }catch(final Exception e){
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        // Failure means null, empty, or a body exactly equal to {"result":"fail"}.
                        // Any other response text counts as success.
                        if(this.result == null || this.result.length() == 0 || this.result.equals("{\"result\":\"fail\"}")){
                            // なんらかの原因で登録できなかった場合
                            AlertDialog.Builder dialog = new AlertDialog.Builder(FamilyTreeRelationActivity.this);
                            dialog.setMessage("保存できませんでした")
                                    .setNeutralButton("OK", null)
                                    .show();
                        }else {
                            // 登録が完了した場合
                            AlertDialog.Builder dialog = new AlertDialog.Builder(FamilyTreeRelationActivity.this);
                            // On success the OK button goes to SavedListener, which closes this
                            // screen.
                            dialog.setMessage("保存しました")
                                    .setNeutralButton("OK", new SavedListener())
                                    .show();
                        }
                        try {
                            // The progress dialog is closed after the outcome dialog is shown. Any
                            // exception from cancel is ignored.
                            if(progressDialog != null) progressDialog.cancel();
                        }catch(Exception e){}
                    }

                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            }
        }

    }
    /**
     * Finishes the activity when the neutral OK button of the success dialog is pressed, returning
     * to the previous screen.
     */
    public class SavedListener implements DialogInterface.OnClickListener{
        public void onClick(DialogInterface dialog, int which) {
            switch(which){
                case DialogInterface.BUTTON_NEUTRAL:
                    // 当画面を閉じ、前の画面へ戻る。
                    finish();
                    // Other button ids do nothing.
                    break;
            }
        }
    }

}
