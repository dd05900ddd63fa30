/*
 * Drives the app's posting, listing and deleting of surname origins, and its message board and
 * column pages, through Robolectric. Each test starts TopActivity through AppLauncher, moves
 * between screens by clicking real views, and polls with AppLauncher.waitUntil until the expected
 * fragment is visible or the expected text shows. Helpers find fragments by tag, counting them
 * only while visible, search view trees for text, and read the most recent AlertDialog, so a step
 * that opens a dialog must run before the dialog is read. Login is simulated by writing
 * credentials into the app's shared preferences, and photo picking is answered through the shadow
 * content resolver. Web links are followed by fetching the WebView's last page with Jsoup and
 * handing a matching href to the app's WebViewClient.
 */
package net.obdefen.myojiAndroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import net.obdefen.util.string.StringUtil;

import org.jsoup.Jsoup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;

import java.util.UUID;

import javax.imageio.ImageIO;

/** Surname origins (post, list, delete), the message board and the column. */
@RunWith(RobolectricTestRunner.class)
public class PostsTest {

    /**
     * Writes the email and the hashed password under the keys the app reads; commit() writes
     * synchronously, so the next screen sees them at once. Only the hash is stored, so a wrong
     * password still counts as logged in on the device: the refusal test relies on this to reach
     * the post screen and get refused later.
     */
    private static void logIn(Context context, String email, String password) throws Exception {
        context.getSharedPreferences(context.getString(R.string.prefs_name), Context.MODE_PRIVATE).edit()
                .putString(context.getString(R.string.email), email)
                .putString(context.getString(R.string.hashedPassword), StringUtil.hashPassword(password))
                .commit();
    }

    /**
     * Gives null both when no fragment has the tag and when one exists but is not visible, for
     * example while it sits on the back stack. This lets the waitUntil lambdas treat "not shown
     * yet" and "gone" alike.
     */
    private static Fragment shown(FragmentActivity activity, String tag) {
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
        return f != null && f.isVisible() ? f : null;
    }

    /** Whether a view, or one inside it, shows a text that contains the given one. */
    private static boolean showsText(View v, String text) {
        // Matches by substring, so a row still matches when the text is part of a longer line,
        // such as the origin with its random suffix.
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) {
            return true;
        }
        // Depth first over every child; the first hit ends the search.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (showsText(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The row of a list whose text contains the given one, or -1. */
    private static int rowWith(ListView list, String text) {
        // Builds a fresh row view for each position instead of reading on-screen rows, so rows
        // outside the visible area are checked too. A null adapter ends the loop at once and gives
        // -1.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (showsText(list.getAdapter().getView(i, null, list), text)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The latest dialog created, whether or not it is still showing; null before any dialog
     * exists.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String title(AlertDialog d) {
        // Gives "" for a null dialog, so polling before the dialog appears fails the equals check
        // instead of throwing.
        return d == null ? "" : String.valueOf(shadowOf(d).getTitle());
    }

    /** Searches a surname from the home screen and waits for its result with its origins. */
    private static SearchResultFragment search(TopActivity top, String myojiKanji) throws Exception {
        // Expects TopFragment to be visible; otherwise shown returns null and getView throws.
        View home = shown(top, "TopFragment").getView();
        ((EditText) home.findViewById(R.id.topMyojiEditText)).setText(myojiKanji);
        home.findViewById(R.id.topSearchButton).performClick();
        // Waits for at least one child in the origin list as well as for the fragment, so callers
        // get a result whose origins have loaded.
        assertTrue(AppLauncher.waitUntil(() -> shown(top, "SearchResultFragment") != null
                && ((ViewGroup) shown(top, "SearchResultFragment").getView().findViewById(R.id.yuraiListLinearLayout)).getChildCount() > 0));
        return (SearchResultFragment) shown(top, "SearchResultFragment");
    }

    /**
     * Taps the photo button and answers the picker as the gallery does: a content URI of a JPEG, whose file path
     * the media store gives.
     */
    private static void pickPhoto(Activity activity, View post) throws Exception {
        post.findViewById(R.id.imageButton).performClick();
        // Consumes the activity-for-result that the button started; the assertion requires a pick
        // intent.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());

        // A real 640x480 solid-colour JPEG on disk, so the app can decode whatever it reads, by
        // stream or by path.
        File jpeg = File.createTempFile("photo", ".jpg");
        BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(java.awt.Color.ORANGE);
        g.fillRect(0, 0, 640, 480);
        g.dispose();
        ImageIO.write(image, "jpg", jpeg);
        Uri uri = Uri.parse("content://gallery.test/images/1");
        // Serves the JPEG bytes for the URI the picker hands back.
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new FileInputStream(jpeg));
        // Cursor whose moveToFirst always succeeds and whose getString returns the temp file's
        // path for any column, so a media-store query on the URI resolves to the JPEG.
        shadowOf(activity.getContentResolver()).setCursor(uri, new BaseCursor() {
            @Override
            public boolean moveToFirst() {
                return true;
            }

            @Override
            public String getString(int column) {
                return jpeg.getPath();
            }
        });
        // Replies RESULT_OK with the URI as data, against the same pick intent, so the result is
        // routed to whoever started it.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        // A drawable in the image view shows that the app loaded the picked photo.
        assertTrue(((ImageView) post.findViewById(R.id.imageView)).getDrawable() != null);
    }

