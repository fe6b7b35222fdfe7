package de.brineria.sat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import de.brineria.sat.standin.FestivalServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;

/**
 * What the tests share: the festival stand-in on a copy of its data, and the host's part of
 * waiting for background work and starting the activities the app asks for.
 */
public class Fixtures {

	/** Starts the festival stand-in on a copy of stubs/data in dir and points Config at it. */
	public static FestivalServer festival(File dir) throws IOException {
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
