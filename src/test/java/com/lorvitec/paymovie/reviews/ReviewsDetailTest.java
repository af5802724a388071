/*
 * Robolectric tests of ReviewsDetailActivity against the stub server. setUp gives every test Bob's
 * review "Heat" with two pictures and one comment from Alice. The screen is opened from the
 * reviews list, a notification, the profile or an intent holding reviewsID, and then its picture
 * viewer, author link, like, comment, login gate, delete and report are driven. addReview,
 * comment, openReviewsTab, tapRow, shownTitles and serverReview come from ReviewsTest.
 * viewWithText and firstOf search a view tree depth-first in child order and return the first
 * match.
 */
package com.lorvitec.paymovie.reviews;

import static com.lorvitec.paymovie.reviews.ReviewsTest.addReview;
import static com.lorvitec.paymovie.reviews.ReviewsTest.comment;
import static com.lorvitec.paymovie.reviews.ReviewsTest.openReviewsTab;
import static com.lorvitec.paymovie.reviews.ReviewsTest.serverReview;
import static com.lorvitec.paymovie.reviews.ReviewsTest.shownTitles;
import static com.lorvitec.paymovie.reviews.ReviewsTest.tapRow;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lorvitec.core.activity.MultiPhotoViewerActivity;
import com.lorvitec.paymovie.HomeActivity;
import com.lorvitec.paymovie.R;
import com.lorvitec.paymovie.ReportActivity;
import com.lorvitec.paymovie.TestSupport;
import com.lorvitec.paymovie.chat.NotificationRow;
import com.lorvitec.paymovie.register.LoginOrRegisterActivity;
import com.lorvitec.paymovie.user.SelfUser;
import com.lorvitec.paymovie.user.UserDetailActivity;
import com.lorvitec.paymovie.user.UserObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import stubserver.Model;
import stubserver.StubServer;

/** The review detail screen: opening, pictures, author, likes, comments, delete, report. */
@RunWith(RobolectricTestRunner.class)
public class ReviewsDetailTest {

