/*
 * Checks the app's ranking screens against the server's data, starting each time from TopActivity
 * and moving on by tapping bottom tabs and rows of the Other list. Helpers wait until the fragment
 * in R.id.fragment is the expected class and resumed, and until a list has enough rows. They then
 * read cells from row views that the adapter builds, so every position counts headers and ad
 * slots. Clicking a surname row must open SearchResultFragment with that surname in its myojiKanji
 * argument; clicking headers and ad slots must leave the current fragment in place. Some tests
 * remove a fragment while it is loading to check that its progress dialog closes.
 */
package net.obdefen.myojiAndroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;

/** The rankings, from the app's start, against the stand-in server's data. */
@RunWith(RobolectricTestRunner.class)
public class RankingsTest {

    /** Taps a tab of the bottom row as a finger does, and brings the screen that it starts to the front. */
    private static FragmentActivity tapTab(Activity activity, int index) throws Exception {
        // Index into the bottom tab row; index 1 is the prefecture ranking and index 4 is Other.
        View tab = ((ViewGroup) activity.findViewById(android.R.id.tabs)).getChildAt(index);
        long now = SystemClock.uptimeMillis();
        // DOWN then UP at the same time and spot, as a tap is delivered.
        tab.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        tab.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        Intent next;
        // Skips any other activities started on the way until the SetFragmentActivity the tab
        // opens; if there is none, next becomes null and this throws.
        do {
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (!SetFragmentActivity.class.getName().equals(next.getComponent().getClassName()));
        return (FragmentActivity) AppLauncher.launch(next);
    }

    /** Opens a row of the Other tab (the list has an ad slot after its third row). */
    private static FragmentActivity otherRow(int item) throws Exception {
        FragmentActivity activity = tapTab(AppLauncher.startUntil(TopActivity.class), 4);
        ListView rows = shown(activity, OtherFragment.class).getView().findViewById(R.id.listView);
        // The ad slot takes position 3, so items from 3 on shift down one: item 1 clicks position
        // 1, item 4 clicks position 5, item 16 clicks position 17.
        click(rows, item < 3 ? item : item + 1);
        return activity;
    }

    /** Waits until the screen in front is of the given class and has its view. */
    private static <T extends Fragment> T shown(FragmentActivity activity, Class<T> cls) throws Exception {
        // The class name is the failure message; only the fragment in the R.id.fragment container
        // counts, and it must be resumed, not merely added.
        assertTrue(cls.getSimpleName(), AppLauncher.waitUntil(() -> {
            Fragment f = activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
            return cls.isInstance(f) && f.isResumed();
        }));
        return cls.cast(activity.getSupportFragmentManager().findFragmentById(R.id.fragment));
    }

    /** Waits until the list holds at least the given number of rows (headers and ad slots included). */
    private static <V extends AdapterView<?>> V filled(V list, int rows) throws Exception {
        // A missing adapter counts as not filled yet.
        assertTrue(AppLauncher.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() >= rows));
        return list;
    }

    private static View row(AdapterView<?> list, int position) {
        // A fresh view for the position, which works even for rows that are not on screen.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(AdapterView<?> list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    private static void click(AdapterView<?> list, int position) {
        // Passes the adapter's own item id, so the click listener receives the same values as a
        // real tap.
        list.performItemClick(row(list, position), position, list.getAdapter().getItemId(position));
    }

    /**
     * Throws if the fragment was given no arguments.
     */
    private static String argument(Fragment f, String key) {
        return f.getArguments().getString(key);
    }

