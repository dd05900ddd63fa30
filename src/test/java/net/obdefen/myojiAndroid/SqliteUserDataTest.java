/*
 * Checks the surname history kept by SqliteUserData. The test first empties the store, then
 * inserts three surnames with long values out of order. It expects getMyojiHistory(1) to return
 * them ordered by that value, largest first, as maps holding myoji and historyId. Deleting one row
 * by its historyId must leave hasMyojiHistory false for that surname only.
 */
package net.obdefen.myojiAndroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SqliteUserDataTest {

    @Test
    public void historyKeepsSurnamesNewestFirstAndForgetsADeletedOne() {
        Context context = RuntimeEnvironment.getApplication();
        SqliteUserData history = SqliteUserData.getInstance(context, context.getAssets());
        // the history is the app's one store: start from an empty one, whatever the tests before searched
        for (List<Map<String, Object>> old = history.getMyojiHistory(1); !old.isEmpty(); old = history.getMyojiHistory(1)) {
            // Each pass deletes every row just returned, and the loop asks again until an empty
            // list comes back. historyId must be an Integer, or the cast throws
            // ClassCastException.
            old.forEach(row -> history.deleteMyojiHistory((Integer) row.get("historyId")));
        }
        // The values 1000, 3000 and 2000 are inserted out of insertion order. The expected 3000,
        // 2000, 1000 order then shows the rows are sorted by that value, not by when they were
        // inserted.
        history.insertMyojiHistory("佐藤", 1000L);
        history.insertMyojiHistory("鈴木", 3000L);
        history.insertMyojiHistory("高橋", 2000L);

        List<Map<String, Object>> rows = history.getMyojiHistory(1);
        assertEquals(3, rows.size());
        assertEquals("鈴木", rows.get(0).get("myoji"));
        assertEquals("高橋", rows.get(1).get("myoji"));
        assertEquals("佐藤", rows.get(2).get("myoji"));

        // rows.get(1) is 高橋, the middle row, so the check covers a deletion with rows on both
        // sides.
        history.deleteMyojiHistory((Integer) rows.get(1).get("historyId"));
        assertFalse(history.hasMyojiHistory("高橋"));
        assertTrue(history.hasMyojiHistory("佐藤"));
        assertEquals(2, history.getMyojiHistory(1).size());
    }
}
