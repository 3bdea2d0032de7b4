/*
 * Inflates the help layout under an action bar titled Help whose app icon works as Up. Tapping
 * that icon finishes the screen and returns to whatever started it; every other menu item goes to
 * the superclass.
 */
package velmeVan.com;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

/**
 * 	|	class HelpActivity		|
 * Shows how to use the app; opened by the Help button of SettingsActivity.
 */
public class HelpActivity extends SherlockActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.help);

		final com.actionbarsherlock.app.ActionBar ab = getSupportActionBar();
		ab.setTitle("Help");
		// Showing the Up caret and making the icon clickable are both set, so a tap on it reaches
		// onOptionsItemSelected as android.R.id.home.
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setHomeButtonEnabled(true);
	} // END onCreate()

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Finishing, rather than starting a parent screen, leaves the back stack as it was.
			this.finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	} // END method onOptionsItemSelected().

} // END class HelpActivity.
