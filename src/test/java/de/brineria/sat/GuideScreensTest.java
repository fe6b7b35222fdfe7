/*
 * Drives the stage, news, info and multimedia screens from MainScreen and checks what each shows
 * and what each tap starts. Every test starts the app with Fixtures.startApp on the Festival
 * rule's data, waits for list rows through rows, then taps them with open, which follows an
 * activity, or viewed, which returns the address of a view intent. Detail intents carry the local
 * database id of an event, so eventId maps server ids to it before comparing. The teaser test
 * calls NewsListAdapter.setViewText on a bare TextView and never opens a list.
 */
package de.brineria.sat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import de.brineria.sat.backend.Config;
import de.brineria.sat.info.InfoDetailActivity;
import de.brineria.sat.info.InfoItem;
import de.brineria.sat.info.InfoListActivity;
import de.brineria.sat.info.MultimediaActivity;
import de.brineria.sat.news.NewsDetailActivity;
import de.brineria.sat.news.NewsListActivity;
import de.brineria.sat.news.NewsListAdapter;
import de.brineria.sat.program.ProgramDetailActivity;
import de.brineria.sat.stage.StageDetailActivity;
import de.brineria.sat.stage.StageListActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.bonuspack.overlays.Marker;
import org.osmdroid.views.MapView;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Stages, news, info and multimedia, each reached from MainScreen on the stand-in's data. */
@RunWith(RobolectricTestRunner.class)
public class GuideScreensTest {
	/**
	 * JUnit runs this rule around each test; the app reads the festival data it provides when
	 * startApp runs.
	 */
	@Rule
	public Fixtures.Festival festival = new Fixtures.Festival();
	private MainScreen main;

	@Before
	public void setUp() throws Exception {
		// Each test begins on the MainScreen that startApp returns, so screen actions such as
		// showStages can be called on it directly.
		main = Fixtures.startApp();
	}

