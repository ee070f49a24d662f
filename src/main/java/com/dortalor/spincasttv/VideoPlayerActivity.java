/*
 * Plays one HLS asset with ExoPlayer and reports what was watched within it. The playlist's
 * entries are grouped by title into stitched segments kept in a static map, which is extended from
 * the current manifest when the timeline, the decoder or the position changes. Those segments map
 * the playhead to the asset and second under it, sent when the favorite button is clicked, and to
 * per-asset completion percentages, sent on pause. Title, asset id, position and source index
 * travel in the launching intent's extras: onCreate and onResume read them, and onPause writes
 * them back before releasing the player so the next resume rebuilds it where it stopped.
 */
package com.dortalor.spincasttv;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsManifest;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoPlayerActivity extends Activity {

    /**
     * Static, so shared by every instance of this activity. Keys run 0, 1, 2 and on in the order
     * groups are recorded, and segmentKey is the next free key. Both are reset together on pause
     * and at the end of playback, which keeps the keys contiguous for the index loops below.
     */
    private static HashMap<Integer, StitchedSegment> segments = new HashMap<Integer, StitchedSegment>();
    private static Integer segmentKey = 0;

    private VideoPlayerActivity activity;
    private PlayerView playerView;
    private MediaSource mediaSource;
    private SimpleExoPlayer player;
    private DataSource.Factory dataSourceFactory;
    private MediaSourceEventListener eventListener;
    private String assetId;
    /**
     * Playback position in milliseconds to seek to after preparing, and the index into sources to
     * play; both are parsed from string extras.
     */
    private Long savedPosition;
    private Integer urlIndex;
    private JSONObject currentSource;
    /**
     * Holds the single entry built in initPlayer, an object with a url key and optionally a
     * sponsorAd key.
     */
    private JSONArray sources;
    private Handler handler;
    private ImageButton favoriteButton;
    private String videoTitle;
    private String videoUrls;
    private SpincastAPI api;
    private View progressView;

    /**
     * Refreshes the segments, then returns the asset and whole seconds into it for the playhead,
     * or asset 0 at second 0 when no segment contains it. The loop does not stop at a match, so
     * where one segment ends exactly where the next starts, the later one wins.
     */
    protected VideoPosition getStitchedPosition() {
        recordSegments();
        VideoPosition result = new VideoPosition();
        result.assetId = "0";
        result.seconds = 0;

        // The position is multiplied by 1000 to give microseconds, the unit of the playlist times
        // in segment startMs and endMs.
        Long playerPosition = player.getCurrentPosition() * 1000L;
        Integer x = 0;
        Integer max = segments.size();
        while (x < max) {
            if (segments.get(x).startMs <= playerPosition && playerPosition <= segments.get(x).endMs) {
                result.assetId = segments.get(x).assetId;
                // Example: startMs 30000000 and position 45500000 give 15 seconds, truncated by
                // integer division.
                result.seconds = (int) ((playerPosition - segments.get(x).startMs) / 1000000L);
            }
            x++;
        }
        return result;
    }

    /**
     * Builds one entry per recorded segment the playhead has reached, keyed like segments: 100 for
     * each segment ending at or before it, and a partial share for the one containing it. Segments
     * ahead of the playhead get no entry, and at position 0 only segments that have already ended
     * count.
     */
    protected HashMap<Integer, PlaybackStats> getStitchedStats() {
        recordSegments();
        HashMap<Integer, PlaybackStats> result = new HashMap<Integer, PlaybackStats>();

        Long playerPosition = player.getCurrentPosition() * 1000L;
        Integer x = 0;
        Integer max = segments.size();
        while (x < max) {
            if (segments.get(x).endMs <= playerPosition) {
                PlaybackStats pStats = new PlaybackStats();
                pStats.assetId = segments.get(x).assetId;
                pStats.percent = 100;
                result.put(x, pStats);
            }
            if (playerPosition != 0 && segments.get(x).startMs <= playerPosition && playerPosition <= segments.get(x).endMs) {
                PlaybackStats pStats = new PlaybackStats();
                pStats.assetId = segments.get(x).assetId;
                // Long division truncates before Math.round sees the value. Start 30000000,
                // duration 60000000 and position 47000000 give 17000000 * 100 / 60000000 = 28.
                // When the position equals endMs this gives 100, replacing the entry above with
                // the same value.
                pStats.percent = Math.round((playerPosition - segments.get(x).startMs) * 100L / segments.get(x).durationMs);
                result.put(x, pStats);
            }
            x++;
        }
        return result;
    }

    /**
     * Builds the one-entry source list, inflates the layout, creates a new player with its
     * listeners, and then starts playback through prepareSource. It runs from onCreate and again
     * from onResume after onPause released the player, so every view and listener here is rebuilt
     * each time.
     */
    protected void initPlayer() {
        api = new SpincastAPI();
        activity = this;
        try {
            currentSource = new JSONObject();
            assetId = videoUrls;
            // The playlist URL joins the API base, vodmaster, the device registration id and the
            // asset id from the video_urls extra, and ends in index.m3u8, which
            // Util.inferContentType reads as HLS.
            String marketPlusVideoAsset = SpincastAPI.apiBaseUrl + "vodmaster/" + SpincastAPI.loadDeviceRegistrationId(activity) + "/" + assetId + "/index.m3u8";
            currentSource.put("url", marketPlusVideoAsset);
            sources = new JSONArray();
            sources.put(0, currentSource);
        } catch (JSONException e) {
            Log.e("JSON Parser!", "Error parsing data " + e.toString());
        }

        setContentView(R.layout.videoplayer_activity);

        playerView = this.findViewById(R.id.videoView_player);
        favoriteButton = findViewById(R.id.exo_love);
        progressView = findViewById(R.id.exo_progress);

        handler = new Handler();
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();

        CookieHandler.getDefault();

        AdaptiveTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory();

        DefaultTrackSelector trackSelector = new DefaultTrackSelector(trackSelectionFactory);
        // HTTP requests use this app's user agent and report to the bandwidth meter. They allow 24
        // seconds for connecting and for each read, and they follow redirects between http and
        // https.
        dataSourceFactory = new DefaultHttpDataSourceFactory(Util.getUserAgent(activity, "SpincastTV"), bandwidthMeter, 24 * 1000, 24 * 1000, true);
        player = new SimpleExoPlayer.Builder(activity).setTrackSelector(trackSelector).build();

        playerView.setPlayer(player);

        // Returning true consumes every touch on the progress bar, so it cannot be dragged to
        // seek; touch events are only logged.
        progressView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.i("VideoView", "mSeek.setOnTouchListener MotionEvent event " + event.toString());
                return true;
            }
        });

        // Besides the logging, a click sends the asset and second under the playhead through
        // reportCurrentPosition.
        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("VideoView", "mFavoriteButton.setOnClickListener getCurrentPosition " + player.getCurrentPosition() * 1000L);
                Log.i("VideoView", "mFavoriteButton.setOnClickListener getCurrentStitchedVideoId " + getStitchedPosition());
                Log.i("VideoView", "mFavoriteButton.setOnClickListener getStitchedVideoPlaybackStats " + getStitchedStats());
                reportCurrentPosition();
            }
        });

        // Only the decoder callback does any work here: recording segments when the video decoder
        // starts means they exist once playback begins.
        player.addAnalyticsListener(new AnalyticsListener() {
            @Override
            public void onVideoSizeChanged(EventTime eventTime, int i, int i1, int i2, float v) {
                Log.i("VideoView", "onVideoSizeChanged");
            }

            @Override
            public void onRenderedFirstFrame(EventTime eventTime, Object surface, long renderTimeMs) {
                Log.i("VideoView", "onRenderedFirstFrame");
            }

            @Override
            public void onDroppedVideoFrames(EventTime eventTime, int i, long l) {
                Log.i("VideoView", "onDroppedFrames");
            }

            @Override
            public void onVideoEnabled(EventTime eventTime, DecoderCounters counters) {
                Log.i("VideoView", "onVideoEnabled");
            }

            @Override
            public void onVideoDecoderInitialized(EventTime eventTime, String s, long l, long l1) {
                Log.i("VideoView", "onVideoDecoderInitialized");
                recordSegments();
            }

            @Override
            public void onVideoInputFormatChanged(EventTime eventTime, Format format) {
                Log.i("VideoView", "onVideoInputFormatChanged");
            }

            @Override
            public void onVideoDisabled(EventTime eventTime, DecoderCounters counters) {
                Log.i("VideoView", "onVideoDisabled");
            }
        });

        player.addListener(new Player.EventListener() {
            @Override
            public void onPlaybackSuppressionReasonChanged(int playbackState) {
                Player.EventListener.super.onPlaybackSuppressionReasonChanged(playbackState);
            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                switch (playbackState) {
                    case Player.STATE_IDLE:
                        Log.i("VideoView", "onPlayerStateChanged STATE_IDLE");
                        break;
                    case Player.STATE_BUFFERING:
                        Log.i("VideoView", "onPlayerStateChanged STATE_BUFFERING");
                        break;
                    case Player.STATE_READY:
                        Log.i("VideoView", "onPlayerStateChanged STATE_READY");
                        break;
                    // The next source has its own playlist, so the groups and the key counter
                    // start over. With the single entry initPlayer builds, urlIndex goes from 0 to
                    // 1, which is not below a length of 1, so the activity finishes.
                    case Player.STATE_ENDED:
                        Log.i("VideoView", "onPlayerStateChanged STATE_ENDED");
                        segments.clear();
                        segmentKey = 0;
                        urlIndex = urlIndex + 1;
                        if (urlIndex < sources.length()) {
                            prepareSource();
                        } else {
                            finish();
                        }
                        break;
                    default:
                        Log.i("VideoView", "onPlayerStateChanged default");
                        break;
                }
            }

            // Discontinuities and timeline updates can come with new playlist entries, so the
            // groups are extended here; recordSegments skips the entries it already holds.
            @Override
            public void onPositionDiscontinuity(int reason) {
                Log.i("VideoView", "onPositionDiscontinuity");
                recordSegments();
            }

            @Override
            public void onSeekProcessed() {
                Log.i("VideoView", "onSeekProcessed");
            }

            @Override
            public void onIsPlayingChanged(boolean shuffleModeEnabled) {
                Player.EventListener.super.onIsPlayingChanged(shuffleModeEnabled);
            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {
                Log.i("VideoView", "onRepeatModeChanged");
            }

            @Override
            public void onLoadingChanged(boolean isLoading) {
                Log.i("VideoView", "onLoadingChanged");
            }

            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
                Log.i("VideoView", "onTracksChanged");
            }

            @Override
            public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
                Log.i("VideoView", "onTimelineChanged");
                recordSegments();
            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                Log.i("VideoView", "onPlayerError");
            }

            // Only the three-argument overload above records segments; this one defers to the
            // interface's default.
            @Override
            public void onTimelineChanged(Timeline timeline, int reason) {
                Player.EventListener.super.onTimelineChanged(timeline, reason);
            }

            @Override
            public void onShuffleModeEnabledChanged(boolean b) {
                Log.i("VideoView", "onShuffleModeEnabledChanged");
            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
                Log.i("VideoView", "onPlaybackParametersChanged");
            }
        });
        Toast.makeText(activity, "Buffering " + videoTitle, Toast.LENGTH_LONG).show();
        prepareSource();
    }

    /**
     * Stops the player, builds a media source for the url at urlIndex and prepares it with
     * position and state reset. It then seeks to savedPosition in milliseconds and starts playing.
     * Any exception, such as a missing url key, is only logged.
     */
    protected void prepareSource() {
        try {
            player.stop();
            Uri getsourceUri = Uri.parse(sources.getJSONObject(urlIndex).getString("url"));
            int type = Util.inferContentType(getsourceUri);
            // HLS is built as an HLS source, TYPE_OTHER as a progressive one; any other type leaves
            // mediaSource as it was, possibly null.
            switch (type) {
                case C.TYPE_HLS:
                    mediaSource = new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(getsourceUri);
                    break;
                case C.TYPE_OTHER:
                    mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(getsourceUri);
                    break;
                default:
                    break;
            }
            player.prepare(mediaSource, true, true);
            player.setPlayWhenReady(true);
            player.seekTo(savedPosition);
            // The sponsorAd value is only logged, and only when it is exactly True.
            if (!sources.getJSONObject(urlIndex).isNull("sponsorAd")) {
                if (sources.getJSONObject(urlIndex).getString("sponsorAd").contentEquals("True")) {
                    Log.i("VideoView", "sponsorAd");
                }
            }
        } catch (Exception e) {
            Log.e("VideoPlayerActivity", "Error playing video " + e.toString());
        }
    }

    /**
     * Sends one percentage report per stats entry, each naming the outer asset and the segment's
     * asset. Keys are walked from 0 to the entry count minus one, and a missing key in that range
     * is logged. It reads the player, so onPause calls it before release.
     */
    protected void sendPlaybackStats() {
        HashMap<Integer, PlaybackStats> sps = getStitchedStats();
        Integer x = 0;
        Integer max = sps.size();
        while (x < max) {
            if (sps.get(x) != null) {
                SpincastAPI.reportVideoPlaybackPercentage(assetId, sps.get(x).assetId, sps.get(x).percent);
            } else {
                Log.i("VideoView", "sendCurrentStitchedVideoPlaybackStats is null !!!!!");
            }
            x++;
        }
    }

    /**
     * Sends the outer asset id along with the asset and whole seconds under the playhead.
     */
    protected void reportCurrentPosition() {
        VideoPosition currentStitchedPosition = getStitchedPosition();
        SpincastAPI.reportFavoritedVideo(assetId, currentStitchedPosition.assetId, currentStitchedPosition.seconds);
    }

    // Groups consecutive playlist segments with the same asset id into stitched segments
    protected void recordSegments() {
        // End of the last stored group. Every time in this method is in the playlist's
        // microseconds, despite the Ms names.
        Long previous_max = 0L;
        if (!segments.isEmpty()) {
            Integer previous_last = segments.size() - 1;
            previous_max = segments.get(previous_last).endMs;
        }

        // Title of the group being built; null means no group is open. A run still open at the
        // last entry is stored, so entries of the same asset appended later start a second group
        // with the same asset id.
        String assetIdToAppend = null;

        Long newSegmentStartMs = 0L;
        Long newSegmentDuration = 0L;

        // Nothing is recorded until the player has a manifest.
        HlsManifest hLSTimeline = (HlsManifest) player.getCurrentManifest();
        if (hLSTimeline != null) {
            Integer x = 0;
            Integer xmax = hLSTimeline.mediaPlaylist.segments.size();
            // The first group starts at the first entry not yet recorded, which after a timeline
            // refresh is not the playlist's first entry.
            while (x < xmax && hLSTimeline.mediaPlaylist.segments.get(x).relativeStartTimeUs < previous_max) {
                x++;
            }
            if (x < xmax) {
                assetIdToAppend = hLSTimeline.mediaPlaylist.segments.get(x).title;
                newSegmentStartMs = hLSTimeline.mediaPlaylist.segments.get(x).relativeStartTimeUs;
            }
            // Example: titles A, A, B start at 0, 10 and 20, each lasting 10. Entries 0 and 1 add
            // 10 each to A. Entry 2 differs, so A is stored as 0 to 20, B starts a group, and the
            // continue revisits entry 2 with duration 0. That pass adds 10, stores B as 20 to 30
            // and clears the group, which ends the loop.
            while (x < xmax) {
                String assetIdMember = hLSTimeline.mediaPlaylist.segments.get(x).title;
                Long segmentStartMs = hLSTimeline.mediaPlaylist.segments.get(x).relativeStartTimeUs;
                Long segmentDuration = hLSTimeline.mediaPlaylist.segments.get(x).durationUs;
                if (previous_max <= segmentStartMs) {
                    if (assetIdToAppend != null) {
                        // The final entry always closes the current group: when it has the same
                        // asset its duration is added first, then the group is stored.
                        if (!x.equals(xmax - 1) && assetIdToAppend.contentEquals(assetIdMember)) {
                            newSegmentDuration = newSegmentDuration + segmentDuration;
                        } else {
                            if (x.equals(xmax - 1) && assetIdToAppend.contentEquals(assetIdMember)) {
                                newSegmentDuration = newSegmentDuration + segmentDuration;
                                assetIdMember = null;
                            }

                            StitchedSegment stitchedSegment = new StitchedSegment();

                            stitchedSegment.assetId = assetIdToAppend;
                            stitchedSegment.startMs = newSegmentStartMs;
                            stitchedSegment.durationMs = newSegmentDuration;
                            stitchedSegment.endMs = stitchedSegment.startMs + stitchedSegment.durationMs;

                            segments.put(segmentKey, stitchedSegment);
                            segmentKey = segmentKey + 1;

                            // Starts a new group from the entry that broke the run; none is left
                            // when the last entry closed the group above.
                            assetIdToAppend = assetIdMember;
                            newSegmentStartMs = segmentStartMs;
                            newSegmentDuration = segmentDuration;
                            // A last entry of another asset is a group of its own, which a second
                            // pass over that entry stores.
                            if (assetIdToAppend != null && x.equals(xmax - 1)) {
                                newSegmentDuration = 0L;
                                continue;
                            }
                        }
                    }
                }
                x++;
            }
        }
    }

    /**
     * Reads the title, the asset id and the saved position and index; the last two arrive as
     * strings and default to 0 when absent.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("VideoView", "onCreate");
        Bundle getIntent_params = getIntent().getExtras();
        if (getIntent_params != null) {
            videoTitle = getIntent_params.getString("video_title");
            videoUrls = getIntent_params.getString("video_urls");

            savedPosition = Long.parseLong(getIntent_params.getString("videoSavedPlaybackPosition", "0"));
            urlIndex = Integer.parseInt(getIntent_params.getString("videoSavedURLIndex", "0"));
            Log.i("VideoView", "onCreate asset_id_to_play " + videoUrls);
        }

        // Only a fresh start, at position 0 of the first source, installs a process-wide
        // CookieManager that accepts cookies only from the server that set them. That handler then
        // stays in place for later starts.
        if (savedPosition == 0 && urlIndex == 0) {
            CookieManager defaultCookieManager = new CookieManager();
            defaultCookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
            CookieHandler.setDefault(defaultCookieManager);
        }

        initPlayer();
    }

    /**
     * Saves title, asset id, position in milliseconds and source index into the activity's own
     * intent, but only if it already carries extras, so onResume can rebuild from them. Stats go
     * out before release because they read the player. The player is then released and nulled, and
     * the static segments are cleared.
     */
    @Override
    protected void onPause() {
        Log.i("VideoView", "onPause");
        if (player != null) {
            if (getIntent().getExtras() != null) {
                getIntent().putExtra("video_title", videoTitle);
                getIntent().putExtra("video_urls", videoUrls);
                getIntent().putExtra("videoSavedPlaybackPosition", String.valueOf(player.getCurrentPosition()));
                getIntent().putExtra("videoSavedURLIndex", String.valueOf(urlIndex));
            }
            sendPlaybackStats();
            player.stop();
            player.release();
            player = null;

            segments.clear();
            segmentKey = 0;
        }
        super.onPause();
    }

    /**
     * onCreate has already built a player, so this rebuilds only after onPause nulled it,
     * restoring from the extras onPause saved.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.i("VideoView", "onResume");
        if (player == null) {
            Bundle getIntent_params = getIntent().getExtras();
            if (getIntent_params != null) {
                getIntent_params.putString("", "");
                videoTitle = getIntent_params.getString("video_title");
                videoUrls = getIntent_params.getString("video_urls");
                savedPosition = Long.parseLong(getIntent_params.getString("videoSavedPlaybackPosition", "0"));
                urlIndex = Integer.parseInt(getIntent_params.getString("videoSavedURLIndex", "0"));
            }
            Log.i("VideoView", "onResume videoPlaybackPosition " + savedPosition);

            initPlayer();
        }
    }

    @Override
    protected void onStop() {
        // Refreshes the favorites and the ad timeline once the screen is no longer visible, using
        // the activity reference set in initPlayer.
        SpincastAPI.fetchFavorites(activity);
        SpincastAPI.fetchAdTimeline(activity);
        Log.i("VideoView", "onStop");
        super.onStop();
    }

    /**
     * Asset under the playhead and the whole seconds into it.
     */
    private class VideoPosition {
        String assetId;
        Integer seconds;
    }

    /**
     * Asset of one segment and the share of it played, from 0 to 100.
     */
    private class PlaybackStats {
        String assetId;
        Integer percent;
    }

    /**
     * One run of playlist entries sharing a title; endMs is startMs plus durationMs.
     */
    private class StitchedSegment {
        String assetId;
        Long startMs;
        Long durationMs;
        Long endMs;
    }

}
