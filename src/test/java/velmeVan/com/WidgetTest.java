/*
 * Checks the home-screen widgets, small and large, rendered through Robolectric's AppWidgetManager
 * shadow from R.layout.widget, and the broadcast receiver for their three actions. While
 * connected, the widgets must show the song, artist, play state and cover held in SocketService's
 * statics. After the socket is closed they must show the saved song and a cached cover. In this
 * build no button or cover has a click listener. Each broadcast action must reach PlayerStub as
 * its matching command.
 */
package velmeVan.com;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest extends StubTest {
	private View widget(Class<? extends MyWidgetProvider> a_Provider) {
		ShadowAppWidgetManager manager = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
		// Creates a new widget for the provider and returns the view Robolectric renders, so each
		// call reflects the app's state at that moment.
		return manager.getViewFor(manager.createWidget(a_Provider, R.layout.widget));
	}

	private static String text(View a_Widget, int a_Id) {
		return ((TextView) a_Widget.findViewById(a_Id)).getText().toString();
	}

	private static int image(View a_Widget, int a_Id) {
		return shadowOf(((ImageView) a_Widget.findViewById(a_Id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void showsTheServicesStateWhileConnectedWithoutClickIntents() throws Exception {
		connectHome();
		stub.handle("PLAY");
		// PLAY is handled by the stub directly. Waiting on getPlayingState ensures the app has
		// learned of it before the widget is built.
		waitFor(() -> SocketService.getPlayingState());
		View widget = widget(MyWidgetProvider.class);
		assertEquals("Polar Morning", text(widget, R.id.widgetTextViewCurrentSong));
		assertEquals("Aurora Lane", text(widget, R.id.widgetTextViewCurrentArtist));
		assertEquals(R.drawable.ic_media_pause, image(widget, R.id.widgetButtonPlayPause));
		// assertSame requires the widget to show the very bitmap object SocketService holds.
		assertSame(SocketService.cover, ((BitmapDrawable) ((ImageView) widget.findViewById(R.id.widgetViewCover)).getDrawable()).getBitmap());
		// free version: the buttons and the cover start nothing
		assertFalse(widget.findViewById(R.id.widgetButtonPlayPause).hasOnClickListeners());
		assertFalse(widget.findViewById(R.id.widgetButtonPlayNext).hasOnClickListeners());
		assertFalse(widget.findViewById(R.id.widgetViewCover).hasOnClickListeners());
	}

	@Test
	public void largeWidgetShowsTheSongToo() throws Exception {
		connectHome();
		View widget = widget(MyWidgetProviderLarge.class);
		assertEquals("Polar Morning", text(widget, R.id.widgetTextViewCurrentSong));
		assertEquals("Aurora Lane", text(widget, R.id.widgetTextViewCurrentArtist));
		assertSame(SocketService.cover, ((BitmapDrawable) ((ImageView) widget.findViewById(R.id.widgetViewCover)).getDrawable()).getBitmap());
		assertFalse(widget.findViewById(R.id.widgetButtonPlayPause).hasOnClickListeners());
	}

	@Test
	public void showsTheSavedSongAndCachedCoverWhenNotConnected() throws Exception {
		connectHome();
		// With the socket closed and all threads ended, the widget is built without a live
		// connection. The play icon therefore shows nothing is playing.
		service.closeSocket(false);
		waitForTasks(true);
		View widget = widget(MyWidgetProvider.class);
		assertEquals("Polar Morning", text(widget, R.id.widgetTextViewCurrentSong));
		assertEquals("Aurora Lane", text(widget, R.id.widgetTextViewCurrentArtist));
		assertEquals(R.drawable.ic_media_play, image(widget, R.id.widgetButtonPlayPause));
		assertTrue(((ImageView) widget.findViewById(R.id.widgetViewCover)).getDrawable() instanceof BitmapDrawable);
	}

	@Test
	public void receiverMapsTheThreeActionsToTheServer() throws Exception {
		connectHome();
		// Each action is sent as a plain broadcast. The stub's active index moves to 1 on next and
		// back to 0 on previous.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("music_remote_control.intent.action.PLAY_NEXT"));
		waitFor(() -> stub.received.contains("NEXT_TRACK") && stub.active == 1);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("music_remote_control.intent.action.PLAY_PREV"));
		waitFor(() -> stub.received.contains("PREVIOUS_TRACK") && stub.active == 0);
		// The same action toggles: the first broadcast starts playback and the second must send
		// PAUSE.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("music_remote_control.intent.action.CHANGE_PLAYING_STATE"));
		waitFor(() -> stub.playing && SocketService.getPlayingState());
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("music_remote_control.intent.action.CHANGE_PLAYING_STATE"));
		waitFor(() -> !stub.playing && stub.received.contains("PAUSE"));
		assertEquals(1, stub.received.stream().filter(c -> c.equals("NEXT_TRACK")).count()); // one receiver only
	}
}
