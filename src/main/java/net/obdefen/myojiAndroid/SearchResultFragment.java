/*
 * Shows the search result screen for one surname and lets the user move on from it to related
 * screens and apps. In onStart, a background thread running run() fetches the result JSON and the
 * list of user-posted origins one after the other, then messages the handler, which parses both on
 * the UI thread and fills the view. Two AsyncTasks run beside that thread: one always fetches a
 * scrolling notice, and one fetches promo banners for non-premium users only. The handler also
 * bumps a search counter, records the surname in local history and may start an in-app review
 * request. Most other members are click listeners that replace this fragment or launch another
 * app, with a store-page dialog as the fallback.
 */
package net.obdefen.myojiAndroid;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ShareCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.analytics.FirebaseAnalytics;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.params.BasicHttpParams;
import cz.msebera.android.httpclient.params.HttpConnectionParams;
import cz.msebera.android.httpclient.params.HttpParams;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import jp.sharakova.android.urlimageview.UrlImageView;

import net.obdefen.util.network.NetworkUtil;
import net.obdefen.util.network.SerializableCookieStore;
import net.obdefen.util.string.StringUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Implements Runnable so that new Thread(this) in onStart runs run(), which does both blocking
 * HTTP fetches off the UI thread. The results come back to the UI only through the handler field,
 * via the searchResult and yuraiStr fields that run() writes before it sends the message.
 */
public class SearchResultFragment extends Fragment implements Runnable
{
    /**
     * Argument keys, also reused by onSaveInstanceState: ARG_PARAM1 carries the surname to search
     * and ARG_PARAM2 carries the flag that allows the in-app review request. Other screens build
     * this fragment with the literal key "myojiKanji", so that string must stay in step with
     * ARG_PARAM1.
     */
    private static final String ARG_PARAM1 = "myojiKanji";
    private static final String ARG_PARAM2 = "eval";

    private OnFragmentInteractionListener mListener;

    /**
     * 名字漢字。
     */
    private String myojiKanji;

    /**
     * The single spinner dialog shown while run() is fetching. onStart replaces it each time and
     * dismisses any previous one that is still showing. The handler dismisses it when the data
     * arrives, so both sides must keep using this one field.
     */
    private ProgressDialog progressDialog;

    // 検索結果のJSON
    String searchResult;

    /**
     * Raw JSON text of the posted-origins list, written by run() on the background thread and read
     * by the handler. It stays null when the request fails, and the handler treats null, empty or
     * the text "fail" as having no posts.
     */
    String yuraiStr;

    SqliteData sqliteData;
    /**
     * Local store for the search history. The handler either updates the surname's entry or
     * inserts a new one after each successful search.
     */
    SqliteUserData sqliteUserData;

    /**
     * Fragments need a public no-argument constructor, because the framework recreates them by
     * reflection. Inputs come through setArguments instead of constructor parameters.
     */
    public SearchResultFragment()
    {
    }

    /**
     * Reads the surname and the optional review flag from the arguments. eval keeps its default of
     * true unless the caller put ARG_PARAM2, so callers that only pass a surname still allow the
     * review request.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
        {
            myojiKanji = getArguments().getString(ARG_PARAM1);
            if (getArguments().containsKey(ARG_PARAM2))
            {
                eval = getArguments().getBoolean(ARG_PARAM2);
            }
        }
        // Gets the history store once per fragment instance. The store is passed the activity and
        // the asset manager, so this must run while the fragment is attached, which onCreate is.
        sqliteUserData = SqliteUserData.getInstance(getActivity(), getResources().getAssets());
    }

    /**
     * Writes the surname (only when it is non-null) and the review flag under the same keys used
     * for arguments. The state is persisted when the fragment is recreated after a configuration
     * change or process death.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        if (myojiKanji != null)
        {
            outState.putString(ARG_PARAM1, myojiKanji);
        }
        outState.putBoolean(ARG_PARAM2, eval);
        super.onSaveInstanceState(outState);
    }

    /**
     * Inflates the result layout and attaches every static click listener. The texts that depend
     * on the fetched data are filled in later by the handler. setHasOptionsMenu(true) is needed
     * for onCreateOptionsMenu to be called, and that is where the share action comes from.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.search_result, container, false);

        Button myojiPrefectureRankingButton = (Button) view.findViewById(R.id.myojiPrefectureRankingButton);
        myojiPrefectureRankingButton.setOnClickListener(myojiPrefectureRankingButtonListener);

        Button myojiCelebrityButton = (Button) view.findViewById(R.id.myojiCelebrityButton);
        myojiCelebrityButton.setOnClickListener(myojiCelebrityButtonListener);

        Button myojiSengokuButton = (Button) view.findViewById(R.id.myojiSengokuButton);
        // The button with this id is wired to myojiSengoku2ButtonListener. That listener looks for
        // the package whose name ends in "3" and falls back to confirmMarketMyojiSengoku3, so
        // check that listener before changing this wiring.
        myojiSengokuButton.setOnClickListener(myojiSengoku2ButtonListener);

        Button myojiBakumatsuButton = (Button) view.findViewById(R.id.myojiBakumatsuButton);
        myojiBakumatsuButton.setOnClickListener(myojiBakumatsuButtonListener);

        Button myojiGoodLuckButton = (Button) view.findViewById(R.id.myojiGoodLuckButton);
        myojiGoodLuckButton.setOnClickListener(myojiGoodLuckButtonListener);

        Button familyTreeButton = (Button) view.findViewById(R.id.familyTreeButton);
        familyTreeButton.setOnClickListener(familyTreeButtonListener);

        Button myojiSeatButton = (Button) view.findViewById(R.id.myojiSeatButton);
        myojiSeatButton.setOnClickListener(myojiSeatButtonListener);

        Button myojiChemistryButton = (Button) view.findViewById(R.id.myojiChemistryButton);
        myojiChemistryButton.setOnClickListener(myojiChemistryButtonListener);

        Button premiumButton = (Button) view.findViewById(R.id.premiumButton);
        premiumButton.setOnClickListener(premiumButtonListener);

        Button alreadyPremiumButton = (Button) view.findViewById(R.id.alreadyPremiumButton);
        alreadyPremiumButton.setOnClickListener(alreadyPremiumButtonListener);

        Button omikujiButton = (Button) view.findViewById(R.id.omikujiButton);
        omikujiButton.setOnClickListener(omikujiButtonListener);

        Button namaeAndroidButton = (Button) view.findViewById(R.id.namaeAndroidButton);
        namaeAndroidButton.setOnClickListener(namaeAndroidButtonListener);

        Button wantedButton = (Button) view.findViewById(R.id.wantedButton);
        wantedButton.setOnClickListener(wantedButtonListener);

        Button postMyojiButton = (Button) view.findViewById(R.id.postMyojiButton);
        postMyojiButton.setOnClickListener(postMyojiButtonListener);

        TextView yuraiTextView = (TextView) view.findViewById(R.id.yuraiTextView);
        // Uses the surname from the arguments right away, so the header is readable before the
        // network data arrives. The handler later fills the other labels with the server's
        // spelling when one is returned.
        yuraiTextView.setText(myojiKanji + "さん みんなの名字の由来");

        ImageButton yuraiPostButton = (ImageButton) view.findViewById(R.id.yuraiPostButton);
        yuraiPostButton.setOnClickListener(yuraiPostButtonListener);

        // The header text and the detail text below it share one listener, so tapping either opens
        // the full posted-origins list in YuraiListFragment.
        yuraiTextView.setOnClickListener(yuraiTextViewListener);

        TextView yuraiDetailTextView = (TextView) view.findViewById(R.id.yuraiDetailTextView);
        yuraiDetailTextView.setOnClickListener(yuraiTextViewListener);

        Button attentionButton = (Button) view.findViewById(R.id.attentionButton);
        attentionButton.setOnClickListener(attentionButtonListener);

        ImageButton omamoriButton = (ImageButton) view.findViewById(R.id.omamoriButton);
        omamoriButton.setOnClickListener(omamoriButtonListener);

        ImageButton sengokuOmamoriButton = (ImageButton) view.findViewById(R.id.sengokuOmamoriButton);
        sengokuOmamoriButton.setOnClickListener(sengokuOmamoriButtonListener);

        Button oshiroButton = (Button)view.findViewById(R.id.oshiroButton);
        // Launches another app by package name. getApplicationInfo serves only as a presence
        // check: it throws NameNotFoundException when the package is missing, and that jumps to
        // confirmMarketOshiro, which offers the store page instead.
        oshiroButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Hides any soft keyboard bound to the tapped view's window before leaving this
                // app, so the keyboard does not linger over the screen.
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                // お城画面へ

                PackageManager pm = getActivity().getPackageManager();
                try {
                    // アプリがインストールされているかチェックする
                    String packageName = "net.oshiro_iine.oshiro";
                    pm.getApplicationInfo(packageName, 0);

                    // インストール済みの場合、インテントを投げる.
                    Intent intent = pm.getLaunchIntentForPackage(packageName);
                    // FLAG_ACTIVITY_NEW_TASK together with FLAG_ACTIVITY_MULTIPLE_TASK starts the
                    // other app's launcher activity in a new task of its own rather than on this
                    // app's back stack.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    startActivity(intent);

                } catch (PackageManager.NameNotFoundException e) {
                    // インストールされていない場合、確認ダイアログを出す
                    confirmMarketOshiro();
                }
            }
        });

        return view;
    }

    /**
     * Drops the interaction listener reference when the fragment leaves its activity, so the
     * fragment holds nothing tied to the old host.
     */
    @Override
    public void onDetach()
    {
        super.onDetach();

        mListener = null;
    }

