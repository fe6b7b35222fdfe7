/*
 * Starts a new tour: the username field is prefilled from shared preferences, and startTour saves
 * the name back, inserts a tour row with zero duration and distance through the tour content
 * provider, and passes the resulting ID under the "tourid" key to both the GPS recording service
 * and the tour screen.
 */
package de.brineria.sat.mysat;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import de.brineria.sat.App;
import de.brineria.sat.FooterActivity;
import de.brineria.sat.R;
import de.brineria.sat.backend.Config;
import de.brineria.sat.mysat.backend.RecordGPSService;
import de.brineria.sat.mysat.backend.TourContentProvider;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Neue Tour wird angelegt.
 */
public class NewTourActivity extends FooterActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.mysat_newtour);
    // Username aus den SharedPreferences
    SharedPreferences prefs = getSharedPreferences(Config.prefFile, 0);
    EditText editText = (EditText)findViewById(R.id.editTextUsername);
    editText.setText(prefs.getString(Config.prefUsername,""));
  }

  public void startTour(View v) {
    // Username ins Preferences
    SharedPreferences prefs = getSharedPreferences(Config.prefFile, 0);
    EditText editText = (EditText)findViewById(R.id.editTextUsername);
    // commit() writes synchronously, so the name is stored before the tour row is inserted and is
    // prefilled on the next visit.
    prefs.edit().putString(Config.prefUsername,editText.getText().toString()).commit();

    // Tour erzeugen
    ContentValues values = new ContentValues();
    values.put("user",editText.getText().toString());
    values.put("name",((EditText)findViewById(R.id.editTextTourname)).getText().toString());
    // Status 0 is the state every new tour starts with here.
    values.put("status",0);
    values.put("date",new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
    values.put("duration",0);
    values.put("distance", 0);
    values.put("intrashbin",false);
    // ToDo: Error Handling
    Uri insertUri = getContentResolver().insert(TourContentProvider.CONTENT_URI,values);
    // TourID auslesen
    String indexString = insertUri.toString();
    // Everything after the first '/' of the returned URI string is parsed as an int; a non-numeric
    // remainder throws NumberFormatException before any service or activity is started.
    int index = Integer.parseInt(indexString.substring(indexString.indexOf("/")+1));

    // GPS aktivieren
    App.checkGPS(this);

    // Service starten
    Intent intent = new Intent(this, RecordGPSService.class);
    intent.putExtra("tourid", index);
    startService(intent);

    // Activity starten
    Intent intent2 = new Intent(this,TourActivity.class);
    intent2.putExtra("tourid", index);
    startActivity(intent2);
  }

}
