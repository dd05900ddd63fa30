/*
 * Drives the charm screens the way a user would, under Robolectric, and checks what the app saves.
 * Each test opens SetFragmentActivity on a starting fragment through open(), then moves through
 * the flow with link taps, clicks, dialog answers and the back key. Every step waits through
 * AppLauncher.waitUntil for the next fragment or dialog to reach the front. Purchases go through a
 * FakePlayStore that the test installs and later tells to pay or cancel. The outcome is then read
 * from three places: the history rows that SqliteUserData returns, the drawing operations recorded
 * on a canvas, and the JPEG files in app storage or the media store.
 */
package net.obdefen.myojiAndroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import standin.server.StandInServer;

/** Charms: the pages, the three kinds from choice to saved image, the purchase they pass, the history. */
@RunWith(RobolectricTestRunner.class)
public class OmamoriTest {
    /** A design (640 x 940 px) drawn to the width of the screen (320 px here). */
    private static final String DESIGN = "Bitmap at (0,0) with height=470 and width=320 taken from Rect(0, 0 - 640, 940)";

    /**
     * The kamon link returns to the top page instead of opening a how-to page. The app first asks
     * a question in a dialog, and only the positive answer moves the front fragment to
     * KamonTopFragment.
     */
    @Test
    public void theCharmTopAndHowToPagesLeadToEachKindOfCharm() throws Exception {
        // The how-to pages are reached by link from the top page and left with the back key, so
        // the top page stays under them on the back stack.
        SetFragmentActivity a = open(OmamoriTopFragment.class);
        assertEquals("file:///android_asset/html/omamoriTop.html", page(a));

        tapLink(a, "myojiOmamori.html", HowToUseMyojiOmamoriFragment.class);
        assertEquals("file:///android_asset/html/howToUseMyojiOmamori.html", page(a));
        tapLink(a, "omamori.html", MyojiOmamoriSelectFragment.class);
        back(a, OmamoriTopFragment.class);

        tapLink(a, "sengokuOmamori.html", HowToUseSengokuOmamoriFragment.class);
        assertEquals("file:///android_asset/html/howToUseSengokuOmamori.html", page(a));
        tapLink(a, "omamori.html", SengokuOmamoriSelectFragment.class);
        back(a, OmamoriTopFragment.class);

        // the crest charm starts from a crest: the top sends the user to the crest search
        tapLink(a, "kamonOmamori.html", OmamoriTopFragment.class);
        answer("家紋検索に移動します。", DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppLauncher.waitUntil(() -> front(a) instanceof KamonTopFragment));
    }

