/*
 * Shows one event and lets the user toggle its favorite flag from the action bar. The event is
 * read from the event provider by the id in the starting intent. onCreate fills the title, the
 * HTML description, the start date (stored in seconds and multiplied by 1000 for Date) and the
 * start time. It also shows a thumbnail, or starts a background download when none is stored,
 * places a map marker at the event's stage, and adds one clickable row per linked actor.
 * onPrepareOptionsMenu re-reads the flag to set the favorite item, and changeFavorite invalidates
 * the menu after updating. updateImage is the download callback.
 */
package de.brineria.sat.program;

import android.app.FragmentManager;
import android.content.ContentValues;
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brineria.sat.FooterActivity;
import de.brineria.sat.R;
import de.brineria.sat.actor.ActorDetailActivity;
import de.brineria.sat.backend.communication.DownloadImageTaskFragment;
import de.brineria.sat.backend.communication.ImageDownloadListener;
import de.brineria.sat.backend.db.EventProvider;
import de.brineria.sat.backend.db.SATDBOpenHelper;
import de.brineria.sat.backend.db.StageProvider;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.osmdroid.bonuspack.overlays.Marker;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

import uk.co.deanwild.flowtextview.FlowTextView;

public class ProgramDetailActivity extends FooterActivity implements ImageDownloadListener {
	private static final String TAG_DITASK_FRAGMENT = "ditask_fragment";
	/**
	 * Intent extra key under which callers pass the event's _id; FavoritesActivity and
	 * ProgramListFragment both set it.
	 */
	public static String ARG_ID = "id";
	/**
	 * Stays -1 when the intent carries no id extra. Every provider query in this class filters on
	 * it.
	 */
	protected int eventID = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		/**
		 * Get data for selected event from database using param id
		 */
		super.onCreate(savedInstanceState);

		setContentView(R.layout.program_detail_screen);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Receive the id of the selected event from the bundle
		eventID = getIntent().getIntExtra(ARG_ID, -1);
				
