/*
 * Robolectric tests drive the post editor end to end against the stub server: the posts tab's "+"
 * opens PostPublishActivity, tapping its picture goes through a gallery request to PostImageCrop,
 * and publishing sends a result back to HomeActivity, which refreshes the feed. Finished screens
 * do not report to the screen that started them by themselves here. The tests call
 * TestSupport.answer with the finished screen's result code and intent, and the order of those
 * calls follows the app's own order: crop to editor, then editor to home. The editor's draft is
 * kept from one editor to the next, so the tests check it both after a publish and after leaving
 * without one.
 */
package com.lorvitec.paymovie.post;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.lorvitec.paymovie.HomeActivity;
import com.lorvitec.paymovie.R;
import com.lorvitec.paymovie.TestSupport;
import com.lorvitec.paymovie.register.LoginOrRegisterActivity;
import com.lorvitec.paymovie.user.UserObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import stubserver.Model;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PostPublishTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each test starts from the state freshDevice sets up rather
        // than from what an earlier test left behind.
        TestSupport.freshDevice();
    }

    /** Taps "+" in the posts tab and returns the editor it opens. */
    static PostPublishActivity openEditor(HomeActivity home) {
        TestSupport.shadow(home).clickMenuItem(R.id.action_item0);
        // follow returns the activity that was started next. The cast fails if another screen
        // opened instead, such as the login gate when nobody is logged in.
        return (PostPublishActivity) TestSupport.follow(home);
    }

    /** Taps the editor's picture, picks a picture in the gallery and returns the crop screen it opens. */
    static PostImageCrop pickPicture(PostPublishActivity editor) {
        editor.findViewById(R.id.photoImageView).performClick();
        Uri picked = Uri.fromFile(TestSupport.imageFile("beach.jpg"));
        // answer replies RESULT_OK with the picked file's Uri to the request the tap started, and
        // returns that request so its action can be checked.
        Intent gallery = TestSupport.answer(editor, Activity.RESULT_OK, new Intent().setData(picked)).intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, gallery.getAction());
        // The crop screen is started from the gallery result, which is why it is followed from the
        // editor and only after answer.
        return (PostImageCrop) TestSupport.follow(editor);
    }

    @Test
    public void publishWithCroppedPictureShowsTheNewPostOnTopOnce() {
        HomeActivity home = TestSupport.startApp();
        // logIn returns the new user's ID, which the published post's userID is compared with
        // later.
        int me = TestSupport.logIn(home, "Bob", UserObject.GENDER_MALE);
        // A post by another user already exists before the feed opens, so the test can check that
        // the new post goes above it rather than replacing it.
        int older = StubServer.addPost(StubServer.createUser("886922222222", "secret123", "Alice", UserObject.GENDER_FEMALE), "older", "o.jpg");
        PostPageFragment latest = PostFeedTest.openFeed(home, 0);

        // the picked picture is cropped (static mode, turned, black background) and selected.
        PostPublishActivity editor = openEditor(home);
        PostImageCrop crop = pickPicture(editor);
        // Each of these three taps toggles one crop setting, and the asserts below read the
        // resulting state: static mode, a 90 degree turn and opaque black, which is 0xff000000 in
        // ARGB.
        crop.findViewById(R.id.cropMode).performClick();
        crop.findViewById(R.id.cropRotation).performClick();
        crop.findViewById(R.id.cropBackground).performClick();
        assertTrue(crop.imageView.isStaticMode());
        assertEquals(90, crop.imageView.rotation);
        assertEquals(0xff000000, crop.imageView.backgroundColor);
        crop.findViewById(R.id.cropSelect).performClick();
        // Selecting uploads before the crop screen closes, so the test polls until it is finishing
        // before reading its result.
        TestSupport.waitUntil(crop::isFinishing);

        // The square crop and its thumbnail are both on the file host once the crop screen closes.
        String picture = TestSupport.shadow(crop).getResultIntent().getStringExtra("image");
        byte[] uploaded = StubServer.file(picture);
        assertNotNull(uploaded);
        assertNotNull(StubServer.file("THUMBNAIL_" + picture));
        Bitmap square = BitmapFactory.decodeByteArray(uploaded, 0, uploaded.length);
        // Equal width and height show that the uploaded picture was cropped square whatever the
        // shape of beach.jpg.
        assertEquals(square.getWidth(), square.getHeight());
        // Hands the crop's result to the editor, as the system would, so the draft picks up the
        // picture name.
        TestSupport.answer(editor, TestSupport.shadow(crop).getResultCode(), TestSupport.shadow(crop).getResultIntent());
        assertEquals(picture, editor.creatingPost.picture);

        // publishing creates the post, closes the editor and shows the post on top once.
        editor.messageEditText.setText("At the beach");
        TestSupport.shadow(editor).clickMenuItem(R.id.action_item0);
        TestSupport.waitUntil(editor::isFinishing);
        // Index 1, because the older post was added to the stub server first and sits at index 0.
        Model.Post post = StubServer.posts().get(1);
        assertEquals(Arrays.asList(me, "At the beach", picture), Arrays.asList(post.userID, post.content, post.picture));
        TestSupport.answer(home, TestSupport.shadow(editor).getResultCode(), TestSupport.shadow(editor).getResultIntent());
        // The home screen refetches the feed when it gets the editor's result. The test waits
        // until that fetch ends and then idles briefly so the list can redraw.
        TestSupport.waitUntil(() -> !latest.dataManager.isFetching(latest.postMode));
        TestSupport.idle(100);
        // Exactly two IDs, new first, show the new post is on top and not listed twice.
        assertEquals(Arrays.asList(post.postID, older), PostFeedTest.shownIDs(latest));
        assertTrue(TestSupport.visibleTexts(latest.listView.getChildAt(0)).contains("At the beach"));

        // The next editor starts from an empty draft.
        PostPublishActivity next = openEditor(home);
        assertEquals("", next.messageEditText.getText().toString());
        assertEquals("", next.creatingPost.picture);
    }

    @Test
    public void editorNeedsLoginTextAndPictureAndKeepsTheDraft() {
        HomeActivity home = TestSupport.startApp();
        PostFeedTest.openFeed(home, 0);
        // Nobody is logged in yet, so "+" starts the login gate instead of the editor.
        TestSupport.shadow(home).clickMenuItem(R.id.action_item0);
        assertEquals(LoginOrRegisterActivity.class.getName(),
                TestSupport.shadow(home).getNextStartedActivity().getComponent().getClassName());
        TestSupport.logIn(home, "Bob", UserObject.GENDER_MALE);
        // The posts tab is opened again after login so that "+" reaches the editor.
        TestSupport.openTab(home, HomeActivity.HOME_TAB.POST);

        PostPublishActivity editor = openEditor(home);
        // An empty draft is refused before the picture is checked. Text is then added to reach the
        // picture check.
        TestSupport.shadow(editor).clickMenuItem(R.id.action_item0);
        assertEquals("Please write something", TestSupport.lastToast());

        editor.messageEditText.setText("No picture yet");
        TestSupport.shadow(editor).clickMenuItem(R.id.action_item0);
        assertEquals("Please add a picture", TestSupport.lastToast());

        // Cancelling the crop leaves the draft without a picture.
        PostImageCrop crop = pickPicture(editor);
        crop.findViewById(R.id.cropCancel).performClick();
        // Passes the cancelled crop's result to the editor, which must leave the draft's picture
        // unset.
        TestSupport.answer(editor, TestSupport.shadow(crop).getResultCode(), TestSupport.shadow(crop).getResultIntent());
        TestSupport.shadow(editor).clickMenuItem(R.id.action_item0);
        assertEquals("Please add a picture", TestSupport.lastToast());
        assertFalse(editor.isFinishing());
        // No post reached the stub server, because every publish attempt in this test was refused.
        assertTrue(StubServer.posts().isEmpty());

        // Leaving without publishing keeps the text for the next editor.
        editor.onBackPressed();
        // The back press is followed by an explicit pause through instrumentation, so the editor
        // goes through onPause before a new editor is opened and checked for the same text.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(editor);
        assertEquals("No picture yet", openEditor(home).messageEditText.getText().toString());
    }
}
