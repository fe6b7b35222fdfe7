/*
 * Robolectric test of favourites: events marked on their detail screens appear in the favourites
 * list ordered by date and start time, and unmarking one from that list's detail screen removes it
 * from the list while it is open.
 */
package de.brineria.sat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.MenuItem;
import android.widget.ListView;

import de.brineria.sat.program.FavoritesActivity;
import de.brineria.sat.program.ProgramDetailActivity;
import de.brineria.sat.program.ProgramListActivity;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FavoritesTest {
	@Rule
	public Fixtures.Festival festival = new Fixtures.Festival();

	@Before
	public void setUp() throws Exception {
		File data = festival.getRoot();
		// the order by date and time then differs from the order of the records
		UpdateTest.edit(data, "events.json", "\"event_starttime\":\"20:00\"", "\"event_starttime\":\"09:00\"");
		UpdateTest.edit(data, "events.json", "\"event_starttime\":\"19:30\"", "\"event_starttime\":\"08:00\"");
	}

	/** The favourite item of the detail's action bar, as the menu shows it now. */
	static MenuItem favorite(ProgramDetailActivity detail) {
		RoboMenu menu = new RoboMenu(detail);
		// Builds and prepares a new menu on every call, so the item's title and icon show the
		// state after the latest toggle.
		detail.onCreateOptionsMenu(menu);
		detail.onPrepareOptionsMenu(menu);
		return menu.findItem(R.id.menufavorit);
	}

	static void assertFavorite(boolean on, ProgramDetailActivity detail) {
		MenuItem item = favorite(detail);
		// The titles are the app's German strings: a favourite offers "Kein Favorit mehr", and any
		// other event offers "Als Favorit setzen".
		assertEquals(on ? "Kein Favorit mehr" : "Als Favorit setzen", item.getTitle());
		assertEquals(on ? R.drawable.favorit : R.drawable.nofavorit, shadowOf(item.getIcon()).getCreatedFromResId());
	}

	/** Opens the detail of the event at the position of the day's list and toggles its favourite. */
	static void toggle(ProgramListActivity program, int day, int position) {
		shadowOf(ProgramTest.day(program, day)).performItemClick(position);
		ProgramDetailActivity detail = Fixtures.next(program, ProgramDetailActivity.class);
		// This check fails if the event is already a favourite, so each call must pick a different
		// event.
		assertFavorite(false, detail);
		shadowOf(detail).clickMenuItem(R.id.menufavorit);
		assertFavorite(true, detail);
	}

	@Test
	public void favouritesAreSetListedByDateAndTimeAndCleared() throws Exception {
		MainScreen main = Fixtures.startApp();
		ProgramListActivity program = ProgramTest.program(main);
		// The events are marked out of order (day 3, then day 1's second row, then its first), so
		// the list's order must come from sorting, not from the order they were marked in.
		toggle(program, R.id.tabday3, 0);
		toggle(program, R.id.tabday1, 1);
		toggle(program, R.id.tabday1, 0);

		main.showFavorites(null);
		FavoritesActivity favorites = Fixtures.next(main, FavoritesActivity.class);
		final ListView list = favorites.getListView();
		Fixtures.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == 3;
			}
		});
		assertEquals(Arrays.asList("Eröffnungskonzert", "Markt der Regionen", "Abschlussabend"), ProgramTest.rows(list, R.id.textEventName));
		// The two events on 18.07.2014 come before the one on 20.07.2014, even though the later
		// one was marked first.
		assertEquals(Arrays.asList("18.07.2014", "18.07.2014", "20.07.2014"), ProgramTest.rows(list, R.id.textEventStartdate));

		shadowOf(list).performItemClick(2);
		ProgramDetailActivity detail = Fixtures.next(favorites, ProgramDetailActivity.class);
		assertEquals("Abschlussabend", Fixtures.text(detail, R.id.textEventName));
		// Unmarking here must also reach the favourites list that is still open, whose loader
		// reloads it down to two rows.
		shadowOf(detail).clickMenuItem(R.id.menufavorit);
		assertFavorite(false, detail);
		Fixtures.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == 2;
			}
		});
	}
}
