/*
 * Records a tour's track in a foreground service. onStartCommand takes the tour id from the
 * intent, connects a LocationClient, holds a partial wake lock, sets the tour's status to 0 and
 * reloads its stored duration, distance and newest GPS point, so a resumed recording keeps adding
 * to the totals. Once connected, onConnected requests high-accuracy updates. Each
 * onLocationChanged stores the point, adds the distance from the previous location, notifies the
 * registered GPSListeners and writes the duration and distance to the tour row. Bound clients
 * reach the instance through LocalBinder. onDestroy stores the final totals and sets status 1 only
 * while it is still 0.
 */
package de.brineria.sat.mysat.backend;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import de.brineria.sat.R;
import de.brineria.sat.backend.Config;
import de.brineria.sat.mysat.StartActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;

public class RecordGPSService extends Service implements GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener, LocationListener {
	/**
	 * Replaced by a new client on every onStartCommand.
	 */
	private LocationClient locationClient;
	private final IBinder binder = new LocalBinder();
	/**
	 * A partial wake lock keeps the CPU running with the screen off until onDestroy releases it.
	 */
	private PowerManager.WakeLock wl;
	
	public class LocalBinder extends Binder {
        /**
         * Hands same-process clients the running instance, so they call its listener and getter
         * methods directly.
         */
        public RecordGPSService getService() {
            return RecordGPSService.this;
        }
    }
	
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	
	/**
	 * Set in onStartCommand and cleared in onDestroy; onConnected requests updates only while it
	 * is true.
	 */
	private boolean connectionToLCNeeded = false;
	/**
	 * A set, so registering the same listener twice notifies it once per fix.
	 */
	HashSet<GPSListener> listener = new HashSet<GPSListener>();
	int tourID = -1;
	/**
	 * startTime opens the interval not yet added to dbTime. With dbTime 60000 loaded and 5000 ms
	 * passed, getCurElapsedTime returns 65000.
	 */
	long startTime = 0;
	long dbTime = 0;
	/**
	 * Fractional metres, summed from distanceTo between consecutive fixes.
	 */
	float curDistance = 0;
	Location lastLocation = null;
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Gives -1 when the extra is missing.
		tourID = intent.getIntExtra("tourid", -1);
		
		// connect() returns before the connection exists; updates are requested later in
		// onConnected.
		locationClient = new LocationClient(this, this, this);
		locationClient.connect();
		connectionToLCNeeded = true;
		
		
		NotificationCompat.Builder notBuilder = new NotificationCompat.Builder(this)
												.setSmallIcon(R.drawable.appicon)
												.setContentTitle("SAT 2014")
												.setContentText("zeichnet auf");
		Intent resultIntent = new Intent(this, StartActivity.class);
		
		PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		notBuilder.setContentIntent(resultPendingIntent);		
		// Shows the notification under id 1234 while recording; tapping it opens StartActivity.
		startForeground(1234, notBuilder.build());
		
		PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
		this.wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wlTag");
		wl.acquire();
		
		ContentValues values = new ContentValues();
		values.put("status", 0);
		// The tour is marked status 0 for as long as recording runs.
		this.getContentResolver().update(TourContentProvider.CONTENT_URI, values, "_id=" + tourID, null);
		
	    startTime = System.currentTimeMillis();
	    Cursor cursor = this.getContentResolver().query(TourContentProvider.CONTENT_URI,null, "_id=" + tourID, null, null);
	    if (cursor.moveToFirst()) {
	    	// Loading the earlier duration and distance lets a second session on the same tour
	    	// continue the totals instead of restarting at zero.
	    	this.dbTime = cursor.getLong(cursor.getColumnIndex("duration"));
	    	this.curDistance = cursor.getInt(cursor.getColumnIndex("distance"));
	    }	    
	    cursor.close();	
	    
	    // The newest stored point becomes lastLocation, so the first fresh fix adds the gap from
	    // where recording stopped.
	    cursor = this.getContentResolver().query(GPSContentProvider.CONTENT_URI,null,"tourid=" + tourID,null,"date DESC");
	    if (cursor.moveToFirst()) {
	    	lastLocation = new Location("db");
	    	lastLocation.setLatitude(cursor.getDouble(cursor.getColumnIndex("latitude")));
	    	lastLocation.setLongitude(cursor.getDouble(cursor.getColumnIndex("longitude")));
	    }
	    
