package com.dortalor.spincasttv;

import android.database.Cursor;

/**
 * Base for navigation screens that also load data through a Cursor loader.
 */
public abstract class CursorActivity extends BaseNavigationActivity implements c.k.a.a.a_2<Cursor> {

}
