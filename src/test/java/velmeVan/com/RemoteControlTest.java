/*
 * Drives the remote-control screen in Robolectric against the PlayerStub that StubTest starts, and
 * checks both directions. Taps, swipes, key presses and popup choices must reach the stub as
 * commands. Changes made inside the stub must show up in the screen's views. Most tests begin with
 * openRemote, which connects from the home screen and waits for the screen's own sync, then act
 * and poll with waitFor, because replies arrive on the service's background threads and reach the
 * views only once the main looper is idled. Results are read from the stub's recorded commands,
 * SocketService's static fields, and the views' texts and drawable resource ids.
 */
package velmeVan.com;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RemoteControlTest extends StubTest {
	/**
	 * The home screen the connection is made from. It is kept so the volume test can open further
	 * screens from it.
	 */
	private ActivityController<MainActivity> home;
	/**
	 * The remote-control screen under test. text, image and controlsEnabled all look up views in
	 * it, so a test must set it before calling them.
	 */
	private ActivityController<VelmeVanActivity> remote;

	private VelmeVanActivity openRemote() {
		home = connectHome();
		// connectHome already leaves a non-null cover, so the wait compares object identity with
		// the cover seen before the click. Only a newer sync replaces the object, which ensures no
		// assertion reads the views before that answer has arrived.
		Object firstCover = SocketService.cover;
		home.get().findViewById(R.id.ImageButtonConnection).performClick();
		remote = AppHost.open(home, VelmeVanActivity.class);
		waitFor(() -> SocketService.cover != firstCover); // the screen's own sync has arrived
		return remote.get();
	}

	private String text(int a_Id) {
		return ((TextView) remote.get().findViewById(a_Id)).getText().toString();
	}

	/**
	 * Returns the resource id that Robolectric's shadow records for the view's drawable. This lets
	 * tests compare against R.drawable constants instead of bitmaps.
	 */
	private int image(int a_Id) {
		return shadowOf(((ImageView) remote.get().findViewById(a_Id)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Sends one touch event at the given x, with y fixed at 10 and no meta state. A swipe or drag
	 * is a DOWN followed by an UP built with this, and both use the current uptime, so a gesture
	 * has no duration.
	 */
	private void touch(View a_View, int a_Action, float a_X) {
		a_View.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), a_Action, a_X, 10, 0));
	}

	/** Opens a screen the way the app does: a button or an action bar item of a_From. */
	private Activity open(Activity a_From, int a_Id, Class<? extends Activity> a_Screen) {
		// A view with the id is clicked; otherwise the id is treated as an action bar item. Either
		// way the screen records the intent it started, and the new screen is built from that
		// intent with create only, so it is never started or resumed.
		if (a_From.findViewById(a_Id) != null)
			a_From.findViewById(a_Id).performClick();
		else
			shadowOf(a_From).clickMenuItem(a_Id);
		return org.robolectric.Robolectric.buildActivity(a_Screen, shadowOf(a_From).getNextStartedActivity()).create().get();
	}

	private String lastVolume() {
		// Keeps the last of the matching entries in arrival order, giving the most recent
		// SET_VOLUME command. It is empty when none was sent.
		return stub.received.stream().filter(c -> c.startsWith("SET_VOLUME")).reduce((a, b) -> b).orElse("");
	}

	@Test
	public void nowPlayingIsShownAndFollowsTheServer() throws Exception {
		openRemote();
		assertEquals("Polar Morning", text(R.id.textViewCurrentTrack));
		assertEquals("Aurora Lane", text(R.id.textViewCurrentArtist));
		assertEquals("Northern Lights", text(R.id.textViewCurrentAlbum));
		assertEquals("2009", text(R.id.textViewCurrentYear));
		assertEquals("1/12", text(R.id.textViewTrackNumber));
		assertEquals("4:05", text(R.id.textViewLength));
		assertEquals(R.drawable.rating40of50, image(R.id.imageButtonRating));
		assertEquals(R.drawable.ic_media_play, image(R.id.imageButtonPlayPause));
		ImageView cover = (ImageView) remote.get().findViewById(R.id.imageViewCover);
		assertTrue(((BitmapDrawable) cover.getDrawable()).getBitmap().getHeight() > 250); // cover with reflection

		stub.handle("NEXT_TRACK"); // the user at the PC
		// The track change happens inside the stub, not through the app, so the screen can learn
		// of it only from what the server pushes. The number and length are polled separately, so
		// they need not land in the same update as the title.
		waitFor(() -> text(R.id.textViewCurrentTrack).equals("Ice Harbour"));
		waitFor(() -> text(R.id.textViewTrackNumber).equals("2/12") && text(R.id.textViewLength).equals("3:18"));
		// For a fresh track the position text is exactly "0:0/", with nothing after the slash.
		assertEquals("0:0/", text(R.id.textViewCurrentPosition));
	}

	@Test
	public void playPauseButtonAndPositionAdvancing() {
		openRemote();
		remote.get().findViewById(R.id.imageButtonPlayPause).performClick();
		// The stub's playing flag and the pause icon are awaited together. The test passes only
		// once the command has reached the stub and the screen shows the new state.
		waitFor(() -> stub.playing && image(R.id.imageButtonPlayPause) == R.drawable.ic_media_pause);
		// The regex accepts seconds 1 to 9 only, so an unchanged "0:0/" fails and the position
		// must have moved on its own while playing.
		waitFor(() -> text(R.id.textViewCurrentPosition).matches("0:0[1-9]/"));
		assertTrue(((SeekBar) remote.get().findViewById(R.id.seekBarProcess)).getProgress() > 0);
		// The second click pauses, and the play icon must come back.
		remote.get().findViewById(R.id.imageButtonPlayPause).performClick();
		waitFor(() -> !stub.playing && image(R.id.imageButtonPlayPause) == R.drawable.ic_media_play);
	}

	@Test
	public void previousAndNextButtonsAndSwipeOverTheCover() {
		openRemote();
		remote.get().findViewById(R.id.imageButtonNext).performClick();
		waitFor(() -> text(R.id.textViewCurrentTrack).equals("Ice Harbour"));
		remote.get().findViewById(R.id.imageButtonPrevious).performClick();
		waitFor(() -> text(R.id.textViewCurrentTrack).equals("Polar Morning"));

		// Swipe direction is judged by x alone. Moving from 300 to 100 is a leftward drag of 200
		// and plays the next track. Moving from 100 to 300 plays the previous one. Moving from 100
		// to 150 covers only 50 and must send nothing.
		View cover = remote.get().findViewById(R.id.imageViewCover);
		touch(cover, MotionEvent.ACTION_DOWN, 300);
		touch(cover, MotionEvent.ACTION_UP, 100); // left: next
		waitFor(() -> stub.active == 1 && text(R.id.textViewCurrentTrack).equals("Ice Harbour"));
		touch(cover, MotionEvent.ACTION_DOWN, 100);
		touch(cover, MotionEvent.ACTION_UP, 300); // right: previous
		waitFor(() -> stub.active == 0 && text(R.id.textViewCurrentTrack).equals("Polar Morning"));
		touch(cover, MotionEvent.ACTION_DOWN, 100);
		touch(cover, MotionEvent.ACTION_UP, 150); // too short for a swipe
		// A condition that is already true makes waitFor idle the main looper once and return,
		// flushing whatever the short gesture posted.
		waitFor(() -> true);
		// Only the Next button and the leftward swipe sent NEXT_TRACK, so a count of 2 shows the
		// 50-pixel move was not taken as a swipe.
		assertEquals(2, stub.received.stream().filter(c -> c.equals("NEXT_TRACK")).count());
	}

	@Test
	public void seekBarAndVolumeBarSendWhatTheUserSets() {
		openRemote();
		SeekBar progress = (SeekBar) remote.get().findViewById(R.id.seekBarProcess);
		// A tap in the middle of the bar sets its progress from where the touch lands. expected is
		// progress / 100 * 60000, computed in float and truncated; for example, a progress of 150
		// gives 90000.
		touch(progress, MotionEvent.ACTION_DOWN, progress.getWidth() / 2);
		touch(progress, MotionEvent.ACTION_UP, progress.getWidth() / 2);
		int expected = (int) ((float) progress.getProgress() / 100 * 60000);
		waitFor(() -> stub.position() == expected);
		// Above 60000 means the progress read back exceeded 100, so the bar's range reaches past
		// 100.
		assertTrue(expected > 60000);

		SeekBar volume = (SeekBar) remote.get().findViewById(R.id.seekBarVolume);
		touch(volume, MotionEvent.ACTION_DOWN, volume.getWidth() / 4);
		touch(volume, MotionEvent.ACTION_UP, volume.getWidth() / 4);
		// The stub's volume must equal the volume bar's progress exactly, with no scaling.
		waitFor(() -> stub.volume == volume.getProgress());
		assertTrue(stub.volume < 100);
	}

	@Test
	public void volumeKeysChangeTheVolumeByFiveOnEveryScreen() {
		openRemote();
		// Each screen is opened the way the app does, from a button or an action bar item, so
		// every one of them has its own key handling exercised. The equalizer is reached from the
		// home screen's button.
		Activity[] screens = {home.get(), remote.get(), open(home.get(), R.id.actionbar_preferences, SettingsActivity.class),
				open(remote.get(), R.id.actionbar_playlist, PlaylistActivity.class), open(remote.get(), R.id.actionbar_library, LibraryActivity.class),
				open(home.get(), R.id.ImageButtonEqualizer, EqualizerActivity.class)};
		// The stub's volume at the start of every round. Each round goes up 5 to 205 and back down
		// to 200, so every screen starts from the same value.
		int volume = 200;
		for (Activity a : screens) {
			String screen = a.getClass().getSimpleName();
			a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
			a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
			// Copied into a final local so the lambdas can capture it.
			final int up = volume + 5;
			waitFor(() -> stub.volume == up && SocketService.m_CurrentVolume == up);
			// Only a DOWN event is sent for volume down, so a screen must act on the press itself
			// rather than on the release.
			a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
			waitFor(() -> stub.volume == up - 5 && SocketService.m_CurrentVolume == up - 5);
			// The screen's class name is the assertion message, so a failure names the screen.
			assertEquals(screen, "SET_VOLUME 200", lastVolume());
		}
	}

	@Test
	public void shuffleAndRepeatToggles() {
		openRemote();
		remote.get().findViewById(R.id.imageButtonShuffle).performClick();
		// The icon follows the stub's state: shuffle when on, and shuffle_off after the second
		// click below.
		waitFor(() -> stub.shuffle && image(R.id.imageButtonShuffle) == R.drawable.shuffle);
		remote.get().findViewById(R.id.imageButtonContinousPlayback).performClick();
		waitFor(() -> stub.repeat && image(R.id.imageButtonContinousPlayback) == R.drawable.repeat);
		remote.get().findViewById(R.id.imageButtonShuffle).performClick();
		waitFor(() -> !stub.shuffle && image(R.id.imageButtonShuffle) == R.drawable.shuffle_off);
	}

	private PopupWindow ratingPopup() {
		// The latest popup shown in the application after this click is the one the rating button
		// opened.
		remote.get().findViewById(R.id.imageButtonRating).performClick();
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	@Test
	public void rateTheSongWithBarOrTapAndCancel() {
		openRemote();
		PopupWindow popup = ratingPopup();
		((SeekBar) popup.getContentView().findViewById(R.id.seekBarProcessRating)).setProgress(100);
		// With the bar set to 100, OK must send SET_RATING 250 and show the full-star icon.
		popup.getContentView().findViewById(R.id.popupRatingOkButton).performClick();
		waitFor(() -> stub.received.contains("SET_RATING 250") && image(R.id.imageButtonRating) == R.drawable.rating50of50);

		popup = ratingPopup();
		View stars = popup.getContentView().findViewById(R.id.imageButtonRating);
		// A touch at x 95 on the popup's stars, without moving the bar, must lead to SET_RATING
		// 125 and the same value in SocketService.m_ClipRating.
		touch(stars, MotionEvent.ACTION_DOWN, 95);
		popup.getContentView().findViewById(R.id.popupRatingOkButton).performClick();
		waitFor(() -> stub.received.contains("SET_RATING 125") && SocketService.m_ClipRating == 125);

		popup = ratingPopup();
		((SeekBar) popup.getContentView().findViewById(R.id.seekBarProcessRating)).setProgress(10);
		// Cancel closes the popup without sending. After one idle, the count of SET_RATING
		// commands must still be the two sent above.
		popup.getContentView().findViewById(R.id.popupRatingCancelButton).performClick();
		assertFalse(popup.isShowing());
		waitFor(() -> true);
		assertEquals(2, stub.received.stream().filter(c -> c.startsWith("SET_RATING")).count());
	}

	@Test
	public void okWithoutMovingTheBarKeepsTheSongsRating() throws Exception {
		openRemote();
		// OK without touching the bar resends the song's current rating, 200, and the stub's first
		// playlist entry keeps that value.
		ratingPopup().getContentView().findViewById(R.id.popupRatingOkButton).performClick();
		waitFor(() -> stub.received.contains("SET_RATING 200"));
		assertEquals(200, stub.playlist.get(0).rating);

		stub.handle("GOTO_TRACK 4"); // Late Tram, no stars
		// Both the title and the empty-stars icon are awaited, so the popup below opens for the
		// new song.
		waitFor(() -> text(R.id.textViewCurrentTrack).equals("Late Tram") && image(R.id.imageButtonRating) == R.drawable.rating00of50);
		ratingPopup().getContentView().findViewById(R.id.popupRatingOkButton).performClick();
		// For a song with no stars, an untouched OK sends -1.
		waitFor(() -> stub.received.contains("SET_RATING -1"));
		assertEquals(1, stub.received.stream().filter(c -> c.equals("SET_RATING 200")).count()); // not the last popup's stars
	}

	@Test
	public void controlsUsedBeforeTheServiceConnectionArrivesSendNothing() {
		home = connectHome();
		// Binding to SocketService is refused, so the screens never receive their service
		// connection even though the socket itself is up.
		shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
				new android.content.ComponentName(RuntimeEnvironment.getApplication(), SocketService.class)); // not arrived yet
		home.get().findViewById(R.id.ImageButtonConnection).performClick();
		remote = AppHost.open(home, VelmeVanActivity.class);
		// Enabled controls show the clicks below are not simply hitting disabled views. The
		// command count before and after must still match.
		assertTrue(controlsEnabled());
		int received = stub.received.size();
		for (int id : new int[] {R.id.imageButtonPlayPause, R.id.imageButtonPrevious, R.id.imageButtonNext, R.id.imageButtonShuffle,
				R.id.imageButtonContinousPlayback, R.id.imageButtonRating})
			remote.get().findViewById(id).performClick();
		View cover = remote.get().findViewById(R.id.imageViewCover);
		touch(cover, MotionEvent.ACTION_DOWN, 300);
		// A move from 300 to 50 is long enough to count as a swipe, so it too is checked to send
		// nothing.
		touch(cover, MotionEvent.ACTION_UP, 50);
		waitFor(() -> true);
		assertEquals(received, stub.received.size());
	}

	@Test
	public void actionBarHomePlaylistLibraryAndExit() {
		openRemote();
		shadowOf(remote.get()).clickMenuItem(android.R.id.home);
		Intent home = shadowOf(remote.get()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
		// Going home from the action bar starts MainActivity with NO_RATING set to true.
		assertTrue(home.getBooleanExtra("NO_RATING", false));

		shadowOf(remote.get()).clickMenuItem(R.id.actionbar_playlist);
		assertEquals(PlaylistActivity.class.getName(), shadowOf(remote.get()).getNextStartedActivity().getComponent().getClassName());
		// The playlist screen is only recorded as started, never built. Even so, GET_PLAYLIST must
		// reach the stub and SocketService's shared adapter must fill.
		waitFor(() -> stub.received.contains("GET_PLAYLIST") && SocketService.m_PlaylistEntryAdapter.getCount() > 0);

		shadowOf(remote.get()).clickMenuItem(R.id.actionbar_library);
		assertEquals(LibraryActivity.class.getName(), shadowOf(remote.get()).getNextStartedActivity().getComponent().getClassName());

		shadowOf(remote.get()).clickMenuItem(R.id.actionbar_exit);
		Intent exit = shadowOf(remote.get()).getNextStartedActivity();
		assertTrue(exit.getBooleanExtra("finishApplication", false));
		// CLEAR_TOP is tested as a single bit, so other flags may be set as well.
		assertTrue((exit.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		// CLEAR_TOP on a standard activity recreates MainActivity with this intent, which closes it.
		assertTrue(org.robolectric.Robolectric.buildActivity(MainActivity.class, exit).setup().get().isFinishing());
	}

	private boolean controlsEnabled() {
		// Returns true only if every listed control is enabled. Using &= evaluates every one of
		// them.
		int[] ids = {R.id.imageButtonPlayPause, R.id.imageButtonPrevious, R.id.imageButtonNext, R.id.seekBarVolume,
				R.id.seekBarProcess, R.id.imageButtonRating, R.id.imageButtonShuffle, R.id.imageButtonContinousPlayback};
		boolean all = true;
		for (int id : ids)
			all &= remote.get().findViewById(id).isEnabled();
		return all;
	}

	@Test
	public void controlsFollowTheConnectionAndTheServerClosing() throws Exception {
		openRemote();
		assertTrue(controlsEnabled());
		// quit makes the server end the connection itself. The app must report that with a toast
		// and by disabling the controls.
		stub.quit();
		waitFor(() -> "Connection has been closed by Server!".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(remote.get().findViewById(R.id.imageButtonPlayPause).isEnabled());

		stub.stop();
		waitForTasks(true); // the service's connection threads have ended
		// MSG_CONNECT with arg1 1 asks the service to connect again. The stub is stopped, so the
		// attempt fails: an alert titled Connection Alert is expected and the controls stay off.
		service.mMessenger.send(android.os.Message.obtain(null, SocketService.MSG_CONNECT, 1, 0));
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Connection Alert", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertFalse(controlsEnabled());
	}

	@Test
	public void brokenConnectionShowsTheAlertOnTheRemoteScreen() throws Exception {
		// Home is set up without connecting, so the remote screen opens with its controls
		// disabled.
		home = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup();
		home.get().findViewById(R.id.ImageButtonConnection).performClick();
		remote = AppHost.open(home, VelmeVanActivity.class);
		assertFalse(controlsEnabled());
		connectService(true); // connected while the remote control is in front
		waitFor(() -> controlsEnabled());
		// dropClient breaks the connection from the stub's side. Unlike quit above, the expected
		// result is the broken-connection alert, not a toast.
		stub.dropClient();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Connection has been broken!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(controlsEnabled());
	}

	@Test
	public void brokenConnectionAlertOnScreensOpenedWhileConnected() throws Exception {
		openRemote();
		stub.dropClient();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Connection has been broken!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(controlsEnabled());

		connectService(true);
		shadowOf(remote.get()).clickMenuItem(android.R.id.home); // CLEAR_TOP recreates the home screen
		AppHost.open(remote, MainActivity.class);
		// Clears the alert from the first drop, so the wait below succeeds only on a new alert
		// shown over the recreated home screen.
		ShadowAlertDialog.reset();
		stub.dropClient();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Connection has been broken!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// After the second drop the service must also report itself disconnected.
		assertFalse(SocketService.socketConnected);
	}

	@Test
	public void brokenConnectionAlertOnHomeButNotAfterOwnDisconnect() throws Exception {
		// connectHome leaves the service connected, so the first action bar click disconnects and
		// the second reconnects.
		ActivityController<MainActivity> main = connectHome();
		shadowOf(main.get()).clickMenuItem(R.id.actionbar_connection); // own disconnect: 2, then 4
		waitFor(() -> "Connection closed.".equals(ShadowToast.getTextOfLatestToast()));
		waitForTasks(true); // the old connection's threads have ended
		// A disconnect the user asked for shows only a toast, never the broken-connection alert.
		// Waiting for all threads first gives a late alert time to appear before the check.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		shadowOf(main.get()).clickMenuItem(R.id.actionbar_connection);
		waitFor(() -> SocketService.socketConnected);
		stub.dropClient();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Connection has been broken!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void newTrackResetsThePositionShownAfterReturningToTheScreen() throws Exception {
		openRemote();
		remote.get().findViewById(R.id.imageButtonPlayPause).performClick();
		waitFor(() -> image(R.id.imageButtonPlayPause) == R.drawable.ic_media_pause && text(R.id.textViewCurrentPosition).matches("0:0[1-9]/"));
		remote.get().findViewById(R.id.imageButtonPlayPause).performClick();
		waitFor(() -> !SocketService.m_PlaybackState);
		// The screen is paused and stopped while the stub moves to the next track, so it misses
		// the live updates and must redraw from SocketService's statics when it returns.
		remote.pause().stop();
		stub.handle("NEXT_TRACK");
		// Waits on the statics rather than the views, because the stopped screen is not expected
		// to update.
		waitFor(() -> SocketService.m_CurrentTitle.equals("Ice Harbour") && SocketService.cover != null
				&& SocketService.m_ActiveTrackNumberFromTotal.equals("2/12"));
		remote.restart().resume();
		// The position from the first track, which had advanced while playing, must not carry over
		// into the new one.
		assertEquals("0:0/", text(R.id.textViewCurrentPosition));
		assertEquals(0, ((SeekBar) remote.get().findViewById(R.id.seekBarProcess)).getProgress());
		assertEquals("3:18", text(R.id.textViewLength));
	}
}
