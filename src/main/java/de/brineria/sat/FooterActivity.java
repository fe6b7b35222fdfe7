package de.brineria.sat;

import android.app.Activity;

/**
 * Base of the app's screens.
 */
public class FooterActivity extends Activity {
}
