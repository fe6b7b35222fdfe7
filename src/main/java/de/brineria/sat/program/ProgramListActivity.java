/*
 * Shows the program as three tabs, one per festival day. Each tab holds a ProgramListFragment that
 * is given its date, so it loads that day's events. The starting tab comes from the intent's tab
 * extra, which defaults to 0, and the current tab is saved across recreation.
 */
package de.brineria.sat.program;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;
import android.widget.TabHost;

import de.brineria.sat.FooterActivity;
import de.brineria.sat.MainScreen;
import de.brineria.sat.R;

public class ProgramListActivity extends FooterActivity{

	public static String ARG_TAB = "tab";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.program_list_screen);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		// Add one tab for each day of the Festival
		TabHost tabHost = (TabHost) findViewById(android.R.id.tabhost);
		// setup must run before any tab is added when the TabHost is looked up by id.
		tabHost.setup();
		tabHost.addTab(tabHost.newTabSpec("tabday1").setIndicator("Freitag")
				.setContent(R.id.tabday1));
		tabHost.addTab(tabHost.newTabSpec("tabday2").setIndicator("Samstag")
				.setContent(R.id.tabday2));
		tabHost.addTab(tabHost.newTabSpec("tabday3").setIndicator("Sonntag")
				.setContent(R.id.tabday3));

		// initialize the different ProgramListFragments
		ProgramListFragment fragment;
		
		// The fragments are declared in the layout under the tab content ids, so they already
		// exist after setContentView and can be fetched directly.
		fragment = (ProgramListFragment) getFragmentManager().findFragmentById(
				R.id.tabday1);
		fragment.setDay("18.7.2014");
		
		fragment = (ProgramListFragment) getFragmentManager().findFragmentById(
				R.id.tabday2);
		fragment.setDay("19.7.2014");
		
		fragment = (ProgramListFragment) getFragmentManager().findFragmentById(
				R.id.tabday3);
		fragment.setDay("20.7.2014");

		Intent inIntent = this.getIntent();
		if (inIntent != null) {
			int tab = inIntent.getIntExtra(ProgramListActivity.ARG_TAB, 0);
			tabHost.setCurrentTab(tab);
		}

		// Applied after the intent extra, so a restored tab wins over the one the intent asked
		// for.
		if (savedInstanceState != null) {
			tabHost.setCurrentTab(savedInstanceState.getInt(ARG_TAB));
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		TabHost tabHost = (TabHost) findViewById(android.R.id.tabhost);
		outState.putInt(ARG_TAB, tabHost.getCurrentTab());
		
		super.onSaveInstanceState(outState);
	}

	@Override
	 public boolean onOptionsItemSelected(MenuItem item) {
		 switch (item.getItemId()) {
		 case android.R.id.home:
			 NavUtils.navigateUpTo(this, new Intent(this, MainScreen.class));
			 return true;
		 default:
			 return super.onOptionsItemSelected(item);
		 }
	 }
}
