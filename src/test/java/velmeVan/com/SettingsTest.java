/*
 * Checks the settings screen against a running PlayerStub. It covers how the IP and port fields
 * and the checkboxes write to the app's shared preferences, which controls are locked while the
 * service is connected, and how library sync and its reset behave, including the three-sync limit
 * of the free version. Every test opens the screen from a home screen's action bar through
 * openSettings. That helper stores both controllers so AppHost.back can return to home and later
 * steps can reopen settings from it.
 */
package velmeVan.com;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends StubTest {
	/**
	 * The home screen the settings were opened from. AppHost.back returns to it, and later steps
	 * reopen settings from it.
	 */
	private ActivityController<MainActivity> home;
	private ActivityController<SettingsActivity> settings;

	private SettingsActivity openSettings(ActivityController<MainActivity> a_Home) {
		home = a_Home;
		shadowOf(home.get()).clickMenuItem(R.id.actionbar_preferences);
		settings = AppHost.open(home, SettingsActivity.class);
		return settings.get();
	}

	private SharedPreferences preferences() {
		// This is the same file and private mode (0) that StubTest uses to store the stub's IP and
		// Port.
		return RuntimeEnvironment.getApplication().getSharedPreferences("MediaMonkeyRemoteControl_Preferences", 0);
	}

	private String text(int a_Id) {
		return ((TextView) settings.get().findViewById(a_Id)).getText().toString();
	}

	/** Types a_Text into the field, its last character as a key press. */
	private void type(int a_Id, String a_Text) {
		EditText field = (EditText) settings.get().findViewById(a_Id);
		// All but the last character is set directly. The last one is dispatched as a key press so
		// the field's key handling runs. An empty string would fail at substring.
		field.setText(a_Text.substring(0, a_Text.length() - 1));
		// Moves the cursor to the end so the key press appends to the text rather than inserting
		// at the start.
		field.setSelection(field.length());
		int key = KeyEvent.KEYCODE_0 + (a_Text.charAt(a_Text.length() - 1) - '0');
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
	}

	@Test
	public void ipSavedOnEnterPortOnLeavingAndTheServiceConnectsToThem() {
		// StubTest has already written the stub's port. It is saved before the clear so it can be
		// typed back in.
		String port = preferences().getString("Port", "");
		preferences().edit().clear().commit();
		openSettings(Robolectric.buildActivity(MainActivity.class).setup());
		assertEquals("1.7.4", text(R.id.textView_App_Version_Value));
		type(R.id.editText_IP, "127.0.0.1");
		// Enter in the IP field saves the value at once.
		settings.get().findViewById(R.id.editText_IP).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals("127.0.0.1", preferences().getString("IP", ""));
		type(R.id.editText_Port, port);
		assertEquals(port, text(R.id.editText_Port));
		// Typing alone does not write the port; it is saved only when the screen is left, which is
		// checked after AppHost.back.
		assertNull(preferences().getString("Port", null));
		AppHost.back(settings, home);
		assertEquals(port, preferences().getString("Port", ""));

		shadowOf(home.get()).clickMenuItem(R.id.actionbar_connection);
		// A non-null cover marks the now-playing sync as done. After that, settings show the
		// player name and version the stub reported.
		waitFor(() -> SocketService.cover != null);
		openSettings(home);
		assertEquals("MediaMonkey", text(R.id.textView_Music_Player_Name));
		assertEquals("4.1.0", text(R.id.textView_Music_Player_Version_Name));
	}

	@Test
	public void catchCoverAndLogErrorCheckboxes() {
		openSettings(Robolectric.buildActivity(MainActivity.class).setup());
		settings.get().findViewById(R.id.preferences_CatchCoverCheckBox).performClick();
		// The defaults are the opposite of the expected values, so each assert passes only if the
		// click wrote the key: CatchCover becomes false and LogError becomes true.
		assertFalse(preferences().getBoolean("CatchCover", true));
		settings.get().findViewById(R.id.preferences_LogErrorCheckBox).performClick();
		assertTrue(preferences().getBoolean("LogError", false));
	}

	@Test
	public void lockedWhileConnectedAndTheReverseWhileNot() {
		openSettings(Robolectric.buildActivity(MainActivity.class).setup());
		// While disconnected, the connection settings are editable and sync is off. The reverse is
		// checked after connecting and reopening the screen.
		assertTrue(settings.get().findViewById(R.id.editText_IP).isEnabled());
		assertTrue(settings.get().findViewById(R.id.preferences_CatchCoverCheckBox).isEnabled());
		assertFalse(settings.get().findViewById(R.id.button_SyncLibrary).isEnabled());
		AppHost.back(settings, home);

		shadowOf(home.get()).clickMenuItem(R.id.actionbar_connection);
		waitFor(() -> SocketService.cover != null);
		openSettings(home);
		assertFalse(settings.get().findViewById(R.id.editText_IP).isEnabled());
		assertFalse(settings.get().findViewById(R.id.editText_Port).isEnabled());
		assertFalse(settings.get().findViewById(R.id.preferences_LogErrorCheckBox).isEnabled());
		assertTrue(settings.get().findViewById(R.id.button_SyncLibrary).isEnabled());
		assertTrue(settings.get().findViewById(R.id.button_SyncLibraryReset).isEnabled());
		assertFalse(((CheckBox) settings.get().findViewById(R.id.preferences_AppProCheckBox)).isChecked());
	}

	@Test
	public void syncLibraryShowsProgressThenTheDate() {
		openSettings(connectHome());
		// The progress bar appears right after the click and is hidden once the date text is
		// filled. The date is waited on because the sync reply arrives asynchronously.
		settings.get().findViewById(R.id.button_SyncLibrary).performClick();
		assertEquals(View.VISIBLE, settings.get().findViewById(R.id.progressBarSyncLibrary).getVisibility());
		waitFor(() -> text(R.id.textView_SyncLibrary_DateValue).length() > 0);
		assertEquals(View.GONE, settings.get().findViewById(R.id.progressBarSyncLibrary).getVisibility());
		assertTrue(stub.received.contains("SYNCHRONIZE_LIBRARY"));
		// One sync counts once, and the artist count of 3 comes from the stub's library file.
		assertEquals(1, preferences().getInt("SyncedCount", 0));
		assertEquals(3, SocketService.m_LibraryArtistCount);
	}

	@Test
	public void syncTappedBeforeTheServiceConnectionArrivesSendsNothing() {
		home = connectHome();
		// With the binding refused, the screen has no service connection. The sync click must then
		// neither show progress nor send SYNCHRONIZE_LIBRARY.
		shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
				new android.content.ComponentName(RuntimeEnvironment.getApplication(), SocketService.class)); // not arrived yet
		openSettings(home);
		settings.get().findViewById(R.id.button_SyncLibrary).performClick();
		waitFor(() -> true);
		assertEquals(View.GONE, settings.get().findViewById(R.id.progressBarSyncLibrary).getVisibility());
		assertFalse(stub.received.contains("SYNCHRONIZE_LIBRARY"));
	}

	@Test
	public void resetSyncIsRefusedAfterThreeSyncsInTheFreeVersion() {
		// Starts with two syncs counted and a saved date. The first reset clears the date and
		// raises the count to 3, so the reset on the next visit hits the free-version limit.
		preferences().edit().putInt("SyncedCount", 2).putString("SyncLibraryDate", "yesterday").commit();
		openSettings(connectHome());
		settings.get().findViewById(R.id.button_SyncLibraryReset).performClick();
		assertEquals("", text(R.id.textView_SyncLibrary_DateValue));
		assertEquals(3, preferences().getInt("SyncedCount", 0)); // the reset writes the library file too
		AppHost.back(settings, home);

		openSettings(home);
		settings.get().findViewById(R.id.button_SyncLibraryReset).performClick();
		assertEquals("Free version allows syncing the library only 3 times!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void syncsOfThisVisitCountForResetAndShowTheDate() {
		preferences().edit().putInt("SyncedCount", 2).commit();
		openSettings(connectHome());
		settings.get().findViewById(R.id.button_SyncLibrary).performClick();
		waitFor(() -> text(R.id.textView_SyncLibrary_DateValue).length() > 0);
		java.util.Calendar today = java.util.Calendar.getInstance(); // the device's clock
		// The time is read through Robolectric's ShadowSystem so it matches the clock the app saw.
		today.setTimeInMillis(org.robolectric.shadows.ShadowSystem.currentTimeMillis());
		// Calendar months are zero-based, hence the +1. The date is built unpadded, with a
		// trailing comma, and compared only with the start of the shown text.
		String date = today.get(java.util.Calendar.YEAR) + "-" + (today.get(java.util.Calendar.MONTH) + 1) + "-" + today.get(java.util.Calendar.DAY_OF_MONTH) + ",";
		assertEquals(date, text(R.id.textView_SyncLibrary_DateValue).substring(0, date.length()));
		// The count was 2 before this visit's sync, which counts too, so the reset is refused at
		// once and the date stays shown.
		settings.get().findViewById(R.id.button_SyncLibraryReset).performClick();
		assertEquals("Free version allows syncing the library only 3 times!", ShadowToast.getTextOfLatestToast());
		assertTrue(text(R.id.textView_SyncLibrary_DateValue).length() > 0);
	}

	@Test
	public void actionBarHoldsExitOnly() {
		openSettings(Robolectric.buildActivity(MainActivity.class).setup());
		// The bar is found in the view tree, so only the items it actually lays out are counted.
		android.view.Menu menu = actionBar(settings.get()).getMenu();
		assertEquals(1, menu.size());
		assertNotNull(menu.findItem(R.id.actionbar_exit));
		shadowOf(settings.get()).clickMenuItem(R.id.actionbar_exit);
		assertTrue(shadowOf(settings.get()).getNextStartedActivity().getBooleanExtra("finishApplication", false));
	}

	@Test
	public void historyPopup() {
		openSettings(Robolectric.buildActivity(MainActivity.class).setup());
		settings.get().findViewById(R.id.button_HistoryLogLibrary).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		// The popup's 1.7.2 section must show exactly Helper's history text for that version.
		assertEquals(Helper.getHistoryLog("1.7.2"), ((TextView) popup.getContentView().findViewById(R.id.textViewContent_1_7_2)).getText().toString());
	}
}
