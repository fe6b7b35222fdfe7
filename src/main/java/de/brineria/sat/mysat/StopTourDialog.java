/*
 * Confirmation dialog for ending a tour: the yes button passes the choice to the StartActivity
 * given through setActivity, and no only dismisses the dialog.
 */
package de.brineria.sat.mysat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import de.brineria.sat.R;

/**
 * Asks whether the current tour should end; yes calls StartActivity.stopTour().
 */
public class StopTourDialog extends DialogFragment {
	private StartActivity activity = null;

	public void setActivity(StartActivity activity) {
		this.activity = activity;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.stop_tour_title)
				.setMessage(R.string.stop_tour_text)
				.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Here the field must already be set, since it starts null, so setActivity
						// has to be called before the dialog is shown.
						activity.stopTour();
					}
				})
				.setNegativeButton(R.string.button_no, null)
				.create();
	}
}
