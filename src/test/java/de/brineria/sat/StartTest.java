package de.brineria.sat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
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
import de.brineria.sat.standin.FestivalServer;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private FestivalServer server;

	@Before
	public void setUp() throws Exception {
		server = Fixtures.festival(tmp.newFolder());
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void splashDownloadsTheDataAndOpensMainScreen() throws Exception {
		final SplashScreen splash = Robolectric.buildActivity(SplashScreen.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		splash.onTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
		Fixtures.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(splash).peekNextStartedActivity() != null;
			}
		});
		assertEquals(4, count(EventProvider.CONTENT_URI));
		assertEquals(3, count(ActorProvider.CONTENT_URI));
		assertEquals(3, count(StageProvider.CONTENT_URI));
		assertEquals(2, count(NewsProvider.CONTENT_URI));
		assertTrue(Fixtures.next(splash, MainScreen.class) != null);
	}

	static int count(Uri uri) {
		Cursor c = App.context.getContentResolver().query(uri, null, null, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}
}
