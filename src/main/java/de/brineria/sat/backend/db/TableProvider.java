/*
 * Passes each ContentProvider call straight to one SQLite table and ignores the uri argument, so
 * projection and selection alone choose the rows. Every insert, update and delete notifies
 * contentUri. Subclasses supply the table name, URI and open helper, and onCreate must build the
 * helper before any other call arrives.
 */
package de.brineria.sat.backend.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Content provider for one table. Queries watch the table's URI and every change notifies it, so
 * CursorLoaders reload. insert returns "table/_id", which the callers read the id from.
 */
public abstract class TableProvider extends ContentProvider {
	private final String table;
	private final Uri contentUri;
	private SQLiteOpenHelper helper;

	protected TableProvider(String table, Uri contentUri) {
		this.table = table;
		this.contentUri = contentUri;
	}

	protected abstract SQLiteOpenHelper createHelper(Context context);

	@Override
	public boolean onCreate() {
		helper = createHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = helper.getReadableDatabase().query(table, projection, selection, selectionArgs, null, null, sortOrder);
		// The cursor watches the fixed contentUri rather than the caller's uri, so a CursorLoader
		// on this table reloads after any write made through this provider.
		cursor.setNotificationUri(getContext().getContentResolver(), contentUri);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = helper.getWritableDatabase().insert(table, null, values);
		getContext().getContentResolver().notifyChange(contentUri, null);
		// Returns a relative URI: for example, table actors and new row 7 give "actors/7". Because
		// SQLiteDatabase.insert returns -1 when it fails, a failed insert gives "actors/-1".
		return Uri.parse(table + "/" + id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = helper.getWritableDatabase().update(table, values, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(contentUri, null);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = helper.getWritableDatabase().delete(table, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(contentUri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		// No MIME type is reported for any URI.
		return null;
	}
}
