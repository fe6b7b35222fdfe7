/*
 * Shows one tour on two tabs, a map and a POI list, and adds photo and note POIs to it. The tour's
 * state is recording, paused or finished: it comes from the tour row or the saved instance state,
 * and it decides most of the flow. While the tour is recording, onResume binds RecordGPSService
 * and onPause unbinds it. Location fixes then update the distance, the position marker and the
 * path line, and a photo or note needs a recent fix from the service. Each resume rebuilds the map
 * overlays from the stored POI and GPS rows, and POI detail views are swapped in and out of the
 * POI tab with fragment transactions.
 */
package de.brineria.sat.mysat;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Chronometer;
import android.widget.TabHost;
import android.widget.TextView;

import de.brineria.sat.App;
import de.brineria.sat.FooterActivity;
import de.brineria.sat.R;
import de.brineria.sat.backend.Config;
import de.brineria.sat.mysat.backend.GPSContentProvider;
import de.brineria.sat.mysat.backend.GPSListener;
import de.brineria.sat.mysat.backend.POIContentProvider;
import de.brineria.sat.mysat.backend.RecordGPSService;
import de.brineria.sat.mysat.backend.TourContentProvider;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.osmdroid.bonuspack.overlays.Marker;
import org.osmdroid.bonuspack.overlays.Polyline;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

public class TourActivity extends FooterActivity implements GPSListener, TabHost.OnTabChangeListener {