    /**
     * Runs on every start, including a return from another screen, so the notice, the progress
     * dialog and both data fetches are repeated each time. Exceptions from this setup are only
     * printed.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        try
        {
            // Stops the setup when the fragment is not attached, because the code below needs
            // getActivity() and resources.
            if (!this.isAdded())
            {
                return;
            }

            // お知らせ③の取得
            AsyncTask<Void, Void, Void> infoTask = new AsyncTask<Void, Void, Void>()
            {
                @Override
                protected void onPreExecute()
                {

                }

                // Runs on a pool thread. It requests the notice HTML, then scans every div for the
                // ids "message3" and "url3" and stores their text in the shared fields. Any
                // failure leaves the fields at their previous values, which is "" at first, so the
                // notice simply stays hidden.
                @Override
                protected Void doInBackground(Void... params)
                {
                    // HTTP Client インスタンス生成
                    DefaultHttpClient httpClient = new DefaultHttpClient();
                    try
                    {
                        // HTTP POST リクエストインスタンス生成
                        String url = "https://www.publisher.example/android/myojiAndroid.html";

                        // The notice page is requested with POST and no body. The status code is
                        // not checked, so an error page is parsed too, and it just yields no
                        // matching divs.
                        HttpPost post = new HttpPost(url);

                        // リクエスト実行
                        HttpResponse response = httpClient.execute(post);

                        // The body is decoded as UTF-8 explicitly, so the Japanese text comes out
                        // right whatever charset the response declares.
                        String html = EntityUtils.toString(response.getEntity(), "UTF-8");

                        Document doc = Jsoup.parse(html);
                        Elements items = doc.select("div");

                        if (items.size() != 0)
                        {
                            // Every div is checked, so when the same id appears more than once the
                            // last one in document order wins.
                            for(Element elem:items)
                            {
                                // メッセージとURLのセット
                                if (elem.id().equals("message3"))
                                {
                                    // Turns Windows line breaks into plain newlines before the
                                    // text reaches the TextView, which is also forced to a single
                                    // line later.
                                    message3 = elem.text().replace("\r\n", "\n");
                                }
                                else if (elem.id().equals("url3"))
                                {
                                    url3 = elem.text();
                                }
                            }
                        }
                    }
                    catch (Exception e)
                    {
                    }
                    finally
                    {
                        // Runs whether the request succeeded or threw, releasing the client's
                        // connections. A new client is created for each call, so nothing is pooled
                        // across calls.
                        httpClient.getConnectionManager().shutdown();
                    }

                    return null;
                }

                // Runs on the UI thread after the fetch. The isAdded check covers a fragment that
                // was detached while the request was in flight. A non-empty message becomes a
                // marquee line that is clickable when it has a URL, and an empty one removes the
                // view from the layout.
                @Override
                protected void onPostExecute(Void result)
                {
                    try
                    {
                        if (SearchResultFragment.this.isAdded())
                        {
                            TextViewMarquee info3TextView = (TextViewMarquee) getView().findViewById(R.id.info3TextView);
                            if (message3 != null && message3.length() != 0)
                            {
                                info3TextView.setSingleLine();
                                info3TextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                                info3TextView.setVisibility(View.VISIBLE);
                                info3TextView.setText(message3);
                                // The alpha of 170 out of 255 is about 67% opaque white behind the
                                // scrolling text.
                                info3TextView.setBackgroundColor(Color.argb(170, 255, 255, 255));
                                info3TextView.setClickable(true);
                                info3TextView.setOnClickListener(message3TextViewListener);
                            }
                            else
                            {
                                info3TextView.setVisibility(View.GONE);
                            }
                        }
                    }
                    catch (Exception e)
                    {
                    }
                }
            };
            // THREAD_POOL_EXECUTOR lets this task run in parallel with the banner task and with
            // other AsyncTasks. The default executor would queue them one after another.
            infoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});

            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
            // Reports the screen to Firebase Analytics under this class's simple name, used both
            // as the screen name and as the class override.
            mFirebaseAnalytics.setCurrentScreen(getActivity(), this.getClass().getSimpleName(), this.getClass().getSimpleName());

            // 初期化
            if (progressDialog != null && progressDialog.isShowing())
            {
                // Dismisses a dialog left over from an earlier start before a new one is created,
                // so repeated onStart calls never stack spinners.
                progressDialog.dismiss();
            }

            // The spinner is shown until handleMessage dismisses it, which happens after both
            // fetches in run() have returned or failed.
            progressDialog = new ProgressDialog(getActivity());
            // タイトル設定
            progressDialog.setTitle("通信中");
            // メッセージ設定
            progressDialog.setMessage("データ取得中・・・");
            // プログレスダイアログのバーの表示形式を設定
            progressDialog.setIndeterminate(false);
            // プログレスダイアログのバーの表示スタイルを設定
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // プログレスダイアログのキャンセルが可能かを指定
            progressDialog.setCancelable(true);

            // The back key can cancel the dialog, but a touch outside it cannot. Cancelling only
            // hides the dialog: the fetch thread keeps running and the handler still fills the
            // screen.
            progressDialog.setCanceledOnTouchOutside(false);

            // プログレスダイアログの表示
            progressDialog.show();

            // スレッドを起動します。
            new Thread(this).start();

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Sets the action bar title once the activity exists. It starts the banner fetch only when the
     * application object's isPremium string is exactly "0", so premium users never see banners.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        try
        {
            getActivity().getActionBar().setTitle("検索結果");

            if (((MyojiAndroidApplication) getActivity().getApplication()).isPremium.equals("0"))
            {
                getButtonLink();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Clears whatever items the host or a previous fragment added, then inflates only the share
     * menu. The order matters: clearing after inflating would leave the menu empty.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        menu.clear();
        inflater.inflate(R.menu.menu_share, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Builds a share text made of a fixed message and a web link carrying the UTF-8 URL-encoded
     * surname, then opens the system chooser for plain text. The item is reported as handled even
     * when building the share text throws.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if ((item.getItemId() == R.id.menu_share))
        {
            try
            {
                String urlForShare = "";
                String messageForShare = "";
                urlForShare = "https://main-site.example/searchResult.htm?myojiKanji=" + URLEncoder.encode(myojiKanji, "UTF-8");
                messageForShare = "【名字由来net】" + myojiKanji + "さんの名字の由来はこちら";

                String textForShare = messageForShare + " " + urlForShare;
                ShareCompat.IntentBuilder builder =  ShareCompat.IntentBuilder.from(getActivity());
                builder.setChooserTitle("共有").setSubject(messageForShare).setText(textForShare).setType("text/plain").startChooser();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public interface OnFragmentInteractionListener
    {
        public void onFragmentInteraction(Uri uri);
    }

    // お知らせ③のメッセージ
    String message3 = "";

    // お知らせ③のURL
    String url3 = "";

    /**
     * Starts as true, so the review request is allowed by default. onCreate sets it from the
     * arguments only when ARG_PARAM2 is present, and onSaveInstanceState carries it over.
     */
    boolean eval = true;

    /**
     * Background body started in onStart. It fetches the result JSON and then the posted origins,
     * in that order, each only while the fragment is attached, because both fetches call getText
     * and getActivity. The empty message is sent in every case, so the handler always runs and
     * always dismisses the spinner.
     */
    @Override
    public void run()
    {
        if (this.isAdded())
        {
            // 検索結果
            searchResult = doGet(myojiKanji);
        }

        if (this.isAdded())
        {
            // みんなの名字の由来
            yuraiStr = doGetYurai(myojiKanji);
        }

        // UIスレッドにメッセージを送信します。
        handler.sendEmptyMessage(0);
    }

    /**
     * ハンドラ
     */
    private Handler handler = new Handler()
    {
        // Runs on the looper of the thread that created the fragment. It parses the result, fills
        // every label and list, counts the search, may ask for a review and records history. One
        // outer try covers all of it, so the first exception stops the rest of the rendering and
        // is only printed.
        public void handleMessage(Message msg)
        {
            try
            {
                if (progressDialog != null && progressDialog.isShowing())
                {
                    progressDialog.dismiss();
                }

                // The inflater comes from the application context. Rows are inflated with a null
                // parent and given explicit LayoutParams when added.
                LayoutInflater inflater = (LayoutInflater) getActivity().getApplicationContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // These locals are the values written to the labels after the branch below. Each
                // branch must set them; the else branch sets its own fallbacks.
                String countStr = "";
                String rankStr = "";
                // This local shadows the field of the same name. Code below reaches the searched
                // surname through SearchResultFragment.this.myojiKanji and uses the bare name for
                // the displayed one.
                String myojiKanji = "";
                String myojiKana = "";
                String commentsStr = "";
                String nickname = "";
                String updatedDateStr = "";
                int hasPrefectureRank = 0;

                // A usable result must be non-null, non-empty and not the literal text "fail".
                // Anything else goes to the fallback branch.
                if (searchResult != null && searchResult.length() != 0 && !searchResult.equals("fail"))
                {
                    NumberFormat nf = NumberFormat.getNumberInstance();
                    final Map<String, Object> searchResultList = parseJSON(searchResult);
                    // When the server returned a record, its spelling and reading are shown.
                    // Otherwise the searched surname is shown with an empty reading, and this is
                    // also the case when parseJSON returned an empty map.
                    if (searchResultList.containsKey("myojiKanji"))
                    {
                        myojiKanji = searchResultList.get("myojiKanji").toString();
                        myojiKana = searchResultList.get("myojiKana").toString();
                    }
                    else
                    {
                        myojiKanji = SearchResultFragment.this.myojiKanji;
                        myojiKana = "";
                    }

                    // The map holds strings, so "0" is compared as text. For example "1234" is
                    // parsed and formatted with the device locale's grouping, giving "1,234位" in a
                    // comma-grouping locale. A missing rank or "0" shows "調査中" instead. A
                    // non-numeric rank throws and ends the rendering through the outer catch.
                    if (searchResultList.get("rank") != null && !searchResultList.get("rank").equals("0"))
                    {
                        rankStr = nf.format(Integer.parseInt(searchResultList.get("rank").toString())) + "位";
                    }
                    else
                    {
                        rankStr = "調査中";
                    }

                    if (searchResultList.get("count") != null && !searchResultList.get("count").equals("0"))
                    {
                        // The count is formatted the same way as the rank. For example "12345"
                        // becomes "およそ12,345人", and a missing count or "0" shows "調査中".
                        countStr = "およそ" + nf.format(Integer.parseInt(searchResultList.get("count").toString())) + "人";
                    }
                    else
                    {
                        countStr = "調査中";
                    }

                    // 人数不明または2万人以下の場合「希少な名字の活用法」を表示
                    if (searchResultList.get("count") == null || searchResultList.get("count").equals("0") || Integer.parseInt(searchResultList.get("count").toString()) <= 20000)
                    {
                        getView().findViewById(R.id.rareMyojiLinearLayout).setVisibility(View.VISIBLE);
                        getView().findViewById(R.id.rareMyojiLinearLayout).setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://main-site.example/familyTree/applicationManage/"));
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                                startActivity(i);
                            }
                        });
                    }

                    // Uses the server's commentary when the key exists. Otherwise it builds a
                    // standard "no commentary yet" text that names the displayed surname.
                    if (searchResultList.containsKey("comments"))
                    {
                        commentsStr = searchResultList.get("comments").toString();
                    }
                    else
                    {
                        commentsStr = myojiKanji + "の解説はまだ登録されていません。情報をお持ちの方は「みんなの名字の由来」に投稿いただくか(※無料会員登録が必要です)、「名字の情報を送る」よりお寄せください。";
                    }

                    // The updater line is built only when a nickname was returned. The date is
                    // appended only when updatedDate is present and StringUtil.isNumber accepts
                    // it, so updatedDateStr can stay empty even when a nickname is shown.
                    if (searchResultList.containsKey("nickname"))
                    {
                        nickname = "【更新者】" + searchResultList.get("nickname").toString() + "\n";
                        if (searchResultList.get("updatedDate") != null && StringUtil.isNumber(searchResultList.get("updatedDate").toString()))
                        {
                            // updatedDate is taken as epoch milliseconds and formatted in the
                            // device's default time zone. For example 0 gives 1970/01/01 09:00:00
                            // on a device set to UTC+9.
                            Date date = new Date(Long.parseLong(searchResultList.get("updatedDate").toString()));
                            updatedDateStr = "【更新日時】" + new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(date);
                        }
                    }

                    if (searchResultList.get("hasPrefectureRank") != null)
                    {
                        // The flag is parsed as an int. Only the value 1 later enables the
                        // prefecture ranking button, and any other value or a missing key leaves
                        // it disabled.
                        hasPrefectureRank = Integer.parseInt(searchResultList.get("hasPrefectureRank").toString());
                    }

                    // 家紋
                    final List<Map<String, Object>> kamonFamousList = (List<Map<String, Object>>) searchResultList.get("kamonFamousList");
                    // The container is cleared before rows are added, so a second rendering after
                    // onStart runs again does not duplicate the crest rows.
                    LinearLayout kamonDataListLinearLayout = (LinearLayout) getView().findViewById(R.id.kamonFamousListLinearLayout);
                    kamonDataListLinearLayout.removeAllViews();

                    // Both the list view and its heading are made visible only when at least one
                    // famous crest came back. When the list is empty they keep the visibility the
                    // layout gives them.
                    if (kamonFamousList != null && kamonFamousList.size() != 0)
                    {
                        kamonDataListLinearLayout.setVisibility(View.VISIBLE);
                        getView().findViewById(R.id.kamonFamousTextView).setVisibility(View.VISIBLE);
                        for (ListIterator li = kamonFamousList.listIterator(); li.hasNext(); )
                        {
                            // The index is captured before next() advances the iterator, so
                            // position matches the element read just below and the click handler
                            // can look up the same map later.
                            final int position = li.nextIndex();
                            View view = inflater.inflate(R.layout.kamon_search_result_list, null);
                            TextView nameTextView = (TextView) view.findViewById(R.id.nameTextView);
                            UrlImageView kamonImageView = (UrlImageView) view.findViewById(R.id.kamonImageView);

                            final Map<String, Object> list = (Map<String, Object>) li.next();
                            nameTextView.setText(list.get("kamonName").toString());

                            try
                            {
                                // The crest image URL is built from the serverUrl resource and the
                                // kamonId, with a .png suffix. A failure here is printed and the
                                // row is still added without an image.
                                kamonImageView.setImageUrl("https://" + getText(R.string.serverUrl) + "/images/kamon/" + list.get("kamonId").toString() + ".png");
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }

                            // A tap opens the crest detail screen for this row's crest name and
                            // adds it to the back stack, so Back returns to this result.
                            view.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    String kamonName = kamonFamousList.get(position).get("kamonName").toString();

                                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                                    Bundle bundle = new Bundle();
                                    bundle.putString("kamonName", kamonName);
                                    Fragment fragment = new KamonDetailFragment();
                                    fragment.setArguments(bundle);
                                    ft.replace(R.id.fragment, fragment, "KamonDetailFragment");
                                    ft.addToBackStack(null);
                                    ft.commit();

                                }
                            });

