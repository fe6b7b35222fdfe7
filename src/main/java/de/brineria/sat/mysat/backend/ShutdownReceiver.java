/*
 * Stops RecordGPSService when its broadcast arrives, so the service's onDestroy saves the tour's
 * final totals.
 */
package de.brineria.sat.mysat.backend;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ShutdownReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		context.stopService(new Intent(context, RecordGPSService.class));
	}
}
