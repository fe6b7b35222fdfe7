/*
 * Drives OrientationActivity under Robolectric on the Festival fixture data and checks the map it
 * shows: which pins appear, where the map centres, how the category selection filters pins, and
 * how GPS fixes and the own-position button behave. Every test begins with open(), which fills the
 * screen, activity, map and location-manager fields that the helpers read afterwards. select() and
 * back() replay a round trip to CategorySelection and hand its result to the activity by hand.
 * assertPins compares overlays by position, so pins must come in the same order the activity adds
 * them.
 */
package de.brineria.sat.orientation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;

import de.brineria.sat.App;
import de.brineria.sat.Fixtures;
import de.brineria.sat.MainScreen;
import de.brineria.sat.R;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.bonuspack.overlays.Marker;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class OrientationTest {
	/**
	 * Supplies the fixture data folder; a test that edits its files does so before open().
	 */
	@Rule
	public Fixtures.Festival festival = new Fixtures.Festival();
	private ActivityController<OrientationActivity> screen;
	private OrientationActivity o;
	private MapView map;
	private LocationManager lm;

	/** Stages 1-3 of the stand-in get their category's pin; the map centres on their middle. */
	@Test
	public void mapShowsPinnedStagesCentredOnTheirMiddle() throws Exception {
		open();
		assertPins(R.drawable.purple_marker, R.drawable.cyan_marker, R.drawable.orange_marker);
		assertCentre(51.8401, 10.7791);
	}

	/** An unknown category, none and an empty list: no marker, the map centres on the fixed point. */
	@Test
	public void stagesWithoutKnownCategoryGetNoMarker() throws Exception {
		// The edited file is written back before open(), so the screen only ever sees the changed
		// stage data.
		File f = new File(festival.getRoot(), "location.json");
		String json = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		// Renames one category to a title the app has no pin for, turns a one-element category
		// list into null and deletes another category object, giving the three cases of the doc
		// comment.
		json = json.replace("Medienbühnen", "Unbekannt").replace("[{\"title\":\"weitere Bühnen\"}]", "null")
				.replace("{\"title\":\"Regionaldörfer\"}", "");
		Files.write(f.toPath(), json.getBytes(StandardCharsets.UTF_8));
		open();
		assertPins();
		// With no pin left there is no middle to take, so the map falls back to this fixed point.
		assertCentre(51.843735, 10.77861);
	}

	/** OK stores the choice and redraws, the selection shows it next time, Cancel keeps it all. */
	@Test
	public void categorySelectionFiltersTheMarkers() throws Exception {
		open();
		CategorySelection s = select();
		// Every box starts checked before any choice has been stored.
		for (int id : boxes) {
			assertTrue(((CheckBox) s.findViewById(id)).isChecked());
		}
		((CheckBox) s.findViewById(R.id.checkBoxStages)).setChecked(false);
		back(s, R.string.button_ok);
		// Unchecking the stages box drops the first pin, and the centre moves to the middle of the
		// two pins left.
		assertPins(R.drawable.cyan_marker, R.drawable.orange_marker);
		assertCentre(51.84195, 10.77575);

		s = select();
		assertFalse(((CheckBox) s.findViewById(R.id.checkBoxStages)).isChecked());
		assertTrue(((CheckBox) s.findViewById(R.id.checkBoxVillages)).isChecked());
		((CheckBox) s.findViewById(R.id.checkBoxVillages)).setChecked(false);
		back(s, R.string.button_cancel);
		assertPins(R.drawable.cyan_marker, R.drawable.orange_marker);
		// Cancel left the stored preference untouched, so catVillages is still true although its
		// box was unchecked.
		assertTrue(App.context.getSharedPreferences("settings", 0).getBoolean("catVillages", false));
	}

	/** Fixes add and move the position marker, which stays when the stages are redrawn; the button
	 * centres on it, leaving ends updates. */
	@Test
	public void ownPositionFollowsFixes() throws Exception {
		Fixtures.gps(true);
		open();
		// Opening with GPS on registers exactly one GPS request.
		assertEquals(1, shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).size());
		Fixtures.fix(51.83, 10.78);
		// There are three stage pins plus the position marker, which is added last, at index 3.
		assertEquals(4, map.getOverlays().size());
		Marker here = (Marker) map.getOverlays().get(3);
		assertEquals(51.83, here.getPosition().getLatitude(), 1e-6);
		shadowOf(Looper.getMainLooper()).idleFor(8, TimeUnit.SECONDS);
		Fixtures.fix(51.85, 10.76);
		assertEquals(4, map.getOverlays().size());
		// The second fix moves the same Marker object instead of adding a new overlay.
		assertEquals(51.85, here.getPosition().getLatitude(), 1e-6);
		click(o, "Mein Standort");
		assertCentre(51.85, 10.76);
		// With a fix known, centring opens no no-location dialog.
		assertNull(o.getFragmentManager().findFragmentByTag("nolocation"));
		// Confirming the selection redraws the stage pins, and the position marker must survive
		// that.
		back(select(), R.string.button_ok);
		assertTrue(map.getOverlays().contains(here));

		screen.pause().stop();
		// Stopping the screen must unregister its GPS request.
		assertTrue(shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
	}

	/** With GPS off the settings dialog shows; with GPS on and no fix the no_location dialog. */
	@Test
	public void centreWithoutPositionShowsDialogs() throws Exception {
		Fixtures.gps(false);
		open();
		click(o, "Mein Standort");
		assertEquals(o.getString(R.string.gps_off_title),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertNull(o.getFragmentManager().findFragmentByTag("nolocation"));

		Fixtures.gps(true);
		click(o, "Mein Standort");
		// The no-location dialog arrives through a fragment transaction, which the main looper
		// must run before the tag can be found.
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(o.getFragmentManager().findFragmentByTag("nolocation"));
		// Failing to centre leaves the map on the stages' middle.
		assertCentre(51.8401, 10.7791);
	}

	/**
	 * Every checkbox of the category selection; used only to check that all of them start checked.
	 */
	private static final int[] boxes = { R.id.checkBoxStages, R.id.checkBoxStagesOther, R.id.checkBoxVillages,
			R.id.checkBoxTopics, R.id.checkBoxParking, R.id.checkBoxMedical, R.id.checkBoxToilets,
			R.id.checkBoxShuttle, R.id.checkBoxMisc };

	private void open() throws Exception {
		MainScreen main = Fixtures.startApp();
		main.showOrientation(null);
		// The activity is built from the intent MainScreen actually started, so anything that
		// intent carries reaches it.
		Intent i = shadowOf(main).getNextStartedActivity();
		assertEquals(OrientationActivity.class.getName(), i.getComponent().getClassName());
		screen = Robolectric.buildActivity(OrientationActivity.class, i).setup();
		o = screen.get();
		map = (MapView) o.findViewById(R.id.mapview);
		lm = (LocationManager) o.getSystemService(Context.LOCATION_SERVICE);
		// Runs posted main-thread work, such as the connect callback the LocationClient stub
		// posts, before the test inspects the screen.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private CategorySelection select() {
		shadowOf(o).clickMenuItem(R.id.menuSelCat);
		return Fixtures.next(o, CategorySelection.class);
	}

	/** Clicks the button, then hands the selection's result back as Android would. */
	private void back(CategorySelection s, int button) {
		click(s, s.getString(button));
		assertTrue(s.isFinishing());
		// Passes the selection's original intent, result code and result data on to the activity's
		// onActivityResult.
		shadowOf(o).receiveResult(s.getIntent(), shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
	}

	private static void click(Activity a, String text) {
		ArrayList<View> found = new ArrayList<View>();
		a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		// Clicks the first view with that text; if none matches, get(0) throws.
		found.get(0).performClick();
	}

	private void assertPins(int... pins) throws Exception {
		// Marker offers no icon getter, so the private field is read by reflection.
		Field icon = Marker.class.getDeclaredField("icon");
		icon.setAccessible(true);
		// The overlay count must match exactly, so the position marker or any other extra overlay
		// makes this fail.
		assertEquals(pins.length, map.getOverlays().size());
		for (int i = 0; i < pins.length; i++) {
			Object d = icon.get(map.getOverlays().get(i));
			// Compares the resource id the drawable was created from, which Robolectric's shadow
			// records.
			assertEquals(pins[i], shadowOf((Drawable) d).getCreatedFromResId());
		}
	}

	private void assertCentre(double lat, double lon) {
		IGeoPoint c = map.getMapCenter();
		// The tolerance is 1e-4 degrees, about 11 m of latitude.
		assertEquals(lat, c.getLatitude(), 1e-4);
		assertEquals(lon, c.getLongitude(), 1e-4);
	}
}
