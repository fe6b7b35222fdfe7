/*
 * Lists tours with status 2 or 3 that are flagged intrashbin=1, loading them through a
 * CursorLoader into a TourTrashBinSimpleCursorAdapter that shows name, date and user. A modal
 * multi-choice action mode collects the checked list positions. Its delete action removes each
 * selected tour's POI media files, then the tour row, its GPS points and its POIs. Its restore
 * action clears the intrashbin flag. The loader callbacks swap the adapter's cursor, and the
 * action handlers read the tour _id values from that cursor.
 */
package de.brineria.sat.mysat;

import android.app.LoaderManager;
import android.content.ContentValues;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import de.brineria.sat.FooterListActivity;
import de.brineria.sat.R;
import de.brineria.sat.mysat.backend.GPSContentProvider;
import de.brineria.sat.mysat.backend.POIContentProvider;
import de.brineria.sat.mysat.backend.TourContentProvider;

import java.io.File;
import java.util.HashSet;

public class TourTrashBinActivity extends FooterListActivity implements LoaderManager.LoaderCallbacks<Cursor>{
	/**
	 * Created in initializeList with a null cursor, so the list stays empty until onLoadFinished
	 * swaps a real cursor in.
	 */
	private TourTrashBinSimpleCursorAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mysat_trashbin_tour);
		
		// The up arrow arrives as android.R.id.home in onOptionsItemSelected.
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		this.initializeList();
	}
	
	private void initializeList() {
		ListView listView = this.getListView();
		// In modal multiple choice, a long press starts the action mode and later taps toggle
		// checks, each reported to the listener below.
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
			// Holds list positions, not tour ids; each position is turned into an _id only when an
			// action runs, by moving the adapter's current cursor to it.
			HashSet<Integer> selectedPositions = new HashSet<Integer>();
			
			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				// Returning false tells the framework the menu was not changed.
				return false;
			}
			
			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				MenuInflater inflater = mode.getMenuInflater();
				inflater.inflate(R.menu.context_mysat_trashbin, menu);
				return true;
			}
			
			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				ListView listView = TourTrashBinActivity.this.getListView();
				// This cursor is the one most recently passed to swapCursor by onLoadFinished.
				SimpleCursorAdapter viewAdapter = (SimpleCursorAdapter)listView.getAdapter();
				Cursor dbCursor = viewAdapter.getCursor();
				
				boolean toReturn = false;
				
				switch(item.getItemId()) {
					case R.id.delete: 
						// Per tour, the files go first because their paths are read from POI rows
						// that are deleted a few lines later.
						for (Integer curPos : selectedPositions) {
							dbCursor.moveToPosition(curPos);
							
							int id = dbCursor.getInt(dbCursor.getColumnIndex("_id"));
							// remove the media files of all POIs belonging to this tour
							Cursor poiCursor = TourTrashBinActivity.this.getContentResolver().query(POIContentProvider.CONTENT_URI,null,"tourid=" + id,null,null);
							while(poiCursor.moveToNext()) {
								File file = new File(poiCursor.getString(poiCursor.getColumnIndex("filename")));
								file.delete();
							}
							poiCursor.close();
							// The tour row, its GPS points and its POIs are removed in turn, each
							// selected by the same tour id.
							TourTrashBinActivity.this.getContentResolver().delete(TourContentProvider.CONTENT_URI,"_id=" + id,null);
							TourTrashBinActivity.this.getContentResolver().delete(GPSContentProvider.CONTENT_URI,"tourid=" + id,null);
							TourTrashBinActivity.this.getContentResolver().delete(POIContentProvider.CONTENT_URI,"tourid=" + id, null);
						}
						// Finishing the mode calls onDestroyActionMode, which empties the
						// selection.
						mode.finish();
						toReturn = true;
						break;
					case R.id.restore:
						ContentValues values = new ContentValues();
						// Restored rows no longer match the loader's intrashbin=1 selection; their
						// status is left as it was.
						values.put("intrashbin", false);
						for (Integer curPos : selectedPositions) {
							dbCursor.moveToPosition(curPos);
							
							int id = dbCursor.getInt(dbCursor.getColumnIndex("_id"));
							TourTrashBinActivity.this.getContentResolver().update(TourContentProvider.CONTENT_URI, values, "_id=" + id,null);
						}
						mode.finish();
						toReturn = true;
						break;
				}
				
				// Stays false for any other item id, which leaves the action mode open.
				return toReturn;
			}
			
			@Override
			public void onDestroyActionMode(ActionMode mode) {
				// A fresh set means the next action mode starts with no selection.
				selectedPositions = new HashSet<Integer>();
			}
			
			@Override
			public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
				if (checked) {
					selectedPositions.add(position);
				} else {
					selectedPositions.remove(position);
				}
				
				// Checking positions 0 and 3 shows "2 ausgewählt."; unchecking removes the
				// position again, so the count follows the checks.
				mode.setTitle(selectedPositions.size() + " ausgewählt.");
			}
		});
		
		// Loader id 0; onCreateLoader builds the query and onLoadFinished hands its cursor to the
		// adapter.
		this.getLoaderManager().initLoader(0, null, this);
		
		adapter = new TourTrashBinSimpleCursorAdapter(this, 
													  R.layout.mysat_tour_trashbin_listitem, 
													  null, 
													  new String[] {"name", "date", "user"}, 
													  new int[] {R.id.textTourName, R.id.textTourDate, R.id.textTourAuthor}, 
													  0);
        
        this.setListAdapter(adapter);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case android.R.id.home:
	        // Up always leads to StartActivity, whatever screen opened this one.
	        NavUtils.navigateUpTo(this,
	                new Intent(this, StartActivity.class) );
	        return true;
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}
	
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Projection and sort order are null, so every column comes back in the provider's default
		// order.
		CursorLoader cursorLoader = new CursorLoader(this,
				TourContentProvider.CONTENT_URI, null, "(status=2 OR status=3) AND intrashbin=1", null, null);
		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		this.adapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference to the cursor the loader is about to release.
		this.adapter.swapCursor(null);
		
	}
}
