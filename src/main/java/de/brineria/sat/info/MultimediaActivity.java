/*
 * Lists the multimedia entries from Config using the same layout as the info list and opens every
 * tapped entry through ACTION_VIEW. Each address is therefore treated as a URI, whatever its
 * isLocal flag, and Up navigation returns to MainScreen.
 */
package de.brineria.sat.info;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import de.brineria.sat.FooterListActivity;
import de.brineria.sat.MainScreen;
import de.brineria.sat.R;
import de.brineria.sat.backend.Config;

public class MultimediaActivity extends FooterListActivity
{
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info_list_screen);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		initializeList();
	}

	private void initializeList()
	{
		ArrayAdapter<InfoItem> adapter =
				new ArrayAdapter<InfoItem>(this, 
						android.R.layout.simple_list_item_1, 
						Config.getMultimediaItems());
		setListAdapter(adapter);
	}
	
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		// The position indexes Config.getMultimediaItems directly, so that list must keep the
		// order it had when the adapter was built.
		InfoItem curItem = Config.getMultimediaItems().get(position);
		
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(curItem.address));
		startActivity(i);
	}

	public boolean onOptionsItemSelected(MenuItem item)
	{
	    switch (item.getItemId())
	    {
	        case android.R.id.home:
	            // navigateUpTo goes to MainScreen explicitly instead of relying on the back stack.
	            NavUtils.navigateUpTo(this, new Intent(this, MainScreen.class));
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
}
