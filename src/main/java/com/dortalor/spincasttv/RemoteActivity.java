/*
 * Navigation screen that shows the remote_activity layout at navigation index 3 and adds nothing
 * else to BaseNavigationActivity.
 */
package com.dortalor.spincasttv;

import android.os.Bundle;

public class RemoteActivity extends BaseNavigationActivity {

    @Override
    public Integer getLayoutResId() {
        return R.layout.remote_activity;
    }

    @Override
    public Integer getNavigationIndex() {
        return 3;
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }
}
