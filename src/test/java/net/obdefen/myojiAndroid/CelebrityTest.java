/*
 * Drives the celebrity screens end to end under Robolectric by acting as the user. Each test opens
 * a screen through SetFragmentActivity with open(), then waits for its fragment with shown() and
 * for its list with loaded(). It reads rows column by column through the list's adapter and
 * answers the app's dialogs by their titles. Login and logout only write or remove the email and
 * password hash in the app's shared preferences, so no login screen is involved. Every wait goes
 * through AppLauncher.waitUntil inside an assertion, so a screen, list or dialog that never
 * appears fails with a named message.
 */
package net.obdefen.myojiAndroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.test.platform.app.InstrumentationRegistry;

import net.obdefen.util.string.StringUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import standin.server.StandInServer;

/** Celebrities: a surname's celebrities, adding and editing one, my list, the access rankings, today's celebrities. */
@RunWith(RobolectricTestRunner.class)
public class CelebrityTest {

    /**
     * Runs before each test, so the app has passed its start-up as far as TopActivity before any
     * screen is opened on top of it.
     */
    @Before
    public void startTheApp() throws Exception {
        AppLauncher.startUntil(TopActivity.class);
    }

    // ---------------------------------------------------------------- what the user does

    @Test
    public void aSurnamesCelebritiesOpenFromItsSearchResultAndFromALink() throws Exception {
        // The surname travels as the myojiKanji extra; the celebrity button then replaces the
        // search result with MyojiCelebrityFragment in the same activity.
        FragmentActivity a = open(SearchResultFragment.class, "myojiKanji", "佐藤");
        Fragment result = shown(a, SearchResultFragment.class);
        result.getView().findViewById(R.id.myojiCelebrityButton).performClick();
        ListView list = loaded(shown(a, MyojiCelebrityFragment.class), R.id.list);
        // Rows are read in adapter order; col1 holds the full name, col2 the birth date and col3
        // the genre.
        assertEquals(Arrays.asList("佐藤 一郎", "佐藤 みどり"), column(list, R.id.col1));
        assertEquals(Arrays.asList("1975年4月1日", "1988年8月15日"), column(list, R.id.col2));
        assertEquals(Arrays.asList("スポーツ選手", "芸能人"), column(list, R.id.col3));

        // A web link to the celebrity page must resolve to MyojiCelebrityActivity through an
        // intent filter, with the surname in the link's query.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://main-site.example/myojiCelebrity.htm?myojiKanji=%E9%88%B4%E6%9C%A8"));
        ResolveInfo handler = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0);
        assertEquals(MyojiCelebrityActivity.class.getName(), handler.activityInfo.name);
        // resolveActivity only names the handler; setting the class explicitly makes launch()
        // start exactly that activity with the link as its data.
        link.setClassName(handler.activityInfo.packageName, handler.activityInfo.name);
        FragmentActivity fromLink = (FragmentActivity) AppLauncher.launch(link);
        list = loaded(shown(fromLink, MyojiCelebrityFragment.class), R.id.list);
        assertEquals(Arrays.asList("鈴木 健太"), column(list, R.id.col1));
    }

    @Test
    public void aCelebrityAddedToASurnameIsListedThereAndCanBeEditedFromItsMenu() throws Exception {
        // The login is written before the screen opens, so the screen finds a logged-in user in
        // the preferences.
        login("ippan@mail.example", "ippan-pass");
        FragmentActivity a = open(MyojiCelebrityFragment.class, "myojiKanji", "朝霧");
        // The surname starts with no celebrities, so the one added below is the only row
        // afterwards.
        assertEquals(0, loaded(shown(a, MyojiCelebrityFragment.class), R.id.list).getCount());
        // These are spinner positions: month 8 and day 15 come back as 1990年8月15日, and genre 2
        // comes back as 芸能人 in the rows checked below.
        add(a, "新", "1990", 8, 15, 2, "初登録");
        saved(a);

        // Reopening fetches the list again, so the rows show what the save stored rather than what
        // the form held.
        a = open(MyojiCelebrityFragment.class, "myojiKanji", "朝霧");
        ListView list = loaded(shown(a, MyojiCelebrityFragment.class), R.id.list);
        assertEquals(Arrays.asList("朝霧 新"), column(list, R.id.col1));
        assertEquals(Arrays.asList("1990年8月15日"), column(list, R.id.col2));
        assertEquals(Arrays.asList("芸能人"), column(list, R.id.col3));
        // col5 carries the comment behind a 【備考】 prefix.
        assertEquals(Arrays.asList("【備考】初登録"), column(list, R.id.col5));

        // A tapped row opens a menu dialog with an empty title, which choose() looks for.
        tapRow(list, 0);
        choose("編集");
        MyojiCelebrityEditFragment edit = shown(a, MyojiCelebrityEditFragment.class);
        EditText name = edit.getView().findViewById(R.id.nameText);
        // The form fills in only after the celebrity's data arrives, so the test waits for the
        // name instead of reading it at once.
        assertTrue(AppLauncher.waitUntil(() -> "新".equals(name.getText().toString())));
        assertEquals("朝霧", text(edit, R.id.myojiKanjiText));
        assertEquals("1990", text(edit, R.id.yearText));
        // The stored month and genre come back as the same spinner positions that add() chose.
        assertEquals(8, ((Spinner) edit.getView().findViewById(R.id.monthSpinner)).getSelectedItemPosition());
        assertEquals(2, ((Spinner) edit.getView().findViewById(R.id.genreSpinner)).getSelectedItemPosition());
        ((EditText) edit.getView().findViewById(R.id.commentText)).setText("書き直し");
        // Editing goes through the same confirm dialog and 投稿完了 answer as adding.
        submit(edit);
        saved(a);

        list = loaded(shown(open(MyojiCelebrityFragment.class, "myojiKanji", "朝霧"), MyojiCelebrityFragment.class), R.id.list);
        assertEquals(Arrays.asList("【備考】書き直し"), column(list, R.id.col5));
    }

    @Test
    public void myListShowsTheCelebritiesIRegisteredAndDeletesOne() throws Exception {
        login("premium@mail.example", "premium-pass");
        FragmentActivity a = open(MyojiCelebrityFragment.class, "myojiKanji", "雲母");
        loaded(shown(a, MyojiCelebrityFragment.class), R.id.list);
        // An empty year, with month and day at position 0, still saves, so the birth date is
        // optional.
        add(a, "花子", "", 0, 0, 11, "");
        saved(a);

        a = open(MyojiCelebrityFragment.class, "myojiKanji", "雲母");
        Fragment celebrities = shown(a, MyojiCelebrityFragment.class);
        loaded(celebrities, R.id.list);
        // celebrityListButton opens my list in place of the surname's celebrities.
        celebrities.getView().findViewById(R.id.celebrityListButton).performClick();
        ListView mine = loaded(shown(a, CelebrityListFragment.class), R.id.list);
        List<String> names = column(mine, R.id.col1);
        // Only inclusion is checked, so the list may hold further rows; on failure the message
        // shows the whole column.
        assertTrue(names.toString(), names.containsAll(Arrays.asList("佐藤 一郎", "鈴木 健太", "雲母 花子")));
        // 佐藤 みどり is listed under 佐藤 but is not in this user's list.
        assertFalse(names.contains("佐藤 みどり"));

        // The row is found by name, because its position depends on the list's order.
        tapRow(mine, names.indexOf("雲母 花子"));
        choose("削除");
        // Deletion asks for confirmation and then reports 削除完了; both dialogs are answered with
        // their neutral button.
        dialog("有名人を削除").getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        dialog("削除完了").getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // The list reloads after deleting, so the test waits for the row to disappear.
        assertTrue(AppLauncher.waitUntil(() -> !column(mine, R.id.col1).contains("雲母 花子")));
        assertTrue(column(mine, R.id.col1).contains("佐藤 一郎"));
    }

    @Test
    public void theDailyAccessRankingListsTheCelebritiesByTodaysAccesses() throws Exception {
        // The daily ranking is reached through its row on the Other tab.
        FragmentActivity a = openOtherRow("有名人日別ランキング");
        ListView list = loaded(shown(a, CelebrityAccessDailyFragment.class), R.id.list);
        // col6 holds the rank text, so the first row reads 1位.
        assertEquals("1位", column(list, R.id.col6).get(0));
        assertEquals("佐藤 みどり", column(list, R.id.col1).get(0));
        assertEquals("1988年8月15日", column(list, R.id.col2).get(0));

        tapRow(list, 0);
        // 名字の由来 on a ranking row leads to the search result for the celebrity's surname, passed as
        // the fragment's myojiKanji argument.
        choose("名字の由来");
        assertEquals("佐藤", shown(a, SearchResultFragment.class).getArguments().getString("myojiKanji"));
    }

    @Test
    public void theHalfYearRankingListsThePeriodChosen() throws Exception {
        FragmentActivity a = openOtherRow("有名人年間・半期ランキング");
        CelebrityAccessHalfYearFragment halfYear = shown(a, CelebrityAccessHalfYearFragment.class);
        ListView list = loaded(halfYear, R.id.list);
        Spinner periods = halfYear.getView().findViewById(R.id.rankingSpinner);
        // Position 0 of the period spinner is the period the screen shows first.
        assertEquals("2025年上半期（1月〜6月）", periods.getItemAtPosition(0));
        assertEquals(Arrays.asList("佐藤 みどり", "山本 さくら"), column(list, R.id.col_name).subList(0, 2));
        assertEquals("1位", column(list, R.id.col_rank).get(0));

        // A new period takes effect only when searchButton is pressed; after that, the second row
        // turns to 佐藤 一郎.
        periods.setSelection(1);
        halfYear.getView().findViewById(R.id.searchButton).performClick();
        assertTrue(AppLauncher.waitUntil(() -> "佐藤 一郎".equals(column(list, R.id.col_name).get(1))));

        // Row 1 of the new period is 佐藤 一郎, so its surname result is 佐藤 as well.
        tapRow(list, 1);
        choose("名字の由来");
        assertEquals("佐藤", shown(a, SearchResultFragment.class).getArguments().getString("myojiKanji"));
    }

    @Test
    public void todaysCelebritiesForADateListThoseBornThatDay() throws Exception {
        FragmentActivity a = openOtherRow("本日誕生日の有名人");
        TodaysCelebrityFragment todays = shown(a, TodaysCelebrityFragment.class);
        ListView list = loaded(todays, R.id.list);
        ((Spinner) todays.getView().findViewById(R.id.monthSpinner)).setSelection(7);
        ((Spinner) todays.getView().findViewById(R.id.daySpinner)).setSelection(14);
        // Here positions count from month 1 and day 1, so positions 7 and 14 give 8月15日, as the
        // title shows; the edit form instead maps positions 8 and 15 to the same date.
        todays.getView().findViewById(R.id.searchButton).performClick();
        // In this screen col2 holds only the year, and the action bar title names the date.
        assertTrue(AppLauncher.waitUntil(() -> column(list, R.id.col1).equals(Arrays.asList("佐藤 みどり"))));
        assertEquals(Arrays.asList("1988年"), column(list, R.id.col2));
        assertEquals(Arrays.asList("芸能人"), column(list, R.id.col3));
        assertEquals("8月15日誕生日の有名人", a.getActionBar().getTitle().toString());
    }

    // ---------------------------------------------------------------- the branches they rest on

    @Test
    public void aNewCelebrityOfTheSameNameIsShownForCheckingBeforeItIsSaved() throws Exception {
        login("ippan@mail.example", "ippan-pass");
        FragmentActivity a = open(MyojiCelebrityFragment.class, "myojiKanji", "東雲");
        loaded(shown(a, MyojiCelebrityFragment.class), R.id.list);
        // The first 東雲 太郎, with year 1980, month 1, day 1 and genre 1, is saved as usual.
        add(a, "太郎", "1980", 1, 1, 1, "");
        saved(a);

        a = open(MyojiCelebrityFragment.class, "myojiKanji", "東雲");
        loaded(shown(a, MyojiCelebrityFragment.class), R.id.list);
        // Adding the same name again shows a check dialog, recognised by its okButton, that lists
        // the existing celebrities of that name before anything is saved.
        MyojiCelebrityEditFragment edit = add(a, "太郎", "1980", 1, 1, 1, "");
        Dialog check = checkDialog();
        assertEquals(Arrays.asList("東雲 太郎"), column(check.findViewById(R.id.listView), R.id.col1));
        // Cancel closes the check dialog but leaves the form filled, so the same fragment can be
        // submitted again.
        check.findViewById(R.id.cancelButton).performClick();
        assertFalse(check.isShowing());

        submit(edit);
        // Going on with OK for an identical name and birth date is refused with an お知らせ message.
        checkDialog().findViewById(R.id.okButton).performClick();
        assertEquals("同じ人物が登録済みのため、保存できませんでした", message(dialog("お知らせ")));

        ((EditText) edit.getView().findViewById(R.id.yearText)).setText("1995");
        // With the year changed to 1995 the check dialog still appears for the same name, but the
        // save goes through, and the list then shows 1980 and 1995 in that order.
        submit(edit);
        checkDialog().findViewById(R.id.okButton).performClick();
        saved(a);
        ListView list = loaded(shown(open(MyojiCelebrityFragment.class, "myojiKanji", "東雲"), MyojiCelebrityFragment.class), R.id.list);
        assertEquals(Arrays.asList("1980年1月1日", "1995年1月1日"), column(list, R.id.col2));
    }

    @Test
    public void addingNeedsALoginAndAnUnsavedDraftIsKept() throws Exception {
        // Without a login, the add button asks in an 編集 dialog whose positive button leads to
        // PreferenceFragment.
        FragmentActivity a = open(MyojiCelebrityFragment.class, "myojiKanji", "霧島");
        Fragment celebrities = shown(a, MyojiCelebrityFragment.class);
        loaded(celebrities, R.id.list);
        celebrities.getView().findViewById(R.id.celebrityEditButton).performClick();
        dialog("編集").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shown(a, PreferenceFragment.class);

        login("ippan@mail.example", "ippan-pass");
        a = open(MyojiCelebrityFragment.class, "myojiKanji", "霧島");
        loaded(shown(a, MyojiCelebrityFragment.class), R.id.list);
        // fill() stops short of submitting, so the logout below happens while the draft is on
        // screen.
        MyojiCelebrityEditFragment edit = fill(a, "下書き", "2001", 2, 3, 4, "保存前");
        logout();
        // Submitting while logged out fails with 保存できませんでした.
        submit(edit);
        assertEquals("保存できませんでした", message(dialog("お知らせ")));

        login("ippan@mail.example", "ippan-pass");
        // Back returns to the surname's celebrities; the failed save added nothing, so the list is
        // still empty.
        a.onBackPressed();
        Fragment again = shown(a, MyojiCelebrityFragment.class);
        assertEquals(0, loaded(again, R.id.list).getCount());
        // Opening the add form again brings back the unsaved fields of the draft.
        again.getView().findViewById(R.id.celebrityEditButton).performClick();
        edit = shown(a, MyojiCelebrityEditFragment.class);
        assertEquals("下書き", text(edit, R.id.nameText));
        assertEquals("2001", text(edit, R.id.yearText));
        assertEquals(4, ((Spinner) edit.getView().findViewById(R.id.genreSpinner)).getSelectedItemPosition());
        assertEquals("保存前", text(edit, R.id.commentText));
        submit(edit);
        saved(a);
        // A successful save clears the kept draft, so the preferences no longer hold
        // celebrityName.
        Context app = RuntimeEnvironment.getApplication();
        assertFalse(app.getSharedPreferences(app.getString(R.string.prefs_name), 0).contains("celebrityName"));
    }

    @Test
    public void myListIsForPremiumMembersAndOthersAreOfferedPremium() throws Exception {
        // Logged out, the my-list button shows a マイ削除 dialog whose positive button leads to
        // PreferenceFragment.
        FragmentActivity a = open(MyojiCelebrityFragment.class, "myojiKanji", "佐藤");
        Fragment celebrities = shown(a, MyojiCelebrityFragment.class);
        loaded(celebrities, R.id.list);
        celebrities.getView().findViewById(R.id.celebrityListButton).performClick();
        dialog("マイ削除").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shown(a, PreferenceFragment.class);

        login("ippan@mail.example", "ippan-pass");
        a = open(MyojiCelebrityFragment.class, "myojiKanji", "佐藤");
        celebrities = shown(a, MyojiCelebrityFragment.class);
        loaded(celebrities, R.id.list);
        celebrities.getView().findViewById(R.id.celebrityListButton).performClick();
        // A logged-in member without premium gets the same dialog, but its positive button reads
        // プレミアム・Pro会員登録 and leads to JoinPremiumFragment.
        AlertDialog offer = dialog("マイ削除");
        assertEquals("プレミアム・Pro会員登録", offer.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shown(a, JoinPremiumFragment.class);
    }

    @Test
    public void aTapOnACelebrityCountsAnAccessThatTheDailyRankingShows() throws Exception {
        login("ippan@mail.example", "ippan-pass");
        FragmentActivity a = open(MyojiCelebrityFragment.class, "myojiKanji", "松風");
        loaded(shown(a, MyojiCelebrityFragment.class), R.id.list);
        add(a, "一", "", 0, 0, 3, "");
        saved(a);
        // A newly added celebrity has no accesses yet, so the daily ranking lacks it before any
        // tap.
        assertFalse(column(loaded(shown(openOtherRow("有名人日別ランキング"), CelebrityAccessDailyFragment.class), R.id.list),
                R.id.col1).contains("松風 一"));

        a = open(MyojiCelebrityFragment.class, "myojiKanji", "松風");
        // Tapping the row and choosing 名字の由来 counts the access, and after that the daily ranking
        // lists 松風 一.
        tapRow(loaded(shown(a, MyojiCelebrityFragment.class), R.id.list), 0);
        choose("名字の由来");
        shown(a, SearchResultFragment.class);
        ListView daily = loaded(shown(openOtherRow("有名人日別ランキング"), CelebrityAccessDailyFragment.class), R.id.list);
        assertTrue(column(daily, R.id.col1).contains("松風 一"));
    }

    @Test
    public void aCelebrityOfMyListIsSharedWithItsGenre() throws Exception {
        login("premium@mail.example", "premium-pass");
        FragmentActivity a = open(MyojiCelebrityFragment.class, "myojiKanji", "佐藤");
        Fragment celebrities = shown(a, MyojiCelebrityFragment.class);
        loaded(celebrities, R.id.list);
        celebrities.getView().findViewById(R.id.celebrityListButton).performClick();
        ListView mine = loaded(shown(a, CelebrityListFragment.class), R.id.list);
        tapRow(mine, column(mine, R.id.col1).indexOf("佐藤 一郎"));
        choose("X(twitter)でつぶやく");
        // The share entry starts an activity whose data carries the message as its text query
        // parameter: the genre, then the name without its space.
        String tweet = shadowOf(a).getNextStartedActivity().getData().getQueryParameter("text");
        assertTrue(tweet, tweet.startsWith("【名字由来net】スポーツ選手 佐藤一郎さん"));
    }

    @Test
    public void anEditInProgressIsKeptWhenTheAppComesBack() throws Exception {
        login("ippan@mail.example", "ippan-pass");
        FragmentActivity a = open(MyojiCelebrityFragment.class, "myojiKanji", "鈴木");
        // Row 0 under 鈴木 is 健太's row, as the wait below confirms.
        tapRow(loaded(shown(a, MyojiCelebrityFragment.class), R.id.list), 0);
        choose("編集");
        EditText name = shown(a, MyojiCelebrityEditFragment.class).getView().findViewById(R.id.nameText);
        assertTrue(AppLauncher.waitUntil(() -> "健太".equals(name.getText().toString())));
        name.setText("健");
        // Stopping and then starting the activity mimics leaving the app and returning; the latest
        // dialog must then close, and the changed name must stay in the field.
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(a);
        InstrumentationRegistry.getInstrumentation().callActivityOnStart(a);
        assertTrue(AppLauncher.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing()));
        assertEquals("健", name.getText().toString());
    }

    @Test
    public void theHalfYearRankingSendsTheWholeTextByLine() throws Exception {
        PackageInfo line = new PackageInfo();
        line.packageName = "jp.naver.line.android";
        line.applicationInfo = new ApplicationInfo();
        line.applicationInfo.packageName = line.packageName;
        // The package is installed so the share menu finds the app it sends to and offers the
        // entry chosen below.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(line);
        FragmentActivity a = open(CelebrityAccessHalfYearFragment.class);
        tapRow(loaded(shown(a, CelebrityAccessHalfYearFragment.class), R.id.list), 0);
        choose("LINEで送る");
        // The message travels in the path of the started activity's data: the name without its
        // space, a fixed phrase, and the search-result URL for 佐藤.
        assertEquals("/text/佐藤みどりさんの名字の由来はこちらhttps://www.sample-site.example/searchResult.htm?myojiKanji=佐藤",
                shadowOf(a).getNextStartedActivity().getData().getPath());
    }

    @Test
    public void theHalfYearRankingTellsOfAFailedFetch() throws Exception {
        // The ranking screens title their failure dialog 有名人検索, while my list uses お知らせ.
        assertEquals(FETCH_FAILED, offlineMessage(CelebrityAccessHalfYearFragment.class, "有名人検索"));
    }

    @Test
    public void theDailyRankingTellsOfAFailedFetch() throws Exception {
        assertEquals(FETCH_FAILED, offlineMessage(CelebrityAccessDailyFragment.class, "有名人検索"));
    }

    @Test
    public void myListTellsOfAFailedFetch() throws Exception {
        assertEquals(FETCH_FAILED, offlineMessage(CelebrityListFragment.class, "お知らせ"));
    }

    // ---------------------------------------------------------------- acting as the user

    private static final String FETCH_FAILED = "データが取得できませんでした。しばらくお待ちいただき、再度お試しください。";

    /** Opens a screen while the server can't be reached; the message of the dialog with this title. */
    private static String offlineMessage(Class<? extends Fragment> screen, String title) throws Exception {
        // Stopping the server first makes the screen's fetch fail; the finally restarts it even
        // when the dialog never shows, so later tests can reach it.
        StandInServer.stop();
        try {
            open(screen);
            return message(dialog(title));
        } finally {
            StandInServer.start();
        }
    }

    /**
     * The app reads its login from two preference keys: the email and the StringUtil.hashPassword
     * hash. commit() writes synchronously, so the next screen sees them.
     */
    private static void login(String email, String password) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(app.getString(R.string.prefs_name), 0).edit()
                .putString(app.getString(R.string.email), email)
                .putString(app.getString(R.string.hashedPassword), StringUtil.hashPassword(password))
                .commit();
    }

    /**
     * Removes both login keys, so the app finds nobody logged in.
     */
    private static void logout() {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(app.getString(R.string.prefs_name), 0).edit()
                .remove(app.getString(R.string.email)).remove(app.getString(R.string.hashedPassword)).commit();
    }

    /** Opens a screen as the app's menus and banners do: SetFragmentActivity, the fragment's class name and its extras. */
    static FragmentActivity open(Class<? extends Fragment> fragment, String... extras) throws Exception {
        // SetFragmentActivity reads the fragment's class name from the fragment extra and its
        // arguments from the map under extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetFragmentActivity.class);
        intent.putExtra("fragment", fragment.getName());
        HashMap<String, String> extra = new HashMap<>();
        // Extras come as key and value pairs, so ("myojiKanji", "佐藤") makes one entry; an odd
        // count throws ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < extras.length; i += 2) {
            extra.put(extras[i], extras[i + 1]);
        }
        // The HashMap goes as a single Serializable extra.
        intent.putExtra("extra", extra);
        return (FragmentActivity) AppLauncher.launch(intent);
    }

    /** The Other tab (as its tab opens it) and one of its rows, by title. */
    private static FragmentActivity openOtherRow(String title) throws Exception {
        // tabIndex 4 is passed the way the Other tab itself passes it.
        FragmentActivity a = open(OtherFragment.class, "tabIndex", "4");
        ListView rows = shown(a, OtherFragment.class).getView().findViewById(R.id.listView);
        for (int i = 0; i < rows.getCount(); i++) {
            // Rows are built from the adapter rather than read off the screen, so rows out of view
            // are found too.
            View row = rows.getAdapter().getView(i, null, rows);
            TextView col1 = row.findViewById(R.id.col1);
            if (col1 != null && title.equals(col1.getText().toString())) {
                rows.performItemClick(row, i, i);
                return a;
            }
        }
        throw new AssertionError("no row " + title);
    }

    static <T extends Fragment> T shown(FragmentActivity a, Class<T> cls) throws InterruptedException {
        // Waits until the container with id fragment holds an instance of the class; an earlier
        // fragment still there keeps the wait going.
        assertTrue(cls.getSimpleName() + " shown", AppLauncher.waitUntil(
                () -> cls.isInstance(a.getSupportFragmentManager().findFragmentById(R.id.fragment))));
        // The fragment is looked up again, because the lambda's result is not kept.
        return cls.cast(a.getSupportFragmentManager().findFragmentById(R.id.fragment));
    }

    /** The screen's list once its data has come. */
    static ListView loaded(Fragment f, int listId) throws InterruptedException {
        ListView list = f.getView().findViewById(listId);
        // A list counts as loaded once it has an adapter; an empty adapter passes too, which the
        // empty-list checks above rely on.
        assertTrue("list loaded", AppLauncher.waitUntil(() -> list.getAdapter() != null));
        return list;
    }

    private static List<String> column(ListView list, int colId) {
        List<String> texts = new ArrayList<>();
        // Each row is built through the adapter with no recycled view and its colId TextView is
        // read; a row without that id throws NullPointerException.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(colId)).getText().toString());
        }
        return texts;
    }

    private static String text(Fragment f, int id) {
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }

    private static void tapRow(ListView list, int position) {
        // The position is also passed as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** The dialog with this title once it shows. */
    private static AlertDialog dialog(String title) throws InterruptedException {
        assertTrue("dialog " + title, AppLauncher.waitUntil(() -> {
            // Only the latest alert dialog is examined, so an older dialog with this title that a
            // newer one covers does not match.
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // String.valueOf turns a null title into "null", so dialog("") matches only a dialog
            // whose title is actually empty.
            return d != null && d.isShowing() && title.equals(String.valueOf(shadowOf(d).getTitle()));
        }));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(AlertDialog d) {
        return String.valueOf(shadowOf(d).getMessage());
    }

    /** Picks an entry of the menu that a tapped row shows. */
    private static void choose(String entry) throws InterruptedException {
        // The row's menu is the alert dialog with an empty title; its items are compared as
        // strings and the chosen entry is clicked by index.
        AlertDialog menu = dialog("");
        List<String> entries = new ArrayList<>();
        for (CharSequence item : shadowOf(menu).getItems()) {
            entries.add(item.toString());
        }
        // On failure the message lists the menu's entries.
        assertTrue(entries.toString(), entries.contains(entry));
        shadowOf(menu).clickOnItem(entries.indexOf(entry));
    }

    private static Dialog checkDialog() throws InterruptedException {
        // The check dialog is a plain Dialog with no title to match, so it is recognised by
        // holding okButton.
        assertTrue("check dialog", AppLauncher.waitUntil(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && d.findViewById(R.id.okButton) != null;
        }));
        return ShadowDialog.getLatestDialog();
    }

    /** Taps "add" on the surname's celebrities, fills the form and confirms it. */
    private static MyojiCelebrityEditFragment add(FragmentActivity a, String name, String year, int month, int day, int genre,
            String comment) throws InterruptedException {
        // Filling and submitting are split so that a test can act between them, as the draft test
        // does with fill().
        MyojiCelebrityEditFragment edit = fill(a, name, year, month, day, genre, comment);
        submit(edit);
        return edit;
    }

    private static MyojiCelebrityEditFragment fill(FragmentActivity a, String name, String year, int month, int day, int genre,
            String comment) throws InterruptedException {
        // Starts from the add button of the surname's celebrities, so that screen must be the one
        // showing.
        shown(a, MyojiCelebrityFragment.class).getView().findViewById(R.id.celebrityEditButton).performClick();
        MyojiCelebrityEditFragment edit = shown(a, MyojiCelebrityEditFragment.class);
        View v = edit.getView();
        ((EditText) v.findViewById(R.id.nameText)).setText(name);
        ((EditText) v.findViewById(R.id.yearText)).setText(year);
        ((Spinner) v.findViewById(R.id.monthSpinner)).setSelection(month);
        ((Spinner) v.findViewById(R.id.daySpinner)).setSelection(day);
        ((Spinner) v.findViewById(R.id.genreSpinner)).setSelection(genre);
        ((EditText) v.findViewById(R.id.commentText)).setText(comment);
        return edit;
    }

    private static void submit(MyojiCelebrityEditFragment edit) throws InterruptedException {
        edit.getView().findViewById(R.id.submitButton).performClick();
        // Every submit is confirmed through 入力内容を確定, and the positive button sends it.
        dialog("入力内容を確定").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The save's answer: done, and OK leads to the surname's result. */
    private static void saved(FragmentActivity a) throws InterruptedException {
        // Answering 投稿完了 returns to the surname's search result, where every save is expected to
        // end.
        dialog("投稿完了").getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shown(a, SearchResultFragment.class);
    }
}