    @Test
    public void thePrefectureTabRanksSurnamesByCountNationwideOrInTheChosenPrefecture() throws Exception {
        FragmentActivity activity = tapTab(AppLauncher.startUntil(TopActivity.class), 1);
        PrefectureRankingFragment ranking = shown(activity, PrefectureRankingFragment.class);
        // Two rows means the header plus at least one surname.
        ListView list = filled(ranking.getView().findViewById(R.id.list), 2);

        // nationwide: the header, 20 surnames and two ad slots
        assertEquals(23, list.getAdapter().getCount());
        // Position 0 is the header, so position 1 is the first-ranked surname.
        assertEquals("1位", text(list, 1, R.id.col1));
        assertEquals("佐藤", text(list, 1, R.id.col2));
        assertEquals("およそ1,870,000人", text(list, 1, R.id.col3));
        assertEquals("鈴木", text(list, 2, R.id.col2));

        ((Spinner) ranking.getView().findViewById(R.id.prefectureSpinner)).setSelection(47);
        ranking.getView().findViewById(R.id.searchButton).performClick();
        // The list is reloaded in place, so the test polls the first surname until the new
        // prefecture's data arrives.
        assertTrue(AppLauncher.waitUntil(() -> text(list, 1, R.id.col2).equals("比嘉")));
        assertEquals("およそ28,940人", text(list, 1, R.id.col3));
        assertEquals("佐藤", text(list, 2, R.id.col2));
        assertEquals("金城", text(list, 3, R.id.col2));

        // the header and the ad slot open nothing; the row after the ad slot is the 4th surname
        click(list, 0);
        // Position 4 is the ad slot after ranks 1 to 3, so rank 4 sits at position 5.
        click(list, 4);
        // Identity comparison: the same fragment object must still be in front, so no screen was
        // opened.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment) == ranking);
        assertEquals("高橋", text(list, 5, R.id.col2));
        click(list, 5);
        assertEquals("高橋", argument(shown(activity, SearchResultFragment.class), "myojiKanji"));
    }

