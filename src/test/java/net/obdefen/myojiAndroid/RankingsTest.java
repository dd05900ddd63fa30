package net.obdefen.myojiAndroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;

/** The rankings (jobs 8 to 13), from the app's start, against the stand-in server's data. */
@RunWith(RobolectricTestRunner.class)
public class RankingsTest {

    /** Taps a tab of the bottom row as a finger does, and brings the screen that it starts to the front. */
    private static FragmentActivity tapTab(Activity activity, int index) throws Exception {
        View tab = ((ViewGroup) activity.findViewById(android.R.id.tabs)).getChildAt(index);
        long now = SystemClock.uptimeMillis();
        tab.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        tab.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        Intent next;
        do {
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (!SetFragmentActivity.class.getName().equals(next.getComponent().getClassName()));
        return (FragmentActivity) AppLauncher.launch(next);
    }

    /** Opens a row of the Other tab (the list has an ad slot after its third row). */
    private static FragmentActivity otherRow(int item) throws Exception {
        FragmentActivity activity = tapTab(AppLauncher.startUntil(TopActivity.class), 4);
        ListView rows = shown(activity, OtherFragment.class).getView().findViewById(R.id.listView);
        click(rows, item < 3 ? item : item + 1);
        return activity;
    }

    /** Waits until the screen in front is of the given class and has its view. */
    private static <T extends Fragment> T shown(FragmentActivity activity, Class<T> cls) throws Exception {
        assertTrue(cls.getSimpleName(), AppLauncher.waitUntil(() -> {
            Fragment f = activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
            return cls.isInstance(f) && f.isResumed();
        }));
        return cls.cast(activity.getSupportFragmentManager().findFragmentById(R.id.fragment));
    }

    /** Waits until the list holds at least the given number of rows (headers and ad slots included). */
    private static <V extends AdapterView<?>> V filled(V list, int rows) throws Exception {
        assertTrue(AppLauncher.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() >= rows));
        return list;
    }

    private static View row(AdapterView<?> list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(AdapterView<?> list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    private static void click(AdapterView<?> list, int position) {
        list.performItemClick(row(list, position), position, list.getAdapter().getItemId(position));
    }

    private static String argument(Fragment f, String key) {
        return f.getArguments().getString(key);
    }

    @Test
    public void thePrefectureTabRanksSurnamesByCountNationwideOrInTheChosenPrefecture() throws Exception {
        FragmentActivity activity = tapTab(AppLauncher.startUntil(TopActivity.class), 1);
        PrefectureRankingFragment ranking = shown(activity, PrefectureRankingFragment.class);
        ListView list = filled(ranking.getView().findViewById(R.id.list), 2);

        // nationwide: the header, 20 surnames and two ad slots
        assertEquals(23, list.getAdapter().getCount());
        assertEquals("1位", text(list, 1, R.id.col1));
        assertEquals("佐藤", text(list, 1, R.id.col2));
        assertEquals("およそ1,870,000人", text(list, 1, R.id.col3));
        assertEquals("鈴木", text(list, 2, R.id.col2));

        ((Spinner) ranking.getView().findViewById(R.id.prefectureSpinner)).setSelection(47);
        ranking.getView().findViewById(R.id.searchButton).performClick();
        assertTrue(AppLauncher.waitUntil(() -> text(list, 1, R.id.col2).equals("比嘉")));
        assertEquals("およそ28,940人", text(list, 1, R.id.col3));
        assertEquals("佐藤", text(list, 2, R.id.col2));
        assertEquals("金城", text(list, 3, R.id.col2));

        // the header and the ad slot open nothing; the row after the ad slot is the 4th surname
        click(list, 0);
        click(list, 4);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment) == ranking);
        assertEquals("高橋", text(list, 5, R.id.col2));
        click(list, 5);
        assertEquals("高橋", argument(shown(activity, SearchResultFragment.class), "myojiKanji"));
    }

    private static FragmentActivity searchResult(String myojiKanji) throws Exception {
        AppLauncher.startUntil(TopActivity.class);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetFragmentActivity.class);
        intent.putExtra("fragment", SearchResultFragment.class.getName());
        HashMap<String, String> extra = new HashMap<>();
        extra.put("myojiKanji", myojiKanji);
        intent.putExtra("extra", extra);
        return (FragmentActivity) AppLauncher.launch(intent);
    }

    /** From a surname's search result to its table by prefecture. */
    private static ListView prefectureTable(FragmentActivity activity, String myojiKanji) throws Exception {
        Button button = shown(activity, SearchResultFragment.class).getView().findViewById(R.id.myojiPrefectureRankingButton);
        assertTrue(AppLauncher.waitUntil(() -> button.getText().toString().startsWith(myojiKanji) && button.isEnabled()));
        button.performClick();
        MyojiPrefectureRankingFragment table = shown(activity, MyojiPrefectureRankingFragment.class);
        return filled(table.getView().findViewById(R.id.list), 48);
    }

    @Test
    public void aSurnamesTableShowsItsRankInEachPrefectureAndOpensThatPrefectureAndTheMap() throws Exception {
        FragmentActivity activity = searchResult("比嘉");
        ListView table = prefectureTable(activity, "比嘉");

        assertEquals(48, table.getAdapter().getCount());
        assertEquals("沖縄県", text(table, 47, R.id.col1));
        assertEquals("1位", text(table, 47, R.id.col2));
        assertEquals("およそ28,940人", text(table, 47, R.id.col3));

        click(table, 47);
        PrefectureRankingFragment ranking = shown(activity, PrefectureRankingFragment.class);
        assertEquals(47, ((Spinner) ranking.getView().findViewById(R.id.prefectureSpinner)).getSelectedItemPosition());
        ListView list = filled(ranking.getView().findViewById(R.id.list), 2);
        assertEquals("比嘉", text(list, 1, R.id.col2));

        activity.onBackPressed();
        table = filled(shown(activity, MyojiPrefectureRankingFragment.class).getView().findViewById(R.id.list), 48);
        View header = row(table, 0);
        header.findViewById(R.id.mapButton).performClick();
        MyojiPrefectureRankingMapFragment map = shown(activity, MyojiPrefectureRankingMapFragment.class);
        WebView web = map.getView().findViewById(R.id.mapWebView);
        assertEquals("https://" + activity.getText(R.string.serverUrl) + "/mapp/myojiPrefectureRanking.htm?myojiKanji=%E6%AF%94%E5%98%89",
                shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void aPrefectureWithoutTheSurnameIsUnderSurveyAndTheHeaderOpensNothing() throws Exception {
        FragmentActivity activity = searchResult("徳川");
        ListView table = prefectureTable(activity, "徳川");

        assertEquals("北海道", text(table, 1, R.id.col1));
        assertEquals("", text(table, 1, R.id.col2));
        assertEquals("調査中", text(table, 1, R.id.col3));
        assertEquals("長野県", text(table, 20, R.id.col1));
        assertTrue(text(table, 20, R.id.col2).endsWith("位"));
        assertEquals("およそ470人", text(table, 20, R.id.col3));

        Fragment shownBefore = activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
        click(table, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment) == shownBefore);
    }
}
