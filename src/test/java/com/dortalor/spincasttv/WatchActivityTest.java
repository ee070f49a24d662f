package com.dortalor.spincasttv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;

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
}
