/*
 * Main menu screen that opens the app's feature screens and can refresh the program data on
 * request. Choosing the update menu entry adds a DownloadDataTaskFragment, which reports back
 * through the DataDownloadListener methods. startProgressDialog shows a blocking progress dialog,
 * stopProgressDialog hides it and removes the fragment, and showDownloadError shows an error
 * dialog. The showDialog flag is kept in the saved state, so a recreated screen redraws the dialog
 * in onResume, and onPause takes it down again.
 */
package de.brineria.sat;

import android.app.Dialog;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import de.brineria.sat.actor.ActorListActivity;
import de.brineria.sat.backend.communication.DataDownloadListener;
import de.brineria.sat.backend.communication.DownloadDataTaskFragment;
import de.brineria.sat.info.InfoListActivity;
import de.brineria.sat.info.MultimediaActivity;
import de.brineria.sat.mysat.ErrorDialog;
import de.brineria.sat.mysat.StartActivity;
import de.brineria.sat.news.NewsListActivity;
import de.brineria.sat.orientation.OrientationActivity;
import de.brineria.sat.program.FavoritesActivity;
import de.brineria.sat.program.ProgramListActivity;
import de.brineria.sat.stage.StageListActivity;

public class MainScreen extends FooterActivity implements DataDownloadListener {

	/**
	 * Tag under which onOptionsItemSelected adds the download fragment and under which
	 * stopProgressDialog finds it again to remove it, so both places must use the same string.
	 */
	private static final String TAG_DDTASK_FRAGMENT = "ddtask_fragment";
	/**
	 * True while a download is running. It is saved under "dialog", so a recreated screen knows to
	 * show the progress dialog again.
	 */
	protected boolean showDialog = false;
	protected ProgressDialog dialog = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_screen);
		dialog = null;
		// A null bundle means a fresh start with no download running, so showDialog keeps its
		// default false.
		if(savedInstanceState != null) {
			if(savedInstanceState.getBoolean("dialog") == true) {
				showDialog = true;
			}
		}
	}
	
	@Override
	protected void onResume(){
		// The null check keeps a second dialog from opening over one that already exists. The
		// arguments make it indeterminate and not cancelable, so the back key cannot close it.
		if(showDialog == true && dialog == null) {
			dialog = ProgressDialog.show(this, "Lade Daten", "Aktualisiere Programmdaten", true, false);
		}
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		// While a download runs, the dialog is dismissed on each pause and rebuilt in onResume.
		// This way it is not left attached to a paused or destroyed screen, and showDialog itself
		// stays true.
		if(showDialog == true) {
			dialog.dismiss();
			dialog = null;
		}
		super.onPause();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("dialog", showDialog);
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case R.id.menuUpdateData:
				FragmentManager fm = getFragmentManager();
				// Each tap adds a new task fragment under the shared tag, and stopProgressDialog
				// removes it by that tag when the download ends.
				fm.beginTransaction().add(new DownloadDataTaskFragment(), TAG_DDTASK_FRAGMENT).commit();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	public void showEvents(View v) {
		startActivity(new Intent(this, ProgramListActivity.class));
	}
	
	public void showActors(View v) {
		startActivity(new Intent(this, ActorListActivity.class));
	}
	
	public void showStages(View v) {
		startActivity(new Intent(this, StageListActivity.class));
	}
	
	public void showFavorites(View v) {
		startActivity(new Intent(this, FavoritesActivity.class));
	}
	
	public void showNews(View v) {
		startActivity(new Intent(this, NewsListActivity.class));
	}
	
	public void showOrientation(View v) {
		// The orientation screen opens only when the Play services check passes. Otherwise the
		// check has already shown its own error dialog.
		if(testGooglePlayServices() == true) {
			startActivity(new Intent(this, OrientationActivity.class));
		}
	}
	
	/**
	 * Returns true only when isGooglePlayServicesAvailable reports SUCCESS. For any other result
	 * it asks the library for a matching error dialog, with request code 0, and shows it inside a
	 * StartActivity.ErrorDialogFragment under tag "gpsdialog". If the library offers no dialog,
	 * nothing is shown and false is still returned.
	 */
	private boolean testGooglePlayServices() {
		boolean result = false;
		
		int conRes = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if(conRes != ConnectionResult.SUCCESS) {
			Dialog gpsDialog = GooglePlayServicesUtil.getErrorDialog(conRes, this, 0);
			if(gpsDialog != null) {
				StartActivity.ErrorDialogFragment errorFragment = new StartActivity.ErrorDialogFragment();
				errorFragment.setDialog(gpsDialog);
				errorFragment.show(getFragmentManager(), "gpsdialog");
			}
		} else {
			result = true;
		}
		return result;
	}
	
	public void showInfo(View v) {
		startActivity(new Intent(this, InfoListActivity.class));
	}
	
	public void showMultimedia(View v) {
		startActivity(new Intent(this, MultimediaActivity.class));
	}
	
	public void showMySAT(View v) {
		startActivity(new Intent(this, StartActivity.class));
	}

	@Override
	public void startProgressDialog() {
		// Sets the flag read by onResume, onPause and onSaveInstanceState, then shows the same
		// non-cancelable dialog.
		showDialog = true;
		dialog = ProgressDialog.show(this, "Lade Daten", "Aktualisiere Programmdaten", true, false);
	}

	@Override
	public void stopProgressDialog() {
		// The field can already be null here if the download ends while the screen is paused,
		// because onPause dismisses the dialog and clears the field.
		if(dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		showDialog = false;
		FragmentManager fm = getFragmentManager();
		// Removing the finished task fragment by its tag lets a later menu tap add a fresh one.
		fm.beginTransaction().remove(fm.findFragmentByTag(TAG_DDTASK_FRAGMENT)).commit();
	}
	
	@Override
	public void showDownloadError() {
		// Title and message come from string resources through App.context and reach ErrorDialog
		// in its arguments bundle. The dialog is shown under tag "errordialog".
		ErrorDialog eudialog = new ErrorDialog();
		Bundle args = new Bundle();
		args.putString(ErrorDialog.TITLE, App.context.getString(R.string.error_nointernet_title));
		args.putString(ErrorDialog.MESSAGE, App.context.getString(R.string.error_nointernet_message));
		eudialog.setArguments(args);
		eudialog.show(getFragmentManager(), "errordialog");
	}

}
