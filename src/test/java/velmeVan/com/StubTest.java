package velmeVan.com;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ActionMenuView;

import java.io.File;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import playerstub.PlayerStub;

/**
 * Runs the app against the player stand-in from stubs/, reached through the app's own settings
 * (IP and Port in MediaMonkeyRemoteControl_Preferences) set to this machine.
 */
public abstract class StubTest {
	/**
	 * Created anew for every test. Subclasses inspect its received commands and state fields.
	 */
	protected PlayerStub stub;
	/**
	 * The running SocketService. Its mMessenger takes the same messages a bound client sends.
	 */
	protected SocketService service;

	/**
	 * Passed to the PlayerStub constructor. It returns true here, and subclasses may override it.
	 */
	protected boolean mediaMonkey() {
		return true;
	}

	@Before
	public void startStub() throws Exception {
		// A device starts every run with a new process; Robolectric keeps the app's statics.
		SocketService.socketConnected = false;
		Helper.LOG = false;
		SocketService.m_Player = 0;
		SocketService.cover = null;
		SocketService.m_CurrentTitle = "";
		SocketService.m_ShuffleState = SocketService.m_ContinousPlaybackState = false;
		SocketService.m_LibraryArtistCount = SocketService.m_LibraryAlbumCount = 0;
		SocketService.m_LibraryGenreCount = SocketService.m_LibraryPlaylistCount = 0;
		SocketService.m_LibraryAllArtists = SocketService.m_LibraryAllAlbums = "";
		SocketService.m_LibraryAllGenres = SocketService.m_LibraryAllPlaylists = "";
		SocketService.m_LibraryArtistsModified = SocketService.m_LibraryAlbumsModified = true;
		SocketService.m_LibraryGenresModified = SocketService.m_LibraryPlaylistsModified = true;
		SocketService.m_CoverMap.clear();
		// The library file path is relative to the working directory the tests run in.
		stub = new PlayerStub(mediaMonkey(), new File("stubs/playerstub/library.txt"));
		// start returns the port the stub uses, which is stored as Port before the service is
		// started.
		int port = stub.start(0);
		RuntimeEnvironment.getApplication().getSharedPreferences("MediaMonkeyRemoteControl_Preferences", Context.MODE_PRIVATE)
				.edit().putString("IP", "127.0.0.1").putString("Port", String.valueOf(port)).commit();
		service = AppHost.startService();
	}

	@After
	public void stopStub() throws Exception {
		// Both ends are closed before the wait, since waitForTasks(true) also waits for the
		// connection's own threads.
		service.closeSocket(false);
		stub.stop();
		// The app's background work (the service's reader and playback threads, the screens'
		// tasks) ends before the next test starts.
		waitForTasks(true);
		// These are reset only after every thread has ended, so no late update from the old
		// connection can overwrite the values the next test starts with.
		SocketService.m_PlaylistModified = true;
		SocketService.m_PlaybackState = false;
	}

	/** Waits until no other thread runs the app's code, but for the connection's own threads unless a_All. */
	protected static void waitForTasks(boolean a_All) {
		// A thread counts as the app's if any frame of its stack is in a velmeVan.com class; the
		// calling thread is skipped. Without a_All, threads with a frame in a SocketService class
		// whose name continues with $C are also ignored. Polling goes through waitFor, so its
		// 10-second limit applies.
		waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t != Thread.currentThread()
				&& Arrays.stream(t.getStackTrace()).anyMatch(f -> f.getClassName().startsWith("velmeVan.com."))
				&& (a_All || Arrays.stream(t.getStackTrace()).noneMatch(f -> f.getClassName().startsWith(SocketService.class.getName() + "$C")))));
	}

	/** Starts the app and connects from the home screen's action bar; waits for the now-playing state. */
	protected ActivityController<MainActivity> connectHome() {
		ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
		shadowOf(home.get()).clickMenuItem(R.id.actionbar_connection);
		// A non-null cover is the sign that the first now-playing sync has finished.
		waitFor(() -> SocketService.cover != null);
		return home;
	}

	/** Connects the service as a client does with message 102, whatever screen is in front. */
	protected void connectService(boolean a_Connect) throws Exception {
		// arg1 is 1 to connect and 0 to disconnect. The wait ends once
		// SocketService.socketConnected matches.
		service.mMessenger.send(Message.obtain(null, SocketService.MSG_CONNECT, a_Connect ? 1 : 0, 0));
		waitFor(() -> SocketService.socketConnected == a_Connect);
	}

	/** Long-presses the row and picks a_Title from the context menu that opens. */
	protected static void longPress(View a_Row, String a_Title) {
		a_Row.performLongClick();
		// The menu is taken to be the latest dialog, cast to AlertDialog. Its list is searched by
		// each item's toString, the first match is clicked, and no match fails the test.
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
			if (menu.getListView().getAdapter().getItem(i).toString().equals(a_Title)) {
				shadowOf(menu).clickOnItem(i);
				return;
			}
		}
		fail("no " + a_Title + " in the context menu");
	}

	/** The action bar's items of the screen, as the bar lays them out. */
	protected static ActionMenuView actionBar(Activity a_Screen) {
		return actionBar(a_Screen.getWindow().getDecorView());
	}

	private static ActionMenuView actionBar(View a_View) {
		// Depth-first search of the view tree that returns the first ActionMenuView found, or null
		// if there is none. A view that is not a ViewGroup has no children to search.
		if (a_View instanceof ActionMenuView)
			return (ActionMenuView) a_View;
		for (int i = 0; a_View instanceof ViewGroup && i < ((ViewGroup) a_View).getChildCount(); i++) {
			ActionMenuView bar = actionBar(((ViewGroup) a_View).getChildAt(i));
			if (bar != null)
				return bar;
		}
		return null;
	}

	/** Runs the main looper until the condition holds, as the app's main thread would. */
	protected static void waitFor(BooleanSupplier a_Condition) {
		// The deadline is 10 seconds of wall-clock time.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			// Idling the main looper runs the messages background threads have posted to it, so
			// their effects reach the views before the condition is checked.
			shadowOf(Looper.getMainLooper()).idle();
			if (a_Condition.getAsBoolean())
				return;
			try {
				// The short sleep lets the service's and the stub's threads make progress between
				// checks.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		// A last check after the deadline, so a condition that became true during the final sleep
		// still passes; otherwise the test fails with the message "timed out".
		assertTrue("timed out", a_Condition.getAsBoolean());
	}
}
