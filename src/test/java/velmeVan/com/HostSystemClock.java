/*
 * Shadow for SystemClock whose sleep depends on the thread. On the main looper it advances
 * Robolectric's paused clock; on any other thread it blocks with Thread.sleep.
 */
package velmeVan.com;

import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Host part: on a device SystemClock.sleep blocks the calling thread. Robolectric's clock only
 * moves its simulated time, so the service's playback thread would spin; off the main thread
 * this sleeps for real.
 */
@Implements(SystemClock.class)
public class HostSystemClock extends ShadowPausedSystemClock {
	@Implementation
	protected static void sleep(long a_Millis) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			// The main thread must keep to simulated time, because a real sleep there would stall
			// the looper the test drives.
			ShadowPausedSystemClock.sleep(a_Millis);
			return;
		}
		try {
			Thread.sleep(a_Millis);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so the sleeping thread can still see that it was
			// interrupted.
			Thread.currentThread().interrupt();
		}
	}
}
