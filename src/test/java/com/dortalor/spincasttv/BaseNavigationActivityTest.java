/*
 * Robolectric tests of the navigation shell that WatchActivity and ShopActivity share: the
 * drawer's category list, the bottom navigation bar and the order in which back presses are
 * handled. The drawer helper takes the first DrawerLayout found under the window's decor view.
 * openDrawer clicks the first ImageButton in the toolbar, then polls for up to 5 s until that
 * drawer reports its START side open, because opening animates. Navigation is checked through the
 * intents Robolectric's shadow records, so no target screen is actually launched.
 */
package com.dortalor.spincasttv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageButton;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import apphost.AndroidHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The navigation shell of every tabbed screen. */
@RunWith(RobolectricTestRunner.class)
public class BaseNavigationActivityTest {

    private static DrawerLayout drawer(WatchActivity activity) {
        return AndroidHost.find(activity.getWindow().getDecorView(), DrawerLayout.class).get(0);
    }

    private static void openDrawer(WatchActivity activity) {
        AndroidHost.find(activity.findViewById(R.id.appToolbarBasic), ImageButton.class).get(0).performClick();
        assertTrue(AndroidHost.runUntil(activity, () -> drawer(activity).isDrawerOpen(GravityCompat.START), 5000));
    }

    @Test
    public void drawerListsMenuCategoriesByTitleAndATapOpensTheirVideos() throws Exception {
        SpincastDatabaseHelper db = new SpincastDatabaseHelper(RuntimeEnvironment.getApplication());
        // Two categories have type "menu" and one has type "promo". Only the menu ones are
        // expected in the drawer, which gives the count of 2 below.
        db.upsertCategoryIndex("catnews", "menu", 1, "News");
        db.upsertCategoryIndex("catcook", "menu", 2, "Cooking");
        db.upsertCategoryIndex("catpromo", "promo", 3, "Adverts");
        ActivityController<WatchActivity> controller = Robolectric.buildActivity(WatchActivity.class).setup();
        // The drawer is opened before recreate, so the list is checked on a recreated activity
        // whose drawer was open.
        openDrawer(controller.get());

        controller.recreate();
        WatchActivity activity = controller.get();
        FastScrollRecyclerView list = activity.findViewById(R.id.material_drawer_recycler_view);
        CategoryAdapter adapter = (CategoryAdapter) list.getAdapter();
        assertEquals(2, adapter.getItemCount());
        // Sections are the first letters in title order, so Cooking comes before News even though
        // News has the lower priority number.
        assertEquals("C", adapter.getSectionName(0));
        assertEquals("N", adapter.getSectionName(1));
        // Waits up to 5 s for both rows to be laid out before one is clicked.
        AndroidHost.runUntil(() -> list.getChildCount() == 2, 5000);
        // By that order child 0 is Cooking, which is why the catcook extra is expected below.
        list.getChildAt(0).performClick();

        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("catcook", search.getStringExtra("CategoryId"));
    }

    @Test
    public void watchOpensTheWatchScreenAndTheOtherTabsAreComingSoon() {
        ShopActivity activity = Robolectric.buildActivity(ShopActivity.class).setup().get();
        BottomNavigationView bar = activity.findViewById(R.id.appBottomNavigationBar);

        bar.findViewById(R.id.connect_navigation).performClick();
        // The Connect tab only shows a toast: the Shop tab stays selected and no activity is
        // started.
        assertEquals("Coming soon...", ShadowToast.getTextOfLatestToast().trim());
        assertEquals(R.id.shop_navigation, bar.getSelectedItemId());
        assertNull(shadowOf(activity).getNextStartedActivity());

        bar.findViewById(R.id.watch_navigation).performClick();
        assertEquals(WatchActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backCollapsesTheSearchThenClosesTheDrawerThenLeaves() {
        WatchActivity activity = Robolectric.buildActivity(WatchActivity.class).setup().get();
        SearchView search = activity.findViewById(R.id.appToolbarBasicSearchView);
        openDrawer(activity);
        search.setIconified(false);

        // Search is expanded while the drawer is open, so the first back press must collapse only
        // the search.
        activity.onBackPressed();
        assertTrue(search.isIconified());
        assertTrue(drawer(activity).isDrawerOpen(GravityCompat.START));

        activity.onBackPressed();
        // The drawer closes by animation, so its state is polled, and the activity must still be
        // running afterwards.
        assertTrue(AndroidHost.runUntil(activity, () -> !drawer(activity).isDrawerOpen(GravityCompat.START), 5000));
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
