/*
 * Drives the app's account, premium and info screens end to end under Robolectric, talking to the
 * server at SERVER. Activities are started through AppLauncher, and the tests then tap menus, list
 * rows, dialogs and WebView links as a user would. Each test checks the alerts shown, the fragment
 * in front, the "myojiAndroid" preferences and server replies fetched directly over HTTP. The
 * preferences hold the login that the helpers share: logInAs and newAccount write email and
 * hashedPassword before an activity starts, so the app comes up logged in. Asynchronous work is
 * awaited by polling with AppLauncher.waitUntil, and screen idles the main looper before reading
 * the fragment manager.
 */
package net.obdefen.myojiAndroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import net.obdefen.util.string.StringUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Account, premium and info screens: settings, registration, my page, unregister, premium offers, info pages. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Base of every direct server call in these tests; paths such as userLogin.htm are appended
     * with no separator, so it must keep its trailing slash.
     */
    private static final String SERVER = "https://myoji-server.example/mapp/";

    /** Sign up from the menu, my page shows the new account, log out and log in again in the settings. */
    @Test
    public void signUpThenMyPageShowsTheNicknameThenLogOutAndLogInAgain() throws Exception {
        // The nanoTime suffix makes the address new on each run, so sign-up takes the success
        // branch and not the "already registered" one that another test checks.
        String email = "signup" + System.nanoTime() + "@mail.example";
        // The modulo keeps the numeric suffix to at most five digits, e.g. 123456789 % 100000 =
        // 56789.
        String nickname = "新規" + System.nanoTime() % 100000;
        // Follows the launcher's chain of activities, for up to 30 idled seconds, until
        // TopActivity is in front.
        TopActivity top = AppLauncher.startUntil(TopActivity.class);

        // menu "registration": the choice page; its link opens the sign-up form
        FragmentActivity regist = menu(top, R.id.menu_regist);
        // With "userRegist.htm", href passes over links holding userRegistPremium.htm, so this
        // picks the plain sign-up form and not the premium offer.
        Fragment form = follow(regist, UserRegistSelectFragment.class, "userRegist.htm");
        assertTrue(form instanceof UserRegistFragment);
        // Password and confirmation match here, so the form's check lets the request go to the
        // server.
        fill(form, email, "pass-1", "pass-1", nickname);
        form.getView().findViewById(R.id.registButton).performClick();
        // The neutral button dismisses the completion alert; the login must already be saved by
        // then.
        waitForAlert("会員登録が完了しました").getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertLoggedInAs(email, "pass-1");

        // menu "my page": the new account's data
        FragmentActivity myPage = menu(regist, R.id.menu_mypage);
        EditText nicknameText = myPage.findViewById(R.id.nicknameText);
        // The nickname arrives from the server asynchronously, so the field is polled instead of
        // read once.
        assertTrue(AppLauncher.waitUntil(() -> nickname.equals(nicknameText.getText().toString())));
        assertEquals(email, ((EditText) myPage.findViewById(R.id.emailText)).getText().toString());

        // settings: log out (clears the login), then log in again through the dialog; the last row is the version
        FragmentActivity settings = menu(myPage, R.id.menu_preferences);
        ListView rows = settings.findViewById(R.id.preferenceListView);
        // Settings rows as the tests use them: 1 is login, 2 is logout, 4 is unregister, 5 is
        // restore purchases and 6 is the version.
        clickRow(rows, 2);
        Dialog logout = ShadowDialog.getLatestDialog();
        ((CheckBox) logout.findViewById(R.id.checkBox)).setChecked(true);
        // The dialog's checkbox is ticked before logout is pressed.
        logout.findViewById(R.id.logoutButton).performClick();
        waitForAlert("ログアウトしました").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Reading with a "" default passes whether logout removed the keys or emptied them.
        assertEquals("", prefs().getString("email", ""));
        assertEquals("", prefs().getString("hashedPassword", ""));

        // Logs in again through the settings dialog, row 1.
        logIn(settings, email, "pass-1");
        // The alert is matched on part of its message, since waitForAlert uses contains.
        waitForAlert("次回起動時より");
        assertLoggedInAs(email, "pass-1");

        // Seven rows, so the version row is the last one, at index 6.
        assertEquals(7, rows.getAdapter().getCount());
        // Builds the row view from the adapter with no recycled view, so its texts can be read
        // without scrolling.
        View version = rows.getAdapter().getView(6, null, rows);
        assertEquals("バージョン", ((TextView) version.findViewById(R.id.preferenceTitle)).getText().toString());
        assertEquals("1.0", ((TextView) version.findViewById(R.id.preferenceCaption)).getText().toString());
    }

    /** Leaving the sign-up form while the server registers: the app keeps running, logged in with the new account. */
    @Test
    public void leavingTheSignUpWhileItIsSentStillLogsIn() throws Exception {
        // A unique address, so the sign-up succeeds on every run.
        String email = "leave" + System.nanoTime() + "@mail.example";
        FragmentActivity regist = menu(AppLauncher.startUntil(TopActivity.class), R.id.menu_regist);
        Fragment form = follow(regist, UserRegistSelectFragment.class, "userRegist.htm");
        fill(form, email, "pass-2", "pass-2", "途中");
        form.getView().findViewById(R.id.registButton).performClick();
        // Back is pressed right after the send, before the server's reply has been handled.
        regist.onBackPressed();
        // The registration finishes with its screen gone; the poll waits for it to reach the
        // preferences.
        assertTrue(AppLauncher.waitUntil(() -> email.equals(prefs().getString("email", ""))));
        // The saved hash must come from the password typed into the form, "pass-2".
        assertLoggedInAs(email, "pass-2");
    }

    /** The branches of log in and sign up: a wrong password, an email in use, restore without a login. */
    @Test
    public void logInAndSignUpRefuseWhatTheServerRefuses() throws Exception {
        TopActivity top = AppLauncher.startUntil(TopActivity.class);
        FragmentActivity settings = menu(top, R.id.menu_preferences);

        logIn(settings, "ippan@mail.example", "wrong-pass");
        waitForAlert("メールアドレスまたはパスワードが違います");
        // A refused login writes nothing, so no email is stored.
        assertEquals("", prefs().getString("email", ""));

        // Restore purchases (row 5) with no login only answers with the not-logged-in alert.
        clickRow(settings.findViewById(R.id.preferenceListView), 5);
        waitForAlert("ログインされていません");

        FragmentActivity regist = menu(settings, R.id.menu_regist);
        Fragment form = follow(regist, UserRegistSelectFragment.class, "userRegist.htm");
        // Signs up with an address already in use, under a different password.
        fill(form, "ippan@mail.example", "other-pass", "other-pass", "別人");
        form.getView().findViewById(R.id.registButton).performClick();
        waitForAlert("このメールアドレスはすでに登録されています");
        // The refused sign-up leaves the app logged out.
        assertEquals("", prefs().getString("email", ""));
        // The existing account still accepts its old password, so the refused sign-up did not
        // overwrite it; "@" is written already encoded as %40.
        assertEquals("success", get(SERVER + "userLogin.htm?email=ippan%40mail.example&hashedPassword=" + hash("ippan-pass")));
    }

    /** Restoring purchases asks the store; with nothing owned the user stays unpaid, also a premium account. */
    @Test
    public void restorePurchasesWithNothingOwnedLeavesTheUserUnpaid() throws Exception {
        // The login is stored before any activity starts, so the app comes up logged in as the
        // premium account.
        logInAs("premium@mail.example", "premium-pass");
        TopActivity top = AppLauncher.startUntil(TopActivity.class);
        FragmentActivity settings = menu(top, R.id.menu_preferences);

        // Row 5 is restore purchases; with a login present it asks the store.
        clickRow(settings.findViewById(R.id.preferenceListView), 5);
        waitForAlert("購入情報を復元できませんでした");
        MyojiAndroidApplication app = (MyojiAndroidApplication) settings.getApplication();
        // The three flags are strings, and "0" means not paid, so all three stay unpaid whatever
        // the account.
        assertEquals(Arrays.asList("0", "0", "0"), Arrays.asList(app.isPremium, app.isSuperPremium, app.isPro));
    }

    /** My page saves an edit and a new profile photo to the account. */
    @Test
    public void myPageSavesTheEditAndTheProfilePhoto() throws Exception {
        // newAccount registers the account with password "pass" and logs the app in, so my page
        // loads its data.
        String email = newAccount("写真前");
        TopActivity top = AppLauncher.startUntil(TopActivity.class);
        FragmentActivity myPage = menu(top, R.id.menu_mypage);
        EditText nicknameText = myPage.findViewById(R.id.nicknameText);
        assertTrue(AppLauncher.waitUntil(() -> "写真前".equals(nicknameText.getText().toString())));

        nicknameText.setText("写真後");
        myPage.findViewById(R.id.imageButton).performClick();
        // The image button starts an activity for result; its intent is captured so a result can
        // be sent back to it.
        Intent picker = shadowOf(myPage).getNextStartedActivityForResult().intent;
        // Returns the 300×200 JPEG from photo() as the picked item.
        shadowOf(myPage).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(photo()));
        ImageView shown = myPage.findViewById(R.id.imageView);
        // The 300-pixel-wide photo is shown 240 pixels wide, so the screen scales the picked image
        // before it shows it.
        assertEquals(240, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());
        // Sends the edited nickname and the photo together.
        myPage.findViewById(R.id.updateButton).performClick();
        waitForAlert("ユーザー情報の更新が完了しました");

        // Reads the saved profile straight from the server, with the hash of "pass" that
        // newAccount used.
        JSONObject saved = new JSONObject(get(SERVER + "userMyPageJSON.htm?email=" + enc(email) + "&hashedPassword=" + hash("pass")));
        assertEquals("写真後", saved.getString("NICKNAME"));
        // The image file name is polled, because it can be stored after the nickname; any parse or
        // network error counts as "not yet".
        assertTrue(AppLauncher.waitUntil(() -> {
            try {
                return !new JSONObject(get(SERVER + "userMyPageJSON.htm?email=" + enc(email) + "&hashedPassword=" + hash("pass")))
                        .getString("IMAGEFILENAME").isEmpty();
            } catch (Exception e) {
                return false;
            }
        }));
    }

    /** My page keeps an unsaved edit when the app comes back to it (after the photo picker or another app). */
    @Test
    public void myPageKeepsAnUnsavedEditWhenItComesBack() throws Exception {
        newAccount("戻る前");
        // Opens my page the way the app's other screens do, inside SetFragmentActivity, so the
        // test holds the controller and can drive the lifecycle.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetFragmentActivity.class)
                .putExtra("fragment", UserMyPageFragment.class.getName());
        ActivityController<SetFragmentActivity> controller = Robolectric.buildActivity(SetFragmentActivity.class, intent).setup();
        EditText nicknameText = controller.get().findViewById(R.id.nicknameText);
        // The nickname is filled from the server, so the field is polled until it arrives.
        assertTrue(AppLauncher.waitUntil(() -> "戻る前".equals(nicknameText.getText().toString())));

        // This edit is never saved to the server.
        nicknameText.setText("編集中");
        // Walks through the lifecycle of leaving the app and coming back.
        controller.pause().stop().restart().resume();
        // Waits until the latest dialog has closed, so the check sees the field after whatever the
        // screen does on resume.
        assertTrue(AppLauncher.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing()));
        // The unsaved text must survive the return; a reload from the server would have put back
        // "戻る前".
        assertEquals("編集中", nicknameText.getText().toString());
    }

    /** The unregister page's link removes the account and the app forgets the login. */
    @Test
    public void unregisterRemovesTheAccountAndTheLogin() throws Exception {
        String email = newAccount("退会する人");
        TopActivity top = AppLauncher.startUntil(TopActivity.class);
        FragmentActivity settings = menu(top, R.id.menu_preferences);
        // Row 4 opens the unregister page.
        clickRow(settings.findViewById(R.id.preferenceListView), 4);

        // The row shows its page in the settings activity's own fragment container.
        Fragment unregist = screen(settings);
        assertTrue(String.valueOf(unregist), unregist instanceof UserUnregistFragment);
        WebView webView = findWebView(unregist.getView());
        // The URL the WebView loaded is the server's unregister page, which is fetched again to
        // find its link.
        String page = shadowOf(webView).getLastLoadedUrl();
        String completed = href(page, get(page), "userUnregistCompleted.htm");
        // A true return means the app's WebViewClient took the link over instead of letting the
        // WebView load it.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, completed));
        // The client then loads the completion URL itself, and that request is what removes the
        // account.
        assertEquals(completed, shadowOf(webView).getLastLoadedUrl());
        assertTrue(get(completed).contains("退会が完了しました"));

        // Unlike logout, unregistering removes both keys instead of emptying them.
        assertFalse(prefs().contains("email"));
        assertFalse(prefs().contains("hashedPassword"));
        // The server now refuses the account's old login.
        assertEquals("fail", get(SERVER + "userLogin.htm?email=" + enc(email) + "&hashedPassword=" + hash("pass")));
    }

    /** The premium plans; buying asks for a login first, then the store, which answers unpaid here. */
    @Test
    public void premiumAndSuperPremiumOffersStayUnpaidWithoutAStore() throws Exception {
        TopActivity top = AppLauncher.startUntil(TopActivity.class);
        FragmentActivity premium = menu(top, R.id.menu_premium);
        // screen idles the looper first, so the fragment that the menu's activity committed is the
        // one read.
        Fragment join = screen(premium);
        assertTrue(String.valueOf(join), join instanceof JoinPremiumFragment);
        List<View> plans = planButtons(join);
        // Six plan buttons; the later indices 0, 1 and 3 refer to this order.
        assertEquals(6, plans.size());

        // Not logged in: the plan asks for a login first.
        plans.get(0).performClick();
        waitForAlert("ご登録にはログインが必要です").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button swaps the settings screen into the same activity and opens its login
        // dialog.
        assertTrue(screen(premium) instanceof PreferenceFragment);
        Dialog login = ShadowDialog.getLatestDialog();
        ((TextView) login.findViewById(R.id.emailText)).setText("ippan@mail.example");
        ((TextView) login.findViewById(R.id.passwordText)).setText("ippan-pass");
        // The login dialog was opened by the previous step; this is the account that exists on the
        // server.
        login.findViewById(R.id.loginButton).performClick();
        // The positive button goes on to payment and brings the premium plans back into the same
        // activity.
        waitForAlert("引き続きプレミアム会費支払いを行います").getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        join = screen(premium);
        assertTrue(String.valueOf(join), join instanceof JoinPremiumFragment);
        // With a login, the plan goes to the store, which answers unpaid in this test.
        planButtons(join).get(1).performClick();
        waitForAlert("購入が完了しませんでした");
        MyojiAndroidApplication app = (MyojiAndroidApplication) premium.getApplication();
        assertEquals(Arrays.asList("0", "0", "0"), Arrays.asList(app.isPremium, app.isSuperPremium, app.isPro));

        // logged in, the registration menu offers premium
        FragmentActivity regist = menu(premium, R.id.menu_regist);
        // Follows the premium sign-up link from the registration choice page; it opens the plans
        // directly.
        join = follow(regist, UserRegistSelectFragment.class, "userRegistPremium.htm");
        assertTrue(String.valueOf(join), join instanceof JoinPremiumFragment);
        planButtons(join).get(3).performClick();
        waitForAlert("購入が完了しませんでした");
        assertEquals(Arrays.asList("0", "0", "0"), Arrays.asList(app.isPremium, app.isSuperPremium, app.isPro));

        // reference download (as the family tree screens open it): its link offers super premium
        FragmentActivity reference = open(ReferenceDownloadFragment.class);
        Fragment superPremium = follow(reference, ReferenceDownloadFragment.class, "superPremium.htm");
        assertTrue(String.valueOf(superPremium), superPremium instanceof SuperPremiumFragment);
        plans = planButtons(superPremium);
        // The super premium page offers three plans.
        assertEquals(3, plans.size());
        plans.get(0).performClick();
        waitForAlert("購入が完了しませんでした");
        // The failed purchase leaves the super premium flag at "0".
        assertEquals("0", app.isSuperPremium);
    }

    /** A plan that the store holds counts from the start: no banner, and the celebrities' my list opens. */
    @Test
    public void aPremiumPlanThatTheStoreHoldsCountsFromTheStart() throws Exception {
        // A stored login for an account that has no purchase.
        logInAs("ippan@mail.example", "ippan-pass");
        TopActivity unpaid = AppLauncher.startUntil(TopActivity.class);
        // The sleep gives background threads time, and the idle then runs what they posted, before
        // the banner is checked.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // The unpaid user sees the banner.
        assertEquals(View.VISIBLE, unpaid.findViewById(R.id.adView).getVisibility());

        // The store now reports the yearly premium subscription as owned, of type "subs".
        FakePlayStore.install().own(PreferenceFragment.SKU_PREMIUM_YEAR, "subs");
        // A fresh start must find the held plan by itself, with no restore tap.
        TopActivity top = AppLauncher.startUntil(TopActivity.class);
        // The banner is hidden once the held plan counts; the start may take time, so it is
        // polled.
        assertTrue("banner hidden", AppLauncher.waitUntil(() -> top.findViewById(R.id.adView).getVisibility() == View.GONE));
        FragmentActivity a = CelebrityTest.open(MyojiCelebrityFragment.class, "myojiKanji", "佐藤");
        Fragment celebrities = CelebrityTest.shown(a, MyojiCelebrityFragment.class);
        CelebrityTest.loaded(celebrities, R.id.list);
        // The my list button opens the celebrities' list; the next line fails unless the held plan
        // counts.
        celebrities.getView().findViewById(R.id.celebrityListButton).performClick();
        CelebrityTest.shown(a, CelebrityListFragment.class);
    }

    /** The Other tab's rows open their screens; the menu's help and info pages; the help page's links. */
    @Test
    public void otherTabRowsAndInfoPagesOpenTheirScreens() throws Exception {
        TopActivity top = AppLauncher.startUntil(TopActivity.class);
        LinearLayout tabs = top.findViewById(android.R.id.tabs);
        // One timestamp serves as both the down time and the event time of the synthetic touch.
        long now = SystemClock.uptimeMillis();
        // An ACTION_UP at (0, 0) on the fifth tab (index 4) is what switches to the Other tab,
        // which starts its own activity.
        tabs.getChildAt(4).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        // Brings up the activity that the tab switch started.
        FragmentActivity other = (FragmentActivity) AppLauncher.launch(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(screen(other) instanceof OtherFragment);

        // One expected screen per row; the null entries (rows 3 and 18) are rows the loop skips.
        List<Class<?>> expected = Arrays.asList(HistoryFragment.class, MyojiAccessDailyFragment.class, YuraiListFragment.class, null,
                KamonYuraiListFragment.class, RareNameTopFragment.class, MyojiColumnFragment.class, MyojiAccessMonthlyFragment.class,
                HalfYearAccessRankingFragment.class, BestOfMyojiFragment.class, TodaysCelebrityFragment.class, NewWantedFragment.class,
                SnsThreadListFragment.class, FullNameTopFragment.class, CelebrityAccessHalfYearFragment.class,
                CelebrityAccessDailyFragment.class, BasicKnowledgeFragment.class, WorldRankingFragment.class, null);
        ListView rows = other.findViewById(R.id.listView);
        // Checks the row count first, so a row added or removed fails here and not at a shifted
        // index.
        assertEquals(expected.size(), rows.getAdapter().getCount());
        for (int i = 0; i < expected.size(); i++) {
            if (expected.get(i) == null) {
                continue;
            }
            // The list is looked up again on each pass, so a view rebuilt after the pop is the one
            // clicked.
            clickRow(other.findViewById(R.id.listView), i);
            Fragment shown = screen(other);
            assertEquals("row " + i, expected.get(i), shown.getClass());
            // Pops the row's screen so the next row is clicked from OtherFragment again.
            other.getSupportFragmentManager().popBackStackImmediate();
            assertTrue(screen(other) instanceof OtherFragment);
        }

        FragmentActivity about = menu(other, R.id.menu_info);
        assertTrue(screen(about) instanceof AboutFragment);
        // The info page is an HTML page from the app's assets.
        assertEquals("file:///android_asset/html/about.html", shadowOf(findWebView(screen(about).getView())).getLastLoadedUrl());

        // help: the app maker's page, whose sign-up links the screen takes over
        FragmentActivity help = menu(about, R.id.menu_howtouse);
        assertTrue(screen(help) instanceof HowToUseFragment);
        // The help page's sign-up link is taken over and shows the registration choice page.
        assertTrue(follow(help, HowToUseFragment.class, "userRegist.htm") instanceof UserRegistSelectFragment);
        // Returns to the help page, because follow asserts that HowToUseFragment is in front.
        help.getSupportFragmentManager().popBackStackImmediate();
        assertTrue(follow(help, HowToUseFragment.class, "userRegistPremium.htm") instanceof JoinPremiumFragment);
    }

    // ------------------------------------------------------------------ helpers

    static SharedPreferences prefs() {
        // The preferences file whose email and hashedPassword keys the tests read and write as the
        // app's login.
        return RuntimeEnvironment.getApplication().getSharedPreferences("myojiAndroid", Context.MODE_PRIVATE);
    }

    static String hash(String password) throws Exception {
        // The app stores this same hash, since the tests compare the preferences against it.
        return StringUtil.hashPassword(password);
    }

    static String enc(String s) {
        // Encodes query values as UTF-8, e.g. "@" becomes "%40" and Japanese nicknames become
        // percent sequences.
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /** Keeps the login in the preferences as the settings' login does. */
    static void logInAs(String email, String password) throws Exception {
        // commit writes synchronously, so the login is on disk before the next activity starts.
        prefs().edit().putString("email", email).putString("hashedPassword", hash(password)).commit();
    }

    static void assertLoggedInAs(String email, String password) throws Exception {
        // A missing key reads as "", so a logged-out app fails this check with an empty actual
        // value.
        assertEquals(email, prefs().getString("email", ""));
        assertEquals(hash(password), prefs().getString("hashedPassword", ""));
    }

    /** A new account (password "pass") on the server, made with the sign-up call; the app is logged in with it. */
    static String newAccount(String nickname) throws Exception {
        // Started here because newAccount can run before AppLauncher.startUntil, which starts it
        // too.
        standin.server.StandInServer.start();
        String email = "user" + System.nanoTime() + "@mail.example";
        // Every field the sign-up call takes is filled, and the call must answer exactly
        // "success".
        assertEquals("success", get(SERVER + "userRegist.htm?email=" + enc(email) + "&nickname=" + enc(nickname) + "&hashedPassword="
                + hash("pass") + "&age=30&sex=1&job=03&emailValidFlg=1&question1=1&answer1=a&question2=2&answer2=b"
                + "&question3=3&answer3=c"));
        logInAs(email, "pass");
        return email;
    }

    static String get(String url) throws Exception {
        // A plain GET; the reply is read whole and decoded as UTF-8.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The first link of a page whose address holds the text, resolved against the page. */
    static String href(String page, String html, String text) {
        // Matches only double-quoted href values.
        Matcher m = Pattern.compile("href=\"([^\"]*)\"").matcher(html);
        while (m.find()) {
            // Turns "&amp;" back into "&" so that query strings compare and resolve as real URLs.
            String h = m.group(1).replace("&amp;", "&");
            // When "userRegist.htm" is asked for, any link holding userRegistPremium.htm is passed
            // over, even one that holds both.
            if (h.contains(text) && !(text.equals("userRegist.htm") && h.contains("userRegistPremium.htm"))) {
                // Resolves relative links, e.g. "b.htm" against ".../mapp/a.htm" gives
                // ".../mapp/b.htm".
                return URI.create(page).resolve(h).toString();
            }
        }
        // Failing as an assertion names the missing text and the page it was looked for in.
        throw new AssertionError("no link " + text + " in " + page);
    }

    /** The page that a WebView loaded: an app page (assets) or a page of the server. */
    static String read(String url) throws Exception {
        String asset = "file:///android_asset/";
        // Anything outside the assets prefix is fetched over HTTP.
        if (!url.startsWith(asset)) {
            return get(url);
        }
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(url.substring(asset.length()))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Taps a menu item of the activity in front and brings up the activity it starts. */
    static FragmentActivity menu(Activity front, int itemId) throws Exception {
        // The item is expected to start an activity; the next started one is then launched and
        // returned.
        shadowOf(front).clickMenuItem(itemId);
        return (FragmentActivity) AppLauncher.launch(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** Opens a screen as the app's other screens do: SetFragmentActivity with the fragment's class name. */
    static FragmentActivity open(Class<? extends Fragment> fragment) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetFragmentActivity.class);
        intent.putExtra("fragment", fragment.getName());
        // The fragment is named by its class name in the "fragment" extra.
        return (FragmentActivity) AppLauncher.launch(intent);
    }

    /** The fragment that the screen shows. */
    static Fragment screen(FragmentActivity activity) {
        // Idling runs pending fragment transactions, so the container holds the current screen.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    /**
     * Follows the link (whose address holds the text) of the page that the screen's WebView loaded, as the WebView
     * would, through the app's WebViewClient; returns the screen then shown.
     */
    static Fragment follow(FragmentActivity activity, Class<? extends Fragment> expected, String text) throws Exception {
        Fragment shown = screen(activity);
        // Checking the screen first makes a wrong screen fail with its own name, not a missing
        // WebView.
        assertTrue(String.valueOf(shown), expected.isInstance(shown));
        WebView webView = findWebView(shown.getView());
        String page = shadowOf(webView).getLastLoadedUrl();
        // The link is handed to the app's WebViewClient as the WebView would hand it; a true
        // result means the app took it over.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, href(page, read(page), text)));
        return screen(activity);
    }

    static WebView findWebView(View v) {
        // Depth first, in child order: the first WebView found is returned, and null if the tree
        // holds none.
        if (v instanceof WebView) {
            return (WebView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WebView w = findWebView(((ViewGroup) v).getChildAt(i));
                if (w != null) {
                    return w;
                }
            }
        }
        return null;
    }

    static List<View> planButtons(Fragment join) {
        // Only Button children count as plans; the layout's other children are skipped, so indices
        // follow the buttons' order.
        ViewGroup plans = join.getView().findViewById(R.id.premiumPlanLinearLayout);
        List<View> buttons = new java.util.ArrayList<>();
        for (int i = 0; i < plans.getChildCount(); i++) {
            if (plans.getChildAt(i) instanceof android.widget.Button) {
                buttons.add(plans.getChildAt(i));
            }
        }
        return buttons;
    }

    static void fill(Fragment form, String email, String password, String confirm, String nickname) {
        View v = form.getView();
        ((EditText) v.findViewById(R.id.emailText)).setText(email);
        ((EditText) v.findViewById(R.id.passwordText)).setText(password);
        ((EditText) v.findViewById(R.id.passwordConfirmText)).setText(confirm);
        ((EditText) v.findViewById(R.id.nicknameText)).setText(nickname);
        ((Spinner) v.findViewById(R.id.question1Spinner)).setSelection(1);
        ((Spinner) v.findViewById(R.id.question2Spinner)).setSelection(2);
        ((Spinner) v.findViewById(R.id.question3Spinner)).setSelection(3);
    }

    static void clickRow(ListView list, int position) {
        // Idling first brings the adapter up to date before its row is built.
        shadowOf(Looper.getMainLooper()).idle();
        // The row is built from the adapter with no recycled view; its position is passed as the
        // item id too.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** Opens the settings' login dialog (row "login") and logs in with the given email and password. */
    static void logIn(FragmentActivity settings, String email, String password) {
        // Row 1 opens the login dialog, which is then the latest dialog.
        clickRow(settings.findViewById(R.id.preferenceListView), 1);
        Dialog login = ShadowDialog.getLatestDialog();
        ((TextView) login.findViewById(R.id.emailText)).setText(email);
        ((TextView) login.findViewById(R.id.passwordText)).setText(password);
        login.findViewById(R.id.loginButton).performClick();
    }

    /** A photo in the device's storage, as the photo picker hands it back. */
    static Uri photo() throws Exception {
        // 300×200, so a scaled display width can be told apart from the original.
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        File file = File.createTempFile("photo", ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Written as a JPEG at quality 90 into a temporary file, as a picker's file would be.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // A file URI is what the picker result carries as its data.
        return Uri.fromFile(file);
    }

    /** Waits until an alert whose message holds the text is shown; returns it. */
    static AlertDialog waitForAlert(String text) throws InterruptedException {
        boolean shown = AppLauncher.waitUntil(() -> {
            // Only the latest alert is checked, so an alert that another one covers is never
            // matched.
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && String.valueOf(shadowOf(d).getMessage()).contains(text);
        });
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        // On failure the message shows the latest alert's text, so a wrong branch can be seen.
        assertTrue("no alert with \"" + text + "\"; latest: " + (latest == null ? null : shadowOf(latest).getMessage()), shown);
        assertNotNull(latest);
        return latest;
    }
}
