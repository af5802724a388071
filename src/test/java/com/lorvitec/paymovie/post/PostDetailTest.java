/*
 * These tests open PostDetailActivity directly with a post ID. One checks that the post shows as
 * the header and its comments as rows, that a comment written through the menu's dialog counts
 * once both on screen and on the server, and that the feed row then shows the new count. The other
 * checks that the options menu on another user's post starts ReportActivity with type POST and the
 * post ID. It also checks that deleting one's own post closes the screen and removes the post from
 * the server, the feed and PostDataManager's cache.
 */
package com.lorvitec.paymovie.post;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.lorvitec.paymovie.HomeActivity;
import com.lorvitec.paymovie.R;
import com.lorvitec.paymovie.ReportActivity;
import com.lorvitec.paymovie.TestSupport;
import com.lorvitec.paymovie.user.UserObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import stubserver.Model;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PostDetailTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.freshDevice();
    }

    /** Opens the detail screen of a post the feeds have shown, as a notification about it does. */
    static PostDetailActivity openDetail(HomeActivity home, int postID) {
        // The screen needs only the postID extra; idle lets its start-up work run.
        PostDetailActivity detail = TestSupport.launch(PostDetailActivity.class,
                new Intent().setClass(home, PostDetailActivity.class).putExtra("postID", postID));
        TestSupport.idle(100);
        return detail;
    }

    /** Types the text into the comment dialog shown last and taps its done button. */
    static void writeInDialog(String text) {
        // Must be called after the click that opens the dialog, since it reads the latest dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.commentEditText)).setText(text);
        // The dialog's done button has the ID recoverPasswordButton.
        dialog.findViewById(R.id.recoverPasswordButton).performClick();
    }

    @Test
    public void detailShowsThePostAndItsCommentsAndCountsANewCommentOnce() {
        int alice = StubServer.createUser("886922222222", "secret123", "Alice", UserObject.GENDER_FEMALE);
        int postID = StubServer.addPost(alice, "Sunset", "s.jpg");
        // An existing comment with ID 1000 is put straight onto the server's only post before the
        // app starts.
        Model.Comment earlier = new Model.Comment();
        earlier.commentID = 1000;
        earlier.userID = alice;
        earlier.content = "First!";
        StubServer.posts().get(0).comments.add(earlier);
        HomeActivity home = TestSupport.startApp();
        TestSupport.logIn(home, "Bob", UserObject.GENDER_MALE);
        // The feed is opened first so that the post is loaded and its row can be checked later.
        PostPageFragment latest = PostFeedTest.openFeed(home, 0);

        // the post as the header, its comments as the rows.
        PostDetailActivity detail = openDetail(home, postID);
        // The adapter holds the comments only, so 1 means the earlier comment.
        TestSupport.waitUntil(() -> detail.adapter.getCount() == 1);
        TestSupport.idle(100);
        assertTrue(TestSupport.visibleTexts(detail.postRow).contains("Sunset"));
        // Scrolls to the comment so that its row is laid out.
        detail.commentListView.setSelection(1);
        TestSupport.idle(100);
        assertTrue(TestSupport.visibleTexts(detail.commentListView).containsAll(Arrays.asList("Alice", "First!")));

        // a comment from the menu pencil counts once, and the count equals the server's.
        TestSupport.shadow(detail).clickMenuItem(R.id.action_item0);
        writeInDialog("Lovely colours");
        // The count is already 2 before the server answers, and staying at 2 after the answer
        // shows it was not added twice.
        assertEquals(2, detail.postObject.commentCount);
        TestSupport.waitUntil(() -> detail.adapter.getCount() == 2);
        TestSupport.idle(100);
        assertEquals(2, StubServer.posts().get(0).comments.size());
        assertEquals(2, detail.postObject.commentCount);
        assertTrue(TestSupport.visibleTexts(detail.commentListView).containsAll(Arrays.asList("Bob", "Lovely colours")));

        // Back in the feed, the post's row counts it.
        TestSupport.comeBackTo(home);
        TestSupport.idle(100);
        // "2" is the row's comment count.
        assertTrue(TestSupport.visibleTexts(latest.listView).contains("2"));
    }

    @Test
    public void detailDeletesOwnPostFromTheFeedsAndReportsAnothers() {
        int alice = StubServer.createUser("886922222222", "secret123", "Alice", UserObject.GENDER_FEMALE);
        int hers = StubServer.addPost(alice, "Hers", "h.jpg");
        HomeActivity home = TestSupport.startApp();
        int me = TestSupport.logIn(home, "Bob", UserObject.GENDER_MALE);
        // Added after Bob's login, so it is the newest post and first in the feed.
        int mine = StubServer.addPost(me, "Mine", "m.jpg");
        PostPageFragment latest = PostFeedTest.openFeed(home, 0);
        assertEquals(Arrays.asList(mine, hers), PostFeedTest.shownIDs(latest));

        // another's post is reported (ReportActivity, type POST).
        PostDetailActivity other = openDetail(home, hers);
        // action_item1 opens the options, which differ for one's own post and another's.
        TestSupport.shadow(other).clickMenuItem(R.id.action_item1);
        TestSupport.pick("Report post");
        Intent report = TestSupport.shadow(other).getNextStartedActivity();
        assertEquals(ReportActivity.class.getName(), report.getComponent().getClassName());
        assertEquals(Arrays.asList(ReportActivity.REPORT_TYPE.POST.ordinal(), hers),
                Arrays.asList(report.getIntExtra("type", -1), report.getIntExtra("typeID", -1)));

        // one's own post is deleted: the screen closes and the post leaves the server and the feeds.
        PostDetailActivity own = openDetail(home, mine);
        TestSupport.shadow(own).clickMenuItem(R.id.action_item1);
        TestSupport.pick("Delete");
        // Deleting finishes the screen once the server has answered.
        TestSupport.waitUntil(own::isFinishing);
        assertEquals("Delete", TestSupport.lastToast());
        assertEquals(1, StubServer.posts().size());
        // Both the server and the feed's adapter lose the post, and its ID leaves the cache.
        assertEquals(Arrays.asList(hers), PostFeedTest.shownIDs(latest));
        assertFalse(PostDataManager.get().postObjectDict.containsKey(mine));
        TestSupport.comeBackTo(home);
        // rowIDs checks the list's actual rows after the return to the feed.
        assertEquals(Arrays.asList(hers), PostFeedTest.rowIDs(latest));
    }
}
