package net.obdefen.myojiAndroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** Family crests: crest top, search, detail and sharing, crest stories and posting them, basic knowledge. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KamonTest {

    @Test
    public void theCrestTabListsEveryFamousCrestAndAGenreSearchListsTheCrestsOfThatGenre() throws Exception {
        TopActivity top = AppLauncher.startUntil(TopActivity.class);
        FragmentActivity screen = tapTab(top, 2);
        Fragment kamonTop = shown(screen, "KamonTopFragment");
        // the stand-in's 18 crests name 25 families; the list holds them all, the last one too
        assertTrue(AppLauncher.waitUntil(() -> rows(kamonTop, R.id.linearLayout, R.id.nameTextView).size() == 25));
        List<String> families = rows(kamonTop, R.id.linearLayout, R.id.famousTextView);
        assertEquals("佐藤家", families.get(0));
        assertEquals("服部家", families.get(24));
        assertEquals("三つ鱗", rows(kamonTop, R.id.linearLayout, R.id.nameTextView).get(24));

        ((Spinner) kamonTop.getView().findViewById(R.id.spinner)).setSelection(2); // 動物
        kamonTop.getView().findViewById(R.id.searchButton).performClick();
        Fragment result = shown(screen, "KamonSearchResultFragment");
        assertTrue(AppLauncher.waitUntil(() -> !rows(result, R.id.linearLayout, R.id.nameTextView).isEmpty()));
        assertEquals(List.of("竹に雀", "丸に違い鷹の羽", "鶴丸"), rows(result, R.id.linearLayout, R.id.nameTextView));
    }

    // ---------------------------------------------------------------- helpers

    /** Taps a tab of the app's template and brings the screen that it starts to the front. */
    private static FragmentActivity tapTab(FragmentActivity activity, int index) throws Exception {
        View tab = ((ViewGroup) activity.findViewById(android.R.id.tabs)).getChildAt(index);
        tab.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return (FragmentActivity) AppLauncher.launch(next);
    }

    /** The fragment with this tag, once it is shown. */
    private static Fragment shown(FragmentActivity activity, String tag) throws InterruptedException {
        assertTrue(tag, AppLauncher.waitUntil(() -> {
            Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
            return f != null && f.isResumed() && f.getView() != null;
        }));
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The texts of one view in each row of a list container of the fragment. */
    private static List<String> rows(Fragment fragment, int container, int textId) {
        List<String> texts = new ArrayList<>();
        ViewGroup list = fragment.getView().findViewById(container);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(textId);
            if (t != null) {
                texts.add(t.getText().toString());
            }
        }
        return texts;
    }
}
