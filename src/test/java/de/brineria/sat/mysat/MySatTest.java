/*
 * Tests Mein SAT: creating a tour, recording locations through RecordGPSService, pausing,
 * continuing and stopping a tour, photo and note points, and the trash bins for points and tours.
 * Robolectric does not run requested services by itself, so startService builds RecordGPSService
 * from the last start intent and hands its binder to bindService, and stopService destroys it
 * after checking that a stop was asked for. fix feeds locations to the LocationManager shadow,
 * moving the clocks on by 10 s each time, and rows reads a table through its provider as "a|b|c"
 * strings ordered by _id. The fields service and screen carry the running service and tour screen
 * between helpers, so newTour has to run before photo, and startService before stopService.
 */
package de.brineria.sat.mysat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.ActionMode;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;

import de.brineria.sat.Fixtures;
import de.brineria.sat.MainScreen;
import de.brineria.sat.R;
import de.brineria.sat.backend.Config;
import de.brineria.sat.mysat.backend.GPSContentProvider;
import de.brineria.sat.mysat.backend.POIContentProvider;
import de.brineria.sat.mysat.backend.RecordGPSService;
import de.brineria.sat.mysat.backend.TourContentProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

/** Mein SAT: recording tours with the GPS service, their points, and the trash bins. */
@RunWith(RobolectricTestRunner.class)
public class MySatTest {
	/**
	 * The content URIs of the tour, GPS point and POI tables, read through rows.
	 */
	private static final Uri TOURS = TourContentProvider.CONTENT_URI, GPS = GPSContentProvider.CONTENT_URI,
			POIS = POIContentProvider.CONTENT_URI;
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Set by startService and destroyed by stopService.
	 */
	private ServiceController<RecordGPSService> service;
	/**
	 * Set by newTour; photo replaces it when it recreates the screen.
	 */
	private ActivityController<TourActivity> screen;
	/**
	 * Follows ShadowSystemClock: each fix call adds 10000 ms and stamps its location with this
	 * value minus the age given.
	 */
	private long time = System.currentTimeMillis();

	@Before
	public void setUp() {
		Fixtures.gps(true);
		// as on Android, unbindService does not report the service as disconnected
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
		// Registers MediaScanner under MediaStore's authority, so the call made for a camera
		// intent gets an answer.
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
	}

	@Test
	public void newTourIsStoredRecordedAndOpened() {
		// A stored user name must prefill the form.
		app.getSharedPreferences(Config.prefFile, 0).edit().putString(Config.prefUsername, "Anna").commit();
		MainScreen main = Robolectric.buildActivity(MainScreen.class).setup().get();
		main.showMySAT(null);
		StartActivity start = Fixtures.next(main, StartActivity.class);
		start.findViewById(R.id.buttonCreateTour).performClick();
		NewTourActivity form = Fixtures.next(start, NewTourActivity.class);
		EditText user = (EditText) form.findViewById(R.id.editTextUsername);
		assertEquals("Anna", user.getText().toString());
		// Changing the name in the form must overwrite the stored preference, as checked after
		// startTour.
		user.setText("Ben");
		((EditText) form.findViewById(R.id.editTextTourname)).setText("Harz");
		form.startTour(null);
		assertEquals("Ben", app.getSharedPreferences(Config.prefFile, 0).getString(Config.prefUsername, ""));
		// One tour row: id 1, the name and user from the form, and status 0 while it records.
		assertEquals(Arrays.asList("1|Harz|Ben|0"), rows(TOURS, "_id,name,user,status"));
		// The service intent carries the new tour's id under "tourid".
		assertEquals(1, shadowOf(app).peekNextStartedService().getIntExtra("tourid", -1));
		// The service has to run before the tour screen binds to it and reports isRecording.
		startService();
		TourActivity tour = Fixtures.next(form, TourActivity.class);
		assertEquals(1, tour.tourID);
		assertTrue(tour.isRecording);
	}

