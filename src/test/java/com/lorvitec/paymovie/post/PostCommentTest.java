/*
 * These tests check that a post row's comment button starts CommentActivity with type POST and the
 * post's ID, both in the latest feed and in a user's diary. The feed test then follows that
 * intent, sends a comment and checks the list, the cleared input, the stub server's record and the
 * cached comment count.
 */
package com.lorvitec.paymovie.post;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.lorvitec.paymovie.CommentActivity;
import com.lorvitec.paymovie.HomeActivity;
import com.lorvitec.paymovie.R;
import com.lorvitec.paymovie.TestSupport;
import com.lorvitec.paymovie.user.UserDiaryActivity;
import com.lorvitec.paymovie.user.UserObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PostCommentTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.freshDevice();
    }

    @Test
    public void commentFromTheFeedIsListedAndCounted() {
        int alice = StubServer.createUser("886922222222", "secret123", "Alice", UserObject.GENDER_FEMALE);
        // The post is added before the app starts, so the feed's first fetch lists it at the top.
        int postID = StubServer.addPost(alice, "Sunset", "s.jpg");
        HomeActivity home = TestSupport.startApp();
        TestSupport.logIn(home, "Bob", UserObject.GENDER_MALE);
        PostPageFragment latest = PostFeedTest.openFeed(home, 0);

        // the row's comment button opens the post's comments.
        latest.listView.getChildAt(0).findViewById(R.id.postRowCommentLayout).performClick();
        // peek leaves the intent recorded so that follow can launch it next.
        Intent intent = TestSupport.shadow(home).peekNextStartedActivity();
        // Comparing the two extras as lists checks both in one assert; -1 marks an extra that is
        // missing.
        assertEquals(Arrays.asList(CommentActivity.COMMENT_TYPE.POST.ordinal(), postID),
                Arrays.asList(intent.getIntExtra("type", -1), intent.getIntExtra("typeID", -1)));
        CommentActivity comments = (CommentActivity) TestSupport.follow(home);
        View noData = comments.findViewById(R.id.commentNoDataView);
        // Before any comment, the empty view reads "No data yet".
        TestSupport.waitUntil(() -> TestSupport.visibleTexts(noData).equals(Arrays.asList("No data yet")));
        ListView list = (ListView) comments.findViewById(R.id.commentListView);

        // a comment is sent, listed, and the post counts it once.
        ((EditText) comments.findViewById(R.id.commentInputEditText)).setText("Lovely colours");
        comments.findViewById(R.id.commentSendButton).performClick();
        TestSupport.waitUntil(() -> list.getAdapter().getCount() == 1);
        // Lets the new row be laid out before its texts are read.
        TestSupport.idle(100);
        assertTrue(TestSupport.visibleTexts(list).containsAll(Arrays.asList("Bob", "Lovely colours")));
        // The input is emptied after a send.
        assertEquals("", ((EditText) comments.findViewById(R.id.commentInputEditText)).getText().toString());
        // The server holds exactly one comment, so the send was made once.
        assertEquals(1, StubServer.posts().get(0).comments.size());

        // The cached post counts the new comment once.
        assertEquals(1, PostDataManager.get().getPostObject(postID).commentCount);
    }

    @Test
    public void diaryOpensTheCommentsOfItsPost() {
        int alice = StubServer.createUser("886922222222", "secret123", "Alice", UserObject.GENDER_FEMALE);
        int postID = StubServer.addPost(alice, "Sunset", "s.jpg");
        HomeActivity home = TestSupport.startApp();
        TestSupport.logIn(home, "Bob", UserObject.GENDER_MALE);

        // As a POST tile of Alice's profile opens it.
        UserDiaryActivity diary = TestSupport.launch(UserDiaryActivity.class, new Intent().setClass(home, UserDiaryActivity.class)
                .putExtra("userID", alice).putExtra("index", 0));
        ListView list = (ListView) diary.findViewById(R.id.listView);
        TestSupport.waitUntil(() -> list.getChildCount() == 1);
        View row = list.getChildAt(0);
        row.findViewById(R.id.postRowCommentLayout).performClick();
        // Only the intent is checked, so peeking is enough.
        Intent intent = TestSupport.shadow(diary).peekNextStartedActivity();
        assertEquals(Arrays.asList(CommentActivity.COMMENT_TYPE.POST.ordinal(), postID),
                Arrays.asList(intent.getIntExtra("type", -1), intent.getIntExtra("typeID", -1)));
    }
}
