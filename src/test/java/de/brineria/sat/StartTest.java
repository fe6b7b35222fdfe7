/*
 * Checks the splash screen: it imports the festival data and leads to MainScreen, and when it is
 * recreated after the download, the new instance opens MainScreen at a touch while the first
 * instance starts nothing more. count queries a content provider and returns its number of rows.
 */
package de.brineria.sat;

import static org.junit.Assert.assertEquals;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;

import de.brineria.sat.backend.db.ActorProvider;
import de.brineria.sat.backend.db.EventProvider;
import de.brineria.sat.backend.db.NewsProvider;
import de.brineria.sat.backend.db.StageProvider;

import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Rule
	public Fixtures.Festival festival = new Fixtures.Festival();

	/** The splash imports the stand-in's data, then MainScreen follows (startApp checks that). */
	@Test
	public void splashDownloadsTheDataAndOpensMainScreen() throws Exception {
		Fixtures.startApp();
		// Row counts after the first import: 4 events, 3 actors, 3 stages and 2 news items.
		assertEquals(4, count(EventProvider.CONTENT_URI));
		assertEquals(3, count(ActorProvider.CONTENT_URI));
		assertEquals(3, count(StageProvider.CONTENT_URI));
		assertEquals(2, count(NewsProvider.CONTENT_URI));
	}

	/** Turned after the download, the recreated splash opens MainScreen at a touch; the first one's wait ends without a second. */
	@Test
	public void splashTurnedOpensMainScreenOnce() throws Exception {
		// Taken before the splash is built, so the sleep below counts from its start.
		long started = System.currentTimeMillis();
		ActivityController<SplashScreen> controller = Robolectric.buildActivity(SplashScreen.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		final SplashScreen first = controller.get();
		// The download runs in the fragment tagged "ddtask_fragment"; it is removed when the
		// download ends.
		Fixtures.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return first.getFragmentManager().findFragmentByTag("ddtask_fragment") == null;
			}
		});
		// recreate destroys the first splash and builds a new one, as a rotation would.
		final SplashScreen splash = controller.recreate().get();
		// A touch on the new splash lets it go on to MainScreen.
		splash.onTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
		Fixtures.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(splash).peekNextStartedActivity() != null;
			}
		});
		Fixtures.next(splash, MainScreen.class);
		// past the first screen's splashTime, with room for its 100 ms steps
		Thread.sleep(Math.max(0, started + 6000 - System.currentTimeMillis()));
		// Any second start by the first splash would show up in the application's list of started
		// activities.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	static int count(Uri uri) {
		Cursor c = App.context.getContentResolver().query(uri, null, null, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}
}