	    cursor.close();	
	    
		// Restarted after being killed, the service gets its start intent, and with it the tour, again.
		return Service.START_REDELIVER_INTENT;
	}
	
	@Override
	public void onDestroy() {
		connectionToLCNeeded = false;
		// Updates are removed only on a connected client; disconnect follows either way.
		if (this.locationClient.isConnected()) {
			this.locationClient.removeLocationUpdates(this);
		}
		this.locationClient.disconnect();
		
		this.stopForeground(true);
		
		if (wl != null) {
			wl.release();
		}
		
		long endTime = System.currentTimeMillis();
		// Adds the last open interval, from the latest fix or the start, to the total.
		this.dbTime += endTime - startTime;
		ContentValues values = new ContentValues();
		values.put("duration", dbTime);
		values.put("distance", Math.round(curDistance));
		this.getContentResolver().update(TourContentProvider.CONTENT_URI, values, "_id=" + this.tourID,null);
		
		ContentValues values1 = new ContentValues();
		values1.put("status", 1);
		// The AND status=0 clause changes the status only while it is still 0; any other value
		// stays as it is.
		this.getContentResolver().update(TourContentProvider.CONTENT_URI, values1, "_id=" + tourID + " AND status=0",null);
		
	}
	
	public void requestLocationUpdates(GPSListener gps) {
		this.listener.add(gps);
	}
	
	public void removeUpdates(GPSListener gps) {
		listener.remove(gps);
	}
	
	/**
	 * Computed live from the saved total plus the open interval, with no database write.
	 */
	public long getCurElapsedTime() {
		return dbTime + (System.currentTimeMillis() - startTime);
	}
	
	public int getCurDistance() {	
		return Math.round(this.curDistance);
	}
	
	public Location getLastLocation() {
		return lastLocation;
	}

	@Override
	public void onLocationChanged(Location location) {
		// The last position is stored as floats in preferences, so it carries less precision than
		// the GPS row.
		SharedPreferences prefs = this.getSharedPreferences(Config.prefFile,0);
		prefs.edit().putFloat(Config.prefLastLatitude, (float)location.getLatitude())
					.putFloat(Config.prefLastLongitude, (float)location.getLongitude())
					.commit();
		
		ContentValues values = new ContentValues();
		values.put("tourid", tourID);
		values.put("latitude", location.getLatitude());
		values.put("longitude", location.getLongitude());
		
		Date date = new Date(location.getTime());		
		// This year-first, zero-padded format sorts as text in time order, which the date DESC
		// query in onStartCommand relies on.
		values.put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date));
		
		this.getContentResolver().insert(GPSContentProvider.CONTENT_URI, values); 
		
		// The first fix of a tour with no stored point adds no distance.
		if (this.lastLocation != null) {
			// Summed in fractional metres; the tour row and getCurDistance() round the total.
			curDistance += lastLocation.distanceTo(location);
		}
		lastLocation = location;
		
		for (GPSListener curListener : listener) {
			curListener.onLocationChanged(location);
		}
		
		long endTime = System.currentTimeMillis();
		
		// Folds the interval into dbTime and restarts it, so each millisecond counts once. With
		// startTime 1000 and a fix at 4000, dbTime grows by 3000 and startTime becomes 4000.
		this.dbTime += endTime - this.startTime;
		this.startTime = endTime;
		
		ContentValues values1 = new ContentValues();
		values1.put("duration", dbTime);
		values1.put("distance", Math.round(this.curDistance));
		// Totals are written on every fix, so if the process dies, at most the time since the last
		// fix is lost.
		this.getContentResolver().update(TourContentProvider.CONTENT_URI, values1, "_id=" + this.tourID,null);
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		Log.d("RecordGPSService", "keine Verbindung");
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		Log.d("RecordGPSService", "verbunden");
		if (connectionToLCNeeded) {
			LocationRequest locationRequest = LocationRequest.create();
			locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
			// Interval, fastest interval and minimum displacement all come from Config.
			locationRequest.setInterval(Config.minTimeGPS);
			locationRequest.setFastestInterval(Config.fastestTimeGPS);
			locationRequest.setSmallestDisplacement(Config.minDistanceGPS);
			
			this.locationClient.requestLocationUpdates(locationRequest, this);
		}
	}

	@Override
	public void onDisconnected() {
		Log.d("RecordGPSService", "getrennt");
	}
	
}
