/*
 * Tests OnboardingVideoActivity. Once its surfaces are shown for the static videoUri, the video
 * plays to the end, "Played" is stored under onboardingVideoStatus and the activity finishes into
 * WatchActivity. The second test pauses and resumes before the surfaces exist, with the media
 * player shadow set to fail on any call made in a state that doesn't allow it.
 */
package com.dortalor.spincasttv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import apphost.AndroidHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The onboarding video plays once, is stored as played and leads to the watch screen. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingVideoActivityTest {

    @Test
    public void playingToTheEndStoresPlayedAndOpensTheWatchScreen() throws Exception {
        Activity video = AndroidHost.open(new Intent(RuntimeEnvironment.getApplication(), OnboardingVideoActivity.class));
        // The URI names the raw resource by its R id inside the app's own package.
        assertEquals("android.resource://com.dortalor.spincasttv/" + R.raw.onboarding_video, OnboardingVideoActivity.videoUri.toString());

        AndroidHost.showSurfaces(video, OnboardingVideoActivity.videoUri);
        // Waits up to 10 s for the activity to move on to its next screen.
        Activity next = AndroidHost.followToNextScreen(video, 10000);

        assertTrue(next instanceof WatchActivity);
        assertTrue(video.isFinishing());
        assertEquals("Played", new SpincastDatabaseHelper(video).getPayloadValue("onboardingVideoStatus"));
    }

    @Test
    public void pausingBeforeTheVideoStartsThenResumingStillPlaysIt() {
        // As on Android, a player call in a state that doesn't allow it is an error.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
        ActivityController<OnboardingVideoActivity> controller = Robolectric.buildActivity(OnboardingVideoActivity.class).setup();

        // Pausing and resuming both happen before any surface is shown, so before playback has
        // started.
        controller.pause().resume();
        AndroidHost.showSurfaces(controller.get(), OnboardingVideoActivity.videoUri);

        // Finishing within 10 s is taken as the video having played through.
        assertTrue(AndroidHost.runUntil(controller.get()::isFinishing, 10000));
        assertEquals("Played", new SpincastDatabaseHelper(controller.get()).getPayloadValue("onboardingVideoStatus"));
    }
}
