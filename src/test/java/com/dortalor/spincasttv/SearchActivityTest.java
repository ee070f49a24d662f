/*
 * Tests SearchActivity in its two modes: a CategoryId extra lists that category's videos, and an
 * ACTION_SEARCH intent lists the videos that match its query. setUp initialises the image loader
 * for the row thumbnails and seeds three Video rows in catnature and one Promo row in catnews. The
 * rows helper waits until every adapter item is laid out, then returns AndroidHost's text
 * description of the screen, cut off before the drawer's list.
 */
package com.dortalor.spincasttv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import apphost.AndroidHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** A category's videos, or the videos that match a search. */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    @Before
    public void setUp() {
        StandIn.initImageLoader();
        SpincastDatabaseHelper db = new SpincastDatabaseHelper(RuntimeEnvironment.getApplication());
        db.upsertVideoIndex("catnature", "menu", 1, "Nature", "Video", "Rivers", "Water in motion", "http://cdn/r.jpg", "vrivers", "");
        db.upsertVideoIndex("catnature", "menu", 1, "Nature", "Video", "Forests", "Down to the river bank", "http://cdn/f.jpg", "vforests", "");
        db.upsertVideoIndex("catnature", "menu", 1, "Nature", "Video", "Deserts", "Sand and sun", "http://cdn/d.jpg", "vdeserts", "");
        // This row's title matches "river" but its type is Promo, so its absence from the search
        // results shows that only Video rows are searched.
        db.upsertVideoIndex("catnews", "menu", 2, "News", "Promo", "River news", "Not a video", "http://cdn/n.jpg", "vpromo", "");
    }

    private static String rows(SearchActivity activity) {
        RecyclerView list = activity.findViewById(R.id.search_activity_recycler_view);
        AndroidHost.runUntil(() -> list.getAdapter().getItemCount() > 0 && list.getChildCount() == list.getAdapter().getItemCount(), 5000);
        // Drops everything from the newline before material_drawer_recycler_view to the end; the
        // trailing pattern matches across line breaks, so the whole drawer part goes.
        return AndroidHost.describe(activity).replaceAll("\\n\\s+material_drawer_recycler_view[\\s\\S]*", "");
    }

    @Test
    public void aCategoryListsItsVideosByTitleAndATapOpensThePlayer() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class).putExtra("CategoryId", "catnature");
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();

        // The rows were inserted as Rivers, Forests, Deserts and come back sorted by title.
        assertEquals("SearchActivity\n  search_activity_recycler_view (3 rows)\n    Deserts | Sand and sun\n"
                + "    Forests | Down to the river bank\n    Rivers | Water in motion", rows(activity));

        ((RecyclerView) activity.findViewById(R.id.search_activity_recycler_view)).getChildAt(1).performClick();
        // By that order child 1 is Forests; its title and video id travel to the player as extras.
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("Forests", player.getStringExtra("video_title"));
        assertEquals("vforests", player.getStringExtra("video_urls"));
    }

    @Test
    public void aSearchListsVideosWhoseTitleOrSubtitleMatchAndToastsTheQuery() {
        Intent intent = new Intent(Intent.ACTION_SEARCH).setClass(RuntimeEnvironment.getApplication(), SearchActivity.class)
                .putExtra(SearchManager.QUERY, " river ");
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();

        // The toast shows the raw query, with its surrounding spaces kept.
        assertEquals("Query  river ", ShadowToast.getTextOfLatestToast());
        // Forests matches on its subtitle. Rivers can only match if the query's spaces are dropped
        // and case is ignored. Deserts matches in neither field.
        assertEquals("SearchActivity\n  search_activity_recycler_view (2 rows)\n    Forests | Down to the river bank\n"
                + "    Rivers | Water in motion", rows(activity));
        assertTrue(activity.findViewById(R.id.appToolbarBasicSearchView) != null);
    }
}
