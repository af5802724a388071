/*
 * Runs the reviews tab against a stub server under Robolectric, covering browsing, paging, refresh
 * and publishing. Each test first seeds the stub server through helpers such as addReview and
 * comment, then starts the app and opens the reviews tab. It waits on the tab's list or adapter
 * and then asserts on both the UI and the server's stored reviews. The static helpers are
 * package-visible so that a detail test in the same package can reuse them. Publishing runs
 * through a separate activity whose start intent is kept, so that its result can be handed back to
 * HomeActivity.
 */
package com.lorvitec.paymovie.reviews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lorvitec.core.Helper;
import com.lorvitec.paymovie.HomeActivity;
import com.lorvitec.paymovie.R;
import com.lorvitec.paymovie.TestSupport;
import com.lorvitec.paymovie.register.LoginOrRegisterActivity;
import com.lorvitec.paymovie.user.UserObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;


import stubserver.Model;
import stubserver.StubServer;

/** The reviews tab: browsing, paging, refreshing and publishing. */
@RunWith(RobolectricTestRunner.class)
public class ReviewsTest {

    @Before
    public void setUp() throws Exception {
        // Each test starts from a blank device state, so logins, cached reviews and server data do
        // not leak between tests.
        TestSupport.freshDevice();
    }

    // ------------------------------ helpers shared with ReviewsDetailTest ------------------------------

    /** A review that another client published for userID; returns its ID. */
    static int addReview(int userID, String title, String content, String... pictures) {
        // Builds the same payload another client would send to publishReviewsAction, so the review
        // reaches the server through its normal action rather than being inserted directly.
        JsonObject p = new JsonObject();
        p.addProperty("userID", userID);
        p.addProperty("title", title);
        p.addProperty("content", content);
        // With no pictures passed, an empty array is still sent, so the payload always carries the
        // key.
        JsonArray a = new JsonArray();
        for (String picture : pictures) {
            a.add(picture);
        }
        p.add("pictures", a);
        // The new ID is read from the action's response, which lets tests refer to the review
        // afterwards, for example to attach comments to it.
        return StubServer.call("publishReviewsAction", p).getAsJsonObject().get("reviewsID").getAsInt();
    }

    /** A comment another client wrote on the review. */
    static void comment(int userID, int reviewsID, String text) {
        JsonObject p = new JsonObject();
        p.addProperty("userID", userID);
        p.addProperty("reviewsID", reviewsID);
        p.addProperty("content", text);
        StubServer.call("reviewsCommentAction", p);
    }

    /**
     * Scans the server's reviews linearly and returns null when no review has that ID.
     */
    static Model.Review serverReview(int reviewsID) {
        for (Model.Review r : StubServer.reviews()) {
            if (r.reviewsID == reviewsID) {
                return r;
            }
        }
        return null;
    }

    static ReviewsTabFragment openReviewsTab(HomeActivity home) {
        TestSupport.openTab(home, HomeActivity.HOME_TAB.REVIEWS);
        // The fragment is looked up only after the tab is opened, so callers get the instance that
        // is actually showing.
        return (ReviewsTabFragment) home.getFragmentManager().findFragmentById(R.id.reviewsFragment);
    }

    /** The titles of the rows laid out in the tab's list, top down. */
    static List<String> shownTitles(ReviewsTabFragment tab) {
        List<String> titles = new ArrayList<>();
        // Walks only the rows currently laid out as children, not the whole adapter, so off-screen
        // reviews are missing here; titlesOf covers the adapter instead.
        for (int i = 0; i < tab.listView.getChildCount(); i++) {
            View row = tab.listView.getChildAt(i);
            // The title is taken to be the first visible text in the row, which matches the row
            // order title, author, time, count that the browse test asserts.
            titles.add(TestSupport.visibleTexts(row).get(0));
        }
        return titles;
    }

    /** Waits for the row with this title and taps it. */
    static void tapRow(ReviewsTabFragment tab, String title) {
        TestSupport.waitUntil(() -> shownTitles(tab).contains(title));
        // The titles are read again after the wait, because rows may have been laid out
        // differently while waiting, so an index taken earlier could point at the wrong child.
        tab.listView.getChildAt(shownTitles(tab).indexOf(title)).performClick();
    }

    // ------------------------------ browse ------------------------------

