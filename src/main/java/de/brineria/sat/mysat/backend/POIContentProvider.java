/*
 * Serves the poi table through TableProvider using a TourDBOpenHelper, the same helper class the
 * gps and tours providers use; the festival tables use SATDBOpenHelper instead.
 */
package de.brineria.sat.mysat.backend;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import de.brineria.sat.backend.db.TableProvider;

/** The poi table. */
public class POIContentProvider extends TableProvider {
	public static final Uri CONTENT_URI = Uri.parse("content://de.brineria.sat.mysat.backend.POIContentProvider/poi");

	public POIContentProvider() {
		super("poi", CONTENT_URI);
	}

	@Override
	protected SQLiteOpenHelper createHelper(Context context) {
		return new TourDBOpenHelper(context);
	}
}
