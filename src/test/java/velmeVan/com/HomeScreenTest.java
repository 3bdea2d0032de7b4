/*
 * Checks navigation from the home and settings screens, and the two popups MainActivity can show
 * at start. Each test starts the service first, so activities can bind. Popup tests read
 * Robolectric's latest popup window. startSession builds a fresh MainActivity and returns its
 * popup only when a new one appeared, so null means that session showed none. Preferences are
 * written before a session to choose which popup is due.
 */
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

	/**
	 * Taps the button, checks that the started intent names the expected class, and sets that
	 * activity up from the same intent so its extras arrive.
	 */
	private static Activity open(Activity from, int buttonId, Class<? extends Activity> expected) {
		from.findViewById(buttonId).performClick();
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(expected, next).setup().get();
	}

	@Test
	public void theFourHomeButtonsOpenTheirScreens() {
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Several screens can be opened from one home activity because getNextStartedActivity
		// takes each intent off the queue.
		open(home, R.id.ImageButtonConnection, VelmeVanActivity.class);
		open(home, R.id.ImageButtonPlaylist, PlaylistActivity.class);
		open(home, R.id.ImageButtonFolder, LibraryActivity.class);
		open(home, R.id.ImageButtonEqualizer, EqualizerActivity.class);
	}

	@Test
	public void settingsHelpButtonOpensTheHelpScreen() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		HelpActivity help = (HelpActivity) open(settings, R.id.button_Help, HelpActivity.class);
		// The title set in onCreate must reach the action bar.
		assertEquals("Help", help.getSupportActionBar().getTitle());
	}

	@Test
	public void historyPopupShowsOnFirstStartAfterVersionChangeOnly() {
		// A fresh install has no stored version, and the history popup is expected on this first
		// start.
		Robolectric.buildActivity(MainActivity.class).setup();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertNotNull(popup);
		assertTrue(popup.isShowing());
		TextView newest = (TextView) popup.getContentView().findViewById(R.id.textViewContent_1_7_4);
		// The newest entry must show Helper's 1.7.4 text.
		assertEquals(Helper.getHistoryLog("1.7.4"), newest.getText().toString());
		popup.dismiss();

		Robolectric.buildActivity(MainActivity.class).setup();
		// The same popup object is still the latest, so the second start showed none.
		assertSame(popup, shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
	}

	private PopupWindow startSession() {
		PopupWindow before = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		Robolectric.buildActivity(MainActivity.class).setup();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// Compares references: an unchanged latest popup means no new one was created.
		return popup == before ? null : popup;
	}

	@Test
	public void rateAppPopupShowsOnTheSessionsTheCounterPicksWithAUsableSize() {
		// Storing the current version keeps the history popup away, so any popup seen here is the
		// rating one.
		RuntimeEnvironment.getApplication().getSharedPreferences("MediaMonkeyRemoteControl_Preferences", 0).edit()
				.putString("VERSION", "1.7.4").putInt("VersionCode", 20).putLong("AppRatingQueryCounter", 1).commit();
		// With the counter at 1, the first session shows no popup and the second one does.
		assertNull(startSession());
		PopupWindow popup = startSession();
		assertTrue(popup.isShowing());
		android.graphics.Point display = Helper.getDisplaySize(((android.view.WindowManager) RuntimeEnvironment.getApplication()
				.getSystemService(android.content.Context.WINDOW_SERVICE)).getDefaultDisplay());
		// The popup must have a size above zero that fits within the display size Helper reports.
		assertTrue(popup.getWidth() > 0 && popup.getWidth() <= display.x && popup.getHeight() > 0 && popup.getHeight() <= display.y);
		popup.getContentView().findViewById(R.id.popupRatingAppLaterButton).performClick();
		assertFalse(popup.isShowing());
		// After Later, one session passes without the popup, and the one after shows it again.
		assertNull(startSession());
		assertNotNull(startSession());
	}

	@Test
	public void rateAppPopupButtons() {
		RuntimeEnvironment.getApplication().getSharedPreferences("MediaMonkeyRemoteControl_Preferences", 0).edit()
				.putString("VERSION", "1.7.4").putInt("VersionCode", 20).putLong("AppRatingQueryCounter", 2).commit();
		PopupWindow popup = startSession();
		popup.getContentView().findViewById(R.id.popupRatingAppRateButton).performClick();
		Intent market = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Rate opens the store page for this app's package.
		assertEquals("market://details?id=velmeVan.com", market.getDataString());
		assertNull(startSession());
		// Two sessions without a popup after rating show that it stays off.
		assertNull(startSession()); // rated: not asked again

		// Clearing AppRated and setting the counter to 4 makes the next session ask again.
		RuntimeEnvironment.getApplication().getSharedPreferences("MediaMonkeyRemoteControl_Preferences", 0).edit()
				.putBoolean("AppRated", false).putLong("AppRatingQueryCounter", 4).commit();
		popup = startSession();
		popup.getContentView().findViewById(R.id.popupRatingAppCommentsButton).performClick();
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Comments opens a chooser that wraps a send intent.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

		RuntimeEnvironment.getApplication().getSharedPreferences("MediaMonkeyRemoteControl_Preferences", 0).edit()
				.putLong("AppRatingQueryCounter", 6).commit();
		startSession().getContentView().findViewById(R.id.popupRatingAppNeverButton).performClick();
		RuntimeEnvironment.getApplication().getSharedPreferences("MediaMonkeyRemoteControl_Preferences", 0).edit()
				.putLong("AppRatingQueryCounter", 8).commit();
		// After Never, not even the counter value 8 brings the popup back.
		assertNull(startSession());
	}
}
