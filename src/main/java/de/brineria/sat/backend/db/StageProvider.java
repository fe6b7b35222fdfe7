/*
 * Serves the stages table through TableProvider, which handles every query, write and change
 * notice; this class only supplies the table name, the URI and the open helper.
 */
package de.brineria.sat.backend.db;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/** The stages table. */
public class StageProvider extends TableProvider {
	public static final Uri CONTENT_URI = Uri.parse("content://de.brineria.sat.backend.db.StageProvider/stages");

	public StageProvider() {
		super("stages", CONTENT_URI);
	}

	@Override
	protected SQLiteOpenHelper createHelper(Context context) {
		return new SATDBOpenHelper(context);
	}
}
