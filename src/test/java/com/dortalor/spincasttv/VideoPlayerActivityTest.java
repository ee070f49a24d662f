package com.dortalor.spincasttv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;

import apphost.AndroidHost;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** J7: the player plays the stand-in's stitched playlist and reports love and watched percentages. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {
    private StandIn standIn;
    private SpincastDatabaseHelper db;
    private ActivityController<VideoPlayerActivity> controller;

    @Before
    public void setUp() throws Exception {
        standIn = new StandIn();
        db = new SpincastDatabaseHelper(RuntimeEnvironment.getApplication());
        db.upsertPayloadData("deviceRegistrationId", standIn.registerDevice());
        Robolectric.buildService(SpincastAPI.class).create();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class)
                .putExtra("video_title", "Mountain Rivers").putExtra("video_urls", "v101");
        controller = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    private Player player() {
        return ((PlayerView) controller.get().findViewById(R.id.videoView_player)).getPlayer();
    }

    private void playTo(long positionMs) {
        assertTrue(AndroidHost.runUntil(() -> player().getCurrentPosition() >= positionMs, 30000));
    }

    /** Waits for the stand-in to record the reports without running the main looper, so playback stands still. */
    private void awaitReports(int count) throws InterruptedException {
        for (int wait = 0; wait < 1000 && standIn.server.reports().size() < count; wait++) {
            Thread.sleep(10);
        }
        assertEquals(count, standIn.server.reports().size());
    }

    @Test
    public void loveReportsTheSponsorSpotPlayingWhichThenShowsAmongTheFavourites() throws Exception {
        playTo(1000);
        controller.get().findViewById(R.id.exo_love).performClick();
        awaitReports(1);
        assertEquals("favoritedvideo spot1 1", standIn.server.reports().get(0));

        controller.pause().stop();

        assertTrue(AndroidHost.runUntil(() -> db.getFavoriteVideoIds().contains("spot1") && db.getAdTimelineVideoIds().contains("spot1"), 10000));
    }

    @Test
    public void stitchedSegmentsGiveThePositionAndPercentagesAndPlaybackResumesToTheEnd() throws Exception {
        playTo(5500);
        controller.get().findViewById(R.id.exo_love).performClick();
        awaitReports(1);
        assertEquals("favoritedvideo v101 1", standIn.server.reports().get(0));

        controller.pause();
        awaitReports(3);
        assertEquals(Arrays.asList("videopercentage spot1 100", "videopercentage v101 25"), standIn.server.reports().subList(1, 3));
        long saved = Long.parseLong(controller.get().getIntent().getStringExtra("videoSavedPlaybackPosition"));
        assertTrue(saved >= 5500);

        controller.resume();
        assertTrue(AndroidHost.runUntil(() -> player().getPlaybackState() == Player.STATE_READY, 10000));
        assertTrue(player().getCurrentPosition() >= saved);
        assertTrue(AndroidHost.runUntil(() -> controller.get().isFinishing(), 30000));
    }
}
