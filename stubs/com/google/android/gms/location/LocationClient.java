// Stand-in for Google Play services' LocationClient: passes requests on to the platform
// LocationManager (GPS provider).
package com.google.android.gms.location;

import java.util.HashMap;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient.ConnectionCallbacks;
import com.google.android.gms.common.GooglePlayServicesClient.OnConnectionFailedListener;

public class LocationClient {
	private final LocationManager manager;
	private final ConnectionCallbacks callbacks;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final HashMap<LocationListener, android.location.LocationListener> forwarders =
			new HashMap<LocationListener, android.location.LocationListener>();
	private boolean connected = false;

	private final Runnable connectTask = new Runnable() {
		public void run() {
			connected = true;
			callbacks.onConnected(null);
		}
	};

	/**
	 * The failure listener is ignored, so onConnectionFailed never fires here, unlike Play
	 * services, which reports a failed connect to it.
	 */
	public LocationClient(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failed) {
		this.manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		this.callbacks = callbacks;
	}

	/** onConnected arrives later on the main thread. */
	public void connect() {
		if (!connected) {
			handler.removeCallbacks(connectTask);
			handler.post(connectTask);
		}
	}

	/** Cancels a pending connection. onDisconnected is not called: the callers only log it. */
	public void disconnect() {
		handler.removeCallbacks(connectTask);
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}

	public void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
		removeLocationUpdates(listener);
		android.location.LocationListener forwarder = new android.location.LocationListener() {
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(location);
			}
		};
		forwarders.put(listener, forwarder);
		// Only interval and smallest displacement reach the GPS provider; priority and fastest
		// interval are dropped.
		manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.interval,
				request.smallestDisplacement, forwarder, Looper.getMainLooper());
	}

	public void removeLocationUpdates(LocationListener listener) {
		android.location.LocationListener forwarder = forwarders.remove(listener);
		if (forwarder != null) {
			manager.removeUpdates(forwarder);
		}
	}
}
