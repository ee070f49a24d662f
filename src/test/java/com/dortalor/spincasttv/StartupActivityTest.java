/*
 * Tests StartupActivity's launch paths, each against a new StandIn server that setUp starts and
 * tearDown stops. A new device registers, syncs the payload and opens the onboarding video. A
 * device that has already played the video opens WatchActivity and fetches its favourites and ad
 * timeline. A failed registration shows a toast and finishes. launch opens StartupActivity and
 * follows it to the next screen for up to 20 s.
 */
package com.dortalor.spincasttv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;

import apphost.AndroidHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Start and register. */
@RunWith(RobolectricTestRunner.class)
public class StartupActivityTest {
    private StandIn standIn;
    private SpincastDatabaseHelper db;

    @Before
    public void setUp() throws Exception {
        standIn = new StandIn();
        db = new SpincastDatabaseHelper(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    private Activity launch() throws Exception {
        Activity startup = AndroidHost.open(new Intent(RuntimeEnvironment.getApplication(), StartupActivity.class));
        return AndroidHost.followToNextScreen(startup, 20000);
    }

    /**
     * Reads the row count and then closes the cursor, so no cursor is left open.
     */
    private static int count(Cursor cursor) {
        int rows = cursor.getCount();
        cursor.close();
        return rows;
    }

    @Test
    public void newDeviceRegistersSyncsAndOpensTheOnboardingVideo() throws Exception {
        Activity next = launch();

        assertTrue(next instanceof OnboardingVideoActivity);
        assertEquals(36, db.getPayloadValue("deviceRegistrationId").length());
        // These counts are what the server's catalogue supplies in the synced payload.
        assertEquals(3, count(db.getLiveChannelRows()));
        assertEquals(3, count(db.getListNewRows()));
        assertEquals(4, db.getMenuCategories().size());
    }

    @Test
    public void deviceThatHasPlayedTheVideoOpensTheWatchScreenAndFetchesItsLists() throws Exception {
        String deviceId = standIn.registerDevice();
        standIn.report("favoritedvideo", deviceId, "v105");
        standIn.report("videopercentage", deviceId, "spot2");
        db.upsertPayloadData("deviceRegistrationId", deviceId);
        // A stored id and a Played status mark a returning device, so launch should lead to
        // WatchActivity instead of the onboarding video.
        db.upsertPayloadData("onboardingVideoStatus", "Played");

        Activity next = launch();

        assertTrue(next instanceof WatchActivity);
        // Both lists are fetched after the screen opens, so this polls for up to 10 s for the
        // reported ids.
        assertTrue(AndroidHost.runUntil(() -> db.getFavoriteVideoIds().contains("v105")
                && db.getAdTimelineVideoIds().contains("spot2"), 10000));
    }

    @Test
    public void failedRegistrationToastsAndFinishes() throws Exception {
        // The server is stopped before launch, so registration cannot reach it.
        standIn.stop();

        assertNull(launch());
        assertEquals("Device Registration Failed Try Again Later", ShadowToast.getTextOfLatestToast());
        // No registration id is stored after the failure.
        assertEquals("", db.getPayloadValue("deviceRegistrationId"));
    }
}
