package com.dortalor.spincasttv;

/**
 * Adapter with no cursor, passing null to the base constructor.
 */
public abstract class NullCursorAdapter extends d.a.a.a<d.a.a.b_2> {

	protected NullCursorAdapter() {
		super(null);
	}
}
