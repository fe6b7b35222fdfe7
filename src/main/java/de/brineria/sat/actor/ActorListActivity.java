/*
 * Alphabetical actor list with a touchable side index. A CursorLoader fetches all actors from
 * ActorProvider, sorted by name without regard to case. onLoadFinished passes the cursor to the
 * adapter, records each section's first letter and first position, and builds index labels sized
 * to the side bar's height. Touches and scrolls on the bar update the shared sideIndexX/Y
 * coordinates, and displayListItem maps the Y coordinate to a section and scrolls the list there.
 */
package de.brineria.sat.actor;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import de.brineria.sat.FooterListActivity;
import de.brineria.sat.MainScreen;
import de.brineria.sat.R;
import de.brineria.sat.backend.db.ActorProvider;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Activity showing the list of all actors and offers a scrollbar (SideIndex) on
 * the right side for quickly switching through the sections
 * 
 * @TODO currently SectionIndexer not used
 * 
 */
public class ActorListActivity extends FooterListActivity implements LoaderManager.LoaderCallbacks<Cursor> {
	private GestureDetector mGestureDetector;
	/**
	 * Static, so the last touch coordinates are shared by all instances. The bar's touch listener
	 * sets them, and onScroll moves them.
	 */
	private static float sideIndexX;
	private static float sideIndexY;

	/**
	 * Section letters in list order, one entry per run of names that share a letter. If a letter
	 * shows up in two separate runs, it is listed twice.
	 */
	private ArrayList<String> alphabet = new ArrayList<String>();
	/**
	 * Maps each section letter to the list position of its first row. For a repeated letter, the
	 * later run's position overwrites the earlier one.
	 */
	private HashMap<String, Integer> sections = new HashMap<String, Integer>();

	private ActorListAdapter adapter;
	private int sideIndexHeight;
	private int indexListSize;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.actor_list_screen);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		mGestureDetector = new GestureDetector(this, new SideIndexGestureListener());
		initializeList();
	}

	private void initializeList() {
		getLoaderManager().initLoader(0, null, this);
		// The adapter starts with no cursor and receives one in onLoadFinished. It binds the
		// thumbnail URI and name columns to the photo and name views.
		adapter = new ActorListAdapter(this, R.layout.actor_listitem, null, new String[] { "picturethumbsduri", "name" }, new int[] { R.id.imageActorPhoto, R.id.textActorName }, 0);
		setListAdapter(adapter);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// The adapter's cursor is moved to the tapped row so its _id can be read for the detail
		// screen.
		Cursor c = adapter.getCursor();
		c.moveToPosition(position);

		Intent detailIntent = new Intent(this, ActorDetailActivity.class);
		detailIntent.putExtra(ActorDetailActivity.ARG_ID, c.getInt(c.getColumnIndex("_id")));
		startActivity(detailIntent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			NavUtils.navigateUpTo(this, new Intent(this, MainScreen.class));
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader cursorLoader = new CursorLoader(this, ActorProvider.CONTENT_URI, null, null, null, "name COLLATE NOCASE ASC");
		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		adapter.swapCursor(data);

		// Collect the first letter of each section and its first list position, anew for each cursor
		alphabet.clear();
		sections.clear();
		if (data.moveToFirst()) {
			String prevSection = null;
			do {
				// Uses the first character of the name, upper-cased. Any character other than A to
				// Z falls into the "#" section.
				String curSection = data.getString(data.getColumnIndex("name")).substring(0, 1).toUpperCase();

				// Phrase starting with Non-Letter
				if (!curSection.matches("[A-Z]")) {
					curSection = "#";
				}
				// A new section starts only when the letter differs from the previous row's
				// letter.
				if (prevSection == null || !prevSection.equals(curSection)) {
					alphabet.add(curSection);
					sections.put(curSection, data.getPosition());
					prevSection = curSection;
				}

			} while (data.moveToNext());
		}

		LinearLayout sideIndex = (LinearLayout) findViewById(R.id.sideIndex);
		// Old labels are removed on every load before new ones are added.
		sideIndex.removeAllViews();

		indexListSize = sections.size();
		// With no rows there is nothing to index, so no labels are added and no touch listener is
		// set.
		if (indexListSize < 1) {
			return;
		}

		// Integer division happens before the floor. For example, a 400 px bar allows 20 labels,
		// and 27 sections halve to 13, giving delta 27/13 = 2 and labels for sections 1, 3, 5 …
		// 27, which is 14 labels. A bar of height 0 halves the count down to 0, so delta stays 1
		// and every section gets a label.
		int indexMaxSize = (int) Math.floor(sideIndex.getHeight() / 20); // fixed
																			// 20 per entry
		int tmpIndexListSize = indexListSize;
		int delta = 1;
		while (tmpIndexListSize > indexMaxSize) {
			tmpIndexListSize = tmpIndexListSize / 2;
		}
		if (tmpIndexListSize > 0) {
			delta = indexListSize / tmpIndexListSize;
		}

		// Shows every delta-th section, starting with the first. Weight 1 spreads the labels
		// evenly over the bar's height.
		for (int i = 1; i <= indexListSize; i = i + delta) {
			TextView tmpTV = new TextView(this);
			tmpTV.setText(alphabet.get(i - 1));
			tmpTV.setGravity(Gravity.CENTER);

			tmpTV.setTextSize(15);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
			tmpTV.setLayoutParams(params);
			sideIndex.addView(tmpTV);
		}
		sideIndexHeight = sideIndex.getHeight();

		sideIndex.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// now you know coordinates of touch
				sideIndexX = event.getX();
				sideIndexY = event.getY();

				// and can display the matching list item
				displayListItem();

				// Returning false means this listener does not consume the touch.
				return false;
			}
		});
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		adapter.swapCursor(null);
	}

	/**
	 * Divides the bar's height by the number of all sections, not by the number of labels shown.
	 * For example, a 400 px bar with 27 sections gives about 14.8 px each, so Y = 100 maps to
	 * position 6, the seventh section. Positions past the last section are ignored.
	 */
	public void displayListItem() {
		LinearLayout sideIndex = (LinearLayout) findViewById(R.id.sideIndex);
		sideIndexHeight = sideIndex.getHeight();
		// compute number of pixels for every side index item
		double pixelPerIndexItem = (double) sideIndexHeight / indexListSize;

		// compute the item index for given event position belongs to
		int itemPosition = (int) (sideIndexY / pixelPerIndexItem);

		// get the item (we can do it since we know item index)
		if (itemPosition < alphabet.size()) {
			int subitemPosition = sections.get(alphabet.get(itemPosition));
			getListView().setSelection(subitemPosition);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touch events that reach the activity are handed to the gesture detector, which calls
		// SideIndexGestureListener.onScroll.
		return mGestureDetector.onTouchEvent(event);
	}

	class SideIndexGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// Each distance is the previous point minus the current one, so subtracting it moves
			// the stored point along with the finger. While either coordinate is negative, no jump
			// is made.
			sideIndexX = sideIndexX - distanceX;
			sideIndexY = sideIndexY - distanceY;

			if (sideIndexX >= 0 && sideIndexY >= 0) {
				displayListItem();
			}

			return super.onScroll(e1, e2, distanceX, distanceY);
		}
	}
}
