/*
 * Drives the family tree screens through the UI the way a user would and checks what they show.
 * Most tests start with newAccount, which registers a fresh account on StandInServer and stores
 * its login in the preferences, so each tree begins with exactly one person, named by the
 * nickname. The tests then walk from one screen to the next: openTree taps the tree tab,
 * openPerson taps a person, and rows and dialogs are clicked. next picks the started activity out
 * of Robolectric's queue of started intents and launches it. Saving always follows the same path
 * through save: menu, confirm dialog, result message, then close. The rotation tests rebuild an
 * activity from its saved Bundle and check that the new instance behaves like the old one.
 */
package net.obdefen.myojiAndroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import net.obdefen.util.network.NetworkUtil;
import net.obdefen.util.network.SerializableCookieStore;
import net.obdefen.util.string.StringUtil;
import net.obdefen.util.widget.VTextView;

import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.util.EntityUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import standin.server.StandInServer;

/** The family tree: tree tab and screen, person info, adding persons and events, search, timeline. */
@RunWith(RobolectricTestRunner.class)
public class FamilyTreeTest {

    /**
     * A new account of the test's own (so that its tree starts with one person, the user, whatever other tests did),
     * registered as the registration screen does, and kept in the preferences as the settings screen's login does.
     */
    static String newAccount(String nickname) throws Exception {
        // The server must be running before the registration request below, and again for every
        // screen that reads the tree afterwards.
        StandInServer.start();
        Application app = RuntimeEnvironment.getApplication();
        // A random UUID in the address makes every call a new account, so repeated or parallel
        // tests never share a tree.
        String email = "tree-" + UUID.randomUUID() + "@mail.example";
        // The same hash is both sent at registration and written to the preferences, so the app's
        // later requests log in as this account.
        String hashedPassword = StringUtil.hashPassword("tree-pass");
        NetworkUtil networkUtil = new NetworkUtil();
        // The request is built as the registration screen sends it: the same path, the same field
        // names, and an https base made of two string resources.
        networkUtil.doGetHttp(app.getText(R.string.https).toString() + app.getText(R.string.serverUrl) + "/mapp/userRegist.htm?",
                Arrays.asList(new BasicNameValuePair("email", email), new BasicNameValuePair("nickname", nickname),
                        new BasicNameValuePair("hashedPassword", hashedPassword), new BasicNameValuePair("age", "40"),
                        new BasicNameValuePair("sex", "0"), new BasicNameValuePair("job", "1"),
                        new BasicNameValuePair("emailValidFlg", "0"), new BasicNameValuePair("question1", "1"),
                        new BasicNameValuePair("answer1", "a"), new BasicNameValuePair("question2", "2"),
                        new BasicNameValuePair("answer2", "b"), new BasicNameValuePair("question3", "3"),
                        new BasicNameValuePair("answer3", "c")));
        // The server answers exactly "success" for a new account; any other body means the account
        // does not exist and later steps would fail.
        assertEquals("success", networkUtil.getData());
        // commit rather than apply writes the preferences synchronously, so the login is stored
        // before the next activity reads it.
        app.getSharedPreferences(app.getText(R.string.prefs_name).toString(), Application.MODE_PRIVATE).edit()
                .putString(app.getText(R.string.email).toString(), email)
                .putString(app.getText(R.string.hashedPassword).toString(), hashedPassword)
                .commit();
        return email;
    }

