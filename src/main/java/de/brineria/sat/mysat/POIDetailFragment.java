/*
 * Shows and edits one POI inside a TourActivity host, first creating a new note POI when no ID was
 * given. The ID arrives through setArguments, is kept in onSaveInstanceState and restored on
 * recreation, so a recreated fragment reloads the same row instead of inserting another.
 * onActivityCreated fills the layout's views from the provider row and disables editing when the
 * tour is finished; onPause writes title, category, keywords and description back and renames the
 * map marker. All views are found through the activity, not through this fragment's own view.
 */
package de.brineria.sat.mysat;

import android.app.Fragment;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import de.brineria.sat.R;
import de.brineria.sat.backend.Config;
import de.brineria.sat.mysat.backend.POIContentProvider;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Informationen zu einem POI (oder zu einem neuen POI). Titel, Kategorie, Stichwörter und Beschreibung sind veränderbar.
 */
public class POIDetailFragment extends Fragment {
  /**
   * Key under which callers pass the POI ID; when the key is absent poiID stays -1, which makes
   * onActivityCreated create a new note.
   */
  public static String ARG_POI_ID="poiid";

  // Wenn ein vorhandener POI geladen wird, wird die ID übergeben
  protected int poiID = -1;

  @Override
  public void setArguments(Bundle args) {
    poiID = args.getInt(ARG_POI_ID, -1);
    super.setArguments(args);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.mysat_poi_detail, container, false);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    // Restore State
    if (savedInstanceState != null) {
      // getInt defaults to 0 here, not -1, but a saved state always holds the key written by
      // onSaveInstanceState.
      poiID = savedInstanceState.getInt("poiID");
    }

    // Lege falls nötig einen neuen POI (Notiz) an
    if (poiID == -1) {
      // POIs created here are always notes with an empty filename and title, placed at the
      // GPS service's last location.
      ContentValues values = new ContentValues();
      values.put("tourid",((TourActivity)getActivity()).tourID);
      values.put("type",Config.POI_TYPE_TEXT);
      values.put("filename","");
      SharedPreferences prefs = getActivity().getSharedPreferences(Config.prefFile, 0);
      values.put("author", prefs.getString(Config.prefUsername,""));
      values.put("title","");
      // The host's GPS service must be available and must return a location, since its coordinates
      // are read without a check.
      Location location = ((TourActivity)getActivity()).gpsService.getLastLocation();
      values.put("latitude",location.getLatitude());
      values.put("longitude",location.getLongitude());
      values.put("intrashbin",false);
      values.put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
      // Nächsthöhere Punktnummer innerhalb der Tour ermitteln
      String[] columns = { "idintour" };
      // Sorting by idintour descending puts the tour's highest point number first, so the new note
      // gets that number plus one, or 1 in an empty tour; with points 1, 2 and 5 it becomes point
      // 6. Trashed POIs are not filtered out, so their numbers are not reused.
      Cursor poiCursor = getActivity().getContentResolver().query(POIContentProvider.CONTENT_URI, columns, "tourid="+((TourActivity) getActivity()).tourID, null, "idintour DESC");
      if (poiCursor.moveToFirst()) {
        values.put("idintour",
          poiCursor.getInt(poiCursor.getColumnIndex(
            "idintour")
          )+1
        );
      } else {
        values.put("idintour",1);
      }
      poiCursor.close();
      // ToDo: Error Handling
      Uri insertUri = getActivity().getContentResolver().insert(POIContentProvider.CONTENT_URI, values);
      String idString = insertUri.toString();
      // The new row's ID is the text after the first '/' of the insert URI; the marker is then
      // added and the map redrawn so the note appears immediately.
      poiID = Integer.parseInt(idString.substring(idString.indexOf("/") + 1));
      ((TourActivity)getActivity()).addPOIToMap(poiID,location.getLatitude(),location.getLongitude(), Config.POI_TYPE_TEXT,"");
      ((TourActivity) getActivity()).mapView.invalidate();
    }

