/*
 * Shows a one-button alert whose title, message and follow-up action come from an arguments
 * Bundle, falling back to string resources for missing text. setArguments copies the Bundle into
 * fields, onSaveInstanceState writes those fields back under the same keys, and onCreateDialog
 * reads them from a saved state before building the dialog, so the configuration survives
 * recreation. Pressing OK dismisses the dialog and then opens either the competition screen for
 * the stored tour ID or the start screen.
 */
package de.brineria.sat.mysat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import de.brineria.sat.App;
import de.brineria.sat.R;
import de.brineria.sat.mysat.competition.CompetitionActivity;

/**
 * Kleiner, wiederverwendbarer Dialog für Nachrichten an den Nutzer. Kann diesen außerdem in den Wettbewerb
 * oder zurück zur Startseite schalten.
 */
public class ErrorDialog extends DialogFragment {
    /**
     * Bundle keys shared by callers' arguments and the saved instance state; setArguments,
     * onCreateDialog and onSaveInstanceState all read or write these same keys.
     */
    public static String TITLE="title";
    public static String MESSAGE="message";
    public static String SHOW_COMPETITION="showCompetition";
    public static String TOUR_ID="tourid";
    public static String RETURN_START_ACTIVITY="returnToStartActivity";

    /**
     * These defaults apply when no arguments are set; they read App.context, so that context must
     * exist before an instance is created.
     */
    private String title = App.context.getResources().getString(R.string.error_dialog_title);
    private String message = App.context.getResources().getString(R.string.error_dialog_text);
    private boolean showCompetition = false;
    /**
     * -1 means no tour and is passed on unchanged to the competition screen if showCompetition is
     * set.
     */
    private int tourID = -1;
    private boolean returnToStartActivity = false;

    @Override
    public void setArguments(Bundle args) {
        title = args.getString(TITLE,App.context.getResources().getString(R.string.error_dialog_title));
        message = args.getString(MESSAGE,App.context.getResources().getString(R.string.error_dialog_text));
        showCompetition = args.getBoolean(SHOW_COMPETITION, false);
        tourID = args.getInt(TOUR_ID, -1);
        returnToStartActivity = args.getBoolean(RETURN_START_ACTIVITY,false);
        super.setArguments(args);
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        if (savedInstanceState != null) {
            // A saved state overrides the arguments; it carries all five keys because
            // onSaveInstanceState writes every field.
            title = savedInstanceState.getString(TITLE);
            message = savedInstanceState.getString(MESSAGE);
            showCompetition = savedInstanceState.getBoolean(SHOW_COMPETITION);
            tourID = savedInstanceState.getInt(TOUR_ID, -1);
            returnToStartActivity = savedInstanceState.getBoolean(RETURN_START_ACTIVITY,false);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title)
                .setMessage(message)
                .setNeutralButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // At most one screen is started: with both flags true the competition
                        // screen wins, and with neither the dialog just closes.
                        if (showCompetition) {
                            // Switch to Competition Activity
                            Intent intent = new Intent(getActivity(), CompetitionActivity.class);
                            intent.putExtra(CompetitionActivity.ARG_TOUR_ID, tourID);
                            startActivity(intent);
                        } else if (returnToStartActivity) {
                            // Return to Start Activity
                            Intent intent = new Intent(getActivity(), StartActivity.class);
                            startActivity(intent);
                        }
                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(TITLE, title);
        outState.putString(MESSAGE,message);
        outState.putBoolean(SHOW_COMPETITION, showCompetition);
        outState.putInt(TOUR_ID, tourID);
        outState.putBoolean(RETURN_START_ACTIVITY,returnToStartActivity);
        super.onSaveInstanceState(outState);
    }

}
