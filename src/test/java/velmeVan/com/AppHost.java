package velmeVan.com;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part of Android that Robolectric leaves to the test: it creates SocketService and
 * hands its binder to every bindService call, as the system does for the app's own service.
 */
public class AppHost {
	static SocketService startService() {
		Application app = RuntimeEnvironment.getApplication();
		SocketService service = Robolectric.buildService(SocketService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SocketService.class),
				service.onBind(new Intent(app, SocketService.class)));
		return service;
	}
}