    private static FragmentActivity searchResult(String myojiKanji) throws Exception {
        // Starts TopActivity first so the app is set up before the activity below is launched
        // directly.
        AppLauncher.startUntil(TopActivity.class);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetFragmentActivity.class);
        // SetFragmentActivity takes the fragment's class name and a HashMap of string arguments as
        // extras.
        intent.putExtra("fragment", SearchResultFragment.class.getName());
        HashMap<String, String> extra = new HashMap<>();
        extra.put("myojiKanji", myojiKanji);
        intent.putExtra("extra", extra);
        return (FragmentActivity) AppLauncher.launch(intent);
    }

    /** From a surname's search result to its table by prefecture. */
    private static ListView prefectureTable(FragmentActivity activity, String myojiKanji) throws Exception {
        Button button = shown(activity, SearchResultFragment.class).getView().findViewById(R.id.myojiPrefectureRankingButton);
        // The button's text starts with the surname and the button is enabled only once the result
        // has loaded, so clicking earlier could do nothing.
        assertTrue(AppLauncher.waitUntil(() -> button.getText().toString().startsWith(myojiKanji) && button.isEnabled()));
        button.performClick();
        MyojiPrefectureRankingFragment table = shown(activity, MyojiPrefectureRankingFragment.class);
        // 48 rows: the header plus one row for each of the 47 prefectures.
        return filled(table.getView().findViewById(R.id.list), 48);
    }

    @Test
    public void aSurnamesTableShowsItsRankInEachPrefectureAndOpensThatPrefectureAndTheMap() throws Exception {
        FragmentActivity activity = searchResult("比嘉");
        ListView table = prefectureTable(activity, "比嘉");

        assertEquals(48, table.getAdapter().getCount());
        // Row 47 is the last prefecture.
        assertEquals("沖縄県", text(table, 47, R.id.col1));
        assertEquals("1位", text(table, 47, R.id.col2));
        assertEquals("およそ28,940人", text(table, 47, R.id.col3));

        click(table, 47);
        PrefectureRankingFragment ranking = shown(activity, PrefectureRankingFragment.class);
        // Clicking the table row opens the prefecture ranking with the spinner already on that
        // prefecture.
        assertEquals(47, ((Spinner) ranking.getView().findViewById(R.id.prefectureSpinner)).getSelectedItemPosition());
        ListView list = filled(ranking.getView().findViewById(R.id.list), 2);
        assertEquals("比嘉", text(list, 1, R.id.col2));

        activity.onBackPressed();
        // Going back recreates the table's view, so the list is looked up again.
        table = filled(shown(activity, MyojiPrefectureRankingFragment.class).getView().findViewById(R.id.list), 48);
        View header = row(table, 0);
        // The map button sits in the header row.
        header.findViewById(R.id.mapButton).performClick();
        MyojiPrefectureRankingMapFragment map = shown(activity, MyojiPrefectureRankingMapFragment.class);
        WebView web = map.getView().findViewById(R.id.mapWebView);
        // The surname goes into the query string percent-encoded as UTF-8.
        assertEquals("https://" + activity.getText(R.string.serverUrl) + "/mapp/myojiPrefectureRanking.htm?myojiKanji=%E6%AF%94%E5%98%89",
                shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void aPrefectureWithoutTheSurnameIsUnderSurveyAndTheHeaderOpensNothing() throws Exception {
        FragmentActivity activity = searchResult("徳川");
        ListView table = prefectureTable(activity, "徳川");

        assertEquals("北海道", text(table, 1, R.id.col1));
        // A prefecture without the surname gets no rank; its count column shows the under-survey
        // text.
        assertEquals("", text(table, 1, R.id.col2));
        assertEquals("調査中", text(table, 1, R.id.col3));
        assertEquals("長野県", text(table, 20, R.id.col1));
        // Only the suffix is checked, so the rank's number may change with the data.
        assertTrue(text(table, 20, R.id.col2).endsWith("位"));
        assertEquals("およそ470人", text(table, 20, R.id.col3));

        Fragment shownBefore = activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
        click(table, 0);
        // Runs anything the click posted to the main looper before checking that nothing changed.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment) == shownBefore);
    }

    @Test
    public void theDailyAndMonthlyAccessRankingsListTheMostSearchedSurnames() throws Exception {
        FragmentActivity activity = otherRow(1);
        ListView daily = filled(shown(activity, MyojiAccessDailyFragment.class).getView().findViewById(R.id.list), 2);
        // the header, 30 surnames and two ad slots
        assertEquals(33, daily.getAdapter().getCount());
        assertEquals("1位", text(daily, 1, R.id.col1));
        assertEquals("鈴木", text(daily, 1, R.id.col2));
        // Rank 11 is at position 12: the header at 0, ranks 1 to 3 at 1 to 3, the ad slot at 4,
        // and ranks 4 to 11 at 5 to 12.
        assertEquals("11位", text(daily, 12, R.id.col1));
        // The header click must open nothing, or the next click would go to another screen.
        click(daily, 0);
        click(daily, 1);
        assertEquals("鈴木", argument(shown(activity, SearchResultFragment.class), "myojiKanji"));

        activity = otherRow(6);
        GridView monthly = filled(shown(activity, MyojiAccessMonthlyFragment.class).getView().findViewById(R.id.list), 30);
        // two columns: ranks 1 to 15 on the left, 16 to 30 on the right
        assertEquals(2, monthly.getNumColumns());
        assertEquals("1位", text(monthly, 0, R.id.col1));
        // A grid has no header row, so position 0 is rank 1.
        assertEquals("渡辺", text(monthly, 0, R.id.col2));
        // The grid fills row by row: position 1 is the right column's first cell (rank 16) and
        // position 2 is rank 2.
        assertEquals("16位", text(monthly, 1, R.id.col1));
        assertEquals("2位", text(monthly, 2, R.id.col1));
        click(monthly, 0);
        assertEquals("渡辺", argument(shown(activity, SearchResultFragment.class), "myojiKanji"));
    }

    @Test
    public void theDailyRankingShowsItsAdSlotAgainAfterBackFromASurname() throws Exception {
        FragmentActivity activity = otherRow(1);
        ListView daily = filled(shown(activity, MyojiAccessDailyFragment.class).getView().findViewById(R.id.list), 12);
        // Scrolls until position 11 is the first visible row, past the first ad slot; idle lets
        // the layout and any ad work run.
        daily.setSelection(11);
        shadowOf(Looper.getMainLooper()).idle();
        click(daily, 1);
        shown(activity, SearchResultFragment.class);

        activity.onBackPressed();
        // The list comes back with a new view after going back and must fill again.
        ListView again = filled(shown(activity, MyojiAccessDailyFragment.class).getView().findViewById(R.id.list), 12);
        again.setSelection(11);
        shadowOf(Looper.getMainLooper()).idle();
        // The rebuilt list still scrolls to position 11, so it was rebuilt with all its rows and
        // slots instead of being left short.
        assertEquals(11, again.getFirstVisiblePosition());
    }

    @Test
    public void theHalfYearRankingShowsTheNewestPeriodFirstAndTheChosenOneOnSearch() throws Exception {
        FragmentActivity activity = otherRow(7);
        HalfYearAccessRankingFragment ranking = shown(activity, HalfYearAccessRankingFragment.class);
        ListView list = filled(ranking.getView().findViewById(R.id.list), 2);
        Spinner periods = ranking.getView().findViewById(R.id.rankingSpinner);
        TextView comments = ranking.getView().findViewById(R.id.textViewComments);

        assertEquals(2, periods.getCount());
        // The newest period is listed first and is the one shown on opening.
        assertEquals("2025年上半期（1月〜6月）", periods.getItemAtPosition(0));
        assertEquals("山本", text(list, 1, R.id.col2));
        assertEquals("2025年上半期（1月〜6月）の1位は山本さんでした。", comments.getText().toString());

        periods.setSelection(1);
        // Changing the spinner alone does not reload; the search button loads the chosen period.
        ranking.getView().findViewById(R.id.searchButton).performClick();
        assertTrue(AppLauncher.waitUntil(() -> text(list, 1, R.id.col2).equals("田中")));
        assertEquals("1位", text(list, 1, R.id.col1));
        assertEquals("2024年下半期（7月〜12月）の1位は田中さんでした。", comments.getText().toString());

        click(list, 0);
        // Position 11 opens nothing, like the header.
        click(list, 11);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment) == ranking);
        click(list, 1);
        assertEquals("田中", argument(shown(activity, SearchResultFragment.class), "myojiKanji"));
    }

    @Test
    public void leavingTheHalfYearRankingWhileItLoadsClosesItsDialog() throws Exception {
        FragmentActivity activity = otherRow(7);
        HalfYearAccessRankingFragment ranking = shown(activity, HalfYearAccessRankingFragment.class);
        // commitNow removes the fragment synchronously while its first load is still running.
        activity.getSupportFragmentManager().beginTransaction().remove(ranking).commitNow();
        // Reads the fragment's own dialog field, which must be dismissed even though the fragment
        // is gone.
        assertTrue(AppLauncher.waitUntil(() -> !ranking.progressDialog.isShowing()));
    }

    @Test
    public void leavingTheFullNameHalfYearRankingWhileItLoadsClosesItsDialog() throws Exception {
        FragmentActivity activity = otherRow(12);
        shown(activity, FullNameTopFragment.class).getView().findViewById(R.id.myojiNamaeAccessRankingHalfYearButton).performClick();
        MyojiNamaeAccessRankingHalfYearFragment ranking = shown(activity, MyojiNamaeAccessRankingHalfYearFragment.class);
        activity.getSupportFragmentManager().beginTransaction().remove(ranking).commitNow();
        // This fragment's dialog is reached as the latest dialog the shadow recorded.
        assertTrue(AppLauncher.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing()));
    }

    @Test
    public void theRareNameKindsOpenTheSurnamesOfTheChosenKind() throws Exception {
        FragmentActivity activity = otherRow(4);
        // The fragment's root view is itself the list of kinds.
        ListView kinds = filled((ListView) shown(activity, RareNameTopFragment.class).getView(), 4);
        assertEquals(4, kinds.getAdapter().getCount());
        assertEquals("一文字の名字", kinds.getAdapter().getItem(0));

        click(kinds, 0);
        RareNameFragment rare = shown(activity, RareNameFragment.class);
        // The chosen kind becomes the action bar's title.
        assertEquals("一文字の名字", activity.getActionBar().getTitle());
        TextView comments = rare.getView().findViewById(R.id.textViewComments);
        assertEquals(View.VISIBLE, comments.getVisibility());
        assertEquals("漢字一文字で書く名字のランキングです。", comments.getText().toString());
        ListView list = filled(rare.getView().findViewById(R.id.list), 3);
        assertEquals(3, list.getAdapter().getCount());
        // numTextView holds the rank; col1 to col3 hold the surname and two numbers, whose meaning
        // the test does not name.
        assertEquals("1", text(list, 1, R.id.numTextView));
        assertEquals("林", text(list, 1, R.id.col1));
        assertEquals("18", text(list, 1, R.id.col2));
        assertEquals("530020", text(list, 1, R.id.col3));
        assertEquals("森", text(list, 2, R.id.col1));

        click(list, 0);
        // The header opens nothing.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment) == rare);
        click(list, 2);
        assertEquals("森", argument(shown(activity, SearchResultFragment.class), "myojiKanji"));
    }

    @Test
    public void theWorldRankingListsTheUnitedStatesFirstAndThenTheChosenCountry() throws Exception {
        FragmentActivity activity = otherRow(16);
        WorldRankingFragment world = shown(activity, WorldRankingFragment.class);
        ListView list = filled(world.getView().findViewById(R.id.list), 1);
        Spinner countries = world.getView().findViewById(R.id.countrySpinner);

        // This list has no header, so position 0 is the first surname.
        assertEquals("1位", text(list, 0, R.id.col1));
        assertEquals("Smith", text(list, 0, R.id.col2));
        assertEquals("およそ2,440,000人", text(list, 0, R.id.col3));
        assertEquals("【読み】スミス　【人口比】0.74%", text(list, 0, R.id.col4));
        // The countries load separately from the first list, so the spinner is polled until its 7
        // entries arrive.
        assertTrue(AppLauncher.waitUntil(() -> countries.getCount() == 7));

        countries.setSelection(4);
        assertEquals("韓国", countries.getSelectedItem());
        world.getView().findViewById(R.id.searchButton).performClick();
        // Search reloads the same list in place; the first surname tells when the chosen country's
        // data has arrived.
        assertTrue(AppLauncher.waitUntil(() -> text(list, 0, R.id.col2).equals("김")));
        assertEquals(5, list.getAdapter().getCount());
        assertEquals("이", text(list, 1, R.id.col2));
    }

    @Test
    public void aWorldSearchBeforeTheCountriesHaveLoadedDoesNothing() throws Exception {
        WorldRankingFragment world = shown(otherRow(16), WorldRankingFragment.class);
        // Clicked before the countries have loaded; the list must still end up showing the initial
        // country's data.
        world.getView().findViewById(R.id.searchButton).performClick();
        ListView list = filled(world.getView().findViewById(R.id.list), 1);
        assertEquals("Smith", text(list, 0, R.id.col2));
    }

    @Test
    public void aWorldSearchShowsItsProgressDialog() throws Exception {
        WorldRankingFragment world = shown(otherRow(16), WorldRankingFragment.class);
        filled(world.getView().findViewById(R.id.list), 1);
        Spinner countries = world.getView().findViewById(R.id.countrySpinner);
        assertTrue(AppLauncher.waitUntil(() -> countries.getCount() == 7));
        world.getView().findViewById(R.id.searchButton).performClick();
        // Checked right after the click, before the looper runs, so the dialog must already be
        // showing when the request starts.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aFullNameSearchShowsItsRankAndEstimatedCount() throws Exception {
        FragmentActivity activity = otherRow(12);
        FullNameTopFragment top = shown(activity, FullNameTopFragment.class);

        top.getView().findViewById(R.id.searchButton).performClick();
        // Searching with both fields empty is refused with a message.
        assertEquals("名字と名前を入力してください。",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        ((EditText) top.getView().findViewById(R.id.myojiKanjiText)).setText("山田");
        ((EditText) top.getView().findViewById(R.id.namaeText)).setText("太郎");
        top.getView().findViewById(R.id.searchButton).performClick();
        FullNameSearchResultFragment result = shown(activity, FullNameSearchResultFragment.class);
        TextView rank = result.getView().findViewById(R.id.rankText);
        assertTrue(AppLauncher.waitUntil(() -> rank.getText().length() > 0));
        assertEquals("山田 太郎さん 同姓同名は…", ((TextView) result.getView().findViewById(R.id.myojiNamaeText)).getText().toString());
        assertEquals("4位", rank.getText().toString());
        assertEquals("およそ8,700人", ((TextView) result.getView().findViewById(R.id.countText)).getText().toString());

        // a full name that the server doesn't know: its other source is offline here, so no rank and no count
        activity.onBackPressed();
        // Going back recreates the view, so the fragment is looked up again; the surname field
        // keeps its text, as the title below shows.
        top = shown(activity, FullNameTopFragment.class);
        ((EditText) top.getView().findViewById(R.id.namaeText)).setText("未登録");
        top.getView().findViewById(R.id.searchButton).performClick();
        result = shown(activity, FullNameSearchResultFragment.class);
        TextView title = result.getView().findViewById(R.id.myojiNamaeText);
        // The title is filled even when no rank comes back, so its text marks that the result has
        // loaded.
        assertTrue(AppLauncher.waitUntil(() -> title.getText().length() > 0));
        assertEquals("山田 未登録さん 同姓同名は…", title.getText().toString());
        assertEquals("", ((TextView) result.getView().findViewById(R.id.rankText)).getText().toString());
        assertEquals("", ((TextView) result.getView().findViewById(R.id.countText)).getText().toString());
    }

    @Test
    public void theFullNameRankingsOpenTheFullNamesTheyList() throws Exception {
        FragmentActivity activity = otherRow(12);
        shown(activity, FullNameTopFragment.class).getView().findViewById(R.id.myojiNamaeRankingButton).performClick();
        ListView byCount = filled(shown(activity, MyojiNamaeRankingFragment.class).getView().findViewById(R.id.list), 13);
        // This list has no header, so position 0 is rank 1.
        assertEquals("1位", text(byCount, 0, R.id.col1));
        assertEquals("佐藤 健太", text(byCount, 0, R.id.col2));
        assertEquals("およそ12,000人", text(byCount, 0, R.id.col3));
        click(byCount, 0);
        // Clicking a full name opens a dialog with one entry for the surname and one for the given
        // name.
        AlertDialog fortunes = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("佐藤さん 本日の運勢", fortunes.getListView().getAdapter().getItem(0).toString());
        assertEquals("健太さん 本日の運勢", fortunes.getListView().getAdapter().getItem(1).toString());
        // Dismissed so it does not stay over the screens opened next.
        fortunes.dismiss();

        activity.onBackPressed();
        shown(activity, FullNameTopFragment.class).getView().findViewById(R.id.myojiNamaeAccessRankingButton).performClick();
        MyojiNamaeAccessRankingFragment access = shown(activity, MyojiNamaeAccessRankingFragment.class);
        // The access ranking shows a daily and a monthly list side by side, each filled
        // separately.
        ListView daily = filled(access.getView().findViewById(R.id.list_daily), 10);
        ListView monthly = filled(access.getView().findViewById(R.id.list_monthly), 10);
        assertEquals("山田 太郎", text(daily, 0, R.id.col2));
        assertEquals("山田 太郎", text(monthly, 0, R.id.col2));
        click(monthly, 1);
        FullNameSearchResultFragment result = shown(activity, FullNameSearchResultFragment.class);
        // The row's text is the surname and the given name joined by a space, and the result gets
        // them as two arguments.
        assertEquals(text(monthly, 1, R.id.col2), argument(result, "myojiKanji") + " " + argument(result, "namae"));

        activity.onBackPressed();
        // Two steps back: from the result to the access ranking, then to the full-name top screen.
        activity.onBackPressed();
        shown(activity, FullNameTopFragment.class).getView().findViewById(R.id.myojiNamaeAccessRankingHalfYearButton).performClick();
        MyojiNamaeAccessRankingHalfYearFragment halfYear = shown(activity, MyojiNamaeAccessRankingHalfYearFragment.class);
        ListView list = filled(halfYear.getView().findViewById(R.id.list), 13);
        // The newest period is selected on opening.
        assertEquals("2025年上半期（1月〜6月）", ((Spinner) halfYear.getView().findViewById(R.id.rankingSpinner)).getSelectedItem());
        assertEquals("山田 太郎", text(list, 0, R.id.col2));
        assertEquals("田中 太郎", text(list, 1, R.id.col2));
        assertEquals("およそ8,700人", text(list, 0, R.id.col3));
        click(list, 1);
        result = shown(activity, FullNameSearchResultFragment.class);
        assertEquals("田中", argument(result, "myojiKanji"));
        assertEquals("太郎", argument(result, "namae"));
    }
}
