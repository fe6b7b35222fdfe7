/*
 * Shows one stage, whose id comes in the launching intent, with its title, optional HTML
 * description, a map marker at its coordinates and the list of its events. All of the work happens
 * once in onCreate. The stage row is read through the content provider, and the events are read
 * from a separately opened readable SQLite database. Each event adds a title line, a date/time
 * line and a thin divider to a vertical layout, and both text lines open the event's detail
 * screen. The action bar's up button leads back to the stage list.
 */
package de.brineria.sat.stage;

import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.text.Html;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brineria.sat.FooterActivity;
import de.brineria.sat.R;
import de.brineria.sat.backend.db.SATDBOpenHelper;
import de.brineria.sat.backend.db.StageProvider;
import de.brineria.sat.program.ProgramDetailActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.osmdroid.bonuspack.overlays.Marker;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

public class StageDetailActivity extends FooterActivity {

    /**
     * Intent extra key under which callers pass the stage id as an int.
     */
    public static String ARG_ID = "id";

    /**
     * Stays -1 when the intent carries no id; the queries below then filter on -1, and if no row
     * matches the screen stays unfilled.
     */
    protected int stageID = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stage_detail_screen);

        getActionBar().setDisplayHomeAsUpEnabled(true);

        // The id is concatenated into the selection strings rather than passed as a selection
        // argument, so an id of 7 gives the text "_id=7".
        stageID = getIntent().getIntExtra(ARG_ID, -1);

        // Frage Informationen aus der Datenbank ab
        final Cursor cursor = getContentResolver().query(
                StageProvider.CONTENT_URI, null, "_id=" + stageID, null, null);
        // Only the first matching row is used; with no match the whole setup is skipped and only
        // the cursor is closed at the end.
        if (cursor.moveToFirst()) {
            TextView tv = (TextView) findViewById(R.id.textStageName);
            tv.setText(cursor.getString(cursor
                    .getColumnIndex("title")));

            String beschreibung = cursor.getString(cursor
                    .getColumnIndex("description"));
            // A null or empty description hides the view with GONE, so it takes no space in the
            // layout.
            if (beschreibung != null && !beschreibung.equals("")) {
                tv = (TextView) findViewById(R.id.textStageDescription);
                tv.setVisibility(View.VISIBLE);
                // The description is stored as HTML, and Html.fromHtml turns its tags into styled
                // text spans.
                CharSequence s = Html.fromHtml(beschreibung);
                tv.setText(s);
            } else {
                findViewById(R.id.textStageDescription).setVisibility(
                        View.GONE);
            }

            final MapView mapView = (MapView) findViewById(R.id.mapview);
            mapView.setClickable(false);
            mapView.setBuiltInZoomControls(true);
            mapView.setMultiTouchControls(true);
            // Zoom is set at once, but centering must wait until the map has a size.
            mapView.getController().setZoom(15);
            mapView.setUseDataConnection(true);

            // Hole Koordinaten für den Punkt und setze den Marker
            float lat = cursor.getFloat(cursor
                    .getColumnIndex("latitude"));
            float lon = cursor.getFloat(cursor
                    .getColumnIndex("longitude"));
            // The coordinates were read with getFloat, so they carry only float precision before
            // they are widened for the GeoPoint.
            final GeoPoint here = new GeoPoint(lat, lon);

            // Clearing first leaves this marker as the only overlay on the map.
            mapView.getOverlays().clear();
            Marker markerOverlay = new Marker(mapView);
            // Center-bottom anchoring puts the tip at the bottom of the marker image on the
            // coordinate.
            markerOverlay.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
            markerOverlay.setPosition(here);
            mapView.getOverlays().add(markerOverlay);

            // Mittle die Karte, nachdem sich die Größe geändert hat
            final ViewTreeObserver o = mapView.getViewTreeObserver();
            // The map can only be centered correctly after the first layout gives it its size.
            if (o.isAlive()) {
                o.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The listener removes itself first so it runs once; otherwise every later
                        // layout pass would pull the map back to the marker.
                        mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        mapView.getController().setCenter(here);
                        mapView.invalidate();
                    }
                });
            }

            // Hole alle Programmpunkte mit der ID aus der Datenbank
            final SQLiteDatabase db = new SATDBOpenHelper(this).getReadableDatabase();
            // Events of this stage come back sorted by start date, then by start time within a
            // day.
            Cursor eventCursor = db.query("events", null, "stageid=" + stageID, null, null,
                    null, "startdate, starttime");
            LinearLayout ll = (LinearLayout) findViewById(R.id.llStageDetails);
            // The cursor starts before the first row, so moveToNext visits every row; with zero
            // events nothing is added.
            while (eventCursor.moveToNext()) {
                // Füge jeden Programmpunkt als Eintrag in das Layout
                final TextView stageTv = new TextView(this);
                stageTv.setText(eventCursor.getString(eventCursor.getColumnIndex("title")));
                stageTv.setBackgroundColor(Color.TRANSPARENT);

                // Erzeuge Stil für das Text-Objekt und wende ihn auf das Ding an
                final Resources.Theme theme = getTheme();
                TypedValue typedValue = new TypedValue();
                theme.resolveAttribute(android.R.attr.textAppearanceListItemSmall, typedValue, true);
                stageTv.setTextAppearance(this, typedValue.data);

                // Erzeuge Layout für das TextView
                LinearLayout.LayoutParams clp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // This converts 10 dp into pixels for the screen density, so a density of 2.0
                // gives 20 px. The float result is truncated by the cast.
                int marginPixelSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, getResources().getDisplayMetrics());
                // The title has no bottom margin and the date line below has no top margin, so the
                // two lines read as one block.
                clp1.setMargins(marginPixelSize, marginPixelSize, marginPixelSize, 0);
                stageTv.setLayoutParams(clp1);

                // Verlinke den Programmpunkt mit seiner Detailansicht
                final int eventID = eventCursor.getInt(eventCursor.getColumnIndex("_id"));
                stageTv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent i = new Intent(StageDetailActivity.this, ProgramDetailActivity.class);
                        i.putExtra(ProgramDetailActivity.ARG_ID, eventID);
                        startActivity(i);
                    }
                });
                ll.addView(stageTv);

                // Das zeigt auch das Datum für den Punkt an
                final TextView dayTv = new TextView(this);
                // startdate holds seconds and Date expects milliseconds, so a value of 86400
                // becomes 86400000 ms, one day after the epoch. Formatting uses the device's
                // default time zone.
                Date startzeit = new Date(eventCursor.getLong(eventCursor.getColumnIndex("startdate")) * 1000);
                SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
                // The text joins the formatted day with the raw starttime string and " Uhr",
                // giving the form "dd.MM.yyyy / <starttime> Uhr".
                String buttontext = sdf.format(startzeit) + " / " + eventCursor.getString(eventCursor.getColumnIndex("starttime")) + " Uhr";
                dayTv.setText(buttontext);
                dayTv.setBackgroundColor(Color.TRANSPARENT);

                // Setze die Formatierung basierend auf dem AppTheme
                typedValue = new TypedValue();
                theme.resolveAttribute(android.R.attr.textAppearanceSmall, typedValue, true);
                dayTv.setTextAppearance(this, typedValue.data);

                // Erzeuge Layout für das TextView
                LinearLayout.LayoutParams clp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                clp2.setMargins(marginPixelSize, 0, marginPixelSize, marginPixelSize);
                dayTv.setLayoutParams(clp2);

                // Verlinke das Datum mit dem gleichen Ziel wie den Titel
                dayTv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent i = new Intent(StageDetailActivity.this, ProgramDetailActivity.class);
                        i.putExtra(ProgramDetailActivity.ARG_ID, eventID);
                        startActivity(i);
                    }
                });
                ll.addView(dayTv);

                // Füge Teiler ein; hellgraue Farbe mit Teiltransparenz (Alpha BB)
                // Diese Farbe ist in allen Themes gleich.
                View teiler = new View(this);
                teiler.setBackgroundColor(Color.parseColor("#BBDDDDDD"));
                // The divider is 1 dp high and spans the full width.
                LinearLayout.LayoutParams clp3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, getResources().getDisplayMetrics()));
                teiler.setLayoutParams(clp3);
                ll.addView(teiler);
            }
            // The event cursor and database are closed only when a stage row was found, because
            // only then were they opened.
            eventCursor.close();
            db.close();
        }
        // This sits outside the if, so the stage cursor is closed whether or not a row matched.
        cursor.close();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation goes explicitly to the stage list rather than simply finishing
                // this screen.
                NavUtils.navigateUpTo(this,
                        new Intent(this, StageListActivity.class));
                return true;
        }
        // Any item other than home is left to the superclass.
        return super.onOptionsItemSelected(item);
    }

}
