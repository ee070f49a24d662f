package com.dortalor.spincasttv;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Lists videos for a category, or search results when opened with ACTION_SEARCH.
 */
public class SearchActivity extends CursorActivity {
    private SearchActivity activity;
    private SearchAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * Holds the category id normally and the query text when in search mode.
     */
    private String categoryId = "";
    private Boolean searchMode = false;

    @Override
    public Integer getLayoutResId() {
        return R.layout.search_activity;
    }

    @Override
    public Integer getNavigationIndex() {
        return 0;
    }

    // Loader finished: hand the cursor to the adapter
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Only loader id 0 is handled; any other id throws.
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
        switch (id) {
            case 0:
                // Get the video table index
                Uri uri = Uri.parse("content://com.dortalor.spincasttv/spincast_tv/video_index");
                // Create a suitable CursorLoader including manager
                return new CursorLoader(activity, uri, null, null,
                        null, null) {
                    // Hook it up
                    private final Loader<Cursor>.ForceLoadContentObserver observer = new Loader.ForceLoadContentObserver();
                    // Custom override of the background load
                    @Override public Cursor loadInBackground() {
                        Cursor cursor;
                        // Try to get a cursor
                        if (searchMode) {
                            cursor = SearchActivity.this.dataProvider.searchVideos(categoryId);
                        } else {
                            cursor = SearchActivity.this.dataProvider.getVideosByCategory(categoryId);
                        }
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

    @Override protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;

        searchView = findViewById(R.id.appToolbarBasicSearchView);
        // Parse the intent bundle
        Bundle extras = activity.getIntent().getExtras();
        // Was it passed in?
        categoryId = extras.getString("CategoryId");
        // For a search intent, the query replaces any CategoryId read from the extras.
        Intent intent = getIntent();
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            // Collapse the search box
            searchView.setIconified(true);
            categoryId = intent.getStringExtra(SearchManager.QUERY);
            searchMode = true;
            Toast.makeText(this, "Query " + categoryId, Toast.LENGTH_SHORT).show();

        }
        // Get the scrollable container to hold our videos
        recyclerView = findViewById(R.id.search_activity_recycler_view);
        // Keep plenty of item views cached
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        // Up to 25 off-screen item views are kept before being recycled.
        recyclerView.setItemViewCacheSize(25);
        recyclerView.setDrawingCacheEnabled(true);
        // Instantiate our adapter
        adapter = new SearchAdapter(activity);
        // Set the custom listener
        adapter.setOnItemClickListener(new SearchAdapter.SearchItemClickListener() {
            @Override
            public void onItemClick(View view, String[] values) {
                // For a video, we want to launch the Video Activity (player)
                Intent videoPlayerIntent = new Intent(activity, VideoPlayerActivity.class);
                // Pass data we have
                videoPlayerIntent.putExtra("video_title", values[0]);
                // values[0] is the title and values[1] the URLs, so the adapter must supply at
                // least two entries.
                videoPlayerIntent.putExtra("video_urls", values[1]);
                // Start the activity
                startActivity(videoPlayerIntent);

            }
        });
        // Force our adapter onto the recyclerview
        recyclerView.setAdapter(adapter);

    }

    @Override protected void onResume() {
        // Runs on every resume, after onCreate has set activity and adapter, which the callbacks
        // use.
        super.onResume();
        // Create the necessary loader to retrieve recyclerview data
        getSupportLoaderManager().initLoader(0, null, activity);
    }
}
