package de.brineria.sat;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;

import de.brineria.sat.backend.Config;
import de.brineria.sat.backend.communication.DataDownloadListener;
import de.brineria.sat.backend.communication.DownloadDataTaskFragment;
import de.brineria.sat.mysat.ErrorDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Shows the splash screen, then starts MainScreen from a background thread. It waits at least
 * splashTime unless the screen is touched, and keeps waiting while a download is running or the
 * error dialog is showing.
 */
public class SplashScreen extends Activity implements DataDownloadListener {
	private static final String TAG_DDTASK_FRAGMENT = "ddtask_fragment";
	protected volatile boolean active = true;
	protected int splashTime = 5000; // time to display the splash screen in ms.
	/**
	 * Starts as true so the wait loop does not block before startProgressDialog sets it to false.
	 * It is restored from saved state on recreation.
	 */
	protected volatile boolean downloadFinished = true;
	protected boolean showDialog = false;
	protected ProgressDialog dialog = null;
	/** Shows the splash screen, then starts MainScreen; each creation of the screen has its own. */
	private Thread splashThread;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_screen);

		dialog = null;
		// A recreated activity only restores its flags and does not start a second download.
		if (savedInstanceState != null) {
			downloadFinished = savedInstanceState.getBoolean("downloadFinished");
			if(savedInstanceState.getBoolean("dialog") == true) {
				showDialog = true;
			}
		} else {
			// Update data
			DownloadDataTaskFragment ddtf = new DownloadDataTaskFragment();
			FragmentManager fm = getFragmentManager();
			fm.beginTransaction().add(ddtf, TAG_DDTASK_FRAGMENT).commit();
		}

		// Thread for displaying the SplashScreen
		splashThread = new Thread() {
			@Override
			public void run() {
				try {
					// Copy map if not already done
					InputStream in = App.context.getAssets().open(Config.mapAssetFile);
					File mapDir = new File(Config.osmdroidDir);
					mapDir.mkdirs();
					
					File mapFile = new File(Config.osmdroidDir, Config.mapAssetFile);
					if(mapFile.exists() == false) {
						OutputStream out = new FileOutputStream(mapFile);
						try {
							App.copyFile(in, out);
							out.flush();
						} catch (IOException e) {
							// A partly copied map is removed, else later starts would take it as copied
							mapFile.delete();
							throw e;
						} finally {
							out.close();
						}
					}
					in.close();
					
					// With splashTime 5000 and 100 ms steps, the loop runs at most 50 times once
					// the download is done, no error dialog is shown and the screen is untouched.
					int waited = 0;
					while (downloadFinished == false
							|| (getFragmentManager().findFragmentByTag("errordialog") != null && getFragmentManager().findFragmentByTag("errordialog").isAdded())
							|| (active && (waited < splashTime))) {
						sleep(100);
						waited += 100;
					}
				} catch (InterruptedException e) {
					// do nothing
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					// This runs in finally, so MainScreen is started even after an IOException. A
					// thread interrupted by a configuration change leaves that to the recreated
					// screen's thread.
					if (!isChangingConfigurations()) {
						Intent intent = new Intent(SplashScreen.this, MainScreen.class);
						startActivity(intent);
					}
				}
			}
		};
		splashThread.start();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// A touch only shortens the fixed wait. It does not skip a running download or an open
			// error dialog.
			active = false;
		}
		return true;
	}
	
	@Override
	protected void onResume(){
		if(showDialog == true && dialog == null) {
			dialog = ProgressDialog.show(this, "Lade Daten", "Aktualisiere Programmdaten", true, false);
		}
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		if(showDialog == true) {
			dialog.dismiss();
			dialog = null;
		}
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		// The recreated screen starts its own thread, so this one ends without starting MainScreen
		if (isChangingConfigurations()) {
			splashThread.interrupt();
		}
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("downloadFinished", downloadFinished);
		outState.putBoolean("dialog", showDialog);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void startProgressDialog() {
		// Setting this to false holds the splash thread in its loop until stopProgressDialog sets
		// it back to true.
		downloadFinished = false;
		showDialog = true;
		dialog = ProgressDialog.show(this, "Lade Daten", "Aktualisiere Programmdaten", true, false);
	}

	@Override
	public void stopProgressDialog() {
		if(dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		showDialog = false;
		downloadFinished = true;
		FragmentManager fm = getFragmentManager();
		fm.beginTransaction().remove(fm.findFragmentByTag(TAG_DDTASK_FRAGMENT)).commit();
	}
	
	@Override
	public void showDownloadError() {
		ErrorDialog eudialog = new ErrorDialog();
		Bundle args = new Bundle();
		args.putString(ErrorDialog.TITLE, App.context.getString(R.string.error_nointernet_title));
		args.putString(ErrorDialog.MESSAGE, App.context.getString(R.string.error_nointernet_message));
		eudialog.setArguments(args);
		// The wait loop checks for this "errordialog" tag, so MainScreen is not started while the
		// dialog is shown.
		eudialog.show(getFragmentManager(), "errordialog");
	}
}
