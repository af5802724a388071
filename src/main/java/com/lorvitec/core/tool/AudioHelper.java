/*
 * Records microphone audio to an AAC .m4a file in the external media folder and plays audio files
 * back, holding one MediaRecorder and one MediaPlayer at a time. startRecording mutes the music
 * stream until stopRecording, which unmutes it and returns the recorded file's name. playAudio
 * replaces any current player, and the player is released on completion or stop. That release is
 * what isPlayingAudio and the time getters test.
 */
package com.lorvitec.core.tool;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;

import com.lorvitec.core.Helper;

import java.io.FileInputStream;

public class AudioHelper {
    //Recording
    private MediaRecorder audioRecorder = null;
    private String audioFilePath = null;
    private String audioFileName = null;
    private boolean isRecording = false;
    private int recordStartTime = 0;

    //Playing
    private String playingAudioFilePath = null;
    private MediaPlayer audioPlayer = null;
    private int audioPlayingStartTime = 0;

    private AudioManager audioManager;

    public AudioHelper(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public boolean startRecording() {
        try {
            // Taken first so getRecordedTime can return the difference between two
            // getCurrentTimestamp values.
            recordStartTime = Helper.getCurrentTimestamp();

            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
            isRecording = true;
            audioRecorder = new MediaRecorder();

            audioFileName = Helper.getUUIDFileName("m4a");
            audioFilePath = Helper.getExternalMediaFolderPath() + audioFileName;

            // MediaRecorder needs this order: source, format, encoder, output file, prepare,
            // start. A failure anywhere unmutes and releases through stopRecording and returns
            // false.
            audioRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            audioRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            audioRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            audioRecorder.setAudioChannels(1);
            audioRecorder.setOutputFile(audioFilePath);

            audioRecorder.prepare();
            audioRecorder.start();
            return true;
        } catch (Exception ex) {
            Helper.logE("START RECORDING EXCEPTION: " + ex.toString());
            stopRecording();
            return false;
        }
    }

    public String stopRecording() {
        isRecording = false;
        try {
            if (audioRecorder != null) {
                audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
                
                audioRecorder.stop();
                audioRecorder.release();
                audioRecorder = null;
            }
        } catch (Exception ex) {
            Helper.logE("STOP RECORDING EXCEPTION: " + ex.toString());
            audioRecorder.release();
            audioRecorder = null;
            audioFileName = null;
            return null;
        }
        // Returns only the file name, not the full path; the field is cleared so a second call
        // returns null.
        String path = audioFileName;
        audioFileName = null;
        return path;
    }

    public int getRecordedTime() {
        int recordingTime = Helper.getCurrentTimestamp() - recordStartTime;
        return recordingTime;
    }

    public boolean isRecording() { return isRecording;    }

    public void playAudio(String filePath) {
        try {
            // Only one player exists at a time: any earlier one is stopped and released first.
            stopPlayingAudio();
            audioPlayer = new MediaPlayer();
            FileInputStream input = new FileInputStream(filePath);
            audioPlayer.setDataSource(input.getFD());
            input.close();

            // On completion the player is released, so isPlayingAudio turns false and
            // getPlayingAudioFilePath returns "".
            audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    stopPlayingAudio();
                }
            });

            playingAudioFilePath = filePath;
            audioPlayer.prepare();
            audioPlayer.start();
            audioPlayingStartTime = Helper.getCurrentTimestamp();
        } catch (Exception ex) {
            stopPlayingAudio();
            Helper.logE("AUDIO PLAYER EXCEPTION: " + ex.toString());
        }
    }

    public void stopPlayingAudio() {
        playingAudioFilePath = null;
        if (audioPlayer != null) {
            audioPlayer.stop();
            audioPlayer.release();
            audioPlayer = null;
        }
    }

    public boolean isPlayingAudio() { return (audioPlayer != null);    }

    public String getPlayingAudioFilePath() {
        return (audioPlayer != null ? playingAudioFilePath : "");
    }

    public int getAudioDuration() {
        // MediaPlayer reports milliseconds; this returns whole seconds, or 0 with no player.
        return (audioPlayer == null ? 0 : audioPlayer.getDuration() / 1000);
    }

    public int getRemainingTime() {
        int returnInt = 0;
        if (audioPlayer != null) {
            // Duration minus the time since playback started, floored at 0; a duration of 30 and a
            // timestamp difference of 12 give 18.
            returnInt = getAudioDuration() - (Helper.getCurrentTimestamp() - audioPlayingStartTime);
            returnInt = Math.max(returnInt, 0);
        }
        return returnInt;
    }

    public int getAmplitude() {
        try {
            // getMaxAmplitude gives the peak since its previous call; it is bucketed into levels 1
            // to 5 in steps of about 6553, so 10000 gives 2. Any exception, such as having no
            // active recorder, gives 1.
            int value = audioRecorder.getMaxAmplitude();
            if (value < 6553) { return 1; }
            else if (value < 13106) { return 2; }
            else if (value < 19659) { return 3; }
            else if (value < 26212) { return 4; }
            return 5;
        } catch (Exception ex) {
        }
        return 1;
    }
}
