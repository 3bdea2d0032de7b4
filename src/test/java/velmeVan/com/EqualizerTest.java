/*
 * Runs the equalizer screen against the MediaMonkey stub. The stub's values run from -20 to 20 and
 * the bars run from 0 to 100, at 50 plus 2.5 per unit: 10 shows as 75, -20 as 0, 20 as 100 and 6
 * as 65. Tests set the stub's equalizer fields before openEqualizer, so the first replies carry
 * them. They then wait on the commands received and on the bars.
 */
package velmeVan.com;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EqualizerTest extends EqualizerScreen {
	@Test
	public void opensTheWindowAndFollowsThePlayersStateAndValues() throws Exception {
		stub.equalizerActive = true;
		stub.equalizer = new int[] {10, -20, 0, 20, 0, 0, 0, 0, 0, 0, 6};
		openEqualizer();
		// Opening the screen asks the player to open its equalizer window with :1.
		assertTrue(stub.received.contains("EQUALIZER_WINDOW_OPEN:1"));
		assertTrue(stub.equalizerWindowOpen);
		waitFor(() -> ((CheckBox) equalizer.get().findViewById(R.id.equalizer_EnableCheckBox)).isChecked());
		waitFor(() -> bar(0).getProgress() == 75 && bar(1).getProgress() == 0 && bar(3).getProgress() == 100 && bar(10).getProgress() == 65);

		// handle feeds a command into the stub as if it were given at the PC, so the screen must
		// follow a change it did not make.
		stub.handle("EQUALIZER_LOAD_PRESET:Rock"); // the user at the PC
		waitFor(() -> "Rock".equals(((TextView) equalizer.get().findViewById(R.id.textViewCurrentPreset)).getText().toString()));
		waitFor(() -> bar(1).getProgress() == 70);

		// Pausing the screen must close the window again with :0.
		equalizer.pause();
		waitFor(() -> stub.received.contains("EQUALIZER_WINDOW_OPEN:0") && !stub.equalizerWindowOpen);
	}

	@Test
	public void checkboxBarsAndReset() {
		openEqualizer();
		equalizer.get().findViewById(R.id.equalizer_EnableCheckBox).performClick();
		// The checkbox tap turns the stub's equalizer on, and the toast confirms it on the phone.
		waitFor(() -> stub.equalizerActive);
		assertEquals("Equalizer enabled.", ShadowToast.getTextOfLatestToast());

		// Dragging to the right end means the top value, 20, for bar 2.
		drag(bar(2), 1f);
		waitFor(() -> stub.equalizer[2] == 20);
		drag(bar(0), 0f); // sends every bar; a reply still on its way may have moved bar 2 back meanwhile
		waitFor(() -> stub.equalizer[0] == -20);

		equalizer.get().findViewById(R.id.button_ResetPreset).performClick();
		// Reset zeroes every value at the stub and puts bar 2 back to the middle, progress 50.
		waitFor(() -> Arrays.stream(stub.equalizer).allMatch(v -> v == 0) && bar(2).getProgress() == 50);
		assertTrue(stub.received.contains("EQUALIZER_SET_VALUES:0:0:0:0:0:0:0:0:0:0:0"));
	}

	private String label(int a_Id) {
		return ((TextView) equalizer.get().findViewById(a_Id)).getText().toString();
	}

	@Test
	public void labelsShowAndUnmovedBarsSendBackTheirOwnValues() {
		// The values 5, -5, 11 and -11 lie inside the range, so the array checked at the end shows
		// that every unmoved bar was sent back unchanged.
		stub.equalizer = new int[] {0, 5, -5, 11, -11, 0, 0, 0, 0, 0, 0};
		openEqualizer();
		assertEquals("-20", label(R.id.textViewValues1));
		assertEquals("20", label(R.id.textViewValues5));
		assertEquals("70", label(R.id.textView1));
		assertEquals("16K", label(R.id.textView10));
		// Progress above 50 on bar 1 means the stub's 5 has arrived before the drag sends all the
		// bars.
		waitFor(() -> bar(1).getProgress() > 50);
		drag(bar(10), 1f);
		waitFor(() -> stub.equalizer[10] == 20);
		assertArrayEquals(new int[] {0, 5, -5, 11, -11, 0, 0, 0, 0, 0, 20}, stub.equalizer);
	}

	@Test
	public void loadAndSavePresetsStayDisabledInTheFreeVersion() {
		openEqualizer();
		assertFalse(equalizer.get().findViewById(R.id.button_LoadPreset).isEnabled());
		assertFalse(equalizer.get().findViewById(R.id.button_SavePreset).isEnabled());
		assertTrue(equalizer.get().findViewById(R.id.button_ResetPreset).isEnabled());
	}

	@Test
	public void presetsArriveOnceEachAndTheirDialogsComeBackAfterTurningThePhone() {
		openEqualizer();
		// A preset added at the stub after the screen opened checks that the next request lists it
		// and does not repeat the earlier presets.
		stub.presets.put("Jazz", new int[11]); // saved at the PC meanwhile
		equalizer.pause().resume(); // binds again and asks for the presets again
		java.util.ArrayList<String> presets = org.robolectric.util.ReflectionHelpers.getField(equalizer.get(), "m_PresetItems");
		waitFor(() -> presets.contains("Jazz"));
		assertEquals(Arrays.asList("Flat", "Rock", "Jazz"), presets);

		LoadEqualizerPresetDialogFragment load = new LoadEqualizerPresetDialogFragment(); // as Load Preset does in the pro version
		load.setPresetList(presets);
		load.show(equalizer.get().getSupportFragmentManager(), "Load Equalizer Preset");
		new SaveEqualizerPresetDialogFragment().show(equalizer.get().getSupportFragmentManager(), "Save Equalizer Preset");
		// An always-true wait gives queued work one pass, so both dialogs are added before the
		// recreate.
		waitFor(() -> true);
		equalizer.recreate();
		// Both dialog fragments must survive the recreate, and the load dialog keeps its three
		// presets.
		assertNotNull(equalizer.get().getSupportFragmentManager().findFragmentByTag("Save Equalizer Preset"));
		android.app.AlertDialog dialog = (android.app.AlertDialog) ((LoadEqualizerPresetDialogFragment) equalizer.get()
				.getSupportFragmentManager().findFragmentByTag("Load Equalizer Preset")).getDialog();
		assertEquals(3, dialog.getListView().getAdapter().getCount());
		// Item 2 is Jazz, so a load command for it must reach the stub.
		shadowOf(dialog).clickOnItem(2);
		waitFor(() -> stub.received.contains("EQUALIZER_LOAD_PRESET:Jazz"));
	}

	@Test
	public void windowNotReadyIsAskedThreeTimesMoreThenAlerts() {
		stub.equalizerWindowReady = false;
		openEqualizer();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Equalizer Alert", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// Four opens: the first one plus three retries before the alert.
		assertEquals(4, stub.received.stream().filter(c -> c.equals("EQUALIZER_WINDOW_OPEN:1")).count());
		drag(bar(2), 1f); // the window is not open: nothing is sent
		waitFor(() -> true);
		assertFalse(stub.received.stream().anyMatch(c -> c.startsWith("EQUALIZER_SET_VALUES")));
	}

	@Test
	public void actionBar() {
		openEqualizer();
		shadowOf(equalizer.get()).clickMenuItem(R.id.actionbar_remotecontrol);
		// Each action bar item starts its own screen; the playlist item also makes the app request
		// the playlist.
		assertEquals(VelmeVanActivity.class.getName(), shadowOf(equalizer.get()).getNextStartedActivity().getComponent().getClassName());
		shadowOf(equalizer.get()).clickMenuItem(R.id.actionbar_playlist);
		assertEquals(PlaylistActivity.class.getName(), shadowOf(equalizer.get()).getNextStartedActivity().getComponent().getClassName());
		waitFor(() -> stub.received.contains("GET_PLAYLIST"));
		shadowOf(equalizer.get()).clickMenuItem(R.id.actionbar_library);
		assertEquals(LibraryActivity.class.getName(), shadowOf(equalizer.get()).getNextStartedActivity().getComponent().getClassName());
		shadowOf(equalizer.get()).clickMenuItem(R.id.actionbar_exit);
		// Exit starts an activity carrying finishApplication set to true.
		assertTrue(shadowOf(equalizer.get()).getNextStartedActivity().getBooleanExtra("finishApplication", false));
		shadowOf(equalizer.get()).clickMenuItem(android.R.id.home); // back to the home screen
		// Home finishes this screen instead of starting another one.
		assertTrue(equalizer.get().isFinishing());
	}
}
