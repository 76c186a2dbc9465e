package com.quavevel.ctfclub.android.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;

/**
 * Records a voice message from the microphone into a file in the app's cache, plays it back, and
 * gives the file to send.
 */
public class AudioRecorder {
    private File file;
    private MediaRecorder recorder;

    public AudioRecorder(Context context, String name) {
        // The same name gives the same file, so a new recording overwrites the previous one.
        file = new File(context.getCacheDir(), name + ".m4a");
    }

    public void start() throws IOException {
        // A new recorder is made on each start and released in stop, so each stop needs its own
        // start.
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        // MediaRecorder requires this order: source, format, encoder and file, then prepare, then
        // start.
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setOutputFile(file.getAbsolutePath());
        recorder.prepare();
        recorder.start();
    }

    /**
     * Stops and releases the recorder. A recording that never started or holds no data (a very short
     * press) is reported as an IOException.
     */
    public void stop() throws IOException {
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            throw new IOException(e);
        } finally {
            // Released even when stop fails; the recorder is never reused.
            recorder.release();
        }
    }

    public void play() {
        MediaPlayer player = new MediaPlayer();
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Released once playback ends; when preparing fails, it is released in the catch.
                mp.release();
            }
        });
        try {
            player.setDataSource(file.getAbsolutePath());
            player.prepare();
            player.start();
        } catch (IOException e) {
            e.printStackTrace();
            player.release();
        }
    }

    public File getFile() {
        return file;
    }
}
