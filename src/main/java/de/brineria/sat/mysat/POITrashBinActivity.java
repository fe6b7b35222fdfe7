/*
 * Lists the POIs of one tour whose intrashbin flag is 1, loaded from POIContentProvider by a
 * CursorLoader into a POISimpleCursorAdapter. Long-pressing starts a multi-select action mode that
 * either restores the selected rows by clearing the flag or deletes each row together with the
 * file named in its filename column. The tour id is read in onCreate and used both in the loader's
 * selection and in the Up intent back to TourActivity.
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
import de.brineria.sat.mysat.backend.POIContentProvider;

import java.io.File;
import java.util.HashSet;

public class POITrashBinActivity extends FooterListActivity implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Tour whose trashed POIs are listed; -1 when the launching intent carries no "tourid" extra.
	 */
	protected int tourID;
	
	private POISimpleCursorAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mysat_trashbin_tour);
		// After recreation the id comes from the bundle key written in onSaveInstanceState
		// ("tourID"); on first start it comes from the intent extra "tourid".
		if (savedInstanceState != null){
			tourID = savedInstanceState.getInt("tourID");
		}
		else {
			tourID = getIntent().getIntExtra("tourid", -1);
		}
		getActionBar().setDisplayHomeAsUpEnabled(true);
		initializeList();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt("tourID", tourID);
		super.onSaveInstanceState(outState);
	}
	
	private void initializeList(){
		ListView listView = getListView();
		// In this mode a long press opens the contextual action mode, and further taps toggle rows
		// through the listener below.
		listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
		listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
			
			// Holds list positions, not row ids; they are turned into ids against the adapter's
			// current cursor only when an action runs.
			HashSet<Integer> selectedPositions = new HashSet<Integer>(); 
			
			@Override
			public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
				
				if(checked)
					selectedPositions.add(position);
				else
					selectedPositions.remove(position);

				// The title counts the checked rows, e.g. checking positions 0 and 3 shows "2
				// ausgewählt.".
				mode.setTitle(selectedPositions.size() + " ausgewählt.");
				
			}
			
			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				boolean retVal = false;
				ListView listView = getListView();
				SimpleCursorAdapter viewAdapter = (SimpleCursorAdapter) listView.getAdapter();
				Cursor dbCursor = viewAdapter.getCursor();
				int id;

				switch (item.getItemId()) {

				//Restore
				case R.id.restore:
					ContentValues updateValues = new ContentValues();
					// Clearing the flag means the row no longer matches the loader selection
					// "intrashbin=1".
					updateValues.put("intrashbin", false);

					for(int curPos : this.selectedPositions){
						dbCursor.moveToPosition(curPos);
						id = dbCursor.getInt(dbCursor.getColumnIndex("_id"));

						//Update POI
						POITrashBinActivity.this.getContentResolver().update(
								POIContentProvider.CONTENT_URI, updateValues, 
								"_id=" + id, null);
					}
					// Finishing the mode triggers onDestroyActionMode, which empties the
					// selection.
					mode.finish();
					retVal = true;
					break;

				//löschen
				case R.id.delete:

					for(int curPos : this.selectedPositions){
						dbCursor.moveToPosition(curPos);
						id = dbCursor.getInt(dbCursor.getColumnIndex("_id"));

						//Delete image file
						File file = new File(dbCursor.getString(dbCursor.getColumnIndex("filename")));
						file.delete();

						//delete POI
						POITrashBinActivity.this.getContentResolver().delete(POIContentProvider.CONTENT_URI, "_id=" + id, null);
					}
					mode.finish();
					retVal = true;
					break;

				}

				// An unhandled item returns false and leaves the action mode open.
				return retVal;
			}
			
			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				MenuInflater inflater = mode.getMenuInflater();
				inflater.inflate(R.menu.context_mysat_trashbin, menu);
				return true;
			}
			
			@Override
			public void onDestroyActionMode(ActionMode mode) {
				// A fresh set, so the next action mode starts with nothing selected.
				selectedPositions = new HashSet<Integer>();
			}
			
			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				// False because the menu inflated in onCreateActionMode is never changed
				// afterwards.
				return false;
			}
		});
		
		getLoaderManager().initLoader(0, null, this);
		
		//create and set Adapter		
		adapter = new POISimpleCursorAdapter(
				this, 
				R.layout.mysat_poi_listitem, 
				null, 
				new String[] {
						"type", 
						"idintour", 
						"date",
						"latitude", 
						"longitude"}, 
				new int[] {
						R.id.imagePOITypeItem,
						R.id.textPoiIdInTourItem,
						R.id.textPOIDateItem,
						R.id.textPOILatitudeItem,
						R.id.textPOILongitudeItem}, 
				0);

		setListAdapter(adapter);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean retVar;
		
		switch (item.getItemId()) {
		
		//Action Home Button(Icon)
		case android.R.id.home:
			// Up goes back to the POI tab (index 1) of the same tour's TourActivity.
			Intent intent = new Intent(this, TourActivity.class);
			intent.putExtra("tab", 1);
			intent.putExtra("tourid", tourID);
			NavUtils.navigateUpTo(this, intent);
			retVar = true;
			break;

		default:
			retVar = super.onOptionsItemSelected(item);
			break;
		}
		
		return retVar;	
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader cursorLoader = new CursorLoader(this, POIContentProvider.CONTENT_URI,
				null, "tourid=" + tourID + " AND intrashbin=1", null, null);
		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		adapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference before the loader's cursor is released.
		adapter.swapCursor(null);
	}

}
