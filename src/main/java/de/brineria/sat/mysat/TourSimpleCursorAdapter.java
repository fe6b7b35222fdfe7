/*
 * Binds tour rows to list items, showing the stored date in day-first form and labelling the
 * author. The image column becomes an upload button: its value is read as the tour id, and a click
 * starts the upload task fragment that StartActivity keeps under its tag for that id.
 */
package de.brineria.sat.mysat;

import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import de.brineria.sat.R;
import de.brineria.sat.mysat.geofds.UploadTaskFragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TourSimpleCursorAdapter extends SimpleCursorAdapter {

	StartActivity context = null;
	
	public TourSimpleCursorAdapter(StartActivity context, int layout, Cursor c, String[] from, int[] to, int flags) {
		super(context, layout, c, from, to, flags);
		this.context = context;
	}

	@Override
	public void setViewText(TextView v, String text) {
		if (v.getId() == R.id.textTourDate) {
			try {
				// If the text does not parse, the stack trace is printed and the view keeps
				// whatever text it had.
				Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(text);
				super.setViewText(v, new SimpleDateFormat("dd.MM.yyyy / HH:mm").format(date)+" Uhr");
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		else if (v.getId() == R.id.textTourAuthor) {
			super.setViewText(v, "Erstellt durch: " + text);
		}
		else {
			super.setViewText(v, text);
		}
	}
	
	@Override
	public void setViewImage(ImageView v, String value) {
		// The id is parsed once per bind and captured by the listener, so a recycled view gets a
		// new listener with the current row's id.
		final int id = Integer.parseInt(value);
		v.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				((UploadTaskFragment) context.getFragmentManager().findFragmentByTag(StartActivity.TAG_TASK_FRAGMENT)).startTask(id);
			}
			
		});
		v.setImageResource(R.drawable.upload);
	}
}
