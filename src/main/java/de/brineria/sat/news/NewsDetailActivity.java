/*
 * Shows a single news entry. onCreate reads the entry id from the launching intent and loads that
 * row from the news provider. It fills the title, the date and the HTML-rendered description. If
 * the row has no stored image path, it attaches a tagged, view-less DownloadImageTaskFragment and
 * starts it. updateImage, the ImageDownloadListener method, shows the resulting image or hides the
 * image view, then removes that tagged fragment. The Up button returns to the news list.
 */
package de.brineria.sat.news;

import android.app.FragmentManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.brineria.sat.FooterActivity;
import de.brineria.sat.R;
import de.brineria.sat.backend.communication.DownloadImageTaskFragment;
import de.brineria.sat.backend.communication.ImageDownloadListener;
import de.brineria.sat.backend.db.NewsProvider;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Activity für die Anzeige der Details einer News.
 */
public class NewsDetailActivity extends FooterActivity implements ImageDownloadListener {
	/** Intent-Extra-Schlüssel für die ID der anzuzeigenden News */
	public static String ARG_ID = "id";
	/**
	 * Stays -1 when the intent carries no ARG_ID extra; the query then selects "_id=-1".
	 */
	protected int newsID = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_detail_screen);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		newsID = getIntent().getIntExtra(ARG_ID, -1);

		// The int id is concatenated into the selection, and the null projection returns every
		// column.
		Cursor cursor = getContentResolver().query(NewsProvider.CONTENT_URI, null, "_id=" + newsID, null, null);

		// If no row matches, every view keeps its layout default and only the cursor is closed.
		if (cursor.moveToFirst()) {
			((TextView) findViewById(R.id.textNewsTitle)).setText(cursor.getString(cursor.getColumnIndex("title")));
			// The column holds Unix seconds and Date expects milliseconds, so 86400 becomes
			// 86,400,000 ms, one day after the epoch.
			Date date = new Date(cursor.getLong( cursor.getColumnIndex("date"))*1000);
			((TextView) findViewById(R.id.textNewsDate)).setText(new SimpleDateFormat("dd.MM.yyyy").format(date));
			((TextView) findViewById(R.id.textNewsDescription)).setText(Html.fromHtml(cursor.getString(cursor.getColumnIndex("description"))));

			String imageUri = cursor.getString(cursor.getColumnIndex("picturethumbsduri"));
			// A null path means the image has not been downloaded yet.
			if (imageUri == null) {
				// Bild nachladen
				if (getFragmentManager().findFragmentByTag(TAG_DITASK_FRAGMENT) == null) {
					// This runs only when no fragment with this tag is attached, so recreating the
					// activity while a download is pending does not start a second one.
					DownloadImageTaskFragment ditfragment = new DownloadImageTaskFragment();
					ditfragment.setTable("news");
					ditfragment.setId(newsID);

					getFragmentManager().beginTransaction().add(ditfragment, TAG_DITASK_FRAGMENT).commit();
					ditfragment.runTask();
				}
			} else {
				// Bild setzen
				((ImageView) findViewById(R.id.imageNewsPhoto)).setImageURI(Uri.parse(imageUri));
			}
		}
		// Closed on both paths, whether or not a row was found.
		cursor.close();
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
			// Home-Button
			case android.R.id.home:
				NavUtils.navigateUpTo(this, new Intent(this, NewsListActivity.class));
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/** Tag für das DownloadImageTaskFragment */
	private static final String TAG_DITASK_FRAGMENT = "ditask_fragment";

	@Override
	public void updateImage(String path) {

		// Runs once the download ends; a null path hides the view entirely instead of leaving it
		// empty.
		ImageView iv = (ImageView) findViewById(R.id.imageNewsPhoto);
		if (path != null) {
			iv.setVisibility(View.VISIBLE);
			iv.setImageURI(Uri.parse(path));
		} else {
			iv.setVisibility(View.GONE);
		}

		FragmentManager fm = getFragmentManager();
		// Removing the tagged fragment lets a later onCreate start a fresh download if the path is
		// still null.
		fm.beginTransaction().remove(fm.findFragmentByTag(TAG_DITASK_FRAGMENT)).commit();
	}
}
