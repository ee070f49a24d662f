/*
 * Shared base for screens that show a toolbar with a search view, a bottom navigation bar and a
 * slide-out drawer listing categories read from SpincastDatabaseHelper. onCreate inflates the
 * subclass layout, wires up search, the bottom bar and the drawer, then fills the drawer's
 * fast-scroll list through CategoryAdapter. Tapping a category opens SearchActivity, tapping the
 * watch tab opens WatchActivity, and the other tabs only show a toast. Back presses, drawer slides
 * and the toolbar's navigation button each first collapse an expanded search view. The drawer's
 * state is saved into the instance bundle and restored from it.
 */
package com.dortalor.spincasttv;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * Acts as its own click listener for both the drawer's category rows and the bottom bar, so
 * subclasses get both behaviours without extra wiring.
 */
public abstract class BaseNavigationActivity extends AppCompatActivity implements CategoryAdapter.OnItemClickListener, BottomNavigationView.OnNavigationItemSelectedListener {

	protected Toolbar toolbar;
	protected SearchView searchView;
	protected BottomNavigationView bottomNavigation;
	/**
	 * Set to this at the start of onCreate and passed wherever a Context or listener is needed; it
	 * is null before onCreate runs.
	 */
	private BaseNavigationActivity context;
	/**
	 * The category drawer built in onCreate; onBackPressed checks it for null before asking
	 * whether it is open, and onSaveInstanceState stores its state.
	 */
	private Drawer bottomSheet;
	private FastScrollRecyclerView recyclerView;
	private CategoryAdapter adapter;
	protected SpincastDatabaseHelper dataProvider;

	/**
	 * Layout that onCreate inflates; it must contain the toolbar, search view and bottom bar ids
	 * looked up there, or findViewById returns null and setup fails.
	 */
	public abstract Integer getLayoutResId();
	/**
	 * Zero-based index of this screen's bottom-bar item, checked on create and again on every
	 * resume.
	 */
	public abstract Integer getNavigationIndex();

	// user wants a category:
	@Override
	public void onItemClick(View view, int position) {
		// The row position is turned back into the category's id (index 0 of its String[] row),
		// which is sent as the CategoryId extra.
		Intent intent = new Intent(context, SearchActivity.class);
		String categoryId = adapter.getCategoryId(position);
		intent.putExtra("CategoryId", categoryId);
		startActivity(intent);
	}

	@Override
	public void onBackPressed() {
		// Back is consumed in a fixed order: an expanded search is cleared and collapsed first,
		// then an open drawer is closed, and only when neither applies does the default back
		// handling run.
		if (!searchView.isIconified()) {
			searchView.setQuery("", false);
			searchView.clearFocus();
			searchView.setIconified(true);
		} else if (bottomSheet != null && bottomSheet.isDrawerOpen()) {
			bottomSheet.closeDrawer();
		} else {
			super.onBackPressed();
		}
	}

	public static class NavigationHelper {

		/**
		 * Turns off the bar's shifting mode by writing false into the private boolean field
		 * mShiftingMode of the bar's first child, which must be a BottomNavigationMenuView or the
		 * cast throws.
		 */
		public static void disableShiftMode(BottomNavigationView view) {
			BottomNavigationMenuView menuView = (BottomNavigationMenuView) view.getChildAt(0);
			try {
				// If the material library has no such field, NoSuchFieldException is caught and
				// logged, and the bar keeps its default behaviour instead of crashing.
				Field shiftingMode = menuView.getClass().getDeclaredField("mShiftingMode");
				shiftingMode.setAccessible(true);
				shiftingMode.setBoolean(menuView, false);
				shiftingMode.setAccessible(false);
				for (int i = 0; i < menuView.getChildCount(); i++) {
					BottomNavigationItemView item = (BottomNavigationItemView) menuView.getChildAt(i);
				}
			} catch (NoSuchFieldException e) {
				Log.e("ERROR NO SUCH FIELD", "Unable to get shift mode field");
			} catch (IllegalAccessException e) {
				Log.e("ERROR ILLEGAL ALG", "Unable to change value of shift mode");
			}
		}
	}