    @Test
    public void anOriginPostedFromTheResultShowsThereAndInTheListAndItsOwnerDeletesIt() throws Exception {
        TopActivity top = AppLauncher.startUntil(TopActivity.class);
        logIn(top, "ippan@mail.example", "ippan-pass");
        // The random suffix makes the text unique to this run, so rowWith finds only this post and
        // not one left behind by another run.
        String yurai = "祖父が橋の番をしていたと聞きました " + UUID.randomUUID();

        SearchResultFragment result = search(top, "高橋");
        result.getView().findViewById(R.id.yuraiPostButton).performClick();
        assertTrue(AppLauncher.waitUntil(() -> shown(top, "PostYuraiFragment") != null));
        View post = shown(top, "PostYuraiFragment").getView();
        ((EditText) post.findViewById(R.id.commentsText)).setText(yurai);
        pickPhoto(top, post);
        post.findViewById(R.id.submitButton).performClick();
        // The submit button first asks for confirmation; the positive button sends the post.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppLauncher.waitUntil(() -> title(dialog()).equals("投稿完了しました")));
        // The neutral button closes the completion dialog and returns to the search result.
        dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();

        assertTrue(AppLauncher.waitUntil(() -> shown(top, "SearchResultFragment") != null
                && showsText(shown(top, "SearchResultFragment").getView().findViewById(R.id.yuraiListLinearLayout), yurai)));

        // Tapping the origins heading opens the full origin list.
        shown(top, "SearchResultFragment").getView().findViewById(R.id.yuraiTextView).performClick();
        assertTrue(AppLauncher.waitUntil(() -> shown(top, "YuraiListFragment") != null
                && rowWith(shown(top, "YuraiListFragment").getView().findViewById(R.id.list), yurai) >= 0));
        ListView list = shown(top, "YuraiListFragment").getView().findViewById(R.id.list);
        int row = rowWith(list, yurai);
        // The row's own text must name the surname it was posted under.
        assertTrue(showsText(list.getAdapter().getView(row, null, list), "高橋さん みんなの名字の由来"));
        View photo = list.getAdapter().getView(row, null, list).findViewById(R.id.imageView);
        // The photo attached earlier makes the row's image visible.
        assertEquals(View.VISIBLE, photo.getVisibility());

        // Clicking the poster's own row asks to delete it.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        assertEquals("投稿削除", title(dialog()));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppLauncher.waitUntil(() -> title(dialog()).equals("削除完了")));
        dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Also requires a non-empty list, so a list that failed to reload and is empty cannot pass
        // as "row deleted".
        assertTrue(AppLauncher.waitUntil(() -> rowWith(list, yurai) < 0 && list.getAdapter().getCount() > 0));
    }

