/*
 * Robolectric tests of the wish tab: listing wishes with the viewer's position, distances and
 * comment counts; publishing, editing and deleting one's own wish; paging; comments; and a refresh
 * that fails. Data is seeded straight into the stub server through StubServer.call, before or
 * after the app starts, and is then acted on through the app's views. Each test checks both the
 * list on screen and what the server stores. The package-private static helpers are shared with
 * WishChatUnlockTest: they seed wishes, find rows, wait for WishDataManager to stop fetching and
 * drive confirmation dialogs.
 */
package com.lorvitec.paymovie.wish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lorvitec.core.Helper;
import com.lorvitec.paymovie.CommentActivity;
import com.lorvitec.paymovie.HomeActivity;
import com.lorvitec.paymovie.R;
import com.lorvitec.paymovie.TestSupport;
import com.lorvitec.paymovie.user.SelfUser;
import com.lorvitec.paymovie.user.UserDetailActivity;
import com.lorvitec.paymovie.user.UserObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp") // room for every row the tests look at
public class WishTest {

    @Before
    public void setUp() throws Exception {
        // Each test starts from a reset device state, so no login or wish carries over between
        // tests.
        TestSupport.freshDevice();
    }

    // ---------- helpers shared with WishChatUnlockTest ----------

    static WishTabFragment wishTab(HomeActivity home) {
        // The tab is the fragment that HomeActivity's layout holds under the wishFragment ID.
        return (WishTabFragment) home.getFragmentManager().findFragmentById(R.id.wishFragment);
    }

    /** The user's one wish, stored as that user's own client would (addWishAction); returns its ID. */
    static int addWish(int userID, String content, int preferTime) {
        JsonObject p = new JsonObject();
        p.addProperty("userID", userID);
        p.addProperty("content", content);
        p.addProperty("preferTime", preferTime);
        // The new wish's ID is read from the "wishID" field of the server's answer.
        return StubServer.call("addWishAction", p).getAsJsonObject().get("wishID").getAsInt();
    }

    /** The server's wishes, newest first, as the given user sees them. */
    static JsonArray serverWishes(int viewerID) {
        JsonObject p = new JsonObject();
        p.addProperty("userID", viewerID);
        // A count of 100 is larger than any number of wishes these tests seed (at most 25), so one
        // call returns them all.
        p.addProperty("count", 100);
        return StubServer.call("getWishes", p).getAsJsonArray();
    }

    /** Pulls the list down as a finger does and waits until the answer is shown. */
    static void pullToRefresh(WishTabFragment tab) {
        // The refresh counts as finished once WishDataManager is no longer fetching.
        TestSupport.pullToRefresh(tab.pullToRefresh, () -> !WishDataManager.get().isFetching);
    }

    /** The wish rows the list view shows now, top first. */
    static List<WishRow> rows(WishTabFragment tab) {
        // Lets pending adapter and layout work run first, so the children read below match what is
        // drawn.
        TestSupport.idle(100);
        List<WishRow> rows = new ArrayList<>();
        // Only children the list view has laid out, which are the rows on screen, are seen here.
        // Children that are not WishRow views are skipped, and the tall screen qualifier keeps
        // every row the tests check on screen.
        for (int i = 0; i < tab.listView.getChildCount(); i++) {
            View child = tab.listView.getChildAt(i);
            if (child instanceof WishRow) {
                rows.add((WishRow) child);
            }
        }
        return rows;
    }

