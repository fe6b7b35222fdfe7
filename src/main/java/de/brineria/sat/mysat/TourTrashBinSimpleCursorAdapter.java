/*
 * Uses the SimpleCursorAdapter behaviour unchanged and overrides nothing, so each row's from
 * columns are bound to its to views as given.
 */
package de.brineria.sat.mysat;

import android.content.Context;
import android.database.Cursor;
import android.widget.SimpleCursorAdapter;

/**
 * Binds the tour rows of TourTrashBinActivity.
 */
public class TourTrashBinSimpleCursorAdapter extends SimpleCursorAdapter {
	public TourTrashBinSimpleCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
		super(context, layout, c, from, to, flags);
	}
}
