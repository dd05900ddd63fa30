package net.obdefen.myojiAndroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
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

import java.io.InputStream;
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

    @Test
    public void theCrestDetailShowsFamiliesDescriptionsAndStoriesLeadsOnAndSharesTextAndPicture() throws Exception {
        TopActivity top = AppLauncher.startUntil(TopActivity.class);
        FragmentActivity screen = tapTab(top, 2);
        Fragment kamonTop = shown(screen, "KamonTopFragment");
        assertTrue(AppLauncher.waitUntil(() -> !rows(kamonTop, R.id.linearLayout, R.id.nameTextView).isEmpty()));
        ((TextView) kamonTop.getView().findViewById(R.id.keywordEditText)).setText("下がり藤");
        kamonTop.getView().findViewById(R.id.searchButton).performClick();
        Fragment result = shown(screen, "KamonSearchResultFragment");
        assertTrue(AppLauncher.waitUntil(() -> result.getView().<ViewGroup>findViewById(R.id.linearLayout).getChildCount() == 1));
        result.getView().<ViewGroup>findViewById(R.id.linearLayout).getChildAt(0).performClick();

        Fragment detail = shown(screen, "KamonDetailFragment");
        assertTrue(AppLauncher.waitUntil(() -> !rows(detail, R.id.famousListLinearLayout, R.id.col1).isEmpty()));
        assertEquals("下がり藤", this.<TextView>view(detail, R.id.kamonNameTextView).getText().toString());
        assertEquals(List.of("佐藤家", "伊藤家", "加藤家", "斎藤家", "近藤家"), rows(detail, R.id.famousListLinearLayout, R.id.col1));
        assertEquals(View.VISIBLE, view(detail, R.id.famousLinearLayout).getVisibility());
        assertTrue(rows(detail, R.id.kamonDetailLinearLayout, R.id.textView).get(0).startsWith("【藤】"));
        assertTrue(rows(detail, R.id.yuraiListLinearLayout, R.id.yuraiTextView).get(0).contains("宮城県"));

        // its buttons: crest charm how-to, crest search by a motif (then back)
        view(detail, R.id.kamonOmamoriImageButton).performClick();
        shown(screen, "HowToUseOmamoriFragment");
        screen.getSupportFragmentManager().popBackStack();
        shown(screen, "KamonDetailFragment");
        assertTrue(AppLauncher.waitUntil(() -> !rows(detail, R.id.kamonDetailLinearLayout, R.id.textView).isEmpty()));
        this.<ViewGroup>view(detail, R.id.kamonDetailLinearLayout).getChildAt(0).performClick();
        Fragment byMotif = shown(screen, "KamonSearchResultFragment");
        assertEquals("藤", byMotif.getArguments().getString("keyword"));
        assertTrue(AppLauncher.waitUntil(() -> rows(byMotif, R.id.linearLayout, R.id.nameTextView).contains("下がり藤")));
        screen.getSupportFragmentManager().popBackStack();
        shown(screen, "KamonDetailFragment");
        assertTrue(AppLauncher.waitUntil(() -> !rows(detail, R.id.famousListLinearLayout, R.id.col1).isEmpty()));

        // share the crest's text
        assertTrue(shadowOf(screen).clickMenuItem(R.id.menu_share));
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, shadowOf(menu).getItems().length);
        shadowOf(menu).clickOnItem(0);
        Intent send = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()
                .getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("下がり藤"));

        // share the crest's picture: Picasso loads it, it is saved in MediaStore and handed on
        shadowOf(screen).clickMenuItem(R.id.menu_share);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertTrue(AppLauncher.waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));
        Intent image = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()
                .getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", image.getType());
        Uri saved = image.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("media", saved.getAuthority());
        try (InputStream in = screen.getContentResolver().openInputStream(saved)) {
            Bitmap picture = BitmapFactory.decodeStream(in);
            assertEquals(Color.WHITE, picture.getPixel(0, 0)); // the crest on white
            assertNotEquals(Color.WHITE, picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2));
        }

        // a family leads to its surname result
        this.<ViewGroup>view(detail, R.id.famousListLinearLayout).getChildAt(1).performClick();
        assertEquals("伊藤", shown(screen, "SearchResultFragment").getArguments().getString("myojiKanji"));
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

    private <T extends View> T view(Fragment fragment, int id) {
        return fragment.getView().findViewById(id);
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
