/*
 * Returning false from mediaMonkey selects the Winamp path of the shared setup. Here the right end
 * of a bar sends 0 and the left end sends 63: bar 2 at the right end sends
 * EQUALIZER_SET_VALUE:1:0, and the preamp at the left end sends 10:63. Reset sends 32, the middle
 * of 0..63, to every band.
 */
package velmeVan.com;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The equalizer against a Winamp stand-in: one value per bar, 0..63 inverted, the preamp at 10. */
@RunWith(RobolectricTestRunner.class)
public class EqualizerWinampTest extends EqualizerScreen {
	@Override
	protected boolean mediaMonkey() {
		return false;
	}

	@Test
	public void barsSendOneInvertedValueEachAndResetSendsTheMiddle() {
		openEqualizer();
		assertFalse(equalizer.get().findViewById(R.id.button_LoadPreset).isEnabled());
		// This player gets no window commands, and presets cannot be loaded.
		assertFalse(stub.received.stream().anyMatch(c -> c.startsWith("EQUALIZER_WINDOW_OPEN")));
		drag(bar(2), 1f);
		// Bar index 2 is band 1 in the command, because the preamp holds index 0 on screen but 10
		// in the command.
		waitFor(() -> stub.received.contains("EQUALIZER_SET_VALUE:1:0") && stub.equalizer[2] == 0);
		drag(bar(0), 0f);
		waitFor(() -> stub.received.contains("EQUALIZER_SET_VALUE:10:63") && stub.equalizer[0] == 63);
		equalizer.get().findViewById(R.id.button_ResetPreset).performClick();
		waitFor(() -> Arrays.stream(stub.equalizer).allMatch(v -> v == 32));
	}

	@Test
	public void barsReadBackWhereTheUserLeftThem() {
		openEqualizer();
		waitFor(() -> bar(1).getProgress() == 50); // the PC's values are shown before the user drags
		// The count taken before the drags isolates the two requests they cause, one for each
		// drag.
		long asked = stub.received.stream().filter(c -> c.equals("EQUALIZER_GET_ACTIVE")).count();
		drag(bar(10), 1f);
		drag(bar(1), 0f);
		// each change is answered, and the screen asks for the state again before it is left
		waitFor(() -> stub.equalizer[10] == 0 && stub.equalizer[1] == 63
				&& stub.received.stream().filter(c -> c.equals("EQUALIZER_GET_ACTIVE")).count() == asked + 2);
		// Leaving and reopening the screen shows that the values come back from the player and not
		// from the old activity.
		AppHost.back(equalizer, home);
		home.get().findViewById(R.id.ImageButtonEqualizer).performClick();
		equalizer = AppHost.open(home, EqualizerActivity.class);
		waitFor(() -> bar(10).getProgress() == 100 && bar(1).getProgress() == 0);
	}
}
