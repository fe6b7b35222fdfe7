/*
 * Shows a bundled HTML asset, named by the ARG_FILE intent extra, in a WebView with JavaScript and
 * zoom enabled, and sends the Up button back to the info list.
 */
package de.brineria.sat.info;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;

import de.brineria.sat.FooterActivity;
import de.brineria.sat.R;

public class InfoDetailActivity extends FooterActivity
{
	/**
	 * Key of the intent extra that carries a path relative to the app's assets folder.
	 */
	public static String ARG_FILE = "assetfile";
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info_detail_screen);
		getActionBar().setDisplayHomeAsUpEnabled(true);		
		WebView wv = (WebView)findViewById(R.id.multimediaContent);
		WebSettings ws = wv.getSettings();
		ws.setSaveFormData(false);
		ws.setJavaScriptEnabled(true);
		ws.setSupportZoom(true);
		
		String url = "file:///android_asset/"+getIntent().getStringExtra(ARG_FILE);
		
		wv.loadUrl(url);
	}

	public boolean onOptionsItemSelected(MenuItem item)
	{
	    switch (item.getItemId())
	    {
	        case android.R.id.home:
	            // navigateUpTo returns explicitly to InfoListActivity rather than relying on the
	            // back stack.
	            NavUtils.navigateUpTo(this, new Intent(this, InfoListActivity.class));
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	

}
