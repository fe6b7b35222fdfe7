/*
 * Serves the gps table through TableProvider using a TourDBOpenHelper, the same helper class the
 * poi and tours providers use; the festival tables use SATDBOpenHelper instead.
 */
package de.brineria.sat.mysat.backend;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import de.brineria.sat.backend.db.TableProvider;

/** The gps table. */
public class GPSContentProvider extends TableProvider {
	public static final Uri CONTENT_URI = Uri.parse("content://de.brineria.sat.mysat.backend.GPSContentProvider/gps");

	public GPSContentProvider() {
		super("gps", CONTENT_URI);
	}

	@Override
	protected SQLiteOpenHelper createHelper(Context context) {
		return new TourDBOpenHelper(context);
	}
}
