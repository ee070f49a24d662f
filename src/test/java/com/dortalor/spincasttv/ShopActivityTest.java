/*
 * One end-to-end test of ShopActivity against a StandIn server. A newly registered device reports
 * a video percentage for spot1 and a favourite for spot2. SpincastAPI then fetches the ad timeline
 * and favourites into the database, and the screen shows one row in each list. Taps are checked
 * through the recorded intents: the timeline row dials a tel link and the favourite opens
 * WebViewActivity. The server is stopped in finally, so it is released even when an assertion
 * fails.
 */
package com.dortalor.spincasttv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import apphost.AndroidHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The shop screen lists the synced ad timeline and favourites; a tap dials or opens the web view. */
@RunWith(RobolectricTestRunner.class)
public class ShopActivityTest {

    @Test
    public void syncedRowsShowAndATapDialsATelLinkOrOpensTheWebView() throws Exception {
        StandIn.initImageLoader();
        StandIn standIn = new StandIn();
        try {
            String deviceId = standIn.registerDevice();
            standIn.report("videopercentage", deviceId, "spot1");
            standIn.report("favoritedvideo", deviceId, "spot2");
            // The fetches below run for the device whose registration id is stored here.
            new SpincastDatabaseHelper(RuntimeEnvironment.getApplication()).upsertPayloadData("deviceRegistrationId", deviceId);
            // The service is created first so that its onCreate setup, which builds
            // SpincastAPI.queryString, has run before the static fetches.
            Robolectric.buildService(SpincastAPI.class).create();
            SpincastAPI.fetchAdTimeline(RuntimeEnvironment.getApplication());
            SpincastAPI.fetchFavorites(RuntimeEnvironment.getApplication());

            ShopActivity activity = Robolectric.buildActivity(ShopActivity.class).setup().get();
            RecyclerView timeline = activity.findViewById(R.id.shop_page_timeline_recycler_view);
            RecyclerView favorites = activity.findViewById(R.id.shop_page_favorites_recycler_view);
            // The lists fill asynchronously, so this polls for up to 10 s for one laid-out row in
            // each.
            assertTrue(AndroidHost.runUntil(() -> timeline.getChildCount() == 1 && favorites.getChildCount() == 1, 10000));
            assertEquals("ShopActivity\n  shop_page_timeline_recycler_view (1 rows)\n    Sunny Days Sunscreen | Call us for a free sample\n"
                    + "  shop_page_favorites_recycler_view (1 rows)\n    Corner Shop Offer | Half price this week",
                    AndroidHost.describe(activity).replaceAll("\\n\\s+material_drawer_recycler_view[\\s\\S]*", ""));

            timeline.getChildAt(0).performClick();
            Intent dial = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, dial.getAction());
            assertEquals("tel:+15550100", dial.getDataString());

            favorites.getChildAt(0).performClick();
            Intent web = shadowOf(activity).getNextStartedActivity();
            assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
            assertEquals("Corner Shop Offer", web.getStringExtra("video_title"));
            // The favourite's call-to-action JSON is passed on whole in the video_cta extra.
            assertEquals("{\"cta_link_url\": \"http://shop.example/offer\"}", web.getStringExtra("video_cta"));
        } finally {
            standIn.stop();
        }
    }
}
