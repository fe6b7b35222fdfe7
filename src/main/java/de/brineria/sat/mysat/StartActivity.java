/*
 * Start screen for tours: it lists finished tours (status 2 or 3, not in the trash bin, highest id
 * first) through a CursorLoader, and shows controls for the one current tour with status 0 or 1.
 * initializeButtons, called on every resume, re-queries that tour and fills indexCurTour and
 * statusCurTour, which toTour, pauseTour and stopTour then act on. A long press opens an action
 * mode that either uploads the chosen tour through a retained UploadTaskFragment or flags it as
 * trashed. As UploadListener, the activity shows the upload's progress bar and result dialogs;
 * creating, opening and pausing a tour first check Google Play services.
 */
package de.brineria.sat.mysat;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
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
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import de.brineria.sat.App;
import de.brineria.sat.FooterListActivity;
import de.brineria.sat.MainScreen;
import de.brineria.sat.R;
import de.brineria.sat.mysat.backend.RecordGPSService;
import de.brineria.sat.mysat.backend.TourContentProvider;
import de.brineria.sat.mysat.geofds.UploadListener;
import de.brineria.sat.mysat.geofds.UploadTaskFragment;

public class StartActivity extends FooterListActivity implements LoaderManager.LoaderCallbacks<Cursor>, UploadListener{

	/**
	 * Tag under which the upload fragment is stored and found again after the activity is
	 * recreated.
	 */
	protected static final String TAG_TASK_FRAGMENT = "task_fragment";

	private TourSimpleCursorAdapter adapter;

