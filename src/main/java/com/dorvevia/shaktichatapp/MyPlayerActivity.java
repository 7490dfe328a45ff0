/*
 * Plays a video path from the launching intent in a VideoView with a MediaController. Playback
 * starts as soon as the player is prepared, pauses when the screen goes to the background and the
 * player is released when the activity is destroyed.
 */
package com.dorvevia.shaktichatapp;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

/**
 * Plays the video file named by the "url" extra, with the standard playback controls.
 */
public class MyPlayerActivity extends AppCompatActivity {

    VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_player);

        String url = getIntent().getStringExtra("url");
        if (url == null || url.isEmpty()) {
            Toast.makeText(this, "Unable to play video", Toast.LENGTH_SHORT).show();
            finish();
            // Returning here leaves videoView null, which is why onPause and onDestroy check it
            // before use.
            return;
        }

        videoView = (VideoView) findViewById(R.id.videoView);
        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Playback starts by itself once prepared; setVideoPath alone does not start it.
                videoView.start();
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Toast.makeText(MyPlayerActivity.this, "Unable to play video", Toast.LENGTH_SHORT).show();
                // Returning true marks the error handled, so VideoView shows no error dialog of
                // its own besides this toast.
                return true;
            }
        });
        videoView.setVideoPath(url);
        videoView.requestFocus();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (videoView != null && videoView.isPlaying()) {
            videoView.pause();
        }
    }

    @Override
    protected void onDestroy() {
        if (videoView != null) {
            // stopPlayback releases the MediaPlayer before super.onDestroy runs.
            videoView.stopPlayback();
        }
        super.onDestroy();
    }
}
