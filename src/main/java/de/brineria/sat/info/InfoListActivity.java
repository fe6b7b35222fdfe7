/*
 * Lists the info entries from Config as plain one-line rows and opens the tapped entry. A local
 * entry is shown by InfoDetailActivity from the app's assets, and any other is handed via
 * ACTION_VIEW to whichever app handles its URI. Up navigation returns to MainScreen.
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

public class InfoListActivity extends FooterListActivity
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
						Config.getInfoItems());
		setListAdapter(adapter);
	}
	
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		// The item is looked up again by position, which assumes Config.getInfoItems returns the
		// same entries in the same order as when the adapter was built.
		InfoItem curItem = Config.getInfoItems().get(position);
		if(curItem.isLocal)
		{
			Intent detailIntent = new Intent(this, InfoDetailActivity.class);
			detailIntent.putExtra(InfoDetailActivity.ARG_FILE, curItem.address);
			startActivity(detailIntent);
		} else
		{
			// ACTION_VIEW lets the system pick an app for the URI, e.g. a browser for an http
			// address.
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(curItem.address));
			startActivity(i);
		}
	}


	public boolean onOptionsItemSelected(MenuItem item)
	{
	    switch (item.getItemId())
	    {
	        case android.R.id.home:
	            NavUtils.navigateUpTo(this, new Intent(this, MainScreen.class));
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}


}