    // Lade den vorhandene POI aus der Datenbank
    Cursor cursor = getActivity().getContentResolver().query(POIContentProvider.CONTENT_URI,null, "_id="+poiID,null,null);
    // If no row matches, every view keeps its layout default.
    if (cursor.moveToFirst()) {
      // Icon Photo/Notiz und Betracht/Bearbeiten Button
      ImageView imgView = (ImageView)getActivity().findViewById(R.id.imagePOIType);
      Button button = (Button)getActivity().findViewById(R.id.buttonPOIView);
      final String filepath = cursor.getString(cursor.getColumnIndex("filename"));
      // Only photos and notes set the icon. Other types leave the icon and button
      // as in the layout.
      switch (cursor.getInt(cursor.getColumnIndex("type"))) {
        case Config.POI_TYPE_IMAGE:
          imgView.setImageResource(R.drawable.take_photo);
          button.setText(R.string.mysat_poi_view);
          button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              Intent intent = new Intent();
              intent.setAction(android.content.Intent.ACTION_VIEW);
              File file = new File(filepath);
              intent.setDataAndType(Uri.fromFile(file), "image/*");
              startActivity(intent);
            }
          });
          break;
        case Config.POI_TYPE_TEXT:
          imgView.setImageResource(R.drawable.take_note);
          button.setVisibility(View.GONE);
          break;
      }
      // ID in Tour
      TextView txtView = (TextView)getActivity().findViewById(R.id.textPoiIdInTour);
      txtView.setText("Punkt "+cursor.getInt(cursor.getColumnIndex("idintour")));
      // Datum und Koordinaten
      txtView = (TextView)getActivity().findViewById(R.id.textPOIDate);
      try {
        // Drops the seconds when reformatting, so 14:05:09 is shown as 14:05 Uhr after the date;
        // on a parse failure the date view keeps its previous text.
        Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(cursor.getString(cursor.getColumnIndex("date")));
        txtView.setText(new SimpleDateFormat("dd.MM.yyyy / HH:mm").format(date) + " Uhr");
      } catch (ParseException e) {
        e.printStackTrace();
      }
      txtView = (TextView)getActivity().findViewById(R.id.textPOILatitude);
      txtView.setText(cursor.getString(cursor.getColumnIndex("latitude")));
      txtView = (TextView)getActivity().findViewById(R.id.textPOILongitude);
      txtView.setText(cursor.getString(cursor.getColumnIndex("longitude")));
      // Felder, die der Bearbeiter überschreiben darf
      EditText editView = (EditText)getActivity().findViewById(R.id.editPOITitle);
      editView.setText(cursor.getString(cursor.getColumnIndex("title")));
      // In a finished tour the fields are read-only, matching onPause, which then skips writing.
      if (((TourActivity)getActivity()).isFinished) editView.setEnabled(false);
      Spinner spinner = ((Spinner)getActivity().findViewById(R.id.spinnerPOICategory));
      String[] spinnerArray = getResources().getStringArray(R.array.mysat_poi_category_array);
      // Selects the entry whose text equals the stored category; with no match, including a null
      // category, the spinner keeps its default selection.
      for (int i=0; i<spinnerArray.length; i++) {
        if (spinnerArray[i].equals(cursor.getString(cursor.getColumnIndex("category")))) {
          spinner.setSelection(i); break;
        }
      }
      if (((TourActivity)getActivity()).isFinished) spinner.setEnabled(false);
      editView = (EditText)getActivity().findViewById(R.id.editPOIKeywords);
      editView.setText(cursor.getString(cursor.getColumnIndex("keywords")));
      if (((TourActivity)getActivity()).isFinished) editView.setEnabled(false);
      editView = (EditText)getActivity().findViewById(R.id.editPOIDescription);
      editView.setText(cursor.getString(cursor.getColumnIndex("description")));
      if (((TourActivity)getActivity()).isFinished) editView.setEnabled(false);
    }
    cursor.close();

    super.onActivityCreated(savedInstanceState);
  }

  @Override
  public void onPause() {
    // Nur zurückschreiben, falls die Tour noch nicht beendet ist.
    if (!((TourActivity)getActivity()).isFinished) {
      // Daten in die Datenbank zurückgeschrieben
      ContentValues values = new ContentValues();
      TextView txtView = (TextView) getActivity().findViewById(R.id.editPOITitle);
      String title = txtView.getText().toString();
      values.put("title", title);
      // The category is stored as the selected entry's text, which is the same text matched when
      // loading.
      values.put("category", (String) ((Spinner) getActivity().findViewById(R.id.spinnerPOICategory)).getSelectedItem());
      values.put("keywords", ((TextView) getActivity().findViewById(R.id.editPOIKeywords)).getText().toString());
      values.put("description", ((TextView) getActivity().findViewById(R.id.editPOIDescription)).getText().toString());
      // Only this poiID's row is updated; the marker rename that follows expects markerMap to hold
      // an entry for the same ID.
      getActivity().getContentResolver().update(POIContentProvider.CONTENT_URI, values, "_id=" + poiID, null);
      // Titel aktualisieren
      ((TourActivity) getActivity()).markerMap.get(poiID).setTitle(title);
    }

    super.onPause();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Save State
    outState.putInt("poiID", poiID);

    super.onSaveInstanceState(outState);

  }
}