		// now get the data for the event from local db
		Cursor cursor = getContentResolver().query(EventProvider.CONTENT_URI, null,
				"_id=" + eventID, null, null);
		// The screen is filled only when the event row exists. With no match, the views keep their
		// layout defaults.
		if(cursor.moveToFirst()){
			// show name
			((TextView) findViewById(R.id.textEventName)).setText(cursor.getString(cursor
					.getColumnIndex("title")));

			// show description, parse html data
			FlowTextView ftv = (FlowTextView) findViewById(R.id.textEventDescription);
			ftv.setText(Html.fromHtml(cursor.getString(cursor
					.getColumnIndex("description"))));
			// Gives the description the same text size as the start date view.
			ftv.setTextSize(((TextView) findViewById(R.id.textEventStartDate))
						.getTextSize());
			
			// show photo
			String imageUri;
			imageUri = cursor.getString(cursor.getColumnIndex("picturethumbsduri"));
			// A null thumbnail URI means no local copy is stored yet. The image is then fetched
			// through a headless fragment that reports back through updateImage.
			if(imageUri == null){
				// download the picture
				FragmentManager fm = getFragmentManager();
				// The tag lookup keeps a second download from starting when the activity is
				// recreated while a fragment with this tag is still attached.
				if (fm.findFragmentByTag(TAG_DITASK_FRAGMENT) == null) {
					DownloadImageTaskFragment ditfragment = new DownloadImageTaskFragment();
					ditfragment.setTable("events");
					ditfragment.setId(eventID);
					getFragmentManager().beginTransaction().add(ditfragment,
							TAG_DITASK_FRAGMENT).commit();
					ditfragment.runTask();
				}

			}else {
				((ImageView) findViewById(R.id.imageEventPhoto)).setImageURI(Uri
						.parse(imageUri));
			}
			// Redraws the description after the image view may have changed.
			ftv.invalidate();
			
			// show Date
			Date startDate = new Date(cursor.getLong(cursor
					.getColumnIndex("startdate"))*1000);
			((TextView) findViewById(R.id.textEventStartDate))
					.setText(new SimpleDateFormat("dd.MM.yyyy")
							.format(startDate));
			((TextView) findViewById(R.id.textEventStartTime))
					.setText(cursor.getString(cursor
							.getColumnIndex("starttime"))
							+ " Uhr");

			// show map
			final MapView mapView = (MapView) findViewById(R.id.mapview);
			mapView.setClickable(false);
			mapView.setBuiltInZoomControls(true);
			mapView.setMultiTouchControls(true);
			mapView.getController().setZoom(15);
			mapView.setUseDataConnection(true);

			// Looks up the stage whose _id equals the event's stageid, to get the marker's
			// coordinates and title.
			Cursor stageCursor = getContentResolver().query(
					StageProvider.CONTENT_URI,
					null,
					"_id="
							+ cursor.getInt(cursor.getColumnIndex("stageid")), null,
					null);
			// When no stage row matches, the else branch hides the map instead.
			if (stageCursor.moveToFirst()) {
				float latitude = stageCursor.getFloat(stageCursor.getColumnIndex("latitude"));
				float longitude = stageCursor.getFloat(stageCursor.getColumnIndex("longitude"));
				final GeoPoint here = new GeoPoint(latitude, longitude);
				
				mapView.getOverlays().clear();
				Marker hereMarker = new Marker(mapView);
				// Anchors the marker at its horizontal center and bottom edge, so the pin's tip
				// sits on the stage position.
				hereMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
				hereMarker.setPosition(here);
				hereMarker.setTitle(stageCursor.getString(stageCursor.getColumnIndex("title")));
				mapView.getOverlays().add(hereMarker);

				// center the map once it has been laid out
				ViewTreeObserver viewTreeObserver = mapView.getViewTreeObserver();
				// Centering waits for the first global layout, because the map has no size before
				// then. The listener removes itself so that later layouts do not re-center the
				// map.
				if (viewTreeObserver.isAlive()) {
				    viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				        @Override
				        public void onGlobalLayout() {
				            mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				
				            mapView.getController().setCenter(here);
				            mapView.invalidate();
				        }
				    });
				}
			}else
				mapView.setVisibility(View.GONE);
			stageCursor.close();

			// Actor links come from a join run directly on the database. It matches this event's
			// eventactor rows to actors by actorid.
			SQLiteDatabase db = (new SATDBOpenHelper(this)).getReadableDatabase();
			Cursor eventActorCursor = db.query("eventactor,actors",null,"eventid=" + eventID
					+ " AND actorid=actors._id",
					null,null,null,null);
			
			LinearLayout ll = (LinearLayout) findViewById(R.id.llEventDetails);
			// find all actors related to this event using the intermediate table eventactor
			while(eventActorCursor.moveToNext()){
				// Captured as final so that each row's click listener opens its own actor.
				final int actorID = eventActorCursor.getInt(eventActorCursor.getColumnIndex("actorid"));
				// set the name as clickable text (a textview with clickevent)
				TextView tvLink = new TextView(this);
				tvLink.setText(eventActorCursor.getString(eventActorCursor.getColumnIndex("name")));
				tvLink.setBackgroundColor(Color.TRANSPARENT);
				
				Resources.Theme theme = getTheme();
				TypedValue storedValueInTheme = new TypedValue();
				// Resolves the theme's small list item text appearance to a style id and applies
				// it, so the links look like list entries.
				theme.resolveAttribute(android.R.attr.textAppearanceListItemSmall,storedValueInTheme,true);
				tvLink.setTextAppearance(this, storedValueInTheme.data);
				
				// give each actor link a margin of 10dp
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
		        	LinearLayout.LayoutParams.MATCH_PARENT,
		        	LinearLayout.LayoutParams.WRAP_CONTENT);
				// Converts 10dp to pixels for the current screen. At a density of 2.0 this is 20
				// px, used for all four margins.
				int dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
				params.setMargins(dp, dp,dp,dp);
				tvLink.setLayoutParams(params);
				
				tvLink.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Start ActorDetailActivity with the selected actor
						Intent i = new Intent(ProgramDetailActivity.this,ActorDetailActivity.class);
						i.putExtra(ActorDetailActivity.ARG_ID, actorID);
						startActivity(i);
					}
				});
				ll.addView(tvLink);
				
				// add line
				View divider = new View(this);
				// Each actor row is followed by a 1dp divider in a semi-transparent light gray.
				divider.setBackgroundColor(Color.parseColor("#BBDDDDDD"));
				LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 
				(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()));
				divider.setLayoutParams(params1);
				ll.addView(divider);
			}
			
			eventActorCursor.close();
			db.close();
		}
		cursor.close();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.program_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// set the favoritesmenu title according to favoritestate
		Cursor cursor = getContentResolver().query(
				EventProvider.CONTENT_URI,
				null,
				"_id=" + eventID, null, null);
		// Title and icon follow the flag: 0 offers setting the favorite, and any other value
		// offers removing it.
		if(cursor.moveToFirst()){
			if (cursor.getInt(cursor.getColumnIndex("favorite"))==0){
				menu.findItem(R.id.menufavorit).setTitle("Als Favorit setzen");
				menu.findItem(R.id.menufavorit).setIcon(R.drawable.nofavorit);			
			} else {
				menu.findItem(R.id.menufavorit).setTitle("Kein Favorit mehr");
				menu.findItem(R.id.menufavorit).setIcon(R.drawable.favorit);
			}
		}
		cursor.close();
		
		return super.onPrepareOptionsMenu(menu);
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up leads to the program list, whichever screen opened this one.
			NavUtils.navigateUpTo(this, new Intent(this, ProgramListActivity.class));
			return true;
		case R.id.menufavorit:
			changeFavorite();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Changes the favorite state of the currently displayed event and refreshes the ActionBar
	 */
	private void changeFavorite(){
		// change db entry for selected event
		Cursor cursor = getContentResolver().query(
				EventProvider.CONTENT_URI,
				null,
				"_id=" + eventID, null, null);
		cursor.moveToFirst();
		ContentValues values = new ContentValues();
		// Stores true when the current flag is 0 and false otherwise, so each call toggles the
		// value.
		values.put("favorite", cursor.getInt(cursor.getColumnIndex("favorite")) == 0);
		getContentResolver().update(EventProvider.CONTENT_URI, values, "_id="+eventID, null);
		cursor.close();
		// Makes onPrepareOptionsMenu run again and re-read the new flag.
		invalidateOptionsMenu();
	}

	@Override
	public void updateImage(String path) {
		ImageView iv = (ImageView) findViewById(R.id.imageEventPhoto);
		// A null path hides the image view. In both cases the description is redrawn to fit the
		// new image state.
		if(path != null){
			iv.setVisibility(View.VISIBLE);
			iv.setImageURI(Uri.parse(path));	
			FlowTextView tv = (FlowTextView) findViewById(R.id.textEventDescription);
			tv.invalidate();
		}else{
			iv.setVisibility(View.GONE);
			FlowTextView tv = (FlowTextView) findViewById(R.id.textEventDescription);
			tv.invalidate();
		}
		// Removes the download fragment by its tag, so a later onCreate can start a new download
		// when the thumbnail is still missing.
		FragmentManager fm = getFragmentManager();
		fm.beginTransaction()
				.remove(fm.findFragmentByTag(TAG_DITASK_FRAGMENT)).commit();
	}
}