    /** The row of that wish once the list shows it. */
    static WishRow rowOf(WishTabFragment tab, int wishID) {
        // A one-element array lets the lambda store its result, since a lambda cannot assign a
        // local variable. If the wish appears more than once, the last matching row is kept.
        WishRow[] found = new WishRow[1];
        // Polls because the list fills in asynchronously after the app starts or refreshes.
        TestSupport.waitUntil(() -> {
            for (WishRow row : rows(tab)) {
                if (row.wishObject.wishID == wishID) {
                    found[0] = row;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    static Dialog latestDialog() {
        // A short idle lets a dialog posted by the preceding click be shown before the newest one
        // is fetched.
        TestSupport.idle(10);
        return ShadowDialog.getLatestDialog();
    }

    static String dialogMessage(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.messageTextView)).getText().toString();
    }

    /** Publishes in the editor and hands its result back to home, as Android does on finish. */
    private static void publishAndReturn(HomeActivity home, Intent request, WishPublishActivity editor) {
        // The editor finishing signals that publishing succeeded. Its result must then be handed
        // to home by hand, since Robolectric does not deliver it.
        editor.findViewById(R.id.wishPublish).performClick();
        TestSupport.waitUntil(editor::isFinishing);
        returnResult(home, request, editor);
    }

    private static void returnResult(HomeActivity home, Intent request, WishPublishActivity editor) {
        ShadowActivity shadowEditor = TestSupport.shadow(editor);
        // The request intent must be the one home started the editor with, so that home can match
        // the result to its request.
        TestSupport.shadow(home).receiveResult(request, shadowEditor.getResultCode(), shadowEditor.getResultIntent());
        // Returning the result makes the tab reload, so the test waits for that fetch to end
        // before reading rows.
        TestSupport.waitUntil(() -> !WishDataManager.get().isFetching);
    }

    // ---------- jobs ----------

    @Test
    public void tabSendsPositionAndListsWishesOwnFirstWithDistanceAndCommentCount() {
        // Logs in on a first start so that the second start below begins already logged in. Max's
        // wish is seeded before anyone else's, so it is the oldest of the three.
        HomeActivity first = TestSupport.startApp();
        int me = TestSupport.logIn(first, "Max", UserObject.GENDER_MALE);
        int mine = addWish(me, "A quiet film", 1);
        int near = StubServer.createUser("886911000001", "pw1234", "Lena", UserObject.GENDER_FEMALE);
        // Only Lena gets a position; the third author has none, so no distance can be shown on
        // that row.
        StubServer.user(near).latitude = 25.0478;
        StubServer.user(near).longitude = 121.5170;
        int nearWish = addWish(near, "Anyone for a film?", 2);
        int far = StubServer.createUser("886911000002", "pw1234", "Nopos", UserObject.GENDER_MALE);
        int farWish = addWish(far, "Late show", 1);
        JsonObject comment = new JsonObject();
        comment.addProperty("userID", far);
        comment.addProperty("wishID", nearWish);
        comment.addProperty("content", "Count me in");
        // One comment on Lena's wish gives it the comment count of 1 checked on its row.
        StubServer.call("wishCommentAction", comment);

        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        ShadowLocationManager shadowLocation = Shadow.extract(locationManager);
        // The GPS provider is enabled so the tab's location request can be answered by the
        // simulated fix.
        shadowLocation.setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        // The tab created while logged in asks for one fix and sends it.
        HomeActivity home = TestSupport.startApp();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(25.0330);
        fix.setLongitude(121.5654);
        fix.setTime(System.currentTimeMillis());
        shadowLocation.simulateLocation(fix);
        // The fix reaches the server asynchronously, so the test waits for the server's copy of
        // the latitude.
        TestSupport.waitUntil(() -> StubServer.user(me).latitude == 25.0330);
        assertEquals(121.5654, StubServer.user(me).longitude, 1e-9);
        assertEquals(25.0330, SelfUser.get().latitude, 1e-9);

        WishTabFragment tab = wishTab(home);
        pullToRefresh(tab);
        List<WishRow> rows = rows(tab);
        // Three wishes are shown, and the viewer's own wish is on top although it is the oldest.
        assertEquals(3, rows.size());
        assertEquals(mine, rows.get(0).wishObject.wishID);
        // Once the viewer has a wish, the publish prompt is hidden, and the own row offers edit
        // instead of chat.
        assertEquals(View.GONE, tab.wishTextView.getVisibility());
        assertEquals(View.VISIBLE, rows.get(0).btnEdit.getVisibility());
        assertEquals(View.GONE, rows.get(0).btnChat.getVisibility());

        WishRow nearRow = rowOf(tab, nearWish);
        List<String> nearTexts = TestSupport.visibleTexts(nearRow);
        assertTrue(nearTexts.toString(), nearTexts.contains("Anyone for a film?"));
        // Lena's wish was stored with preferTime 2, which is shown as the weekend text.
        assertTrue(nearTexts.toString(), nearTexts.contains(Helper.getString(R.string.weekend)));
        // The expected text for the distance between the viewer's fix and Lena's stored position,
        // with one decimal place and a km unit.
        assertTrue(nearTexts.toString(), nearTexts.contains("5.1 km"));
        assertTrue(nearTexts.toString(), nearTexts.contains(Helper.getString(R.string.comment_count, 1)));
        assertEquals(View.VISIBLE, nearRow.btnChat.getVisibility());

        // No distance while the author has no position.
        List<String> farTexts = TestSupport.visibleTexts(rowOf(tab, farWish));
        // Only three texts remain on this row, because no distance text is shown for an author
        // without a position.
        assertEquals(farTexts.toString(), 3, farTexts.size());
        assertTrue(farTexts.toString(), farTexts.contains("Late show"));

        // The author's avatar opens the author.
        nearRow.findViewById(R.id.wishRowUSerHadImageView).performClick();
        TestSupport.waitUntil(() -> TestSupport.shadow(home).peekNextStartedActivity() != null);
        Intent author = TestSupport.shadow(home).getNextStartedActivity();
        assertEquals(UserDetailActivity.class.getName(), author.getComponent().getClassName());
        assertEquals(near, author.getIntExtra("userID", 0));
    }

    @Test
    public void publishRefusedWithoutTextOrTimeThenPublishEditDeleteEachShowTheNewState() {
        int other = StubServer.createUser("886911000003", "pw1234", "Lena", UserObject.GENDER_FEMALE);
        int otherWish = addWish(other, "Brunch and a film", 2);
        HomeActivity home = TestSupport.startApp();
        int me = TestSupport.logIn(home, "Max", UserObject.GENDER_MALE);
        WishTabFragment tab = wishTab(home);
        // The publish prompt shows while the viewer has no wish.
        assertEquals(View.VISIBLE, tab.wishTextView.getVisibility());
        pullToRefresh(tab);

        // The list was pulled down; the prompt is then chosen with the keyboard (the window is not
        // in touch mode), so it has the focus when publishing hides it.
        assertTrue(tab.wishTextView.requestFocus());
        tab.wishTextView.performClick();
        Intent request = TestSupport.shadow(home).peekNextStartedActivityForResult().intent;
        WishPublishActivity editor = (WishPublishActivity) TestSupport.follow(home);
        // Publishing with neither title nor time is refused with a toast.
        editor.findViewById(R.id.wishPublish).performClick();
        assertEquals(Helper.getString(R.string.can_not_be_empty), TestSupport.lastToast());
        ((EditText) editor.findViewById(R.id.wishTitle)).setText("Popcorn and a comedy");
        // A title alone is still refused. After a second of idling, the server holds only Lena's
        // wish and the editor stays open.
        editor.findViewById(R.id.wishPublish).performClick();
        assertEquals(Helper.getString(R.string.can_not_be_empty), TestSupport.lastToast());
        TestSupport.idle(1000);
        assertEquals(1, serverWishes(me).size());
        assertFalse(editor.isFinishing());

        // Published.
        editor.findViewById(R.id.wishTimeWeekday).performClick();
        publishAndReturn(home, request, editor);
        JsonObject stored = serverWishes(me).get(0).getAsJsonObject();
        assertEquals("Popcorn and a comedy", stored.get("content").getAsString());
        assertEquals(1, stored.get("preferTime").getAsInt());
        assertEquals(View.GONE, tab.wishTextView.getVisibility());
        List<WishRow> rows = rows(tab);
        // The new wish lists above Lena's, which was published earlier.
        assertEquals(2, rows.size());
        assertEquals(stored.get("wishID").getAsInt(), rows.get(0).wishObject.wishID);
        assertEquals(otherWish, rows.get(1).wishObject.wishID);

        // Edit: the editor opens filled in.
        rows.get(0).btnEdit.performClick();
        // The edit button opens a choice list, and pick selects the entry with the given label.
        TestSupport.pick(Helper.getString(R.string.edit));
        request = TestSupport.shadow(home).peekNextStartedActivityForResult().intent;
        editor = (WishPublishActivity) TestSupport.follow(home);
        EditText title = (EditText) editor.findViewById(R.id.wishTitle);
        assertEquals("Popcorn and a comedy", title.getText().toString());
        title.setText("Popcorn and a drama");
        editor.findViewById(R.id.wishTimeWeekend).performClick();
        publishAndReturn(home, request, editor);
        // Editing keeps two wishes on the server, so the edit replaced the viewer's wish rather
        // than adding one.
        assertEquals(2, serverWishes(me).size());
        assertEquals("Popcorn and a drama", serverWishes(me).get(0).getAsJsonObject().get("content").getAsString());
        List<String> texts = TestSupport.visibleTexts(rows(tab).get(0));
        assertTrue(texts.toString(), texts.contains("Popcorn and a drama"));
        assertTrue(texts.toString(), texts.contains(Helper.getString(R.string.weekend)));

        // Delete after confirmation.
        rows(tab).get(0).btnEdit.performClick();
        TestSupport.pick(Helper.getString(R.string.delete));
        Dialog confirm = latestDialog();
        assertEquals(Helper.getString(R.string.system_sure_to_delete), dialogMessage(confirm));
        confirm.findViewById(R.id.okButton).performClick();
        // Waits for both the server deletion and the prompt's return, since the two happen
        // asynchronously.
        TestSupport.waitUntil(() -> serverWishes(me).size() == 1 && tab.wishTextView.getVisibility() == View.VISIBLE);
        TestSupport.waitUntil(() -> !WishDataManager.get().isFetching);
        rows = rows(tab);
        assertEquals(1, rows.size());
        assertEquals(otherWish, rows.get(0).wishObject.wishID);
        // The app's user record no longer marks a published wish.
        assertFalse(SelfUser.get().isWishPublish);
    }

    @Test
    public void refreshShowsTheFirstPageAndLoadMoreAppendsTheRestOnce() throws Exception {
        List<Integer> newestFirst = new ArrayList<>();
        for (int i = 0; i < 25; i++) {
            // Adding 1000 to i makes each phone number distinct, so each of the 25 users is a new
            // account.
            int user = StubServer.createUser("88692000" + (1000 + i), "pw1234", "User" + i, UserObject.GENDER_FEMALE);
            // Inserting at index 0 builds the expected newest-first order. preferTime alternates
            // between 1 and 2.
            newestFirst.add(0, addWish(user, "Wish " + i, 1 + i % 2));
        }
        HomeActivity home = TestSupport.startApp();
        WishTabFragment tab = wishTab(home);
        // The tab loads by itself on start, even with no one logged in. The test waits for that
        // load before pulling to refresh.
        TestSupport.waitUntil(() -> !WishDataManager.get().isFetching && tab.listAdapter.getCount() > 0);
        pullToRefresh(tab);
        // The first page holds the newest 20 of the 25 wishes, so more remain and noMore is false.
        assertEquals(newestFirst.subList(0, 20), new ArrayList<>(WishDataManager.get().wishIDs));
        assertFalse(WishDataManager.get().noMore);

        // A refresh asked while the next page is on its way (here the one after publishing) runs.
        tab.reloadData(false);
        tab.onActivityResult(WishPublishActivity.CHANGE_WISH_CODE, Activity.RESULT_OK, null);
        TestSupport.waitUntil(() -> !WishDataManager.get().isFetching);
        assertEquals(newestFirst.subList(0, 20), WishDataManager.get().wishIDs.subList(0, 20));

        // A next page that fails is asked for once, not again at every redraw.
        assertEquals(1, TestSupport.offlineToasts(home, () -> tab.listView.setSelection(19)));

        // Scrolling back near the end asks for the next page again.
        tab.listView.setSelection(0);
        TestSupport.idle(100);
        tab.listView.setSelection(19);
        TestSupport.waitUntil(() -> tab.listAdapter.getCount() == 25 && !WishDataManager.get().isFetching);
        // Selecting the last row after all 25 are loaded must fetch nothing more. The set of 25
        // distinct IDs shows that no wish was appended twice, and noMore is now true.
        tab.listView.setSelection(24);
        TestSupport.idle(1000);
        assertEquals(newestFirst, new ArrayList<>(WishDataManager.get().wishIDs));
        assertEquals(25, new HashSet<>(WishDataManager.get().wishIDs).size());
        assertTrue(WishDataManager.get().noMore);
    }

    @Test
    public void commentButtonOpensTheWishCommentsAndAddsOne() {
        int other = StubServer.createUser("886911000004", "pw1234", "Lena", UserObject.GENDER_FEMALE);
        int wishID = addWish(other, "Brunch and a film", 2);
        JsonObject comment = new JsonObject();
        // Lena comments on her own wish, so the comment list opens with one entry.
        comment.addProperty("userID", other);
        comment.addProperty("wishID", wishID);
        comment.addProperty("content", "Sunday works");
        StubServer.call("wishCommentAction", comment);

        HomeActivity home = TestSupport.startApp();
        TestSupport.logIn(home, "Max", UserObject.GENDER_MALE);
        WishTabFragment tab = wishTab(home);
        rowOf(tab, wishID).btnComment.performClick();
        Activity comments = TestSupport.follow(home);
        assertTrue(comments instanceof CommentActivity);
        // The comment screen is told by its "type" extra that the comments belong to a wish.
        assertEquals(CommentActivity.COMMENT_TYPE.WISH.ordinal(), comments.getIntent().getIntExtra("type", -1));
        View list = comments.findViewById(R.id.commentListView);
        TestSupport.waitUntil(() -> TestSupport.visibleTexts(list).contains("Sunday works"));

        ((EditText) comments.findViewById(R.id.commentInputEditText)).setText("Saturday too");
        comments.findViewById(R.id.commentSendButton).performClick();
        TestSupport.waitUntil(() -> TestSupport.visibleTexts(list).contains("Saturday too"));
        JsonObject p = new JsonObject();
        p.addProperty("wishID", wishID);
        // The server now holds both the seeded comment and the one sent through the screen.
        assertEquals(2, StubServer.call("getWishComment", p).getAsJsonArray().size());
    }

    @Test
    public void aRefreshThatFailsKeepsTheWishesShown() {
        int other = StubServer.createUser("886911000006", "pw1234", "Lena", UserObject.GENDER_FEMALE);
        int wishID = addWish(other, "Brunch and a film", 2);
        HomeActivity home = TestSupport.startApp();
        WishTabFragment tab = wishTab(home);
        // Waits until the row is shown, so the failing refresh below has something to keep.
        rowOf(tab, wishID);
        // Stopping the server makes the next refresh fail.
        StubServer.stop();
        pullToRefresh(tab);
        assertEquals(Helper.getString(R.string.network_not_stable), TestSupport.lastToast());
        // The failed refresh leaves the one row that was already shown.
        assertEquals(1, rows(tab).size());
    }
}
