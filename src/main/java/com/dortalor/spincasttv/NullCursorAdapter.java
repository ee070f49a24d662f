package com.dortalor.spincasttv;

/**
 * Adapter with no cursor, passing null to the base constructor.
 */
public class NullCursorAdapter extends d.a.a.a<Object> {

	protected NullCursorAdapter() {
		super(null);
	}
}
