package de.brineria.sat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import de.brineria.sat.backend.Config;
import de.brineria.sat.standin.FestivalServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;

/**
 * What the tests share: the festival stand-in on a copy of its data, and the host's part of
 * waiting for background work and starting the activities the app asks for.
 */
public class Fixtures {

	/**
	 * The festival stand-in for one test: it serves a copy of stubs/data in this temporary folder,
	 * which a test may change; server is running while the test does.
	 */
	public static class Festival extends TemporaryFolder {
		public FestivalServer server;

		@Override
		protected void before() throws Throwable {
			super.before();
			server = festival(getRoot());
		}

		@Override
		protected void after() {
			server.stop();
			super.after();
		}
	}

	/**
	 * Starts the festival stand-in on a copy of stubs/data in dir and points Config at it; the
	 * offline map goes under target/.
	 */
	public static FestivalServer festival(File dir) throws IOException {
		Config.osmdroidDir = new File("target/osmdroid").getAbsolutePath();
		copy(new File("stubs/data"), dir);
		FestivalServer server = new FestivalServer(dir, 0);
		server.start();
		server.pointConfig();
		return server;
	}

	private static void copy(File from, File to) throws IOException {
		to.mkdirs();
		for (File f : from.listFiles()) {
			if (f.isDirectory()) {
				copy(f, new File(to, f.getName()));
			} else {
				Files.copy(f.toPath(), new File(to, f.getName()).toPath());
			}
		}
	}

	/**
	 * Starts the app from its launcher entry as a user does: the splash downloads the festival data,
	 * a touch ends its wait, and MainScreen follows.
	 */
	public static MainScreen startApp() throws Exception {
		final SplashScreen splash = Robolectric.buildActivity(SplashScreen.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		splash.onTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(splash).peekNextStartedActivity() != null;
			}
		});
		return next(splash, MainScreen.class);
	}

	/** Switches the device's GPS provider on or off. */
	public static void gps(boolean on) {
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
	}

	/**
	 * A fix of the GPS provider, taken now, as the device reports it, handed on to the listeners.
	 * The platform delivers a request's fixes no more often than its interval (a clock time).
	 */
	public static void fix(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(locationManager()).simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static LocationManager locationManager() {
		return (LocationManager) App.context.getSystemService(Context.LOCATION_SERVICE);
	}

	/** Runs the main looper while background work goes on, until the condition holds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Waits until the AsyncTasks started so far have ended (they run one after another), e.g. the
	 * picture downloads that list rows start, which rewrite the picture file.
	 */
	public static void drainTasks() throws Exception {
		final CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
			public void run() {
				done.countDown();
			}
		});
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return done.getCount() == 0;
			}
		});
	}

	/** The text the activity's TextView with this id shows. */
	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The texts of the view with this id in each row the list shows. */
	public static List<String> texts(ListView list, int id) {
		shadowOf(list).populateItems();
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
		}
		return texts;
	}

	/** Starts the activity that from asked for last, as Android would, and checks its class. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(Activity from, Class<T> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !expected.getName().equals(intent.getComponent().getClassName())) {
			throw new AssertionError("expected " + expected.getSimpleName() + ", got " + intent);
		}
		return Robolectric.buildActivity(expected, intent).setup().get();
	}
}
