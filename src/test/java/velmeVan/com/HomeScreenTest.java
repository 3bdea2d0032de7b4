package velmeVan.com;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
	@Before
	public void setUp() {
		AppHost.startService();
	}

	private static Activity open(Activity from, int buttonId, Class<? extends Activity> expected) {
		from.findViewById(buttonId).performClick();
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(expected, next).setup().get();
	}

	@Test
	public void theFourHomeButtonsOpenTheirScreens() {
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		open(home, R.id.ImageButtonConnection, VelmeVanActivity.class);
		open(home, R.id.ImageButtonPlaylist, PlaylistActivity.class);
		open(home, R.id.ImageButtonFolder, LibraryActivity.class);
		open(home, R.id.ImageButtonEqualizer, EqualizerActivity.class);
	}

	@Test
	public void settingsHelpButtonOpensTheHelpScreen() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		HelpActivity help = (HelpActivity) open(settings, R.id.button_Help, HelpActivity.class);
		assertEquals("Help", help.getSupportActionBar().getTitle());
	}

	@Test
	public void historyPopupShowsOnFirstStartAfterVersionChangeOnly() {
		Robolectric.buildActivity(MainActivity.class).setup();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertNotNull(popup);
		assertTrue(popup.isShowing());
		TextView newest = (TextView) popup.getContentView().findViewById(R.id.textViewContent_1_7_4);
		assertEquals(Helper.getHistoryLog("1.7.4"), newest.getText().toString());
		popup.dismiss();

		Robolectric.buildActivity(MainActivity.class).setup();
		assertSame(popup, shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
	}
}
