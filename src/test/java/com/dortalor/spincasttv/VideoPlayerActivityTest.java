/*
 * Tests VideoPlayerActivity playing v101 from a StandIn server. The love button reports a
 * favourite for whichever asset is playing, and pausing reports a watched percentage for each run
 * of consecutive entries of one asset. By default StandIn supplies the stitched playlist.
 * servePlaylists instead puts a local HttpServer in front that returns hand-built playlists and
 * forwards every other request to StandIn, so reports are still recorded. Reports are awaited
 * without running the main looper, so playback stands still while the test waits.
 */
package com.dortalor.spincasttv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;

import apphost.AndroidHost;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The player plays the stand-in's stitched playlist and reports love and watched percentages. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {
    private StandIn standIn;
    private String deviceId;
    private HttpServer playlistServer;
    private SpincastDatabaseHelper db;
    /**
     * Set by play(); the helpers below reach the activity and its player through it.
     */
    private ActivityController<VideoPlayerActivity> controller;

    @Before
    public void setUp() throws Exception {
        standIn = new StandIn();
        db = new SpincastDatabaseHelper(RuntimeEnvironment.getApplication());
        deviceId = standIn.registerDevice();
        db.upsertPayloadData("deviceRegistrationId", deviceId);
        Robolectric.buildService(SpincastAPI.class).create();
    }

    private void play() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class)
                .putExtra("video_title", "Mountain Rivers").putExtra("video_urls", "v101");
        controller = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
    }

    @After
    public void tearDown() {
        standIn.stop();
        // Only the tests that call servePlaylists start this server.
        if (playlistServer != null) {
            playlistServer.stop(0);
        }
    }

    /** A stitched playlist of the stand-in's 2 s segments, one entry per asset id given. */
    private String playlist(boolean ended, String... assetIds) {
        // An EVENT playlist without an end tag can still grow, so the player keeps reloading it;
        // playlist(true, ...) appends the end tag.
        StringBuilder m3u8 = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-PLAYLIST-TYPE:EVENT\n");
        for (int n = 0; n < assetIds.length; n++) {
            // Entry n lasts 2 s, from 2n to 2n+2 s, and its EXTINF title carries the asset id. Its
            // media is segment n of v101 on the StandIn server.
            m3u8.append("#EXTINF:2.000,").append(assetIds[n]).append('\n')
                    .append(standIn.server.baseUrl()).append("vodmaster/").append(deviceId).append("/v101/seg").append(n).append(".ts\n");
        }
        return m3u8.append(ended ? "#EXT-X-ENDLIST\n" : "").toString();
    }

    /** Serves the player these playlists in turn, the last one from then on, and hands every other request on to the stand-in. */
    private void servePlaylists(String... playlists) throws Exception {
        // Counts playlist requests: the first gets playlists[0], the second playlists[1], and
        // every later one the last playlist.
        AtomicInteger served = new AtomicInteger();
        playlistServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        playlistServer.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Other paths are posted on to StandIn with the leading slash removed and the original
            // request body.
            byte[] body = (path.endsWith("index.m3u8") ? playlists[Math.min(served.getAndIncrement(), playlists.length - 1)]
                    : standIn.post(path.substring(1), new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)))
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        playlistServer.start();
        // This must run before play() so that the player asks this server.
        SpincastAPI.apiBaseUrl = "http://127.0.0.1:" + playlistServer.getAddress().getPort() + "/";
    }

    /** The percentage the player reports at pause for a segment from startMs to endMs. */
    private long savedPercentage(long startMs, long endMs) {
        long saved = Long.parseLong(controller.get().getIntent().getStringExtra("videoSavedPlaybackPosition"));
        // For example, a saved position of 7000 ms in a segment from 6000 to 8000 ms gives 50.
        return (saved - startMs) * 100 / (endMs - startMs);
    }

    private Player player() {
        return ((PlayerView) controller.get().findViewById(R.id.videoView_player)).getPlayer();
    }

    private void playTo(long positionMs) {
        // Polls for up to 30 s while playback advances.
        assertTrue(AndroidHost.runUntil(() -> player().getCurrentPosition() >= positionMs, 30000));
    }

    /** Waits for the stand-in to record the reports without running the main looper, so playback stands still. */
    private void awaitReports(int count) throws InterruptedException {
        // Up to 1000 waits of 10 ms each, about 10 s.
        for (int wait = 0; wait < 1000 && standIn.server.reports().size() < count; wait++) {
            Thread.sleep(10);
        }
        assertEquals(count, standIn.server.reports().size());
    }

    @Test
    public void loveReportsTheSponsorSpotPlayingWhichThenShowsAmongTheFavourites() throws Exception {
        play();
        playTo(1000);
        controller.get().findViewById(R.id.exo_love).performClick();
        awaitReports(1);
        // At 1 s the default playlist is in the spot1 sponsor entry, so the love goes to spot1
        // rather than v101.
        assertEquals("favoritedvideo spot1 1", standIn.server.reports().get(0));

        controller.pause().stop();

        // After the player stops, spot1 is expected in both stored lists within 10 s.
        assertTrue(AndroidHost.runUntil(() -> db.getFavoriteVideoIds().contains("spot1") && db.getAdTimelineVideoIds().contains("spot1"), 10000));
    }

    @Test
    public void stitchedSegmentsGiveThePositionAndPercentagesAndPlaybackResumesToTheEnd() throws Exception {
        play();
        playTo(5500);
        controller.get().findViewById(R.id.exo_love).performClick();
        awaitReports(1);
        assertEquals("favoritedvideo v101 1", standIn.server.reports().get(0));

        controller.pause();
        awaitReports(3);
        // Pausing at 5.5 s reports the finished spot1 run at 100 and v101 at 25.
        assertEquals(Arrays.asList("videopercentage spot1 100", "videopercentage v101 25"), standIn.server.reports().subList(1, 3));
        long saved = Long.parseLong(controller.get().getIntent().getStringExtra("videoSavedPlaybackPosition"));
        assertTrue(saved >= 5500);

        controller.resume();
        assertTrue(AndroidHost.runUntil(() -> player().getPlaybackState() == Player.STATE_READY, 10000));
        // Resuming starts at or after the saved position and plays on until the activity finishes
        // at the end.
        assertTrue(player().getCurrentPosition() >= saved);
        assertTrue(AndroidHost.runUntil(() -> controller.get().isFinishing(), 30000));
    }

    @Test
    public void aLastEntryOfAnotherAssetIsASegmentOfItsOwn() throws Exception {
        // v101 fills entries 0 to 2 (0 to 6 s) and spot1 the last entry (6 to 8 s). Pausing past 7
        // s reports v101 as finished and spot1 partway: for example, a saved 7000 ms gives 50.
        servePlaylists(playlist(true, "v101", "v101", "v101", "spot1"));
        play();
        playTo(7000);

        controller.pause();

        awaitReports(2);
        assertEquals(Arrays.asList("videopercentage v101 100", "videopercentage spot1 " + savedPercentage(6000, 8000)), standIn.server.reports());
    }

    @Test
    public void entriesAddedByARefreshStartTheirOwnSegment() throws Exception {
        // The first playlist holds v101 from 0 to 4 s and is still open. The refresh adds spot1
        // from 4 to 8 s as a run of its own, so a saved 5000 ms gives spot1 25 rather than
        // extending v101.
        servePlaylists(playlist(false, "v101", "v101"), playlist(true, "v101", "v101", "spot1", "spot1"));
        play();
        playTo(5000);

        controller.pause();

        awaitReports(2);
        assertEquals(Arrays.asList("videopercentage v101 100", "videopercentage spot1 " + savedPercentage(4000, 8000)), standIn.server.reports());
    }
}
