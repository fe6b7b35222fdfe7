/*
 * Checks the menu's data update and its error handling: only records whose last_modified is newer
 * than the last download are fetched, deleted records are removed along with their links, and
 * without the server an error dialog shows. The splash test shows that it waits while that dialog
 * is open and goes on to MainScreen once it is closed. The helpers edit, value and update are also
 * used by ProgramTest and GuideScreensTest to change the served files, read the database and run
 * the update.
 */
package de.brineria.sat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import de.brineria.sat.backend.db.SATDBOpenHelper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	@Rule
	public Fixtures.Festival festival = new Fixtures.Festival();

	/** Replaces text in a file the stand-in serves. */
	static void edit(File dir, String file, String from, String to) throws Exception {
		// The file is read and written as UTF-8, since the data holds umlauts.
		Path p = new File(dir, file).toPath();
		String s = new String(Files.readAllBytes(p), "UTF-8");
		// Fails with the searched text as its message when it is not found, so an edit that no
		// longer matches cannot pass unnoticed.
		assertTrue(from, s.contains(from));
		// String.replace changes every occurrence, not only the first.
		Files.write(p, s.replace(from, to).getBytes("UTF-8"));
	}

	/** The first value of the column in the rows the query finds, null if none. */
	static String value(String sql, String... args) {
		// Reads the app's database directly through its open helper, not through a content
		// provider.
		Cursor c = new SATDBOpenHelper(App.context).getReadableDatabase().rawQuery(sql, args);
		// Only column 0 of the first row is read; later rows and columns are ignored.
		String v = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return v;
	}

	/** The menu's update: its progress dialog shows, and the update ends with it gone. */
	static void update(final MainScreen main) throws Exception {
		// The count before the click is the index the progress dialog will get in the shown
		// dialogs list.
		int shown = ShadowDialog.getShownDialogs().size();
		shadowOf(main).clickMenuItem(R.id.menuUpdateData);
		// Runs the main looper so the menu click's work is done before the wait.
		shadowOf(Looper.getMainLooper()).idle();
		Fixtures.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return main.getFragmentManager().findFragmentByTag("ddtask_fragment") == null;
			}
		});
		Dialog progress = ShadowDialog.getShownDialogs().get(shown);
		// The dialog must be a ProgressDialog and already dismissed when the update has ended.
		assertTrue(progress instanceof ProgressDialog);
		assertFalse(progress.isShowing());
	}

	@Test
	public void menuUpdateFetchesOnlyNewerRecordsAndAppliesThem() throws Exception {
		MainScreen main = Fixtures.startApp();
		// The title changes and last_modified rises from 1404000103 to 1404000200, so event 103 is
		// fetched again.
		edit(festival.getRoot(), "events.json", "1404000103,\"title\":\"Blasmusik im Lustgarten\"", "1404000200,\"title\":\"Blasmusik am Schloss\"");
		// Event 104 gets deleted 1 with a newer last_modified, so the update removes it.
		edit(festival.getRoot(), "events.json", "104,\"deleted\":0,\"last_modified\":1404000104", "104,\"deleted\":1,\"last_modified\":1404000201");
		// Actor 12 gets deleted 2 with a newer last_modified; the asserts expect it removed as
		// well.
		edit(festival.getRoot(), "actor.json", "12,\"deleted\":0,\"last_modified\":1404000012", "12,\"deleted\":2,\"last_modified\":1404000202");
		// not newer than what the first download saw: must not come again
		edit(festival.getRoot(), "events.json", "Markt der Regionen", "Markt");
		update(main);
		assertEquals("Blasmusik am Schloss", value("SELECT title FROM events WHERE serverid=?", "103"));
		assertEquals("Markt der Regionen", value("SELECT title FROM events WHERE serverid=?", "101"));
		// 4 events before the update, less the deleted 104, leaves 3.
		assertEquals("3", value("SELECT count(*) FROM events"));
		assertNull(value("SELECT _id FROM events WHERE serverid=?", "104"));
		// Links to the deleted event and the deleted actor are expected gone: 4 event-actor rows
		// and 1 actor link remain.
		assertEquals("4", value("SELECT count(*) FROM eventactor"));
		assertNull(value("SELECT _id FROM actors WHERE serverid=?", "12"));
		assertEquals("1", value("SELECT count(*) FROM actorlinks"));
		assertEquals("1", value("SELECT count(*) FROM eventactor WHERE eventid=(SELECT _id FROM events WHERE serverid=?)", "103"));
	}

	@Test
	public void menuUpdateWithoutServerShowsTheErrorDialog() throws Exception {
		MainScreen main = Fixtures.startApp();
		// With the server stopped, the update's download fails.
		festival.server.stop();
		update(main);
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(error.isShowing());
		// Title and message must be the app's no-internet texts.
		assertEquals(main.getString(R.string.error_nointernet_title), shadowOf(error).getTitle());
		assertEquals(main.getString(R.string.error_nointernet_message), shadowOf(error).getMessage());
	}

	@Test
	public void splashWaitsWhileTheErrorDialogIsOpen() throws Exception {
		// The server is stopped before the splash is built, so its first download fails.
		festival.server.stop();
		final SplashScreen splash = Robolectric.buildActivity(SplashScreen.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		Fixtures.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null;
			}
		});
		// A touch while the dialog is open must not lead on to MainScreen.
		splash.onTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
		// the splash thread looks every 100 ms: a second is ample for it to go on if it would
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
			assertNull(shadowOf(splash).peekNextStartedActivity());
		}
		// Closing the dialog with its neutral button lets the splash go on to MainScreen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		Fixtures.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(splash).peekNextStartedActivity() != null;
			}
		});
		Fixtures.next(splash, MainScreen.class);
	}
}
