/*
 * Sets up a full-screen window without the action bar, then plays the video from the extra in a
 * CustomVideoView with standard controls. Completion finishes the screen, and onPause pauses
 * playback.
 */
package com.selmetix.ui.other;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.MediaController;

import com.selmetix.ui.R;
import com.selmetix.widget.CustomVideoView;

/**
 * Plays the video whose address comes in the "uriString" extra full screen; it closes when the
 * video ends.
 */
public class PlayVideoFullScreenActivity extends BaseActivity {
    private CustomVideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        setContentView(R.layout.activity_play_video_full_screen);

        videoView = findViewById(R.id.fullVideoView);
        // MediaController gives the user play, pause and seek controls over the view.
        videoView.setMediaController(new MediaController(this));
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                finish();
            }
        });
        String uriString = getIntent().getStringExtra("uriString");
        // Without the extra nothing plays and completion never fires, so the screen stays open
        // until the user leaves.
        if (uriString != null) {
            videoView.setVideoURI(Uri.parse(uriString));
            videoView.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Nothing restarts playback on return, so the video stays paused until the user presses
        // play.
        videoView.pause();
    }
}
