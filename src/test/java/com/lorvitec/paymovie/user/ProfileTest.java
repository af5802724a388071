/*
 * Drives the logged-in user's own profile screens under Robolectric against the stub server, then
 * checks both what the views show and what the server stored. Each test gets a reset device from
 * setUp, calls start() to launch the app and log in a woman, and keeps the activity and her server
 * id in the two fields. Tests seed data straight into the server's model, open the profile tab so
 * it refreshes, and wait on visible texts or server state before asserting. The static helpers
 * profileTab, showTab, find and started are shared with ReportTest and UserDetailTest.
 */
package com.lorvitec.paymovie.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.lorvitec.core.Helper;
import com.lorvitec.core.activity.EditTextActivity;
import com.lorvitec.core.activity.MultiPhotoViewerActivity;
import com.lorvitec.core.view.LoadingImageView;
import com.lorvitec.core.view.SquareImageView;
import com.lorvitec.paymovie.HomeActivity;
import com.lorvitec.paymovie.R;
import com.lorvitec.paymovie.ReportActivity;
import com.lorvitec.paymovie.TestSupport;
import com.lorvitec.paymovie.album.AlbumCollectionActivity;
import com.lorvitec.paymovie.register.ChangePasswordActivity;
import com.lorvitec.paymovie.reviews.ReviewsDetailActivity;
import com.lorvitec.paymovie.reviews.ReviewsRow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import stubserver.Model;
import stubserver.StubServer;

