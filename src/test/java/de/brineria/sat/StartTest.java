package de.brineria.sat;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.net.Uri;

import de.brineria.sat.backend.db.ActorProvider;
import de.brineria.sat.backend.db.EventProvider;
import de.brineria.sat.backend.db.NewsProvider;
import de.brineria.sat.backend.db.StageProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Rule
	public Fixtures.Festival festival = new Fixtures.Festival();

	/** The splash imports the stand-in's data, then MainScreen follows (startApp checks that). */
	@Test
	public void splashDownloadsTheDataAndOpensMainScreen() throws Exception {
		Fixtures.startApp();
		assertEquals(4, count(EventProvider.CONTENT_URI));
		assertEquals(3, count(ActorProvider.CONTENT_URI));
		assertEquals(3, count(StageProvider.CONTENT_URI));
		assertEquals(2, count(NewsProvider.CONTENT_URI));
	}

	static int count(Uri uri) {
		Cursor c = App.context.getContentResolver().query(uri, null, null, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}
}
