/*
 * Base for the equalizer tests. openEqualizer connects, taps the home screen's equalizer button
 * and moves to EqualizerActivity through AppHost. Both controllers are kept in fields for tests
 * that pause, recreate or go back. BARS holds the preamp at index 0, so bar(i) uses that same
 * index.
 */
package velmeVan.com;

import static org.junit.Assert.*;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.SeekBar;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Opens the equalizer screen as the app does and moves its bars. */
public abstract class EqualizerScreen extends StubTest {
	protected ActivityController<MainActivity> home;
	protected ActivityController<EqualizerActivity> equalizer;
	static final int[] BARS = {R.id.seekBarPreamp, R.id.seekBar1, R.id.seekBar2, R.id.seekBar3, R.id.seekBar4, R.id.seekBar5,
			R.id.seekBar6, R.id.seekBar7, R.id.seekBar8, R.id.seekBar9, R.id.seekBar10};

	protected EqualizerActivity openEqualizer() {
		home = connectHome();
		home.get().findViewById(R.id.ImageButtonEqualizer).performClick();
		equalizer = AppHost.open(home, EqualizerActivity.class);
		// The screen counts as ready once presets were requested. With a MediaMonkey stub whose
		// window is ready, the window-opened toast must also have appeared; a Winamp stub, or a
		// window that is not ready, skips that check.
		waitFor(() -> stub.received.contains("EQUALIZER_GET_PRESETS")
				&& (!mediaMonkey() || !stub.equalizerWindowReady || ShadowToast.showedToast("Equalizer Window Opened.")));
		return equalizer.get();
	}

	protected SeekBar bar(int a_Index) {
		return (SeekBar) equalizer.get().findViewById(BARS[a_Index]);
	}

	/** Drags a bar to where the user lets go, as a finger does. */
	protected void drag(SeekBar a_Bar, float a_Fraction) {
		// Maps the fraction onto the track between the paddings: 0 is the left end and 1 is the
		// right end.
		float x = a_Bar.getPaddingLeft() + a_Fraction * (a_Bar.getWidth() - a_Bar.getPaddingLeft() - a_Bar.getPaddingRight());
		a_Bar.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, 5, 0));
		// A down and an up at the same x put the thumb there and finish the gesture, as a short
		// touch does.
		a_Bar.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, 5, 0));
	}
}