/** The own profile tab, its editor, the settings screen and the movie intro. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * Set by start(); stays null in a test that has not called it.
     */
    HomeActivity home;
    /**
     * Server id of the logged-in user, used to read and seed StubServer.user(me).
     */
    int me;

    @Before
    public void setUp() throws Exception {
        // start() is not called here, so each test chooses what to seed or set before and after
        // the app launches.
        TestSupport.freshDevice();
    }

    /**
     * Launches the home screen and logs in "Mia" as a woman, filling both fields.
     */
    private void start() {
        home = TestSupport.startApp();
        me = TestSupport.logIn(home, "Mia", UserObject.GENDER_FEMALE);
    }

    /** Opens the ADMIN tab; the profile refreshes from the server as it is shown. */
    static UserTabFragment profileTab(HomeActivity home) {
        // The tab must be opened before the lookup, because the fragment is found by its container
        // id and is only then a UserTabFragment; the cast fails for any other fragment type.
        TestSupport.openTab(home, HomeActivity.HOME_TAB.ADMIN);
        return (UserTabFragment) home.getFragmentManager().findFragmentById(R.id.adminFragment);
    }

    /** Taps a tab of the profile board. */
    static void showTab(UserBoardView board, UserBoardView.INFO_LAYOUT tab) {
        // The tab bar's children follow the order of INFO_LAYOUT, so ordinal() picks the matching
        // child view. The idle afterwards lets the list rebuild before callers search it.
        board.tabBar.getChildAt(tab.ordinal()).performClick();
        TestSupport.idle(100);
    }

    /** The views of the given type in the tree under root, in layout order. */
    static <T extends View> List<T> find(View root, Class<T> type) {
        // Walks the tree depth-first, parent before children, so results keep layout order.
        List<T> found = new ArrayList<>();
        // Both checks require VISIBLE, so a hidden view is left out together with its whole
        // subtree. For example, a GONE ViewGroup holding two tiles adds neither tile.
        if (type.isInstance(root) && root.getVisibility() == View.VISIBLE) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup && root.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    /** The activity started last (anywhere in the app), which must be of the given class. */
    static Intent started(Class<?> type) {
        // Reads the application-wide queue of started activities, so an intent started by any
        // activity or fragment is seen. getNextStartedActivity removes it, so two calls in a row
        // check two different starts.
        ShadowApplication app = Shadow.extract(RuntimeEnvironment.getApplication());
        Intent intent = app.getNextStartedActivity();
        assertNotNull("nothing started", intent);
        // Compares by class name, because the component holds only the name.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Taps a row of the profile editor that opens the text editor, types the text and finishes it. */
    private static void editText(UserEditActivity edit, int rowID, String text) {
        // The row click makes the editor start an activity for result. The request is peeked, not
        // consumed, and its intent is launched as a real EditTextActivity.
        edit.findViewById(rowID).performClick();
        ShadowActivity.IntentForResult request = TestSupport.shadow(edit).peekNextStartedActivityForResult();
        EditTextActivity editor = TestSupport.launch(EditTextActivity.class, request.intent);
        ((EditText) editor.findViewById(R.id.editText)).setText(text);
        // action_item0 is the editor's done item; its result code and intent are then handed back
        // to edit through TestSupport.answer.
        TestSupport.shadow(editor).clickMenuItem(R.id.action_item0);
        TestSupport.answer(edit, TestSupport.shadow(editor).getResultCode(), TestSupport.shadow(editor).getResultIntent());
    }

    @Test
    public void profileTabShowsTheBoardAndItsFourTabs() {
        start();
        // Seeding happens after login but before the tab is opened, so the refresh the tab does on
        // showing picks these values up. Enum fields are stored as ordinals.
        Model.User mine = StubServer.user(me);
        mine.birthday = "1995-05-05";
        mine.aboutMe = "I like films";
        mine.residence = "Taipei";
        mine.relationship = UserObject.RELATIONSHIP.SINGLE.ordinal();
        mine.salary = UserObject.SALARY.MEDIUM.ordinal();
        mine.smoke = UserObject.SMOKE.NO.ordinal();
        // A JSON object whose Q1 to Q3 answers show up as the texts "Amelie", "Dune" and "A
        // friend".
        mine.movieIntroString = "{\"Q1\":\"Amelie\",\"Q2\":\"Dune\",\"Q3\":\"A friend\"}";
        mine.carPhotos.add("a.jpg");
        StubServer.addPost(me, "hello", "p.jpg");
        JsonObject review = new JsonObject();
        review.addProperty("userID", me);
        review.addProperty("title", "Great film");
        review.addProperty("content", "Loved it");
        // Published through the server action rather than the app, so the server assigns the
        // reviewsID that is checked at the end.
        StubServer.call("publishReviewsAction", review);

        UserTabFragment tab = profileTab(home);
        // "Amelie" only exists in the seeded server data, so seeing it means the refresh has
        // arrived.
        TestSupport.waitUntil(() -> TestSupport.visibleTexts(tab.getView()).contains("Amelie"));
        List<String> texts = TestSupport.visibleTexts(tab.getView());
        // Counts years only, so the expected age is the current year minus 1995 whether or not the
        // birthday has passed this year.
        int age = Calendar.getInstance().get(Calendar.YEAR) - 1995;
        // "0 visits" and "0 points" are the new account's counts; not_set stands for a field left
        // unseeded.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Mia", "Female | " + age + " years old | 0 visits",
                "0 points", "Amelie", "Dune", "A friend", "I like films", "Taipei", home.getString(R.string.not_set),
                "Single", "Medium", "Non-smoker")));
        assertEquals(View.VISIBLE, tab.userBoardView.btnEdit.getVisibility());
        // On the own board the edit button shows and the Facebook button is hidden.
        assertEquals(View.GONE, tab.userBoardView.btnFacebook.getVisibility());

        // PHOTO: album tiles; a tile opens the viewer at it (the tab also opens the album screen)
        showTab(tab.userBoardView, UserBoardView.INFO_LAYOUT.PHOTO);
        // Tapping PHOTO itself starts the album screen, and started() consumes that intent here,
        // so the later viewer check is not confused by it.
        assertEquals(Arrays.asList("a.jpg"), started(AlbumCollectionActivity.class).getStringArrayListExtra("EXTRA_PICTURE_LIST"));
        List<SquareImageView> tiles = find(tab.listView, SquareImageView.class);
        assertEquals(1, tiles.size());
        // Each tile's tag is the S3 URL built from the stored file name, which identifies the
        // picture shown.
        assertEquals(LoadingImageView.getS3FileUrl("a.jpg"), tiles.get(0).getTag());
        tiles.get(0).performClick();
        Intent viewer = started(MultiPhotoViewerActivity.class);
        assertEquals(Arrays.asList("a.jpg"), Arrays.asList(viewer.getStringArrayExtra("IMAGE_FILE_PATH_ARRAY")));
        // -1 is the default, so a missing position extra fails instead of passing as 0.
        assertEquals(0, viewer.getIntExtra("INITIAL_IMAGE_POSITION", -1));

        // POST: post pictures; a tile opens the diary at it
        showTab(tab.userBoardView, UserBoardView.INFO_LAYOUT.POST);
        tiles = find(tab.listView, SquareImageView.class);
        assertEquals(1, tiles.size());
        assertEquals(LoadingImageView.getS3FileUrl("p.jpg"), tiles.get(0).getTag());
        tiles.get(0).performClick();
        Intent diary = started(UserDiaryActivity.class);
        assertEquals(me, diary.getIntExtra("userID", 0));
        // The only post is at index 0 of the diary.
        assertEquals(0, diary.getIntExtra("index", -1));

        // REVIEWS: review rows; a row opens the review
        showTab(tab.userBoardView, UserBoardView.INFO_LAYOUT.REVIEWS);
        List<ReviewsRow> rows = find(tab.listView, ReviewsRow.class);
        assertEquals(1, rows.size());
        assertTrue(TestSupport.visibleTexts(rows.get(0)).contains("Great film"));
        rows.get(0).performClick();
        // The single seeded review is the one the row should open.
        assertEquals(StubServer.reviews().get(0).reviewsID, started(ReviewsDetailActivity.class).getIntExtra("reviewsID", 0));
    }

    @Test
    public void postTileOpensTheDiaryScrolledToThatPost() {
        start();
        // Adds posts p1 to p3, giving three tiles on the POST tab.
        for (int i = 1; i <= 3; i++) {
            StubServer.addPost(me, "post " + i, "p" + i + ".jpg");
        }
        UserTabFragment tab = profileTab(home);
        showTab(tab.userBoardView, UserBoardView.INFO_LAYOUT.POST);
        // Tiles load asynchronously, so the test waits for all three before picking one.
        TestSupport.waitUntil(() -> find(tab.listView, SquareImageView.class).size() == 3);
        // The second tile (index 1) is used so that the scroll position it requests is not the
        // default 0.
        SquareImageView second = find(tab.listView, SquareImageView.class).get(1);
        String picture = second.getTag().toString();
        second.performClick();

        // Launches the diary with the exact intent the tile started.
        UserDiaryActivity diary = TestSupport.launch(UserDiaryActivity.class, started(UserDiaryActivity.class));
        // The diary should load all three posts and scroll so that index 1 is the first visible
        // row.
        TestSupport.waitUntil(() -> diary.posts.size() == 3 && diary.listView.getFirstVisiblePosition() == 1);
        assertEquals(picture, LoadingImageView.getS3FileUrl(diary.posts.get(1).picture));
        // The first visible child is the row for posts.get(1), which shows that the scroll landed
        // on the tapped post.
        assertTrue(TestSupport.visibleTexts(diary.listView.getChildAt(0)).contains(diary.posts.get(1).content));

        // Back from the comments, the refetched diary stays where the user scrolled.
        diary.listView.setSelection(0);
        TestSupport.idle(50);
        // Keeps the list object itself; the refetch is detected by identity (!=) because a refetch
        // yields a new list even if its contents are equal.
        Object shown = diary.posts;
        // Returning to the diary triggers the refetch; afterwards the manual scroll to 0 must
        // survive it rather than jump back to the tapped post.
        TestSupport.comeBackTo(diary);
        TestSupport.waitUntil(() -> diary.posts != shown);
        TestSupport.idle(50);
        assertEquals(0, diary.listView.getFirstVisiblePosition());
    }

    @Test
    public void editedProfileReachesTheServerAndSurvivesARestart() throws Exception {
        start();
        UserTabFragment profile = profileTab(home);
        // Lets the tab's refresh finish so the edit button opens with the profile loaded.
        TestSupport.settle();
        profile.userBoardView.btnEdit.performClick();
        UserEditActivity edit = (UserEditActivity) TestSupport.follow(home);
        // The editor's title is the user_base_intro string.
        assertEquals(home.getString(R.string.user_base_intro), edit.getSupportActionBar().getTitle().toString());

        edit.findViewById(R.id.editHeightLayout).performClick();
        // TestSupport.pick chooses the named item from the picker the row opened.
        TestSupport.pick("170 cm");
        edit.findViewById(R.id.editRelationshipLayout).performClick();
        TestSupport.pick("Single");
        edit.findViewById(R.id.editSalaryLayout).performClick();
        TestSupport.pick("High");
        edit.findViewById(R.id.editSmokeLayout).performClick();
        TestSupport.pick("Non-smoker");
        editText(edit, R.id.editAboutMeLayout, "Film buff");
        editText(edit, R.id.editCountyLayout, "Tainan");
        editText(edit, R.id.editJobLayout, "Editor");
        // All seven edited values must be on the edit screen before anything is checked on the
        // server.
        List<String> shown = Arrays.asList("170 cm", "Film buff", "Single", "High", "Non-smoker", "Tainan", "Editor");
        assertTrue(TestSupport.visibleTexts(edit.getWindow().getDecorView()).containsAll(shown));

        // avatar from the camera: it writes the picture where asked and returns no data
        edit.ivAvatar.performClick();
        TestSupport.pick(home.getString(R.string.photo_take_shot));
        // The camera intent carries the file Uri to write through EXTRA_OUTPUT, so the picture is
        // written there and the result comes back with null data.
        Uri output = TestSupport.shadow(edit).peekNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        TestSupport.writeImage(new java.io.File(output.getPath()));
        TestSupport.answer(edit, Activity.RESULT_OK, null);
        // The upload is asynchronous, so the test waits until the server's avatar field is filled.
        TestSupport.waitUntil(() -> !StubServer.user(me).avatar.isEmpty());
        String avatar = StubServer.user(me).avatar;
        assertNotNull(StubServer.file(avatar));
        // An avatar upload stores both the file and a copy named with the THUMBNAIL_ prefix.
        assertNotNull(StubServer.file("THUMBNAIL_" + avatar));
        assertEquals(LoadingImageView.getS3FileUrl(avatar), edit.ivAvatar.getTag());

        // cover from the document picker
        edit.featuredImage.performClick();
        Intent picked = new Intent().setData(Uri.fromFile(TestSupport.imageFile("cover.jpg")));
        // answer returns the pending request, whose action shows the cover came through the
        // document picker.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, TestSupport.answer(edit, Activity.RESULT_OK, picked).intent.getAction());
        TestSupport.waitUntil(() -> !StubServer.user(me).coverPhoto.isEmpty());
        String cover = StubServer.user(me).coverPhoto;
        assertNotNull(StubServer.file(cover));
        assertEquals(LoadingImageView.getS3FileUrl(cover), edit.featuredImage.getTag());

        // Waits for career, one of the last edited values to be saved, before reading the rest of
        // the stored fields.
        TestSupport.waitUntil(() -> StubServer.user(me).career.equals("Editor"));
        Model.User mine = StubServer.user(me);
        assertEquals(avatar, mine.avatar);
        assertEquals(170, mine.height);
        assertEquals(UserObject.RELATIONSHIP.SINGLE.ordinal(), mine.relationship);
        assertEquals(UserObject.SALARY.HIGH.ordinal(), mine.salary);
        assertEquals(UserObject.SMOKE.NO.ordinal(), mine.smoke);
        assertEquals("Film buff", mine.aboutMe);
        assertEquals("Tainan", mine.residence);

        // Ending the process and starting again means the values can only come from the server or
        // what the app persisted.
        TestSupport.endProcess();
        home = TestSupport.startApp();
        UserTabFragment tab = profileTab(home);
        // Waits for both the about-me text and the avatar tag, since they may arrive separately.
        TestSupport.waitUntil(() -> TestSupport.visibleTexts(tab.getView()).contains("Film buff")
                && LoadingImageView.getS3FileUrl(avatar).equals(tab.userBoardView.pictureImageView.getTag()));
        tab.userBoardView.btnEdit.performClick();
        UserEditActivity again = (UserEditActivity) TestSupport.follow(home);
        assertTrue(TestSupport.visibleTexts(again.getWindow().getDecorView()).containsAll(shown));
    }

    @Test
    public void facebookIsLinkedAndOthersMayOpenThePage() throws Exception {
        start();
        UserTabFragment profile = profileTab(home);
        TestSupport.settle();
        profile.userBoardView.btnEdit.performClick();
        UserEditActivity edit = (UserEditActivity) TestSupport.follow(home);
        // Before linking, only the log-in row shows and the binding row is hidden.
        assertEquals(View.VISIBLE, edit.fbLogging.getVisibility());
        assertEquals(View.GONE, edit.fbBinding.getVisibility());

        edit.fbLogging.performClick();
        // Linking writes the account's id into the server user, and then the name and email fields
        // are taken from that account.
        TestSupport.waitUntil(() -> com.facebook.internal.StandInAccount.ID.equals(StubServer.user(me).facebookID));
        Model.User mine = StubServer.user(me);
        assertEquals("Tester R.", mine.screenName);
        assertEquals("Tester", mine.lastName);
        assertEquals("robin.tester@example.com", mine.email);
        TestSupport.waitUntil(() -> edit.fbBinding.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, edit.fbLogging.getVisibility());
        // Linking alone leaves the page closed to others (0).
        assertEquals(0, mine.canOpenFacebookPage);

        edit.fbBinding.performClick();
        // The binding row switches the flag to 1, and the switch icon is then drawn from
        // switch_on.
        TestSupport.waitUntil(() -> StubServer.user(me).canOpenFacebookPage == 1);
        org.robolectric.shadows.ShadowDrawable icon = Shadow.extract(edit.fbSwitch.getDrawable());
        assertEquals(R.drawable.switch_on, icon.getCreatedFromResId());
    }

    @Test
    public void settingsLeadToPasswordSocialListsReportAndLogOut() {
        start();
        // The tab is opened first so that menu item action_item0 belongs to the profile tab and
        // opens settings.
        profileTab(home);
        TestSupport.shadow(home).clickMenuItem(R.id.action_item0);
        SettingsActivity settings = (SettingsActivity) TestSupport.follow(home);
        assertEquals(home.getString(R.string.settingsVC_title), settings.getSupportActionBar().getTitle().toString());

        settings.findViewById(R.id.settingsChangePasswordTextView).performClick();
        started(ChangePasswordActivity.class);
        ViewGroup social = (ViewGroup) settings.findViewById(R.id.settingsSocialLayout);
        // The five social rows appear in this order, so child 2 is "My interests".
        assertEquals(Arrays.asList("Visitors", "Mutual interest", "My interests", "Interested in me", "Blocked users"),
                TestSupport.visibleTexts(social));
        social.getChildAt(2).performClick();
        // The mode travels as an ordinal; -1 as the default makes a missing extra fail.
        assertEquals(UserDataManager.SOCIAL_MODE.MY_INTEREST.ordinal(), started(UserSocialActivity.class).getIntExtra("INTEREST_MODE", -1));
        settings.findViewById(R.id.settingsReportTextView).performClick();
        assertEquals(ReportActivity.REPORT_TYPE.SUGGESTION_OR_BUG.ordinal(), started(ReportActivity.class).getIntExtra("type", -1));

        // Logging out finishes settings, ends the login and clears the cached screen name to
        // empty.
        settings.findViewById(R.id.settingsLogoutTextView).performClick();
        assertTrue(settings.isFinishing());
        assertFalse(SelfUser.get().isLoginCompleted());
        assertEquals("", SelfUser.get().screenName);
    }

    @Test
    public void movieIntroAnswersAreSavedAndShownOnTheInfoTab() {
        start();
        // a new account sets this (registration); the home screen then asks a woman for her movie taste
        Helper.setPreference("FIRST_LOGIN", true);
        // The preference is set after login, so bringing home back to the front is what makes the
        // home screen act on it.
        TestSupport.comeBackTo(home);
        Intent intro = null;
        // Drains every started intent and keeps the last one for MovieIntroActivity_, since other
        // activities may have been started before it.
        for (Intent next; (next = ((ShadowApplication) Shadow.extract(RuntimeEnvironment.getApplication())).getNextStartedActivity()) != null; ) {
            if (next.getComponent().getClassName().equals(MovieIntroActivity_.class.getName())) {
                intro = next;
            }
        }
        MovieIntroActivity movie = TestSupport.launch(MovieIntroActivity_.class, intro);
        movie.etA1.setText("Amelie");
        movie.etA2.setText("Dune");
        movie.etA3.setText("My sister");
        // Saving sends the answers and then finishes the screen; the test waits for the finish
        // before checking the server.
        movie.findViewById(R.id.movieIntroSaveButton).performClick();
        TestSupport.waitUntil(movie::isFinishing);
        assertTrue(StubServer.user(me).movieIntroString.contains("My sister"));

        UserTabFragment tab = profileTab(home);
        // Reopening the profile tab refreshes it, so the saved answers show on its info tab.
        TestSupport.waitUntil(() -> TestSupport.visibleTexts(tab.getView()).containsAll(Arrays.asList("Amelie", "Dune", "My sister")));
    }
}
