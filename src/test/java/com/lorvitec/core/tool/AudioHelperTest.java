/*
 * Runs AudioHelper through one recording, then plays two clips using Robolectric's shadow
 * MediaPlayer. A media info provider gives every clip a duration of 4000 ms, and a create listener
 * collects each player's shadow. This lets the test see that starting the second clip ends the
 * first player and that a clip played to its end is released.
 */
package com.lorvitec.core.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorvitec.core.Helper;
import com.lorvitec.paymovie.HomeActivity;
import com.lorvitec.paymovie.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioHelperTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.freshDevice();
    }

    /** A recording gives a new "<uuid>.m4a" with a level of 1-5; playing a clip stops the one playing, and a finished clip is let go. */
    @Test
    public void recordsAnM4aClipAndPlaysOneClipAtATime() {
        HomeActivity home = TestSupport.startApp();
        AudioHelper audio = new AudioHelper(home);
        assertTrue(audio.startRecording());
        assertTrue(audio.isRecording());
        int level = audio.getAmplitude();
        // The amplitude is expected on a 1-to-5 level scale, not as a raw recorder value.
        assertTrue(level >= 1 && level <= 5);
        String name = audio.stopRecording();
        assertFalse(audio.isRecording());
        // Thirty-six hex digits and dashes is the length of a UUID string, followed by the .m4a
        // extension.
        assertTrue(name, name.matches("[0-9a-f-]{36}\\.m4a"));

        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Every source reports 4000 ms, and getAudioDuration is expected in whole seconds, so it
        // returns 4.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        // The file content does not matter here, because the provider above supplies the media
        // info. The files only need to exist at these paths.
        String first = TestSupport.write(new File(Helper.getExternalMediaFolderPath() + "first.m4a"), new byte[64]).getPath();
        String second = TestSupport.write(new File(Helper.getExternalMediaFolderPath() + "second.m4a"), new byte[64]).getPath();

        audio.playAudio(first);
        assertEquals(first, audio.getPlayingAudioFilePath());
        assertEquals(4, audio.getAudioDuration());
        audio.playAudio(second);
        assertEquals(second, audio.getPlayingAudioFilePath());
        assertEquals(2, players.size());
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(1).getState());

        // Idling 4100 ms runs past the 4000 ms clip, so the completion path must have cleared the
        // playing state and released the second player.
        TestSupport.idle(4100);
        assertFalse(audio.isPlayingAudio());
        assertEquals(ShadowMediaPlayer.State.END, players.get(1).getState());
    }
}
