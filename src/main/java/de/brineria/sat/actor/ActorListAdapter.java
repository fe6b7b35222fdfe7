/*
 * Binds actor rows from a cursor to list items, adding an alphabetical section heading and an
 * image per row. setViewText takes the row's section from the name's first letter, moves the
 * shared cursor back one row to compare it with the previous name's section, then restores the
 * position. setViewImage shows a placeholder for an empty value and starts a thumbnail download
 * for the current row's _id.
 */
package de.brineria.sat.actor;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import de.brineria.sat.R;
import de.brineria.sat.backend.communication.DownloadImageTask;

/**
 * Custom {@link android.widget.ListAdapter} for displaying list of actors with indices and images.
 *
 * Items without a stored image show a placeholder while their image is downloaded in the background.
 */
public class ActorListAdapter extends SimpleCursorAdapter
{
    public ActorListAdapter(Context context, int layout, Cursor c,
                            String[] from, int[] to, int flags)
    {
        super(context, layout, c, from, to, flags);
    }

    @Override
    public void setViewText(TextView v, String name)
    {
        // The heading lives in the row's grandparent LinearLayout, so this depends on that
        // nesting; it starts hidden because recycled rows may still show it.
        TextView tvSection = (TextView)((LinearLayout) v.getParent().getParent()).findViewById(R.id.text_heading);
        //hide the heading
        tvSection.setVisibility(View.GONE);
        String newSection = name;
        if(newSection.length()>0)
        {
            newSection = newSection.substring(0, 1).toUpperCase();
        }
        // Only ASCII A to Z count as letters, so an empty name, "3D" or "Ärzte" all fall into "#".
        if(!newSection.matches("[A-Z]"))
        {
            newSection = "#";
        }
        Cursor c = getCursor();
        // Returns false on the first row, which therefore always gets a heading.
        if( c.moveToPrevious() )
        {
            String oldName = c.getString(c.getColumnIndex("name"));
            String oldSection = oldName;
            if(oldSection.length()>0)
            {
                oldSection = oldSection.substring(0, 1).toUpperCase();
            }
            if(!oldSection.matches("[A-Z]"))
            {
                oldSection = "#";
            }
            if(!newSection.equals(oldSection))
            {
                //display the heading
                tvSection.setVisibility(View.VISIBLE);
                tvSection.setText(newSection);
            }
            // Restores the cursor so later column binding reads the current row.
            c.moveToNext();
        }
        else
        {
            //display the heading
            tvSection.setVisibility(View.VISIBLE);
            tvSection.setText(newSection);
        }

        super.setViewText(v, name);
    }

    @Override
    public void setViewImage(ImageView v, String value)
    {
        if(value.equals(""))
        {
            v.setImageResource(R.drawable.akteure);
            Cursor c = getCursor();
            // No listener is passed, so the row keeps the placeholder; the task only writes the
            // file URI into the actors table.
            DownloadImageTask dit = new DownloadImageTask(null, "actors", c.getInt(c.getColumnIndex("_id")));
            dit.execute();
        }
        else
        {
            v.setImageURI(Uri.parse(value));
        }
    }
}
