/*
 * Checks that ConnectActivity and RemoteActivity, each taken through Robolectric's full setup,
 * open with their own item selected in the bottom navigation bar.
 */
package com.dortalor.spincasttv;

import static org.junit.Assert.assertEquals;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The connect and remote screens open in the navigation shell with their own tab checked. */
@RunWith(RobolectricTestRunner.class)
public class ConnectAndRemoteActivityTest {

    @Test
    public void eachOpensWithItsTabChecked() {
        ConnectActivity connect = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        assertEquals(R.id.connect_navigation, ((BottomNavigationView) connect.findViewById(R.id.appBottomNavigationBar)).getSelectedItemId());

        // This is a separate activity with its own bar, so the check does not depend on the first
        // screen.
        RemoteActivity remote = Robolectric.buildActivity(RemoteActivity.class).setup().get();
        assertEquals(R.id.remote_navigation, ((BottomNavigationView) remote.findViewById(R.id.appBottomNavigationBar)).getSelectedItemId());
    }
}
