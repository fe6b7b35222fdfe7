/*
 * Callback that RecordGPSService calls with each new location after storing it.
 */
package de.brineria.sat.mysat.backend;

import android.location.Location;

public interface GPSListener {
	public abstract void onLocationChanged(Location location);
}