    @Test
    public void leavingThePostWhileItIsSentKeepsTheAppRunning() throws Exception {
        TopActivity top = AppLauncher.startUntil(TopActivity.class);
        logIn(top, "ippan@mail.example", "ippan-pass");
        search(top, "高橋").getView().findViewById(R.id.yuraiPostButton).performClick();
        assertTrue(AppLauncher.waitUntil(() -> shown(top, "PostYuraiFragment") != null));
        View post = shown(top, "PostYuraiFragment").getView();
        ((EditText) post.findViewById(R.id.commentsText)).setText("祖父に聞いた話です " + UUID.randomUUID());
        post.findViewById(R.id.submitButton).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main looper so the send starts before the screen is left.
        shadowOf(Looper.getMainLooper()).idle();   // the post starts

        // Leaves the post screen while the send is still under way.
        top.onBackPressed();
        // Waits three seconds of wall time for the answer to arrive after the post screen is gone;
        // waitUntil's result is ignored because only the elapsed time matters.
        long end = System.currentTimeMillis() + 3000;   // the post's answer comes
        AppLauncher.waitUntil(() -> System.currentTimeMillis() > end);
        // The app must still be on the search result screen and not have crashed when the late
        // answer was handled.
        assertTrue(shown(top, "SearchResultFragment") != null);
    }

    /** Taps the Other tab and then the row with the given title; gives the screen that the row opens. */
    private static SetFragmentActivity openOtherRow(TopActivity top, String title, String tag) throws Exception {
        // The fifth tab is Other; a single ACTION_UP is enough to trigger it.
        View otherTab = ((ViewGroup) top.findViewById(android.R.id.tabs)).getChildAt(4);
        otherTab.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // The tab starts a SetFragmentActivity, which AppLauncher then creates and brings up.
        SetFragmentActivity other = (SetFragmentActivity) AppLauncher.launch(shadowOf(top.getApplication()).getNextStartedActivity());
        assertTrue(AppLauncher.waitUntil(() -> shown(other, "OtherFragment") != null));
        ListView rows = shown(other, "OtherFragment").getView().findViewById(R.id.listView);
        // The title must exist in the list; a -1 here makes getView fail.
        int row = rowWith(rows, title);
        rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
        assertTrue(AppLauncher.waitUntil(() -> shown(other, tag) != null));
        return other;
    }

    /**
     * Taps the first link that matches on the page that a WebView of the app has loaded: hands it to the app's
     * WebViewClient as the WebView does, and tells that the app took it; gives the link.
     */
    private static Uri tapLink(WebView webView, String cssQuery) throws Exception {
        // Fetches the page the WebView last loaded over HTTP with Jsoup, so the test sees the same
        // links the user would.
        String page = shadowOf(webView).getLastLoadedUrl();
        // absUrl resolves a relative href against the page; if no link matches, first() is null
        // and this throws.
        String link = Jsoup.connect(page).get().select(cssQuery).first().absUrl("href");
        // true means the app's WebViewClient took the link itself instead of letting the WebView
        // load it.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link));
        return Uri.parse(link);
    }

    @Test
    public void theOriginListFromOtherShowsEveryonesOriginsAndOpensTheirSurname() throws Exception {
        TopActivity top = AppLauncher.startUntil(TopActivity.class);
        // No login is needed to browse everyone's origins.
        SetFragmentActivity other = openOtherRow(top, "みんなの名字の由来", "YuraiListFragment");

        ListView list = shown(other, "YuraiListFragment").getView().findViewById(R.id.list);
        // Waits until the list has loaded a row for this surname.
        assertTrue(AppLauncher.waitUntil(() -> rowWith(list, "東海林さん みんなの名字の由来") >= 0));
        int row = rowWith(list, "東海林さん みんなの名字の由来");
        assertTrue(showsText(list.getAdapter().getView(row, null, list), "山形の親戚に多い名字です。"));
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        assertTrue(AppLauncher.waitUntil(() -> shown(other, "SearchResultFragment") != null));
        // The row opens the search result for its own surname.
        assertEquals("東海林", shown(other, "SearchResultFragment").getArguments().getString("myojiKanji"));
    }

