/*
 * Plays one video from the "video" intent extra in a VideoView with a standard media controller,
 * titled from the "title" extra. Playback is started when the URI is set, again when the player is
 * prepared, and again whenever the video size is reported, at which point the loading spinner is
 * hidden. Any menu item closes the activity.
 */
package com.quavevel.ctfclub.android.util;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.quavevel.ctfclub.R;
import com.quavevel.ctfclub.android.common.BaseActivity;

public class VideoPlayerActivity extends BaseActivity {

    private VideoView videoView;
    private ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);

        initToolbar();
        showBackButton();
        pageTitle = getIntent().getStringExtra("title");
        videoView = findViewById(R.id.video_view);
        progressBar = findViewById(R.id.progress_bar);

        MediaController controller = new MediaController(this);
        // The controller is anchored to the video view so it shows over it.
        controller.setAnchorView(videoView);
        videoView.setMediaController(controller);
        progressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        String video = getIntent().getStringExtra("video");
        if (video != null) {
            videoView.setVideoURI(Uri.parse(video));
            videoView.start();
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    mediaPlayer.start();
                    mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                        @Override
                        public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
                            // The spinner stays visible until the player reports a video size.
                            progressBar.setVisibility(View.GONE);
                            mediaPlayer.start();
                        }
                    });
                }
            });
        }
     }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        // Every menu item finishes the activity and is reported as handled.
        finish();
        return true;
    }

}
