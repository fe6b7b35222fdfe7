/*
 * Detail screen for one actor, chosen by the integer extra ARG_ID. onCreate reads the actor row
 * through ActorProvider and fills in the name and the HTML description. It then either shows the
 * stored thumbnail or starts a DownloadImageTaskFragment, whose result comes back through
 * updateImage. Next it opens the database directly to list the actor's events, inserted into
 * llActorDetails from child index 5 with a divider after each, and the actor's links, appended at
 * the end. Tapping an event opens ProgramDetailActivity, and tapping a link opens its URL with
 * ACTION_VIEW.
 */
package de.brineria.sat.actor;

import android.app.FragmentManager;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.text.Html;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brineria.sat.FooterActivity;
import de.brineria.sat.R;
import de.brineria.sat.backend.communication.DownloadImageTaskFragment;
import de.brineria.sat.backend.communication.ImageDownloadListener;
import de.brineria.sat.backend.db.ActorProvider;
import de.brineria.sat.backend.db.SATDBOpenHelper;
import de.brineria.sat.program.ProgramDetailActivity;

import uk.co.deanwild.flowtextview.FlowTextView;

/**
 * Detailed view of the actors.
 */
public class ActorDetailActivity extends FooterActivity implements ImageDownloadListener {
	/**
	 * Intent extra key holding the actor's _id. ActorListActivity puts it, and onCreate reads it.
	 */
	public static String ARG_ID = "id";

