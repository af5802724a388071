/*
 * Robolectric tests of the notification list in the message tab. Bob and Cat like, comment, visit
 * and follow through ChatFlow.call on the stub server, which creates notifications for Amy. The
 * app is then started again and the list is checked for order, texts, read colours, badge counts,
 * paging, failed fetches and the screen each row opens. tap clicks a row and polls the shadow
 * activity for the intent it started.
 */
package com.lorvitec.paymovie.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import com.lorvitec.core.Helper;
import com.lorvitec.paymovie.CommentActivity;
import com.lorvitec.paymovie.HomeActivity;
import com.lorvitec.paymovie.R;
import com.lorvitec.paymovie.TestSupport;
import com.lorvitec.paymovie.post.PostDataManager;
import com.lorvitec.paymovie.post.PostDetailActivity;
import com.lorvitec.paymovie.reviews.ReviewsDetailActivity;
import com.lorvitec.paymovie.user.SelfUser;
import com.lorvitec.paymovie.user.UserDetailActivity;
import com.lorvitec.paymovie.user.UserObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

import stubserver.Model;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    private HomeActivity home;
    private int me;
    private int bob;
    private int cat;

    /** Amy is signed in on this device; Bob and Cat are other users of the server. */
    @Before
    public void setUp() throws Exception {
        TestSupport.freshDevice();
        home = TestSupport.startApp();
        me = TestSupport.logIn(home, "Amy", UserObject.GENDER_FEMALE);
        bob = StubServer.createUser("886911000001", "secret123", "Bob", UserObject.GENDER_MALE);
        cat = StubServer.createUser("886911000002", "secret123", "Cat", UserObject.GENDER_FEMALE);
    }

    private static NotificationRow row(ChatTabFragment chat, int index) {
        return (NotificationRow) chat.listView.getChildAt(index);
    }

    /**
     * The row background is a ColorDrawable: beige while unread, white once read, as the first
     * test asserts.
     */
    private static int background(NotificationRow row) {
        return ((ColorDrawable) row.rootView.getBackground()).getColor();
    }

    /** Taps the row and returns the screen it started. */
    private Intent tap(NotificationRow row) {
        // The one-element array lets the lambda keep the intent; getNextStartedActivity removes
        // the intent it returns, so each tap sees only its own.
        row.performClick();
        Intent[] started = new Intent[1];
        TestSupport.waitUntil(() -> (started[0] = TestSupport.shadow(home).getNextStartedActivity()) != null);
        return started[0];
    }

    @Test
    public void listShowsNewestFirstUnreadMarkedAndATapOpensThePost() {
        int post = StubServer.addPost(me, "movie night", "");
        ChatFlow.call("likePostAction", bob, "postID", post, "like", true);
        ChatFlow.call("postCommentAction", cat, "postID", post, "content", "count me in");
        // Each of the three actions creates one notification for Amy: a like, a comment, and a
        // visit.
        ChatFlow.call("sendSocialAction", bob, "mode", "VISITOR", "targetUserID", me);

        home = TestSupport.startApp();
        ChatTabFragment chat = ChatFlow.openMessageTab(home, ChatTabFragment.CHAT_LAYOUT.NOTIFICATION);
        TestSupport.waitUntil(() -> chat.listView.getChildCount() == 3);
        // Newest first: the visit, then Cat's comment, then Bob's like.
        assertEquals(Helper.getString(R.string.notification_message_social_visit, "Bob"), row(chat, 0).messageTextView.getText().toString());
        assertEquals(Helper.getString(R.string.notification_message_has_comment_your_post, "Cat", "count me in"), row(chat, 1).messageTextView.getText().toString());
        assertEquals(Helper.getString(R.string.notification_message_liked_your_post, "Bob"), row(chat, 2).messageTextView.getText().toString());
        assertEquals("just now", row(chat, 2).timestampTextView.getText().toString());
        // Cat's comment row is still unread, so it is beige.
        assertEquals(Helper.getColor(R.color.beige), background(row(chat, 1)));
        assertEquals(View.VISIBLE, ((com.lorvitec.paymovie.TabTextButton) chat.chatTabBar.getChildAt(0)).badge.getVisibility());
        assertEquals(3, SelfUser.get().notificationBadge);
        assertEquals("1", ChatFlow.homeBadge(home));

        // Tapping the comment row opens the post, takes the badge from 3 to 2 and marks only that
        // notification read on the server.
        Intent opened = tap(row(chat, 1));
        assertEquals(PostDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(post, opened.getIntExtra("postID", 0));
        assertEquals(2, SelfUser.get().notificationBadge);
        TestSupport.waitUntil(() -> StubServer.notifications(me).get(1).hasRead == 1);
        assertEquals(0, StubServer.notifications(me).get(0).hasRead);
        // The post is fetched when no feed has loaded it.
        PostDataManager.get().postObjectDict.remove(post);
        PostDetailActivity detail = TestSupport.launch(PostDetailActivity.class, opened);
        TestSupport.waitUntil(() -> detail.isFinishing()
                || TestSupport.visibleTexts(detail.findViewById(R.id.listView)).contains("movie night"));
        assertFalse(detail.isFinishing());

        // Back from the post, the row shows read.
        TestSupport.comeBackTo(home);
        // Back on home, the row turns white and the badge stays 2, so the read is not counted
        // twice.
        TestSupport.waitUntil(() -> background(row(chat, 1)) == Helper.getColor(R.color.white));
        assertEquals(2, SelfUser.get().notificationBadge);
    }

    @Test
    public void notificationsComeInPagesOf30AndAShortPageEndsPaging() {
        int post = StubServer.addPost(me, "movie night", "");
        // Bob's 35 comments give Amy 35 notifications.
        for (int i = 1; i <= 35; i++) {
            ChatFlow.call("postCommentAction", bob, "postID", post, "content", "comment " + i);
        }

        home = TestSupport.startApp();
        ChatTabFragment chat = ChatFlow.openMessageTab(home, ChatTabFragment.CHAT_LAYOUT.NOTIFICATION);
        // The first page holds 30, newest ("comment 35") first.
        TestSupport.waitUntil(() -> chat.adapter.getCount() == 30);
        assertTrue(SelfUser.get().notifications.get(0).text.equals("comment 35"));

        // Selecting the last loaded row fetches the next page; it returns 5, fewer than 30, which
        // ends paging.
        chat.listView.setSelection(29);
        TestSupport.waitUntil(() -> chat.adapter.getCount() == 35);
        // After scrolling to the end and idling, the count stays 35, so the short page asked for
        // no more.
        chat.listView.setSelection(34);
        TestSupport.idle(500);
        assertEquals(35, SelfUser.get().notifications.size());
        assertTrue(SelfUser.get().noMoreNotificaction);
        // 35 distinct IDs show no notification came twice across the pages; the last is the
        // oldest, "comment 1".
        Set<Integer> ids = new HashSet<>();
        for (NotificationObject n : SelfUser.get().notifications) {
            ids.add(n.notificationID);
        }
        assertEquals(35, ids.size());
        assertEquals("comment 1", SelfUser.get().notifications.get(34).text);
    }

    @Test
    public void aFailedFetchIsNotAskedForAgainAndAgain() throws Exception {
        ChatFlow.call("sendSocialAction", bob, "mode", "VISITOR", "targetUserID", me);
        home = TestSupport.startApp();
        ChatTabFragment chat = ChatFlow.openMessageTab(home, ChatTabFragment.CHAT_LAYOUT.NOTIFICATION);
        TestSupport.waitUntil(() -> chat.listView.getChildCount() == 1);

        // the refresh and the next page it leaves open fail once each
        assertTrue(TestSupport.offlineToasts(home, () -> TestSupport.comeBackTo(home)) <= 2);
        assertEquals(1, chat.listView.getChildCount());
    }

    @Test
    public void eachNotificationTypeOpensItsTarget() {
        // The publish and wish calls return the new IDs that the opened screens must carry.
        int reviews = ChatFlow.call("publishReviewsAction", me, "title", "Great film", "content", "go see it")
                .getAsJsonObject().get("reviewsID").getAsInt();
        ChatFlow.call("reviewsCommentAction", cat, "reviewsID", reviews, "content", "agreed");
        int wish = ChatFlow.call("addWishAction", me, "content", "a movie tonight?", "preferTime", 0)
                .getAsJsonObject().get("wishID").getAsInt();
        ChatFlow.call("wishCommentAction", bob, "wishID", wish, "content", "me!");
        // Three notifications in all; the MY_INTEREST action is the newest, so it is row 0.
        ChatFlow.call("sendSocialAction", bob, "mode", "MY_INTEREST", "targetUserID", me);

        home = TestSupport.startApp();
        ChatTabFragment chat = ChatFlow.openMessageTab(home, ChatTabFragment.CHAT_LAYOUT.NOTIFICATION);
        TestSupport.waitUntil(() -> chat.listView.getChildCount() == 3);

        // Row 0 opens Bob's profile, row 1 the wish's comments, row 2 the reviews detail.
        Intent profile = tap(row(chat, 0));
        assertEquals(UserDetailActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(bob, profile.getIntExtra("userID", 0));
        Intent comments = tap(row(chat, 1));
        assertEquals(CommentActivity.class.getName(), comments.getComponent().getClassName());
        assertEquals(CommentActivity.COMMENT_TYPE.WISH.ordinal(), comments.getIntExtra("type", -1));
        assertEquals(wish, comments.getIntExtra("typeID", 0));
        Intent review = tap(row(chat, 2));
        assertEquals(ReviewsDetailActivity.class.getName(), review.getComponent().getClassName());
        assertEquals(reviews, review.getIntExtra("reviewsID", 0));
        // Each of the three was read by its tap, so the badge reaches 0.
        assertEquals(0, SelfUser.get().notificationBadge);
    }
}
