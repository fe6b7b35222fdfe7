/*
 * Lists every news entry, newest date first. Loader 0 supplies a CursorLoader over the news
 * provider, and onLoadFinished swaps that cursor into a NewsListAdapter. The adapter maps four
 * columns onto each row's views. Tapping a row moves the adapter's cursor to that position, reads
 * its _id and opens NewsDetailActivity with it. The adapter starts without a cursor, so the list
 * stays empty until the loader delivers.
 */
package de.brineria.sat.news;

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

import de.brineria.sat.FooterListActivity;
import de.brineria.sat.MainScreen;
import de.brineria.sat.R;
import de.brineria.sat.backend.db.NewsProvider;

/**
 * Activity für die Anzeige der Newsliste.
 */
public class NewsListActivity extends FooterListActivity implements LoaderManager.LoaderCallbacks<Cursor> {
	/** Adapter für die Newsliste */
	private NewsListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_list_screen);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		initializeList();
	}

	/**
	 * Initialisiert die Newsliste
	 */
	private void initializeList() {
		// initLoader reuses an existing loader with id 0 after a configuration change instead of
		// creating a new one.
		getLoaderManager().initLoader(0, null, this);

		// Listeneinträge für die Anzeige von dem SimpleCursorAdapter übersetzen
		String[] from = new String[] {
				"picturethumbsduri",
				"title",
				"date",
				"description"
		};
		// Paired by index with from: picturethumbsduri goes to imageNewsPhoto, date to
		// textNewsDate, and so on; both arrays need the same length and order.
		int[] to = new int[] {
				R.id.imageNewsPhoto,
				R.id.textNewsTitle,
				R.id.textNewsDate,
				R.id.textNewsTeaser
		};

		// Adapter mit der Liste verknüpfen
		adapter = new NewsListAdapter(this, R.layout.news_listitem, null, from, to, 0);
		// The adapter has no cursor here; rows appear only after onLoadFinished.
		setListAdapter(adapter);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// Einen News-Eintrag wurde angeklickt

		// Id des Eintrags auslesen
		Cursor c = adapter.getCursor();
		// Each list position matches the cursor row with the same index.
		c.moveToPosition(position);

		// Detail-Activity starten
		Intent detailIntent = new Intent(this, NewsDetailActivity.class);
		detailIntent.putExtra(NewsDetailActivity.ARG_ID, c
				.getInt(c.getColumnIndex("_id")));
		startActivity(detailIntent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
			// Home-Button
			case android.R.id.home:
				// Up from the list goes to the main screen.
				NavUtils.navigateUpTo(this, new Intent(this, MainScreen.class));
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Cursor ermitteln
		String sortOrder = "date DESC";
		// A null projection and null selection return all columns of all rows, sorted by date
		// descending.
		CursorLoader cursorLoader = new CursorLoader(this, NewsProvider.CONTENT_URI,
				null, null, null, sortOrder);
		return cursorLoader;
	}

	/**
	 * swapCursor does not close the old cursor, which is left to the loader.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// Adapter mit neuem Dataset versorgen
		adapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference before the loader releases its cursor.
		adapter.swapCursor(null);
	}
}
