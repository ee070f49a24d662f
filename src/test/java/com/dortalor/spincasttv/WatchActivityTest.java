package com.dortalor.spincasttv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;

import apphost.AndroidHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WatchActivityTest {

    @Test
    public void opensWithThreeTabsAndTheBottomBar() {
        WatchActivity activity = Robolectric.buildActivity(WatchActivity.class).setup().get();
        TabLayout tabs = activity.findViewById(R.id.watch_tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Live TV", tabs.getTabAt(0).getText());
        assertEquals("New", tabs.getTabAt(1).getText());
        assertEquals("Loved", tabs.getTabAt(2).getText());
        BottomNavigationView bar = activity.findViewById(R.id.appBottomNavigationBar);
        assertNotNull(bar);
        assertEquals(R.id.watch_navigation, bar.getSelectedItemId());
    }

    @Test
    public void aSyncFillsTheOpenListsAndATapOpensThePlayer() throws Exception {
        StandIn.initImageLoader();
        StandIn standIn = new StandIn();
        try {
            WatchActivity activity = Robolectric.buildActivity(WatchActivity.class).setup().get();
            RecyclerView live = activity.findViewById(R.id.watch_page_live_recycler_view);
            RecyclerView fresh = activity.findViewById(R.id.watch_page_new_recycler_view);
            RecyclerView loved = activity.findViewById(R.id.watch_page_loved_recycler_view);
            assertEquals(0, live.getAdapter().getItemCount());

            new SpincastAPI.PayloadTask(activity).execute(standIn.post("appbundle", "{}"));

            assertTrue(AndroidHost.runUntil(() -> live.getChildCount() > 0 && fresh.getChildCount() > 0 && loved.getChildCount() > 0, 10000));
            Cursor rows = new SpincastDatabaseHelper(activity).getLiveChannelRows();
            assertEquals(rows.getCount(), live.getAdapter().getItemCount());
            rows.moveToFirst();
            assertEquals(rows.getString(2) + " | " + rows.getString(3), AndroidHost.describe(activity).split("\n")[2].trim());

            live.getChildAt(0).performClick();

            Intent player = shadowOf(activity).getNextStartedActivity();
            assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
            assertEquals(rows.getString(3), player.getStringExtra("video_title"));
            assertEquals(rows.getString(5), player.getStringExtra("video_urls"));
            rows.close();
        } finally {
            standIn.stop();
        }
    }
}