    /** Waits for the app to start an activity of the class, and brings it to the front. */
    static <T extends Activity> T next(Class<T> cls) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The lambda can only capture effectively final locals, so a one-element array holds the
        // match found between polls.
        Intent[] started = new Intent[1];
        assertTrue("starts " + cls.getSimpleName(), AppLauncher.waitUntil(() -> {
            // Each poll drains the queue of started intents until a match turns up. Intents for
            // any other class are consumed and lost, so a screen started in between cannot later
            // be picked up by its own next call.
            for (Intent intent = shadowOf(app).getNextStartedActivity(); started[0] == null && intent != null;
                    intent = shadowOf(app).getNextStartedActivity()) {
                // An intent without a component, such as an implicit one, is skipped rather than
                // compared.
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName())) {
                    started[0] = intent;
                }
            }
            return started[0] != null;
        }));
        // The matched intent is handed to AppLauncher.launch, and the returned activity is cast,
        // so a wrong class would throw here.
        return cls.cast(AppLauncher.launch(started[0]));
    }

    /** A finger's tap on the view. */
    static void touch(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A down and an up event at the same point, 50 ms apart, make a tap with no movement. x
        // and y are relative to the view that receives the events.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Opens the family tree as the user does: the tree tab of the main screen. */
    static FamilyTreeActivity openTree() throws Exception {
        TopActivity top = AppLauncher.startUntil(TopActivity.class);
        // The tree is the fourth child, at index 3, of the tab widget. A tap at (1,1) lands just
        // inside that tab's top-left corner.
        View treeTab = ((android.view.ViewGroup) top.findViewById(android.R.id.tabs)).getChildAt(3);
        touch(treeTab, 1, 1);
        FamilyTreeActivity tree = next(FamilyTreeActivity.class);
        // The caller may look up persons by name as soon as this returns, so it waits until at
        // least one PersonView exists.
        assertTrue(AppLauncher.waitUntil(() -> !tree.personViews.isEmpty()));
        return tree;
    }

    /**
     * Searches the tree's person views in order for the first one whose map holds this namae.
     * Returns null if none matches.
     */
    static PersonView person(FamilyTreeActivity tree, String namae) {
        for (PersonView view : tree.personViews) {
            if (view.getPersonMap().get("namae").equals(namae)) {
                return view;
            }
        }
        return null;
    }

    /** Taps a person of the tree; person info opens and has read the person. */
    static FamilyTreePersonInfoActivity openPerson(FamilyTreeActivity tree, String namae) throws Exception {
        PersonView view = person(tree, namae);
        View layout = tree.findViewById(R.id.familyTreeLayout);
        // The tap goes to familyTreeLayout, not to the PersonView, so the layout picks the person
        // by position. The point is the view's centre: a view at left 100 and width 80 gives x =
        // 100 + 40 = 140.
        touch(layout, view.getLeft() + view.getWidth() / 2f, view.getTop() + view.getHeight() / 2f);
        FamilyTreePersonInfoActivity info = next(FamilyTreePersonInfoActivity.class);
        // Person info reads the person after it opens, so the test waits a fixed while before
        // reading its rows.
        settle();
        return info;
    }

    /**
     * Builds the row fresh from the adapter instead of reading the ListView's children. This also
     * works for rows that are scrolled off screen or not laid out yet.
     */
    static String row(Activity activity, int position) {
        ListView list = activity.findViewById(R.id.listView);
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.textView)).getText().toString();
    }

    static void clickRow(Activity activity, int position) {
        ListView list = activity.findViewById(R.id.listView);
        // The row view is freshly built as in row, and the position doubles as the item id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** Clicks a button of the dialog in front and lets the app work. */
    static void clickDialog(int button) throws Exception {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        // getButton returns null when the dialog has no such button, so the click would then
        // throw.
        dialog.getButton(button).performClick();
        settle();
    }

    /** Saves the screen through its menu: confirms, waits for this message and closes it. */
    static void save(Activity screen, String message) throws Exception {
        // The order matters: the menu opens a confirm dialog, the positive button sends the data,
        // and the answer arrives in a new dialog, which the neutral button closes.
        shadowOf(screen).clickMenuItem(R.id.menu_save);
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        awaitMessage(message);
        clickDialog(AlertDialog.BUTTON_NEUTRAL);
    }

    /** Waits for the app's answer to show in a dialog. */
    static void awaitMessage(String message) throws Exception {
        // The boolean from waitUntil is ignored on purpose. The assertEquals below fails with the
        // actual and the expected text, which a bare assertTrue would not show.
        AppLauncher.waitUntil(() -> message.equals(latestMessage()));
        assertEquals(message, latestMessage());
    }

    static String latestMessage() {
        // Fails with a NullPointerException if no alert dialog has been shown yet.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Selects the spinner's item that reads the text. */
    static void select(Spinner spinner, String text) {
        // Items are compared by toString, and the first equal one is selected.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equals(text)) {
                spinner.setSelection(i);
                return;
            }
        }
        throw new AssertionError("no " + text);
    }

    /** Lets the app's background work and main looper run for a while. */
    static void settle() throws Exception {
        // Runs for about 1.5 s of wall-clock time. The result of waitUntil is ignored, so if it
        // returns early, settle returns early without failing.
        long end = System.currentTimeMillis() + 1500;
        AppLauncher.waitUntil(() -> System.currentTimeMillis() > end);
    }

    @Test
    public void aFatherAddedToTheUsersPersonShowsInTheTreeAndInPersonInfo() throws Exception {
        newAccount("たろう");
        FamilyTreeActivity tree = openTree();
        // A fresh account's tree holds exactly one person, the user, so the count starts at 1.
        assertEquals(1, tree.personViews.size());
        FamilyTreePersonInfoActivity info = openPerson(tree, "たろう");

        // Person info's row 1 opens a list dialog. Its item 0 starts the edit screen for a new
        // person, as addFather does.
        clickRow(info, 1);
        AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
        add.getListView().performItemClick(null, 0, 0);
        FamilyTreeEditPersonActivity edit = next(FamilyTreeEditPersonActivity.class);
        ((TextView) edit.findViewById(R.id.myojiKanjiText)).setText("試験");
        ((TextView) edit.findViewById(R.id.namaeText)).setText("一郎");
        save(edit, "保存しました");

        // Saving a new person starts the tree screen again, and that new instance is the one that
        // shows the added person.
        FamilyTreeActivity newTree = next(FamilyTreeActivity.class);
        assertTrue(AppLauncher.waitUntil(() -> newTree.personViews.size() == 2));
        assertNotNull(person(newTree, "一郎"));
        FamilyTreePersonInfoActivity newInfo = openPerson(newTree, "たろう");
        // Row 14 of the user's info names the father as surname and given name with no space
        // between them: 試験 and 一郎 become 試験一郎.
        assertTrue(row(newInfo, 14), row(newInfo, 14).contains("父:試験一郎"));
    }

    @Test
    public void anEventAddedShowsInTheTimeline() throws Exception {
        newAccount("はなこ");
        FamilyTreePersonInfoActivity info = openPerson(openTree(), "はなこ");

        // the person's birth year, entered as a Japanese era date (平成2年)
        clickRow(info, 7);
        // Row 7 of person info opens the edit screen for the person itself.
        FamilyTreeEditPersonActivity edit = next(FamilyTreeEditPersonActivity.class);
        edit.findViewById(R.id.birthJpnYearButton).performClick();
        Dialog era = ShadowDialog.getLatestDialog();
        select(era.findViewById(R.id.jpnEraSpinner), "平成");
        ((TextView) era.findViewById(R.id.jpnYearText)).setText("2");
        era.findViewById(R.id.okButton).performClick();
        // The era dialog writes its Gregorian result into the birth year field: 平成 2 becomes 1990.
        assertEquals("1990", ((TextView) edit.findViewById(R.id.birthYearText)).getText().toString());
        save(edit, "人物を保存しました");
        // After a save, the edit screen for an existing person finishes itself instead of starting
        // another screen.
        assertTrue(edit.isFinishing());

        // Row 18 of person info opens the screen that adds an event.
        clickRow(info, 18);
        FamilyTreeEditPersonEventActivity event = next(FamilyTreeEditPersonEventActivity.class);
        select(event.findViewById(R.id.eventKindSpinner), "就職");
        ((TextView) event.findViewById(R.id.eventNameText)).setText("試験商会に入社");
        ((TextView) event.findViewById(R.id.eventYearText)).setText("2012");
        ((TextView) event.findViewById(R.id.eventMonthText)).setText("4");
        ((TextView) event.findViewById(R.id.eventDayText)).setText("1");
        save(event, "保存しました");

        shadowOf(info).clickMenuItem(R.id.menu_timeline);
        FamilyTreeTimelineActivity timeline = next(FamilyTreeTimelineActivity.class);
        // The timeline has to show the same logged-in user as the person info that opened it.
        assertEquals(info.loginUserId, timeline.loginUserId);
        assertTrue(AppLauncher.waitUntil(() -> timeline.timelineView != null));
        List<String> drawn = new ArrayList<>();
        // The overridden drawText records every text the view draws, wherever it lands, so text
        // outside the 100×100 bitmap is caught too.
        timeline.timelineView.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.add(text);
            }
        });
        assertTrue(drawn.toString(), drawn.contains("試験商会に入社"));

        // a larger display size gives each row more height; a pinch widens the timeline
        SeekBar seekBar = timeline.findViewById(R.id.seekBar);
        // The row size is the seek bar's progress plus 10. At progress 10 that is 20; after adding
        // 20 it is 40, so the view's height should double, for example from 500 to 1000.
        int rowSize = seekBar.getProgress() + 10;
        int height = timeline.timelineView.getHeight();
        seekBar.setProgress(seekBar.getProgress() + 20);
        // Height changes are applied on the main looper, so it is run until idle before the height
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        // A tolerance of 1 px absorbs the rounding between the view's integer height and the float
        // ratio.
        assertEquals(height * (rowSize + 20) / (float) rowSize, timeline.timelineView.getHeight(), 1);
        int width = timeline.timelineView.getWidth();
        pinch(timeline.timelineView, 100, 200);
        shadowOf(Looper.getMainLooper()).idle();
        // A pinch from 100 to 200 px apart doubles the spread. Integer division gives the bound,
        // so a width of 1000 must grow past 1500.
        assertTrue(width + " -> " + timeline.timelineView.getWidth(), timeline.timelineView.getWidth() > width * 3 / 2);
    }

    /** Two fingers on the view, first the given distance apart, then the other. */
    static void pinch(View view, float from, float to) {
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        // Pointer ids 0 and 1 are kept stable across events, so the view can follow each finger
        // through the move.
        properties[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        coords[0].x = 10;
        // Both fingers share y = 10, so the distance between them is just the difference in x.
        coords[0].y = coords[1].y = 10;
        long now = SystemClock.uptimeMillis();
        // The first finger goes down alone, so pointerCount is 1 and only coords[0] is read.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        coords[1].x = 10 + from;
        // The pointer index, 1, is shifted into the action bits, which tells the view that the
        // second finger went down at 10 + from.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        coords[1].x = 10 + to;
        // Only the second finger moves, so the distance changes from `from` to `to` and the scale
        // factor is to / from.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        // The last up has a pointer count of 1, after the second finger has already lifted.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 1, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void aNameWithALineBreakIsDrawnDownwards() {
        // The view is built directly with a null attribute set, with no activity around it.
        VTextView name = new VTextView(RuntimeEnvironment.getApplication(), null);
        name.setText("太\n郎");
        List<String> drawn = new ArrayList<>();
        name.draw(new Canvas(Bitmap.createBitmap(20, 100, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.add(text);
            }
        });
        // The line break is passed to drawText as its own string, between the two characters, so
        // each character is drawn on its own.
        assertEquals(Arrays.asList("太", "\n", "郎"), drawn);
    }

    @Test
    public void aLinkWhosePersonCannotBeFetchedSaysSo() throws Exception {
        newAccount("つなぐ");
        // The person map holds the id as an Object, so it goes through toString to become the int
        // the link screen expects.
        Object personId = openTree().personViews.get(0).getPersonMap().get("personId");
        FamilyTreeLinkActivity link = (FamilyTreeLinkActivity) AppLauncher.launch(new Intent(RuntimeEnvironment.getApplication(),
                FamilyTreeLinkActivity.class).putExtra("isPremium", "0").putExtra("fromPersonId", Integer.parseInt(personId.toString()))
                .putExtra("toPersonId", -1));
        assertTrue(AppLauncher.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        awaitMessage("データが取得できませんでした。しばらくお待ちいただき、再度お試しください。");
        // The tree button stays disabled when the linked person could not be read.
        assertFalse(link.findViewById(R.id.familyTreeButton).isEnabled());
    }

    @Test
    public void aPersonSearchFindsAStoredPersonAndOpensTheTreeHeIsIn() throws Exception {
        newAccount("けんさく");
        TopActivity top = AppLauncher.startUntil(TopActivity.class);
        shadowOf(top).clickMenuItem(R.id.menu_search);
        FamilyTreeSearchActivity search = next(FamilyTreeSearchActivity.class);
        Dialog conditions = ShadowDialog.getLatestDialog();
        ((TextView) conditions.findViewById(R.id.myojiKanjiText)).setText("佐藤");
        ((TextView) conditions.findViewById(R.id.namaeText)).setText("一郎");
        conditions.findViewById(R.id.searchButton).performClick();
        ListView list = search.findViewById(R.id.list);
        assertTrue(AppLauncher.waitUntil(() -> list.getAdapter() != null));
        // The server's data holds exactly one 佐藤 一郎. The column starts with the full name and a
        // space, and more text follows.
        assertEquals(1, list.getAdapter().getCount());
        View found = list.getAdapter().getView(0, null, list);
        assertTrue(((TextView) found.findViewById(R.id.col1)).getText().toString().startsWith("佐藤 一郎 "));

        list.performItemClick(found, 0, 0);
        FamilyTreeActivity tree = next(FamilyTreeActivity.class);
        // Picking the found person opens that person's tree, which has three persons, and the tree
        // screen's personId is "3".
        assertTrue(AppLauncher.waitUntil(() -> tree.personViews.size() == 3));
        assertEquals("3", tree.personId);
        assertNotNull(person(tree, "一郎"));
        assertNotNull(person(tree, "花子"));
    }

    @Test
    public void loggedOutTheTreeTabSendsTheUserToTheSettings() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Clearing all preferences removes the stored email and hash, so the app sees no login.
        app.getSharedPreferences(app.getText(R.string.prefs_name).toString(), Application.MODE_PRIVATE).edit().clear().commit();
        TopActivity top = AppLauncher.startUntil(TopActivity.class);
        touch(((android.view.ViewGroup) top.findViewById(android.R.id.tabs)).getChildAt(3), 1, 1);
        // Without a login, tapping the tree tab shows a dialog instead of starting the tree
        // screen.
        assertTrue(latestMessage().startsWith("家系図を作成するには、基本情報設定が必要です。"));
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        SetFragmentActivity settings = next(SetFragmentActivity.class);
        // SetFragmentActivity chooses its screen from the "fragment" extra, which names the
        // settings fragment.
        assertEquals(PreferenceFragment.class.getName(), settings.getIntent().getStringExtra("fragment"));
    }

    /** Adds persons to the tree of the session that the tree screen opened, as the edit screen posts them. */
    static void addPersons(int count) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < count; i++) {
            DefaultHttpClient client = new DefaultHttpClient();
            // SerializableCookieStore.cookieStore is static and shared with the app, so these
            // requests run in the session of the tree screen opened last. openTree must therefore
            // come before this call.
            client.setCookieStore(SerializableCookieStore.cookieStore);
            // This path is built on the http resource, not the https one that newAccount uses.
            HttpPost post = new HttpPost(app.getText(R.string.http).toString() + app.getText(R.string.serverUrl) + "/familyTree/insertPerson.htm");
            post.setEntity(new UrlEncodedFormEntity(Arrays.asList(new BasicNameValuePair("myojiKanji", "試験"),
                    new BasicNameValuePair("namae", "人" + i), new BasicNameValuePair("sex", "0"),
                    new BasicNameValuePair("own", "0"), new BasicNameValuePair("relation", "")), "UTF-8"));
            // A body containing "personId" means the person was stored; otherwise the loop fails
            // at once.
            assertTrue(EntityUtils.toString(client.execute(post).getEntity()).contains("personId"));
        }
    }

    /** Person info's "新規人物追加", then "父親を追加". */
    static void addFather(FamilyTreeActivity tree, String namae) throws Exception {
        // Row 1 of the person's info opens the add dialog, and item 0 is taken as adding a father.
        clickRow(openPerson(tree, namae), 1);
        (ShadowAlertDialog.getLatestAlertDialog()).getListView().performItemClick(null, 0, 0);
    }

    @Test
    public void aFreeUserAddsPersonsUpToFifty() throws Exception {
        newAccount("おおやけ");
        openTree();
        // openTree has already set the session, so 48 persons go into this account's tree: 1 + 48
        // = 49.
        addPersons(48);
        FamilyTreeActivity tree = openTree();
        assertEquals(49, tree.personViews.size());
        addFather(tree, "おおやけ");
        // With 49 persons, adding one more is still allowed, so the edit screen starts.
        next(FamilyTreeEditPersonActivity.class);

        addPersons(1);
        tree = openTree();
        assertEquals(50, tree.personViews.size());
        addFather(tree, "おおやけ");
        // At 50 persons, the add is refused with a message instead of opening the edit screen.
        assertTrue(latestMessage().startsWith("無料会員様は50人まで登録できます。"));
        settle();
        // After a wait, nothing new has been started: the queue of started intents is empty, since
        // the earlier next calls drained it.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void anEraDateConvertsBothWays() throws Exception {
        // the edit screen as the tree screen opens it for a tree without persons
        FamilyTreeEditPersonActivity edit = (FamilyTreeEditPersonActivity) AppLauncher.launch(
                new Intent(RuntimeEnvironment.getApplication(), FamilyTreeEditPersonActivity.class).putExtra("isPremium", "0")
                        .putExtra("own", "1").putExtra("relation", "").putExtra("newData", true));
        TextView birthYear = edit.findViewById(R.id.birthYearText);
        birthYear.setText("781");
        edit.findViewById(R.id.birthJpnYearButton).performClick();
        Dialog era = ShadowDialog.getLatestDialog();
        Spinner eraSpinner = era.findViewById(R.id.jpnEraSpinner);
        TextView eraYear = era.findViewById(R.id.jpnYearText);
        // The era dialog opens on the year already typed: 781 shows as 天応 1.
        assertEquals("天応 1", eraSpinner.getSelectedItem() + " " + eraYear.getText());

        // Each case gives a Gregorian date and its expected era and year. The two 2019 dates sit
        // on either side of the 平成/令和 change, and the first shows that 780-12-31 is still 宝亀 11.
        String[][] gregorianToEra = {{"780", "12", "31", "宝亀 11"}, {"2019", "4", "30", "平成 31"}, {"2019", "5", "1", "令和 1"},
                {"1868", "1", "1", "明治 1"}};
        for (String[] date : gregorianToEra) {
            ((TextView) era.findViewById(R.id.yearText)).setText(date[0]);
            ((TextView) era.findViewById(R.id.monthText)).setText(date[1]);
            ((TextView) era.findViewById(R.id.dayText)).setText(date[2]);
            era.findViewById(R.id.greToJpnButton).performClick();
            assertEquals(date[3], eraSpinner.getSelectedItem() + " " + eraYear.getText());
        }

        // The conversions run one after another on the same dialog, so after the loop yearText
        // holds the last result, 1989.
        String[][] eraToGregorian = {{"天応", "2", "782"}, {"大化", "1", "645"}, {"昭和", "64", "1989"}};
        for (String[] date : eraToGregorian) {
            select(eraSpinner, date[0]);
            eraYear.setText(date[1]);
            era.findViewById(R.id.jpnToGreButton).performClick();
            assertEquals(date[2], ((TextView) era.findViewById(R.id.yearText)).getText().toString());
        }
        era.findViewById(R.id.okButton).performClick();
        // OK copies the dialog's Gregorian year into the edit screen's birth year.
        assertEquals("1989", birthYear.getText().toString());
    }

    /** The activity as the system builds it again after a rotation: a new one, from the state that the old one saved. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T rebuilt(T activity, Bundle state) {
        // setup(state) runs the new activity's lifecycle with the saved Bundle, as recreation
        // does. The old activity is not destroyed here, and both share the same intent.
        return (T) Robolectric.buildActivity(activity.getClass(), activity.getIntent()).setup(state).get();
    }

    @Test
    public void afterARotationPersonInfoStillAddsAPerson() throws Exception {
        newAccount("かいてん");
        FamilyTreePersonInfoActivity info = openPerson(openTree(), "かいてん");
        Bundle state = new Bundle();
        // onSaveInstanceState is called directly to collect what the activity keeps across a
        // recreation.
        info.onSaveInstanceState(state);
        FamilyTreePersonInfoActivity rotated = rebuilt(info, state);
        settle();
        clickRow(rotated, 1);
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        next(FamilyTreeEditPersonActivity.class);
    }

    @Test
    public void afterARotationAddingAFatherStillShowsTheAddScreen() throws Exception {
        newAccount("ふたたび");
        addFather(openTree(), "ふたたび");
        FamilyTreeEditPersonActivity edit = next(FamilyTreeEditPersonActivity.class);
        Bundle state = new Bundle();
        edit.onSaveInstanceState(state);
        FamilyTreeEditPersonActivity rotated = rebuilt(edit, state);
        assertTrue(((TextView) rotated.findViewById(R.id.memoTextView)).getText().toString().endsWith("さんの父親を追加"));
        // A person being added has nothing to delete, so the delete checkbox stays invisible after
        // rebuilding.
        assertEquals(View.INVISIBLE, rotated.findViewById(R.id.delete1CheckBox).getVisibility());
    }

    @Test
    public void anUnknownDeathMonthCountsTheAgeAtDeathByTheDeathYear() throws Exception {
        newAccount("じゅみょう");
        FamilyTreePersonInfoActivity info = openPerson(openTree(), "じゅみょう");
        clickRow(info, 7);
        FamilyTreeEditPersonActivity edit = next(FamilyTreeEditPersonActivity.class);
        ((TextView) edit.findViewById(R.id.birthYearText)).setText("1900");
        ((TextView) edit.findViewById(R.id.birthMonthText)).setText("1");
        ((TextView) edit.findViewById(R.id.birthDayText)).setText("1");
        ((TextView) edit.findViewById(R.id.deathYearText)).setText("1980");
        save(edit, "人物を保存しました");

        // The same intent is launched again, so person info reads the saved person anew.
        FamilyTreePersonInfoActivity reopened = (FamilyTreePersonInfoActivity) AppLauncher.launch(info.getIntent());
        settle();
        // The death month is unknown, so the age is the difference of years: 1980 − 1900 gives
        // (80歳) in row 10.
        assertTrue(row(reopened, 10), row(reopened, 10).endsWith("(80歳)"));
    }

    /** Person info's "登録済みの人とつなげる" for the user's person, in a tree that also holds a man, 試験 人0. */
    static FamilyTreeRelationActivity openRelation(String nickname) throws Exception {
        newAccount(nickname);
        // The first openTree sets the session that addPersons posts in. The second one is needed
        // so that the tree shown includes 人0.
        openTree();
        addPersons(1);
        // Row 2 of the user's info opens the relation screen.
        clickRow(openPerson(openTree(), nickname), 2);
        return next(FamilyTreeRelationActivity.class);
    }

    @Test
    public void afterARotationRelationsKeepTheFatherPicked() throws Exception {
        FamilyTreeRelationActivity relation = openRelation("えらぶ");
        clickRow(relation, 1);
        // Picking item 1 in the list dialog of row 1 sets the father to 試験人0.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        assertEquals("父: 試験人0", row(relation, 1));
        Bundle state = new Bundle();
        relation.onSaveInstanceState(state);
        FamilyTreeRelationActivity rotated = rebuilt(relation, state);
        assertEquals("父: 試験人0", row(rotated, 1));
    }

    @Test
    public void theMarriageHeaderOfRelationsOpensNoPicker() throws Exception {
        FamilyTreeRelationActivity relation = openRelation("みだし");
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        clickRow(relation, 5);
        // assertSame compares identity: no new alert dialog means row 5 opened nothing.
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void afterARotationTheEventScreenStillShows() throws Exception {
        newAccount("できごと");
        clickRow(openPerson(openTree(), "できごと"), 18);
        FamilyTreeEditPersonEventActivity event = next(FamilyTreeEditPersonEventActivity.class);
        Bundle state = new Bundle();
        event.onSaveInstanceState(state);
        FamilyTreeEditPersonEventActivity rotated = rebuilt(event, state);
        // The spouse list of the rebuilt screen must have the same number of items as the
        // original.
        assertEquals(((Spinner) event.findViewById(R.id.spouseSpinner)).getCount(),
                ((Spinner) rotated.findViewById(R.id.spouseSpinner)).getCount());
    }
}