    @Test
    public void tabListsRowsWithTitleAuthorTimeAndCommentCount() {
        int alice = StubServer.createUser("886911111111", "secret123", "Alice", UserObject.GENDER_FEMALE);
        int bob = StubServer.createUser("886922222222", "secret123", "Bob", UserObject.GENDER_MALE);
        addReview(bob, "Slow but lovely", "Worth it.");
        // Alice's review is added after Bob's but is expected in the first row, so the list is
        // shown newest first.
        int popular = addReview(alice, "Best film of the year", "Go and see it.");
        Model.Comment c = new Model.Comment();
        c.userID = bob;
        c.content = "yes";
        // Adds 1234 comments straight into the server model, not through the comment action, only
        // to drive the count that the first row shows as "1.2k".
        serverReview(popular).comments.addAll(Collections.nCopies(1234, c));

        HomeActivity home = TestSupport.startApp();
        ReviewsTabFragment tab = openReviewsTab(home);
        TestSupport.waitUntil(() -> tab.listView.getChildCount() == 2);

        assertEquals("Reviews", home.getSupportActionBar().getTitle().toString());
        assertEquals(Arrays.asList("Best film of the year", "Alice", "just now", "1.2k"),
                TestSupport.visibleTexts(tab.listView.getChildAt(0)));
        assertEquals(Arrays.asList("Slow but lovely", "Bob", "just now", "0"),
                TestSupport.visibleTexts(tab.listView.getChildAt(1)));
        assertEquals(View.GONE, tab.noDataView.getVisibility());
    }

    @Test
    public void emptyListSaysSo() {
        HomeActivity home = TestSupport.startApp();
        ReviewsTabFragment tab = openReviewsTab(home);
        // The test waits for both the placeholder and its text to become visible, since the
        // placeholder could show before its message does.
        TestSupport.waitUntil(() -> tab.noDataView.getVisibility() == View.VISIBLE
                && tab.noDataView.findViewById(R.id.noDataTextView).getVisibility() == View.VISIBLE);

        assertEquals(0, tab.listView.getChildCount());
    }

    // ------------------------------ refresh and paging ------------------------------

    private static void scrollToEnd(ListView list) {
        // Selecting the last item scrolls to the bottom; the short idle then lets the list report
        // the scroll so that the next page can be requested.
        list.setSelection(list.getCount() - 1);
        TestSupport.idle(50);
    }

    private static List<String> titles(int from, int to) {
        List<String> list = new ArrayList<>();
        // Counts down, because the newest review comes first; titles(25, 16) gives "Review 25"
        // through "Review 16", ten titles, and it gives an empty list when from is less than to.
        for (int i = from; i >= to; i--) {
            list.add("Review " + i);
        }
        return list;
    }

    @Test
    public void scrollingAppendsNextPagesOnceAndPullingGivesTheFirstPageAgain() {
        int bob = StubServer.createUser("886922222222", "secret123", "Bob", UserObject.GENDER_MALE);
        for (int i = 1; i <= 25; i++) {
            addReview(bob, "Review " + i, "text");
        }
        HomeActivity home = TestSupport.startApp();
        ReviewsTabFragment tab = openReviewsTab(home);
        // With 25 reviews, the first load is expected to hold one page of ten, the newest ones, 25
        // to 16.
        TestSupport.waitUntil(() -> tab.reviewsAdapter.getCount() == 10);
        assertEquals(titles(25, 16), titlesOf(tab));

        scrollToEnd(tab.listView);
        // Waiting for at least 20 items and no fetch in flight ensures the second page has fully
        // landed before comparing.
        TestSupport.waitUntil(() -> tab.reviewsAdapter.getCount() >= 20 && !ReviewsDataManager.get()
                .isFetching(ReviewsDataManager.REVIEWS_MODE.LATEST));
        assertEquals(titles(25, 6), titlesOf(tab));

        scrollToEnd(tab.listView);
        TestSupport.waitUntil(() -> tab.reviewsAdapter.getCount() >= 25 && !ReviewsDataManager.get()
                .isFetching(ReviewsDataManager.REVIEWS_MODE.LATEST));
        // A third scroll after the five-item page must not start another fetch, because a page
        // shorter than ten marks the end of the list.
        scrollToEnd(tab.listView);
        assertFalse("a short page ends paging", ReviewsDataManager.get().isFetching(ReviewsDataManager.REVIEWS_MODE.LATEST));
        assertEquals(titles(25, 1), titlesOf(tab));

        addReview(bob, "Review 26", "text");
        // The list is first scrolled back to the top, so the pull gesture acts as a refresh rather
        // than a scroll.
        tab.listView.setSelection(0);
        TestSupport.idle(50);
        // After a refresh only the first page is expected, now starting at the new Review 26, so
        // the earlier 25 items are replaced rather than kept.
        TestSupport.pullToRefresh(tab.pullToRefresh, () -> tab.reviewsAdapter.getCount() == 10);
        assertEquals(titles(26, 17), titlesOf(tab));

        scrollToEnd(tab.listView);
        // Paging restarts from the refreshed list, so the next page is expected to bring 16 down
        // to 7.
        TestSupport.waitUntil(() -> tab.reviewsAdapter.getCount() == 20);
        assertEquals(titles(26, 7), titlesOf(tab));
    }

