/*
 * Drives the family crest screens through their fragments and checks what they list, where they
 * lead and what they share or post. Screens are reached either by tapping a tab of TopActivity or
 * by launching SetFragmentActivity with a fragment name and one extra. Each fragment is found by
 * its simple class name as tag once it is resumed. Lists are read from LinearLayout containers
 * child by child with rows, and story rows are found by their text with storyRow. Data arrives
 * asynchronously, so reads are wrapped in AppLauncher.waitUntil. Posting needs the login that
 * logIn writes to the preferences.
 */
package net.obdefen.myojiAndroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import net.obdefen.util.string.StringUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Family crests: crest top, search, detail and sharing, crest stories and posting them, basic knowledge. */
@RunWith(RobolectricTestRunner.class)
public class KamonTest {

    @Test
    public void theCrestTabListsEveryFamousCrestAndAGenreSearchListsTheCrestsOfThatGenre() throws Exception {
        TopActivity top = AppLauncher.startUntil(TopActivity.class);
        // The crest screen is the third tab, at index 2.
        FragmentActivity screen = tapTab(top, 2);
        Fragment kamonTop = shown(screen, "KamonTopFragment");
        // the stand-in's 18 crests name 25 families; the list holds them all, the last one too
        assertTrue(AppLauncher.waitUntil(() -> rows(kamonTop, R.id.linearLayout, R.id.nameTextView).size() == 25));
        List<String> families = rows(kamonTop, R.id.linearLayout, R.id.famousTextView);
        // The families come in the order the list was built, so both the first and the last are
        // checked.
        assertEquals("佐藤家", families.get(0));
        assertEquals("服部家", families.get(24));
        assertEquals("三つ鱗", rows(kamonTop, R.id.linearLayout, R.id.nameTextView).get(24));

        ((Spinner) kamonTop.getView().findViewById(R.id.spinner)).setSelection(2); // 動物
        kamonTop.getView().findViewById(R.id.searchButton).performClick();
        Fragment result = shown(screen, "KamonSearchResultFragment");
        assertTrue(AppLauncher.waitUntil(() -> !rows(result, R.id.linearLayout, R.id.nameTextView).isEmpty()));
        // The genre search gives these three names in this order.
        assertEquals(List.of("竹に雀", "丸に違い鷹の羽", "鶴丸"), rows(result, R.id.linearLayout, R.id.nameTextView));
    }

    @Test
    public void aNewSearchOnTheResultStaysWhenTheScreenTurns() throws Exception {
        AppLauncher.startUntil(TopActivity.class);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetFragmentActivity.class);
        intent.putExtra("fragment", KamonSearchResultFragment.class.getName());
        // The extra is put as a HashMap, the same type that open() uses.
        intent.putExtra("extra", new HashMap<>(Map.of("keyword", "鶴")));
        // ActivityController is kept here, unlike AppLauncher.launch, because recreate is needed
        // further down.
        ActivityController<SetFragmentActivity> screen = Robolectric.buildActivity(SetFragmentActivity.class, intent).setup();
        Fragment result = shown(screen.get(), "KamonSearchResultFragment");
        assertTrue(AppLauncher.waitUntil(() -> !rows(result, R.id.linearLayout, R.id.nameTextView).isEmpty()));
        // The new keyword replaces the 鶴 passed in the intent's extra.
        this.<TextView>view(result, R.id.keywordEditText).setText("雀");
        view(result, R.id.searchButton).performClick();
        assertTrue(AppLauncher.waitUntil(() -> rows(result, R.id.linearLayout, R.id.nameTextView).contains("竹に雀")));
        List<String> sparrows = rows(result, R.id.linearLayout, R.id.nameTextView);