	@Test
	public void fixesAreStoredAddedUpAndShown() {
		TourActivity tour = newTour("Harz");
		assertTrue(shadowOf(service.get()).isLastForegroundNotificationAttached());
		// The first location gives distance 0.
		Location first = fix(51.80, 10.70, 0);
		assertEquals("0m", Fixtures.text(tour, R.id.textCurDistance));
		// 0.01 degree of latitude here is about 1113 m, shown as "1.11km" and stored as 1113.
		Location second = fix(51.81, 10.70, 0);
		assertEquals("1.11km", Fixtures.text(tour, R.id.textCurDistance));
		// Only 10 s passed between the locations, so the time reads 00:ss.
		assertTrue(Fixtures.text(tour, R.id.textCurTime).matches("00:\\d\\d"));
		// Point dates are stored to the second in local time, as date formats them.
		assertEquals(Arrays.asList("1|51.8|10.7|" + date(first), "1|51.81|10.7|" + date(second)),
				rows(GPS, "tourid,latitude,longitude,date"));
		assertEquals(Arrays.asList("1113"), rows(TOURS, "distance"));
		assertTrue(Long.parseLong(rows(TOURS, "duration").get(0)) > 0);
		// The last latitude is kept in the preferences as a float.
		assertEquals(51.81f, app.getSharedPreferences(Config.prefFile, 0).getFloat(Config.prefLastLatitude, 0), 0);
		assertEquals(2, tour.pathLine.getNumberOfPoints());
		assertEquals(51.81, tour.hereMarker.getPosition().getLatitude(), 1e-6);
		assertTrue(tour.mapView.getOverlays().contains(tour.hereMarker));
		// back from another screen, the redrawn map still has the position marker
		screen.pause().resume();
		idle();
		assertTrue(tour.mapView.getOverlays().contains(tour.hereMarker));
	}

	@Test
	public void pauseContinueAndStopFollowTheCurrentTour() throws Exception {
		newTour("Harz");
		fix(51.80, 10.70, 0);
		fix(51.81, 10.70, 0);
		// The duration after two locations, to compare once the tour is paused.
		long duration = Long.parseLong(rows(TOURS, "duration").get(0));
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		Button pause = (Button) start.findViewById(R.id.buttonPauseTour);
		// While a tour runs, the create button is hidden.
		assertEquals(View.GONE, start.findViewById(R.id.buttonCreateTour).getVisibility());
		assertEquals(app.getString(R.string.mysat_start_pause_tour), pause.getText());
		// Pausing asks the service to stop; stopService checks that request and destroys it.
		pause.performClick();
		stopService();
		assertEquals(app.getString(R.string.mysat_start_continue_tour), pause.getText());
		// Status 1 is paused, and the distance is kept.
		assertEquals(Arrays.asList("1|1113"), rows(TOURS, "status,distance"));
		assertTrue(Long.parseLong(rows(TOURS, "duration").get(0)) > duration);
		// The stored duration is set to one hour, so on continuing the service must count on from
		// it.
		ContentValues hour = new ContentValues();
		hour.put("duration", 3600000);
		app.getContentResolver().update(TOURS, hour, null, null);
		pause.performClick();
		RecordGPSService gps = startService();
		assertEquals(Arrays.asList("0"), rows(TOURS, "status"));
		assertTrue(gps.getCurElapsedTime() >= 3600000);
		// Another 0.01 degree adds 1113 m to the kept 1113 m, giving 2226.
		fix(51.82, 10.70, 0);
		assertEquals(2226, gps.getCurDistance());
		// Stopping asks for confirmation first; the positive button confirms it.
		start.findViewById(R.id.buttonStopTour).performClick();
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		stopService();
		idle();
		// Status 2 is finished, with the distance as it was.
		assertEquals(Arrays.asList("2|2226"), rows(TOURS, "status,distance"));
		assertEquals(View.VISIBLE, start.findViewById(R.id.buttonCreateTour).getVisibility());
		assertEquals(Arrays.asList("Harz"), Fixtures.texts(shown(start.getListView(), 1), R.id.textTourName));
	}

	@Test
	public void shutdownStopsTheRecording() {
		newTour("Harz");
		// The shutdown broadcast must end recording, leaving the tour paused, with status 1.
		app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
		idle();
		stopService();
		assertEquals(Arrays.asList("1"), rows(TOURS, "status"));
	}

