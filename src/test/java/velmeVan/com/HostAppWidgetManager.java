/*
 * Shadow for AppWidgetManager that turns an update by provider into an update by id over every
 * widget of that provider, so the views can be read per widget.
 */
package velmeVan.com;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Host part: the home screen's widget service gives a provider's views to every widget of that
 * provider. Robolectric's AppWidgetManager does so only by widget id.
 */
@Implements(AppWidgetManager.class)
public class HostAppWidgetManager extends ShadowAppWidgetManager {
	@Implementation
	protected void updateAppWidget(ComponentName a_Provider, RemoteViews a_Views) {
		// Delegates to the id-based overload, so the views are stored as for an update by id.
		updateAppWidget(getAppWidgetIds(a_Provider), a_Views);
	}
}
