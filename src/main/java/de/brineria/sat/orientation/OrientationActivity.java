package de.brineria.sat.orientation;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import de.brineria.sat.App;
import de.brineria.sat.FooterActivity;
import de.brineria.sat.MainScreen;
import de.brineria.sat.R;
import de.brineria.sat.backend.Config;
import de.brineria.sat.backend.db.StageProvider;
import de.brineria.sat.mysat.ErrorDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.osmdroid.bonuspack.overlays.Marker;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

/**
 * Activity für die Orientierungsansicht.
 * Kann über die Kategorieauswahl auf bestimmte Kategorien eingeschränkt werden.
 */
public class OrientationActivity extends FooterActivity implements GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener, LocationListener {

	/**
	 * Request code for the category selection, checked in onActivityResult.
	 */
	public static int CAT_SEL_RES = 1000;

	/** Marker des eigenen ortes */
	Marker hereMarker = null;


	/** Location-Client dieser Activity */
	private LocationClient locationClient;
	/** Flag, ob Verbindung zum Location-Client innerhalb der Activity noch benötigt wird */
	private boolean connectionToLCNeeded = false;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.orientation_screen);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		MapView mapView = (MapView) findViewById(R.id.mapview);
		mapView.setClickable(false);
		mapView.setBuiltInZoomControls(true);
		mapView.setMultiTouchControls(true);
		mapView.setUseDataConnection(true);

		// Markers are drawn here once and again after each confirmed category selection.
		drawMarkers();

		// This activity serves as connection callback, failure listener and location listener.
		locationClient = new LocationClient(this, this, this);
	}

	@Override
	protected void onStart() {
		// Verbindung zum Location-Manager herstellen
		locationClient.connect();
		// onConnected requests updates only while this flag is true.
		connectionToLCNeeded = true;

		super.onStart();
	}

	@Override
	protected void onStop() {
		// Verbindung zum Location-Manager lösen
		connectionToLCNeeded = false;
		// The flag is cleared before this check, so an onConnected arriving later requests no
		// updates. Updates are removed only from a connected client.
		if (locationClient.isConnected()) {
			locationClient.removeLocationUpdates(this);
		}
		locationClient.disconnect();

		super.onStop();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.orientation_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			// Home-Button
			case android.R.id.home:
				NavUtils.navigateUpTo(this, new Intent(this, MainScreen.class));
				break;
			// Kategorieauswahl öffnen
			case R.id.menuSelCat:
				// The result arrives in onActivityResult with this request code.
				startActivityForResult(new Intent(this, CategorySelection.class), CAT_SEL_RES);
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled selection keeps the current markers.
		if (requestCode == CAT_SEL_RES && resultCode == RESULT_OK) {
			drawMarkers();
		}
	}

	/**
	 * Removes every stage marker, then adds one per stage whose category is known and selected,
	 * and centers the map. The own position's marker stays. A category with no stored preference counts as selected.
	 */
	protected void drawMarkers() {
		// Gespeicherte Kategorien ermitteln
		Set<Category> selectedCategories = new HashSet<Category>();
		SharedPreferences prefs = App.context.getSharedPreferences(Config.prefFile, 0);
		if (prefs.getBoolean(Config.prefCatStages, true)) {
			// The list index must belong to the preference key checked here. The order of the nine
			// keys and of Config.getCategories() must match.
			selectedCategories.add(Config.getCategories().get(0));
		}
		if (prefs.getBoolean(Config.prefCatStagesOther, true)) {
			selectedCategories.add(Config.getCategories().get(1));
		}
		if (prefs.getBoolean(Config.prefCatVillages, true)) {
			selectedCategories.add(Config.getCategories().get(2));
		}
		if (prefs.getBoolean(Config.prefCatTopics, true)) {
			selectedCategories.add(Config.getCategories().get(3));
		}
		if (prefs.getBoolean(Config.prefCatParking, true)) {
			selectedCategories.add(Config.getCategories().get(4));
		}
		if (prefs.getBoolean(Config.prefCatMedical, true)) {
			selectedCategories.add(Config.getCategories().get(5));
		}
		if (prefs.getBoolean(Config.prefCatToilets, true)) {
			selectedCategories.add(Config.getCategories().get(6));
		}
		if (prefs.getBoolean(Config.prefCatShuttle, true)) {
			selectedCategories.add(Config.getCategories().get(7));
		}
		if (prefs.getBoolean(Config.prefCatMisc, true)) {
			selectedCategories.add(Config.getCategories().get(8));
		}

		// Marker aller anzuzeigenden Stages setzen

		// Alle markierungen entfernen
		final MapView mapView = (MapView) findViewById(R.id.mapview);
		mapView.getOverlays().clear();
		if (hereMarker != null) {
			mapView.getOverlays().add(hereMarker);
		}

		Cursor cursor = getContentResolver().query(StageProvider.CONTENT_URI, null, null, null, null);
		final ArrayList<GeoPoint> coords = new ArrayList<GeoPoint>();
		while (cursor.moveToNext()) {
			final float latitude = cursor.getFloat(cursor.getColumnIndex("latitude"));
			final float longitude = cursor.getFloat(cursor.getColumnIndex("longitude"));

			final GeoPoint coord = new GeoPoint(latitude, longitude);

			final Marker stageMarker = new Marker(mapView);
			stageMarker.setPosition(coord);
			stageMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
			stageMarker.setTitle(cursor.getString(cursor.getColumnIndex("title")));

			// Bild des Markers setzen
			String catName = cursor.getString(cursor.getColumnIndex("category"));
			// Stages with no category, an unknown one or a deselected one get no marker and do not
			// count for centering.
			if (catName != null) {
				final Category cat = Config.getCategory(catName);
				if (cat != null && selectedCategories.contains(cat)) {
					stageMarker.setIcon(getResources().getDrawable(cat.pinResId));

					mapView.getOverlays().add(stageMarker);
					coords.add(coord);
				}
			}
		}
		cursor.close();

		// Kartenausschnitt ermitteln (und erneut, sobald Layout fertig ist)
		mapView.getController().setZoom(14);
		// With no marker shown, the map centers on a fixed point. Otherwise it centers on the
		// middle of the box around all shown markers. Zoom is 14 in both cases.
		if (coords.size() == 0) {
			mapView.getController().setCenter(new GeoPoint(51.843735, 10.77861));
		} else {
			BoundingBoxE6 bb = BoundingBoxE6.fromGeoPoints(coords);
			mapView.getController().setCenter(bb.getCenter());
		}
		mapView.invalidate();

		// Before the first layout the map has no size, so zoom and center are set again once
		// layout is done.
		ViewTreeObserver viewTreeObserver = mapView.getViewTreeObserver();
		if (viewTreeObserver.isAlive()) {
			viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				@SuppressWarnings("deprecation")
				public void onGlobalLayout() {
					// Removed at once so the block runs after the next layout only, not after
					// every later one.
					mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

					mapView.getController().setZoom(14);
					if (coords.size() == 0) {
						mapView.getController().setCenter(new GeoPoint(51.843735, 10.77861));
					} else {
						BoundingBoxE6 bb = BoundingBoxE6.fromGeoPoints(coords);
						mapView.getController().setCenter(bb.getCenter());
					}
					mapView.invalidate();
				}
			});
		}
	}

	/**
	 * onClick-Event für Center-Button.
	 * Zeigt einen Error an, wenn kein Standort vorhanden ist.
	 * @param v geklickter Button
	 */
	public void centerMap(View v) {
		// Nur wenn GPS aktiv ist und ein Standort vorliegt
		if (App.checkGPS(this) && checkAvailableLocation()) {
			// Karte zentrieren
			MapView mapView = (MapView) findViewById(R.id.mapview);
			// hereMarker is not null here, because checkAvailableLocation returned true.
			mapView.getController().setCenter(hereMarker.getPosition());
		}
	}

	/**
	 * Prüft, ob der Standort vorhanden ist. Zeigt einen Error, wenn nicht.
	 * @return vorhanden
	 */
	protected boolean checkAvailableLocation() {
		boolean result = true;
		// No location update has arrived yet.
		if (hereMarker == null) {
			// auslesen des Standortes fehlgeschlagen

			ErrorDialog dialog = new ErrorDialog();
			Bundle param = new Bundle();
			param.putString(ErrorDialog.TITLE, App.context.getResources().getString(R.string.no_location_title));
			param.putString(ErrorDialog.MESSAGE, App.context.getResources().getString(R.string.no_location_text));
			dialog.setArguments(param);
			dialog.show(getFragmentManager(), "nolocation");

			result = false;
		}
		return result;
	}

	// -- Location-Service

	@Override
	public void onLocationChanged(Location location) {
		// Standort wurde geändert
		MapView mapView = (MapView) findViewById(R.id.mapview);
		// The marker is created on the first update and only moved after that.
		if (hereMarker == null) {
			hereMarker = new Marker(mapView);
			hereMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
			mapView.getOverlays().add(hereMarker);
		}

		// Position des Markers setzen
		hereMarker.setPosition(new GeoPoint(location.getLatitude(), location.getLongitude()));

		// Karte neu zeichnen
		mapView.invalidate();
	}
	// ConnectionCallbacks
	@Override
	public void onConnectionFailed(ConnectionResult arg0) {
		// Only logged. No location then arrives, and centering shows the error dialog.
		Log.d("OrientationActivity", "keine Verbindung");
	}
	@Override
	public void onConnected(Bundle arg0) {
		// Arrives asynchronously after connect(), possibly after onStop has cleared the flag. In
		// that case no updates are requested.
		Log.d("OrientationActivity", "verbunden");

		// Standort-Updates nur anfordern, wenn die Verbindung noch benötigt wird
		if (connectionToLCNeeded) {
			// Standort-Anfrage konfigurieren
			LocationRequest locationRequest = LocationRequest.create();
			// Hohe Genauigkeit
			locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
			// Parameter für Standort-Updates
			locationRequest.setInterval(Config.minTimeGPS);
			locationRequest.setFastestInterval(Config.fastestTimeGPS);
			// Updates that move less than this distance are not delivered, even when the interval
			// has passed.
			locationRequest.setSmallestDisplacement(Config.minDistanceGPS);
			// Standort-Updates anfordern
			locationClient.requestLocationUpdates(locationRequest, this);
		}
	}
	@Override
	public void onDisconnected() {
		Log.d("OrientationActivity", "getrennt");
	}
	// Location-Service Ende
}
