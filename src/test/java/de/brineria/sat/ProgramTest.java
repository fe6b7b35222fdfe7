/*
 * Checks the program: events sorted into three day tabs by start time, the event detail with
 * description, date, time, stage map, downloaded picture and performer links, and the detail of an
 * event without a stage. program opens the program from MainScreen and returns once the third
 * day's list has rows. rows and row build every row through the adapter rather than reading the
 * ListView's children, so rows not laid out are read as well. Both tests edit events.json under
 * the Festival root before startApp, so the app loads the changed data.
 */
package de.brineria.sat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.brineria.sat.actor.ActorDetailActivity;
import de.brineria.sat.program.ProgramDetailActivity;
import de.brineria.sat.program.ProgramListActivity;
import de.brineria.sat.program.ProgramListFragment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.bonuspack.overlays.Marker;
import org.osmdroid.views.MapView;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProgramTest {
	@Rule
	public Fixtures.Festival festival = new Fixtures.Festival();

	static View row(ListView list, int i) {
		// A null convertView makes the adapter build a new row each time, so no reused view
		// carries another row's texts.
		return list.getAdapter().getView(i, null, list);
	}

	/** The list's rows as shown: the text of the given view, "" where it is hidden. */
	static List<String> rows(ListView list, int id) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			TextView text = (TextView) row(list, i).findViewById(id);
			// Hidden views count as "", so each row keeps its place in the list either way.
			texts.add(text.getVisibility() == View.VISIBLE ? text.getText().toString() : "");
		}
		return texts;
	}

	/** The text a FlowTextView draws. */
	static String flowText(Activity activity, int id) throws Exception {
		// The view draws its text itself, so the private field "text" is read by reflection;
		// getDeclaredField looks only at the view's own class, not at its superclasses.
		Field text = activity.findViewById(id).getClass().getDeclaredField("text");
		text.setAccessible(true);
		return text.get(activity.findViewById(id)).toString();
	}

	static ListView day(ProgramListActivity program, int tab) {
		// Each day tab holds a ProgramListFragment under the tab's id.
		return ((ProgramListFragment) program.getFragmentManager().findFragmentById(tab)).getListView();
	}

	static ProgramListActivity program(MainScreen main) throws Exception {
		main.showEvents(null);
		final ProgramListActivity program = Fixtures.next(main, ProgramListActivity.class);
		// Returns once day 3 has rows; the other days are read without a wait of their own.
		Fixtures.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return day(program, R.id.tabday3).getAdapter().getCount() > 0;
			}
		});
		return program;
	}

	@Test
	public void programListsEachDayByTimeAndOpensTheDetail() throws Exception {
		// replace changes every 19:30 start to 09:30, which moves Abschlussabend ahead of Markt
		// der Regionen on day 3 and shows that rows sort by start time.
		UpdateTest.edit(festival.getRoot(), "events.json", "\"event_starttime\":\"19:30\"", "\"event_starttime\":\"09:30\"");
		ProgramListActivity program = program(Fixtures.startApp());
		// Markt der Regionen is expected on all three days.
		assertEquals(Arrays.asList("Markt der Regionen", "Eröffnungskonzert"), rows(day(program, R.id.tabday1), R.id.textEventName));
		assertEquals(Arrays.asList("Markt der Regionen", "Blasmusik im Lustgarten"), rows(day(program, R.id.tabday2), R.id.textEventName));
		assertEquals(Arrays.asList("Abschlussabend", "Markt der Regionen"), rows(day(program, R.id.tabday3), R.id.textEventName));

		// Row 1 of day 1 is Eröffnungskonzert.
		shadowOf(day(program, R.id.tabday1)).performItemClick(1);
		final ProgramDetailActivity detail = Fixtures.next(program, ProgramDetailActivity.class);
		assertEquals("Eröffnungskonzert", Fixtures.text(detail, R.id.textEventName));
		// trim drops the whitespace around the drawn text before comparing.
		assertEquals("Zum Auftakt spielen Anna Quell und die Brockenbrüder.\n\nEintritt frei.", flowText(detail, R.id.textEventDescription).trim());
		assertEquals("18.07.2014", Fixtures.text(detail, R.id.textEventStartDate));
		assertEquals("20:00 Uhr", Fixtures.text(detail, R.id.textEventStartTime));
		MapView map = (MapView) detail.findViewById(R.id.mapview);
		assertEquals(View.VISIBLE, map.getVisibility());
		Marker stage = (Marker) map.getOverlays().get(0);
		assertEquals(51.8355, stage.getPosition().getLatitude(), 1e-5);
		assertEquals(10.7857, stage.getPosition().getLongitude(), 1e-5);
		// The detail's picture task lives in the fragment tagged "ditask_fragment"; the wait ends
		// when that fragment is gone.
		Fixtures.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return detail.getFragmentManager().findFragmentByTag("ditask_fragment") == null;
			}
		});
		// After the download, the thumbnail column of event 102 holds a file: URI.
		assertTrue(UpdateTest.value("SELECT picturethumbsduri FROM events WHERE serverid=?", "102").startsWith("file:"));
		assertTrue(((ImageView) detail.findViewById(R.id.imageEventPhoto)).getDrawable() != null);

		ViewGroup details = (ViewGroup) detail.findViewById(R.id.llEventDetails);
		int n = details.getChildCount();
		// Each performer name is followed by one more child, so with n children the last name sits
		// at n - 2 and the one before it at n - 4.
		assertEquals("Anna Quell", ((TextView) details.getChildAt(n - 4)).getText().toString());
		assertEquals("Brockenbrüder", ((TextView) details.getChildAt(n - 2)).getText().toString());
		// Tapping a performer name opens that performer's detail.
		details.getChildAt(n - 2).performClick();
		ActorDetailActivity actor = Fixtures.next(detail, ActorDetailActivity.class);
		assertEquals("Brockenbrüder", Fixtures.text(actor, R.id.textActorName));
	}

	@Test
	public void detailHidesTheMapOfAnEventWithoutStage() throws Exception {
		// Setting "location" to null leaves the event that had stage 2 without a stage; it is row
		// 1 of day 2.
		UpdateTest.edit(festival.getRoot(), "events.json", "\"location\":[{\"id\":2}]", "\"location\":null");
		ProgramListActivity program = program(Fixtures.startApp());
		shadowOf(day(program, R.id.tabday2)).performItemClick(1);
		ProgramDetailActivity detail = Fixtures.next(program, ProgramDetailActivity.class);
		assertEquals("Blasmusik im Lustgarten", Fixtures.text(detail, R.id.textEventName));
		// GONE, so no map area is left for an event without a stage.
		assertEquals(View.GONE, detail.findViewById(R.id.mapview).getVisibility());
	}
}