        // recreate destroys the activity and builds a new one from its saved state, as a rotation
        // does. The fragment must be looked up again, because the old reference points at the old
        // instance.
        screen.recreate();
        Fragment turned = shown(screen.get(), "KamonSearchResultFragment");
        assertTrue(AppLauncher.waitUntil(() -> !rows(turned, R.id.linearLayout, R.id.nameTextView).isEmpty()));
        // The new instance shows the same 雀 results rather than going back to the 鶴 search from
        // its intent.
        assertEquals(sparrows, rows(turned, R.id.linearLayout, R.id.nameTextView));
        assertTrue(this.<TextView>view(turned, R.id.searchConditionTextView).getText().toString().contains("雀"));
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
        // The keyword matches exactly one crest, so only one row child is expected before it is
        // tapped.
        assertTrue(AppLauncher.waitUntil(() -> result.getView().<ViewGroup>findViewById(R.id.linearLayout).getChildCount() == 1));
        result.getView().<ViewGroup>findViewById(R.id.linearLayout).getChildAt(0).performClick();

        Fragment detail = shown(screen, "KamonDetailFragment");
        assertTrue(AppLauncher.waitUntil(() -> !rows(detail, R.id.famousListLinearLayout, R.id.col1).isEmpty()));
        assertEquals("下がり藤", this.<TextView>view(detail, R.id.kamonNameTextView).getText().toString());
        // The families of 下がり藤 are compared with their order.
        assertEquals(List.of("佐藤家", "伊藤家", "加藤家", "斎藤家", "近藤家"), rows(detail, R.id.famousListLinearLayout, R.id.col1));
        assertEquals(View.VISIBLE, view(detail, R.id.famousLinearLayout).getVisibility());
        assertTrue(rows(detail, R.id.kamonDetailLinearLayout, R.id.textView).get(0).startsWith("【藤】"));
        assertTrue(rows(detail, R.id.yuraiListLinearLayout, R.id.yuraiTextView).stream().anyMatch(t -> t.contains("宮城県")));

