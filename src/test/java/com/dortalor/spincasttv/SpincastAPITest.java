/*
 * Tests how SpincastAPI stores data in SpincastDatabaseHelper's tables. The video and payload
 * helpers build JSON with single quotes, which become double quotes at the end. sync runs a
 * PayloadTask on that JSON and waits for the static payloadLoaded flag, and a second sync checks
 * which rows stay and which are pruned. Further tests cover an open cursor surviving later calls
 * on the same helper, failed fetches keeping stored rows, service destruction ending its pool
 * threads, and the device id taken from ANDROID_ID.
 */
package com.dortalor.spincasttv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.provider.Settings;

import apphost.AndroidHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The appbundle payload lands in the tables; a later one upserts and prunes. */
@RunWith(RobolectricTestRunner.class)
public class SpincastAPITest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SpincastDatabaseHelper db = new SpincastDatabaseHelper(context);

    /**
     * updated_at ends in the id's length, so ids of different lengths get different values. A null
     * assets argument adds no key, while an empty string gives an empty array.
     */
    private static String video(String id, String assets) {
        return "{'id':'" + id + "','title':'Title " + id + "','subtitle':'Sub " + id + "','horizontal_screen_image_storage_id_string':'"
                + id + "_video_thumb.jpg','updated_at':'2026-12-0" + id.length() + "'" + (assets == null ? "" : ",'assets':[" + assets + "]") + "}";
    }

    /**
     * Every payload has catone titled Zebras with the given assets and cattwo titled Empty with
     * none; listpopular is always empty.
     */
    private static String payload(String channels, String newVideos, String categoryOneAssets) {
        return ("{'channels':{'cdn_url_prefix':'http://cdn/','data':[" + channels + "]},"
                + "'listnew':{'cdn_url_prefix':'http://cdn/','data':[" + newVideos + "]},"
                + "'listpopular':{'cdn_url_prefix':'http://cdn/','data':[]},"
                + "'categories':{'cdn_url_prefix':'http://cdn/','data':["
                + "{'id':'catone','title':'Zebras','listing_sequence_priority':1,'assets':[" + categoryOneAssets + "]},"
                + "{'id':'cattwo','title':'Empty','listing_sequence_priority':2,'assets':[]}]}}").replace('\'', '"');
    }

    private void sync(String payload) {
        // The flag is reset first, or a value left true by an earlier sync would end the wait at
        // once.
        SpincastAPI.payloadLoaded = false;
        new SpincastAPI.PayloadTask(context).execute(payload);
        assertTrue(AndroidHost.runUntil(() -> SpincastAPI.payloadLoaded, 10000));
    }

    /**
     * Collects one column, by index, from every remaining row and then closes the cursor, so each
     * query result can be read only once.
     */
    private static List<String> column(Cursor cursor, int index) {
        List<String> values = new ArrayList<>();
        while (cursor.moveToNext()) {
            values.add(cursor.getString(index));
        }
        cursor.close();
        return values;
    }

    @Test
    public void payloadIsStoredThenUpsertedAndPruned() {
        sync(payload(video("chA", "{'id':'liveA'}") + "," + video("chBB", "{'id':'liveB'}") + "," + video("chCCC", ""),
                video("newA", null), video("vidA", null) + "," + video("vidBB", null)));

        // chCCC, whose assets array is empty, is not listed as a live channel; column 5 holds each
        // channel's asset id.
        assertEquals(Arrays.asList("chBB", "chA"), column(db.getLiveChannelRows(), 1));
        assertEquals(Arrays.asList("liveB", "liveA"), column(db.getLiveChannelRows(), 5));
        // The stored thumbnail is not the given image name: for newA it becomes the cdn prefix
        // plus thumb/newA_video_400x225_thumb.jpg.
        assertEquals(Arrays.asList("http://cdn/thumb/newA_video_400x225_thumb.jpg"), column(db.getListNewRows(), 4));
        // cattwo has no assets and is not counted as a menu category.
        assertEquals(1, db.getMenuCategories().size());
        assertEquals(Arrays.asList("Title vidA", "Title vidBB"), column(db.getVideosByCategory("catone"), 6));

        // The second payload drops chBB, chCCC and vidA, which should then be pruned.
        sync(payload(video("chA", "{'id':'liveA'}"), video("newA", null), video("vidBB", null)));

        assertEquals(Arrays.asList("chA"), column(db.getLiveChannelRows(), 1));
        assertEquals(Arrays.asList("Title vidBB"), column(db.getVideosByCategory("catone"), 6));
        assertEquals("catone", db.getMenuCategories().get(0)[0]);
    }

    @Test
    public void aCursorStaysReadableWhileTheSameHelperReadsAndWrites() {
        db.upsertListNewIndex("newA", "Title", "Sub", "thumb", "newA", "2026-12-01");
        Cursor rows = db.getListNewRows();

        // The cursor is opened before a read and a write on the same helper and is only read
        // afterwards, so those calls must leave it readable.
        db.getPayloadValue("deviceRegistrationId");
        db.upsertPayloadData("onboardingVideoStatus", "Played");

        assertEquals(Arrays.asList("newA"), column(rows, 1));
    }

    @Test
    public void aFailedFetchKeepsTheStoredFavouritesAndAdTimeline() throws Exception {
        db.upsertFavoritesIndex("v101", "Title", "Sub", "thumb", "v101", "{}", "2026-12-01");
        db.upsertAdTimelineIndex("spot1", "Title", "Sub", "thumb", "spot1", "{}", "2026-12-01");
        // Creating a StandIn points apiBaseUrl at its server, and stopping it at once leaves both
        // fetches aimed at an address that no longer answers.
        new StandIn().stop();
        // The app's background work runs in turn on this thread, so a throw in it fails the test.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        SpincastAPI.fetchFavorites(context);
        SpincastAPI.fetchAdTimeline(context);
        // Runs the work posted to the main looper, so whatever the failed fetches hand back is
        // applied before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("v101"), db.getFavoriteVideoIds());
        assertEquals(Arrays.asList("spot1"), db.getAdTimelineVideoIds());
    }

    /** Threads of scheduled pools that were not running before. */
    private static Set<Thread> newPoolThreads(Set<Thread> before) {
        // The pool- prefix is the name the JDK's default thread factory gives executor threads;
        // threads alive before the test are excluded.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> !before.contains(thread) && thread.isAlive() && thread.getName().startsWith("pool-"))
                .collect(Collectors.toSet());
    }

    @Test
    public void destroyingTheServiceStopsItsFetchPool() throws Exception {
        db.upsertPayloadData("deviceRegistrationId", "0123456789abcdef0123456789abcdef0123");
        new StandIn().stop();
        Set<Thread> before = Thread.getAllStackTraces().keySet();

        ServiceController<SpincastAPI> service = Robolectric.buildService(SpincastAPI.class).create().startCommand(0, 1);
        assertFalse(newPoolThreads(before).isEmpty());

        service.destroy();
        // Threads end some time after shutdown, so this polls up to 500 times at 10 ms, about 5 s.
        for (int wait = 0; wait < 500 && !newPoolThreads(before).isEmpty(); wait++) {
            Thread.sleep(10);
        }
        assertTrue(newPoolThreads(before).isEmpty());
    }

    @Test
    public void theDeviceIdFallsBackToTheAndroidIdWhenSerialAndMacAreFixedMarkers() {
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2-c3d4");

        Robolectric.buildService(SpincastAPI.class).create();

        // The hyphen in the ANDROID_ID is dropped, giving a1b2c3d4, and the ampersands on both
        // sides place it between other parameters. queryString itself serves as the failure
        // message.
        assertTrue(SpincastAPI.queryString, SpincastAPI.queryString.contains("&deviceId=a1b2c3d4&"));
    }
}