	@Override
	public boolean onNavigationItemSelected(MenuItem item) {
		int id = item.getItemId();
		MenuItem menuItem = bottomNavigation.getMenu().getItem(getNavigationIndex());
		// The return value follows BottomNavigationView's contract: true marks the tapped item as
		// selected, and false leaves the current selection in place.
		switch (id) {
			case R.id.watch_navigation:
				Intent watchIntent = new Intent(context, WatchActivity.class);
				startActivity(watchIntent);
				break;
			case R.id.remote_navigation:
			case R.id.connect_navigation:
			case R.id.shop_navigation:
				// Returning false keeps this screen's own item highlighted while the toast is
				// shown.
				Toast.makeText(context, "Coming soon... ", Toast.LENGTH_SHORT).show();
				return false;
			default:
				break;
		}
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout has to be set before any findViewById below, since each lookup searches the
		// inflated content.
		setContentView(getLayoutResId());
		context = this;
		// Created here because getMenuCategories at the end of this method reads the drawer rows
		// from it.
		this.dataProvider = new SpincastDatabaseHelper(context);
		this.toolbar = this.findViewById(R.id.appToolbarBasic);
		// getSupportActionBar returns this toolbar only after setSupportActionBar, so this order
		// is required; the title is then hidden.
		this.setSupportActionBar(toolbar);
		androidx.appcompat.app.ActionBar actionBar = this.getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		this.searchView = this.findViewById(R.id.appToolbarBasicSearchView);
		SearchManager searchManager = (SearchManager) this.getSystemService(Context.SEARCH_SERVICE);
		// Links the search view to the searchable metadata registered for this activity's
		// component, so submitted queries are dispatched by the system search service.
		this.searchView.setSearchableInfo(searchManager.getSearchableInfo(this.getComponentName()));
		this.bottomNavigation = this.findViewById(R.id.appBottomNavigationBar);
		this.bottomNavigation.setOnNavigationItemSelectedListener(context);
		// Highlights this screen's tab using the index the subclass supplies.
		this.bottomNavigation.getMenu().getItem(getNavigationIndex()).setChecked(true);
		NavigationHelper.disableShiftMode(this.bottomNavigation);
		// withSavedInstance restores the drawer from the bundle that onSaveInstanceState fills.
		this.bottomSheet = new DrawerBuilder()
			.withActivity(context)
			.withToolbar(toolbar)
			.withTranslucentStatusBar(false)
			.withActionBarDrawerToggle(true)
			.withActionBarDrawerToggleAnimated(true)
			.withCloseOnClick(true)
			.withSavedInstance(savedInstanceState)
			.withOnDrawerListener(new Drawer.OnDrawerListener() {
				@Override
				public void onDrawerOpened(View bottomSheet) {
					// nothing
				}
				// Called repeatedly while the drawer moves, so a search left open is cleared and
				// collapsed as soon as the drawer starts to slide.
				@Override
				public void onDrawerSlide(View bottomSheet, float newState) {
					if (!searchView.isIconified()) {
						searchView.setQuery("", false);
						searchView.clearFocus();
						searchView.setIconified(true);
					}
				}
				@Override
				public void onDrawerClosed(View bottomSheet) {
					// nothing
				}
			})
			.build();
		// Set after build() so this handler replaces any navigation listener installed earlier;
		// like onBackPressed, it collapses search before the drawer opens.
		this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!searchView.isIconified()) {
					searchView.setQuery("", false);
					searchView.clearFocus();
					searchView.setIconified(true);
				}
				bottomSheet.openDrawer();
			}
		});
		// The drawer's list must be a FastScrollRecyclerView, otherwise this cast throws
		// ClassCastException.
		recyclerView = (FastScrollRecyclerView) this.bottomSheet.getRecyclerView();
		recyclerView.setThumbColor(getResources().getColor(R.color.spincast_logo_red));
		recyclerView.setPopupBgColor(getResources().getColor(R.color.spincast_logo_red));
		recyclerView.setLayoutManager(new LinearLayoutManager(context));
		// Keeps up to 25 off-screen rows bound so that scrolling back through the list does not
		// rebind them.
		recyclerView.setItemViewCacheSize(25);
		recyclerView.setDrawingCacheEnabled(true);
		// Each row is a String[] with the category id at index 0 and its title at index 1, which
		// is the layout CategoryAdapter reads.
		ArrayList<String[]> categories = dataProvider.getMenuCategories();
		this.adapter = new CategoryAdapter(context, categories);
		this.adapter.setOnItemClickListener(context);
		recyclerView.setAdapter(this.adapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-checked on every resume because tapping the watch tab returns true, which leaves that
		// tab marked in this screen's bar when the user comes back.
		this.bottomNavigation.getMenu().getItem(getNavigationIndex()).setChecked(true);
		NavigationHelper.disableShiftMode(this.bottomNavigation);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Drawer state goes into the same bundle that onCreate later passes to withSavedInstance.
		this.bottomSheet.saveInstanceState(outState);
		super.onSaveInstanceState(outState);
	}
}
