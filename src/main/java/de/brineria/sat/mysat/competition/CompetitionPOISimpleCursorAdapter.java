package de.brineria.sat.mysat.competition;

import android.content.Context;
import android.database.Cursor;
import android.widget.SimpleCursorAdapter;

/**
 * Binds the photo points offered by SelectPhotoDialog; an item is the SelectedPhoto of its row.
 */
public class CompetitionPOISimpleCursorAdapter extends SimpleCursorAdapter {
	public CompetitionPOISimpleCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
		super(context, layout, c, from, to, flags);
	}

	@Override
	public Object getItem(int position) {
		Cursor c = (Cursor) super.getItem(position);
		return new SelectedPhoto(c.getInt(c.getColumnIndex("_id")), c.getString(c.getColumnIndex("title")),
				c.getString(c.getColumnIndex("filename")));
	}
}