	/**
	 * Id and status of the current tour (status 0 or 1) as read by initializeButtons; both are -1
	 * when there is none.
	 */
	int indexCurTour = -1;
	int statusCurTour = -1;
	/**
	 * Non-null while the contextual action mode is open; used to ignore further long presses.
	 */
	private ActionMode actionMode = null;
	/**
	 * List position of the long-pressed row, or -1 outside the action mode.
	 */
	private int selectedItem = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mysat_start);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		FragmentManager fm = getFragmentManager();

		//Create Task Fragment to Upload, unless the retained one came back with a recreated screen
		if (fm.findFragmentByTag(TAG_TASK_FRAGMENT) == null) {
			fm.beginTransaction().add(new UploadTaskFragment(), TAG_TASK_FRAGMENT).commit();
		}

		//Restore Progress Dialog
		UploadTaskFragment utfrag = (UploadTaskFragment)fm.findFragmentByTag(TAG_TASK_FRAGMENT);
		// The fragment is null here on first start, because the add transaction is committed
		// asynchronously; a retained fragment restores the bar with its last progress value.
		if(utfrag != null && utfrag.showProgressDialog){
			startProgressDialog();
			updateProgress(utfrag.progressValue);
		}
		
		initializeList();
	}
	
	@Override
	protected void onResume() {
		// Re-queried on every resume so the buttons show the tour state after returning from
		// another screen.
		initializeButtons();
		super.onResume();
	}
	
	
	private void initializeList(){
		ListView listView = getListView();
		// Single choice only; contextual actions come from the long-click listener and
		// actionModeCallback instead of a modal choice mode.
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent,
					View view, int position, long id) {
				// Only one action mode at a time; returning false leaves the long press
				// unconsumed.
				if(actionMode != null)
					return false;
				else{
					selectedItem = position;
					actionMode = startActionMode(actionModeCallback);
					view.setSelected(true);
					return true;
				}
			}
		});
		getLoaderManager().initLoader(0, null, this);
		// The "_id" column is bound to the upload image view rather than to a text view.
		adapter = new TourSimpleCursorAdapter(
				this, 
				R.layout.mysat_tour_listitem, 
				null, 
				new String[] {"name", 
						"date",
						"user",
						"_id"}, 
				new int[] {R.id.textTourName, 
						R.id.textTourDate, 
						R.id.textTourAuthor, 
						R.id.imageViewUpload}, 
				0);
		setListAdapter(adapter);
		
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Start new activity TourActivity
		Intent intent = new Intent(this, TourActivity.class);
		
		//Set tour id
		Cursor c = adapter.getCursor();
		// The list position maps directly to the cursor row, and the tour's _id is passed on as
		// "tourid".
		c.moveToPosition(position);
		intent.putExtra("tourid", c.getInt(c.getColumnIndex("_id")));
		
		//Start Activity
		startActivity(intent);
	}
	
	private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
		
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.context_mysat_existingtours, menu);
			return true;
		}
		
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false;
		}
		
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			boolean retval;
			
			ListView listView = getListView();
			SimpleCursorAdapter viewAdapter = (SimpleCursorAdapter) listView.getAdapter();
			Cursor dbCursor = viewAdapter.getCursor();
			int id;
			// The row is read before the switch so both actions use the id of the tour that was
			// long-pressed.
			dbCursor.moveToPosition(selectedItem);
			id = dbCursor.getInt(dbCursor.getColumnIndex("_id"));
			
			switch (item.getItemId()) {
			
			case R.id.upload:
				//Start Task Fragment
				UploadTaskFragment utaskfrag = (UploadTaskFragment) getFragmentManager().findFragmentByTag(TAG_TASK_FRAGMENT);
				// The upload runs in the retained fragment; progress and results come back through
				// the UploadListener methods at the end of this class.
				utaskfrag.startTask(id);
				
				mode.finish();
				retval = true;
				break;

			case R.id.delete:
				ContentValues values = new ContentValues();
				// Deleting only sets the flag, which takes the tour out of the loader selection
				// "intrashbin=0".
				values.put("intrashbin", true);
				
				StartActivity.this.getContentResolver().update(TourContentProvider.CONTENT_URI, values, "_id=" + id, null);
				
				mode.finish();
				retval = true;
				break;

			default:
				retval = false;
			}
			
			return retval;
		}
		
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Resetting both fields lets the next long press start a new action mode.
			actionMode = null;
			selectedItem = -1;
		}
	};
	
	private void initializeButtons(){
		Button buttonCreate = (Button) findViewById(R.id.buttonCreateTour);
		Button buttonToTour = (Button) findViewById(R.id.buttonToTour);
		Button buttonPause = (Button) findViewById(R.id.buttonPauseTour);
		Button buttonStop = (Button) findViewById(R.id.buttonStopTour);

		//get Tours with status = 1 or 0
		Cursor cursor = getContentResolver().query(TourContentProvider.CONTENT_URI, null, 
				"status=1 OR status=0", 
				null, null);

		if(cursor.moveToFirst()){
			//Tour exists
			indexCurTour = cursor.getInt(cursor.getColumnIndex("_id"));
			statusCurTour = cursor.getInt(cursor.getColumnIndex("status"));
			
			//Make available start and stop Tour Button
			buttonCreate.setVisibility(View.GONE);
			buttonStop.setVisibility(View.VISIBLE);
			buttonToTour.setVisibility(View.VISIBLE);
			buttonPause.setVisibility(View.VISIBLE);
			
			//Set initial Text of Pause Button
			if(statusCurTour==0)
				buttonPause.setText(R.string.mysat_start_pause_tour);
			else
				buttonPause.setText(R.string.mysat_start_continue_tour);

			//Set tour name
			TextView textView = (TextView) findViewById(R.id.textCurTour);
			textView.setText(cursor.getString(cursor.getColumnIndex("name")));
			
		}else{
			//No tour exists

			//make available start tour button
			buttonCreate.setVisibility(View.VISIBLE);
			buttonToTour.setVisibility(View.GONE);
			buttonPause.setVisibility(View.GONE);
			buttonStop.setVisibility(View.GONE);
			
			//reset indexCurTour, statusCurTour
			indexCurTour = -1;
			statusCurTour = -1;
			
			//remove tour name
			TextView textView = (TextView) findViewById(R.id.textCurTour);
			textView.setText("");
		}

		// This cursor comes from a direct query and is closed here, unlike the loader's cursors.
		cursor.close();
	}
	
	//Checkt ob GooglePlayServices available sind
	private boolean testGooglePlayServices(){
		boolean retval = false;

		//GooglePlayServices available?
		int conRes = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

		// On failure the library's error dialog, when it provides one, is shown in a
		// DialogFragment, and false is returned so the caller does nothing.
		if (conRes != ConnectionResult.SUCCESS) {// NO
			// Is the dialog provided by Google Play Services?
			Dialog gpsDialog = GooglePlayServicesUtil.getErrorDialog(conRes,
					this, 0);
			if (gpsDialog != null) {
				// Show this dialog
				ErrorDialogFragment errorFragment = new ErrorDialogFragment();
				errorFragment.setDialog(gpsDialog);
				errorFragment.show(getFragmentManager(), "gpsdialog");
			}
		} else {
			// GooglePlayServices available
			retval = true;
		}
		
		return retval;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.mysat_start_menu, menu);
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVar;
		
		switch (item.getItemId()) {
		
		//Action Home Button(Icon)
		case android.R.id.home:
			NavUtils.navigateUpTo(this, new Intent(this, MainScreen.class));
			retVar = true;
			break;
			
		//Papierkorb der gelöschten Touren
		case R.id.menu_trashbin:
			startActivity(new Intent(this, TourTrashBinActivity.class));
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
		// Highest _id first; trashed tours and tours with status 0 or 1 are left out.
		CursorLoader cursorLoader = new CursorLoader(this, TourContentProvider.CONTENT_URI,
				null, "(status=2 OR status=3) AND intrashbin=0", null, 
				"_id DESC");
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
	
	/**
	 * The dialog is kept only in mDialog, so setDialog must be called before show(); it isn't
	 * kept when the screen is recreated.
	 */
	public static class ErrorDialogFragment extends DialogFragment {
		// Global field to contain the error dialog
		private Dialog mDialog = null;

		// Default constructor. Sets the dialog field to null
		public ErrorDialogFragment() {
			super();
			mDialog = null;
		}

		// Set the dialog to display
		public void setDialog(Dialog dialog) {
			mDialog = dialog;
		}

		// Return a Dialog to the DialogFragment.
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Recreated with the screen, the fragment has lost its dialog: it shows none and goes.
			if (mDialog == null) {
				setShowsDialog(false);
				dismiss();
			}
			return mDialog;
		}
	}
	
	//Callbacks
	public void createTour(View v) {
		//check availability of GooglePlayServices
		if (testGooglePlayServices()) {
	
			// Start new NewTourActivity
			startActivity(new Intent(StartActivity.this, NewTourActivity.class));
		}
	}
	
	public void toTour(View v) {
		//check availability of GooglePlayServices
		if (testGooglePlayServices()) {
	
			// Start the TourActivity with current Tour
			Intent intent = new Intent(this, TourActivity.class);
			// indexCurTour comes from the last initializeButtons call.
			intent.putExtra("tourid", indexCurTour);
			startActivity(intent);
		}
	}
	
	public void pauseTour(View v) {
		// check availability of GooglePlayServices
		if (testGooglePlayServices()) {

			Button buttonPause = (Button) findViewById(R.id.buttonPauseTour);

			// Toggles the recording: status 0 stops RecordGPSService and becomes 1; otherwise the
			// service is started with the tour id and the status becomes 0. Only the field and the
			// label change here, and nothing is written to the provider.
			if (statusCurTour == 0) {
				// Tour active -> Stop RecordGPSService
				Intent intent = new Intent(StartActivity.this, RecordGPSService.class);
				stopService(intent);
				statusCurTour = 1;

				// Change text to continue
				buttonPause.setText(R.string.mysat_start_continue_tour);
			} else {
				//check GPS available
				App.checkGPS(this);
				
				// Tour is on pause -> Start RecordGPSService
				Intent intent = new Intent(StartActivity.this, RecordGPSService.class);
				intent.putExtra("tourid", indexCurTour);
				startService(intent);
				statusCurTour = 0;

				// Change text to pause
				buttonPause.setText(R.string.mysat_start_pause_tour);
			}
		}
	}
	
	public void stopTour(View v) {
		// Shows a confirmation dialog that holds a reference to this activity.
		StopTourDialog dialog = new StopTourDialog();
		dialog.setActivity(this);
		dialog.show(getFragmentManager(), "stoptourdialog");
	}
	
	/**
	 * Ends the current tour: the service is stopped only while recording, then the row is set to
	 * status 2, e.g. indexCurTour 5 updates "_id=5". The tour then matches the list's loader
	 * selection, and initializeButtons finds no status 0 or 1 tour and shows only the create
	 * button.
	 */
	public void stopTour() {

		//Tour active? -> stop service
		if (statusCurTour == 0) {

			Intent intent = new Intent(this, RecordGPSService.class);
			stopService(intent);
		}
		
		// Update Tour -> status = 2
		ContentValues values = new ContentValues();
		values.put("status", 2);
		this.getContentResolver().update(TourContentProvider.CONTENT_URI, values,
				"_id=" + indexCurTour, null);
		
		// Initialize Buttons
		initializeButtons();
	}
	
	//Callbacks for Upload
	@Override
	public void startProgressDialog() {
		// Max 100 means the progress values passed to updateProgress are percentages.
		ProgressBar progress = (ProgressBar) findViewById(R.id.progress);
		progress.setVisibility(View.VISIBLE);
		progress.setProgress(0);
		progress.setMax(100);
	}

	@Override
	public void updateProgress(int progress) {
		ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress);
		progressBar.setProgress(progress);
	}

	@Override
	public void stopProgressDialog() {
		ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress);
		progressBar.setVisibility(View.GONE);
	}

	@Override
	public void showUploadError(String title, String message) {
		ErrorDialog eudialog = new ErrorDialog();
				
		Bundle args = new Bundle();
	    // Plain error: title and message only; the competition flag stays unset.
	    args.putString(ErrorDialog.TITLE, title);
	    args.putString(ErrorDialog.MESSAGE, message);
		eudialog.setArguments(args);

		eudialog.show(getFragmentManager(), "errordialog");
	}

	@Override
	public void showUploadDialogAndCompetition(String titleDialog,
			String messageDialog, int tourID) {
		
		ErrorDialog eudialog = new ErrorDialog();
		
		Bundle args = new Bundle();
	    args.putString(ErrorDialog.TITLE, titleDialog);
	    args.putString(ErrorDialog.MESSAGE, messageDialog);
	    // Same dialog, but with the competition flag and the uploaded tour's id.
	    args.putBoolean(ErrorDialog.SHOW_COMPETITION, true);
	    args.putInt(ErrorDialog.TOUR_ID, tourID);
		eudialog.setArguments(args);

		eudialog.show(getFragmentManager(), "errordialog");
	}
	
}
