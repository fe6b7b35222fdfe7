package de.brineria.sat.news;

import android.content.Context;
import android.database.Cursor;
import android.text.Html;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import de.brineria.sat.App;
import de.brineria.sat.R;
import de.brineria.sat.backend.communication.DownloadImageTask;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Adapter für die Newsliste.
 * Fehlende Bilder werden vom Adapter nachgeladen.
 * Teaser werden am ersten Leerzeichen ab dem 50. Zeichen abgekürzt.
 */
public class NewsListAdapter extends SimpleCursorAdapter {
	public NewsListAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
		super(context, layout, c, from, to, flags);
	}

	@Override
	public void setViewText(TextView v, String text) {

		// ID des TextViews prüfen
		if (v.getId() == R.id.textNewsDate) {
			// Datum formtieren
			// UNIX-Time * 1000 -> Android-Time
			Date date = new Date( Long.parseLong(text) * 1000);
			// Seconds times 1000 gives the milliseconds that Date expects. A text that is not a
			// number throws NumberFormatException.
			super.setViewText(v, new SimpleDateFormat("dd.MM.yyyy").format(date));
		} else if (v.getId() == R.id.textNewsTeaser) {
			// Teaser kürzen
			text = Html.fromHtml(text).toString();
			// Cut at the first space at index 50 or later. An 80-character text with its first
			// such space at 57 becomes its first 57 characters plus "...". A text without such a
			// space stays whole.
			if (text.length() > 50 && text.indexOf(" ", 50) != -1) {
				text = text.substring(0, text.indexOf(" ", 50)) + "...";
			}
			super.setViewText(v, text);
		} else {
			super.setViewText(v, text);
		}
	}

	@Override
	public void setViewImage(ImageView v, String value) {
		// An empty value marks a missing picture.
		if (value.equals("")) {
			// Start-Bild anzeigen
			v.setImageResource(R.drawable.news);

			// Nachladen
			Cursor c = getCursor();
			// During binding the cursor sits on the row being bound, so this _id belongs to this
			// item.
			new DownloadImageTask(null, "news", c.getInt(c.getColumnIndex("_id"))).execute();

		} else {
			// Bild wurde schon nachgeladen
			v.setImageBitmap(App.compressImage(value, 300, 300));
		}
	}
}
