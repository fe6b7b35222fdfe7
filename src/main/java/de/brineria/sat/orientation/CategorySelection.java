/*
 * Lets the user choose which map categories are shown. onCreate sets nine checkboxes from boolean
 * preferences in Config.prefFile. storeCategories writes each checkbox back and finishes with
 * RESULT_OK. cancelCategories finishes with RESULT_CANCELED and writes nothing.
 * OrientationActivity reads the same keys with the same default of true, so both screens agree on
 * a category that was never saved.
 */
package de.brineria.sat.orientation;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import de.brineria.sat.App;
import de.brineria.sat.R;
import de.brineria.sat.backend.Config;

/**
 * Activity für die Auswahl der Kategorien, für die Orientierung.
 */
public class CategorySelection extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set first, because each findViewById below looks up a checkbox in it.
		// Each missing key defaults to true, so a category never saved appears checked.
		setContentView(R.layout.category_selector);

		// Gespeicherte Kategorien anzeigen
		SharedPreferences prefs = App.context.getSharedPreferences(Config.prefFile, 0);
		((CheckBox) findViewById(R.id.checkBoxStages))
			.setChecked(prefs.getBoolean(Config.prefCatStages, true));
		((CheckBox) findViewById(R.id.checkBoxStagesOther))
			.setChecked(prefs.getBoolean(Config.prefCatStagesOther, true));
		((CheckBox) findViewById(R.id.checkBoxVillages))
			.setChecked(prefs.getBoolean(Config.prefCatVillages, true));
		((CheckBox) findViewById(R.id.checkBoxTopics))
			.setChecked(prefs.getBoolean(Config.prefCatTopics, true));
		((CheckBox) findViewById(R.id.checkBoxParking))
			.setChecked(prefs.getBoolean(Config.prefCatParking, true));
		((CheckBox) findViewById(R.id.checkBoxMedical))
			.setChecked(prefs.getBoolean(Config.prefCatMedical, true));
		((CheckBox) findViewById(R.id.checkBoxToilets))
			.setChecked(prefs.getBoolean(Config.prefCatToilets, true));
		((CheckBox) findViewById(R.id.checkBoxShuttle))
			.setChecked(prefs.getBoolean(Config.prefCatShuttle, true));
		((CheckBox) findViewById(R.id.checkBoxMisc))
			.setChecked(prefs.getBoolean(Config.prefCatMisc, true));
	}

	/**
	 * onClick-Event des OK-Buttons.
	 * Speichert die Kategorieen und kehrt zur letzten Activity zurück.
	 * @param v geklickter Button
	 */
	public void storeCategories(View v) {
		// Mode 0 is MODE_PRIVATE. Each apply writes to disk asynchronously but updates the
		// in-memory values at once, so the calling activity sees the new choices as soon as this
		// activity finishes.
		SharedPreferences prefs = App.context.getSharedPreferences(Config.prefFile, 0);
		prefs.edit()
				.putBoolean(Config.prefCatStages, ((CheckBox) findViewById(R.id.checkBoxStages))
						.isChecked()).apply();
		prefs.edit()
				.putBoolean(Config.prefCatStagesOther, ((CheckBox) findViewById(R.id.checkBoxStagesOther))
						.isChecked()).apply();
		prefs.edit()
				.putBoolean(Config.prefCatVillages, ((CheckBox) findViewById(R.id.checkBoxVillages))
						.isChecked()).apply();
		prefs.edit()
				.putBoolean(Config.prefCatTopics, ((CheckBox) findViewById(R.id.checkBoxTopics))
						.isChecked()).apply();
		prefs.edit()
				.putBoolean(Config.prefCatParking, ((CheckBox) findViewById(R.id.checkBoxParking))
						.isChecked()).apply();
		prefs.edit()
				.putBoolean(Config.prefCatMedical, ((CheckBox) findViewById(R.id.checkBoxMedical))
						.isChecked()).apply();
		prefs.edit()
				.putBoolean(Config.prefCatToilets, ((CheckBox) findViewById(R.id.checkBoxToilets))
						.isChecked()).apply();
		prefs.edit()
				.putBoolean(Config.prefCatShuttle, ((CheckBox) findViewById(R.id.checkBoxShuttle))
						.isChecked()).apply();
		prefs.edit()
				.putBoolean(Config.prefCatMisc, ((CheckBox) findViewById(R.id.checkBoxMisc))
						.isChecked()).apply();
		// The intent carries no data; the caller only checks the result code and redraws its
		// markers on RESULT_OK.
		Intent i = new Intent();
		setResult(RESULT_OK, i);
		finish();
	}

	/**
	 * onClick-Event des Abbbruch-Buttons.
	 * Kehrt zur letzten Activity zurück.
	 * @param v geklickter Button
	 */
	public void cancelCategories(View v) {
		// Checkbox changes are discarded; the stored preferences stay as they were.
		Intent i = new Intent();
		setResult(RESULT_CANCELED, i);
		finish();
	}
}
