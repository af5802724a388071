/*
 * Checks three static queries of Helper under Robolectric. The first is the network type reported
 * when wifi is the only connected network. The second is whether video calls are available once a
 * back and a front camera are registered. The third is the duration of an audio file the player
 * cannot read. Each test sets the device state through Robolectric shadows before calling Helper,
 * so the results depend only on that shadowed state.
 */
package com.lorvitec.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HelperTest {

    /** A wifi-only tablet with a back and a front camera is on wifi and can make video calls. */
    @Test
    public void aWifiOnlyTabletWithTwoCamerasIsOnWifiAndCanVideoCall() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowConnectivityManager connectivity = Shadow.extract(context.getSystemService(Context.CONNECTIVITY_SERVICE));
        // Setting the mobile entry to null leaves wifi as the only network the shadow connectivity
        // manager reports, so the expected value 2 comes from the wifi case alone.
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(2, Helper.getNetworkConn(context));

        // Registering one CameraInfo for each facing direction gives the shadowed device two
        // cameras, back and front, and isVideoCallAvailable must report true with that setup.
        for (int facing : new int[]{Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT}) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            ShadowCamera.addCameraInfo(facing, info);
        }
        assertTrue(Helper.isVideoCallAvailable());
    }

    /** A clip the player cannot read has no duration, and its player is let go. */
    @Test
    public void anUnreadableClipHasNoDurationAndItsPlayerIsReleased() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // The create listener collects the shadow of every MediaPlayer created from here on, so
        // the test can inspect the player getAudioDuration built internally.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // An empty temp file cannot be read as media, so the expected duration is 0. The first
        // player must still reach END, which means it was released even though it failed.
        File clip = File.createTempFile("clip", ".m4a");
        assertEquals(0, Helper.getAudioDuration(clip.getPath()));
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    }
}
