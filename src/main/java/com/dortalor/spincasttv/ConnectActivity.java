package com.dortalor.spincasttv;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

/**
 * Handles only loader id 0; any other id throws in each of the three loader callbacks.
 */
public class ConnectActivity extends CursorActivity {
    private ConnectActivity activity;
    private NullCursorAdapter adapter;

    @Override
    public Integer getLayoutResId() {
        return R.layout.connect_activity;
    }

    @Override
    public Integer getNavigationIndex() {
        // Index 2 among the screens: Search uses 0, Shop 1, Remote 3.
        return 2;
    }

    // Loader finished: hand the cursor to the adapter
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case 0:
                adapter.D(data); // Swap the new cursor in.
                break;
            default:
                // An invalid id was passed in
                throw new UnsupportedOperationException("Unknown loader id: " + loader.getId());
        }
    }

    // Create the loader for the given id
    @Override
    public Loader<Cursor> onCreateLoader(int id, android.os.Bundle args) {
        // For id 0 the rows come from dataProvider.getRandomVideos in loadInBackground, not from a
        // query on the category URI.
        switch (id) {
            case 0:
                // Get the category table index
                Uri uri = Uri.parse("content://com.dortalor.spincasttv/spincast_tv/category_index");
                // Create a suitable CursorLoader including manager
                return new CursorLoader(activity, uri, null, null,
                        null, null) {
                    // Hook it up
                    private final Loader<Cursor>.ForceLoadContentObserver observer = new Loader.ForceLoadContentObserver();
                    // Custom override of the background load
                    @Override public Cursor loadInBackground() {
                        // Try to get a cursor
                        Cursor cursor = ConnectActivity.this.dataProvider.getRandomVideos();
                        // If we got one
                        if (cursor != null) {
                            // Touch the count so the query is run
                            cursor.getCount();
                            // Register our observer on it
                            cursor.registerContentObserver(observer);
                            // Yet again ... this seems to be what is needed to actually update ...
                            cursor.setNotificationUri(getContext().getContentResolver(), getUri());
                        }
                        // Return the cursor
                        return cursor;
                    }
                };
            default:
                // An invalid id was passed in
                throw new UnsupportedOperationException("Unknown loader id: " + id);
        }
    }

    // Loader reset: drop the cursor
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        switch (loader.getId()) {
            case 0:
                // Flush out the cursor
                adapter.D(null);
                break;
            default:
                // An invalid id was passed in
                throw new UnsupportedOperationException("Unknown loader id: " + loader.getId());
        }
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // activity must be set here before any loader is created; onCreateLoader passes it to the
        // loader.
        activity = this;
    }

    @Override protected void onResume() {
        // This class starts no loader of its own on resume, unlike SearchActivity and
        // ShopActivity.
        super.onResume();
    }
}
