/*
 * Runs the distant-relative search screen: a dialog collects surname, former surname, given name,
 * birth and death dates and prefecture, and a background task sends the filled fields as a GET
 * query and turns the JSON reply into rows for the list. Tapping a row opens FamilyTreeActivity
 * with that row's personId and createdUserId. When the application's isPremium is "0", it also
 * shows an ad banner and fetches an HTML page of up to three banner slots, one of which is picked
 * at random and shown as an image button. The inherited loginUserId is read from the launch
 * intent, saved and restored across recreation, and passed on to the timeline screen.
 */
package net.obdefen.myojiAndroid;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.params.BasicHttpParams;
import cz.msebera.android.httpclient.params.HttpConnectionParams;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obdefen.util.widget.MyProgressFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * 「FamilyTreeSearchところ」の画面
 *
 */
public class FamilyTreeSearchActivity extends TemplateFamilyTreeActivity {

    /**
     * Results list; its adapter and item-click listener are replaced after each successful search.
     */
    ListView listView;
    private SimpleAdapter adapter;
    /**
     * FROM and TO pair up by position: row map keys col1, col2, personId and createdUserId fill
     * views col1 to col4. The item-click handler reads personId and createdUserId back from col3
     * and col4, so the two arrays must stay in step.
     */
    private static final String[] FROM = { "col1", "col2", "personId", "createdUserId" };
    private static final int[] TO = { R.id.col1, R.id.col2, R.id.col3, R.id.col4 };
    /**
     * Set by each search's onPreExecute and cancelled in that search's onPostExecute, so an
     * overlapping search overwrites the reference and the earlier dialog can be left open.
     */
    private MyProgressFragment progressDialog;

    private AdView adView;
    /**
     * Index of the banner slot chosen in getButtonLink; the banner click handler reads it when
     * tapped, not when the handler is attached.
     */
    int rand;

