package com.dortalor.spincasttv;

import android.database.Cursor;

import androidx.loader.app.LoaderManager;

/**
 * Base for navigation screens that also load data through a Cursor loader.
 */
public abstract class CursorActivity extends BaseNavigationActivity implements LoaderManager.LoaderCallbacks<Cursor> {

}