	/**
	 * Row id of the tour, taken from the starting intent's "tourid" extra or from saved state; -1
	 * when the extra is missing.
	 */
	protected int tourID = -1;
	protected boolean isFinished;
	protected boolean isRecording;
	/**
	 * Id of the POI whose detail fragment is open, or -1 when the POI list shows; onCreate reopens
	 * that detail after recreation.
	 */
	protected int showsPOIDetail = -1;
	protected RecordGPSService gpsService = null;
	/**
	 * True only between onResume and onPause of a recording tour, so a service connection that
	 * arrives after onPause does not request location updates.
	 */
	protected boolean gpsServiceShouldBeActive = false;
	static final int REQUEST_TAKE_PHOTO = 1;
	static final int REQUEST_RECORD_VIDEO = 2;
	static final int REQUEST_RECORD_AUDIO = 3;
	/**
	 * Absolute path of the last file made for a camera capture; it is kept in saved state because
	 * the activity may be recreated while the camera runs, and addPOIToDB stores it as the POI's
	 * filename.
	 */
	String currentPOIPath = "";
	MapView mapView = null;
	Marker hereMarker = null;
	Polyline pathLine = null;
	int zoomlevel = 15;
	/**
	 * POI id to its map marker; it is rebuilt on each initializeMapDisplay.
	 */
	HashMap<Integer, Marker> markerMap = null;
	/**
	 * Set when the camera's photo comes back before the service is bound (the screen was recreated
	 * meanwhile); onServiceConnected then adds its POI.
	 */
	protected boolean photoPending = false;
	

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mysat_tour);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		TabHost tabHost = (TabHost) findViewById(android.R.id.tabhost);
		tabHost.setup();
		tabHost.addTab(tabHost.newTabSpec("map").setIndicator("Karte").setContent(R.id.tabmap));
		tabHost.addTab(tabHost.newTabSpec("poi").setIndicator("POI").setContent(R.id.tabpoi));
		tabHost.setOnTabChangedListener(this);
		// On recreation the status is restored from the bundle rather than read again from the
		// tour row.
		if (savedInstanceState != null) {
			tourID = savedInstanceState.getInt("tourID");
			isFinished = savedInstanceState.getBoolean("isFinished");
			isRecording = savedInstanceState.getBoolean("isRecording");
			currentPOIPath = savedInstanceState.getString("currentPOIPath");
			tabHost.setCurrentTab(savedInstanceState.getInt("tab"));
			showsPOIDetail = savedInstanceState.getInt("showsPOIDetail");
			if (showsPOIDetail > -1) {
				POIFragment fragment = (POIFragment) getFragmentManager().findFragmentById(R.id.tabpoicontent);
				fragment.showDetailFragment(showsPOIDetail);
			}
			zoomlevel = savedInstanceState.getInt("zoomlevel");
		}
		else {
	        Intent inIntent = this.getIntent();
	        if (inIntent != null) {
	            // The starting intent can pick the first tab; without a "tab" extra the map tab
	            // (0) shows.
	            int tab = inIntent.getIntExtra("tab", 0);
	    		tabHost.setCurrentTab(tab);
	        }
			tourID = inIntent.getIntExtra("tourid", -1);
			Cursor cursor = this.getContentResolver().query(TourContentProvider.CONTENT_URI, null, "_id="+tourID, null, null);
			if (cursor.moveToFirst()) {
				// status 0: recording, 1: paused, otherwise finished
				int status = cursor.getInt(cursor.getColumnIndex("status"));
				if (status == 0) {
					isFinished = false;
					isRecording = true;
				}
				else if (status == 1){
					isFinished = false;
					isRecording = false;
				}
				else {
					isFinished = true;
					isRecording = false;
				}
			}
			cursor.close();

		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt("tourID", tourID);
		outState.putBoolean("isFinished", isFinished);
		outState.putBoolean("isRecording", isRecording);
		outState.putString("currentPOIPath", currentPOIPath);
		outState.putInt("tab", ((TabHost) findViewById(android.R.id.tabhost)).getCurrentTab());
		outState.putInt("showsPOIDetail", showsPOIDetail);
		// The live zoom is saved, so a recreated screen reopens at the same zoom instead of the
		// default 15.
		outState.putInt("zoomlevel", mapView.getZoomLevel());
		super.onSaveInstanceState(outState);
	}

	/**
	 * Called on every resume; it clears all overlays and builds them again, so POIs added or
	 * trashed elsewhere show up correctly.
	 */
	protected void initializeMapDisplay() {
		mapView = (MapView) findViewById(R.id.mapview);
		mapView.setClickable(true);
		mapView.setBuiltInZoomControls(true);
		mapView.setMultiTouchControls(true);
		mapView.getController().setZoom(zoomlevel);
		mapView.setUseDataConnection(true);
		// A finished tour is centred on its first recorded point; an unfinished one is centred on
		// the last position saved in the preferences, with fixed fallback coordinates.
		if (isFinished) {
			Cursor cursor = this.getContentResolver().query(GPSContentProvider.CONTENT_URI, null, "tourid="+tourID, null, "date ASC");
			if (cursor.moveToFirst()) {
				centerMap(cursor.getDouble(cursor.getColumnIndex("latitude")), cursor.getDouble(cursor.getColumnIndex("longitude")));
			}
			cursor.close();
		}
		else {
			SharedPreferences savesettings = this.getSharedPreferences(Config.prefFile, 0);
			centerMap(savesettings.getFloat(Config.prefLastLatitude, 51.843735f), savesettings.getFloat(Config.prefLastLongitude, 10.778610f));
		}
		mapView.getOverlays().clear();
		// The position marker of this screen is kept; later fixes only move it.
		if (hereMarker != null) {
			mapView.getOverlays().add(hereMarker);
		}
		markerMap = new HashMap<Integer, Marker>();
		Cursor cursor = this.getContentResolver().query(POIContentProvider.CONTENT_URI, null, "tourid=" + tourID + " AND intrashbin=0", null, null);
		while (cursor.moveToNext()) {
			addPOIToMap(cursor.getInt(cursor.getColumnIndex("_id")),
					cursor.getDouble(cursor.getColumnIndex("latitude")),
					cursor.getDouble(cursor.getColumnIndex("longitude")),
					cursor.getInt(cursor.getColumnIndex("type")),
					cursor.getString(cursor.getColumnIndex("title")));
		}
		cursor.close();
		// The path is drawn from every stored fix of the tour in date order; onLocationChanged
		// then extends it live.
		pathLine = new Polyline(this);
		pathLine.setWidth(2.0f);
		cursor = this.getContentResolver().query(GPSContentProvider.CONTENT_URI, null, "tourid="+tourID, null, "date ASC");
		while (cursor.moveToNext()) {
			pathLine.addPoint(new GeoPoint(cursor.getDouble(cursor.getColumnIndex("latitude")), cursor.getDouble(cursor.getColumnIndex("longitude"))));
		}
		cursor.close();
		mapView.getOverlays().add(pathLine);
		mapView.invalidate();
	}
	
	/**
	 * The centre is set on the next global layout pass and the listener removes itself, so each
	 * call centres once; if the observer is no longer alive, the call does nothing.
	 */
	protected void centerMap(final double latitude, final double longitude) {
		ViewTreeObserver vto = mapView.getViewTreeObserver();
		if (vto.isAlive()) {
			// center only once the map has been laid out
		    vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
		        @Override
		        public void onGlobalLayout() {
					mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					mapView.getController().setCenter(new GeoPoint(latitude, longitude));
					mapView.invalidate();
		        }
		    });
		}
	}
	
	protected void addPOIToMap(int poiID, double latitude, double longitude, int type, String title) {
		Marker poiMarker = new Marker(mapView);
		poiMarker.setPosition(new GeoPoint(latitude, longitude));
		// The anchor puts the bottom centre of the icon on the position, so the tip of the pin
		// marks the spot.
		poiMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
		// Only photos and notes get their own icon; other types keep the default marker icon.
		switch (type) {
		case Config.POI_TYPE_IMAGE:
			poiMarker.setIcon(getResources().getDrawable(R.drawable.marker_take_photo));
			break;
		case Config.POI_TYPE_TEXT:
			poiMarker.setIcon(getResources().getDrawable(R.drawable.marker_take_note));
			break;
		}
		poiMarker.setTitle(title);
		mapView.getOverlays().add(poiMarker);
		markerMap.put(poiID, poiMarker);
	}
	
	@Override
    protected void onResume() {
		// Only a recording tour binds the service; paused and finished tours read distance and
		// time from the tour row.
		if (!isFinished) {
			if (isRecording) {
		   		App.checkGPS(this);
				gpsServiceShouldBeActive = true;
				Intent intent = new Intent(this, RecordGPSService.class);
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				setCurDistanceInDisplay();
				setCurTimeInDisplay();
			}
		}
		else {
			setCurDistanceInDisplay();
			setCurTimeInDisplay();
		}
		initializeMapDisplay();
        super.onResume();
	}

	@Override
	protected void onPause() {
		// Unbinds under the same condition onResume used to bind, so bind and unbind stay paired.
		if (!isFinished) {
			if (isRecording) {
				gpsServiceShouldBeActive = false;
				if (gpsService != null) {
					gpsService.removeUpdates(this);
				}
		        unbindService(serviceConnection);
			}
		}
		super.onPause();
	}


    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            RecordGPSService.LocalBinder binder = (RecordGPSService.LocalBinder) service;
            gpsService = binder.getService();
    		// The binding can complete after onPause; then the flag is false and no updates are
    		// requested.
    		if (gpsServiceShouldBeActive) {
    	        gpsService.requestLocationUpdates(TourActivity.this);
    		}
        	setCurDistanceInDisplay();
        	setCurTimeInDisplay();
        	if (photoPending) {
        		photoPending = false;
        		switchToPoiFragment(addPOIToDB(Config.POI_TYPE_IMAGE));
        	}
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
        	gpsService = null;
        }
    };
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        menu.clear();
		TabHost tabHost = (TabHost) findViewById(android.R.id.tabhost);
		// Tab 1 is the POI tab; only there does the menu offer the trash bin, and onTabChanged
		// rebuilds the menu on every switch.
		if (tabHost.getCurrentTab() == 1) {
			inflater.inflate(R.menu.mysat_tour_poi_menu, menu);
		}
        return true;
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			NavUtils.navigateUpTo(this, new Intent(this, StartActivity.class));
			return true;
		case R.id.menu_trashbin:
	        Intent intent = new Intent(TourActivity.this, POITrashBinActivity.class);
	        intent.putExtra("tourid", tourID);
	        startActivity(intent);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		setCurDistanceInDisplay();
		centerMap(location.getLatitude(), location.getLongitude());
		if (hereMarker == null) {
			hereMarker = new Marker(mapView);
			hereMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
			mapView.getOverlays().add(hereMarker);
		}
		hereMarker.setPosition(new GeoPoint(location.getLatitude(), location.getLongitude()));
		// The path grows with each fix while the screen is shown; the next resume redraws it from
		// the stored GPS rows.
		pathLine.addPoint(new GeoPoint(location.getLatitude(), location.getLongitude()));
		mapView.invalidate();
	}
	
	/**
	 * Reads the live distance from the service while recording, otherwise the stored distance of
	 * the tour. For example, 850 is shown as 850m, and 1234 as 1.23km with the locale's decimal
	 * separator.
	 */
	protected void setCurDistanceInDisplay() {
		int curDistance = 0;
		if (isRecording) {
			curDistance = gpsService.getCurDistance();
		}
		else {
			Cursor cursor = this.getContentResolver().query(TourContentProvider.CONTENT_URI, null, "_id="+tourID, null, null);
			if (cursor.moveToFirst()) {
				curDistance = cursor.getInt(cursor.getColumnIndex("distance"));
			}
			cursor.close();
		}
		if (curDistance < 1000) {
        	((TextView)findViewById(R.id.textCurDistance)).setText(new DecimalFormat("#").format(curDistance)+"m");
		}
		else {
        	((TextView)findViewById(R.id.textCurDistance)).setText(new DecimalFormat("#.##").format(curDistance/1000.0)+"km");
		}
	}
	
	/**
	 * The chronometer base is set back by the elapsed time so it shows the tour's duration. It is
	 * started only while recording, so a paused or finished tour shows a fixed time.
	 */
	protected void setCurTimeInDisplay() {
		if (isRecording) {
			Chronometer chron = (Chronometer)findViewById(R.id.textCurTime);
			chron.setBase(SystemClock.elapsedRealtime()-gpsService.getCurElapsedTime());
			chron.start();
		}
		else {
			Chronometer chron = (Chronometer)findViewById(R.id.textCurTime);
			Cursor cursor = this.getContentResolver().query(TourContentProvider.CONTENT_URI, null, "_id="+tourID, null, null);
			if (cursor.moveToFirst()) {
				chron.setBase(SystemClock.elapsedRealtime()-cursor.getLong(cursor.getColumnIndex("duration")));
			}
			cursor.close();
		}
	}

	@Override
	public void onTabChanged(String tabId) {
		// Leaving or entering a tab drops any open POI detail and shows the list again, so the
		// detail state resets to -1.
		Fragment detailFragment = getFragmentManager().findFragmentByTag("tabpoicontentdetail");
		if (detailFragment != null) {
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			transaction.remove(detailFragment);
			transaction.show(getFragmentManager().findFragmentByTag("tabpoicontent"));
			transaction.commit();
			showsPOIDetail = -1;
		}
		invalidateOptionsMenu();
	}

	public void takePhoto(View v) {
		// The camera starts only if GPS is on and a recent fix exists, since the photo's POI takes
		// its position from that fix.
		if (App.checkGPS(this)) {
			if (checkAvailableLocation()) {
				Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				File photoFile = null;
		        try {
		            photoFile = createPOIFile(REQUEST_TAKE_PHOTO, ".jpg");
		        } catch (IOException ex) {
					// If the file cannot be created, the error is logged and the camera is not
					// started.
					Log.e("TourActivity", ex.getMessage());
		        }
		        if (photoFile != null) {
		            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
		            startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
		        }
			}
		}
	}

	private File createPOIFile(int type, String ext) throws IOException {
	    // createTempFile adds a random part after the timestamp prefix, so two captures in the
	    // same second still get different files.
	    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	    File storageDir = null;
	    switch(type) {
	    case REQUEST_TAKE_PHOTO:
			storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
			break;
	    case REQUEST_RECORD_VIDEO:
			storageDir = getExternalFilesDir(Environment.DIRECTORY_MOVIES);
			break;
	    case REQUEST_RECORD_AUDIO:
			storageDir = getExternalFilesDir(Environment.DIRECTORY_MUSIC);
			break;
	    }
	    // For a type outside the three request codes, storageDir stays null and Java's default
	    // temporary directory is used.
	    File file = File.createTempFile(timeStamp, ext, storageDir);
	    currentPOIPath = file.getAbsolutePath();
	    return file;
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful photo results are handled; a cancelled capture adds no POI.
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == RESULT_OK) {
        	if (gpsService == null) {
        		photoPending = true;
        	} else {
        		switchToPoiFragment(addPOIToDB(Config.POI_TYPE_IMAGE));
        	}
        }
    }
	
	protected int addPOIToDB(int type) {
		ContentValues values = new ContentValues();
		values.put("tourid", tourID);
		values.put("type", type);
		values.put("filename", currentPOIPath);
		SharedPreferences savesettings = this.getSharedPreferences(Config.prefFile, 0);
		values.put("author", savesettings.getString(Config.prefUsername, ""));
		// The position is the service's last fix, which checkAvailableLocation required to be
		// present and recent before the capture or note began.
		Location location = gpsService.getLastLocation();
		values.put("latitude", location.getLatitude());
		values.put("longitude", location.getLongitude());
		values.put("intrashbin", false);
		values.put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		// next number of the POI within this tour
		Cursor poiCursor = this.getContentResolver().query(POIContentProvider.CONTENT_URI, new String[]{"idintour"}, "tourid="+tourID, null, "idintour DESC");
		if (poiCursor.moveToFirst()) {
			values.put("idintour", poiCursor.getInt(poiCursor.getColumnIndex("idintour"))+1);
		}
		else {
			values.put("idintour", 1);
		}
		poiCursor.close();
		Uri uri = this.getContentResolver().insert(POIContentProvider.CONTENT_URI, values);
		String indexString = uri.toString();
		int poiID = Integer.parseInt(indexString.substring(indexString.indexOf("/")+1));
		// The marker gets an empty title; its icon follows the POI type.
		addPOIToMap(poiID, location.getLatitude(), location.getLongitude(), type, "");
		mapView.invalidate();
		return poiID;
	}

	/**
	 * With poiID -1 the detail fragment gets no arguments, which is how takeNote opens it for a
	 * new note.
	 */
	protected void switchToPoiFragment(int poiID) {
		TabHost tabHost = (TabHost) findViewById(android.R.id.tabhost);
		tabHost.setCurrentTab(1);
		Fragment newFragment = new POIDetailFragment();
		if (poiID != -1) {
			Bundle args = new Bundle();
			args.putInt(POIDetailFragment.ARG_POI_ID, poiID);
			newFragment.setArguments(args);
		}
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.hide(getFragmentManager().findFragmentByTag("tabpoicontent"));
		// The tag must match the one onTabChanged looks up to close the detail; the back stack
		// entry lets Back return to the list.
		transaction.add(R.id.tabpoi, newFragment, "tabpoicontentdetail");
		transaction.addToBackStack(null);
		transaction.commit();
	}
	
	public void takeNote(View v) {
		if (App.checkGPS(this)) {
			if (checkAvailableLocation()) {
				switchToPoiFragment(-1);
			}
		}
	}
	
	protected boolean checkAvailableLocation() {
		// A paused tour has no recording service, so no fix either.
		Location location = gpsService == null ? null : gpsService.getLastLocation();
		// a location older than five minutes counts as unavailable
		if ((location == null) || (System.currentTimeMillis() - location.getTime() > 300000)) {
			ErrorDialog dialog = new ErrorDialog();
			Bundle param = new Bundle();
			param.putString(ErrorDialog.TITLE, App.context.getResources().getString(R.string.no_location_title));
			param.putString(ErrorDialog.MESSAGE, App.context.getResources().getString(R.string.no_location_text));
			dialog.setArguments(param);
			dialog.show(getFragmentManager(), "nolocation");
			return false;
		}
		else {
			return true;
		}
	}
}
