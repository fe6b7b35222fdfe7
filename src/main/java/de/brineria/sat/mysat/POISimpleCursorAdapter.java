package de.brineria.sat.mysat;

import android.content.Context;
import android.database.Cursor;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import de.brineria.sat.R;
import de.brineria.sat.backend.Config;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Formats the point label and date columns and picks the icon from the "type" column.
 */
public class POISimpleCursorAdapter extends SimpleCursorAdapter {
  public POISimpleCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
    super(context, layout, c, from, to, flags);
  }

  @Override
  public void setViewText(TextView v, String text) {
    if (v.getId()== R.id.textPoiIdInTourItem) {
      // An empty title becomes "Punkt " plus idintour; idintour 3 gives "Punkt 3".
      if (text==null || text.equals("")) {
        // Generiere aus der Kolonne idintour einen passenden String
        Cursor cursor = getCursor();
        super.setViewText(v,"Punkt "+cursor.getInt(cursor.getColumnIndex("idintour")));
      } else {
        super.setViewText(v,text);
      }
    } else if (v.getId()== R.id.textPOIDateItem) {
      // Konvertiere Datum in einen Klartext, runde auf Minuten ab
      try {
        // Seconds are dropped in the display format. On a parse failure the view's text is not
        // set.
        Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(text);
        super.setViewText(v,new SimpleDateFormat("dd.MM.yyyy / HH:mm").format(date)+" Uhr");
      } catch (ParseException e) {
        e.printStackTrace();
      }
    } else {
      super.setViewText(v,text);
    }
  }

  @Override
  public void setViewImage(ImageView v, String value) {
    Cursor cursor = getCursor();
    // The icon comes from the cursor's "type" column, not the bound value. Types other than photo
    // and note leave the image unchanged.
    switch (cursor.getInt(cursor.getColumnIndex("type"))) {
      case Config.POI_TYPE_IMAGE: v.setImageResource(R.drawable.take_photo); break;
      case Config.POI_TYPE_TEXT: v.setImageResource(R.drawable.take_note); break;
    }
  }
}