    @Test
    public void aPageThatFailsIsAskedForAgainOnALaterScroll() throws Exception {
        int bob = StubServer.createUser("886922222222", "secret123", "Bob", UserObject.GENDER_MALE);
        for (int i = 1; i <= 15; i++) {
            addReview(bob, "Review " + i, "text");
        }
        HomeActivity home = TestSupport.startApp();
        ReviewsTabFragment tab = openReviewsTab(home);
        TestSupport.waitUntil(() -> tab.reviewsAdapter.getCount() == 10);

        // Only the page fetch is made to fail here, and exactly one toast is expected from it,
        // while the already loaded ten items stay as they were.
        assertEquals(1, TestSupport.offlineToasts(home, () -> scrollToEnd(tab.listView)));
        assertEquals(home.getString(R.string.network_not_stable), TestSupport.lastToast());
        assertEquals(titles(15, 6), titlesOf(tab));

        // Scrolling back to the top and down again fires a fresh end-of-list event, and that is
        // what asks for the failed page again.
        tab.listView.setSelection(0);
        TestSupport.idle(50);
        scrollToEnd(tab.listView);
        TestSupport.waitUntil(() -> tab.reviewsAdapter.getCount() == 15);
        assertEquals(titles(15, 1), titlesOf(tab));
    }

