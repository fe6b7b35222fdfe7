/*
 * Cursor adapter that reformats some columns before they reach their text views; all other views
 * are filled unchanged.
 */
package de.brineria.sat.program;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import de.brineria.sat.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ProgramListAdapter extends SimpleCursorAdapter{

	public ProgramListAdapter(Context context, int layout, Cursor c,
			String[] from, int[] to, int flags) {
		super(context, layout, c, from, to, flags);
	}

	@Override
	public void setViewText(TextView v, String text) {
		if (v.getId() == R.id.textEventStartdate){
			// startdate holds seconds, so it is scaled to milliseconds before being formatted as
			// day.month.year.
			Date startDate = new Date(Long.parseLong(text)*1000);
			text = new SimpleDateFormat("dd.MM.yyyy").format(startDate);
		}
		else if (v.getId() == R.id.textEventStarttime){
			text += " Uhr";
		}else if (v.getId() == R.id.textEventTeaser){
			// A missing or empty teaser hides its view. Otherwise visibility is set back to
			// VISIBLE, because list rows are reused and a row hidden earlier must show again.
			if(text == null || text.equals("")){
				v.setVisibility(View.GONE);
			}else{
				v.setVisibility(View.VISIBLE);
				// shorten long teasers at the first space after 50 characters
				if (text.length()>50 && text.indexOf(" ", 50) != -1)
					text = text.substring(0,text.indexOf(" ", 50)) + "...";
			}
		}
			
		super.setViewText(v, text);
	}

}