    /**
     * The surname charm goes from choice through purchase to a saved image. With external storage
     * mounted, its JPEG lands in both app storage and the media store, and a history row records
     * it.
     */
    @Test
    public void aPaidSurnameCharmIsDrawnSavedToTheAppAndTheGalleryAndRecorded() throws Exception {
        FakePlayStore store = FakePlayStore.install();
        // Without a mounted state the external-storage check could fail, and then the media-store
        // assertions further down would have no image to find.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        SetFragmentActivity a = open(OmamoriTopFragment.class);
        tapLink(a, "myojiOmamori.html", HowToUseMyojiOmamoriFragment.class);
        tapLink(a, "omamori.html", MyojiOmamoriSelectFragment.class);
        ((EditText) view(a, R.id.myojiKanjiEditText)).setText("高橋");
        ((LinearLayout) view(a, R.id.linearLayout1)).getChildAt(2).performClick();
        buy(store, "名字御守を作成しますか？");
        // The FakePlayStore records one consumed purchase token per paid purchase, so exactly one
        // entry is expected here.
        assertEquals(List.of("token-00220"), store.consumed);

        Map<String, Object> row = awaitHistory(a, "高橋");
        assertTrue(front(a) instanceof MyojiOmamoriCreatedFragment);
        assertEquals(3, row.get("omamoriId"));
        assertEquals("00220", row.get("productId"));
        // The design is 640 x 940 px and is scaled to the 320-px screen width. Its height becomes
        // 940 × 320 / 640 = 470, which matches DESIGN. The surname follows it as the only drawn
        // text.
        assertEquals(List.of(DESIGN, "高橋"), drawn(a));
        savedImage(a, row);
        Uri images = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        // The query has no selection, so the count of one proves that this purchase added exactly
        // one image to the store.
        try (Cursor gallery = a.getContentResolver().query(images, null, null, null, null)) {   // the device's media store
            assertEquals(1, gallery.getCount());
            gallery.moveToFirst();
            assertEquals("image/jpeg", gallery.getString(gallery.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE)));
            // An IS_PENDING of 0 means the app finished writing the entry. A pending entry would
            // still be hidden from other apps.
            assertEquals(0, gallery.getInt(gallery.getColumnIndexOrThrow(MediaStore.Images.Media.IS_PENDING)));
            Uri item = Uri.withAppendedPath(images, gallery.getString(gallery.getColumnIndexOrThrow(MediaStore.Images.Media._ID)));
            try (InputStream in = a.getContentResolver().openInputStream(item)) {
                assertEquals(320, BitmapFactory.decodeStream(in).getWidth());
            }
        }
    }

    /**
     * Going back while the created screen draws must not crash the app once its delayed drawing
     * runs. "戻る" is just the surname typed for this run.
     */
    @Test
    public void leavingTheSurnameCharmWhileItIsDrawnKeepsTheAppRunning() throws Exception {
        FakePlayStore store = FakePlayStore.install();
        SetFragmentActivity a = open(MyojiOmamoriSelectFragment.class);
        ((EditText) view(a, R.id.myojiKanjiEditText)).setText("戻る");
        ((LinearLayout) view(a, R.id.linearLayout1)).getChildAt(2).performClick();
        buy(store, "名字御守を作成しますか？");
        leaveWhileDrawn(a, MyojiOmamoriCreatedFragment.class, MyojiOmamoriSelectFragment.class);
    }

    /**
     * No FakePlayStore is installed here, so the purchase is never paid. Two seconds later the
     * select screen is still in front, with no history row and no JPEG.
     */
    @Test
    public void withNoStoreTheSurnameCharmStaysUnpaidAndNothingIsSaved() throws Exception {
        // The "myojiKanji" extra fills in the surname field. The assertion below shows that the
        // value is carried from the how-to screen to the select screen.
        SetFragmentActivity a = open(HowToUseMyojiOmamoriFragment.class, "myojiKanji", "未払");
        tapLink(a, "omamori.html", MyojiOmamoriSelectFragment.class);
        assertEquals("未払", ((EditText) view(a, R.id.myojiKanjiEditText)).getText().toString());
        ((LinearLayout) view(a, R.id.linearLayout1)).getChildAt(0).performClick();
        answer("名字御守を作成しますか？", DialogInterface.BUTTON_POSITIVE);

        settle();
        assertTrue(front(a) instanceof MyojiOmamoriSelectFragment);
        assertFalse(hasHistory(a, "未払"));
        assertFalse(Arrays.stream(a.fileList()).anyMatch(name -> name.endsWith(".jpg")));
    }

    /**
     * The crest charm starts from a crest's detail screen. The crest image is fetched after
     * StandInServer.start() in open(), and it ends up drawn between the design and the surname.
     */
    @Test
    public void aPaidCrestCharmFromTheCrestDetailCarriesTheCrestFromTheServer() throws Exception {
        FakePlayStore store = FakePlayStore.install();
        SetFragmentActivity a = open(KamonDetailFragment.class, "kamonName", "丸に十字");
        // The crest name text stays empty until the detail has loaded, so any earlier click would
        // act on an unloaded screen.
        assertTrue(AppLauncher.waitUntil(() -> ((TextView) view(a, R.id.kamonNameTextView)).getText().length() > 0));
        view(a, R.id.kamonOmamoriImageButton).performClick();
        assertTrue(AppLauncher.waitUntil(() -> front(a) instanceof HowToUseOmamoriFragment));
        assertEquals("file:///android_asset/html/howToUseOmamori.html", page(a));
        tapLink(a, "omamori.html", KamonOmamoriSelectFragment.class);
        ((EditText) view(a, R.id.myojiKanjiEditText)).setText("島津");
        ((LinearLayout) view(a, R.id.linearLayout1)).getChildAt(1).performClick();
        assertTrue(AppLauncher.waitUntil(() -> front(a) instanceof KamonOmamoriPreviewFragment));
        assertEquals("島津", ((TextView) view(a, R.id.myojiTextView)).getText().toString());

        view(a, R.id.buyButton).performClick();
        buy(store, "家紋御守を作成しますか？");

        Map<String, Object> row = awaitHistory(a, "島津");
        assertTrue(front(a) instanceof KamonOmamoriCreatedFragment);
        assertEquals(2, row.get("omamoriId"));
        assertEquals("00210", row.get("productId"));
        // the crest comes from the server (a 120-px image) and is drawn 145 wide under the design's top
        assertEquals(List.of(DESIGN, "Bitmap at (87,121) with height=145 and width=145 taken from Rect(0, 0 - 120, 120)", "島津"), drawn(a));
        savedImage(a, row);
    }

    @Test
    public void leavingTheCrestCharmWhileItIsDrawnKeepsTheAppRunning() throws Exception {
        FakePlayStore store = FakePlayStore.install();
        SetFragmentActivity a = open(KamonDetailFragment.class, "kamonName", "丸に十字");
        assertTrue(AppLauncher.waitUntil(() -> ((TextView) view(a, R.id.kamonNameTextView)).getText().length() > 0));
        view(a, R.id.kamonOmamoriImageButton).performClick();
        assertTrue(AppLauncher.waitUntil(() -> front(a) instanceof HowToUseOmamoriFragment));
        tapLink(a, "omamori.html", KamonOmamoriSelectFragment.class);
        ((EditText) view(a, R.id.myojiKanjiEditText)).setText("戻る");
        ((LinearLayout) view(a, R.id.linearLayout1)).getChildAt(1).performClick();
        assertTrue(AppLauncher.waitUntil(() -> front(a) instanceof KamonOmamoriPreviewFragment));
        view(a, R.id.buyButton).performClick();
        buy(store, "家紋御守を作成しますか？");
        leaveWhileDrawn(a, KamonOmamoriCreatedFragment.class, KamonOmamoriPreviewFragment.class);
    }

    /**
     * The sengoku charm steps through buy() inline. This lets the test check the SKU asked of the
     * store, 00230, before the payment is made.
     */
    @Test
    public void aPaidSengokuCharmCarriesTheChosenWarlordAndSurname() throws Exception {
        FakePlayStore store = FakePlayStore.install();
        SetFragmentActivity a = open(OmamoriTopFragment.class);
        tapLink(a, "sengokuOmamori.html", HowToUseSengokuOmamoriFragment.class);
        tapLink(a, "omamori.html", SengokuOmamoriSelectFragment.class);
        ((EditText) view(a, R.id.myojiKanjiEditText)).setText("伊達");
        ((LinearLayout) view(a, R.id.linearLayout2)).getChildAt(5).performClick();
        assertEquals("選択中の武将：伊達政宗", ((TextView) view(a, R.id.bushoTextView)).getText().toString());
        ((LinearLayout) view(a, R.id.linearLayout1)).getChildAt(1).performClick();
        assertTrue(AppLauncher.waitUntil(() -> front(a) instanceof SengokuOmamoriPreviewFragment));
        assertEquals("伊達", ((TextView) view(a, R.id.myojiTextView)).getText().toString());

        view(a, R.id.omamoriImageButton).performClick();
        answer("武将御守を作成しますか？(300円)", DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppLauncher.waitUntil(() -> store.askedSku != null));
        assertEquals("00230", store.askedSku);
        store.pay();
        answer("御守を購入しました。", DialogInterface.BUTTON_NEUTRAL);

        Map<String, Object> row = awaitHistory(a, "伊達");
        assertTrue(front(a) instanceof SengokuOmamoriCreatedFragment);
        assertEquals(2, row.get("omamoriId"));
        assertEquals("00230", row.get("productId"));
        // The warlord image is drawn unscaled at 180 x 210. Its x of 70 is (320 − 180) / 2, so it
        // too is centred across the width.
        assertEquals(List.of(DESIGN, "Bitmap at (70,110) with height=210 and width=180 taken from Rect(0, 0 - 180, 210)", "伊達"), drawn(a));
        savedImage(a, row);
    }

    /**
     * A cancel from the store leaves the preview in front. Nothing is consumed, no history row is
     * written and no JPEG is saved.
     */
    @Test
    public void aSengokuPurchaseThatTheUserCancelsLeavesThePreviewAndSavesNothing() throws Exception {
        FakePlayStore store = FakePlayStore.install();
        SetFragmentActivity a = open(SengokuOmamoriSelectFragment.class, "myojiKanji", "取消");
        ((LinearLayout) view(a, R.id.linearLayout1)).getChildAt(0).performClick();
        assertTrue(AppLauncher.waitUntil(() -> front(a) instanceof SengokuOmamoriPreviewFragment));
        view(a, R.id.omamoriImageButton).performClick();
        answer("武将御守を作成しますか？(300円)", DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppLauncher.waitUntil(() -> store.askedSku != null));
        store.cancel();

        settle();
        assertTrue(front(a) instanceof SengokuOmamoriPreviewFragment);
        assertTrue(store.consumed.isEmpty());
        assertFalse(hasHistory(a, "取消"));
        assertFalse(Arrays.stream(a.fileList()).anyMatch(name -> name.endsWith(".jpg")));
    }

    @Test
    public void leavingTheSengokuCharmWhileItIsDrawnKeepsTheAppRunning() throws Exception {
        FakePlayStore store = FakePlayStore.install();
        SetFragmentActivity a = open(SengokuOmamoriSelectFragment.class, "myojiKanji", "戻る");
        ((LinearLayout) view(a, R.id.linearLayout1)).getChildAt(0).performClick();
        assertTrue(AppLauncher.waitUntil(() -> front(a) instanceof SengokuOmamoriPreviewFragment));
        view(a, R.id.omamoriImageButton).performClick();
        buy(store, "武将御守を作成しますか？(300円)");
        leaveWhileDrawn(a, SengokuOmamoriCreatedFragment.class, SengokuOmamoriPreviewFragment.class);
    }

    /**
     * The history screen is tested apart from any purchase. A JPEG is written into app storage,
     * and a matching row is inserted straight through SqliteUserData.
     */
    @Test
    public void theHistoryFromTheSengokuChoiceShowsTheSavedCharms() throws Exception {
        SetFragmentActivity a = open(SengokuOmamoriSelectFragment.class);
        // The image has the same 320 x 470 size that savedImage() expects of real charms, so the
        // history row decodes a realistic file.
        Bitmap charm = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
        charm.eraseColor(Color.BLUE);
        try (FileOutputStream out = a.openFileOutput("history-test.jpg", 0)) {
            charm.compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        SqliteUserData.getInstance(a, a.getAssets()).insertOmamoriHistory("履歴", 4, "00230", "history-test.jpg", 1700049600L);

        view(a, R.id.historyButton).performClick();
        assertTrue(AppLauncher.waitUntil(() -> front(a) instanceof OmamoriHistoryFragment));
        LinearLayout rows = (LinearLayout) view(a, R.id.linearLayout);
        View row = null;
        // Rows from other tests may share the database, so the row is found by its surname text.
        // When several match, the last one is kept.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if ("履歴".equals(((TextView) rows.getChildAt(i).findViewById(R.id.myojiTextView)).getText().toString())) {
                row = rows.getChildAt(i);
            }
        }
        assertNotNull(row);
        assertNotNull(((ImageView) row.findViewById(R.id.omamoriImageView)).getDrawable());
        // Only the start of the date text is checked, so the time of day that follows it does not
        // matter.
        assertTrue(((TextView) row.findViewById(R.id.dateTextView)).getText().toString().startsWith("2023/11/15 "));
    }

    // --- the app, as the user sees it

    private static SetFragmentActivity open(Class<? extends Fragment> fragment, String... extra) throws Exception {
        // StandInServer.start() is called before every launch, so each test has it running
        // whatever screen it opens on.
        StandInServer.start();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetFragmentActivity.class);
        intent.putExtra("fragment", fragment.getName());
        // The extras must come as a key and a value, and only the first pair is used. A single
        // argument would make extra[1] throw.
        if (extra.length > 0) {
            HashMap<String, String> map = new HashMap<>();
            map.put(extra[0], extra[1]);
            intent.putExtra("extra", map);
        }
        SetFragmentActivity a = (SetFragmentActivity) AppLauncher.launch(intent);
        // The activity builds the named fragment itself, so open() returns only once that fragment
        // is in front.
        assertTrue(AppLauncher.waitUntil(() -> fragment.isInstance(front(a))));
        return a;
    }

    private static Fragment front(FragmentActivity a) {
        // The front screen is whatever fragment sits in the R.id.fragment container. Every lookup
        // here goes through it.
        return a.getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    private static View view(FragmentActivity a, int id) {
        // Views are looked up in the front fragment only. An id that also exists on a screen
        // further down the back stack cannot match here.
        return front(a).getView().findViewById(id);
    }

    private static String page(FragmentActivity a) {
        // The page is known by the last URL the shadow WebView loaded. Nothing is rendered.
        return shadowOf((WebView) view(a, R.id.howToUseWebView)).getLastLoadedUrl();
    }

    /** Taps a link of the page in front (it must be on the page), and waits for the screen that it opens. */
    private static void tapLink(FragmentActivity a, String link, Class<? extends Fragment> opens) throws Exception {
        String page = page(a);
        try (InputStream in = a.getAssets().open(page.substring("file:///android_asset/".length()))) {
            // The link must really be on the page, so a test cannot pass by following a link that
            // users cannot reach.
            assertTrue(page + " links " + link, new Scanner(in, "UTF-8").useDelimiter("\\A").next().contains("href=\"" + link + "\""));
        }
        WebView web = (WebView) view(a, R.id.howToUseWebView);
        // A user's tap is stood in for by handing the full link URL to the page's WebViewClient,
        // as WebView does when it asks the client whether to load a URL.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "file:///android_asset/html/" + link);
        assertTrue(AppLauncher.waitUntil(() -> opens.isInstance(front(a))));
    }

    /** The back key, until the screen is in front again. */
    private static void back(FragmentActivity a, Class<? extends Fragment> to) throws Exception {
        // The back key is pressed at most five times. The loop ignores each wait's result, and
        // only the final assertion decides whether the expected screen was reached.
        for (int i = 0; i < 5 && !to.isInstance(front(a)); i++) {
            a.onBackPressed();
            AppLauncher.waitUntil(() -> to.isInstance(front(a)));
        }
        assertTrue(to.isInstance(front(a)));
    }

    /** Lets the app answer (two seconds). */
    private static void settle() throws Exception {
        settle(2000);
    }

    private static void settle(long millis) throws Exception {
        // The wait ends by wall-clock time and runs through AppLauncher.waitUntil, the same
        // polling that every other wait in these tests uses.
        long end = System.currentTimeMillis() + millis;
        AppLauncher.waitUntil(() -> System.currentTimeMillis() > end);
    }

    /** Confirms the purchase that this question asks for; the store pays and the app says it is bought. */
    private static void buy(FakePlayStore store, String question) throws Exception {
        answer(question, DialogInterface.BUTTON_POSITIVE);
        // The app asks the store for a SKU only after the positive answer. Calling pay() before
        // that would leave nothing to pay.
        assertTrue(AppLauncher.waitUntil(() -> store.askedSku != null));
        store.pay();
        answer("御守を購入しました。", DialogInterface.BUTTON_NEUTRAL);
    }

    /** Goes back from the created screen while it draws its charm, and the app keeps running past the drawing's wait. */
    private static void leaveWhileDrawn(FragmentActivity a, Class<? extends Fragment> created, Class<? extends Fragment> before) throws Exception {
        // The wait covers both conditions, the created screen in front and its drawing view added,
        // so the back key lands mid-drawing.
        assertTrue(AppLauncher.waitUntil(() -> created.isInstance(front(a)) && drawing(a)));
        back(a, before);
        settle(4000);   // the charm's wait for its drawing (three seconds) ends
        assertTrue(before.isInstance(front(a)));
    }

    /** Whether the created screen has put its charm to draw (the view that it saves once drawn). */
    private static boolean drawing(FragmentActivity a) {
        LinearLayout layout = (LinearLayout) view(a, R.id.linearLayout);
        // Only the last child of linearLayout is checked, and by simple class name, so any view
        // class named DrawingView matches.
        return layout.getChildCount() > 0 && layout.getChildAt(layout.getChildCount() - 1).getClass().getSimpleName().equals("DrawingView");
    }

    /** Waits for the dialog with this message and taps one of its buttons. */
    private static void answer(String message, int button) throws Exception {
        // The message matches by prefix, so text that the app appends after the question still
        // matches. String.valueOf turns a missing message into "null" instead of throwing.
        assertTrue(message, AppLauncher.waitUntil(() -> ShadowAlertDialog.getLatestDialog() instanceof AlertDialog
                && String.valueOf(shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage()).startsWith(message)));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
    }

    // --- what the app saved

    private static Map<String, Object> awaitHistory(FragmentActivity a, String surname) throws Exception {
        // The wait makes sure a row exists. The loop then returns the first row whose "namae"
        // column equals the surname.
        assertTrue(surname, AppLauncher.waitUntil(() -> hasHistory(a, surname)));
        for (Map<String, Object> row : history(a)) {
            if (surname.equals(row.get("namae"))) {
                return row;
            }
        }
        throw new AssertionError();
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> history(FragmentActivity a) {
        return SqliteUserData.getInstance(a, a.getAssets()).getOmamoriHistory();
    }

    private static boolean hasHistory(FragmentActivity a, String surname) {
        // Rows are matched on their "namae" column, the same key that awaitHistory() reads.
        return history(a).stream().anyMatch(row -> surname.equals(row.get("namae")));
    }

    /**
     * What the created screen's charm shows (the host draws no pixels on every platform, so its drawing is read as
     * Robolectric records it): the bitmaps drawn, then the texts.
     */
    private static List<String> drawn(FragmentActivity a) {
        // The charm view is taken to be the last child of linearLayout, the same child that
        // drawing() checks.
        LinearLayout layout = (LinearLayout) view(a, R.id.linearLayout);
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
        layout.getChildAt(layout.getChildCount() - 1).draw(canvas);
        // The cast holds only when Robolectric runs its legacy graphics shadows. Those record each
        // draw call as text instead of pixels.
        ShadowLegacyCanvas shadow = (ShadowLegacyCanvas) Shadow.extract(canvas);
        List<String> drawn = new ArrayList<>();
        // Bitmap draws are read from the description lines and texts from the text history, so all
        // bitmaps come before all texts whatever their real order.
        for (String line : shadow.getDescription().split("\n")) {
            if (line.startsWith("Bitmap at ")) {
                drawn.add(line);
            }
        }
        for (int i = 0; i < shadow.getTextHistoryCount(); i++) {
            drawn.add(shadow.getDrawnTextEvent(i).text);
        }
        return drawn;
    }

    /** The charm's JPEG in the app's storage. */
    private static void savedImage(FragmentActivity a, Map<String, Object> row) {
        // The history row's "imageName" is a file name inside the app's private files directory,
        // which getFileStreamPath resolves to a full path.
        File file = a.getFileStreamPath((String) row.get("imageName"));
        // BitmapFactory.decodeFile returns null when the file is missing or is not an image, and
        // the assertion then reports the path.
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        assertNotNull(file.getPath(), bitmap);
        assertEquals(320, bitmap.getWidth());
        assertEquals(470, bitmap.getHeight());
    }
}
