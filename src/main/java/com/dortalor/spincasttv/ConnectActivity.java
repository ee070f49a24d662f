package com.dortalor.spincasttv;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

/**
 * Handles only loader id 0; any other id throws in each of the three loader callbacks.
 */
public class ConnectActivity extends CursorActivity {
    private ConnectActivity activity;
    private NullCursorAdapter adapter2;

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
    public void b(c.k.b.c_2<Cursor> loader, Cursor data) {
        switch (loader.j()) {
            case 0:
                adapter2.D(data); // Swap the new cursor in.
                break;
            default:
                // An invalid id was passed in
                throw new UnsupportedOperationException("Unknown loader id: " + loader.j());
        }
    }

    // Create the loader for the given id
    @Override
    public c.k.b.c_2<Cursor> f(int id, android.os.Bundle args) {
        // For id 0 the rows come from dbHelper.getRandomVideos in the overridden F, not from a
        // query on the category URI.
        switch (id) {
            case 0:
                // Get the category table index
                Uri uri = Uri.parse("content://com.dortalor.spincasttv/spincast_tv/category_index");
                // Create a suitable CursorLoader including manager
                return new c.k.b.b_2(activity, uri, null, null,
                        null, null) {
                    // Hook it up
                    private final c.k.b.c_2<Cursor>.a observer = new c.k.b.c_2.a();
                    // Custom override of the background load
                    @Override public Cursor F() {
                        // Try to get a cursor
                        Cursor cursor = ConnectActivity.this.dbHelper.getRandomVideos();
                        // If we got one
                        if (cursor != null) {
                            // Touch the count so the query is run
                            cursor.getCount();
                            // Register our observer on it
                            cursor.registerContentObserver(observer);
                        }
                        // Yet again ... this seems to be what is needed to actually update ...
                        cursor.setNotificationUri(i().getContentResolver(), J());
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
    public void l(c.k.b.c_2<Cursor> loader) {
        switch (loader.j()) {
            case 0:
                // Flush out the cursor
                adapter2.D(null);
                break;
            default:
                // An invalid id was passed in
                throw new UnsupportedOperationException("Unknown loader id: " + loader.j());
        }
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // activity must be set here before any loader is created, because f passes it to the
        // loader.
        activity = this;
    }

    @Override protected void onResume() {
        // This class starts no loader of its own on resume, unlike SearchActivity and
        // ShopActivity.
        super.onResume();
    }
}
