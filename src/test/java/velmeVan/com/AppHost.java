/*
 * Keeps Robolectric's controllers in the order Android uses. The leaving activity is paused before
 * the next one is set up, and it is stopped only after that one is resumed. Tests call
 * startService before they build any activity, so that every bindService call gets the registered
 * binder.
 */
package velmeVan.com;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The host's part of Android that Robolectric leaves to the test: it creates SocketService and
 * hands its binder to every bindService call, and moves activities through their lifecycle when
 * one starts another or goes back, as the system's activity stack does.
 */
public class AppHost {
	/**
	 * Creates the service through Robolectric, so onCreate runs, and registers the binder from a
	 * single onBind call. Every later bind therefore shares this one instance, which is returned
	 * for tests that drive it directly.
	 */
	static SocketService startService() {
		Application app = RuntimeEnvironment.getApplication();
		SocketService service = Robolectric.buildService(SocketService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SocketService.class),
				service.onBind(new Intent(app, SocketService.class)));
		return service;
	}

	/** Shows the activity that a_From has just started, pausing and stopping a_From. */
	static <T extends Activity> ActivityController<T> open(ActivityController<?> a_From, Class<T> a_Class) {
		Intent next = shadowOf(a_From.get()).getNextStartedActivity();
		// Fails when the previous step started a different screen, and names the class that was
		// actually started.
		if (!next.getComponent().getClassName().equals(a_Class.getName()))
			throw new AssertionError("started " + next.getComponent().getClassName());
		a_From.pause();
		ActivityController<T> shown = Robolectric.buildActivity(a_Class, next).setup();
		a_From.stop();
		return shown;
	}

	/** Closes a_Top and returns to a_Below. */
	static void back(ActivityController<?> a_Top, ActivityController<?> a_Below) {
		a_Top.pause();
		// restart() runs onRestart and onStart before resume, as for an activity coming back from
		// the stopped state.
		a_Below.restart().resume();
		a_Top.stop().destroy();
		// Runs the work the lifecycle calls posted to the main looper, so the screen returned to
		// has handled it before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