    /**
     * Stub server IDs, set again in setUp before each test.
     */
    int bob;
    int review;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshDevice();
        bob = StubServer.createUser("886922222222", "secret123", "Bob", UserObject.GENDER_MALE);
        int alice = StubServer.createUser("886911111111", "secret123", "Alice", UserObject.GENDER_FEMALE);
        review = addReview(bob, "Heat", "Long but sharp.", "a.jpg", "b.jpg");
        // Alice's comment makes the expected comment count 1 wherever "Heat" is opened.
        comment(alice, review, "Agreed");
    }

    /** Taps the review's row in the reviews tab and waits until the review and its comments are shown. */
    private static ReviewsDetailActivity openFromList(HomeActivity home, String title, int comments) {
        tapRow(openReviewsTab(home), title);
        ReviewsDetailActivity detail = (ReviewsDetailActivity) TestSupport.follow(home);
        waitShown(detail, comments);
        return detail;
    }

    private static void waitShown(ReviewsDetailActivity detail, int comments) {
        // Header visibility and the adapter's count both have to match, so the screen counts as
        // loaded only when the review and all of its comments have arrived.
        TestSupport.waitUntil(() -> detail.headerView.getVisibility() == View.VISIBLE
                && detail.adapter.getCount() == comments);
    }

    /** The view (or its nearest clickable parent) showing exactly this text under root, or null. */
    static View viewWithText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            // From a matching TextView, climbs to the first clickable ancestor. If none is
            // clickable, it stops at the highest ancestor that is a View.
            View v = root;
            while (!v.isClickable() && v.getParent() instanceof View) {
                v = (View) v.getParent();
            }
            return v;
        }
        // Children are searched in order and the first hit wins. A tree with no match gives null.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = viewWithText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static <T extends View> T firstOf(View root, Class<T> type) {
        // The root itself is checked before its children, so firstOf(row, NotificationRow.class)
        // on such a row returns the row.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = firstOf(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The texts of the last comment row, scrolled into view. */
    private static List<String> lastRow(ReviewsDetailActivity detail) {
        // Selecting position getCount() scrolls toward the end of the list. The short idle lets
        // layout run before the last child is read.
        detail.commentListView.setSelection(detail.adapter.getCount());
        TestSupport.idle(50);
        return TestSupport.visibleTexts(detail.commentListView.getChildAt(detail.commentListView.getChildCount() - 1));
    }

    private static String startedClass(Activity from) {
        // getNextStartedActivity removes the intent it returns, so each call reports one start,
        // and null when nothing was started.
        Intent next = TestSupport.shadow(from).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    // ------------------------------ open ------------------------------

    @Test
    public void rowOpensTheReviewWithItsPicturesAndComments() {
        HomeActivity home = TestSupport.startApp();
        ReviewsDetailActivity detail = openFromList(home, "Heat", 1);

        assertEquals(review, detail.reviewsID);
        // Header texts are read in view order, and counts keep the plural form even for 1.
        assertEquals(Arrays.asList("Heat", "Bob", "just now", "Long but sharp.", "0 likes", "1 comments"),
                TestSupport.visibleTexts(detail.headerView));
        assertEquals(2, detail.picturesLayout.getChildCount());
        List<String> row = lastRow(detail);
        assertTrue(row.toString(), row.contains("Alice") && row.contains("Agreed"));
    }

    @Test
    public void notificationAndProfileOpenTheReview() {
        HomeActivity home = TestSupport.startApp();
        int carol = TestSupport.logIn(home, "Carol", UserObject.GENDER_FEMALE);
        // Carol owns a review that Bob comments on, which gives her a notification in the message
        // tab.
        int own = addReview(carol, "Mine", "My own words.");
        comment(bob, own, "Nice one");
        TestSupport.comeBackTo(home);

        // The review notification in the MESSAGE tab.
        TestSupport.openTab(home, HomeActivity.HOME_TAB.MESSAGE);
        View messages = home.getFragmentManager().findFragmentById(R.id.chatFragment).getView();
        // Notifications load asynchronously, so the test polls until a NotificationRow exists
        // before tapping it.
        TestSupport.waitUntil(() -> firstOf(messages, NotificationRow.class) != null);
        firstOf(messages, NotificationRow.class).performClick();
        ReviewsDetailActivity fromNotification = (ReviewsDetailActivity) TestSupport.follow(home);
        waitShown(fromNotification, 1);
        assertEquals("Mine", fromNotification.titleTextView.getText().toString());
        // Closed so the profile path below starts from the home screen again.
        fromNotification.finish();

        // The profile's REVIEWS tab.
        TestSupport.openTab(home, HomeActivity.HOME_TAB.ADMIN);
        View profile = home.getFragmentManager().findFragmentById(R.id.adminFragment).getView();
        // The profile's Reviews tab and then its "Mine" row are tapped through viewWithText, which
        // returns their clickable parents.
        TestSupport.waitUntil(() -> viewWithText(profile, "Reviews") != null);
        viewWithText(profile, "Reviews").performClick();
        TestSupport.waitUntil(() -> viewWithText(profile, "Mine") != null);
        viewWithText(profile, "Mine").performClick();
        ReviewsDetailActivity fromProfile = (ReviewsDetailActivity) TestSupport.follow(home);
        waitShown(fromProfile, 1);
        assertEquals(own, fromProfile.reviewsID);
        assertEquals("Mine", fromProfile.titleTextView.getText().toString());
    }

    @Test
    public void reviewNotCachedIsFetchedAndOneThatCannotBeLoadedClosesTheScreen() {
        TestSupport.startApp();
        int later = addReview(bob, "Later", "Just in.");
        // A review added after the app started is not in ReviewsDataManager's cache yet.
        assertNull(ReviewsDataManager.get().getReviewsObject(later));

        ReviewsDetailActivity detail = TestSupport.launch(ReviewsDetailActivity.class,
                new Intent().putExtra("reviewsID", later));
        // Launched by ID alone, the screen fetches the review itself, with no comments.
        waitShown(detail, 0);
        assertEquals("Later", detail.titleTextView.getText().toString());

        ReviewsDetailActivity missing = TestSupport.launch(ReviewsDetailActivity.class,
                new Intent().putExtra("reviewsID", 999));
        TestSupport.waitUntil(missing::isFinishing);
        assertEquals("The network is not stable, please try again", TestSupport.lastToast());
    }

    // ------------------------------ pictures and author ------------------------------

    @Test
    public void tappedPictureOpensTheViewerAtIt() {
        HomeActivity home = TestSupport.startApp();
        ReviewsDetailActivity detail = openFromList(home, "Heat", 1);

        // Taps the second of the two pictures.
        detail.picturesLayout.getChildAt(1).performClick();
        // peek leaves the intent in place so follow can still open the viewer.
        Intent viewer = TestSupport.shadow(detail).peekNextStartedActivity();
        assertArrayEquals(new String[]{"a.jpg", "b.jpg"}, viewer.getStringArrayExtra("IMAGE_FILE_PATH_ARRAY"));
        Activity shown = TestSupport.follow(detail);
        assertTrue(shown instanceof MultiPhotoViewerActivity);
        TestSupport.idle(100);
        // The viewer opens at the tapped picture, so its title reads position 2 of 2.
        assertEquals("2/2", ((TextView) shown.findViewById(R.id.titleTextView)).getText().toString());
    }

    @Test
    public void authorOpensTheirProfile() {
        HomeActivity home = TestSupport.startApp();
        ReviewsDetailActivity detail = openFromList(home, "Heat", 1);

        detail.headerView.findViewById(R.id.reviewsDetailAuthorLayout).performClick();
        Activity user = TestSupport.follow(detail);
        assertTrue(user instanceof UserDetailActivity);
        assertEquals(bob, user.getIntent().getIntExtra("userID", 0));
        TestSupport.idle(100);
        // After idling, the profile screen is still open for Bob's ID.
        assertFalse(user.isFinishing());
    }

    // ------------------------------ like and comment ------------------------------

    @Test
    public void likeAndUnlikeAreKeptByTheServer() {
        HomeActivity home = TestSupport.startApp();
        int carol = TestSupport.logIn(home, "Carol", UserObject.GENDER_FEMALE);
        ReviewsDetailActivity detail = openFromList(home, "Heat", 1);
        View like = detail.headerView.findViewById(R.id.reviewsDetailLikeLayout);

        like.performClick();
        // The count changes at once, before the server confirms, which the waits below check.
        assertEquals("1 likes", detail.likeTextView.getText().toString());
        TestSupport.waitUntil(() -> serverReview(review).likers.contains(carol));
        TestSupport.waitUntil(() -> "Liked".equals(TestSupport.lastToast()));

        // A second tap undoes the like, both on screen and on the server.
        like.performClick();
        assertEquals("0 likes", detail.likeTextView.getText().toString());
        TestSupport.waitUntil(() -> serverReview(review).likers.isEmpty());
        TestSupport.waitUntil(() -> "Cancelled".equals(TestSupport.lastToast()));
    }

    @Test
    public void commentIsSentAndTheCommentsAreFetchedAgain() {
        HomeActivity home = TestSupport.startApp();
        int carol = TestSupport.logIn(home, "Carol", UserObject.GENDER_FEMALE);
        ReviewsDetailActivity detail = openFromList(home, "Heat", 1);

        detail.commentTextView.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.commentEditText)).setText("Too long for me");
        // Confirms the dialog with the button that has this ID.
        dialog.findViewById(R.id.recoverPasswordButton).performClick();

        // After sending, the comments are fetched again, so the adapter has 2 rows once the
        // refetch arrives.
        waitShown(detail, 2);
        List<Model.Comment> onServer = serverReview(review).comments;
        // Index 1 follows Alice's comment from setUp.
        assertEquals(carol, onServer.get(1).userID);
        assertEquals("Too long for me", onServer.get(1).content);
        assertEquals("2 comments", detail.commentTextView.getText().toString());
        List<String> row = lastRow(detail);
        assertTrue(row.toString(), row.contains("Carol") && row.contains("Too long for me"));
    }

    @Test
    public void likeAndCommentAskForLoginFirst() {
        HomeActivity home = TestSupport.startApp();
        ReviewsDetailActivity detail = openFromList(home, "Heat", 1);

        detail.headerView.findViewById(R.id.reviewsDetailLikeLayout).performClick();
        // Logged out, like and comment each start the login gate instead of acting.
        assertEquals(LoginOrRegisterActivity.class.getName(), startedClass(detail));
        detail.commentTextView.performClick();
        assertEquals(LoginOrRegisterActivity.class.getName(), startedClass(detail));

        // Idles a while so any late server call would have landed before the counts are checked.
        TestSupport.idle(500);
        assertEquals("0 likes", detail.likeTextView.getText().toString());
        assertTrue(serverReview(review).likers.isEmpty());
        assertEquals(1, serverReview(review).comments.size());
    }

    // ------------------------------ delete and report ------------------------------

    @Test
    public void ownReviewIsDeletedAfterConfirmationAndLeavesEveryList() {
        HomeActivity home = TestSupport.startApp();
        int carol = TestSupport.logIn(home, "Carol", UserObject.GENDER_FEMALE);
        int own = addReview(carol, "Mine", "My own words.");
        ReviewsTabFragment tab = openReviewsTab(home);
        // "Mine" was added after the tab was filled, so the test pulls to refresh until it is
        // listed.
        TestSupport.pullToRefresh(tab.pullToRefresh, () -> shownTitles(tab).contains("Mine"));
        tapRow(tab, "Mine");
        ReviewsDetailActivity detail = (ReviewsDetailActivity) TestSupport.follow(home);
        waitShown(detail, 0);

        // The second menu item opens a choice list. For the user's own review it offers "Delete",
        // which asks for confirmation.
        TestSupport.shadow(detail).clickMenuItem(R.id.action_item1);
        TestSupport.pick("Delete");
        ShadowDialog.getLatestDialog().findViewById(R.id.cancelButton).performClick();
        TestSupport.idle(500);
        // After cancelling, the screen stays open and the review is still on the server.
        assertFalse(detail.isFinishing());
        assertTrue(serverReview(own) != null);

        TestSupport.shadow(detail).clickMenuItem(R.id.action_item1);
        TestSupport.pick("Delete");
        ShadowDialog.getLatestDialog().findViewById(R.id.okButton).performClick();
        TestSupport.waitUntil(detail::isFinishing);
        assertNull(serverReview(own));
        assertEquals("Delete", TestSupport.lastToast());
        // The deleted ID is removed from every mode's list of review IDs, not only the list it was
        // opened from.
        for (ReviewsDataManager.REVIEWS_MODE mode : ReviewsDataManager.REVIEWS_MODE.values()) {
            assertFalse(mode.reviewsIDs.contains(own));
        }

        TestSupport.comeBackTo(home);
        TestSupport.idle(50);
        // Back on the reviews tab, only Bob's review is left.
        assertEquals(Arrays.asList("Heat"), shownTitles(tab));
        TestSupport.openTab(home, HomeActivity.HOME_TAB.ADMIN);
        View profile = home.getFragmentManager().findFragmentById(R.id.adminFragment).getView();
        TestSupport.waitUntil(() -> viewWithText(profile, "Reviews") != null);
        viewWithText(profile, "Reviews").performClick();
        // SelfUser keeps review IDs as strings, so the deleted ID is compared as text.
        TestSupport.waitUntil(() -> !SelfUser.get().getReviewsIDs().contains(String.valueOf(own)));
        TestSupport.idle(50);
        assertNull(viewWithText(profile, "Mine"));
    }

    @Test
    public void anotherUsersReviewIsReported() {
        HomeActivity home = TestSupport.startApp();
        int carol = TestSupport.logIn(home, "Carol", UserObject.GENDER_FEMALE);
        ReviewsDetailActivity detail = openFromList(home, "Heat", 1);

        TestSupport.shadow(detail).clickMenuItem(R.id.action_item1);
        // On another user's review the same menu offers "Report review", which opens
        // ReportActivity with that title.
        TestSupport.pick("Report review");
        Activity report = TestSupport.follow(detail);
        assertTrue(report instanceof ReportActivity);
        assertEquals("Report review", ((TextView) report.findViewById(R.id.reportTitleTextView)).getText().toString());
        ((EditText) report.findViewById(R.id.reportMessageEditText)).setText("Spoilers in the title");
        TestSupport.shadow(report).clickMenuItem(R.id.action_item0);

        // The report is sent asynchronously, so the test waits until the stub server has exactly
        // one.
        TestSupport.waitUntil(() -> StubServer.reports().size() == 1);
        Model.Report sent = StubServer.reports().get(0);
        assertEquals(carol, sent.userID);
        // The report is stored with type 5 and the review's ID as typeID.
        assertEquals(5, sent.type);
        assertEquals(review, sent.typeID);
    }
}
