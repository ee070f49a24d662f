/*
 * Plays a bundled onboarding video on a SurfaceView, then saves that it was played and opens
 * WatchActivity. initialize sets the layout, builds the resource URI and a new MediaPlayer, and
 * registers the activity for surface callbacks, so playback starts only when surfaceCreated fires.
 * onPause stops and releases the player and sets it to null, and onResume then rebuilds everything
 * through initialize.
 */
package com.dortalor.spincasttv;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class OnboardingVideoActivity extends Activity implements SurfaceHolder.Callback {

    private OnboardingVideoActivity activity;
    private MediaPlayer mediaPlayer;
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    /**
     * Static, so every instance shares it and it keeps the last value initialize stored.
     */
    public static Uri videoUri = null;

    protected void initialize() {
        activity = this;
        setContentView(R.layout.onboarding_video_activity);
        try {
            videoUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.onboarding_video);
        } catch (Exception e) {
            Log.e("Error ====> ", e.toString());
        }
        getWindow().setFormat(PixelFormat.UNKNOWN);
        surfaceView = findViewById(R.id.surface);
        surfaceView.getHolder().setFormat(PixelFormat.OPAQUE);
        surfaceHolder = surfaceView.getHolder();
        // Without this callback surfaceCreated would never reach playVideo and nothing would play.
        surfaceHolder.addCallback(this);
        // A new player on each call, which onResume relies on after onPause has released the old
        // one.
        mediaPlayer = new MediaPlayer();
    }

    protected void playVideo(Uri videoUri) {
        try {
            // Reset returns the player to idle, the only state in which setDataSource is accepted.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(this, videoUri);
            mediaPlayer.setLooping(false);
            mediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // The played status is saved before WatchActivity starts, and finish keeps
                    // Back from returning here.
                    markVideoPlayed();
                    Intent watchActivity = new Intent(activity, WatchActivity.class);
                    startActivity(watchActivity);
                    //Close the current activity
                    finish();
                }
            });
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    try {
                        mp.start();
                    } catch (Exception e) {
                        Log.e("Error onPrepared ====> ", e.toString());
                    }
                }
            });

            // prepareAsync returns at once and onPrepared starts playback; any exception in this
            // block is only logged, and the video then never starts.
            mediaPlayer.prepareAsync();
            mediaPlayer.setDisplay(surfaceHolder);
        } catch (Exception e1) {
            Log.e("Error prepPlay ====> ", e1.toString());
        }
    }

    protected void markVideoPlayed() {
        // Each call opens a new helper and stores "Played" under the key onboardingVideoStatus.
        SpincastDatabaseHelper dbHelper = new SpincastDatabaseHelper(activity);
        dbHelper.upsertPayloadData("onboardingVideoStatus", "Played");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initialize();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mediaPlayer != null) {
            // Before playback starts the player may still be idle or preparing, where stop
            // throws; release alone frees it then.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The player is null only after onPause, so the first resume skips this. A later resume
        // re-creates the layout and player, and the video starts again from the beginning once the
        // new surface exists.
        if (mediaPlayer == null) {
            initialize();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Playback waits for this callback because the player needs a surface to draw on.
        playVideo(videoUri);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

}
