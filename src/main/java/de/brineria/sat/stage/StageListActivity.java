/*
 * Shows each stage as one line of text taken from its title column. A CursorLoader reads the
 * stages from StageProvider sorted by title, and tapping a row opens StageDetailActivity with that
 * row's id. StageProvider notifies on every change, so the loader delivers a fresh cursor, and
 * swapCursor puts it into the adapter in place of the old one.
 */
package de.brineria.sat.stage;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import de.brineria.sat.FooterListActivity;
import de.brineria.sat.MainScreen;
import de.brineria.sat.R;
import de.brineria.sat.backend.db.StageProvider;

/**
 * Lists the stages by title. Tapping one opens its detail screen.
 */
public class StageListActivity extends FooterListActivity implements LoaderManager.LoaderCallbacks<Cursor> {
	private SimpleCursorAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stage_list_screen);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		getLoaderManager().initLoader(0, null, this);
		// The adapter starts with no cursor, so the list stays empty until onLoadFinished swaps in
		// the loaded one; flag 0 leaves watching for changes to the loader.
		adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, null,
				new String[] { "title" }, new int[] { android.R.id.text1 }, 0);
		setListAdapter(adapter);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// The adapter's item id is the stage's _id.
		Intent detailIntent = new Intent(this, StageDetailActivity.class);
		// The long row id is cast to int because ARG_ID is passed as an int extra.
		detailIntent.putExtra(StageDetailActivity.ARG_ID, (int) id);
		startActivity(detailIntent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			NavUtils.navigateUpTo(this, new Intent(this, MainScreen.class));
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new CursorLoader(this, StageProvider.CONTENT_URI, null, null, null, "title ASC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		adapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the cursor before the loader closes it, so the list never reads from a closed
		// cursor.
		adapter.swapCursor(null);
	}
}