    /**
     * Sets up the tabs, opens the search dialog at once, and chooses between ads plus banners or a
     * hidden ad view depending on isPremium.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.familytree_search);

        // タブを初期化
        setup(R.id.realtabcontent, null);
        // タブを生成
        createTabs();

        // 初回起動時の処理
        if (savedInstanceState == null || savedInstanceState.isEmpty()) {
            // Only on a fresh start: the launch intent must carry extras, and loginUserId is
            // copied only when that key exists. After recreation the value comes from
            // onRestoreInstanceState.
            if (getIntent().getExtras().get("loginUserId") != null) {
                loginUserId = getIntent().getExtras().getInt("loginUserId");
            }
        }

        listView = (ListView) findViewById(R.id.list);

        // 検索ダイアログを表示する
        showSearchDialog();

        // 検索ボタン
        ((Button) findViewById(R.id.searchButton)).setOnClickListener(searchListener);

        // ボタンリンクを取得する
        if (((MyojiAndroidApplication) getApplication()).isPremium.equals("0")) {
            // Banner links are fetched only for non-premium users; for others the banner button is
            // never made visible here.
            getButtonLink();
        }

        // AdView
        adView = (AdView) findViewById(R.id.adView);
        // The comparison is on the string "0", so any other value, not just "1", takes the
        // hidden-ad branch.
        if (((MyojiAndroidApplication) getApplication()).isPremium.equals("0")) {
            // アドビューを読み込む
            AdRequest adRequest = new AdRequest.Builder().build();

            // The AdView from the layout is swapped for one built in code, so the ad unit and the
            // size from getAdSize() can be set before loading. It keeps the same id and goes into
            // the same parent, added as its last child.
            ViewGroup parent = (ViewGroup) adView.getParent();
            parent.removeView(adView);
            adView = new AdView(FamilyTreeSearchActivity.this);
            adView.setId(R.id.adView);
            adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
            AdSize adSize = getAdSize();
            adView.setAdSize(adSize);
            parent.addView(adView);
            adView.loadAd(adRequest);

        } else {
            // アドビューを非表示
            adView.setVisibility(View.GONE);
        }

        // The title is set again in onResume, because returning from another screen does not rerun
        // onCreate.
        getActionBar().setTitle("遠縁検索");

    }

    /**
     * Keeps loginUserId across recreation; onRestoreInstanceState reads it back under the same
     * key.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("loginUserId", loginUserId);
        super.onSaveInstanceState(outState);
    }

    /**
     * Called only when a saved bundle exists, after onCreate, so it overrides whatever onCreate
     * set.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        loginUserId = savedInstanceState.getInt("loginUserId");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // メニューの項目をインスタンス化する
        getMenuInflater().inflate(R.menu.menu_search, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The timeline entry opens FamilyTreeTimelineActivity, passing isPremium as "1" and the
        // current loginUserId. Other items go to the superclass.
        if (item.getItemId() == R.id.menu_timeline) {
            // インテントを作成する
            Intent intent = new Intent(FamilyTreeSearchActivity.this, FamilyTreeTimelineActivity.class);
            // インテントにIDを入れる
            intent.putExtra("isPremium", "1");
            // Passed as an int extra, the same type onCreate reads back with getInt.
            intent.putExtra("loginUserId", loginUserId);
            startActivity(intent);

            return true;
        } else {
            // 選択されなかったのでスーパークラスにまかせる
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Pauses the ad before the activity pauses; adView is null-checked in each lifecycle method.
     */
    @Override
    protected void onPause() {
        // 広告の一時停止
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    /**
     * Frees the ad view's resources while the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        // 広告の破棄
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    // 画面に戻ってきた時
    @Override
    public void onResume() {
        super.onResume();

        // 広告の再開
        if (adView != null) {
            // Hides the ad on return if the user has become premium while away. resume() still
            // runs on the hidden view.
            if (((MyojiAndroidApplication) getApplication()).isPremium.equals("1")) {
                // アドビューを非表示
                adView.setVisibility(View.GONE);
            }
            adView.resume();
        }
        getActionBar().setTitle("遠縁検索");

    }

    // 検索ボタンで呼ばれる
    View.OnClickListener searchListener = new View.OnClickListener() {

        // Each tap builds a new dialog through showSearchDialog, with empty fields, so earlier
        // input is not kept.
        @Override
        public void onClick(View v) {
            // 検索ダイアログを表示する
            showSearchDialog();
        }
    };

    // 家系図鑑マネジメント画面へボタンで呼ばれる
    View.OnClickListener familyTreeAMListener = new View.OnClickListener() {
        // Opens the management web page in an external browser. NEW_TASK together with
        // MULTIPLE_TASK starts it as its own task.
        public void onClick(View v) {

            // インテントを作成する
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://surname-site.example/familyTree/applicationManage/"));
            // 新しいタスクとして起動する
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            // ブラウザアプリを起動する
            startActivity(intent);
        }
    };

    /**
     * Spinner entries by position: index 0 is the empty "no prefecture" choice, and indexes 1 to
     * 47 are sent to the server as a two-digit code. For example, 東京都 at index 13 is sent as "13",
     * and 北海道 as "01".
     */
    final String[] prefectureStrings = {
            "", "北海道", "青森県", "岩手県", "宮城県", "秋田県", "山形県", "福島県", "茨城県", "栃木県", "群馬県", "埼玉県", "千葉県", "東京都", "神奈川県",
            "新潟県", "富山県", "石川県", "福井県", "山梨県", "長野県", "岐阜県", "静岡県", "愛知県", "三重県", "滋賀県", "京都府", "大阪府", "兵庫県", "奈良県",
            "和歌山県", "鳥取県", "島根県", "岡山県", "広島県", "山口県", "徳島県", "香川県", "愛媛県", "高知県", "福岡県", "佐賀県", "長崎県", "熊本県", "大分県",
            "宮崎県", "鹿児島県", "沖縄県"
    };

    // ////////////////////////////////////////////////////////////////
    // 遠縁検索ダイアログを表示する
    // ////////////////////////////////////////////////////////////////
    public void showSearchDialog() {
        // カスタムダイアログの生成
        final Dialog searchDialog = new Dialog(FamilyTreeSearchActivity.this);
        // Builds and shows the search dialog. Its search button checks that at least one condition
        // is set, then runs doSearch and parseJSON on a pool thread and fills the list on the UI
        // thread. The dialog stays open until a search finishes or cancel is tapped.
        searchDialog.setContentView(R.layout.familytree_search_dialog);
        // 幅はいっぱいに
        searchDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // タイトル
        searchDialog.setTitle("遠縁検索");

        // 都道府県スピナーにアダプタをセット
        Spinner prefectureSpinner = (Spinner) searchDialog.findViewById(R.id.prefectureSpinner);
        // The spinner shows prefectureStrings directly, so the selected position doubles as the
        // prefecture code used in doSearch.
        ArrayAdapter<String> prefecturesSpinnerAdapter = new ArrayAdapter<String>(FamilyTreeSearchActivity.this,
                android.R.layout.simple_spinner_item, prefectureStrings);
        prefecturesSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        prefectureSpinner.setAdapter(prefecturesSpinnerAdapter);

        // 検索ボタンのイベント
        searchDialog.findViewById(R.id.searchButton).setOnClickListener(new View.OnClickListener() {
            // Holds the parsed rows of this dialog's latest search. It is written in
            // doInBackground and read in onPostExecute, and it becomes the adapter's backing list.
            List<Map<String, String>> results;

            @Override
            public void onClick(View arg0) {
                // All inputs are read as plain strings when tapped; dates are not checked here and
                // go to the server as typed.
                String myojiKanji = ((TextView) searchDialog.findViewById(R.id.myojiKanjiText)).getText().toString();
                String oldMyojiKanji = ((TextView) searchDialog.findViewById(R.id.oldMyojiKanjiText)).getText().toString();
                String namae = ((TextView) searchDialog.findViewById(R.id.namaeText)).getText().toString();
                String birthYear = ((TextView) searchDialog.findViewById(R.id.birthYearText)).getText().toString();
                String birthMonth = ((TextView) searchDialog.findViewById(R.id.birthMonthText)).getText().toString();
                String birthDay = ((TextView) searchDialog.findViewById(R.id.birthDayText)).getText().toString();
                String deathYear = ((TextView) searchDialog.findViewById(R.id.deathYearText)).getText().toString();
                String deathMonth = ((TextView) searchDialog.findViewById(R.id.deathMonthText)).getText().toString();
                String deathDay = ((TextView) searchDialog.findViewById(R.id.deathDayText)).getText().toString();
                Spinner prefectureSpinner = (Spinner) searchDialog.findViewById(R.id.prefectureSpinner);
                // Position 0 means no prefecture filter.
                int prefecturePosition = prefectureSpinner.getSelectedItemPosition();

                // Only the case with every field empty and no prefecture is refused. The alert is
                // shown, and the dialog stays open so the user can type conditions.
                if (myojiKanji.length() == 0 && oldMyojiKanji.length() == 0 && namae.length() == 0 && birthYear.length() == 0
                        && birthMonth.length() == 0 && birthDay.length() == 0 && deathYear.length() == 0 && deathMonth.length() == 0
                        && deathDay.length() == 0 && prefecturePosition == 0) {
                    // アラートダイアログを表示する
                    new AlertDialog.Builder(FamilyTreeSearchActivity.this).setTitle("遠縁検索").setMessage("検索条件を入力してください")
                            .setNeutralButton("OK", null).show();
                    return;
                }

                // Runs on THREAD_POOL_EXECUTOR rather than the default serial executor, so a
                // search does not wait behind the banner or image tasks.
                new AsyncTask<Void, Void, Void>() {
                    // Holds the raw JSON text, or null when doSearch failed; onPostExecute tells a
                    // failure from an empty result by this null.
                    String result = "";

                    @Override
                    protected void onPreExecute() {
                        // progress
                        progressDialog = MyProgressFragment.newInstance("データ取得中…");
                        progressDialog.show(getFragmentManager(), "Tag");

                        // Builds the summary line shown above the list. For example, surname 佐藤
                        // with birth year 1900 gives " 名字：佐藤 生年月日：1900//". Each part starts with a
                        // space, and blank date parts stay as empty slots between the slashes.
                        String searchCondition = "";
                        if (myojiKanji.length() != 0) {
                            searchCondition += " 名字：" + myojiKanji;
                        }
                        if (oldMyojiKanji.length() != 0) {
                            searchCondition += " 旧姓：" + oldMyojiKanji;
                        }
                        if (namae.length() != 0) {
                            searchCondition += " 名前：" + namae;
                        }
                        if (prefecturePosition != 0) {
                            // The position is below the array length because it comes from the
                            // spinner built on this same array.
                            searchCondition += " 都道府県：" + prefectureStrings[prefecturePosition];
                        }
                        // Any one non-empty part of a date adds the whole year/month/day group.
                        if (birthYear.length() != 0 || birthMonth.length() != 0 || birthDay.length() != 0) {
                            searchCondition += " 生年月日：" + birthYear + "/" + birthMonth + "/" + birthDay;
                        }
                        if (deathYear.length() != 0 || deathMonth.length() != 0 || deathDay.length() != 0) {
                            searchCondition += " 没年月日：" + deathYear + "/" + deathMonth + "/" + deathDay;
                        }
                        if (searchCondition.equals("検索条件：")) {
                            searchCondition += "すべて";
                        }
                        // Writes the summary into the activity's own layout, not the dialog,
                        // before the search runs.
                        TextView tv = (TextView) findViewById(R.id.searchConditionTextView);
                        tv.setText(searchCondition);

                    }

                    // Network access and parsing both run off the UI thread. parseJSON is called
                    // even when doSearch returned null, and then yields an empty list because its
                    // parse exception is caught.
                    protected Void doInBackground(Void... params) {
                        // 検索する
                        result = doSearch(myojiKanji, oldMyojiKanji, namae, birthYear, birthMonth, birthDay, deathYear, deathMonth, deathDay,
                                prefecturePosition);

                        // JSONで本体データにパース
                        results = parseJSON(result);

                        return null;
                    }

                    protected void onPostExecute(Void params) {

                        // Closes the dialog on every outcome, including failure and no hits; a new
                        // search needs the search button again.
                        searchDialog.dismiss();

                        // A null result means a transport failure or non-200 status. Only an empty
                        // list with a non-null result counts as "no match".
                        if (result == null) {
                            new AlertDialog.Builder(FamilyTreeSearchActivity.this).setMessage("データが取得できませんでした。しばらくお待ちいただき、再度お試しください。")
                                    .setNegativeButton("OK", null).show();
                        } else if (results.size() != 0) {
                            // getApplicationContext() inflates the rows, and results is used
                            // directly as the adapter data.
                            adapter = new SimpleAdapter(getApplicationContext(), results, R.layout.familytree_search_list, FROM, TO);
                            listView.setAdapter(adapter);

                            // 検索結果クリックのイベント
                            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    // Rows carry their ids in hidden-purpose columns col3 and
                                    // col4, so the ids are read back from the tapped row's views
                                    // rather than from the list data.
                                    TextView tv = (TextView) view.findViewById(R.id.col3);
                                    TextView tv2 = (TextView) view.findViewById(R.id.col4);

                                    // インテントを作成する
                                    Intent intent = new Intent(FamilyTreeSearchActivity.this, FamilyTreeActivity.class);
                                    // インテントに新たにキーワードを入れる
                                    intent.putExtra("personId", tv.getText());
                                    // createdUserId is parsed from the row text into an int; the
                                    // personId extra is passed as the CharSequence from the view.
                                    intent.putExtra("createdUserId", Integer.parseInt(tv2.getText().toString()));
                                    startActivity(intent);
                                }
                            });
                        } else {
                            new AlertDialog.Builder(FamilyTreeSearchActivity.this).setMessage("検索条件に一致する人は見つかりませんでした。")
                                    .setNegativeButton("OK", null).show();
                        }

                        // progressDialog
                        try {
                            // Cancelling is guarded and any exception is swallowed, so a progress
                            // fragment that cannot be cancelled does not crash the result
                            // handling.
                            if (progressDialog != null) {
                                progressDialog.cancel();
                            }
                        } catch (Exception e) {
                        }
                    }

                    // 別スレッドで実行する
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

        });

        // キャンセルボタンのイベント
        searchDialog.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Cancel only closes the dialog; the list and summary from an earlier search stay
                // as they were.
                searchDialog.dismiss();
            }
        });

        // The dialog opens right away, so the user can fill it while the ad and banner requests
        // are still running.
        searchDialog.show();
    }

    // ////////////////////////////////////////////////////////////////
    // サーバにアクセスしてJSON文字列をもらう
    // ////////////////////////////////////////////////////////////////
    public String doSearch(String myojiKanji, String oldMyojiKanji, String namae, String birthYear, String birthMonth, String birthDay,
            String deathYear, String deathMonth, String deathDay, int prefecturePosition) {

        // Calls the search endpoint on the host from R.string.serverUrl and returns the body as
        // UTF-8 text. It returns null on a non-200 status or any exception, and must run off the
        // UI thread.
        String URL = "https://" + this.getText(R.string.serverUrl) + "/familyTree/searchPersonJSON.htm?";
        try {

            // Only non-empty fields become query parameters, so the server sees omitted keys
            // rather than empty values.
            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
            if (myojiKanji.length() != 0) {
                params.add(new BasicNameValuePair("myojiKanji", myojiKanji));
            }
            if (oldMyojiKanji.length() != 0) {
                params.add(new BasicNameValuePair("oldMyojiKanji", oldMyojiKanji));
            }
            if (namae.length() != 0) {
                params.add(new BasicNameValuePair("namae", namae));
            }
            if (birthYear.length() != 0) {
                params.add(new BasicNameValuePair("birthYear", birthYear));
            }
            if (birthMonth.length() != 0) {
                params.add(new BasicNameValuePair("birthMonth", birthMonth));
            }
            if (birthDay.length() != 0) {
                params.add(new BasicNameValuePair("birthDay", birthDay));
            }
            if (deathYear.length() != 0) {
                params.add(new BasicNameValuePair("deathYear", deathYear));
            }
            if (deathMonth.length() != 0) {
                params.add(new BasicNameValuePair("deathMonth", deathMonth));
            }
            if (deathDay.length() != 0) {
                params.add(new BasicNameValuePair("deathDay", deathDay));
            }
            if (prefecturePosition != 0) {
                // The spinner position is sent zero-padded to two digits, such as 5 as "05" and 47
                // as "47", under the name birthPrefecture.
                params.add(new BasicNameValuePair("birthPrefecture", String.format("%02d", prefecturePosition)));
            }

            // The parameters are joined as name=value pairs with & and percent-encoded as UTF-8,
            // then appended after the "?" already at the end of the URL.
            String query = URLEncodedUtils.format(params, "UTF-8"); // これで自動でencodeされる
            HttpGet get = new HttpGet(URL + query); // 今回はget形式なので、postではなく、getにする

            // Sent as a custom header identifying this app to the server.
            get.setHeader("ClientName", "myojiAndroid");

            // 通信開始
            BasicHttpParams http_params = new BasicHttpParams();
            // Both the connect timeout and the socket read timeout are 60000 ms, so a stalled
            // request ends in an exception after up to a minute, and the caller gets null.
            HttpConnectionParams.setConnectionTimeout(http_params, 60000);
            HttpConnectionParams.setSoTimeout(http_params, 60000);
            HttpResponse response = new DefaultHttpClient(http_params).execute(get);

            // 通信が成功した
            if (response.getStatusLine().getStatusCode() == 200) {
                // INPUTSTREAMから取り出した結果をStringに変換する
                HttpEntity entity = response.getEntity();
                // Reads the whole body into a string in the given charset.
                return EntityUtils.toString(entity, "UTF-8");
            } else {
                // Any status other than 200 is sent to the same catch as I/O errors, so both give
                // null.
                throw new Exception();
            }
        } catch (Exception e) {
            return null;
        }
    }

    // ////////////////////////////////////////////////////////////////
    // JSONをListにする
    // ////////////////////////////////////////////////////////////////
    public List<Map<String, String>> parseJSON(String result) {
        // JSONで本体データにパース
        List<Map<String, String>> result_data = new ArrayList<Map<String, String>>();
        try {
            // Reads the array under "aaData" and maps each object into a row: col1 is surname,
            // given name and birth text, and col2 is the death date and comments. If anything
            // throws, the rows built so far are returned, so bad input can give a partial or empty
            // list.
            JSONObject main = new JSONObject(result);

            // 配列を取り出す
            JSONArray array = main.getJSONArray("aaData");
            for (int i = 0; i < array.length(); i++) {
                Map<String, String> result_data_item = new HashMap<String, String>();
                // The ids are stored as strings; the item-click handler later parses createdUserId
                // back to an int.
                result_data_item.put("personId", array.getJSONObject(i).getString("personId"));
                result_data_item.put("createdUserId", array.getJSONObject(i).getString("createdUserId"));
                // With org.json, getString turns a JSON null into the text "null", so that text is
                // treated the same as a missing birth date and shows as an empty string.
                String birth = array.getJSONObject(i).getString("birth");
                if (birth == null || birth.equals("null")) {
                    birth = "";
                } else {
                    // The value "1/1/1" or any zero part marks an unknown date. For example,
                    // "1950/3/5" becomes "1950/3/5生", while "1950/0/0" or "1/1/1" becomes
                    // "生年月日不明".
                    if (!birth.equals("1/1/1") && !birth.contains("/0")) {
                        birth += "生";
                    } else {
                        birth = "生年月日不明";
                    }
                }
                result_data_item.put("col1", String.format("%s %s %s", array.getJSONObject(i).getString("myojiKanji"), array.getJSONObject(i)
                        .getString("namae"), birth));
                // If death is "null" or empty, col2 is just the comments; otherwise it is
                // formatted as "<death>没 <comments>", such as "1990/4/2没 notes".
                if (array.getJSONObject(i).getString("death").equals("null") || array.getJSONObject(i).getString("death").length() == 0) {
                    result_data_item.put("col2", array.getJSONObject(i).getString("comments"));
                } else {
                    result_data_item.put("col2",
                            String.format("%s没 %s", array.getJSONObject(i).getString("death"), array.getJSONObject(i).getString("comments")));
                }
                result_data.add(result_data_item);
            }
        } catch (Exception e) {
        }
        // Never null; an empty list tells onPostExecute that nothing matched.
        return result_data;
    }

    // ////////////////////////////////////////////////////////////////
    // ボタンリンクを取得する
    // ////////////////////////////////////////////////////////////////
    void getButtonLink() {
        // 背景にまわる
        new AsyncTask<Void, Void, Void>() {
            // Filled in doInBackground; AsyncTask makes it visible in onPostExecute.
            String result;

            protected void onPreExecute() {
            }

            // Downloads the banner HTML and copies the text of each div whose id names a banner
            // field. If the fetch or parse fails, the catch leaves those fields unset, and
            // onPostExecute then adds no banners.
            protected Void doInBackground(Void... unused) {
                try {
                    // サーバからバナーリンクを取得する
                    String URL = "https://app-company.example/android/myojiAndroid/bannerLink.html";

                    HttpGet get = new HttpGet(URL);

                    // 通信開始
                    HttpResponse response = new DefaultHttpClient().execute(get);

                    // 通信が成功した
                    if (response.getStatusLine().getStatusCode() == 200) {
                        // INPUTSTREAMから取り出した結果をStringに変換する
                        HttpEntity entity = response.getEntity();
                        result = EntityUtils.toString(entity, "UTF-8");
                    } else {
                        throw new Exception();
                    }

                    // Htmlパースする
                    org.jsoup.nodes.Document doc = Jsoup.parse(result);
                    // Every div is checked, nested ones included; with duplicate ids, the last one
                    // in document order wins.
                    Elements elements = doc.select("div");

                    // IDをキーに取得する
                    if (elements.size() != 0) {
                        for (Element element : elements) {
                            // 家系図bannerFamilyTree
                            if (element.id().equals("bannerFamilyTree1image")) {
                                // Each slot has three values: image, analytics and url. Only the
                                // image decides whether the slot is used; url and analytics may
                                // stay null.
                                bannerFamilyTree1image = element.text();
                            } else if (element.id().equals("bannerFamilyTree1analytics")) {
                                bannerFamilyTree1analytics = element.text();
                            } else if (element.id().equals("bannerFamilyTree1url")) {
                                bannerFamilyTree1url = element.text();
                            } else if (element.id().equals("bannerFamilyTree2image")) {
                                bannerFamilyTree2image = element.text();
                            } else if (element.id().equals("bannerFamilyTree2analytics")) {
                                bannerFamilyTree2analytics = element.text();
                            } else if (element.id().equals("bannerFamilyTree2url")) {
                                bannerFamilyTree2url = element.text();
                            } else if (element.id().equals("bannerFamilyTree3image")) {
                                bannerFamilyTree3image = element.text();
                            } else if (element.id().equals("bannerFamilyTree3analytics")) {
                                bannerFamilyTree3analytics = element.text();
                            } else if (element.id().equals("bannerFamilyTree3url")) {
                                bannerFamilyTree3url = element.text();
                            }
                        }
                    }

                } catch (Exception e) {
                }
                return (null);
            }

            // 家系図bannerFamilyTree
            String bannerFamilyTree1image;
            // Banner slots written on the background thread and read in onPostExecute; a slot
            // whose image is absent or empty is skipped.
            String bannerFamilyTree1analytics;
            String bannerFamilyTree1url;
            String bannerFamilyTree2image;
            String bannerFamilyTree2analytics;
            String bannerFamilyTree2url;
            String bannerFamilyTree3image;
            String bannerFamilyTree3analytics;
            String bannerFamilyTree3url;

            // Builds the list of usable slots in slot order, picks one at random, shows it on the
            // banner button and wires up its click action. Any exception is logged, and the button
            // keeps whatever state it had reached.
            protected void onPostExecute(Void unused) {
                try {

                    // bannerList
                    List<Map<String, String>> bannerList = new ArrayList<Map<String, String>>();

                    // 家系図bannerFamilyTree1
                    if (bannerFamilyTree1image != null && bannerFamilyTree1image.length() != 0) {
                        Map<String, String> map = new HashMap<String, String>();
                        map.put("image", bannerFamilyTree1image);
                        map.put("url", bannerFamilyTree1url);
                        map.put("analytics", bannerFamilyTree1analytics);
                        bannerList.add(map);
                    }
                    // 家系図bannerFamilyTree2
                    if (bannerFamilyTree2image != null && bannerFamilyTree2image.length() != 0) {
                        Map<String, String> map = new HashMap<String, String>();
                        map.put("image", bannerFamilyTree2image);
                        map.put("url", bannerFamilyTree2url);
                        map.put("analytics", bannerFamilyTree2analytics);
                        bannerList.add(map);
                    }
                    // 家系図bannerFamilyTree3
                    if (bannerFamilyTree3image != null && bannerFamilyTree3image.length() != 0) {
                        Map<String, String> map = new HashMap<String, String>();
                        map.put("image", bannerFamilyTree3image);
                        map.put("url", bannerFamilyTree3url);
                        map.put("analytics", bannerFamilyTree3analytics);
                        bannerList.add(map);
                    }

                    // With no usable slot the button stays hidden. Otherwise rand is a uniform
                    // index, such as 0, 1 or 2 for three slots, because Math.random() is below
                    // 1.0.
                    if (!bannerList.isEmpty()) {
                        // リストからランダムに選択
                        rand = (int) (Math.random() * bannerList.size());

                        // バナーボタン
                        ImageButton bannerButton = (ImageButton) findViewById(R.id.familyTreeBannerButton);
                        bannerButton.setVisibility(View.VISIBLE);

                        // バナーイメージを表示
                        if (bannerList.get(rand).get("image") != null && bannerList.get(rand).get("image").length() != 0) {
                            // Images ending in ".gif" are loaded with Glide into the button;
                            // others are decoded by getImageAsync.
                            if (bannerList.get(rand).get("image").endsWith(".gif")) {
                                Glide.with(FamilyTreeSearchActivity.this).load(bannerList.get(rand).get("image")).into(bannerButton);
                            } else {
                                // 別スレッドでイメージを読み込んで表示させる
                                getImageAsync(bannerList.get(rand).get("image"), bannerButton);
                            }
                        }

                        // バナーURLをセット
                        if (bannerList.get(rand).get("url") != null && bannerList.get(rand).get("url").length() != 0) {
                            // A click listener is attached only when the chosen slot has a
                            // non-empty url. The click logs an analytics event if an id is
                            // present, then goes to one of two in-app screens when the url
                            // contains their page names; any other url opens in a browser.
                            bannerButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Firebase Analytics イベント送信
                                    if (bannerList.get(rand).get("analytics") != null && bannerList.get(rand).get("analytics").length() != 0) {
                                        // The event uses the slot's analytics text as ITEM_ID
                                        // under the category bannerFamilyTree.
                                        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(FamilyTreeSearchActivity.this);
                                        Bundle bundle = new Bundle();
                                        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, bannerList.get(rand).get("analytics"));
                                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tap");
                                        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "bannerFamilyTree");
                                        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                                    }

                                    // リファレンスダウンロードを開く
                                    if (bannerList.get(rand).get("url").contains("referenceDownload.htm")) {
                                        // ソフトキーボードを閉じる
                                        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                        // The soft keyboard is hidden before leaving for an in-app
                                        // screen.
                                        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

                                        // インテントを作成する
                                        Intent intent = new Intent(FamilyTreeSearchActivity.this, SetFragmentActivity.class);

                                        // インテントにデータを付加する
                                        intent.putExtra("fragment", ReferenceDownloadFragment.class.getName());

                                        // Activityを起動する 画面遷移
                                        startActivity(intent);
                                        // Returns early so the browser branch below does not run
                                        // as well.
                                        return;
                                    }

                                    // 家系図ロールイントロを開く
                                    else if (bannerList.get(rand).get("url").contains("familyTreeRollIntro.htm")) {
                                        // ソフトキーボードを閉じる
                                        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                        // The roll-intro banner opens FamilyTreeRollActivity
                                        // instead of the web page.
                                        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

                                        // インテントを作成する
                                        Intent intent = new Intent(FamilyTreeSearchActivity.this, FamilyTreeRollActivity.class);

                                        // Activityを起動する 画面遷移
                                        startActivity(intent);
                                        // Same early return as the reference-download branch.
                                        return;
                                    }

                                    // それ以外のリンクなら外部ブラウザアプリを開く
                                    else {
                                        // インテントを作成する
                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(bannerList.get(rand).get("url")));
                                        // ブラウザアプリを起動する
                                        startActivity(intent);
                                    }
                                }
                            });
                        }
                    }

                } catch (Exception e) {
                    // Only logged, so a banner error never reaches the search features.
                    e.printStackTrace();
                }
            }
            // 別スレッドで実行する
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // ////////////////////////////////////////////////////////////////
    // 指定したアドレスの画像を裏で読み込み、画像、BACKGROUNDに乗せ替える
    // ////////////////////////////////////////////////////////////////
    public void getImageAsync(final String imageUrl, final ImageButton imageButton) {
        // 背景にまわる
        new AsyncTask<String, Integer, Bitmap>() {
            String result;

            protected void onPreExecute() {
            }

            // Opens a stream to imageUrl, captured from the method's argument rather than from the
            // execute arguments, and decodes it to a Bitmap. Any failure gives null.
            protected Bitmap doInBackground(String... url) {
                try {
                    URL filepath = new URL(imageUrl);
                    InputStream in = filepath.openStream();
                    try {
                        // The stream is closed in finally whether decoding succeeds or throws; a
                        // decode that cannot read the data returns null without throwing.
                        return BitmapFactory.decodeStream(in);
                    } finally {
                        in.close();
                    }
                } catch (Exception e) {
                    return null;
                }
            }

            protected void onPostExecute(Bitmap image) {
                try {
                    // 画像表示
                    imageButton.setImageBitmap(image);
                    // Runs even when image is null, so a failed download leaves a visible button
                    // with no bitmap.
                    imageButton.setVisibility(View.VISIBLE);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // 別スレッドで実行する
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

}