	/**
	 * Stays -1 when the intent carries no ARG_ID extra. The query then asks for _id=-1, and if no
	 * row matches, moveToFirst fails and none of the content is filled in.
	 */
	protected int actorID = -1;
	/**
	 * Lets onCreate avoid starting a second image download, and lets updateImage find the fragment
	 * to remove it.
	 */
	private static final String TAG_DITASK_FRAGMENT = "ditask_fragment";
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.actor_detail_screen);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		actorID = getIntent().getIntExtra(ARG_ID, -1);
		
		// Load data
		Cursor cursor = getContentResolver().query(ActorProvider.CONTENT_URI, null, "_id=" + actorID, null, null);
		// Everything below runs only when the actor row exists, including both database queries.
		// The provider cursor is closed either way at the end.
		if(cursor.moveToFirst() == true) {
			TextView tv = (TextView) findViewById(R.id.textActorName);
			tv.setText(cursor.getString(cursor.getColumnIndex("name")));
			
			FlowTextView tv2 = (FlowTextView) findViewById(R.id.textActorDescription);
			tv2.setText(Html.fromHtml(cursor.getString(cursor.getColumnIndex("description"))));
			TextView tvOtherDescription = (TextView) findViewById(R.id.textEventListHeading);
			// The description takes the text size of the event list heading, so both texts read
			// alike.
			tv2.setTextSize(tvOtherDescription.getTextSize());
			
			// Load picture
			String uri = cursor.getString(cursor.getColumnIndex("picturethumbsduri"));
			// A null thumbnail URI means no local picture exists yet, so it is fetched in the
			// background instead.
			if(uri == null) { // load image in background
				FragmentManager fm = getFragmentManager();
				// If a fragment with this tag is already attached, no second download is started.
				if(fm.findFragmentByTag(TAG_DITASK_FRAGMENT) == null) {
					DownloadImageTaskFragment ditfragment = new DownloadImageTaskFragment();
					ditfragment.setTable("actors");
					ditfragment.setId(actorID);
					getFragmentManager().beginTransaction().add(ditfragment, TAG_DITASK_FRAGMENT).commit();
					// Table name and id tell the fragment which row's picture to fetch.
					// updateImage, the ImageDownloadListener method, later removes this fragment
					// by the same tag.
					ditfragment.runTask();
				}
			} else {
					ImageView iv = (ImageView) findViewById(R.id.imageActorPhoto);
					iv.setImageURI(Uri.parse(uri));
			}
			
			// Redraws the description after the picture has been set.
			tv2.invalidate();
			
			// Load related events
			SQLiteDatabase db = new SATDBOpenHelper(this).getReadableDatabase();
			// Implicit join: eventactor rows for this actor are matched to event rows by eventid,
			// so each result row carries the event's title and its eventid.
			Cursor eventActorCursor = db.query("eventactor,events", null, "actorid=" + actorID + " AND eventid=events._id", null, null, null, null);
			LinearLayout ll = (LinearLayout) findViewById(R.id.llActorDetails);
			// Insert position inside llActorDetails. Each event adds two children, title and
			// divider, so two events land at 5, 6, 7 and 8 and keep their query order, ahead of
			// the children that started at index 5.
			int indexEventList = 5;
			while(eventActorCursor.moveToNext()) {
				TextView tvLink = new TextView(this);
				tvLink.setText(eventActorCursor.getString(eventActorCursor.getColumnIndex("title")));
				tvLink.setBackgroundColor(Color.TRANSPARENT);
				
				Resources.Theme theme = getTheme();
				TypedValue storedValueInTheme = new TypedValue();
				// With resolveRefs true, data holds the style resource id of the small list item
				// appearance, which setTextAppearance then applies.
				theme.resolveAttribute(android.R.attr.textAppearanceListItemSmall, storedValueInTheme, true);
				tvLink.setTextAppearance(this, storedValueInTheme.data);
				
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				// Converts 10dp to pixels with the display density. For example, a density of 2.0
				// gives a margin of 20 px on each side.
				int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
				params.setMargins(margin, margin, margin, margin);
				tvLink.setLayoutParams(params);
	
				// Copied into a final local so each click listener keeps its own row's event id
				// after the cursor moves on.
				final int eventID = eventActorCursor.getInt(eventActorCursor.getColumnIndex("eventid"));
				
				tvLink.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = new Intent(ActorDetailActivity.this, ProgramDetailActivity.class);
						i.putExtra(ProgramDetailActivity.ARG_ID, eventID);
						startActivity(i);						
					}
				});
				
				ll.addView(tvLink, indexEventList++);
				
				// create line
				View line = new View(this);
				// Color.parseColor reads eight hex digits as ARGB, so the first pair sets the
				// divider's opacity.
				line.setBackgroundColor(Color.parseColor("#BBDDDDDD"));
				
				// The divider spans the full width and is 1dp high, converted to pixels the same
				// way as the margins.
				LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()));
				line.setLayoutParams(params2);
				ll.addView(line, indexEventList++);
			}
			eventActorCursor.close();
			
			// Load all other links (social media)
			Cursor linksCursor = db.query("actorlinks", null, "actorid=" + actorID, null, null, null, null);
			while(linksCursor.moveToNext()) {
				TextView tvLink = new TextView(this);
				tvLink.setText(linksCursor.getString(linksCursor.getColumnIndex("name")));
				tvLink.setBackgroundColor(Color.TRANSPARENT);
				
				Resources.Theme theme = getTheme();
				TypedValue storedValueInTheme = new TypedValue();
				theme.resolveAttribute(android.R.attr.textAppearanceListItemSmall, storedValueInTheme, true);
				tvLink.setTextAppearance(this, storedValueInTheme.data);
				
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
				params.setMargins(margin, margin, margin, margin);
				tvLink.setLayoutParams(params);

				final String linkUrl = linksCursor.getString(linksCursor.getColumnIndex("url"));
				
				tvLink.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse(linkUrl));
						startActivity(i);
					}
				});
				
				// addView without an index appends, so links follow the events and everything else
				// already in the layout.
				ll.addView(tvLink);
				
				// create line
				View line = new View(this);
				line.setBackgroundColor(Color.parseColor("#BBDDDDDD"));
				
				LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()));
				line.setLayoutParams(params2);
				ll.addView(line);
			}
			linksCursor.close();
			// The database is closed only after both loops, because both cursors read from it.
			db.close();
		}
		cursor.close();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case android.R.id.home:
			// Up always returns to the actor list, whichever screen opened this one.
			NavUtils.navigateUpTo(this, new Intent(this, ActorListActivity.class));
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void updateImage(String uri) {
		ImageView iv = (ImageView) findViewById(R.id.imageActorPhoto);
		if(uri != null) {
			iv.setVisibility(View.VISIBLE);
			iv.setImageURI(Uri.parse(uri));
			FlowTextView tv2 = (FlowTextView) findViewById(R.id.textActorDescription);
			tv2.invalidate();
		} else {
			iv.setVisibility(View.GONE);
			FlowTextView tv2 = (FlowTextView) findViewById(R.id.textActorDescription);
			tv2.invalidate();
		}
		FragmentManager fm = getFragmentManager();
		fm.beginTransaction().remove(fm.findFragmentByTag(TAG_DITASK_FRAGMENT)).commit();		
	}
}
