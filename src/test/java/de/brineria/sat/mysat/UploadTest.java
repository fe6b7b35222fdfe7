/*
 * Robolectric tests of the upload from Mein SAT to a GeofsServer started for each test as user
 * anna with password geheim. The static helpers build the tour rows and photo files, open the list
 * of finished tours, tap a row's upload image and wait for the resulting dialog. CompetitionTest
 * reuses them to reach the competition screen. The tests then check what the server received, the
 * tour row's uploaded and serverid columns, and the dialog shown for success, a repeat upload, a
 * missing photo, a wrong password and a stopped server.
 */
package de.brineria.sat.mysat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.ListView;

import de.brineria.sat.App;
import de.brineria.sat.Fixtures;
import de.brineria.sat.MainScreen;
import de.brineria.sat.R;
import de.brineria.sat.backend.Config;
import de.brineria.sat.mysat.backend.GPSContentProvider;
import de.brineria.sat.mysat.backend.POIContentProvider;
import de.brineria.sat.mysat.backend.TourContentProvider;
import de.brineria.sat.mysat.competition.CompetitionActivity;
import de.brineria.sat.standin.GeofsServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UploadTest {
	@Rule
	public Fixtures.Festival festival = new Fixtures.Festival();
	private GeofsServer geofs;

	@Before
	public void setUp() throws Exception {
		// Each test gets its own server, and pointConfig is called only after start has run.
		geofs = new GeofsServer("anna", "geheim", 0);
		geofs.start();
		geofs.pointConfig();
	}

	@After
	public void tearDown() {
		geofs.stop();
	}

	/** A finished tour as recording leaves it: a track, a note and photos, the first 2000x1000. */
	public static int tour(File dir, int photos) throws Exception {
		ContentResolver cr = App.context.getContentResolver();
		ContentValues v = new ContentValues();
		v.put("name", "Altstadt");
		v.put("user", "Anna");
		v.put("status", 2);
		v.put("date", "2014-06-21 10:00:00");
		v.put("duration", 90500);
		v.put("distance", 1234);
		v.put("intrashbin", false);
		int id = Integer.parseInt(cr.insert(TourContentProvider.CONTENT_URI, v).getLastPathSegment());
		for (int i = 0; i < 3; i++) {
			v = new ContentValues();
			v.put("tourid", id);
			// Builds the values by appending digits: i = 0, 1, 2 give longitude 10.781, 10.782,
			// 10.783 and latitude 51.831 to 51.833, which is the LINESTRING the first test
			// expects.
			v.put("longitude", Double.valueOf("10.78" + (i + 1)));
			v.put("latitude", Double.valueOf("51.83" + (i + 1)));
			v.put("date", "2014-06-21 10:0" + i + ":00");
			cr.insert(GPSContentProvider.CONTENT_URI, v);
		}
		// Row 0 is a note of type 4 with no file, and rows 1 to photos are type-1 photos; photos =
		// 0 still leaves the note.
		for (int i = 0; i <= photos; i++) {
			v = new ContentValues();
			v.put("tourid", id);
			v.put("type", i == 0 ? 4 : 1);
			v.put("title", "Punkt " + i);
			v.put("description", "Text " + i);
			v.put("author", "Anna");
			v.put("longitude", 10.8);
			// POI i lies at latitude 51.8 followed by the digit i + 1, so row 0 is 51.81 and row 2
			// is 51.83, matching the POINT values checked later.
			v.put("latitude", Double.valueOf("51.8" + (i + 1)));
			v.put("intrashbin", false);
			v.put("idintour", i + 1);
			// Later rows get earlier times: row 1 is 11:08 and row 5 is 11:04, so the photos'
			// newest-first order is Punkt 1, 2 and so on. The time keeps a single minute digit
			// only while photos is at most 9.
			v.put("date", "2014-06-21 11:0" + (9 - i) + ":00");
			if (i == 0) {
				v.put("filename", "");
			} else {
				File f = new File(dir, "foto" + i + ".jpg");
				FileOutputStream out = new FileOutputStream(f);
				// Only foto1 is 2000x1000, and the others are 40x30; the tests expect foto1 to
				// arrive as 1900x950.
				Bitmap.createBitmap(i == 1 ? 2000 : 40, i == 1 ? 1000 : 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
				out.close();
				v.put("filename", f.getPath());
			}
			cr.insert(POIContentProvider.CONTENT_URI, v);
		}
		return id;
	}

	/** Mein SAT reached from MainScreen, its list of finished tours loaded. */
	public static StartActivity mySat() throws Exception {
		// The list is filled after the activity starts, so the helper waits until it has a row and
		// callers can then address row 0.
		MainScreen main = Fixtures.startApp();
		main.showMySAT(null);
		final StartActivity start = Fixtures.next(main, StartActivity.class);
		Fixtures.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return start.getListView().getCount() > 0;
			}
		});
		return start;
	}

	/** Taps the first row's upload image and waits until the upload's dialog shows; returns it. */
	public static AlertDialog upload(StartActivity start) throws Exception {
		ListView list = start.getListView();
		// A Robolectric ListView has no child views until its items are populated, and without
		// this step getChildAt(0) would find no row to click.
		shadowOf(list).populateItems();
		list.getChildAt(0).findViewById(R.id.imageViewUpload).performClick();
		return waitForDialog(start);
	}

	private static AlertDialog waitForDialog(StartActivity start) throws Exception {
		// The snapshot is taken after the click returns, so the dialog must appear later than
		// that. One already showing would equal the snapshot, and the wait would never end.
		final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		final View progress = start.findViewById(R.id.progress);
		// Progress must be visible straight after the tap; the wait then requires both that it is
		// hidden again and that a new dialog exists.
		assertEquals(View.VISIBLE, progress.getVisibility());
		Fixtures.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return progress.getVisibility() == View.GONE && ShadowAlertDialog.getLatestAlertDialog() != before;
			}
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Taps the dialog's OK. */
	public static void ok(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		// Idling the main looper runs the work the click posted, such as starting the next
		// activity.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void uploadSendsTourAndPointsThenOffersCompetition() throws Exception {
		// With 2 photos there are three POIs: the note, foto1 at 2000x1000 and foto2 at 40x30.
		int id = tour(festival.newFolder(), 2);
		StartActivity start = mySat();
		AlertDialog dialog = upload(start);
		assertEquals(start.getString(R.string.upload_success_text), shadowOf(dialog).getMessage());

		Map.Entry<Integer, Map<String, Object>> tour = geofs.features("tour").entrySet().iterator().next();
		assertEquals("Altstadt", tour.getValue().get("name"));
		assertEquals("LINESTRING(10.781 51.831, 10.782 51.832, 10.783 51.833)", ((Map<?, ?>) tour.getValue().get("fb_koordinaten")).get("wkt"));
		Map<Integer, Map<String, Object>> pois = geofs.features("poi");
		assertEquals(3, pois.size());
		int n = 0;
		for (Map<String, Object> poi : pois.values()) {
			assertEquals(String.valueOf(tour.getKey()), poi.get("Tour_ID"));
			assertEquals("POINT(10.8 51.8" + ++n + ")", ((Map<?, ?>) poi.get("fb_koordinaten")).get("wkt"));
		}
		// The note has no fb_media, while the second POI, foto1, carries a media id, and its
		// stored content is fetched by that id.
		assertNull(pois.values().toArray(new Map[0])[0].get("fb_media"));
		Map<?, ?> media = (Map<?, ?>) pois.values().toArray(new Map[0])[1].get("fb_media");
		Map<String, Object> content = geofs.media(Integer.parseInt((String) media.get("mid")));
		assertEquals("image/jpeg", content.get("content_format"));
		byte[] jpeg = Base64.decode((String) content.get("content"), Base64.DEFAULT);
		// The size field must equal the decoded byte count, as a string.
		assertEquals(String.valueOf(jpeg.length), content.get("size"));
		Bitmap picture = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		// 2000x1000 arrives as 1900x950, which keeps the 2:1 ratio.
		assertEquals(1900, picture.getWidth());
		assertEquals(950, picture.getHeight());

		// After success the local tour row holds uploaded = 1 and the server's tour key as
		// serverid.
		assertEquals(Arrays.asList(id + "|1|" + tour.getKey()), MySatTest.rows(TourContentProvider.CONTENT_URI, "_id,uploaded,serverid"));

		ok(dialog);
		assertEquals(id, Fixtures.next(start, CompetitionActivity.class).getIntent().getIntExtra(CompetitionActivity.ARG_TOUR_ID, -1));
	}

	/** The long press's upload of a tour uploaded before sends nothing and says so. */
	@Test
	public void secondUploadSendsNothing() throws Exception {
		tour(festival.newFolder(), 1);
		StartActivity start = mySat();
		// The first upload goes through the row's upload image, and the repeat goes through the
		// upload view shown after a long press on the same row.
		upload(start).dismiss();
		ListView list = start.getListView();
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		shadowOf(Looper.getMainLooper()).idle();
		start.getWindow().getDecorView().findViewById(R.id.upload).performClick();
		AlertDialog dialog = waitForDialog(start);
		assertEquals(start.getString(R.string.upload_no_upload_text), shadowOf(dialog).getMessage());
		assertEquals(1, geofs.features("tour").size());
		// The counts from the first upload remain: one tour and two POIs, the note and foto1.
		assertEquals(2, geofs.features("poi").size());
	}

	/** A photo gone from the storage stops the upload with the connection_error dialog; the tour row stays untouched (not uploaded). */
	@Test
	public void missingPhotoStopsTheUpload() throws Exception {
		File dir = festival.newFolder();
		int id = tour(dir, 2);
		// foto2 is the third POI, so the note and foto1 reach the server before the missing file
		// stops the upload.
		new File(dir, "foto2.jpg").delete();
		AlertDialog dialog = upload(mySat());
		assertEquals(App.context.getString(R.string.connection_error_title), shadowOf(dialog).getTitle());
		assertTrue(shadowOf(dialog).getMessage().toString().contains("foto2.jpg"));
		assertEquals(2, geofs.features("poi").size());
		assertEquals(Arrays.asList(id + "|null"), MySatTest.rows(TourContentProvider.CONTENT_URI, "_id,uploaded"));
	}

	/** Wrong credentials and a server that is down both end in the connection_error dialog. */
	@Test
	public void failedLoginAndServerDownShowConnectionError() throws Exception {
		tour(festival.newFolder(), 0);
		StartActivity start = mySat();
		// The password is changed only after the list is open, so only the upload's login sees it.
		Config.geofsPwd = "falsch";
		AlertDialog dialog = upload(start);
		assertEquals(start.getString(R.string.connection_error_title), shadowOf(dialog).getTitle());
		assertTrue(shadowOf(dialog).getMessage().toString().contains("Login auf dem Geofachdatenserver fehlgeschlagen"));
		assertTrue(geofs.features("tour").isEmpty());
		dialog.dismiss();
		// Stopping the server reaches a different error, session creation, which still uses the
		// same connection_error title.
		geofs.stop();
		dialog = upload(start);
		assertEquals(start.getString(R.string.connection_error_title), shadowOf(dialog).getTitle());
		assertTrue(shadowOf(dialog).getMessage().toString().contains("Session konnte nicht erzeugt werden"));
	}
}
