/*
 * Shows three tabbed lists of videos and opens the player for a tapped item. A ViewPager pages
 * between three views that already exist in the layout, and each holds a RecyclerView whose
 * adapter is fed by a cursor loader. Loader id 2 reads live channel rows, id 4 new rows, and id 6
 * popular rows, which appear under the Loved tab. Loaders start in onResume, and the three loader
 * callbacks route each cursor to its adapter by those same ids. Every item click starts
 * VideoPlayerActivity with the title and asset id in the extras that activity reads.
 */
package com.dortalor.spincasttv;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

public class WatchActivity extends CursorActivity {

    private WatchActivity activity;
    private ViewPager viewPager;
    private RecyclerView liveRecycler;
    private RecyclerView newRecycler;
    private RecyclerView lovedRecycler;
    private WatchLiveAdapter liveAdapter;
    private WatchNewAdapter newAdapter;
    private WatchLovedAdapter lovedAdapter;

    /**
     * Hands each finished cursor to the D method of the adapter for its loader id; any id other
     * than 2, 4 or 6 throws.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case 2:
                liveAdapter.D(data);
                break;
            case 4:
                newAdapter.D(data);
                break;
            case 6:
                lovedAdapter.D(data);
                break;
            default:
                throw new UnsupportedOperationException("Unknown loader id: " + loader.getId());
        }
    }

    /**
     * Each loader queries the data provider directly instead of the content URI, which serves only
     * as the notification URI. A change notified on that URI, or on the cursor's own content,
     * reloads the list. Calling getCount makes the query run on the loader's background thread
     * rather than on first use in the UI.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case 2:
                Uri baseUri = Uri.parse("content://com.dortalor.spincasttv/spincast_tv/livechannel_index");
                return new CursorLoader(activity, baseUri, null, null, null, null) {
                    private final Loader.ForceLoadContentObserver observer =
                            new Loader.ForceLoadContentObserver();

                    @Override
                    public Cursor loadInBackground() {
                        Cursor cursor = WatchActivity.this.dataProvider.getLiveChannelRows();
                        if (cursor != null) {
                            cursor.getCount();
                            cursor.registerContentObserver(observer);
                            cursor.setNotificationUri(getContext().getContentResolver(), getUri());
                        }
                        return cursor;
                    }
                };
            case 4:
                baseUri = Uri.parse("content://com.dortalor.spincasttv/spincast_tv/listnew_index");
                return new CursorLoader(activity, baseUri, null, null, null, null) {
                    private final Loader.ForceLoadContentObserver observer =
                            new Loader.ForceLoadContentObserver();

                    @Override
                    public Cursor loadInBackground() {
                        Cursor cursor = WatchActivity.this.dataProvider.getListNewRows();
                        if (cursor != null) {
                            cursor.getCount();
                            cursor.registerContentObserver(observer);
                            cursor.setNotificationUri(getContext().getContentResolver(), getUri());
                        }
                        return cursor;
                    }
                };
            // The Loved tab's loader reads the popular rows.
            case 6:
                baseUri = Uri.parse("content://com.dortalor.spincasttv/spincast_tv/listpopular_index");
                return new CursorLoader(activity, baseUri, null, null, null, null) {
                    private final Loader.ForceLoadContentObserver observer =
                            new Loader.ForceLoadContentObserver();

                    @Override
                    public Cursor loadInBackground() {
                        Cursor cursor = WatchActivity.this.dataProvider.getListPopularRows();
                        if (cursor != null) {
                            cursor.getCount();
                            cursor.registerContentObserver(observer);
                            cursor.setNotificationUri(getContext().getContentResolver(), getUri());
                        }
                        return cursor;
                    }
                };
        }
        throw new UnsupportedOperationException("Unknown loader id: " + id);
    }

    /**
     * Passes null to the D method of each adapter when its loader is reset, with the same id
     * mapping and the same exception for unknown ids.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        switch (loader.getId()) {
            case 2:
                liveAdapter.D(null);
                break;
            case 4:
                newAdapter.D(null);
                break;
            case 6:
                lovedAdapter.D(null);
                break;
            default:
                throw new UnsupportedOperationException("Unknown loader id: " + loader.getId());
        }
    }

    /**
     * The activity field is set first because every listener and adapter below uses it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;

        viewPager = findViewById(R.id.watch_activitiy_view_pager);
        // Keeps all three pages attached, as instantiateItem finds views in the layout instead of
        // inflating them.
        viewPager.setOffscreenPageLimit(3);
        WatchActivity.TabsAdapter adapter = new WatchActivity.TabsAdapter();
        viewPager.setAdapter(adapter);

        TabLayout tabLayout = findViewById(R.id.watch_tabs);
        tabLayout.setupWithViewPager(viewPager);

        liveRecycler = findViewById(R.id.watch_page_live_recycler_view);
        liveRecycler.setLayoutManager(new LinearLayoutManager(activity));
        // Each list keeps up to 25 off-screen item views cached so they can be reused without
        // rebinding.
        liveRecycler.setItemViewCacheSize(25);
        liveRecycler.setDrawingCacheEnabled(true);
        liveAdapter = new WatchLiveAdapter(activity);
        // asset_id holds the title at index 0 and the asset id at index 1. VideoPlayerActivity
        // reads them as video_title and video_urls and builds its playlist URL from the latter.
        // The three click listeners are identical.
        liveAdapter.setOnItemClickListener(new WatchLiveAdapter.WatchLiveItemClickListener() {
            @Override
            public void onItemClick(View v, String[] asset_id) {
                Intent intent = new Intent(activity, VideoPlayerActivity.class);
                intent.putExtra("video_title", asset_id[0]);
                intent.putExtra("video_urls", asset_id[1]);
                startActivity(intent);
            }
        });
        liveRecycler.setAdapter(liveAdapter);

        newRecycler = findViewById(R.id.watch_page_new_recycler_view);
        newRecycler.setLayoutManager(new LinearLayoutManager(activity));
        newRecycler.setItemViewCacheSize(25);
        newRecycler.setDrawingCacheEnabled(true);
        newAdapter = new WatchNewAdapter(activity);
        newAdapter.setOnItemClickListener(new WatchNewAdapter.WatchNewItemClickListener() {
            @Override
            public void onItemClick(View v, String[] asset_id) {
                Intent intent = new Intent(activity, VideoPlayerActivity.class);
                intent.putExtra("video_title", asset_id[0]);
                intent.putExtra("video_urls", asset_id[1]);
                startActivity(intent);
            }
        });
        newRecycler.setAdapter(newAdapter);

        lovedRecycler = findViewById(R.id.watch_page_loved_recycler_view);
        lovedRecycler.setLayoutManager(new LinearLayoutManager(activity));
        lovedRecycler.setItemViewCacheSize(25);
        lovedRecycler.setDrawingCacheEnabled(true);
        lovedAdapter = new WatchLovedAdapter(activity);
        lovedAdapter.setOnItemClickListener(new WatchLovedAdapter.WatchLovedItemClickListener() {
            @Override
            public void onItemClick(View v, String[] asset_id) {
                Intent intent = new Intent(activity, VideoPlayerActivity.class);
                intent.putExtra("video_title", asset_id[0]);
                intent.putExtra("video_urls", asset_id[1]);
                startActivity(intent);
            }
        });
        lovedRecycler.setAdapter(lovedAdapter);
    }

    /**
     * Runs on every resume. initLoader reuses an existing loader with the same id instead of
     * creating another, and delivers its last cursor again if it already has one.
     */
    @Override
    protected void onResume() {
        super.onResume();
        getSupportLoaderManager().initLoader(2, null, activity);
        getSupportLoaderManager().initLoader(4, null, activity);
        getSupportLoaderManager().initLoader(6, null, activity);
    }

    @Override
    public Integer getLayoutResId() {
        return R.layout.watch_activity;
    }

    @Override
    public Integer getNavigationIndex() {
        return 0;
    }

    /**
     * Pages are the three views already present in the layout; this adapter neither inflates them
     * nor adds them to the container.
     */
    class TabsAdapter extends androidx.viewpager.widget.PagerAdapter {
        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "Live TV";
                case 1:
                    return "New";
                case 2:
                    return "Loved";
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            return 3;
        }

        /**
         * A page's key object is the view itself, so a page matches only by identity.
         */
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * Positions outside 0 to 2 fall back to the live page.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            int resId = R.id.watch_page_live;
            switch (position) {
                case 0:
                    resId = R.id.watch_page_live;
                    break;
                case 1:
                    resId = R.id.watch_page_new;
                    break;
                case 2:
                    resId = R.id.watch_page_loved;
                    break;
            }
            return findViewById(resId);
        }

        /**
         * Removes the page view from the pager. With an offscreen limit of 3 and only three pages,
         * every page stays within the retained range.
         */
        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }
    }

}
