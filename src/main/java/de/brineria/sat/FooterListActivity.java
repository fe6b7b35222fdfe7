package de.brineria.sat;

import android.app.ListActivity;

/**
 * Base of the app's list screens.
 */
public class FooterListActivity extends ListActivity {
}
