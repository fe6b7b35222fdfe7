/*
 * Lists the events flagged as favorites and opens the detail screen for a tapped row. onCreate
 * starts a cursor loader and builds an adapter that begins with no cursor. The loader asks the
 * event provider for rows with favorite=1, ordered by start date and then start time, and each
 * result is swapped into the adapter. A tap reads the row's _id from the adapter's current cursor
 * and passes it to ProgramDetailActivity.
 */
package de.brineria.sat.program;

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
import de.brineria.sat.backend.db.EventProvider;

public class FavoritesActivity extends FooterListActivity implements
		LoaderManager.LoaderCallbacks<Cursor> {

	private ProgramListAdapter adapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.favorite_list_screen);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		initializeList();

	}
	
	/**
	 * Starts loader 0 with this activity as its callbacks and builds the adapter. The column and
	 * view arrays pair by index, so title fills the name view and teaser fills the teaser view.
	 */
	private void initializeList(){
		// initialize the loader for EventProvider
		getLoaderManager().initLoader(0, null, this);

		/*
		 * For the cursor adapter, specify which columns go into which views
		 */
		String[] fromColumns = { "title",
				"teaser", "startdate",
				"starttime" };
		int[] toViews = { R.id.textEventName, R.id.textEventTeaser, R.id.textEventStartdate,
				R.id.textEventStarttime };

		// Create an empty adapter we will use to display the loaded data.
		adapter = new ProgramListAdapter(this, R.layout.favorites_listitem,
				null, fromColumns, toViews, 0);
		setListAdapter(adapter);

				
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// retrieve clicked Event from db
		Cursor c = adapter.getCursor();
		// List positions follow cursor order, so moving the cursor to the tapped position makes
		// the next column read return that row's _id.
		c.moveToPosition(position);

		// start new Activity to show details
		Intent detailIntent = new Intent(this, ProgramDetailActivity.class);
		detailIntent.putExtra(ProgramDetailActivity.ARG_ID,
				c.getInt(c.getColumnIndex("_id")));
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

		CursorLoader cursorLoader = new CursorLoader(this,
				EventProvider.CONTENT_URI, null, "favorite=1", null,
				"startdate ASC, starttime ASC");
		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		adapter.swapCursor(data);

	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Dropping the cursor when the loader resets keeps the list from reading data the loader
		// no longer provides.
		adapter.swapCursor(null);

	}
}