	@Test
	public void stageShowsDescriptionMarkerAndEventLinks() throws Exception {
		// The handler is called as a button click would call it, with no view.
		main.showStages(null);
		StageListActivity list = Fixtures.next(main, StageListActivity.class);
		assertEquals(Arrays.asList("Bühne am Marktplatz", "Bühne im Lustgarten", "Dorf der Harzregion"),
				rows(list.getListView(), android.R.id.text1));
		// Row 0 is the first stage listed, the one checked below.
		StageDetailActivity stage = open(list, 0, StageDetailActivity.class);
		assertEquals("Bühne am Marktplatz", Fixtures.text(stage, R.id.textStageName));
		assertEquals("Die große Bühne vor dem Rathaus, mit Übertragung im Radio.", Fixtures.text(stage, R.id.textStageDescription));
		// The stage's marker is expected as the map's first overlay; coordinates are compared to
		// within 1e-4 degrees.
		Marker marker = (Marker) ((MapView) stage.findViewById(R.id.mapview)).getOverlays().get(0);
		assertEquals(51.8355, marker.getPosition().getLatitude(), 1e-4);
		assertEquals(10.7857, marker.getPosition().getLongitude(), 1e-4);
		// below name, description, map and heading: each event's title and date line, then a divider
		LinearLayout events = (LinearLayout) stage.findViewById(R.id.llStageDetails);
		List<String> lines = new ArrayList<String>();
		// Children 0 to 3 are the name, description, map and heading, so the scan starts at 4, and
		// the instanceof test drops the dividers and keeps the texts.
		for (int i = 4; i < events.getChildCount(); i++) {
			if (events.getChildAt(i) instanceof TextView) lines.add(((TextView) events.getChildAt(i)).getText().toString());
		}
		assertEquals(Arrays.asList("Eröffnungskonzert", "18.07.2014 / 20:00 Uhr", "Abschlussabend", "20.07.2014 / 19:30 Uhr"), lines);
		// Child 4 is the first event's title; tapping it must start the detail of server event
		// 102.
		events.getChildAt(4).performClick();
		// The intent carries the local _id, so eventId looks it up; -1 is returned when the extra
		// is missing and never matches.
		assertEquals(eventId(102), shadowOf(stage).getNextStartedActivity().getIntExtra(ProgramDetailActivity.ARG_ID, -1));
		// Child 8 is expected to open the second event, server id 104, and the detail class is
		// checked too.
		events.getChildAt(8).performClick();
		Intent detail = shadowOf(stage).getNextStartedActivity();
		assertEquals(ProgramDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(eventId(104), detail.getIntExtra(ProgramDetailActivity.ARG_ID, -1));
	}

	@Test
	public void stageWithEmptyDescriptionHidesIt() throws Exception {
		main.showStages(null);
		StageListActivity list = Fixtures.next(main, StageListActivity.class);
		// Called only to wait until the list has rows before row 1 is tapped.
		rows(list.getListView(), android.R.id.text1);
		StageDetailActivity stage = open(list, 1, StageDetailActivity.class);
		assertEquals("Bühne im Lustgarten", Fixtures.text(stage, R.id.textStageName));
		// GONE, not INVISIBLE, so an empty description takes no space.
		assertEquals(View.GONE, stage.findViewById(R.id.textStageDescription).getVisibility());
	}

	/**
	 * Native graphics decode the downloaded PNG into a bitmap with its real width, which
	 * pictureWidth reads.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void newsNewestFirstWithTeaserAndDownloadedPicture() throws Exception {
		main.showNews(null);
		NewsListActivity list = Fixtures.next(main, NewsListActivity.class);
		final ListView lv = list.getListView();
		// The newer item, dated 15.07.2014, comes before the one from 09.07.2014.
		assertEquals(Arrays.asList("Sperrungen in der Altstadt", "Programm für das Festwochenende steht"),
				rows(lv, R.id.textNewsTitle));
		assertEquals(Arrays.asList("15.07.2014", "09.07.2014"), rows(lv, R.id.textNewsDate));
		// The second description is longer than 50 characters, so its teaser is cut and ends in
		// "...".
		assertEquals(Arrays.asList("Der Marktplatz ist ab Freitag gesperrt.",
				"Drei Tage Musik, Handwerk und Theater: das vollständige..."), rows(lv, R.id.textNewsTeaser));
		// bild.png (64 px) replaces the 48 px placeholder once downloaded
		Fixtures.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				shadowOf(lv).populateItems();
				return pictureWidth(lv.getChildAt(0)) == 64 && pictureWidth(lv.getChildAt(1)) == 64;
			}
		});
		Fixtures.drainTasks();
		NewsDetailActivity article = open(list, 1, NewsDetailActivity.class);
		assertEquals("Programm für das Festwochenende steht", Fixtures.text(article, R.id.textNewsTitle));
		assertEquals("09.07.2014", Fixtures.text(article, R.id.textNewsDate));
		assertEquals("Drei Tage Musik, Handwerk und Theater: das vollständige Programm für das Festwochenende ist jetzt online.",
				Fixtures.text(article, R.id.textNewsDescription));
		// The whole window is searched for imageNewsPhoto, so the article must show the same 64 px
		// picture.
		assertEquals(64, pictureWidth(article.getWindow().getDecorView()));
	}

	@Test
	public void teaserIsCutAtFirstSpaceFromCharacter50() {
		// This sentence is exactly 50 characters long, so in the tests below the first space at or
		// after character 50 follows it directly.
		String fifty = "Ein Satz, der genau fünfzig Zeichen lang ist: ja!!";
		// Example: fifty + " und mehr" has its first space from character 50 at index 50, so the
		// text is cut there and "..." is added.
		assertEquals(fifty + "...", teaser(fifty + " und mehr"));
		// Markup is expected to be removed before the cut, so "<b>" does not shift the cut and
		// does not show.
		assertEquals(fifty + "...", teaser("<b>" + fifty + "</b> und mehr"));
		// With no space after character 50 the text is shown whole and gets no "...".
		assertEquals(fifty + "_und_mehr", teaser(fifty + "_und_mehr"));
	}

	@Test
	public void infoOpensLocalPagesInAppAndOthersByViewIntent() throws Exception {
		main.showInfo(null);
		InfoListActivity list = Fixtures.next(main, InfoListActivity.class);
		List<String> titles = rows(list.getListView(), android.R.id.text1);
		// Rows are found by title, so the test holds wherever the items sit in the list.
		InfoDetailActivity page = open(list, titles.indexOf("Sponsoren"), InfoDetailActivity.class);
		// A local item loads its asset into the WebView of the detail screen.
		assertEquals("file:///android_asset/sponsoren.html",
				shadowOf((WebView) page.findViewById(R.id.multimediaContent)).getLastLoadedUrl());
		// A non-local item starts a view intent with its address instead of opening a screen.
		assertEquals("http://www.starker-nahverkehr.de", viewed(list, titles.indexOf("Anreise (INSA)")));
		// Each local item must name an asset that exists; open throws otherwise and fails the
		// test.
		for (InfoItem item : Config.getInfoItems()) {
			if (item.isLocal) App.context.getAssets().open(item.address).close();
		}
	}

	@Test
	public void multimediaItemsStartViewIntents() throws Exception {
		main.showMultimedia(null);
		MultimediaActivity list = Fixtures.next(main, MultimediaActivity.class);
		// Three items are expected, and each tap must start a view intent for that item's own
		// address.
		assertEquals(3, rows(list.getListView(), android.R.id.text1).size());
		for (int p = 0; p < 3; p++) {
			assertEquals(((InfoItem) list.getListAdapter().getItem(p)).address, viewed(list, p));
		}
	}

	/** The texts of the given view in each row, once the list has its rows. */
	private static List<String> rows(final ListView lv, int id) throws Exception {
		// Polls until the adapter has at least one row, then reads the texts of the given view id
		// from each row.
		Fixtures.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return lv.getCount() > 0;
			}
		});
		return Fixtures.texts(lv, id);
	}

	private static <T extends Activity> T open(ListActivity list, int p, Class<T> expected) {
		// The row view is passed as null; the click listener still gets the position and the
		// adapter's id for that row.
		list.getListView().performItemClick(null, p, list.getListAdapter().getItemId(p));
		return Fixtures.next(list, expected);
	}

	/** Taps row p and returns the address of the view intent it started. */
	private static String viewed(ListActivity list, int p) {
		// The position is passed as the id too; only the intent the tap starts is checked.
		list.getListView().performItemClick(null, p, p);
		Intent i = shadowOf(list).getNextStartedActivity();
		// Fails unless the tap started ACTION_VIEW; the intent's data string is the address
		// returned.
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		return i.getDataString();
	}

	private static int pictureWidth(View v) {
		Drawable d = ((ImageView) v.findViewById(R.id.imageNewsPhoto)).getDrawable();
		// Returns 0 while no drawable is set, so a wait on it keeps polling.
		return d == null ? 0 : d.getIntrinsicWidth();
	}

	private static String teaser(String description) {
		TextView tv = new TextView(App.context);
		// The view gets the teaser's id, as in a news row; the adapter needs no cursor or column
		// mapping, since only setViewText is used.
		tv.setId(R.id.textNewsTeaser);
		new NewsListAdapter(App.context, R.layout.news_listitem, null, new String[0], new int[0], 0).setViewText(tv, description);
		return tv.getText().toString();
	}

	private static int eventId(int serverId) {
		// value returns null when no row matches, and parseInt then throws, so an unknown server
		// id fails the test.
		return Integer.parseInt(UpdateTest.value("SELECT _id FROM events WHERE serverid=?", "" + serverId));
	}
}