    @Test
    public void postingAsksToLogInFirstAndRefusesAnEmptyOrAnUnacceptedOrigin() throws Exception {
        TopActivity top = AppLauncher.startUntil(TopActivity.class);
        search(top, "高橋").getView().findViewById(R.id.yuraiPostButton).performClick();
        // Without stored credentials, the post button asks to log in first.
        assertEquals("みんなの名字の由来", title(dialog()));
        // The positive button leads to the settings screen.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppLauncher.waitUntil(() -> shown(top, "PreferenceFragment") != null));

        // Stores credentials with the wrong password, which the device accepts and the server
        // later refuses.
        logIn(top, "ippan@mail.example", "wrong-pass");
        top.onBackPressed();
        assertTrue(AppLauncher.waitUntil(() -> shown(top, "SearchResultFragment") != null));
        shown(top, "SearchResultFragment").getView().findViewById(R.id.yuraiPostButton).performClick();
        assertTrue(AppLauncher.waitUntil(() -> shown(top, "PostYuraiFragment") != null));
        View post = shown(top, "PostYuraiFragment").getView();
        post.findViewById(R.id.submitButton).performClick();
        // An empty origin is refused on the device with a message, before any confirmation.
        assertEquals("みんなの名字の由来を入力してください", shadowOf(dialog()).getMessage().toString());

        ((EditText) post.findViewById(R.id.commentsText)).setText("届かない由来 " + UUID.randomUUID());
        post.findViewById(R.id.submitButton).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The server refuses the post; the message prefix is enough, because the rest may vary.
        assertTrue(AppLauncher.waitUntil(() -> shadowOf(dialog()).getMessage().toString().startsWith("投稿できませんでした")));
        // A refused post keeps the user on the post screen.
        assertTrue(shown(top, "PostYuraiFragment") != null);
    }

    @Test
    public void aSurnameLinkOnTheMessageBoardOpensItsResultAndTheRegistrationLinkTheRegistration() throws Exception {
        TopActivity top = AppLauncher.startUntil(TopActivity.class);
        SetFragmentActivity other = openOtherRow(top, "名字伝言板", "SnsThreadListFragment");
        WebView board = shown(other, "SnsThreadListFragment").getView().findViewById(R.id.snsWebView);
        // The board loads over https with a query string, whose contents are not checked.
        assertTrue(shadowOf(board).getLastLoadedUrl().startsWith("https://" + top.getString(R.string.serverUrl) + "/mapp/sns/snsThreadList.htm?"));

        // The surname comes from whichever surname link the board shows first, so the test does
        // not depend on its contents.
        String myojiKanji = tapLink(board, "a[href*=searchResult.htm?myojiKanji=]").getQueryParameter("myojiKanji");
        assertFalse(myojiKanji.isEmpty());
        assertTrue(AppLauncher.waitUntil(() -> shown(other, "SearchResultFragment") != null));
        assertEquals(myojiKanji, shown(other, "SearchResultFragment").getArguments().getString("myojiKanji"));

        other.onBackPressed();
        assertTrue(AppLauncher.waitUntil(() -> shown(other, "SnsThreadListFragment") != null));
        // Looks the WebView up again after going back, because the board's view can be recreated.
        board = shown(other, "SnsThreadListFragment").getView().findViewById(R.id.snsWebView);
        tapLink(board, "a[href$=userRegist.htm]");
        assertTrue(AppLauncher.waitUntil(() -> shown(other, "UserRegistFragment") != null));
        // The board's registration link opens the normal registration, not the premium one.
        assertFalse(shown(other, "UserRegistFragment").getArguments().getBoolean("isPremium"));
    }

    @Test
    public void aSurnameLinkInTheColumnOpensItsResult() throws Exception {
        TopActivity top = AppLauncher.startUntil(TopActivity.class);
        SetFragmentActivity other = openOtherRow(top, "名字コラム", "MyojiColumnFragment");
        WebView column = shown(other, "MyojiColumnFragment").getView().findViewById(R.id.myojiColumnWebView);
        // The column page is loaded over plain http, at this exact address.
        assertEquals("http://" + top.getString(R.string.serverUrl) + "/mapp/columnTop.htm", shadowOf(column).getLastLoadedUrl());

        String myojiKanji = tapLink(column, "a[href*=searchResult.htm?myojiKanji=]").getQueryParameter("myojiKanji");
        assertFalse(myojiKanji.isEmpty());
        assertTrue(AppLauncher.waitUntil(() -> shown(other, "SearchResultFragment") != null));
        assertEquals(myojiKanji, shown(other, "SearchResultFragment").getArguments().getString("myojiKanji"));
    }
}