	@Test
	public void photoAndNotePointsAreStoredEditedAndListed() throws Exception {
		TourActivity tour = newTour("Harz");
		fix(51.80, 10.70, 0);
		File photo = photo(tour, false);
		// After a photo the point form shows the new point as "Punkt 1".
		assertEquals("Punkt 1", Fixtures.text(tour, R.id.textPoiIdInTour));
		((EditText) tour.findViewById(R.id.editPOITitle)).setText("Burg");
		((Spinner) tour.findViewById(R.id.spinnerPOICategory)).setSelection(1);
		((EditText) tour.findViewById(R.id.editPOIKeywords)).setText("alt");
		((EditText) tour.findViewById(R.id.editPOIDescription)).setText("hoch");
		// Switching tabs stores the form; photo points have type 1 here, and spinner position 1 is
		// stored as "Kultur".
		tab(tour, 0);
		assertEquals(Arrays.asList("1|1|51.8|10.7|Burg|Kultur|alt|hoch|" + photo.getPath()),
				rows(POIS, "type,idintour,latitude,longitude,title,category,keywords,description,filename"));
		assertTrue(tour.mapView.getOverlays().contains(tour.markerMap.get(1)));
		// The marker keeps its title in a field read by reflection.
		assertEquals("Burg", ReflectionHelpers.getField(tour.markerMap.get(1), "title"));
		// the POI list sorts by the date, which is stored to the second
		long second = System.currentTimeMillis() / 1000;
		while (System.currentTimeMillis() / 1000 == second) {
			Thread.sleep(10);
		}
		tour.findViewById(R.id.buttonCreatePOINote).performClick();
		idle();
		assertEquals("Punkt 2", Fixtures.text(tour, R.id.textPoiIdInTour));
		// The note gets type 4 and number 2 in the tour.
		assertEquals(Arrays.asList("1|1", "4|2"), rows(POIS, "type,idintour"));
		assertTrue(tour.mapView.getOverlays().contains(tour.markerMap.get(2)));
		tab(tour, 0);
		// Tab 1 holds the POI list.
		tab(tour, 1);
		ListView list = shown(poiList(tour), 2);
		// The newest point comes first, and an untitled note is listed as "Punkt 2".
		assertEquals(Arrays.asList("Punkt 2", "Burg"), Fixtures.texts(list, R.id.textPoiIdInTourItem));
		// Row 1, id 1, is the photo point; tapping it loads it into the form.
		list.performItemClick(list.getChildAt(1), 1, 1);
		idle();
		assertEquals("Burg", Fixtures.text(tour, R.id.editPOITitle));
		// The view button opens the point's photo file with ACTION_VIEW.
		tour.findViewById(R.id.buttonPOIView).performClick();
		Intent view = shadowOf(tour).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(photo), view.getData());
	}

	/** Destroyed by Android while the camera ran, the tour screen adds the photo point once it is bound again. */
	@Test
	public void photoIsKeptWhenTheScreenWasRecreatedMeanwhile() throws Exception {
		newTour("Harz");
		fix(51.80, 10.70, 0);
		// true makes photo destroy the screen and build a new one while the camera runs.
		File photo = photo(screen.get(), true);
		assertEquals(Arrays.asList("1|1|51.8|10.7|" + photo.getPath()), rows(POIS, "type,idintour,latitude,longitude,filename"));
		assertEquals("Punkt 1", Fixtures.text(screen.get(), R.id.textPoiIdInTour));
	}

	/** Turned, Mein SAT keeps its one upload task fragment, and a Play services error fragment without its dialog goes. */
	@Test
	public void startScreenRecreatedKeepsOneTaskFragment() {
		ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
		StartActivity.ErrorDialogFragment error = new StartActivity.ErrorDialogFragment();
		error.setDialog(new AlertDialog.Builder(controller.get()).setMessage("Google Play services").create());
		error.show(controller.get().getFragmentManager(), "gpsdialog");
		idle();
		StartActivity start = controller.recreate().get();
		idle();
		// Only the task fragment is left: the error fragment, whose dialog is lost on recreation,
		// has gone.
		assertEquals(1, start.getFragmentManager().getFragments().size());
		assertNotNull(start.getFragmentManager().findFragmentByTag(StartActivity.TAG_TASK_FRAGMENT));
	}

	@Test
	public void withoutARecentFixNoPointIsTaken() {
		TourActivity tour = newTour("Harz");
		// With no location yet, a photo point shows the no-location dialog instead of the camera.
		tour.findViewById(R.id.buttonCreatePOIPhoto).performClick();
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.no_location_title), shadowOf(dialog).getTitle());
		dialog.dismiss();
		// A location taken 360000 ms (six minutes) before it arrives still counts as no location.
		fix(51.80, 10.70, 360000);
		tour.findViewById(R.id.buttonCreatePOINote).performClick();
		idle();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertNull(shadowOf(tour).getNextStartedActivity());
		// a paused tour has no fix
		screen.pause().stop();
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		start.findViewById(R.id.buttonPauseTour).performClick();
		stopService();
		start.findViewById(R.id.buttonToTour).performClick();
		TourActivity paused = Fixtures.next(start, TourActivity.class);
		paused.findViewById(R.id.buttonCreatePOIPhoto).performClick();
		idle();
		// A paused tour shows the dialog through the fragment tagged "nolocation", and no point is
		// stored.
		assertNotNull(paused.getFragmentManager().findFragmentByTag("nolocation"));
		assertEquals(0, rows(POIS, "_id").size());
	}

	@Test
	public void deletedPointsGoToTheTrashBinAndBackOrAway() throws Exception {
		TourActivity tour = newTour("Harz");
		fix(51.80, 10.70, 0);
		File photo = photo(tour, false);
		tab(tour, 0);
		tour.findViewById(R.id.buttonCreatePOINote).performClick();
		idle();
		tab(tour, 1);
		trashPhoto(tour);
		// Only the photo point, the first row by id, is in the trash bin.
		assertEquals(Arrays.asList("1", "0"), rows(POIS, "intrashbin"));
		// The options menu is built by hand with RoboMenu so its trash bin item can be selected.
		RoboMenu menu = new RoboMenu(tour);
		tour.onCreateOptionsMenu(menu);
		tour.onOptionsItemSelected(menu.findItem(R.id.menu_trashbin));
		POITrashBinActivity bin = Fixtures.next(tour, POITrashBinActivity.class);
		idle();
		// Restoring the only row in the bin clears its trash flag.
		choose(shown(bin.getListView(), 1), 0, R.id.restore);
		assertEquals(Arrays.asList("0", "0"), rows(POIS, "intrashbin"));
		// Waits until the bin's list has emptied before trashing again.
		shown(bin.getListView(), 0);
		trashPhoto(tour);
		// Deleting from the bin removes the row and its photo file, leaving the note of type 4.
		choose(shown(bin.getListView(), 1), 0, R.id.delete);
		assertEquals(Arrays.asList("4"), rows(POIS, "type"));
		assertFalse(photo.exists());
	}

	@Test
	public void finishedToursAreListedOpenedReadOnlyAndTrashed() throws Exception {
		TourActivity tour = newTour("Harz");
		fix(51.80, 10.70, 0);
		fix(51.81, 10.70, 0);
		File photo = photo(tour, false);
		stopTour();
		newTour("Brocken");
		fix(52.0, 11.0, 0);
		stopTour();
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		idle();
		ListView list = start.getListView();
		// The newest tour is listed first.
		assertEquals(Arrays.asList("Brocken", "Harz"), Fixtures.texts(shown(list, 2), R.id.textTourName));
		list.performItemClick(list.getChildAt(1), 1, 1);
		TourActivity old = Fixtures.next(start, TourActivity.class);
		// A finished tour opens read-only: both point buttons are hidden.
		assertEquals(View.GONE, old.findViewById(R.id.buttonCreatePOIPhoto).getVisibility());
		assertEquals(View.GONE, old.findViewById(R.id.buttonCreatePOINote).getVisibility());
		assertEquals(2, old.pathLine.getNumberOfPoints());
		assertTrue(old.mapView.getOverlays().contains(old.markerMap.get(1)));
		tab(old, 1);
		ListView points = shown(poiList(old), 1);
		// Position 0 with id 1 is the Harz photo point.
		points.performItemClick(points.getChildAt(0), 0, 1);
		idle();
		assertFalse(old.findViewById(R.id.editPOITitle).isEnabled());
		// Row 1 is Harz; trashing it leaves only Brocken in the list.
		trashTour(start, 1);
		assertEquals(Arrays.asList("Brocken"), Fixtures.texts(shown(list, 1), R.id.textTourName));
		shadowOf(start).clickMenuItem(R.id.menu_trashbin);
		TourTrashBinActivity bin = Fixtures.next(start, TourTrashBinActivity.class);
		idle();
		assertEquals(Arrays.asList("Harz"), Fixtures.texts(shown(bin.getListView(), 1), R.id.textTourName));
		// Restoring from the bin lists both tours again.
		choose(bin.getListView(), 0, R.id.restore);
		assertEquals(Arrays.asList("Brocken", "Harz"), Fixtures.texts(shown(list, 2), R.id.textTourName));
		trashTour(start, 1);
		// Deleting from the bin removes the tour, its GPS rows (only tour 2's remain), its points
		// and its photo file.
		choose(shown(bin.getListView(), 1), 0, R.id.delete);
		assertEquals(Arrays.asList("Brocken"), rows(TOURS, "name"));
		assertEquals(Arrays.asList("2"), rows(GPS, "tourid"));
		assertEquals(0, rows(POIS, "_id").size());
		assertFalse(photo.exists());
	}

	/** Creates a tour from Mein SAT's start screen; the tour screen follows, bound to the recording service. */
	private TourActivity newTour(String name) {
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		start.findViewById(R.id.buttonCreateTour).performClick();
		NewTourActivity form = Fixtures.next(start, NewTourActivity.class);
		((EditText) form.findViewById(R.id.editTextTourname)).setText(name);
		// startTour asks for the service and then the tour screen; the service is started first so
		// the screen finds it to bind to.
		form.startTour(null);
		startService();
		Intent intent = shadowOf(form).getNextStartedActivity();
		assertEquals(TourActivity.class.getName(), intent.getComponent().getClassName());
		// Kept in screen for photo and for tests that pause or stop it.
		screen = Robolectric.buildActivity(TourActivity.class, intent).setup();
		return screen.get();
	}

	private void stopTour() {
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		start.findViewById(R.id.buttonStopTour).performClick();
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		stopService();
	}

	/** Long-presses a finished tour and picks delete. */
	private static void trashTour(StartActivity start, int position) {
		ListView list = start.getListView();
		// The long press starts the action mode, kept in the private field actionMode; its delete
		// item trashes the tour.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, 0);
		((ActionMode) ReflectionHelpers.getField(start, "actionMode")).getMenu().performIdentifierAction(R.id.delete, 0);
		idle();
	}

	/**
	 * Starts the service the app asked for last, as Android would, and hands its binder to bindService
	 * (whose intents the host lists among the started ones too).
	 */
	private RecordGPSService startService() {
		List<Intent> started = shadowOf(app).getAllStartedServices();
		// bindService intents are also listed, so the last intent is used, and the list is cleared
		// so the next call sees only new ones.
		Intent intent = started.get(started.size() - 1);
		shadowOf(app).clearStartedServices();
		assertEquals(RecordGPSService.class.getName(), intent.getComponent().getClassName());
		// Runs onCreate and then onStartCommand with flags 0 and start id 1.
		service = Robolectric.buildService(RecordGPSService.class, intent).create().startCommand(0, 1);
		// Registers the service's binder so the app's bindService connects to this instance.
		shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), service.get().onBind(intent));
		idle();
		return service.get();
	}

	private void stopService() {
		assertEquals(RecordGPSService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		service.destroy();
	}

	/** A GPS fix through the platform's LocationManager, ten seconds after the last one, taken age ms ago. */
	private Location fix(double latitude, double longitude, long age) {
		// Advances the system clock so elapsed time and elapsedRealtimeNanos move on by 10 s with
		// each location.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
		time += 10000;
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		// Backdates the location by age ms, which is how stale locations are made.
		location.setTime(time - age);
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		idle();
		return location;
	}

	/**
	 * The camera covers the tour screen (which Android may destroy meanwhile), writes a picture into
	 * the file named, and returns RESULT_OK.
	 */
	private File photo(TourActivity tour, boolean recreated) throws Exception {
		tour.findViewById(R.id.buttonCreatePOIPhoto).performClick();
		Intent camera = shadowOf(tour).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The picture goes to the path the app put into EXTRA_OUTPUT.
		File file = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		FileOutputStream out = new FileOutputStream(file);
		// An 8x8 PNG stands for the photo.
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		Bundle state = new Bundle();
		// State is saved and the screen stopped, as when the camera covers it.
		screen.pause().saveInstanceState(state).stop();
		if (recreated) {
			screen.destroy();
			// The new screen gets the old intent and saved state; the old instance is gone.
			screen = Robolectric.buildActivity(TourActivity.class, tour.getIntent()).create(state).start().restoreInstanceState(state).postCreate(state);
		} else {
			screen.restart();
		}
		// The result arrives before resume, the order Android uses.
		shadowOf(screen.get()).receiveResult(camera, Activity.RESULT_OK, null);
		screen.resume();
		idle();
		return file;
	}

	/** Moves the photo point (id 1) to the trash through the POI list's multi-select. */
	private void trashPhoto(TourActivity tour) throws Exception {
		ListView list = shown(poiList(tour), 2);
		for (int i = 0; i < list.getCount(); i++) {
			// The list is sorted by date, so the photo point's row is found by its id, 1.
			if (list.getItemIdAtPosition(i) == 1) {
				choose(list, i, R.id.delete);
			}
		}
	}

	/** Checks one row of a multi-select list and picks an action of its action mode. */
	private static void choose(ListView list, int position, int action) {
		// populateItems lays the rows out so that checking one starts the action mode.
		shadowOf(list).populateItems();
		list.setItemChecked(position, true);
		((ActionMode) ReflectionHelpers.getField(list, "mChoiceActionMode")).getMenu().performIdentifierAction(action, 0);
		idle();
	}

	/** Waits until the list shows n rows: its loader queries on a background thread. */
	private static ListView shown(final ListView list, final int n) throws Exception {
		Fixtures.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Waits for exactly n, so it also waits for removed rows to go.
				return list.getCount() == n;
			}
		});
		return list;
	}

	private static ListView poiList(TourActivity tour) {
		// The POI list fragment is the one tagged "tabpoicontent".
		return ((POIFragment) tour.getFragmentManager().findFragmentByTag("tabpoicontent")).getListView();
	}

	private static void tab(TourActivity tour, int tab) {
		((TabHost) tour.findViewById(android.R.id.tabhost)).setCurrentTab(tab);
		idle();
	}

	private static String date(Location location) {
		// Local time in the same form as the GPS table's date column.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(location.getTime()));
	}

	/** The rows of a table as "value|value|..." in the order of their ids. */
	static List<String> rows(Uri uri, String columns) {
		// Sorted by _id; the column list is split into the projection.
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, columns.split(","), null, null, "_id");
		List<String> rows = new ArrayList<String>();
		while (c.moveToNext()) {
			// getString gives numbers in text form, such as 51.8.
			StringBuilder row = new StringBuilder(c.getString(0));
			for (int i = 1; i < c.getColumnCount(); i++) {
				row.append('|').append(c.getString(i));
			}
			rows.add(row.toString());
		}
		c.close();
		return rows;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The media scanner that a camera intent with a file:// output asks (for apps targeting SDK < 30). */
	public static class MediaScanner extends ContentProvider {
		@Override
		public Bundle call(String method, String path, Bundle extras) {
			Bundle out = new Bundle();
			// Answers the scan call with a file URI for the path under EXTRA_STREAM.
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			return out;
		}

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
