/*
 * Drives the album screen under Robolectric for three cases: the user's own album, another user's
 * album, and a house album. In the own-album case it adds pictures from the gallery and the
 * camera, reorders one by dragging, deletes one in delete mode and opens the viewer, then checks
 * that the profile's PHOTO tab shows the same list. The home and me fields are set at the start of
 * each test, and helpers that read me depend on that. Results are checked against the stub
 * server's stored carPhotos list and against the grid's cells, whose first cell is the add cell
 * outside delete mode.
 */
package com.lorvitec.paymovie.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import com.lorvitec.album.AlbumGridRow;
import com.lorvitec.album.MultiPickerGalleryActivity;
import com.lorvitec.core.activity.MultiPhotoViewerActivity;
import com.lorvitec.core.view.LoadingImageView;
import com.lorvitec.core.view.SquareImageView;
import com.lorvitec.paymovie.HomeActivity;
import com.lorvitec.paymovie.R;
import com.lorvitec.paymovie.TestSupport;
import com.lorvitec.paymovie.album.AlbumCollectionActivity;

import org.askerov.dynamicgrid.DynamicGridView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

/** The album screen, opened from the profile's PHOTO tab. */
@RunWith(RobolectricTestRunner.class)
public class AlbumTest {

    HomeActivity home;
    int me;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshDevice();
    }

    private static DynamicGridView grid(AlbumCollectionActivity album) {
        // The grid is looked up again on each call rather than kept, so it always reflects the
        // activity's current view.
        return (DynamicGridView) album.findViewById(R.id.gridview);
    }

    /** The file names the grid shows, in order ("" for the add cell). */
    private static List<String> cells(AlbumCollectionActivity album) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid(album).getChildCount(); i++) {
            View cell = grid(album).getChildAt(i);
            // Only AlbumGridRow cells carry a picture URL tag; any other cell, or a row without a
            // tag, is recorded as "", which is how the add cell appears.
            Object url = cell instanceof AlbumGridRow ? ((AlbumGridRow) cell).pictureMyImageView.getTag() : null;
            // Removes the prefix that getS3FileUrl gives for an empty name, so a tag built from
            // "a.jpg" is recorded as "a.jpg".
            names.add(url == null ? "" : url.toString().replace(LoadingImageView.getS3FileUrl(""), ""));
        }
        return names;
    }

    private static void tapCell(AlbumCollectionActivity album, int position) {
        // The child view, its position and the id are all passed as the same position, which is
        // how the grid is driven directly without a real touch.
        grid(album).performItemClick(grid(album).getChildAt(position), position, position);
        TestSupport.idle(10);
    }

    private static void touch(View view, int action, View at) {
        // getLeft and getTop are relative to the parent, so the point is the target cell's center
        // in the grid's own coordinates, which is where the grid expects the event.
        float x = at.getLeft() + at.getWidth() / 2f;
        float y = at.getTop() + at.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        TestSupport.idle(10);
    }

    /** Adds a picture through the add cell and waits until the server has the new album. */
    private List<String> add(AlbumCollectionActivity album, String option, Intent result, int count) {
        tapCell(album, 0);
        TestSupport.pick(option);
        TestSupport.answer(album, Activity.RESULT_OK, result);
        TestSupport.waitUntil(() -> StubServer.user(me).carPhotos.size() == count);
        return StubServer.user(me).carPhotos;
    }

    @Test
    public void ownAlbumAddsReordersAndDeletesAndTheProfileFollows() {
        home = TestSupport.startApp();
        me = TestSupport.logIn(home, "Mia", UserObject.GENDER_FEMALE);
        StubServer.user(me).carPhotos.addAll(Arrays.asList("a.jpg", "b.jpg"));
        UserTabFragment tab = ProfileTest.profileTab(home);
        // Waits for the local user to pick up both server photos before opening the PHOTO tab, so
        // the album does not open empty.
        TestSupport.waitUntil(() -> SelfUser.get().carPhotos.size() == 2);
        ProfileTest.showTab(tab.userBoardView, UserBoardView.INFO_LAYOUT.PHOTO);
        AlbumCollectionActivity album = (AlbumCollectionActivity) TestSupport.follow(home);
        assertEquals(album.getString(R.string.albumVC_note_hold_to_reorder), ShadowToast.getTextOfLatestToast());
        // Outside delete mode the add cell comes first, followed by the photos in server order.
        assertEquals(Arrays.asList("", "a.jpg", "b.jpg"), cells(album));

        // the gallery returns the paths of the pictures ticked
        tapCell(album, 0);
        TestSupport.pick(album.getString(R.string.photo_select_from_lib));
        assertEquals(MultiPickerGalleryActivity.class.getName(),
                TestSupport.shadow(album).peekNextStartedActivityForResult().intent.getComponent().getClassName());
        ArrayList<String> ticked = new ArrayList<>(Arrays.asList(TestSupport.imageFile("beach.jpg").getPath(),
                TestSupport.imageFile("city.jpg").getPath()));
        // The gallery is answered with a selectImages list of two local file paths.
        TestSupport.answer(album, Activity.RESULT_OK, new Intent().putStringArrayListExtra("selectImages", ticked));
        TestSupport.waitUntil(() -> StubServer.user(me).carPhotos.size() == 4);
        TestSupport.idle(2500);
        // The two new names are taken from the head of the list, since new pictures are expected
        // at the front.
        List<String> picked = new ArrayList<>(StubServer.user(me).carPhotos.subList(0, 2));

        // then the camera writes to the file it is given and returns no data
        tapCell(album, 0);
        TestSupport.pick(album.getString(R.string.photo_take_shot));
        // The camera is handed an output URI, and the test writes an image to that path before
        // answering with no data.
        Uri output = TestSupport.shadow(album).peekNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        TestSupport.writeImage(new File(output.getPath()));
        TestSupport.answer(album, Activity.RESULT_OK, null);
        TestSupport.waitUntil(() -> StubServer.user(me).carPhotos.size() == 5);
        String shot = StubServer.user(me).carPhotos.get(0);
        TestSupport.idle(2500);
        // The shot goes in front of the gallery picks, and the two older photos move to the end.
        assertEquals(Arrays.asList("", shot, picked.get(0), picked.get(1), "a.jpg", "b.jpg"), cells(album));
        assertUploaded(shot, picked.get(0), picked.get(1));

        // b is held and dragged to the front
        grid(album).getOnItemLongClickListener().onItemLongClick(grid(album), grid(album).getChildAt(5), 5, 5);
        touch(grid(album), MotionEvent.ACTION_MOVE, grid(album).getChildAt(1));
        touch(grid(album), MotionEvent.ACTION_UP, grid(album).getChildAt(1));
        TestSupport.waitUntil(() -> StubServer.user(me).carPhotos.get(0).equals("b.jpg"));
        // The server list has no add cell, so b.jpg is expected at index 0 and a.jpg last.
        assertEquals(Arrays.asList("b.jpg", shot, picked.get(0), picked.get(1), "a.jpg"), StubServer.user(me).carPhotos);

        // delete mode: tap to select, then done
        TestSupport.shadow(album).clickMenuItem(R.id.action_item0);
        TestSupport.idle(10);
        // In delete mode the add cell is gone, so grid positions match list indices; position 2 is
        // picked.get(0).
        assertEquals(Arrays.asList("b.jpg", shot, picked.get(0), picked.get(1), "a.jpg"), cells(album));
        tapCell(album, 2);
        // The same menu item is pressed a second time to finish deleting, which removes the
        // selected picture on the server.
        TestSupport.shadow(album).clickMenuItem(R.id.action_item0);
        TestSupport.waitUntil(() -> StubServer.user(me).carPhotos.size() == 4);
        List<String> kept = Arrays.asList("b.jpg", shot, picked.get(1), "a.jpg");
        assertEquals(kept, StubServer.user(me).carPhotos);

        // a picture opens the viewer at it
        tapCell(album, 2);
        Intent viewer = ProfileTest.started(MultiPhotoViewerActivity.class);
        assertEquals(kept, Arrays.asList(viewer.getStringArrayExtra("IMAGE_FILE_PATH_ARRAY")));
        // The viewer's start index is the grid position minus one for the add cell: 2 − 1 = 1.
        assertEquals(1, viewer.getIntExtra("INITIAL_IMAGE_POSITION", -1));

        // back on the profile, the PHOTO tab shows the same album (its first row of three here)
        album.finish();
        TestSupport.comeBackTo(home);
        assertEquals(kept, SelfUser.get().carPhotos);
        List<String> tiles = new ArrayList<>();
        for (SquareImageView tile : ProfileTest.find(tab.listView, SquareImageView.class)) {
            tiles.add(tile.getTag().toString());
        }
        List<String> keptURLs = new ArrayList<>();
        for (String name : kept) {
            keptURLs.add(LoadingImageView.getS3FileUrl(name));
        }
        // Only the first three tiles are compared, since a single row of three is what the profile
        // is expected to show here.
        assertEquals(keptURLs.subList(0, 3), tiles.subList(0, 3));
    }

    private static void assertUploaded(String... names) {
        for (String name : names) {
            // Fails with the name of the first picture that is missing either its file or its
            // THUMBNAIL_ copy on the server.
            assertFalse(name, StubServer.file(name) == null || StubServer.file("THUMBNAIL_" + name) == null);
        }
    }

    @Test
    public void anotherUsersAlbumIsViewOnly() {
        int ben = StubServer.createUser("886911111111", "secret123", "Ben", UserObject.GENDER_MALE);
        // Ben needs a post, because Mia reaches his profile from it.
        StubServer.addPost(ben, "Ben's post", "ben.jpg");
        StubServer.user(ben).carPhotos.addAll(Arrays.asList("x.jpg", "y.jpg"));
        home = TestSupport.startApp();
        me = TestSupport.logIn(home, "Mia", UserObject.GENDER_FEMALE);
        UserDetailActivity detail = UserDetailTest.openProfileFromPost(home, "Ben");
        ProfileTest.showTab(detail.userBoardView, UserBoardView.INFO_LAYOUT.PHOTO);
        AlbumCollectionActivity album = (AlbumCollectionActivity) TestSupport.follow(detail);
        assertEquals(ben, album.getIntent().getIntExtra("EXTRA_USER_ID", 0));

        RoboMenu menu = new RoboMenu(album);
        album.onCreateOptionsMenu(menu);
        assertFalse("no delete", menu.findItem(R.id.action_item0).isVisible());

        // Long-pressing a picture in another user's album must not enter drag mode.
        grid(album).getOnItemLongClickListener().onItemLongClick(grid(album), grid(album).getChildAt(2), 2, 2);
        assertFalse("no drag", grid(album).isEditMode());

        // The last started activity and the latest dialog are recorded first, and after tapping
        // cell 0 they must be the same objects, which shows the tap opened neither a picker nor a
        // dialog.
        Intent last = TestSupport.shadow(album).peekNextStartedActivity();
        android.app.Dialog lastDialog = ShadowDialog.getLatestDialog();
        tapCell(album, 0);
        assertSame("no upload", last, TestSupport.shadow(album).peekNextStartedActivity());
        assertSame("no upload", lastDialog, ShadowDialog.getLatestDialog());
        tapCell(album, 2);
        Intent viewer = ProfileTest.started(MultiPhotoViewerActivity.class);
        assertEquals(Arrays.asList("x.jpg", "y.jpg"), Arrays.asList(viewer.getStringArrayExtra("IMAGE_FILE_PATH_ARRAY")));
        // As in the own album, position 2 maps to index 1.
        assertEquals(1, viewer.getIntExtra("INITIAL_IMAGE_POSITION", -1));
        assertEquals(Arrays.asList("x.jpg", "y.jpg"), StubServer.user(ben).carPhotos);
        assertEquals(0, StubServer.user(me).carPhotos.size());
    }

    @Test
    public void aHouseAlbumLeavesTheCarPhotos() {
        home = TestSupport.startApp();
        me = TestSupport.logIn(home, "Mia", UserObject.GENDER_FEMALE);
        AlbumCollectionActivity album = TestSupport.launch(AlbumCollectionActivity.class, new Intent()
                .putExtra("EXTRA_USER_ID", me).putExtra("type", AlbumCollectionActivity.TYPE_HOUSE)
                .putStringArrayListExtra("EXTRA_PICTURE_LIST", new ArrayList<>(Arrays.asList("h.jpg"))));
        // The delete menu item is pressed twice, entering and then leaving delete mode with
        // nothing selected, which must leave the user's carPhotos empty for a house album.
        TestSupport.shadow(album).clickMenuItem(R.id.action_item0);
        TestSupport.shadow(album).clickMenuItem(R.id.action_item0);
        assertEquals(0, SelfUser.get().carPhotos.size());
    }
}