                            kamonDataListLinearLayout.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT));
                        }
                    }

                    // The list of posted crest stories gets its own container, which is cleared
                    // first for the same reason as the famous-crest list.
                    final List<Map<String, Object>> kamonYuraiList = (List<Map<String, Object>>) searchResultList.get("kamonYuraiList");
                    LinearLayout bodyLinearLayout = (LinearLayout) getView().findViewById(R.id.kamonYuraiListLinearLayout);
                    bodyLinearLayout.removeAllViews();

                    // With no stories, a single explanatory row is added so the section is never
                    // blank.
                    if (kamonYuraiList == null || kamonYuraiList.size() == 0)
                    {
                        View view = inflater.inflate(R.layout.yurai_list_list, null);
                        TextView yuraiTextView = (TextView) view.findViewById(R.id.yuraiTextView);
                        yuraiTextView.setText("まだみんなの家紋のはなしが登録されていません。家紋検索を行っていただき、家紋選択後に登録できるようになります。");
                        bodyLinearLayout.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT));
                    }
                    else
                    {
                        for (ListIterator li = kamonYuraiList.listIterator(); li.hasNext(); )
                        {
                            final int position = li.nextIndex();
                            View view = inflater.inflate(R.layout.kamon_yurai_list_list, null);
                            TextView yuraiTextView = (TextView) view.findViewById(R.id.yuraiTextView);
                            TextView yuraiInfoTextView = (TextView) view.findViewById(R.id.yuraiInfoTextView);
                            UrlImageView kamonImageView = (UrlImageView) view.findViewById(R.id.kamonImageView);

                            final Map<String, Object> kamonYuraiMap = (Map<String, Object>) li.next();
                            // prefectureId indexes prefectureStrings directly. For example "13"
                            // shows 東京都 and "0" shows the placeholder entry. An id outside 0 to 47
                            // throws and ends the rendering through the outer catch.
                            String prefectureId = kamonYuraiMap.get("prefectureId").toString();
                            yuraiTextView.setText("【家紋名】" + kamonYuraiMap.get("kamonName").toString() + "\n" +
                                    "【都道府県】" + prefectureStrings[Integer.parseInt(prefectureId)] + "\n\n" +
                                    kamonYuraiMap.get("comment").toString());
                            yuraiInfoTextView.setText(kamonYuraiMap.get("yuraiInfo").toString());

                            // A kamonId of 0 marks a story without a standard crest. Those rows
                            // load a .jpg named after the story's own id from a separate image
                            // host, while other rows use the standard crest .png.
                            try
                            {
                                // 家紋なし以外
                                if (Integer.parseInt(kamonYuraiMap.get("kamonId").toString()) != 0)
                                {
                                    kamonImageView.setImageUrl("https://" + getText(R.string.serverUrl) + "/images/kamon/" + kamonYuraiMap.get("kamonId").toString() + ".png");
                                }
                                else
                                {
                                    kamonImageView.setImageUrl("https://images.main-site.example/images/kamonYurai/" + kamonYuraiMap.get("id").toString() + ".jpg");
                                }
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }

                            // 家紋なし以外
                            if (Integer.parseInt(kamonYuraiMap.get("kamonId").toString()) != 0)
                            {
                                // Rows with a real crest open the crest detail screen, keyed by
                                // the crest name.
                                view.setOnClickListener(new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View v)
                                    {
                                        String kamonName = kamonYuraiMap.get("kamonName").toString();

                                        FragmentTransaction ft = getFragmentManager().beginTransaction();
                                        Bundle bundle = new Bundle();
                                        bundle.putString("kamonName", kamonName);
                                        Fragment fragment = new KamonDetailFragment();
                                        fragment.setArguments(bundle);
                                        ft.replace(R.id.fragment, fragment, "KamonDetailFragment");
                                        ft.addToBackStack(null);
                                        ft.commit();

                                    }
                                });
                            }
                            else
                            {
                                // Rows without a standard crest open the crest story list instead,
                                // and pass the crest name under the key "keyword" rather than
                                // "kamonName".
                                view.setOnClickListener(new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View v)
                                    {
                                        String kamonName = kamonYuraiMap.get("kamonName").toString();

                                        FragmentTransaction ft = getFragmentManager().beginTransaction();
                                        Bundle bundle = new Bundle();
                                        bundle.putString("keyword", kamonName);
                                        Fragment fragment = new KamonYuraiListFragment();
                                        fragment.setArguments(bundle);
                                        ft.replace(R.id.fragment, fragment, "KamonYuraiListFragment");
                                        ft.addToBackStack(null);
                                        ft.commit();

                                    }
                                });
                            }

                            bodyLinearLayout.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT));
                        }
                    }

                    // 記事がある場合は記事へのリンク、ない場合はニュースアプリのボタンを表示
                    if (searchResultList.containsKey("articleId") && searchResultList.get("articleId").toString().length() != 0)
                    {
                        // Exactly one of the two entry points ends up visible. With a non-empty
                        // articleId, the article link is shown and the generic button is hidden;
                        // otherwise the reverse.
                        TextView continueText = (TextView) getView().findViewById(R.id.continueText);
                        continueText.setVisibility(View.VISIBLE);
                        final String articleId = searchResultList.get("articleId").toString();
                        continueText.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                PackageManager pm = getActivity().getPackageManager();
                                try
                                {
                                    // アプリがインストールされているかチェックする
                                    String packageName = "net.mnk_news.mnkNews";
                                    pm.getApplicationInfo(packageName, 0);

                                    // インストール済みの場合、インテントを投げる.
                                    Intent intent = new Intent();
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                                    // Starts a named activity inside the other app directly.
                                    // articleId is parsed to an int only at tap time, so a
                                    // non-numeric id throws inside the click rather than during
                                    // rendering.
                                    intent.setClassName(packageName, "net.mnk_news.mnkNews.DetailActivity");
                                    intent.putExtra("articleId", Integer.parseInt(articleId));
                                    startActivity(intent);
                                }
                                catch (PackageManager.NameNotFoundException e)
                                {
                                    // インストールされていない場合、確認ダイアログを出す
                                    confirmMarketMnkNews();
                                }
                            }
                        });
                        getView().findViewById(R.id.mnkButton).setVisibility(View.GONE);
                    }
                    else
                    {
                        // Without an article, the button only launches the other app's launcher
                        // activity, and offers the store page when the app is missing.
                        ImageButton mnkButton = (ImageButton) getView().findViewById(R.id.mnkButton);
                        mnkButton.setVisibility(View.VISIBLE);
                        mnkButton.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                PackageManager pm = getActivity().getPackageManager();
                                try
                                {
                                    // アプリがインストールされているかチェックする
                                    String packageName = "net.mnk_news.mnkNews";
                                    pm.getApplicationInfo(packageName, 0);

                                    // インストール済みの場合、インテントを投げる.
                                    Intent intent = pm.getLaunchIntentForPackage(packageName);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                                    startActivity(intent);
                                }
                                catch (PackageManager.NameNotFoundException e)
                                {
                                    // インストールされていない場合、確認ダイアログを出す
                                    confirmMarketMnkNews();
                                }
                            }
                        });
                        getView().findViewById(R.id.continueText).setVisibility(View.GONE);
                    }
                    // The server can point to a related surname. Tapping the note opens a new
                    // SearchResultFragment for that surname on top of this one in the back stack.
                    if (searchResultList.containsKey("newChar") && searchResultList.get("newChar").toString().length() != 0)
                    {
                        TextView newCharText = (TextView) getView().findViewById(R.id.newCharText);
                        newCharText.setVisibility(View.VISIBLE);
                        newCharText.setText("こちらの名字情報もご参照ください\n" + searchResultList.get("newChar").toString());
                        final String newChar = searchResultList.get("newChar").toString();
                        newCharText.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                FragmentTransaction ft = getFragmentManager().beginTransaction();
                                Bundle bundle = new Bundle();
                                bundle.putString("myojiKanji", newChar);
                                Fragment fragment = new SearchResultFragment();
                                fragment.setArguments(bundle);
                                ft.replace(R.id.fragment, fragment, "SearchResultFragment");
                                ft.addToBackStack(null);
                                ft.commit();
                            }
                        });
                    }

                    // 名字さん伝言板
                    // 掲示板があるとき場合のみ表示する
                    if (searchResultList.get("snsThreadExist") != null && searchResultList.get("snsThreadExist").equals("1"))
                    {
                        // snsThreadExist is only put by parseJSON inside its MYOJIKANJI branch, so
                        // when it equals "1" the map also has "myojiKanji". The listener's
                        // get("myojiKanji").toString() therefore has a value to read.
                        Button snsButton = (Button) getView().findViewById(R.id.snsButton);
                        snsButton.setText(myojiKanji + "さん名字伝言板");
                        snsButton.setVisibility(View.VISIBLE);
                        snsButton.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                FragmentTransaction ft = getFragmentManager().beginTransaction();
                                Bundle bundle = new Bundle();
                                bundle.putString("myojiNamae", searchResultList.get("myojiKanji").toString());
                                Fragment fragment = new SnsThreadListFragment();
                                fragment.setArguments(bundle);
                                ft.replace(R.id.fragment, fragment, "SnsThreadListFragment");
                                ft.addToBackStack(null);
                                ft.commit();
                            }
                        });
                    }

                    // Mode 0 is MODE_PRIVATE. The preferences file named by the prefs_name
                    // resource is shared with the other login and counter code in this class.
                    SharedPreferences settings = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), 0);
                    SharedPreferences.Editor editor = settings.edit();

                    // Counts successful searches. The counter is read here and written back
                    // further down, together with the review timestamp edits.
                    int searchCount = settings.getInt("SEARCH_COUNT", 0);

                    searchCount = searchCount + 1;

                    long now = System.currentTimeMillis();// 現在の時間をunix時間(ミリ秒)で取得
                    // The first successful search only stores the current time. No review is
                    // requested until 14 days have passed from that moment.
                    if (settings.getLong("evalDialogTime", 0) == 0)
                    {
                        editor.putLong("evalDialogTime", now);
                        editor.commit();
                    }
                    else if (settings.getLong("evalDialogTime", 0) + 14 * 24 * 60 * 60 * 1000 < now)
                    {
                        // 14 days is 14*24*60*60*1000 = 1,209,600,000 ms, which still fits in an
                        // int before being added to the stored long. The review flow is requested
                        // only when that much time has passed and eval allows it.
                        if (eval)
                        {
                            // Uses the Play Core review API: requestReviewFlow first, then
                            // launchReviewFlow with the returned ReviewInfo. The API gives no
                            // result about whether a review was made, so both completions are
                            // ignored.
                            final ReviewManager manager = ReviewManagerFactory.create(getActivity());
                            Task<ReviewInfo> request = manager.requestReviewFlow();
                            request.addOnCompleteListener(task -> {
                                if (task.isSuccessful())
                                {
                                    // We got the ReviewInfo object
                                    ReviewInfo reviewInfo = task.getResult();
                                    Task<Void> flow = manager.launchReviewFlow(getActivity(), reviewInfo);
                                    flow.addOnCompleteListener(task2 -> {
                                        // The flow has finished. The API does not indicate whether the user
                                        // reviewed or not, or even whether the review dialog was shown. Thus, no
                                        // matter the result, we continue our app flow.
                                    });
                                }
                                else
                                {
                                    // There was some problem, continue regardless of the result.
                                }
                            });

                            // The timestamp is reset only when a review was requested, so the next
                            // request comes at least 14 days later. With eval false the old time
                            // is kept, and each later search checks the condition again.
                            editor.putLong("evalDialogTime", now);
                            editor.commit();
                        }

                    }

                    // The incremented counter is saved in the same editor. commit() writes
                    // synchronously on this thread.
                    editor.putInt("SEARCH_COUNT", searchCount);
                    editor.commit();


                    // Keeps one history row per surname. An existing entry gets its time updated,
                    // and a new surname is inserted, both in epoch seconds.
                    if (sqliteUserData.hasMyojiHistory(SearchResultFragment.this.myojiKanji))
                    {
                        sqliteUserData.updateMyojiHistory(SearchResultFragment.this.myojiKanji, System.currentTimeMillis() / 1000);
                    }
                    else
                    {
                        sqliteUserData.insertMyojiHistory(SearchResultFragment.this.myojiKanji, System.currentTimeMillis() / 1000);
                    }
                }
                else
                {
                    // The toast appears only when no response came at all (null). An empty body or
                    // "fail" falls back silently. Both cases show the searched surname with blank
                    // rank and count and the standard "no commentary" text.
                    if (searchResult == null)
                    {
                        Toast.makeText(getActivity(), "データが取得できませんでした。しばらくお待ちいただき、再度お試しください。", Toast.LENGTH_SHORT).show();
                    }
                    myojiKanji = SearchResultFragment.this.myojiKanji;
                    myojiKana = "";
                    rankStr = "";
                    countStr = "";
                    commentsStr = myojiKanji + "の解説はまだ登録されていません。情報をお持ちの方は「みんなの名字の由来」に投稿いただくか(※無料会員登録が必要です)、「名字の情報を送る」よりお寄せください。";
                    nickname = "";
                }

                TextView myojiKanjiText = (TextView) getView().findViewById(R.id.myojiKanjiText);
                myojiKanjiText.setText(myojiKanji);

                TextView myojiKanaText = (TextView) getView().findViewById(R.id.myojiKanaText);
                myojiKanaText.setText(myojiKana);

                TextView myojiRankText = (TextView) getView().findViewById(R.id.rankText);
                myojiRankText.setText(rankStr);
                TextView countText = (TextView) getView().findViewById(R.id.countText);
                countText.setText(countStr);

                TextView myojiCommentsText = (TextView) getView().findViewById(R.id.commentsText);
                myojiCommentsText.setText(commentsStr);

                TextView updatedText = (TextView) getView().findViewById(R.id.updatedText);
                updatedText.setText(nickname + updatedDateStr);

                // 都道府県別ランキング
                Button myojiPrefectureRankingButton = (Button) getView().findViewById(R.id.myojiPrefectureRankingButton);
                // The ranking button is enabled only when the server's flag parsed to exactly 1.
                // The failure branch leaves it at 0, so the button is disabled there.
                if (hasPrefectureRank == 1)
                {
                    myojiPrefectureRankingButton.setEnabled(true);
                }
                else
                {
                    myojiPrefectureRankingButton.setEnabled(false);
                }
                myojiPrefectureRankingButton.setText(myojiKanji + "さんの\n都道府県別ランキング");

                // 有名人一覧
                Button myojiCelebrityButton = (Button) getView().findViewById(R.id.myojiCelebrityButton);
                myojiCelebrityButton.setText(myojiKanji + "さん\n有名人一覧");

                // 戦国時代
                Button myojiSengokuButton = (Button) getView().findViewById(R.id.myojiSengokuButton);
                myojiSengokuButton.setText("戦国時代に\n" + myojiKanji + "さんの村を作ろう！");

                // 名字の専門ニュース
                Button familyTreeButton = (Button) getView().findViewById(R.id.familyTreeButton);
                familyTreeButton.setText("名字の専門ニュース");

                // 名字の座席
                Button myojiSeatButton = (Button) getView().findViewById(R.id.myojiSeatButton);
                myojiSeatButton.setText(myojiKanji + "さんの\n相性のいい座席を検索");

                // 名字の化学反応
                Button myojiChemistryButton = (Button) getView().findViewById(R.id.myojiChemistryButton);
                myojiChemistryButton.setText(myojiKanji + "さんの恋愛運は？");

                // 名字の運勢
                Button omikujiButton = (Button) getView().findViewById(R.id.omikujiButton);
                omikujiButton.setText(myojiKanji + "さんの\n今日の運勢は？");

                // プレミアム会員
                Button premiumButton = (Button) getView().findViewById(R.id.premiumButton);
                premiumButton.setText(myojiKanji + "さん\nプレミアム・Pro会員とは");

                // Embeds the surname's message-board page, which is loaded after the surname has
                // been URL-encoded. If encoding throws, the query value is empty.
                WebView snsWebView = (WebView) getView().findViewById(R.id.snsWebView);

                String encodedMyojiKanji = "";

                try
                {
                    encodedMyojiKanji = URLEncoder.encode(myojiKanji, "UTF-8");
                }
                catch (UnsupportedEncodingException e)
                {
                    e.printStackTrace();
                }

                WebSettings webSettings = snsWebView.getSettings();
                // JavaScript and script-opened windows are enabled for this page. The empty
                // WebChromeClient makes the WebView use the default chrome handling.
                webSettings.setJavaScriptEnabled(true);
                webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
                webSettings.setLoadWithOverviewMode(true);

                snsWebView.setWebChromeClient(new WebChromeClient()
                {
                });

                snsWebView.loadUrl("https://" + getText(R.string.serverUrl) + "/mapp/searchResultSns.htm?myojiKanji=" + encodedMyojiKanji);

                // The posted-origins container is cleared before every rendering, so rows from an
                // earlier start are not kept.
                LinearLayout startLinearLayout = (LinearLayout) getView().findViewById(R.id.yuraiListLinearLayout);
                startLinearLayout.removeAllViews();

                // The same sentinel rules as the result JSON apply: null, empty or "fail" all lead
                // to the single "no posts yet" row.
                if (yuraiStr != null && yuraiStr.length() != 0 && !yuraiStr.equals("fail"))
                {
                    final List<Map<String, Object>> yuraiList = parseYuraiJSON(yuraiStr);
                    for (ListIterator li = yuraiList.listIterator(); li.hasNext(); )
                    {
                        final int position = li.nextIndex();
                        View view = inflater.inflate(R.layout.yurai_list_list, null);
                        TextView yuraiTextView = (TextView) view.findViewById(R.id.yuraiTextView);
                        TextView yuraiInfoTextView = (TextView) view.findViewById(R.id.yuraiInfoTextView);

                        UrlImageView urlImageView = (UrlImageView) view.findViewById(R.id.imageView);

                        // The map read here comes from parseYuraiJSON. Every key used below is
                        // always present in its maps, because that parser puts them all before
                        // adding a map.
                        final Map<String, Object> namaeYuraiList = (Map<String, Object>) li.next();
                        yuraiTextView.setText(namaeYuraiList.get("yurai").toString());
                        yuraiInfoTextView.setText(namaeYuraiList.get("yuraiInfo").toString());

                        // An empty imageName leaves the image view as the layout defines it. A
                        // non-empty one is appended to the image base path and made visible.
                        String imageName = namaeYuraiList.get("imageName").toString();
                        if (imageName.length() != 0)
                        {
                            String fileName = "https://main-site.example/images/yurai/" + imageName;

                            urlImageView.setVisibility(View.VISIBLE);
                            urlImageView.setImageUrl(fileName);
                        }

                        // The tap reads the row's map again by its captured position from the
                        // parsed list.
                        view.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                Map<String, Object> list = yuraiList.get(position);
                                // Only a post the server marks as the user's own ("1") offers
                                // deletion. Every other post opens the full posted-origins list.
                                if (list.get("isOwn").toString().equals("1"))
                                {
                                    // selectId holds the id for doYuraiDelete, which reads the
                                    // field instead of taking a parameter. It must therefore be
                                    // set before the dialog is shown.
                                    selectId = list.get("id").toString();
                                    DialogInterface.OnClickListener listener = new CommentDeleteListener();
                                    new AlertDialog.Builder(getActivity()).setTitle("投稿削除").setMessage("みんなの名字の由来に投稿した内容を削除します。よろしいですか？").setPositiveButton("削除する", listener).setNegativeButton("キャンセル", null).show();
                                }
                                else
                                {
                                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                                    Fragment fragment = new YuraiListFragment();
                                    ft.replace(R.id.fragment, fragment, "YuraiListFragment");
                                    ft.addToBackStack(null);
                                    ft.commit();
                                }
                            }
                        });

                        startLinearLayout.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT));
                    }
                    // When the request succeeded but the list came back empty, one placeholder row
                    // is shown.
                    if (yuraiList.size() == 0)
                    {
                        View view = inflater.inflate(R.layout.yurai_list_list, null);
                        TextView yuraiTextView = (TextView) view.findViewById(R.id.yuraiTextView);
                        yuraiTextView.setText("まだみんなの名字の由来が登録されていません。");
                        startLinearLayout.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT));
                    }
                }
                else
                {
                    // When the fetch failed, the same placeholder row is shown.
                    View view = inflater.inflate(R.layout.yurai_list_list, null);
                    TextView yuraiTextView = (TextView) view.findViewById(R.id.yuraiTextView);
                    yuraiTextView.setText("まだみんなの名字の由来が登録されていません。");
                    startLinearLayout.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT));
                }

            }
            catch (Exception e)
            {
                // Catches anything thrown while rendering, such as a parse of a non-numeric value
                // or getView() returning null once the view is gone. Rendering simply stops at
                // that point.
                e.printStackTrace();
            }
        }
    };

    /**
     * 名字県別ランキング。
     */
    View.OnClickListener myojiPrefectureRankingButtonListener = new View.OnClickListener()
    {
        // Opens the prefecture ranking for the searched surname, adding the transaction to the
        // back stack.
        @Override
        public void onClick(View v)
        {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            Bundle bundle = new Bundle();
            bundle.putString("myojiKanji", myojiKanji);
            Fragment fragment = new MyojiPrefectureRankingFragment();
            fragment.setArguments(bundle);
            ft.replace(R.id.fragment, fragment, "MyojiPrefectureRankingFragment");
            ft.addToBackStack(null);
            ft.commit();
        }
    };

    /**
     * 有名人一覧。
     */
    View.OnClickListener myojiCelebrityButtonListener = new View.OnClickListener()
    {
        // Opens the list of famous people with the searched surname, adding it to the back stack.
        @Override
        public void onClick(View v)
        {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            Bundle bundle = new Bundle();
            bundle.putString("myojiKanji", myojiKanji);
            Fragment fragment = new MyojiCelebrityFragment();
            fragment.setArguments(bundle);
            ft.replace(R.id.fragment, fragment, "MyojiCelebrityFragment");
            ft.addToBackStack(null);
            ft.commit();
        }
    };

    /**
     * 戦国時代。
     */
    View.OnClickListener myojiSengokuButtonListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            PackageManager pm = getActivity().getPackageManager();
            try
            {
                // アプリがインストールされているかチェックする
                String packageName = "net.obdefen.myojiSengoku";
                pm.getApplicationInfo(packageName, 0);

                // インストール済みの場合、インテントを投げる.
                Intent intent = pm.getLaunchIntentForPackage(packageName);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                startActivity(intent);

            }
            catch (PackageManager.NameNotFoundException e)
            {
                // インストールされていない場合、確認ダイアログを出す
                confirmMarketMyojiSengoku();
            }
        }
    };

    /**
     * 戦国時代。
     */
    View.OnClickListener myojiSengoku2ButtonListener = new View.OnClickListener()
    {
        // This listener is attached to myojiSengokuButton. It checks for the package named here,
        // and when the package is missing it shows the dialog from confirmMarketMyojiSengoku3.
        @Override
        public void onClick(View v)
        {
            PackageManager pm = getActivity().getPackageManager();
            try
            {
                // アプリがインストールされているかチェックする
                String packageName = "net.obdefen.myojiSengoku3";
                pm.getApplicationInfo(packageName, 0);

                // インストール済みの場合、インテントを投げる.
                Intent intent = pm.getLaunchIntentForPackage(packageName);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                startActivity(intent);

            }
            catch (PackageManager.NameNotFoundException e)
            {
                // インストールされていない場合、確認ダイアログを出す
                confirmMarketMyojiSengoku3();
            }
        }
    };

    /**
     * 幕末。
     */
    View.OnClickListener myojiBakumatsuButtonListener = new View.OnClickListener()
    {
        // Launches the other app by package name when installed, and otherwise shows the store
        // dialog from confirmMarketMyojiBakumatsu.
        @Override
        public void onClick(View v)
        {
            PackageManager pm = getActivity().getPackageManager();
            try
            {
                // アプリがインストールされているかチェックする
                String packageName = "net.obdefen.myojiBakumatsu";
                pm.getApplicationInfo(packageName, 0);

                // インストール済みの場合、インテントを投げる.
                Intent intent = pm.getLaunchIntentForPackage(packageName);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                startActivity(intent);

            }
            catch (PackageManager.NameNotFoundException e)
            {
                // インストールされていない場合、確認ダイアログを出す
                confirmMarketMyojiBakumatsu();
            }
        }
    };

    /**
     * 名字と世界。
     */
    View.OnClickListener myojiWorldButtonListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            PackageManager pm = getActivity().getPackageManager();
            try
            {
                // アプリがインストールされているかチェックする
                String packageName = "net.obdefen.myojiWorld";
                pm.getApplicationInfo(packageName, 0);

                // インストール済みの場合、インテントを投げる.
                Intent intent = pm.getLaunchIntentForPackage(packageName);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                startActivity(intent);

            }
            catch (PackageManager.NameNotFoundException e)
            {
                // インストールされていない場合、確認ダイアログを出す
                confirmMarketMyojiWorld();
            }
        }
    };

    /**
     * 名字の開運。
     */
    View.OnClickListener myojiGoodLuckButtonListener = new View.OnClickListener()
    {
        // Launches the other app by package name when installed, and otherwise shows the store
        // dialog from confirmMarketMyojiGoodLuck.
        @Override
        public void onClick(View v)
        {
            PackageManager pm = getActivity().getPackageManager();
            try
            {
                // アプリがインストールされているかチェックする
                String packageName = "net.obdefen.myojiGoodLuck";
                pm.getApplicationInfo(packageName, 0);

                // インストール済みの場合、インテントを投げる.
                Intent intent = pm.getLaunchIntentForPackage(packageName);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                startActivity(intent);

            }
            catch (PackageManager.NameNotFoundException e)
            {
                // インストールされていない場合、確認ダイアログを出す
                confirmMarketMyojiGoodLuck();
            }
        }
    };

    /**
     * 名字の専門ニュース。
     */
    View.OnClickListener familyTreeButtonListener = new View.OnClickListener()
    {
        // Attached to familyTreeButton, whose label the handler sets to the news text. It launches
        // the same news app package as the article link in the handler.
        @Override
        public void onClick(View v)
        {
            PackageManager pm = getActivity().getPackageManager();
            try
            {
                // アプリがインストールされているかチェックする
                String packageName = "net.mnk_news.mnkNews";
                pm.getApplicationInfo(packageName, 0);

                // インストール済みの場合、インテントを投げる.
                Intent intent = pm.getLaunchIntentForPackage(packageName);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                startActivity(intent);
            }
            catch (PackageManager.NameNotFoundException e)
            {
                // インストールされていない場合、確認ダイアログを出す
                confirmMarketMnkNews();
            }
        }
    };

    /**
     * 名字の座席。
     */
    View.OnClickListener myojiSeatButtonListener = new View.OnClickListener()
    {
        // Launches the other app by package name when installed, and otherwise shows the store
        // dialog from confirmMarketMyojiSeat.
        @Override
        public void onClick(View v)
        {
            PackageManager pm = getActivity().getPackageManager();
            try
            {
                // アプリがインストールされているかチェックする
                String packageName = "net.obdefen.myojiSeat";
                pm.getApplicationInfo(packageName, 0);

                // インストール済みの場合、インテントを投げる.
                Intent intent = pm.getLaunchIntentForPackage(packageName);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                startActivity(intent);
            }
            catch (PackageManager.NameNotFoundException e)
            {
                // インストールされていない場合、確認ダイアログを出す
                confirmMarketMyojiSeat();
            }
        }
    };

    // 「情報求む」登録確認ダイアログのリスナー
    public class WantedListener implements DialogInterface.OnClickListener
    {
        /**
         * Handles the confirmation from wantedButtonListener. On "yes" it calls doWanted on the
         * thread that delivered the click and then reports the outcome in a dialog. On "cancel"
         * nothing happens.
         */
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            switch (which)
            {
                case DialogInterface.BUTTON_POSITIVE:
                    // Yesボタンを選択した場合の処理
                    // 認証ダイアログを表示

                    ProgressDialog progressDialog = ProgressDialog.show(getActivity(), "",
                            "ログインしています。しばらくお待ちください。", true);
                    progressDialog.show();

                    SharedPreferences settings = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), 0);
                    // The credentials come from the shared preferences and default to empty
                    // strings. The button listener has already required both to be non-empty
                    // before showing this dialog.
                    String email = settings.getString(getText(R.string.email).toString(), "");
                    String hashedPassword = settings.getString(getText(R.string.hashedPassword).toString(), "");
                    String result = doWanted(myojiKanji, email, hashedPassword);
                    progressDialog.dismiss();

                    // Only the exact body "success" counts as registered. null, an error page or
                    // any other text shows the retry message.
                    if (result != null && result.equals("success"))
                    {
                        new AlertDialog.Builder(getActivity())
                                .setTitle("")
                                .setMessage(
                                        "「情報求む」に登録しました。")
                                .setPositiveButton("OK", null).show();
                    }
                    else
                    {
                        new AlertDialog.Builder(getActivity())
                                .setTitle("")
                                .setMessage(
                                        "「情報求む」に登録できませんでした。再度お試しください。")
                                .setPositiveButton("OK", null).show();
                    }
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    // nothing to do
                    break;
            }
        }
    }

    // 未ログイン時ダイアログのリスナー
    public class NoLoginListener implements DialogInterface.OnClickListener
    {
        /**
         * One listener serves two login-required dialogs. The positive button opens the login or
         * preferences screen and the neutral button opens the registration choice, both on the
         * back stack. The negative button does nothing.
         */
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            FragmentTransaction ft = null;
            switch (which)
            {
                case DialogInterface.BUTTON_POSITIVE:
                    // Yesボタンを選択した場合の処理
                    // 設定画面へ

                    ft = getFragmentManager().beginTransaction();
                    Fragment preferenceFragment = new PreferenceFragment();
                    ft.replace(R.id.fragment, preferenceFragment, "PreferenceFragment");

                    ft.addToBackStack(null);
                    ft.commit();
                    break;
                case DialogInterface.BUTTON_NEUTRAL:
                    ft = getFragmentManager().beginTransaction();

                    Fragment userRegistSelectFragment = new UserRegistSelectFragment();
                    ft.replace(R.id.fragment, userRegistSelectFragment, "UserRegistSelectFragment");

                    ft.addToBackStack(null);
                    ft.commit();
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    // nothing to do
                    break;
            }
        }
    }

    // アプリ評価ダイアログのリスナー
    public class EvalListener implements DialogInterface.OnClickListener
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            if (which == DialogInterface.BUTTON_POSITIVE)
            {
                // ストアの評価ページへ
                Uri uri = Uri.parse("market://details?id=net.obdefen.myojiAndroid");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        }
    }


    /**
     * 検索を行います。
     *
     * @param myojiKanji 名字漢字
     * @return 帰ってきたJSON
     */
    public String doGet(String myojiKanji)
    {
        // Returns the raw JSON body, or null on any failure. A status other than 200 is turned
        // into an exception, so it follows the same null path.
        String body = null;
        String url = "https://" + getText(R.string.serverUrl) + "/mapp/searchResultJSON.htm?";
        HttpClient httpClient = null;
        try
        {
            // クエリー文字列を付けて文字列を作成します。
            String queryString;
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("myojiKanji", myojiKanji));
            params.add(new BasicNameValuePair("kamonYuraiImageContain", "true"));
            params.add(new BasicNameValuePair("searchOldChar", "true"));
            // Builds the query from three pairs, URL-encoding each value as UTF-8. The two fixed
            // "true" flags are sent with every search.
            queryString = URLEncodedUtils.format(params, "UTF-8");

            // クエリ文字列付きのURLにGETでアクセスするためのHttpGetオブジェクトを
            // 生成します。
            HttpGet request = new HttpGet(url + queryString);
            // Every request from this class carries the same ClientName header value.
            request.setHeader("ClientName", "myojiAndroid");

            // パラメータを設定します。
            HttpParams httpParams = new BasicHttpParams();
            // Connecting may take up to 10 s and a read may stall for up to 20 s, so a slow server
            // can keep the spinner up for about 30 s on this call before doGetYurai even starts.
            HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
            HttpConnectionParams.setSoTimeout(httpParams, 20000);

            // クライアントを生成します。
            httpClient = new DefaultHttpClient(httpParams);

            // 生成したHttpGetオブジェクトを引数にHTTPリクエストを
            // 発行します。その戻り値がHttpResponseオブジェクトです。
            HttpResponse response = httpClient.execute(request);

            // HTTPレスポンスコードが200の場合のみ処理します。
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
            {
                // 文字コード指定しないと、デフォルトではISO-8859-1になります。
                body = EntityUtils.toString(response.getEntity(), "UTF-8");
            }
            else
            {
                // エラー処理。
                throw new Exception("");
            }
        }
        catch (Exception e)
        {
        }
        finally
        {
            // The null check covers failures that happen before the client is created. The
            // connection manager is shut down in both the success and the failure case.
            if (httpClient != null)
            {
                httpClient.getConnectionManager().shutdown();
            }
        }
        return body;
    }

    /**
     * JSONを解析します。
     *
     * @param jsonResult
     * @return マップ
     */
    public Map<String, Object> parseJSON(String jsonResult)
    {
        // Turns the search JSON into a flat map of strings plus two lists of maps. The server's
        // upper-case keys become the camel-case keys read by the handler.
        Map<String, Object> returnMap = new HashMap<String, Object>();
        JSONObject json = null;
        try
        {
            // JSONを解析します。
            json = new JSONObject(jsonResult);

            // The record fields are read only when MYOJIKANJI exists. Every get below throws
            // JSONException if its key is missing, and the catch then returns whatever was put so
            // far, which the handler treats key by key.
            if (json.has("MYOJIKANJI"))
            {
                returnMap.put("comments", json.get("COMMENTS").toString());
                returnMap.put("myojiId", json.get("MYOJIID").toString());
                returnMap.put("count", json.get("COUNT").toString());
                returnMap.put("rank", json.get("RANK").toString());
                returnMap.put("myojiKanji", json.get("MYOJIKANJI").toString());
                returnMap.put("myojiKana", json.get("MYOJIKANA").toString());
                returnMap.put("updatedDate", json.get("UPDATEDDATE").toString());
                returnMap.put("nickname", json.get("nickname").toString());
                returnMap.put("hasPrefectureRank", json.get("HAS_PREFECTURE_RANK").toString());

                // 名字さん伝言板
                returnMap.put("snsThreadExist", json.get("snsThreadExist").toString());

                JSONArray kamonYuraiList = json.getJSONArray("kamonYuraiList");
                List<Map<String, Object>> list = new ArrayList<>();
                // One map per posted crest story, with a fixed set of keys. The handler reads
                // every one of them for each row.
                for (int j = 0; j < kamonYuraiList.length(); j++)
                {
                    Map<String, Object> yuraiMap = new HashMap<String, Object>();
                    yuraiMap.put("id", kamonYuraiList.getJSONObject(j).getString("id"));
                    yuraiMap.put("kamonId", kamonYuraiList.getJSONObject(j).getString("kamonId"));
                    yuraiMap.put("kamonName", kamonYuraiList.getJSONObject(j).getString("kamonName"));
                    yuraiMap.put("prefectureId", kamonYuraiList.getJSONObject(j).getString("prefectureId"));
                    // Turns the server's <br/> tags into newlines for the TextView.
                    yuraiMap.put("comment", kamonYuraiList.getJSONObject(j).getString("comment").replace("<br/>", "\n"));

                    // createdDate is epoch milliseconds sent as a string. The result reads like
                    // "【投稿日】2020/01/02 03:04:05【投稿者】name さん", formatted in the device time zone.
                    Date date = new Date(Long.parseLong(kamonYuraiList.getJSONObject(j).getString("createdDate")));
                    yuraiMap.put("yuraiInfo", "【投稿日】" + new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(date) + "【投稿者】" + kamonYuraiList.getJSONObject(j).getString("nickname") + "さん");

                    list.add(yuraiMap);
                }

                returnMap.put("kamonYuraiList", list);

                // 著名人の家紋の取得
                JSONArray kamonFamousList = json.getJSONArray("kamonFamousList");
                // The variable is reused for a fresh list, so the crest story list already stored
                // in the map is left as it was.
                list = new ArrayList<>();
                for (int j = 0; j < kamonFamousList.length(); j++)
                {
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("kamonId", kamonFamousList.getJSONObject(j).getString("KAMONID"));
                    map.put("kamonName", kamonFamousList.getJSONObject(j).getString("KAMONNAME"));

                    list.add(map);
                }
                returnMap.put("kamonFamousList", list);
                // articleId is optional, and its absence makes the handler show the generic news
                // button instead.
                if (json.has("articleId"))
                {
                    returnMap.put("articleId", json.get("articleId").toString());
                }
            }
            // newChar is checked outside the record branch. A response with only newChar gives a
            // map with that single key, so the screen shows the fallback texts plus the
            // related-surname link.
            if (json.has("newChar"))
            {
                returnMap.put("newChar", json.get("newChar").toString());
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return returnMap;
    }

    /**
     * 名字の由来を取得します。
     *
     * @param myojiKanji 名字漢字
     * @return 帰ってきたJSON
     */
    public String doGetYurai(String myojiKanji)
    {
        // Works like doGet, but for the posted-origins list. It also sends the stored email and
        // hashedPassword as query values, which are empty strings when nobody is logged in.
        String body = null;
        String url = "https://" + getText(R.string.serverUrl) + "/mapp/yuraiJSON.htm?";
        HttpClient httpClient = null;
        try
        {
            // クエリー文字列を付けて文字列を作成します。
            String queryString;
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("myojiKanji", myojiKanji));
            SharedPreferences settings = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), 0);
            params.add(new BasicNameValuePair("email", settings.getString(getText(R.string.email).toString(), "")));
            params.add(new BasicNameValuePair("hashedPassword", settings.getString(getText(R.string.hashedPassword).toString(), "")));

            queryString = URLEncodedUtils.format(params, "UTF-8");

            // クエリ文字列付きのURLにGETでアクセスするためのHttpGetオブジェクトを
            // 生成します。
            HttpGet request = new HttpGet(url + queryString);
            request.setHeader("ClientName", "myojiAndroid");

            // パラメータを設定します。
            HttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
            HttpConnectionParams.setSoTimeout(httpParams, 20000);

            // クライアントを生成します。
            httpClient = new DefaultHttpClient(httpParams);

            // 生成したHttpGetオブジェクトを引数にHTTPリクエストを
            // 発行します。その戻り値がHttpResponseオブジェクトです。
            HttpResponse response = httpClient.execute(request);

            // HTTPレスポンスコードが200の場合のみ処理します。
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
            {
                // 文字コード指定しないと、デフォルトではISO-8859-1になります。
                body = EntityUtils.toString(response.getEntity(), "UTF-8");
            }
            else
            {
                // エラー処理。
                throw new Exception("");
            }
        }
        catch (Exception e)
        {
            // Failures are printed and the method returns null, which the handler shows as the "no
            // posts yet" row.
            e.printStackTrace();
        }
        finally
        {
            if (httpClient != null)
            {
                httpClient.getConnectionManager().shutdown();
            }
        }
        return body;

    }

    /**
     * JSONを解析します。
     *
     * @param jsonResult
     * @return マップ
     */
    public List<Map<String, Object>> parseYuraiJSON(String jsonResult)
    {
        // Builds one map per entry of the "list" array. A JSONException returns the entries parsed
        // so far. A createdDate that is not a number throws NumberFormatException, which this
        // catch does not cover, so it reaches the caller.
        List<Map<String, Object>> returnList = new ArrayList<>();
        JSONObject json = null;
        try
        {
            // JSONを解析します。
            json = new JSONObject(jsonResult);

            JSONArray namaeYuraiListJSON = json.getJSONArray("list");
            for (int i = 0; i < namaeYuraiListJSON.length(); i++)
            {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("id", namaeYuraiListJSON.getJSONObject(i).getString("id"));
                map.put("yurai", namaeYuraiListJSON.getJSONObject(i).getString("yurai").replace("<br/>", "\n"));

                Date date = new Date(Long.parseLong(namaeYuraiListJSON.getJSONObject(i).getString("createdDate")));
                map.put("yuraiInfo", "【投稿日】" + new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(date) + "【投稿者】" + namaeYuraiListJSON.getJSONObject(i).getString("nickname") + "さん");
                // isOwn is kept as the server's string. The handler compares it with "1" to decide
                // between the delete dialog and opening the full list.
                map.put("isOwn", namaeYuraiListJSON.getJSONObject(i).getString("isOwn"));
                map.put("imageName", namaeYuraiListJSON.getJSONObject(i).getString("imageName"));
                returnList.add(map);
            }
        }
        catch (JSONException e)
        {
            // エラー処理。
        }
        return returnList;

    }

    // みんなの名字の由来削除時の処理クラス
    public class CommentDeleteListener implements DialogInterface.OnClickListener
{
    /**
     * On "delete", this calls doYuraiDelete, which uses the selectId set by the row tap. On
     * success, the OK button reloads the screen. On any other response a retry notice is shown.
     */
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        switch (which)
        {
            case DialogInterface.BUTTON_POSITIVE:
                // Yesボタンを選択したときの処理
                String result = doYuraiDelete();

                if (result != null && result.equals("success"))
                {
                    new AlertDialog.Builder(getActivity()).setTitle("削除完了").setMessage("削除完了しました。")
                            .setNeutralButton("OK", new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    // Puts a fresh SearchResultFragment for the same surname on
                                    // the back stack, so the lists are fetched again without the
                                    // deleted post. Back returns to the earlier copy.
                                    FragmentTransaction ft = getFragmentManager().beginTransaction();

                                    Bundle bundle = new Bundle();
                                    bundle.putString("myojiKanji", myojiKanji);
                                    Fragment fragment = new SearchResultFragment();
                                    fragment.setArguments(bundle);
                                    ft.replace(R.id.fragment, fragment, "SearchResultFragment");
                                    ft.addToBackStack(null);

                                    ft.commit();
                                }

                            }).show();
                }
                else
                {
                    new AlertDialog.Builder(getActivity()).setTitle("お知らせ").setMessage("削除できませんでした。再度お試しください。")
                            .setNeutralButton("OK", null).show();

                }
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                // Noボタンを選択したときの処理
                // 今回は何も行わない
                break;
        }

    }
}

    /**
     * みんなの名字の由来を削除します。
     *
     * @return 帰ってきたJSON
     */
    public String doYuraiDelete()
    {
        // Sends the delete request through NetworkUtil with the stored credentials and the
        // selected id, and returns whatever getData() holds afterwards. Any exception returns
        // null.
        String body = null;
        String url = "https://" + getText(R.string.serverUrl) + "/mapp/yuraiDelete.htm?";
        NetworkUtil nu = null;

        try
        {
            // クエリー文字列を付けて文字列を作成します。
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            // selectId starts as "0" and is set by the row tap just before the confirmation
            // dialog, so the id sent is always the last post tapped.
            params.add(new BasicNameValuePair("id", selectId));
            SharedPreferences settings = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), 0);
            params.add(new BasicNameValuePair("email", settings.getString(getText(R.string.email).toString(), "")));
            params.add(new BasicNameValuePair("hashedPassword", settings.getString(getText(R.string.hashedPassword).toString(), "")));

            nu = new NetworkUtil();

            nu.doGetHttp(url, params);

            body = nu.getData();
        }
        catch (Exception e)
        {
            return null;
        }
        return body;
    }

    /**
     * 情報求むを登録します。
     *
     * @return 帰ってきたJSON
     */
    public String doWanted(String myojiKanji, String email, String hashedPassword)
    {
        String body = null;
        // The scheme prefix comes from the https string resource, not from a literal as in the
        // other request methods, so both resources together form the base URL.
        String url = getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/mapp/wanted.htm?";
        NetworkUtil nu = null;

        try
        {
            // クエリー文字列を付けて文字列を作成します。
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("myojiKanji", myojiKanji));
            params.add(new BasicNameValuePair("email", email));
            params.add(new BasicNameValuePair("hashedPassword", hashedPassword));

            nu = new NetworkUtil();

            // Sends the surname and the credentials through NetworkUtil. The caller compares the
            // body returned here with "success".
            nu.doGetHttp(url, params);

            body = nu.getData();
        }
        catch (Exception e)
        {
            return null;
        }
        return body;
    }

    /**
     * おみくじ。
     */
    View.OnClickListener omikujiButtonListener = new View.OnClickListener()
    {
        // Starts a named activity inside the other app and passes the searched surname along with
        // a "sex" extra set to "0". It offers the store page through confirmMarket when the app is
        // missing.
        @Override
        public void onClick(View v)
        {
            PackageManager pm = getActivity().getPackageManager();
            try
            {
                // アプリがインストールされているかチェックする
                String packageName = "net.obdefen.myojiOmikuji";
                pm.getApplicationInfo(packageName, 0);

                // インストール済みの場合、インテントを投げる.
                Intent intent = new Intent();
                intent.setClassName(packageName, "net.obdefen.myojiOmikuji.LotteryActivity");
                intent.putExtra("myojiKanji", myojiKanji);
                intent.putExtra("sex", "0");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                startActivity(intent);

            }
            catch (PackageManager.NameNotFoundException e)
            {
                // インストールされていない場合、確認ダイアログを出す
                confirmMarket();
            }
        }
    };

    /**
     * 今日の運勢。
     */
    View.OnClickListener todaysFortuneButtonListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            PackageManager pm = getActivity().getPackageManager();
            try
            {
                // アプリがインストールされているかチェックする
                String packageName = "net.obdefen.myojiOmikuji";
                pm.getApplicationInfo(packageName, 0);

                // インストール済みの場合、インテントを投げる.
                Intent intent = new Intent();
                intent.setClassName(packageName, "net.obdefen.myojiOmikuji.TodaysFortuneActivity");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                startActivity(intent);

            }
            catch (PackageManager.NameNotFoundException e)
            {
                // インストールされていない場合、確認ダイアログを出す
                confirmMarket();
            }
        }
    };

    /**
     * 名字の化学反応。
     */
    View.OnClickListener myojiChemistryButtonListener = new View.OnClickListener()
{
    // Launches the other app by package name when installed, and otherwise shows the store dialog
    // from confirmMarketMyojiChemistry.
    @Override
    public void onClick(View v)
    {
        PackageManager pm = getActivity().getPackageManager();
        try
        {
            // アプリがインストールされているかチェックする
            String packageName = "net.obdefen.myojiChemistry";
            pm.getApplicationInfo(packageName, 0);

            // インストール済みの場合、インテントを投げる.
            Intent intent = pm.getLaunchIntentForPackage(packageName);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            startActivity(intent);

        }
        catch (PackageManager.NameNotFoundException e)
        {
            // インストールされていない場合、確認ダイアログを出す
            confirmMarketMyojiChemistry();
        }
    }
};

    /**
     * プレミアム会員への参加。
     */
    View.OnClickListener premiumButtonListener = new View.OnClickListener()
    {
        // Opens the premium membership screen on the back stack. No surname is passed to it.
        @Override
        public void onClick(View v)
        {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            Fragment preferenceFragment = new JoinPremiumFragment();
            ft.replace(R.id.fragment, preferenceFragment, "JoinPremiumFragment");
            ft.addToBackStack(null);
            ft.commit();
        }
    };

    /**
     * プレミアム会員の案内。
     */
    View.OnClickListener alreadyPremiumButtonListener = new View.OnClickListener()
    {
        // Opens the help screen at the entry named "faq6-6", passed in the arguments under the key
        // "name".
        @Override
        public void onClick(View v)
        {

            FragmentTransaction ft = getFragmentManager().beginTransaction();

            Fragment fragment = new HowToUseFragment();
            Bundle bundle = new Bundle();
            bundle.putString("name", "faq6-6");
            fragment.setArguments(bundle);
            ft.replace(R.id.fragment, fragment, "HowToUseFragment");
            ft.addToBackStack(null);

            ft.commit();
        }
    };

    /**
     * 名前の由来アプリ。
     */
    View.OnClickListener namaeAndroidButtonListener = new View.OnClickListener()
    {
        // Launches the other app by package name when installed, and otherwise shows the store
        // dialog from confirmMarketNamaeAndroid.
        @Override
        public void onClick(View v)
        {
            PackageManager pm = getActivity().getPackageManager();
            try
            {
                // アプリがインストールされているかチェックする
                String packageName = "net.namae_yurai.namaeAndroid";
                pm.getApplicationInfo(packageName, 0);

                // インストール済みの場合、インテントを投げる.
                Intent intent = pm.getLaunchIntentForPackage(packageName);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                startActivity(intent);

            }
            catch (PackageManager.NameNotFoundException e)
            {
                // インストールされていない場合、確認ダイアログを出す
                confirmMarketNamaeAndroid();
            }
        }
    };

    /**
     * Shows a yes/no dialog for a missing app. "Yes" opens the app's store listing through a
     * market: URI and "no" only dismisses. The other confirmMarket methods below follow the same
     * pattern with their own strings and target.
     */
    private void confirmMarket()
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        alertDialogBuilder.setTitle(R.string.myoji_omikuji_not_installed);

        alertDialogBuilder.setMessage(R.string.myoji_omikuji_confirm_goto_market);

        alertDialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                Uri uri = Uri.parse("market://details?id=net.obdefen.myojiOmikuji");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

        alertDialogBuilder.setNegativeButton(R.string.no, null);

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Store dialog shown when the good-luck app is missing. "Yes" opens its market: listing.
     */
    private void confirmMarketMyojiGoodLuck()
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        alertDialogBuilder.setTitle(R.string.myoji_good_luck_not_installed);

        alertDialogBuilder.setMessage(R.string.myoji_good_luck_confirm_goto_market);

        alertDialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                Uri uri = Uri.parse("market://details?id=net.obdefen.myojiGoodLuck");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

        alertDialogBuilder.setNegativeButton(R.string.no, null);

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Store dialog shown when the seat app is missing. "Yes" opens its market: listing.
     */
    private void confirmMarketMyojiSeat()
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        alertDialogBuilder.setTitle(R.string.myoji_seat_not_installed);

        alertDialogBuilder.setMessage(R.string.myoji_seat_confirm_goto_market);

        alertDialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                Uri uri = Uri.parse("market://details?id=net.obdefen.myojiSeat");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

        alertDialogBuilder.setNegativeButton(R.string.no, null);

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Store dialog shown when the chemistry app is missing. "Yes" opens its market: listing.
     */
    private void confirmMarketMyojiChemistry()
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        alertDialogBuilder.setTitle(R.string.myoji_chemistry_not_installed);

        alertDialogBuilder.setMessage(R.string.myoji_chemistry_confirm_goto_market);

        alertDialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                Uri uri = Uri.parse("market://details?id=net.obdefen.myojiChemistry");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

        alertDialogBuilder.setNegativeButton(R.string.no, null);

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Store dialog shown when the name-origin app is missing. "Yes" opens its market: listing.
     */
    private void confirmMarketNamaeAndroid()
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        alertDialogBuilder.setTitle(R.string.namae_android_not_installed);

        alertDialogBuilder.setMessage(R.string.namae_android_confirm_goto_market);

        alertDialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                Uri uri = Uri.parse("market://details?id=net.namae_yurai.namaeAndroid");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

        alertDialogBuilder.setNegativeButton(R.string.no, null);

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    private void confirmMarketMyojiMarriage()
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        alertDialogBuilder.setTitle(R.string.myoji_marriage_not_installed);

        alertDialogBuilder.setMessage(R.string.myoji_marriage_confirm_goto_market);

        alertDialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                Uri uri = Uri.parse("market://details?id=net.obdefen.myojiMarriage");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

        alertDialogBuilder.setNegativeButton(R.string.no, null);

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    private void confirmMarketMyojiSengoku()
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        alertDialogBuilder.setTitle(R.string.myoji_sengoku_not_installed);

        alertDialogBuilder.setMessage(R.string.myoji_sengoku_confirm_goto_market);

        alertDialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                Uri uri = Uri.parse("https://www.publisher.example/landingpage/Sengoku1/");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

        alertDialogBuilder.setNegativeButton(R.string.no, null);

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    private void confirmMarketMyojiSengoku2()
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        alertDialogBuilder.setTitle(R.string.myoji_sengoku2_not_installed);

        alertDialogBuilder.setMessage(R.string.myoji_sengoku2_confirm_goto_market);

        alertDialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                Uri uri = Uri.parse("https://www.publisher.example/landingpage/Sengoku2/");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

        alertDialogBuilder.setNegativeButton(R.string.no, null);

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Unlike the market: dialogs, this one opens an https store page. That URL also resolves in a
     * browser when no store app handles market: links.
     */
    private void confirmMarketMyojiSengoku3()
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        alertDialogBuilder.setTitle(R.string.myoji_sengoku3_not_installed);

        alertDialogBuilder.setMessage(R.string.myoji_sengoku3_confirm_goto_market);

        alertDialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=net.obdefen.myojiSengoku3");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

        alertDialogBuilder.setNegativeButton(R.string.no, null);

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Store dialog shown when the app launched by myojiBakumatsuButtonListener is missing. "Yes"
     * opens its market: listing.
     */
    private void confirmMarketMyojiBakumatsu()
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        alertDialogBuilder.setTitle(R.string.myoji_bakumatsu_not_installed);

        alertDialogBuilder.setMessage(R.string.myoji_bakumatsu_confirm_goto_market);

        alertDialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                Uri uri = Uri.parse("market://details?id=net.obdefen.myojiBakumatsu");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

        alertDialogBuilder.setNegativeButton(R.string.no, null);

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    private void confirmMarketMyojiWorld()
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        alertDialogBuilder.setTitle(R.string.myoji_world_not_installed);

        alertDialogBuilder.setMessage(R.string.myoji_world_confirm_goto_market);

        alertDialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                Uri uri = Uri.parse("market://details?id=net.obdefen.myojiWorld");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

        alertDialogBuilder.setNegativeButton(R.string.no, null);

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Store dialog shown when the app launched by the button built inline in onCreateView is
     * missing. "Yes" opens its market: listing.
     */
    private void confirmMarketOshiro()
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        alertDialogBuilder.setTitle(R.string.oshiro_not_installed);

        alertDialogBuilder.setMessage(R.string.oshiro_confirm_goto_market);

        alertDialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                Uri uri = Uri.parse("market://details?id=net.oshiro_iine.oshiro");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

        alertDialogBuilder.setNegativeButton(R.string.no, null);

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Three places call this dialog: the article link, the fallback news button and
     * familyTreeButton. All of them target the same package.
     */
    private void confirmMarketMnkNews()
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        alertDialogBuilder.setTitle(R.string.mnk_news_not_installed);

        alertDialogBuilder.setMessage(R.string.mnk_news_confirm_goto_market);

        alertDialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                Uri uri = Uri.parse("market://details?id=net.mnk_news.mnkNews");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

        alertDialogBuilder.setNegativeButton(R.string.no, null);

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * 家系図作ろう。
     */
    View.OnClickListener familyTreeAMButtonListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (rand1 == 0)
            {
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "SearchResultReference");
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tap");
                bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Button");
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://main-site.example/referenceDownload.htm"));
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                startActivity(i);
            }
            else
            {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://main-site.example/familyTree/applicationManage/"));
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                startActivity(i);
            }
        }
    };

    /**
     * 名前の由来サイト。
     */
    View.OnClickListener namaeYuraiButtonListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://second-site.example/sp/"));
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            startActivity(i);
        }
    };

    /**
     * 神社仏閣サイト。
     */
    View.OnClickListener jinjaBukkakuButtonListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://third-site.example/"));
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            startActivity(i);
        }
    };

    /**
     * 名字の由来投稿。
     */
    View.OnClickListener yuraiPostButtonListener = new View.OnClickListener()
    {
        // Posting needs both a stored email and a stored hashedPassword. When both are present it
        // opens the posting screen for this surname; otherwise it shows the login or registration
        // dialog handled by NoLoginListener.
        @Override
        public void onClick(View v)
        {
            //  名字の由来投稿

            SharedPreferences settings = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), 0);
            String email = settings.getString(getText(R.string.email).toString(), "");
            String hashedPassword = settings.getString(getText(R.string.hashedPassword).toString(), "");

            if (email.length() != 0 && hashedPassword.length() != 0)
            {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                Bundle bundle = new Bundle();
                bundle.putString("myojiKanji", myojiKanji);
                Fragment postYuraiFragment = new PostYuraiFragment();
                postYuraiFragment.setArguments(bundle);
                ft.replace(R.id.fragment, postYuraiFragment, "PostYuraiFragment");
                ft.addToBackStack(null);
                ft.commit();
            }
            else
            {
                // アカウント画面「まだ登録されていません」
                DialogInterface.OnClickListener listener = new NoLoginListener();
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                alertDialogBuilder
                        .setTitle("みんなの名字の由来")
                        .setMessage(
                                "「みんなの名字の由来」に投稿するには、基本情報設定が必要です。\n設定済みの方は「ログイン画面へ」からログインをお願いします。はじめての方は「基本情報設定」からお願いします。")
                        .setPositiveButton("ログイン画面へ", listener)
                        .setNeutralButton("新規登録", listener).setNegativeButton("キャンセル", null)
                        .show();
            }
        }
    };

    /**
     * 名字漢字を「情報求む」に登録。
     */
    View.OnClickListener wantedButtonListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            //  名字漢字を「情報求む」に登録。

            SharedPreferences settings = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), 0);
            String email = settings.getString(getText(R.string.email).toString(), "");
            String hashedPassword = settings.getString(getText(R.string.hashedPassword).toString(), "");

            if (email.length() != 0 && hashedPassword.length() != 0)
            {

                // The registration itself happens only after the user confirms this dialog, in
                // WantedListener. Cancel closes the dialog without any request.
                DialogInterface.OnClickListener listener = new WantedListener();

                new android.app.AlertDialog.Builder(getActivity()).setTitle("情報求む").setMessage(
                        myojiKanji
                                + "さんの由来について情報提供を呼びかけます。「はい」を押すと、情報求む欄に名字が表示されます。よろしいですか？").setPositiveButton(
                        "はい", listener).setNegativeButton(
                        "キャンセル", null).show();
            }
            else
            {
                // アカウント画面「まだ登録されていません」
                DialogInterface.OnClickListener listener = new NoLoginListener();
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                alertDialogBuilder
                        .setTitle("情報求む")
                        .setMessage(
                                "「情報求む」機能を使用するには、基本情報設定が必要です。\n登録済みの方は「ログイン画面へ」からログインをお願いします。はじめての方は「基本情報設定」から設定をお願いします。")
                        .setPositiveButton("ログイン画面へ", listener)
                        .setNeutralButton("新規登録", listener).setNegativeButton("キャンセル", null)
                        .show();
            }
        }
    };

    /**
     * 名字の情報を送る。
     */
    View.OnClickListener postMyojiButtonListener = new View.OnClickListener()
    {
        // Opens a web form in the browser with the surname pre-filled. If URL-encoding throws, the
        // query value is sent empty.
        @Override
        public void onClick(View v)
        {
            String encodedMyojiKanji = "";
            try
            {
                encodedMyojiKanji = URLEncoder.encode(myojiKanji, "UTF-8");
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }

            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://main-site.example/inquiryMyoji.htm?myojiKanji=" + encodedMyojiKanji));
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            startActivity(i);
        }
    };

    /**
     * 名字の由来TextView（フッタ）。
     */
    View.OnClickListener yuraiTextViewListener = new View.OnClickListener()
    {
        // Opens the full posted-origins list. No arguments are passed, so YuraiListFragment does
        // not receive the surname from here.
        @Override
        public void onClick(View v)
        {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            Fragment fragment = new YuraiListFragment();
            ft.replace(R.id.fragment, fragment, "YuraiListFragment");
            ft.addToBackStack(null);
            ft.commit();
        }
    };

    /**
     * ご利用上の注意。
     */
    View.OnClickListener attentionButtonListener = new View.OnClickListener()
    {
        // Shows the terms-of-use notice in a dialog with a single OK button. Nothing else changes.
        @Override
        public void onClick(View v)
        {
            //  ご利用上の注意

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

            alertDialogBuilder.setTitle(
                    "ご利用上の注意").setMessage(
                    "当アプリは多くのユーザー様に広くご自分や身近な方の名字の由来を知って頂くことを目的としておりますので、「情報の流用や加工を目的とした不正なアクセス」「不正なＩＰアドレス」 「同一人物が他人を装い、いくつものアカウントを使用し、不正なアクセスや当サイトに混乱をきたすような行為」「他サイトなどで根拠のない誹謗中傷などが発見された場合」 " +
                            "など左記はごく一部ですが、利用者に混乱をきたすと判断された場合は、データ保護の観点により、アクセス禁止措置、更に迷惑行為と判断し、法的措置を取らせていただく場合がございますので、ご了承ください。")
                    .setNeutralButton("OK", null).show();
        }
    };

    /**
     * 名字お守り。
     */
    View.OnClickListener omamoriButtonListener = new View.OnClickListener()
    {
        // Opens the surname charm guide for the searched surname on the back stack.
        @Override
        public void onClick(View v)
        {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            Bundle bundle = new Bundle();
            bundle.putString("myojiKanji", myojiKanji);
            Fragment fragment = new HowToUseMyojiOmamoriFragment();
            fragment.setArguments(bundle);
            ft.replace(R.id.fragment, fragment, "HowToUseMyojiOmamoriFragment");
            ft.addToBackStack(null);
            ft.commit();
        }
    };

    /**
     * 戦国お守り。
     */
    View.OnClickListener sengokuOmamoriButtonListener = new View.OnClickListener()
    {
        // Opens the period-charm guide for the searched surname on the back stack.
        @Override
        public void onClick(View v)
        {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            Bundle bundle = new Bundle();
            bundle.putString("myojiKanji", myojiKanji);
            Fragment fragment = new HowToUseSengokuOmamoriFragment();
            fragment.setArguments(bundle);
            ft.replace(R.id.fragment, fragment, "HowToUseSengokuOmamoriFragment");
            ft.addToBackStack(null);
            ft.commit();
        }
    };

    /**
     * Clicks are acted on only when the notice task found a non-empty URL. A tap logs a
     * SELECT_CONTENT event with item id "Message3" and then opens the URL in a new task.
     */
    View.OnClickListener message3TextViewListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (url3 != null && url3.length() != 0)
            {
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Message3");
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tap");
                bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Scroll");
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url3));
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                startActivity(i);
            }
        }
    };

    /**
     * Called only for non-premium users. It reads up to six banner entries from a remote HTML
     * page, in two groups of three, picks one entry at random from each non-empty group, and shows
     * it on its own image button.
     */
    void getButtonLink()
    {
        AsyncTask<Void, Void, Void> adTask = new AsyncTask<Void, Void, Void>()
        {
            // Each banner has an image, a URL and an analytics id, and each stays null when its
            // div is absent. The task writes them on a pool thread, and onPostExecute reads them
            // after doInBackground has returned.
            String result;
            String bannerSearchResult1url;
            String bannerSearchResult1image;
            String bannerSearchResult1analytics;
            String bannerSearchResult2url;
            String bannerSearchResult2image;
            String bannerSearchResult2analytics;
            String bannerSearchResult3url;
            String bannerSearchResult3image;
            String bannerSearchResult3analytics;
            String bannerSearchResult2_1url;
            String bannerSearchResult2_1image;
            String bannerSearchResult2_1analytics;
            String bannerSearchResult2_2url;
            String bannerSearchResult2_2image;
            String bannerSearchResult2_2analytics;
            String bannerSearchResult2_3url;
            String bannerSearchResult2_3image;
            String bannerSearchResult2_3analytics;

            @Override
            protected void onPreExecute()
            {

            }

            @Override
            protected Void doInBackground(Void... params)
            {
                // HTTP Client インスタンス生成
                DefaultHttpClient httpClient = new DefaultHttpClient();
                try
                {
                    // Unlike the notice request, this one is a GET and checks the status. Anything
                    // other than 200 throws, so all fields keep null and no banner is shown.
                    HttpGet httpGet = new HttpGet("https://www.publisher.example/android/myojiAndroid/bannerLink.html");

                    // リクエスト実行
                    HttpResponse httpResponse = httpClient.execute(httpGet);

                    // 検索結果のステータスコードを取得
                    if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
                    {
                        result = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
                        Document doc = Jsoup.parse(result);
                        Elements items = doc.select("div");
                        if (items.size() != 0)
                        {
                            // Each div is matched against the eighteen known ids. Unknown ids are
                            // ignored, and a repeated id keeps the last text.
                            for (Element elem : items)
                            {
                                if (elem.id().equals("bannerSearchResult1image"))
                                {
                                    bannerSearchResult1image = elem.text();
                                }
                                else if (elem.id().equals("bannerSearchResult1analytics"))
                                {
                                    bannerSearchResult1analytics = elem.text();
                                }
                                else if (elem.id().equals("bannerSearchResult1url"))
                                {
                                    bannerSearchResult1url = elem.text();
                                }
                                else if (elem.id().equals("bannerSearchResult2image"))
                                {
                                    bannerSearchResult2image = elem.text();
                                }
                                else if (elem.id().equals("bannerSearchResult2analytics"))
                                {
                                    bannerSearchResult2analytics = elem.text();
                                }
                                else if (elem.id().equals("bannerSearchResult2url"))
                                {
                                    bannerSearchResult2url = elem.text();
                                }
                                else if (elem.id().equals("bannerSearchResult3image"))
                                {
                                    bannerSearchResult3image = elem.text();
                                }
                                else if (elem.id().equals("bannerSearchResult3analytics"))
                                {
                                    bannerSearchResult3analytics = elem.text();
                                }
                                else if (elem.id().equals("bannerSearchResult3url"))
                                {
                                    bannerSearchResult3url = elem.text();
                                }
                                else if (elem.id().equals("bannerSearchResult2_1image"))
                                {
                                    bannerSearchResult2_1image = elem.text();
                                }
                                else if (elem.id().equals("bannerSearchResult2_1analytics"))
                                {
                                    bannerSearchResult2_1analytics = elem.text();
                                }
                                else if (elem.id().equals("bannerSearchResult2_1url"))
                                {
                                    bannerSearchResult2_1url = elem.text();
                                }
                                else if (elem.id().equals("bannerSearchResult2_2image"))
                                {
                                    bannerSearchResult2_2image = elem.text();
                                }
                                else if (elem.id().equals("bannerSearchResult2_2analytics"))
                                {
                                    bannerSearchResult2_2analytics = elem.text();
                                }
                                else if (elem.id().equals("bannerSearchResult2_2url"))
                                {
                                    bannerSearchResult2_2url = elem.text();
                                }
                                else if (elem.id().equals("bannerSearchResult2_3image"))
                                {
                                    bannerSearchResult2_3image = elem.text();
                                }
                                else if (elem.id().equals("bannerSearchResult2_3analytics"))
                                {
                                    bannerSearchResult2_3analytics = elem.text();
                                }
                                else if (elem.id().equals("bannerSearchResult2_3url"))
                                {
                                    bannerSearchResult2_3url = elem.text();
                                }
                            }
                        }
                    }
                    else
                    {
                        // エラー処理。
                        throw new Exception("");
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    httpClient.getConnectionManager().shutdown();
                }
                return null;
            }

            // Runs on the UI thread. It builds each group from the entries whose image is
            // non-empty, so an entry with a URL but no image is never shown.
            @Override
            protected void onPostExecute(Void aVoid)
            {
                try
                {
                    final List<Map<String, Object>> bannerList = new ArrayList<>();

                    if (bannerSearchResult1image != null && bannerSearchResult1image.length() != 0)
                    {
                        Map<String, Object> map = new HashMap<>();
                        map.put("image", bannerSearchResult1image);
                        map.put("url", bannerSearchResult1url);
                        map.put("analytics", bannerSearchResult1analytics);
                        bannerList.add(map);
                    }

                    if (bannerSearchResult2image != null && bannerSearchResult2image.length() != 0)
                    {
                        Map<String, Object> map = new HashMap<>();
                        map.put("image", bannerSearchResult2image);
                        map.put("url", bannerSearchResult2url);
                        map.put("analytics", bannerSearchResult2analytics);
                        bannerList.add(map);
                    }

                    if (bannerSearchResult3image != null && bannerSearchResult3image.length() != 0)
                    {
                        Map<String, Object> map = new HashMap<>();
                        map.put("image", bannerSearchResult3image);
                        map.put("url", bannerSearchResult3url);
                        map.put("analytics", bannerSearchResult3analytics);
                        bannerList.add(map);
                    }

                    // Math.random() lies in [0,1), so the index lies in 0..size-1. For example, 3
                    // entries and 0.7 give (int)2.1 = 2. The index is stored in the field rand1
                    // and read again at tap time.
                    if (!bannerList.isEmpty())
                    {
                        // ここでボタンセットします
                        rand1 = (int) (Math.random() * bannerList.size());
                        // getView() returns null if the view is gone by the time the task
                        // finishes. The exception from that is caught below, and no banner is set.
                        ImageButton searchResultBannerButton = (ImageButton) getView().findViewById(R.id.searchResultBannerButton);
                        searchResultBannerButton.setVisibility(View.VISIBLE);
                        if (bannerList.get(rand1).get("image") != null && ((String) bannerList.get(rand1).get("image")).length() != 0)
                        {
                            // Glide loads .gif images so they can animate. Every other image goes
                            // through getImageAsync as a single decoded bitmap.
                            if (((String) bannerList.get(rand1).get("image")).endsWith(".gif"))
                            {
                                Glide.with(getActivity())
                                        .load((String) bannerList.get(rand1).get("image"))
                                        .into(searchResultBannerButton);
                            }
                            else
                            {
                                getImageAsync((String) bannerList.get(rand1).get("image"), searchResultBannerButton);
                            }
                        }
                        // A click listener is attached only when a URL exists. A banner without
                        // one still shows but does nothing when tapped.
                        if (bannerList.get(rand1).get("url") != null && ((String) bannerList.get(rand1).get("url")).length() != 0)
                        {
                            searchResultBannerButton.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    // The tap is logged only when the banner has a non-empty
                                    // analytics id, which becomes the event's item id under the
                                    // "bannerSearchResult" category.
                                    if (bannerList.get(rand1).get("analytics") != null && ((String) bannerList.get(rand1).get("analytics")).length() != 0)
                                    {
                                        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
                                        Bundle bundle = new Bundle();
                                        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, (String) bannerList.get(rand1).get("analytics"));
                                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tap");
                                        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "bannerSearchResult");
                                        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                                    }

                                    // URLs are routed by substring: one marker opens an in-app
                                    // fragment, another opens FamilyTreeRollActivity, and any
                                    // other URL opens an ACTION_VIEW intent. The markers are
                                    // checked in that order.
                                    if (((String) bannerList.get(rand1).get("url")).contains("referenceDownload.htm"))
                                    {
                                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                                        // 申し込み画面へ
                                        FragmentTransaction ft = getFragmentManager().beginTransaction();
                                        Fragment fragment = new ReferenceDownloadFragment();
                                        ft.replace(R.id.fragment, fragment, "ReferenceDownloadFragment");
                                        ft.addToBackStack(null);
                                        ft.commit();
                                    }
                                    else if (((String) bannerList.get(rand1).get("url")).contains("familyTreeRollIntro.htm"))
                                    {
                                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                                        // アプリへ
                                        Intent intent = new Intent(getActivity(), FamilyTreeRollActivity.class);
                                        startActivity(intent);
                                    }
                                    else
                                    {
                                        // 別リンクへ
                                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse((String) bannerList.get(rand1).get("url")));
                                        // This intent sets no task flags, unlike most of the other
                                        // external links in this class.
                                        startActivity(i);
                                    }
                                }
                            });
                        }
                    }

                    // The second group repeats the first one's logic with its own list, index
                    // field rand2 and button, so each part can be changed without affecting the
                    // other.
                    final List<Map<String, Object>> banner2List = new ArrayList<>();

                    if (bannerSearchResult2_1image != null && bannerSearchResult2_1image.length() != 0)
                    {
                        Map<String, Object> map = new HashMap<>();
                        map.put("image", bannerSearchResult2_1image);
                        map.put("url", bannerSearchResult2_1url);
                        map.put("analytics", bannerSearchResult2_1analytics);
                        banner2List.add(map);
                    }

                    if (bannerSearchResult2_2image != null && bannerSearchResult2_2image.length() != 0)
                    {
                        Map<String, Object> map = new HashMap<>();
                        map.put("image", bannerSearchResult2_2image);
                        map.put("url", bannerSearchResult2_2url);
                        map.put("analytics", bannerSearchResult2_2analytics);
                        banner2List.add(map);
                    }

                    if (bannerSearchResult2_3image != null && bannerSearchResult2_3image.length() != 0)
                    {
                        Map<String, Object> map = new HashMap<>();
                        map.put("image", bannerSearchResult2_3image);
                        map.put("url", bannerSearchResult2_3url);
                        map.put("analytics", bannerSearchResult2_3analytics);
                        banner2List.add(map);
                    }

                    if (!banner2List.isEmpty())
                    {
                        // ここでボタンセットします
                        rand2 = (int) (Math.random() * banner2List.size());
                        // The second banner goes on its own button, which is made visible only
                        // when this group has at least one entry.
                        ImageButton searchResultBannerButton = (ImageButton) getView().findViewById(R.id.searchResultBanner2Button);
                        searchResultBannerButton.setVisibility(View.VISIBLE);
                        if (banner2List.get(rand2).get("image") != null && ((String) banner2List.get(rand2).get("image")).length() != 0)
                        {
                            if (((String) banner2List.get(rand2).get("image")).endsWith(".gif"))
                            {
                                Glide.with(getActivity())
                                        .load((String) banner2List.get(rand2).get("image"))
                                        .into(searchResultBannerButton);
                            }
                            else
                            {
                                getImageAsync((String) banner2List.get(rand2).get("image"), searchResultBannerButton);
                            }
                        }
                        if (banner2List.get(rand2).get("url") != null && ((String) banner2List.get(rand2).get("url")).length() != 0)
                        {
                            searchResultBannerButton.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    if (banner2List.get(rand2).get("analytics") != null && ((String) banner2List.get(rand2).get("analytics")).length() != 0)
                                    {
                                        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
                                        Bundle bundle = new Bundle();
                                        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, (String) banner2List.get(rand2).get("analytics"));
                                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tap");
                                        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "bannerSearchResult");
                                        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                                    }

                                    if (((String) banner2List.get(rand2).get("url")).contains("referenceDownload.htm"))
                                    {
                                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                                        // 申し込み画面へ
                                        FragmentTransaction ft = getFragmentManager().beginTransaction();
                                        Fragment fragment = new ReferenceDownloadFragment();
                                        ft.replace(R.id.fragment, fragment, "ReferenceDownloadFragment");
                                        ft.addToBackStack(null);
                                        ft.commit();
                                    }
                                    else if (((String) banner2List.get(rand2).get("url")).contains("familyTreeRollIntro.htm"))
                                    {
                                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                                        // アプリへ
                                        Intent intent = new Intent(getActivity(), FamilyTreeRollActivity.class);
                                        startActivity(intent);
                                    }
                                    else
                                    {
                                        // 別リンクへ
                                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse((String) banner2List.get(rand2).get("url")));
                                        startActivity(i);
                                    }
                                }
                            });
                        }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        };
        // Runs on the thread pool like the notice task, so the banner fetch and the notice fetch
        // run side by side.
        adTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
    }

    /**
     * Downloads and decodes one image off the UI thread and then sets it on the given button. The
     * URL and the button are captured from the parameters, so no execute arguments are needed.
     */
    public void getImageAsync(String imageUrl, ImageButton imageButton)
    {
        AsyncTask<String, Integer, Bitmap> task = new AsyncTask<String, Integer, Bitmap>()
        {
            String result;

            @Override
            protected void onPreExecute()
            {

            }

            @Override
            protected Bitmap doInBackground(String... params)
            {
                try
                {
                    // try-with-resources closes the stream even when decoding throws.
                    try (InputStream in = new URL(imageUrl).openStream()) {
                        // decodeStream returns null when the bytes are not a decodable image. That
                        // null is passed on to onPostExecute just like a download failure.
                        return BitmapFactory.decodeStream(in);
                    }

                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Bitmap bitmap)
            {
                try
                {
                    // A null bitmap clears the button's image. The button is made visible in
                    // either case.
                    imageButton.setImageBitmap(bitmap);
                    imageButton.setVisibility(View.VISIBLE);
                    // ここでイメージをセットします
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{});
    }

    /**
     * バナーの選択インデックス。
     */
    int rand1 = 0;
    /**
     * Index of the banner picked from the second group. It is set before the click listener is
     * attached and is read when the button is tapped.
     */
    int rand2 = 0;

    int loginUserId = 0;

    // 削除対象の由来ID
    String selectId = "0";

    /**
     * 48 entries: index 0 is the "please choose" placeholder and 1 to 47 are the prefectures in
     * this fixed order. For example index 1 is 北海道, 13 is 東京都 and 47 is 沖縄県, so server prefecture
     * ids must use the same numbering.
     */
    private String[] prefectureStrings = {
            "都道府県を選択してください", "北海道", "青森県", "岩手県", "宮城県", "秋田県", "山形県", "福島県", "茨城県", "栃木県", "群馬県", "埼玉県",
            "千葉県", "東京都", "神奈川県", "新潟県", "富山県", "石川県", "福井県", "山梨県", "長野県", "岐阜県", "静岡県", "愛知県", "三重県",
            "滋賀県", "京都府", "大阪府", "兵庫県", "奈良県", "和歌山県", "鳥取県", "島根県", "岡山県", "広島県", "山口県", "徳島県", "香川県",
            "愛媛県", "高知県", "福岡県", "佐賀県", "長崎県", "熊本県", "大分県", "宮崎県", "鹿児島県", "沖縄県"
    };

    private String[] strings = {
            "名字で", "読み方で", "一部文字で"
    };

    private SerializableCookieStore store = new SerializableCookieStore();
}