        // its buttons: crest charm how-to, crest search by a motif (then back)
        view(detail, R.id.kamonOmamoriImageButton).performClick();
        shown(screen, "HowToUseOmamoriFragment");
        // Popping the back stack returns to the detail. Its view is built again, so the rows are
        // waited for anew.
        screen.getSupportFragmentManager().popBackStack();
        shown(screen, "KamonDetailFragment");
        assertTrue(AppLauncher.waitUntil(() -> !rows(detail, R.id.kamonDetailLinearLayout, R.id.textView).isEmpty()));
        // The first detail row is tapped, and it opens a crest search whose keyword is that row's
        // motif, 藤.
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
        // The share menu has two items: item 0 shares the text and item 1 the picture.
        assertEquals(2, shadowOf(menu).getItems().length);
        shadowOf(menu).clickOnItem(0);
        // The started activity is a chooser, and the real ACTION_SEND intent sits in its
        // EXTRA_INTENT.
        Intent send = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()
                .getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("下がり藤"));

        // share the crest's picture: Picasso loads it, it is saved in MediaStore and handed on
        shadowOf(screen).clickMenuItem(R.id.menu_share);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // The picture loads asynchronously, so this peeks without consuming and then takes the
        // intent once it is there.
        assertTrue(AppLauncher.waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));
        Intent image = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()
                .getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", image.getType());
        Uri saved = image.getParcelableExtra(Intent.EXTRA_STREAM);
        // The authority "media" shows the picture was stored through MediaStore and not as a plain
        // file.
        assertEquals("media", saved.getAuthority());
        try (InputStream in = screen.getContentResolver().openInputStream(saved)) {
            Bitmap picture = BitmapFactory.decodeStream(in);
            // The corner must be white and the centre must not, so the crest really is in the
            // saved bitmap.
            assertEquals(Color.WHITE, picture.getPixel(0, 0)); // the crest on white
            assertNotEquals(Color.WHITE, picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2));
        }

        // a family leads to its surname result
        this.<ViewGroup>view(detail, R.id.famousListLinearLayout).getChildAt(1).performClick();
        assertEquals("伊藤", shown(screen, "SearchResultFragment").getArguments().getString("myojiKanji"));
    }

    @Test
    public void aStoryPostedFromTheCrestDetailComesBackInTheStoryLists() throws Exception {
        TopActivity top = AppLauncher.startUntil(TopActivity.class);
        FragmentActivity screen = tapTab(top, 2);
        Fragment kamonTop = shown(screen, "KamonTopFragment");
        assertTrue(AppLauncher.waitUntil(() -> !rows(kamonTop, R.id.linearLayout, R.id.nameTextView).isEmpty()));
        view(kamonTop, R.id.kamonYuraiButton).performClick();
        Fragment stories = shown(screen, "KamonYuraiListFragment");
        assertTrue(AppLauncher.waitUntil(() -> storyRow(stories, "【家紋名】九曜") != null));
        // A tap on a story row opens a list dialog of actions for it.
        storyRow(stories, "【家紋名】九曜").performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // 九曜家紋詳細
        Fragment detail = shown(screen, "KamonDetailFragment");
        assertTrue(AppLauncher.waitUntil(() -> !rows(detail, R.id.yuraiListLinearLayout, R.id.yuraiTextView).isEmpty()));

        // logged out: the post asks to log in, and leads to the login
        view(detail, R.id.yuraiPostButton).performClick();
        AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("みんなの家紋のはなし", shadowOf(login).getTitle().toString());
        // The positive button leads to the settings fragment, where the login is.
        login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shown(screen, "PreferenceFragment");
        screen.getSupportFragmentManager().popBackStack();
        shown(screen, "KamonDetailFragment");
        assertTrue(AppLauncher.waitUntil(() -> !rows(detail, R.id.yuraiListLinearLayout, R.id.yuraiTextView).isEmpty()));

        // The post button reads the login when it is clicked, so writing the preferences now is
        // enough.
        logIn();
        view(detail, R.id.yuraiPostButton).performClick();
        Fragment post = shown(screen, "PostKamonYuraiFragment");
        assertEquals("九曜", this.<TextView>view(post, R.id.kamonNameTextView).getText().toString());
        this.<TextView>view(post, R.id.myojiKanjiEditText).setText("山田");
        this.<Spinner>view(post, R.id.prefectureSpinner).setSelection(20); // 長野県
        // an empty story is refused before anything is sent
        view(post, R.id.submitButton).performClick();
        // An empty story text is refused before anything is sent.
        assertEquals("みんなの家紋のはなしを入力してください",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // nanoTime makes the text unique, so it cannot match a story posted by an earlier run.
        String story = "九曜の話 " + System.nanoTime();
        this.<TextView>view(post, R.id.commentsText).setText(story);
        view(post, R.id.submitButton).performClick();
        // The positive button confirms the post; the result comes in a new dialog whose title is
        // polled.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppLauncher.waitUntil(() -> "投稿完了しました。".equals(
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()))));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Closing the done dialog opens the surname search for the surname that was posted.
        assertEquals("山田", shown(screen, "SearchResultFragment").getArguments().getString("myojiKanji"));

        // the story is in the crest's detail and in the story list, by its user
        FragmentActivity detailAgain = open(KamonDetailFragment.class, "kamonName", "九曜");
        Fragment shownDetail = shown(detailAgain, "KamonDetailFragment");
        assertTrue(AppLauncher.waitUntil(() -> rows(shownDetail, R.id.yuraiListLinearLayout, R.id.yuraiTextView).stream()
                .findFirst().filter(newest -> newest.contains(story)).isPresent()));
        FragmentActivity list = open(KamonYuraiListFragment.class, "keyword", "九曜");
        Fragment listed = shown(list, "KamonYuraiListFragment");
        assertTrue(AppLauncher.waitUntil(() -> storyRow(listed, story) != null));
        // The info line names the poster as the account's nickname followed by さん.
        assertTrue(storyRow(listed, story).<TextView>findViewById(R.id.yuraiInfoTextView).getText().toString().contains("やまださん"));
    }

    @Test
    public void aCrestImageStoryPostedWithAPickedPhotoComesBackInTheStoryList() throws Exception {
        TopActivity top = AppLauncher.startUntil(TopActivity.class);
        // The login is written before the tab is tapped, so the post screen reads the account.
        logIn();
        FragmentActivity screen = tapTab(top, 2);
        Fragment kamonTop = shown(screen, "KamonTopFragment");
        assertTrue(AppLauncher.waitUntil(() -> !rows(kamonTop, R.id.linearLayout, R.id.nameTextView).isEmpty()));
        // The search button is clicked with no keyword typed.
        view(kamonTop, R.id.searchButton).performClick();
        Fragment result = shown(screen, "KamonSearchResultFragment");
        assertTrue(AppLauncher.waitUntil(() -> !rows(result, R.id.linearLayout, R.id.nameTextView).isEmpty()));
        view(result, R.id.yuraiPostButton).performClick();
        Fragment post = shown(screen, "PostKamonYuraiImageFragment");
        // the nickname is the account's
        assertTrue(AppLauncher.waitUntil(() -> !view(post, R.id.nicknameEditText).isEnabled()));
        assertEquals("やまだ", this.<TextView>view(post, R.id.nicknameEditText).getText().toString());
        // its menu opens the help about posting
        assertTrue(shadowOf(screen).clickMenuItem(R.id.menu_qa));
        assertEquals("postKamonYuraiImage", shown(screen, "HowToUseFragment").getArguments().getString("name"));
        // The view is built again after popping back, so the loaded nickname is waited for once
        // more.
        screen.getSupportFragmentManager().popBackStack();
        shown(screen, "PostKamonYuraiImageFragment");
        assertTrue(AppLauncher.waitUntil(() -> !view(post, R.id.nicknameEditText).isEnabled()));

        String kamonName = "写真の紋" + System.nanoTime();
        this.<TextView>view(post, R.id.myojiKanjiEditText).setText("鈴木");
        this.<TextView>view(post, R.id.kamonNameEditText).setText(kamonName);
        this.<Spinner>view(post, R.id.prefectureSpinner).setSelection(22); // 静岡県
        this.<TextView>view(post, R.id.commentsText).setText("蔵にあった家紋です。");
        // Every field except the picture is filled, so the refusal below can only be about the
        // picture.
        this.<CheckBox>view(post, R.id.genrePlantsCheckBox).setChecked(true);
        // no picture yet: refused
        view(post, R.id.submitButton).performClick();
        assertEquals("家紋画像を選択してください", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // the picker needs the permission to read images; once given, it opens and hands back a photo of the device
        view(post, R.id.imageButton).performClick();
        // The first tap, without permission, only asks for READ_MEDIA_IMAGES. Robolectric records
        // the request and starts an ACTION_REQUEST_PERMISSIONS activity for result.
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(screen).getNextStartedActivityForResult().intent.getAction());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // After the grant, the same tap opens the picker.
        view(post, R.id.imageButton).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        // The photo's result is delivered as the picker would send it, and the main looper is run
        // so the fragment handles it.
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(photo(screen)));
        shadowOf(Looper.getMainLooper()).idle();
        // The 600 px source photo is shown 480 px wide.
        assertEquals(480, ((BitmapDrawable) this.<ImageView>view(post, R.id.kamonImageView).getDrawable()).getBitmap().getWidth());

        view(post, R.id.submitButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppLauncher.waitUntil(() -> "投稿完了しました。".equals(
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()))));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shown(screen, "KamonSearchResultFragment");

        // the story list holds it, with the picture that was sent
        FragmentActivity list = open(KamonYuraiListFragment.class, "keyword", kamonName);
        Fragment listed = shown(list, "KamonYuraiListFragment");
        assertTrue(AppLauncher.waitUntil(() -> storyRow(listed, "【家紋名】" + kamonName) != null));
        View row = storyRow(listed, "【家紋名】" + kamonName);
        // The row's text holds the prefecture chosen when posting, 静岡県.
        assertTrue(row.<TextView>findViewById(R.id.yuraiTextView).getText().toString().contains("静岡県"));
        ImageView picture = row.findViewById(R.id.kamonImageView);
        assertTrue(AppLauncher.waitUntil(() -> picture.getDrawable() != null));
        // The picture in the list is the one sent, 480 px wide like the one shown before sending.
        assertEquals(480, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void aPhotoFromAnAppThatGivesNoFilePathIsShownReadyToSend() throws Exception {
        AppLauncher.startUntil(TopActivity.class);
        // An empty keyword opens the image post screen directly, without a search.
        FragmentActivity screen = open(PostKamonYuraiImageFragment.class, "keyword", "");
        Fragment post = shown(screen, "PostKamonYuraiImageFragment");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        view(post, R.id.imageButton).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        // a photo app's content: its stream, and a row without the file path column
        Uri uri = Uri.parse("content://photos.test/1");
        // The content URI serves the bytes of a real JPEG through the registered stream.
        shadowOf(screen.getContentResolver()).registerInputStream(uri, screen.getContentResolver().openInputStream(photo(screen)));
        // The cursor reports a first row, but -1 for every column, so the app cannot find a file
        // path column and has to read the stream.
        shadowOf(screen.getContentResolver()).setCursor(uri, new BaseCursor() {
            @Override
            public boolean moveToFirst() {
                return true;
            }

            @Override
            public int getColumnIndex(String column) {
                return -1;
            }

            @Override
            public void close() {
            }
        });
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(this.<ImageView>view(post, R.id.kamonImageView).getDrawable() instanceof BitmapDrawable);
        // The picture read from the stream is shown 480 px wide, as a picture read from a file
        // would be.
        assertEquals(480, ((BitmapDrawable) this.<ImageView>view(post, R.id.kamonImageView).getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void showingTheImageOfAStoryBeforeItHasArrivedKeepsTheAppRunning() throws Exception {
        AppLauncher.startUntil(TopActivity.class);
        FragmentActivity list = open(KamonYuraiListFragment.class, "keyword", "丸に剣片喰");
        Fragment listed = shown(list, "KamonYuraiListFragment");
        assertTrue(AppLauncher.waitUntil(() -> storyRow(listed, "【家紋名】丸に剣片喰") != null));
        storyRow(listed, "【家紋名】丸に剣片喰").performClick();
        // The picture is asked for right after the list loads, before it may have arrived.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // 画像を表示
        shadowOf(Looper.getMainLooper()).idle();
        // The fragment still resumed shows the activity neither finished nor crashed.
        assertTrue(listed.isResumed());
    }

    @Test
    public void theCrestDetailOpensTheBasicKnowledgePage() throws Exception {
        AppLauncher.startUntil(TopActivity.class);
        FragmentActivity screen = open(KamonDetailFragment.class, "kamonName", "鶴丸");
        Fragment detail = shown(screen, "KamonDetailFragment");
        assertTrue(AppLauncher.waitUntil(() -> !rows(detail, R.id.famousListLinearLayout, R.id.col1).isEmpty()));
        view(detail, R.id.kamonBasicKnowledgeLinearLayout).performClick();
        Fragment page = shown(screen, "KamonBasicKnowledgeFragment");
        // The fragment's view is itself the WebView, so the last URL it loaded is read from its
        // shadow.
        String url = shadowOf((WebView) page.getView()).getLastLoadedUrl();
        assertEquals("file:///android_asset/html/kamonBasicKnowledge.html", url);
        // The asset is read directly to check that it exists and carries its heading, which a
        // loaded URL alone would not show.
        try (InputStream in = screen.getAssets().open("html/kamonBasicKnowledge.html")) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<h1>家紋の基礎知識</h1>"));
        }
    }

    // ---------------------------------------------------------------- helpers

    /** Taps a tab of the app's template and brings the screen that it starts to the front. */
    private static FragmentActivity tapTab(FragmentActivity activity, int index) throws Exception {
        View tab = ((ViewGroup) activity.findViewById(android.R.id.tabs)).getChildAt(index);
        // A single up event at the tab's top-left corner is sent, with no down before it.
        tab.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // Unlike FamilyTreeTest.next, there is neither waiting nor a class check: the next started
        // intent must be the one the tab started.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return (FragmentActivity) AppLauncher.launch(next);
    }

    /** The fragment with this tag, once it is shown. */
    private static Fragment shown(FragmentActivity activity, String tag) throws InterruptedException {
        // The fragment has to exist, be resumed and have a view. A fragment that was only added
        // but is not laid out yet does not count.
        assertTrue(tag, AppLauncher.waitUntil(() -> {
            Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
            return f != null && f.isResumed() && f.getView() != null;
        }));
        // It is looked up again because the lambda cannot hand back its local.
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Logs in as the ordinary account of the stand-in, as the settings' login keeps it. */
    private static void logIn() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The account at this address must already exist on the server; its nickname is やまだ.
        app.getSharedPreferences(app.getString(R.string.prefs_name), Context.MODE_PRIVATE).edit()
                .putString(app.getString(R.string.email), "ippan@mail.example")
                .putString(app.getString(R.string.hashedPassword), StringUtil.hashPassword("ippan-pass"))
                .commit();
    }

    /** Opens a screen as the app's menus and banners do: SetFragmentActivity with the fragment and one extra. */
    private static FragmentActivity open(Class<? extends Fragment> fragment, String key, String value) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetFragmentActivity.class);
        intent.putExtra("fragment", fragment.getName());
        // The extra is a HashMap with one entry, under the key "extra" that SetFragmentActivity
        // reads.
        HashMap<String, String> extra = new HashMap<>();
        extra.put(key, value);
        intent.putExtra("extra", extra);
        return (FragmentActivity) AppLauncher.launch(intent);
    }

    /** A photo on the device: a crest drawn on white, saved in MediaStore. */
    private static Uri photo(Context context) throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "crest.jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // The MediaStore row is inserted first, so its URI can receive the bytes.
        Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Bitmap bitmap = Bitmap.createBitmap(600, 450, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setColor(Color.rgb(46, 125, 50));
        // The circle is centred at (300, 225) with a radius of 200, so the corners stay white and
        // the centre is green.
        new Canvas(bitmap).drawCircle(300, 225, 200, paint);
        try (OutputStream out = context.getContentResolver().openOutputStream(uri)) {
            // JPEG at quality 90; the decoded picture is 600 by 450 px.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return uri;
    }

    /** The row of a story list whose text holds this text, or null. */
    private static View storyRow(Fragment list, String text) {
        ViewGroup rows = list.getView().findViewById(R.id.yuraiListLinearLayout);
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Children without a yuraiTextView are skipped. The first match is returned, and null
            // lets callers poll with waitUntil.
            TextView t = rows.getChildAt(i).findViewById(R.id.yuraiTextView);
            if (t != null && t.getText().toString().contains(text)) {
                return rows.getChildAt(i);
            }
        }
        return null;
    }

    private <T extends View> T view(Fragment fragment, int id) {
        // The type is inferred at the call, so a wrong T fails with a ClassCastException there.
        return fragment.getView().findViewById(id);
    }

    /** The texts of one view in each row of a list container of the fragment. */
    private static List<String> rows(Fragment fragment, int container, int textId) {
        List<String> texts = new ArrayList<>();
        ViewGroup list = fragment.getView().findViewById(container);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Children without the text view are skipped, so the list can be shorter than the
            // child count; the order stays that of the children.
            TextView t = list.getChildAt(i).findViewById(textId);
            if (t != null) {
                texts.add(t.getText().toString());
            }
        }
        return texts;
    }
}