    /** The titles of every review the tab's adapter holds. */
    private static List<String> titlesOf(ReviewsTabFragment tab) {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < tab.reviewsAdapter.getCount(); i++) {
            // The adapter holds review IDs, and each one is resolved to its title through the data
            // manager.
            list.add(ReviewsDataManager.get().getReviewsObject(tab.reviewsAdapter.getItem(i)).title);
        }
        return list;
    }

    // ------------------------------ publish ------------------------------

    @Test
    public void plusAsksForLoginFirst() {
        HomeActivity home = TestSupport.startApp();
        openReviewsTab(home);

        // The "+" menu item is pressed while nobody is logged in.
        TestSupport.shadow(home).clickMenuItem(R.id.action_item0);

        Intent next = TestSupport.shadow(home).getNextStartedActivity();
        assertEquals(LoginOrRegisterActivity.class.getName(), next.getComponent().getClassName());
        // Only the login screen may be started, and no second activity such as the publish screen.
        assertNull(TestSupport.shadow(home).getNextStartedActivity());
    }

    /** Opens the publish screen with "+" and returns it; the intent is kept to hand the result back. */
    private static Activity openPublish(HomeActivity home, Intent[] started) {
        TestSupport.shadow(home).clickMenuItem(R.id.action_item0);
        // The intent is stored in the caller's array, so the test can later deliver the publish
        // screen's result to HomeActivity with the same request.
        started[0] = TestSupport.shadow(home).getNextStartedActivity();
        assertEquals(ReviewsPublishActivity_.class.getName(), started[0].getComponent().getClassName());
        return TestSupport.launch(ReviewsPublishActivity_.class, started[0]);
    }

    @Test
    public void publishedReviewWithPictureIsOnTheServerAndOnceInTheRefreshedTab() {
        HomeActivity home = TestSupport.startApp();
        int me = TestSupport.logIn(home, "Carol", UserObject.GENDER_FEMALE);
        ReviewsTabFragment tab = openReviewsTab(home);
        Intent[] started = new Intent[1];
        Activity publish = openPublish(home, started);
        assertEquals("Write a review", ((AppCompatActivity) publish).getSupportActionBar().getTitle().toString());

        // A picture shot with the camera.
        publish.findViewById(R.id.reviewsPublishAddPictureTextView).performClick();
        // Chooses the camera option from the picker offered by the add-picture control.
        TestSupport.pick(publish.getString(R.string.photo_take_shot));
        Intent camera = TestSupport.shadow(publish).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The image is written to the temp path before the result is delivered, because the camera
        // result carries no data and the file is the only source.
        TestSupport.writeImage(new File(Helper.getExternalTempImagePath()));
        TestSupport.shadow(publish).receiveResult(camera, Activity.RESULT_OK, null);
        ReviewsObject draft = ReviewsDataManager.get().getCreatingReviews();
        // Waits until the draft holds the uploaded picture's name, which is only added once the
        // upload has finished.
        TestSupport.waitUntil(() -> draft.pictures.size() == 1);
        String picture = draft.pictures.get(0);
        assertNotNull(StubServer.file(picture));
        // Both the picture and a copy named with the THUMBNAIL_ prefix are expected on the server.
        assertNotNull(StubServer.file("THUMBNAIL_" + picture));
        assertEquals(1, ((android.view.ViewGroup) publish.findViewById(R.id.reviewsPublishPicturesLayout)).getChildCount());

        ((EditText) publish.findViewById(R.id.reviewsPublishTitleEditText)).setText("A quiet triumph");
        ((EditText) publish.findViewById(R.id.reviewsPublishContentEditText)).setText("See it twice.");
        publish.findViewById(R.id.reviewsPublishButton).performClick();
        TestSupport.waitUntil(publish::isFinishing);

        assertEquals(1, StubServer.reviews().size());
        Model.Review saved = StubServer.reviews().get(0);
        assertEquals(me, saved.userID);
        assertEquals("A quiet triumph", saved.title);
        assertEquals("See it twice.", saved.content);
        assertEquals(Collections.singletonList(picture), saved.pictures);
        // After publishing, the new ID is expected at the head of the LATEST list and exactly once
        // in SELF, before the home screen is told anything.
        List<Integer> latest = ReviewsDataManager.REVIEWS_MODE.LATEST.reviewsIDs;
        assertEquals(Integer.valueOf(saved.reviewsID), latest.get(0));
        assertEquals(1, Collections.frequency(ReviewsDataManager.REVIEWS_MODE.SELF.reviewsIDs, saved.reviewsID));

        // The publish result code is handed back to HomeActivity, as the framework would do, which
        // makes the tab show the new review.
        TestSupport.shadow(home).receiveResult(started[0], TestSupport.shadow(publish).getResultCode(), null);
        TestSupport.waitUntil(() -> shownTitles(tab).contains("A quiet triumph"));
        assertEquals(Collections.singletonList("A quiet triumph"), titlesOf(tab));
        // The new ID must still appear only once in LATEST after the tab refreshes, so the refresh
        // must not add a second copy of a review that was already inserted.
        assertEquals(1, Collections.frequency(latest, saved.reviewsID));
    }

    @Test
    public void emptyTitleOrTextIsRefused() {
        HomeActivity home = TestSupport.startApp();
        TestSupport.logIn(home, "Carol", UserObject.GENDER_FEMALE);
        openReviewsTab(home);
        Activity publish = openPublish(home, new Intent[1]);

        ((EditText) publish.findViewById(R.id.reviewsPublishContentEditText)).setText("No title here.");
        publish.findViewById(R.id.reviewsPublishButton).performClick();
        assertEquals("Please give your review a title.", TestSupport.lastToast());

        ((EditText) publish.findViewById(R.id.reviewsPublishTitleEditText)).setText("Title only");
        ((EditText) publish.findViewById(R.id.reviewsPublishContentEditText)).setText("   ");
        publish.findViewById(R.id.reviewsPublishButton).performClick();
        assertEquals("Please write your review.", TestSupport.lastToast());

        // The idle gives any late publish call or finish time to happen before asserting that
        // neither did.
        TestSupport.idle(500);
        assertFalse(publish.isFinishing());
        assertTrue(StubServer.reviews().isEmpty());
    }
}
