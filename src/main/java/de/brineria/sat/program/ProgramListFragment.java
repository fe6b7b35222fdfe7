/*
 * List fragment that shows the events of one day, chosen through setDay, and opens the detail
 * screen on a tap. setDay turns the date string into seconds since the epoch and restarts loader
 * 0. Its query selects events that span that day, or that start on it with no end date, ordered by
 * start time. Each result is swapped into the adapter.
 */
package de.brineria.sat.program;

import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import de.brineria.sat.R;
import de.brineria.sat.backend.db.EventProvider;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ProgramListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>{
	
	private ProgramListAdapter adapter;
	/**
	 * Start of the selected day in seconds; stays 0 until setDay parses a date.
	 */
	private int day = 0;
	
	public void setDay(String dayDate){
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
		try {
			Date date = dateFormat.parse(dayDate);
			// Parsing gives local midnight of that day. Dividing the milliseconds by 1000 gives
			// the seconds compared with startdate and enddate.
			day = (int) ((date.getTime())/1000);
		} catch (ParseException e) {
			e.printStackTrace();
		}	
		// Restarting, rather than initializing, drops the previous query so that onCreateLoader
		// runs with the new day. If parsing failed, day keeps its old value and that query runs
		// again.
		getLoaderManager().restartLoader(0, null, this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.program_list_fragment, container, false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		initializeList();
		super.onCreate(savedInstanceState);
	}

	private void initializeList() {
		// initialize the loader for EventProvider
		getLoaderManager().initLoader(0, null, this);

		/*
		 * For the cursor adapter, specify which columns go into which views
		 */
		String[] fromColumns = { "title", "teaser",
				"starttime" };
		int[] toViews = { R.id.textEventName, R.id.textEventTeaser, R.id.textEventStarttime };

		// Create an empty adapter we will use to display the loaded data.
		adapter = new ProgramListAdapter(getActivity(), R.layout.program_listitem, null,
				fromColumns, toViews, 0);
		setListAdapter(adapter);
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// retrieve clicked event from db
		Cursor c = adapter.getCursor();
		// Rows follow cursor order, so the tapped position selects the row whose _id is passed on.
		c.moveToPosition(position);
		
		// start new Activity to show details
		Intent detailIntent = new Intent(getActivity(), ProgramDetailActivity.class);
		detailIntent.putExtra(ProgramDetailActivity.ARG_ID, c.getInt(c
				.getColumnIndex("_id")));
		startActivity(detailIntent);

	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// events running on this day, or single-day events starting on it
		String whereString = "(startdate<=" + day + " AND " +
				"enddate>=" + day + ") OR (" +
				"startdate=" + day + " AND " +
				"enddate IS NULL)";
		
		// For day D, an event with startdate before D and enddate after D matches the first
		// branch. An event with startdate D and enddate NULL matches the second.
		CursorLoader cursorLoader = new CursorLoader(getActivity(),
				EventProvider.CONTENT_URI, null, whereString, null, "starttime ASC");
		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		adapter.swapCursor(data);
		
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		adapter.swapCursor(null);
		
	}
	
	
}
