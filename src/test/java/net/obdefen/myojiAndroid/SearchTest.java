/*
 * Robolectric tests that drive the app's search screens through their real views and intents, then
 * poll with AppLauncher.waitUntil until the expected fragment sits in the R.id.fragment container.
 * Where they can, the expected values are read from the data files under stubs/server/data (a
 * counts CSV, surnames.json, yurai.json) rather than written into the tests, so the checks follow
 * that data set. Search history is stored through SqliteUserData, and tests that depend on its
 * rows or their order empty it first with clearHistory. The helpers at the end find rows, read
 * texts and tap dialog buttons. After each tap they idle the main looper so that the click's
 * posted work has run before anything is checked.
 */
package net.obdefen.myojiAndroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import net.obdefen.util.string.StringUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/** Surname search: the result screen, keyword and condition search, the history, links, the review. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * One day in milliseconds, 86,400,000. With the L suffix the whole product is computed as a
     * long, so 15 * DAY also stays a long.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    @Test
    public void aSurnameSearchedFromHomeShowsItsReadingCountRankAndOriginsAndGoesToTheHistory() throws Exception {
        TopActivity top = AppLauncher.startUntil(TopActivity.class);
        View result = searchFromHome(top, "佐藤");

        assertEquals("さとう", text(result, R.id.myojiKanaText));
        // The expected count is formatted with the default-locale NumberFormat, like the screen's
        // own text. In an English locale, for instance, a total of 1234567 becomes
        // "およそ1,234,567人".
        assertEquals("およそ" + NumberFormat.getNumberInstance().format(dataCount("佐藤")) + "人", text(result, R.id.countText));
        assertEquals("1位", text(result, R.id.rankText));
        assertEquals(dataSurname("佐藤").getString("comments"), text(result, R.id.commentsText));
        // This uses contains rather than equals because the data set's origin only has to be among
        // the rows the screen lists.
        assertTrue(rowTexts(result.findViewById(R.id.yuraiListLinearLayout), R.id.yuraiTextView)
                .contains(dataOrigin("佐藤").getString("yurai")));
        assertTrue(result.findViewById(R.id.myojiPrefectureRankingButton).isEnabled());
        // Searching from home writes the surname into the history as a side effect.
        assertTrue(SqliteUserData.getInstance(top, top.getAssets()).hasMyojiHistory("佐藤"));
    }

    @Test
    public void aKeywordSearchListsTheMatchingSurnamesAndARowOpensItsResult() throws Exception {
        TopActivity top = AppLauncher.startUntil(TopActivity.class);
        ((EditText) top.findViewById(R.id.topMyojiEditText)).setText("さ");
        ((Spinner) top.findViewById(R.id.topSearchSpinner)).setSelection(1); // 読み方で
        top.findViewById(R.id.topSearchButton).performClick();

        // shownList waits for the adapter as well as the fragment, because the list fills in after
        // the screen appears.
        ListView list = shownList(top, SearchListFragment.class);
        // Both sides are sets, so row order and repeated names do not matter. The keyword matches
        // as a prefix of the reading.
        assertEquals(dataSurnames(s -> s.optString("myojiKana").startsWith("さ")), column(list, "myojiKanji"));
        int sato = rowOf(list, "佐藤");
        // The info column joins the formatted count and the rank, with a full-width space between
        // them.
        assertEquals("全国人数：" + NumberFormat.getNumberInstance().format(dataCount("佐藤")) + "人　全国順位：1位",
                row(list, sato).get("info"));

        // A null view is enough here. The position and the id are both the row index that rowOf
        // found.
        list.performItemClick(null, sato, sato);
        assertEquals("1位", text(shownResult(top, "佐藤"), R.id.rankText));
    }

    @Test
    public void aConditionSearchListsTheMatchingSurnamesAndARowOpensItsResult() throws Exception {
        TopActivity top = AppLauncher.startUntil(TopActivity.class);
        top.findViewById(R.id.topDetailSearchButton).performClick();
        assertTrue(AppLauncher.waitUntil(() -> front(top) instanceof SearchDetailFragment));
        View detail = front(top).getView();
        ((EditText) detail.findViewById(R.id.myojiCharEditText)).setText("藤");
        ((Spinner) detail.findViewById(R.id.myojiCharPositionSpinner)).setSelection(6); // 末尾
        detail.findViewById(R.id.searchButton).performClick();

        ListView list = shownList(top, SearchDetailFragment.class);
        // The condition set on the character position expects the surname to end with the
        // character.
        assertEquals(dataSurnames(s -> s.optString("myojiKanji").endsWith("藤")), column(list, "myojiKanji"));

        int kato = rowOf(list, "加藤");
        list.performItemClick(null, kato, kato);
        assertEquals("かとう", text(shownResult(top, "加藤"), R.id.myojiKanaText));
    }

    @Test
    public void theHistoryListsTheSearchedSurnamesNewestFirstAndARowOpensItsResult() throws Exception {
        TopActivity top = AppLauncher.startUntil(TopActivity.class);
        // The history is emptied first, so only this test's two searches are listed.
        clearHistory();
        searchFromHome(top, "鈴木");
        Thread.sleep(1100); // the history keeps seconds
        // Going back returns to home, so the second search starts from the home search box.
        top.onBackPressed();
        assertTrue(AppLauncher.waitUntil(() -> front(top) instanceof TopFragment));
        searchFromHome(top, "佐藤");

        // the Other tab, then its first row
        Application app = RuntimeEnvironment.getApplication();
        LinearLayout tabs = top.findViewById(android.R.id.tabs);
        // A bare ACTION_UP at (0,0) is enough to make the fifth tab start an activity. Robolectric
        // only records that start, so the recorded intent is taken and launched by hand on the
        // next line.
        tabs.getChildAt(4).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        FragmentActivity other = (FragmentActivity) AppLauncher.launch(shadowOf(app).getNextStartedActivity());
        assertTrue(AppLauncher.waitUntil(() -> front(other) instanceof OtherFragment));
        ListView rows = front(other).getView().findViewById(R.id.listView);
        // The first row of the list on that screen opens the history.
        rows.performItemClick(null, 0, 0);
        assertTrue(AppLauncher.waitUntil(() -> front(other) instanceof HistoryFragment));

        LinearLayout history = front(other).getView().findViewById(R.id.linearLayout);
        // The surname searched last comes first.
        assertEquals(List.of("佐藤", "鈴木"), rowTexts(history, R.id.myojiTextView));

        historyRow(history, "鈴木").performClick();
        // The result opens inside the activity that shows the history, so shownResult watches that
        // activity and not home.
        assertEquals("2位", text(shownResult(other, "鈴木"), R.id.rankText));
    }

    @Test
    public void aLinkToASurnameOpensItsResultAsDoesTheFamilyTreesSurnameExtra() throws Exception {
        AppLauncher.startUntil(TopActivity.class);
        Application app = RuntimeEnvironment.getApplication();

        // a shared link: https://main-site.example/searchResult.htm?myojiKanji=...
        Intent link = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://main-site.example/searchResult.htm?myojiKanji=" + URLEncoder.encode("鈴木", "UTF-8")));
        link.addCategory(Intent.CATEGORY_BROWSABLE);
        // This checks that the manifest's intent filter sends the browsable URL to
        // SearchResultActivity.
        ResolveInfo handler = app.getPackageManager().resolveActivity(link, 0);
        assertEquals(SearchResultActivity.class.getName(), handler.activityInfo.name);
        // The intent is made explicit so that AppLauncher can launch it directly.
        link.setClassName(app, handler.activityInfo.name);
        SearchResultActivity fromLink = (SearchResultActivity) AppLauncher.launch(link);
        assertEquals("2位", text(shownResult(fromLink, "鈴木"), R.id.rankText));

        // FamilyTreePersonInfoActivity's "search this surname"
        Intent extra = new Intent(app, SearchResultActivity.class);
        // This extra key is the one the activity reads when it is started from the family tree.
        extra.putExtra("myojiKanji", "田中");
        SearchResultActivity fromExtra = (SearchResultActivity) AppLauncher.launch(extra);
        assertEquals("たなか", text(shownResult(fromExtra, "田中"), R.id.myojiKanaText));

        // with no surname it hands on to the home screen
        AppLauncher.launch(new Intent(app, SearchResultActivity.class));
        // With no surname given, the next started activity is the home screen, which shows the
        // activity hands on rather than showing a result.
        assertEquals(TopActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theReviewIsAskedAfterASearchOnceFourteenDaysHavePassed() throws Exception {
        TopActivity top = AppLauncher.startUntil(TopActivity.class);
        // These are the preferences the app itself uses; their name comes from a string resource.
        SharedPreferences prefs = top.getSharedPreferences(top.getText(R.string.prefs_name).toString(), 0);

        // Fifteen days ago is past the fourteen-day threshold, so this search should ask for the
        // review.
        long longAgo = System.currentTimeMillis() - 15 * DAY;
        prefs.edit().putLong("evalDialogTime", longAgo).commit();
        long before = System.currentTimeMillis();
        // no Play Store here: the request fails quietly and the result is still shown
        assertEquals("1位", text(searchFromHome(top, "佐藤"), R.id.rankText));
        // Asking stamps evalDialogTime with the current time, so it cannot be earlier than before,
        // which was taken just before the search.
        assertTrue(prefs.getLong("evalDialogTime", 0) >= before);

        // Thirteen days is inside the threshold, so no review is asked and the stored value must
        // come back unchanged.
        long recently = System.currentTimeMillis() - 13 * DAY;
        prefs.edit().putLong("evalDialogTime", recently).commit();
        top.onBackPressed();
        assertTrue(AppLauncher.waitUntil(() -> front(top) instanceof TopFragment));
        searchFromHome(top, "鈴木");
        assertEquals(recently, prefs.getLong("evalDialogTime", 0));
    }

    @Test
    public void anUnknownSurnameIsUnderSurveyAndAnOldCharacterLeadsToItsNewForm() throws Exception {
        TopActivity top = AppLauncher.startUntil(TopActivity.class);
        // The surname is absent from the data, so each field falls back to its under-survey text.
        View unknown = searchFromHome(top, "未登録");
        assertEquals("調査中", text(unknown, R.id.rankText));
        assertEquals("調査中", text(unknown, R.id.countText));
        assertTrue(text(unknown, R.id.commentsText).startsWith("未登録の解説はまだ登録されていません"));
        assertEquals(List.of("まだみんなの名字の由来が登録されていません。"),
                rowTexts(unknown.findViewById(R.id.yuraiListLinearLayout), R.id.yuraiTextView));
        // With no rank data, the prefecture ranking button is disabled.
        assertFalse(unknown.findViewById(R.id.myojiPrefectureRankingButton).isEnabled());
        // The new-character link only appears for an old character form; a plain unknown surname
        // hides it.
        assertEquals(View.GONE, unknown.findViewById(R.id.newCharText).getVisibility());

        top.onBackPressed();
        assertTrue(AppLauncher.waitUntil(() -> front(top) instanceof TopFragment));
        View old = searchFromHome(top, "齋藤");
        assertEquals("調査中", text(old, R.id.rankText));
        TextView newChar = old.findViewById(R.id.newCharText);
        assertEquals(View.VISIBLE, newChar.getVisibility());
        // Tapping the link searches the new form and shows its result in the same activity.
        newChar.performClick();
        assertEquals("さいとう", text(shownResult(top, "斎藤"), R.id.myojiKanaText));
    }

    @Test
    public void anEmptyConditionIsAskedForAndAKeywordWithoutMatchesListsNothing() throws Exception {
        TopActivity top = AppLauncher.startUntil(TopActivity.class);
        // Pressing search with an empty box must show the dialog and leave home in front.
        top.findViewById(R.id.topSearchButton).performClick();
        assertAskedForACondition();
        assertTrue(front(top) instanceof TopFragment);

        ((EditText) top.findViewById(R.id.topMyojiEditText)).setText("ぬ");
        ((Spinner) top.findViewById(R.id.topSearchSpinner)).setSelection(1);
        top.findViewById(R.id.topSearchButton).performClick();
        // The wait includes the adapter being set, so that an empty result means a search that ran
        // and found nothing.
        assertTrue(AppLauncher.waitUntil(() -> front(top) instanceof SearchListFragment
                && ((ListView) front(top).getView().findViewById(R.id.list)).getAdapter() != null));
        View list = front(top).getView();
        assertEquals(0, ((ListView) list.findViewById(R.id.list)).getAdapter().getCount());
        // With no rows, the next-page button is disabled.
        assertFalse(list.findViewById(R.id.nextButton).isEnabled());

        // the list's own search box, emptied
        ((EditText) list.findViewById(R.id.myojiKanjiEditText)).setText("");
        list.findViewById(R.id.searchButton).performClick();
        assertAskedForACondition();

        top.onBackPressed();
        assertTrue(AppLauncher.waitUntil(() -> front(top) instanceof TopFragment));
        top.findViewById(R.id.topDetailSearchButton).performClick();
        assertTrue(AppLauncher.waitUntil(() -> front(top) instanceof SearchDetailFragment));
        // Searching with no condition filled in is refused, and the list's adapter stays null
        // because no search ran.
        front(top).getView().findViewById(R.id.searchButton).performClick();
        assertAskedForACondition();
        assertNull(((ListView) front(top).getView().findViewById(R.id.list)).getAdapter());
    }

    @Test
    public void theHistoryShowsFiftyRowsAPageBesideItsAdSlotsAndALongPressDeletesOne() throws Exception {
        AppLauncher.startUntil(TopActivity.class);
        Application app = RuntimeEnvironment.getApplication();
        // The history is emptied first, so the two pages hold exactly the 52 rows inserted here.
        clearHistory();
        SqliteUserData data = SqliteUserData.getInstance(app, app.getAssets());
        List<String> newestFirst = new ArrayList<>();
        // The loop counts down while the timestamp is 1_700_000_000 + i. 名字52 therefore gets the
        // latest time, and newestFirst reads 名字52 … 名字1, the order the screen should show.
        for (int i = 52; i >= 1; i--) {
            data.insertMyojiHistory("名字" + i, 1_700_000_000L + i);
            newestFirst.add("名字" + i);
        }

        FragmentActivity screen = openHistory(app);
        LinearLayout history = front(screen).getView().findViewById(R.id.linearLayout);
        // The first page holds 50 rows, 名字52 down to 名字3.
        assertEquals(newestFirst.subList(0, 50), rowTexts(history, R.id.myojiTextView));
        // There are 52 children: 50 rows plus two ad slots, which rowTexts skips because they lack
        // the text view.
        assertEquals(52, history.getChildCount()); // two ad slots
        assertTrue(front(screen).getView().findViewById(R.id.nextButton).isEnabled());

        front(screen).getView().findViewById(R.id.nextButton).performClick();
        // The next page shows the remaining two, 名字2 and 名字1.
        assertEquals(newestFirst.subList(50, 52), rowTexts(history, R.id.myojiTextView));

        // A long press asks for confirmation and does not delete at once.
        historyRow(history, "名字2").performLongClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("履歴から名字2を削除します。よろしいですか？", shadowOf(confirm).getMessage().toString());
        tap(confirm, DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("名字1"), rowTexts(history, R.id.myojiTextView));
        assertFalse(data.hasMyojiHistory("名字2"));
        // deleting the page's last row leaves no row of the old page to tap
        historyRow(history, "名字1").performLongClick();
        tap(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of(), rowTexts(history, R.id.myojiTextView));
    }

    @Test
    public void aLoggedInUserAsksForInformationAndDeletesTheirOwnOrigin() throws Exception {
        TopActivity top = AppLauncher.startUntil(TopActivity.class);
        // The password is hashed with the app's own routine, so the stored value matches what the
        // posting request sends.
        String hashedPassword = StringUtil.hashPassword("premium-pass");
        // A stored email and hashed password make the app treat the user as logged in.
        top.getSharedPreferences(top.getText(R.string.prefs_name).toString(), 0).edit()
                .putString(top.getText(R.string.email).toString(), "premium@mail.example")
                .putString(top.getText(R.string.hashedPassword).toString(), hashedPassword).commit();
        // a surname and an origin of this test's own
        String surname = "由来試験";
        // nanoTime makes the origin text unique, so posts left from earlier runs cannot match it.
        String origin = "検索テストの由来 " + System.nanoTime();
        assertEquals("success", post("/mapp/yuraiPost.htm", "myojiKanji", surname, "yurai", origin,
                "email", "premium@mail.example", "hashedPassword", hashedPassword));

        View result = searchFromHome(top, surname);
        // Asking for information first shows a confirmation dialog; its positive button sends the
        // request, and a message dialog then reports the outcome.
        result.findViewById(R.id.wantedButton).performClick();
        tap(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("「情報求む」に登録しました。",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The message dialog is closed before the origin row is clicked.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        LinearLayout origins = result.findViewById(R.id.yuraiListLinearLayout);
        // indexOf over rowTexts gives the child position only while every child of the layout
        // carries the origin text view.
        origins.getChildAt(rowTexts(origins, R.id.yuraiTextView).indexOf(origin)).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("投稿削除", shadowOf(confirm).getTitle().toString());
        tap(confirm, DialogInterface.BUTTON_POSITIVE);
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("削除完了しました。", shadowOf(done).getMessage().toString());
        // The neutral button closes the dialog, and the result screen reloads.
        tap(done, DialogInterface.BUTTON_NEUTRAL);
        // The fragment is captured once and then polled until its rank text is filled in again.
        Fragment reloaded = front(top);
        assertTrue(AppLauncher.waitUntil(() -> reloaded.getView() != null
                && text(reloaded.getView(), R.id.rankText).length() > 0));
        assertFalse(rowTexts(reloaded.getView().findViewById(R.id.yuraiListLinearLayout), R.id.yuraiTextView).contains(origin));
    }

    // ---------------------------------------------------------------- helpers

    private static View searchFromHome(TopActivity top, String surname) throws Exception {
        ((EditText) top.findViewById(R.id.topMyojiEditText)).setText(surname);
        // The click searches the text as a surname with the spinner left as it is.
        top.findViewById(R.id.topSearchButton).performClick();
        return shownResult(top, surname);
    }

    /** Waits until the result screen of the surname is in front and filled in; returns its view. */
    private static View shownResult(FragmentActivity activity, String surname) throws Exception {
        // The wait also requires the shown kanji to equal the surname. Another result fragment can
        // already be in front, for example after a link or a history tap.
        assertTrue("the result of " + surname, AppLauncher.waitUntil(() -> front(activity) instanceof SearchResultFragment
                && front(activity).getView() != null
                && surname.equals(text(front(activity).getView(), R.id.myojiKanjiText))));
        return front(activity).getView();
    }

    private static ListView shownList(FragmentActivity activity, Class<? extends Fragment> screen) throws Exception {
        assertTrue(AppLauncher.waitUntil(() -> screen.isInstance(front(activity))
                && ((ListView) front(activity).getView().findViewById(R.id.list)).getAdapter() != null));
        return front(activity).getView().findViewById(R.id.list);
    }

    private static FragmentActivity openHistory(Application app) throws Exception {
        // SetFragmentActivity shows the fragment whose class name is in the "fragment" extra.
        Intent intent = new Intent(app, SetFragmentActivity.class);
        intent.putExtra("fragment", HistoryFragment.class.getName());
        FragmentActivity screen = (FragmentActivity) AppLauncher.launch(intent);
        assertTrue(AppLauncher.waitUntil(() -> front(screen) instanceof HistoryFragment));
        return screen;
    }

    private static Fragment front(FragmentActivity activity) {
        // Every screen used here hosts its fragments in the container with id R.id.fragment.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    private static String text(View parent, int id) {
        // The id must exist under parent. findViewById returns null otherwise, and getText then
        // throws.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The texts of the given view in each row of a list layout (rows without it, as ad slots, are left out). */
    private static List<String> rowTexts(LinearLayout rows, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView t = rows.getChildAt(i).findViewById(id);
            if (t != null) {
                texts.add(t.getText().toString());
            }
        }
        return texts;
    }

    /**
     * The row itself is returned, not its text view, so that clicks and long clicks reach the
     * row's listeners.
     */
    private static View historyRow(LinearLayout history, String surname) {
        for (int i = 0; i < history.getChildCount(); i++) {
            TextView t = history.getChildAt(i).findViewById(R.id.myojiTextView);
            if (t != null && t.getText().toString().equals(surname)) {
                return history.getChildAt(i);
            }
        }
        throw new AssertionError(surname + " not in the history");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> row(ListView list, int position) {
        // The cast is unchecked: the list adapters hold one map per row, keyed by column name.
        return (Map<String, Object>) list.getAdapter().getItem(position);
    }

    private static Set<String> column(ListView list, String key) {
        Set<String> values = new HashSet<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Duplicate values collapse into one. A row without the key throws on toString.
            values.add(row(list, i).get(key).toString());
        }
        return values;
    }

    private static int rowOf(ListView list, String surname) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The first row whose myojiKanji equals the surname wins.
            if (surname.equals(row(list, i).get("myojiKanji"))) {
                return i;
            }
        }
        throw new AssertionError(surname + " not listed");
    }

    private static void tap(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling the main looper runs the work posted by the click, such as dismissing, deleting
        // or reloading, before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertAskedForACondition() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals("検索条件を入力してください", shadowOf(dialog).getMessage().toString());
        dialog.dismiss();
        // Resetting forgets this dialog, so a later getLatestAlertDialog cannot return it again.
        ShadowAlertDialog.reset();
    }

    private static void clearHistory() {
        Application app = RuntimeEnvironment.getApplication();
        SqliteUserData data = SqliteUserData.getInstance(app, app.getAssets());
        // Page 1 is read again after each round, because deleting a page's rows moves the
        // following rows onto page 1. The loop ends when that page comes back empty.
        for (List<Map<String, Object>> page = data.getMyojiHistory(1); !page.isEmpty(); page = data.getMyojiHistory(1)) {
            for (Map<String, Object> row : page) {
                // historyId is stored as an Integer in each row map.
                data.deleteMyojiHistory((Integer) row.get("historyId"));
            }
        }
    }

    // the stand-in server's data set (stubs/server/data)

    private static long dataCount(String surname) throws Exception {
        // Each line holds the surname in the first cell and one count per prefecture after it. A
        // line reading "X,10, 20" sums to 30, with trim removing the space.
        for (String line : Files.readAllLines(Paths.get("stubs/server/data/prefecture_counts.csv"))) {
            String[] cells = line.split(",");
            if (cells[0].equals(surname)) {
                long total = 0;
                for (int i = 1; i < cells.length; i++) {
                    total += Long.parseLong(cells[i].trim());
                }
                return total;
            }
        }
        throw new AssertionError(surname);
    }

    private static JSONArray dataArray(String file) throws Exception {
        // The file is decoded as UTF-8 so that the kanji keys compare correctly.
        return new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/server/data", file)), StandardCharsets.UTF_8));
    }

    private static JSONObject dataSurname(String surname) throws Exception {
        JSONArray all = dataArray("surnames.json");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("myojiKanji").equals(surname)) {
                return all.getJSONObject(i);
            }
        }
        throw new AssertionError(surname);
    }

    /**
     * filter receives each surname object whole; the names that pass are collected into a set.
     */
    private static Set<String> dataSurnames(Predicate<JSONObject> filter) throws Exception {
        Set<String> names = new HashSet<>();
        JSONArray all = dataArray("surnames.json");
        for (int i = 0; i < all.length(); i++) {
            if (filter.test(all.getJSONObject(i))) {
                names.add(all.getJSONObject(i).getString("myojiKanji"));
            }
        }
        return names;
    }

    private static JSONObject dataOrigin(String surname) throws Exception {
        JSONArray all = dataArray("yurai.json");
        for (int i = 0; i < all.length(); i++) {
            // The origins file keys the surname as "myoji", not "myojiKanji".
            if (all.getJSONObject(i).getString("myoji").equals(surname)) {
                return all.getJSONObject(i);
            }
        }
        throw new AssertionError(surname);
    }

    /** Posts a form to the stand-in server as the app's own posting screens would. */
    private static String post(String path, String... keysAndValues) throws Exception {
        StringBuilder form = new StringBuilder();
        // Arguments alternate key, value, so an odd count fails at i + 1. Only values are
        // URL-encoded, which yields, for instance, "myojiKanji=%E7%94%B1…&yurai=…".
        for (int i = 0; i < keysAndValues.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(keysAndValues[i]).append('=')
                    .append(URLEncoder.encode(keysAndValues[i + 1], "UTF-8"));
        }
        Application app = RuntimeEnvironment.getApplication();
        // The host is read from the serverUrl string resource, the same one the app uses.
        HttpURLConnection c = (HttpURLConnection) new URL("https://" + app.getText(R.string.serverUrl) + path).openConnection();
        // Turning on output makes HttpURLConnection send a POST.
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // try-with-resources closes the body stream before the response is read.
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        // The whole response body is returned as text. On an error status, getInputStream throws
        // instead.
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
