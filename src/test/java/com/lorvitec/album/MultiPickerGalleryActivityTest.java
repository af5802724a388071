/*
 * Runs the multi-picture picker under Robolectric against a media store served by Gallery, whose
 * rows are three 800×600 JPEGs that setUp writes to the pictures folder. The test starts the pick
 * from HomeActivity and launches the recorded intent by hand. It drives the grid and select
 * button, feeds the result back to a PhotoHelper, and checks the uploads on StubServer through the
 * helper's completion callback. It then reuses the same helper for a camera shot.
 */
package com.lorvitec.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;

import com.lorvitec.core.R;
import com.lorvitec.image.PhotoHelper;
import com.lorvitec.paymovie.HomeActivity;
import com.lorvitec.paymovie.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MultiPickerGalleryActivityTest {

    /**
     * Static because Robolectric instantiates Gallery from its class, so it cannot be handed data
     * through a constructor; setUp refills it.
     */
    static final List<String> DEVICE_IMAGES = new ArrayList<>();

    /** The device's media store with the pictures in DEVICE_IMAGES (no thumbnails made yet). */
    public static class Gallery extends TestSupport.MediaStoreOnDevice {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query gets all rows whatever its projection or selection: the file path in
            // DATA and IDs 1, 2 and 3 in list order.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID});
            for (int i = 0; i < DEVICE_IMAGES.size(); i++) {
                cursor.addRow(new Object[]{DEVICE_IMAGES.get(i), i + 1});
            }
            return cursor;
        }
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.freshDevice();
        // Cleared so each test sees exactly the three files written below.
        DEVICE_IMAGES.clear();
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        for (String name : new String[]{"one.jpg", "two.jpg", "three.jpg"}) {
            DEVICE_IMAGES.add(TestSupport.write(new File(dir, name), TestSupport.jpeg(800, 600)).getPath());
        }
        // Registered under MediaStore.AUTHORITY so the picker's media queries reach Gallery.
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
    }

    /**
     * The grid lists the device's pictures; taps tick and untick them; "select" with none
     * ticked stays open, otherwise returns the ticked paths, each of which PhotoHelper saves,
     * uploads and reports. A camera shot afterwards on the same helper is handled as a single one.
     */
    @Test
    public void tickedPicturesAreReturnedAndEachIsUploaded() {
        HomeActivity home = TestSupport.startApp();
        PhotoHelper helper = new PhotoHelper(home);
        List<String> names = new ArrayList<>();
        // Collects uploaded file names in callback order.
        helper.setUploadCompleteCallback(names::add);

        PhotoHelper.startPickImageIntent(home, true);
        // Robolectric records started activities without launching them, so the picker is launched
        // from the recorded intent.
        ShadowActivity.IntentForResult started = TestSupport.shadow(home).getNextStartedActivityForResult();
        MultiPickerGalleryActivity picker = TestSupport.launch(MultiPickerGalleryActivity.class, started.intent);
        GridView grid = (GridView) picker.findViewById(R.id.PhoneImageGrid);
        TestSupport.idle(100);
        // One grid cell per Gallery row.
        assertEquals(3, grid.getAdapter().getCount());

        picker.findViewById(R.id.selectBtn).performClick();
        assertEquals("Please select at least one image", ShadowToast.getTextOfLatestToast());
        assertFalse(picker.isFinishing());

        // Taps 0, 1, 2 and then 1 again, so position 1 ends unticked and 0 and 2 stay ticked; the
        // item ID passed equals the position.
        for (int position : new int[]{0, 1, 2, 1}) {
            grid.performItemClick(grid.getChildAt(position), position, position);
        }
        assertEquals(View.VISIBLE, ((AlbumGridRow) grid.getChildAt(0)).selectImageView.getVisibility());
        assertEquals(View.GONE, ((AlbumGridRow) grid.getChildAt(1)).selectImageView.getVisibility());
        picker.findViewById(R.id.selectBtn).performClick();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, TestSupport.shadow(picker).getResultCode());
        Intent result = TestSupport.shadow(picker).getResultIntent();
        // The paths keep grid order, so the first and third files come back.
        assertEquals(Arrays.asList(DEVICE_IMAGES.get(0), DEVICE_IMAGES.get(2)), result.getStringArrayListExtra("selectImages"));

        // Fed back with the picker's own request code so the helper treats it as a pick result.
        helper.handleOnPhotoPickerResult(started.requestCode, result);
        // Two callbacks, one per ticked picture.
        TestSupport.waitUntil(() -> names.size() == 2);
        for (String name : names) {
            // Both the picture and its THUMBNAIL_ copy must have reached the stub server.
            assertTrue(StubServer.file(name) != null && StubServer.file("THUMBNAIL_" + name) != null);
        }

        // The same screen then takes a photo.
        PhotoHelper.startTakePictureIntent(home);
        ShadowActivity.IntentForResult camera = TestSupport.shadow(home).getNextStartedActivityForResult();
        // The camera's target path comes from EXTRA_OUTPUT, and the test writes a JPEG there.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        TestSupport.write(new File(output.getPath()), TestSupport.jpeg(800, 600));
        // The result intent is null because the picture is already at the output path.
        helper.handleOnPhotoPickerResult(camera.requestCode, null);
        // A third callback shows the camera shot was uploaded as one picture.
        TestSupport.waitUntil(() -> names.size() == 3);
        assertTrue(StubServer.file(names.get(2)) != null);
    }
}
