/*
 * Checks FaceToast's two toasts. The completion toast shows the "finish" text with the happy face,
 * and the unstable-network toast shows its text with the sad face. The face is read back from the
 * resource id Robolectric's ShadowDrawable recorded for the image. The completion toast's lifetime
 * is measured by idling the main looper.
 */
package com.lorvitec.core.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;
import android.widget.Toast;

import com.lorvitec.core.R;
import com.lorvitec.paymovie.HomeActivity;
import com.lorvitec.paymovie.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDrawable;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FaceToastTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.freshDevice();
    }

    private static int face(Toast toast) {
        ImageView image = (ImageView) toast.getView().findViewById(R.id.toastImageView);
        // getCreatedFromResId returns the drawable resource id the image was loaded from, which is
        // compared with the R.drawable constants.
        return ((ShadowDrawable) Shadow.extract(image.getDrawable())).getCreatedFromResId();
    }

    /** The toast shows its text with the matching face and goes away after about 1.25 s. */
    @Test
    public void toastShowsTheTextWithItsFaceForAboutASecondAndAQuarter() {
        HomeActivity home = TestSupport.startApp();
        FaceToast.showCompleteToast(home);
        Toast toast = ShadowToast.getLatestToast();
        assertEquals(home.getString(R.string.finish), TestSupport.lastToast());
        assertEquals(R.drawable.face_happy, face(toast));
        ShadowToast shadow = Shadow.extract(toast);
        // Idling 1200 ms and then 100 ms more brackets the cancel time: the toast is not cancelled
        // at 1.2 s but is by 1.3 s.
        TestSupport.idle(1200);
        assertFalse(shadow.isCancelled());
        TestSupport.idle(100);
        assertTrue(shadow.isCancelled());

        FaceToast.showNetworkUnstableToast(home);
        assertEquals(home.getString(R.string.network_not_stable), TestSupport.lastToast());
        assertEquals(R.drawable.face_sad, face(ShadowToast.getLatestToast()));
    }
}
