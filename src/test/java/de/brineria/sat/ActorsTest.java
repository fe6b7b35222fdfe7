package de.brineria.sat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.brineria.sat.actor.ActorDetailActivity;
import de.brineria.sat.actor.ActorListActivity;
import de.brineria.sat.backend.db.ActorProvider;
import de.brineria.sat.program.ProgramDetailActivity;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActorsTest {
	@Rule
	public Fixtures.Festival festival = new Fixtures.Festival();

	/**
	 * Starts the app, opens the actor list and waits until the adapter holds exactly count rows,
	 * so the first load is finished before any row is read.
	 */
	static ActorListActivity actors(final int count) throws Exception {
		MainScreen main = Fixtures.startApp();
		main.showActors(null);
		final ActorListActivity list = Fixtures.next(main, ActorListActivity.class);
		Fixtures.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getListAdapter().getCount() == count;
			}
		});
		return list;
	}

	/**
	 * Joins the letters shown in the side index; for example, children A, B and K give "ABK".
	 */
	static String side(ActorListActivity list) {
		ViewGroup index = (ViewGroup) list.findViewById(R.id.sideIndex);
		String letters = "";
		for (int i = 0; i < index.getChildCount(); i++) {
			letters += ((TextView) index.getChildAt(i)).getText();
		}
		return letters;
	}

	/**
	 * Returns the resource id the row's photo drawable was made from; R.drawable.akteure means no
	 * downloaded picture is shown yet.
	 */
	static int picture(ListView list, int row) {
		ImageView photo = (ImageView) ProgramTest.row(list, row).findViewById(R.id.imageActorPhoto);
		return shadowOf(photo.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void actorsAreListedAToZAndOpenTheirDetail() throws Exception {
		final ActorListActivity list = actors(3);
		final ListView view = list.getListView();
		assertEquals(Arrays.asList("Anna Quell", "Brockenbrüder", "Kapelle Rosenwinkel"), ProgramTest.rows(view, R.id.textActorName));
		// Each name here starts with a different letter, so every row carries a heading.
		assertEquals(Arrays.asList("A", "B", "K"), ProgramTest.rows(view, R.id.text_heading));
		// Anna Quell's picture arrives, the list reloads and shows it (each row bound without a
		// picture starts a download, so the file may be rewritten while it is read)
		Fixtures.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Drawable d = ((ImageView) ProgramTest.row(view, 0).findViewById(R.id.imageActorPhoto)).getDrawable();
				return d != null && shadowOf(d).getCreatedFromResId() != R.drawable.akteure;
			}
		});
		assertEquals(R.drawable.akteure, picture(view, 1));
		assertEquals("ABK", side(list));
		// the next cursor brings its own letters
		ContentValues zither = new ContentValues();
		zither.put("name", "Zitherkreis");
		// The insert notifies ActorProvider.CONTENT_URI, so the list's loader reloads and the side
		// index is rebuilt with Z added.
		list.getContentResolver().insert(ActorProvider.CONTENT_URI, zither);
		Fixtures.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return view.getCount() == 4;
			}
		});
		assertEquals("ABKZ", side(list));

		// The picture downloads started by binding rows must finish first, or they could rewrite
		// the file the detail screen is about to read.
		Fixtures.drainTasks();
		shadowOf(view).performItemClick(0);
		final ActorDetailActivity detail = Fixtures.next(list, ActorDetailActivity.class);
		assertEquals("Anna Quell", ((TextView) detail.findViewById(R.id.textActorName)).getText().toString());
		assertEquals("Liedermacherin aus Blankenburg mit Gitarre und Akkordeon.", ProgramTest.flowText(detail, R.id.textActorDescription));
		Fixtures.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return detail.getFragmentManager().findFragmentByTag("ditask_fragment") == null;
			}
		});
		assertTrue(((ImageView) detail.findViewById(R.id.imageActorPhoto)).getDrawable() != null);
		ViewGroup details = (ViewGroup) detail.findViewById(R.id.llActorDetails);
		// Children 5 and 7 of llActorDetails are the event link and the homepage link; these
		// positions depend on the order of views in the detail layout.
		TextView event = (TextView) details.getChildAt(5);
		TextView web = (TextView) details.getChildAt(7);
		assertEquals("Eröffnungskonzert", event.getText().toString());
		assertEquals("Homepage", web.getText().toString());
		web.performClick();
		Intent browse = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertEquals("http://anna-quell.example", browse.getDataString());
		event.performClick();
		Intent open = shadowOf(detail).getNextStartedActivity();
		assertEquals(ProgramDetailActivity.class.getName(), open.getComponent().getClassName());
		// The extra must be the local _id of the event whose serverid is 102, not the server id
		// itself.
		assertEquals(UpdateTest.value("SELECT _id FROM events WHERE serverid=?", "102"), "" + open.getIntExtra(ProgramDetailActivity.ARG_ID, -1));
	}

	@Test
	public void headingsAndSideIndexFollowTheFirstLetters() throws Exception {
		String more = "";
		for (int i = 0; i < 10; i++) {
			// JSON for ten more actors, with ids 20 to 29 and titles Zitherkreis 0 to 9; each
			// record starts with a comma so it can follow an existing record.
			more += ",\n{\"id\":" + (20 + i) + ",\"deleted\":0,\"last_modified\":1404000020,\"title\":\"Zitherkreis " + i + "\",\"teaser\":\"\",\"picture\":null,\"www\":null}";
		}
		UpdateTest.edit(festival.getRoot(), "actor.json", "\"www\":null}", "\"www\":null}" + more);
		// no pictures: a download would reload the list while it jumps
		UpdateTest.edit(festival.getRoot(), "actor.json", "[{\"preview\":\"http://events.example/fileadmin/bild.png\",\"url\":\"http://events.example/fileadmin/bild.png\"}]", "null");
		ActorListActivity list = actors(13);
		ListView view = list.getListView();
		// There are 3 + 10 = 13 rows; all ten Zitherkreis rows start with Z, so only the first of
		// them gets a heading and the other nine are empty.
		assertEquals(Arrays.asList("A", "B", "K", "Z", "", "", "", "", "", "", "", "", ""), ProgramTest.rows(view, R.id.text_heading));
		assertEquals("ABKZ", side(list));
		View index = list.findViewById(R.id.sideIndex);
		// A touch 2 pixels above the bottom of the index lands on its last letter, Z; after the
		// looper runs for 100 ms, the first Z row (position 3) must be at the top of the list.
		index.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, index.getHeight() - 2, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(3, view.getFirstVisiblePosition());
	}
}
