package com.dortalor.spincasttv;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Two-tab screen: loader 16 fills the timeline list and loader 14 fills the favorites list. Any
 * other id throws in each of the three callbacks.
 */
public class ShopActivity extends CursorActivity {
    private ShopActivity activity;
    private ViewPager pager;
    private TimelineAdapter timelineAdapter;
    private RecyclerView timelineView;
    private FavoritesAdapter favoritesAdapter;
    private RecyclerView favoritesView;

    @Override
    public Integer getLayoutResId() {
        return R.layout.shop_activity;
    }

    @Override
    public Integer getNavigationIndex() {
        // Index 1 among the screens: Search uses 0, Connect 2, Remote 3.
        return 1;
    }

    // Loader finished: hand the cursor to the matching adapter
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The ids 16 and 14 must match the ones created in onCreateLoader and the ones started in
        // onResume.
        switch (loader.getId()) {
            case 16:
                timelineAdapter.D(data); // Swap the new cursor in.
                break;
            case 14:
                favoritesAdapter.D(data); // Swap the new cursor in.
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
            // Timeline rows come from dataProvider.getAdTimelineRows in loadInBackground, not a
            // query on the adtimeline URI.
            case 16:
                // Get the ad timeline table index
                Uri uri16 = Uri.parse("content://com.dortalor.spincasttv/spincast_tv/adtimeline_index");
                // Create a suitable CursorLoader including manager
                return new CursorLoader(activity, uri16, null, null,
                        null, null) {
                    // Hook it up
                    private final Loader<Cursor>.ForceLoadContentObserver observer = new Loader.ForceLoadContentObserver();
                    // Custom override of the background load
                    @Override public Cursor loadInBackground() {
                        // Try to get a cursor
                        Cursor cursor = ShopActivity.this.dataProvider.getAdTimelineRows();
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
            // Favorites rows come from dataProvider.getFavoritesRows in loadInBackground, not a
            // query on the favorites URI.
            case 14:
                // Get the favorites table index
                Uri uri14 = Uri.parse("content://com.dortalor.spincasttv/spincast_tv/favorites_index");
                // Create a suitable CursorLoader including manager
                return new CursorLoader(activity, uri14, null, null,
                        null, null) {
                    // Hook it up
                    private final Loader<Cursor>.ForceLoadContentObserver observer = new Loader.ForceLoadContentObserver();
                    // Custom override of the background load
                    @Override public Cursor loadInBackground() {
                        // Try to get a cursor
                        Cursor cursor = ShopActivity.this.dataProvider.getFavoritesRows();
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

    // Loader reset: drop the cursor of the matching adapter
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        switch (loader.getId()) {
            case 16:
                // Flush out the cursor
                timelineAdapter.D(null);
                break;
            case 14:
                // Flush out the cursor
                favoritesAdapter.D(null);
                break;
            default:
                // An invalid id was passed in
                throw new UnsupportedOperationException("Unknown loader id: " + loader.getId());
        }
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;

        // Fetch the view pager
        pager = findViewById(R.id.shop_activitiy_view_pager);
        // Set the off screen page limit
        pager.setOffscreenPageLimit(2);
        // Instantiate a ViewPager pager adapter
        ShopPagerAdapter adapterViewPager = new ShopPagerAdapter();
        // Set the pager views on the page
        pager.setAdapter(adapterViewPager);
        // Give the TabLayout the ViewPager
        TabLayout tabLayout = findViewById(R.id.shop_tabs);
        // Tab labels come from ShopPagerAdapter.getPageTitle, so the tabs read Timeline and
        // Favorites.
        tabLayout.setupWithViewPager(pager);


        // Now for the Timeline tab ...
        // Get the scrollable container to hold our videos
        timelineView = findViewById(R.id.shop_page_timeline_recycler_view);
        // Keep plenty of item views cached
        timelineView.setLayoutManager(new LinearLayoutManager(activity));
        // Up to 25 off-screen item views are kept before being recycled.
        timelineView.setItemViewCacheSize(25);
        timelineView.setDrawingCacheEnabled(true);
        // Instantiate our adapter
        timelineAdapter = new TimelineAdapter(activity);
        // Set the custom listener
        timelineAdapter.setOnItemClickListener(new TimelineAdapter.TimelineItemClickListener() {
            @Override
            public void onItemClick(View view, String[] cta) {
                // Default, no data
                String ctaLinkUrl = "";
                // Dirty little try catch for JSON parsing
                try {
                    // JSON object from string
                    JSONObject jsonObject = new JSONObject(cta[1]);
                    // cta[1] must be a JSON string holding cta_link_url. If parsing fails or the
                    // key is missing, the URL stays "" and the web view branch runs.
                    ctaLinkUrl = jsonObject.getString("cta_link_url");
                } catch (JSONException e) {
                    // Log reason of failure
                    Log.e("JSON Parser!", "Error parsing data " + e.toString());
                }
                // If this is a phone number
                if (ctaLinkUrl.startsWith("tel:")) {
                    // Send to phone app
                    Intent callIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(ctaLinkUrl));
                    // The whole tel: string is passed on as the intent data.
                    startActivity(callIntent);
                } else {
                    // Send to web view
                    Intent webViewActivity = new Intent(activity, WebViewActivity.class);
                    // The web view gets the full cta JSON under video_cta, not just the extracted
                    // link.
                    webViewActivity.putExtra("video_title", cta[0]);
                    webViewActivity.putExtra("video_cta", cta[1]);
                    // Start the activity
                    startActivity(webViewActivity);
                }
            }
        });
        // Force our adapter onto the recyclerview
        timelineView.setAdapter(timelineAdapter);

        // Now for the Favorites tab ...
        // Get the scrollable container to hold our videos
        favoritesView = findViewById(R.id.shop_page_favorites_recycler_view);
        // Keep plenty of item views cached
        favoritesView.setLayoutManager(new LinearLayoutManager(activity));
        // Up to 25 off-screen item views are kept before being recycled.
        favoritesView.setItemViewCacheSize(25);
        favoritesView.setDrawingCacheEnabled(true);
        // Instantiate our adapter
        favoritesAdapter = new FavoritesAdapter(activity);
        // Set the custom listener
        favoritesAdapter.setOnItemClickListener(new FavoritesAdapter.FavoritesItemClickListener() {
            @Override
            public void onItemClick(View view, String[] cta) {
                // Default, no data
                String ctaLinkUrl = "";
                // Dirty little try catch for JSON parsing
                try {
                    // JSON object from string
                    JSONObject jsonObject = new JSONObject(cta[1]);
                    // Same link handling as the timeline listener; any change must be made in both
                    // places.
                    ctaLinkUrl = jsonObject.getString("cta_link_url");
                } catch (JSONException e) {
                    // Log reason of failure
                    Log.e("JSON Parser!", "Error parsing data " + e.toString());
                }
                // If this is a phone number
                if (ctaLinkUrl.startsWith("tel:")) {
                    // Send to phone app
                    Intent callIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(ctaLinkUrl));
                    startActivity(callIntent);
                } else {
                    // Send to web view
                    Intent webViewActivity = new Intent(activity, WebViewActivity.class);
                    // The web view gets the full cta JSON under video_cta, not just the extracted
                    // link.
                    webViewActivity.putExtra("video_title", cta[0]);
                    webViewActivity.putExtra("video_cta", cta[1]);
                    // Start the activity
                    startActivity(webViewActivity);
                }
            }
        });
        // Force our adapter onto the recyclerview
        favoritesView.setAdapter(favoritesAdapter);

    }

    // Create a ViewPager pager adapter
    class ShopPagerAdapter extends PagerAdapter{

        // Returns total number of pages
        @Override public int getCount() {
            // Must stay in step with getPageTitle and instantiateItem, which only know positions 0
            // and 1.
            return 2;
        }

        // Returns true if a particular object is from a particular page
        @Override public boolean isViewFromObject(View view, Object object) {
            // Each page object is its view, so an identity check is enough.
            return view == object;
        }

        // Tab Titles
        @Override public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "Timeline";
                case 1:
                    return "Favorites";
            }
            // Positions other than 0 and 1 get no title.
            return null;
        }

        // Look up the existing page view for the position
        @Override public Object instantiateItem(ViewGroup container, int position) {
            // Pages are found by id in the activity layout rather than inflated, so both must
            // already exist there. Any position other than 1 yields the timeline page.
            int resId = R.id.shop_page_timeline;
            switch (position) {
                case 1:
                    resId = R.id.shop_page_favorites;
                    break;
            }
            return findViewById(resId);
        }

        // Remove the view at "position" from "container"
        @Override public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

    }

    @Override protected void onResume() {
        super.onResume();
        // Create the necessary loader to retrieve recyclerview data
        getSupportLoaderManager().initLoader(14, null, activity);
        // Both loaders are requested on every resume, favorites first. Both adapters must exist by
        // then, which onCreate ensures.
        getSupportLoaderManager().initLoader(16, null, activity);
    }
}
