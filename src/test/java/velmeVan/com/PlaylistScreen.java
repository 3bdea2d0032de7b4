/*
 * Helpers shared by the playlist tests: they fill the stub's playlist, open the playlist screen
 * through the home screen, and wait until the paged list, its covers and its reloads have settled.
 * Rows are read as the 0-based track numbers held by SocketService's shared adapter, and the
 * checks compare each one with the stub's song at the same index. openPlaylist() must run first,
 * because list() and contextMenu() go through the controller it sets.
 */
package velmeVan.com;

import static org.junit.Assert.*;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.android.controller.ActivityController;

import playerstub.PlayerStub;


/** Opens the playlist screen as the app does and reads its rows. */
public abstract class PlaylistScreen extends StubTest {
	protected ActivityController<PlaylistActivity> playlist;

	/** Gives the PC a playlist of a_Size songs, each of its own album and so its own cover. */
	protected void setLongPlaylist(int a_Size, int a_Active) {
		stub.playlist.clear();
		for (int i = 0; i < a_Size; i++) {
			PlayerStub.Song s = new PlayerStub.Song();
			s.path = "C:\\Music\\Long\\" + i + ".mp3";
			s.title = "Song " + i;
			s.artist = "Artist " + i;
			s.album = "Album " + i;
			s.genre = "Pop";
			s.year = 2000 + i;
			// Ratings repeat every six songs: i = 0 gives 250, i = 1 gives 200, and so on down to
			// 0 at i = 5, then 250 again at i = 6.
			s.rating = 250 - i % 6 * 50;
			// Each song is one second longer than the one before, so song 15 is 196 s long.
			s.length = 181 + i;
			s.track = 1;
			stub.playlist.add(s);
		}
		stub.active = a_Active;
	}

	/** Connects, then opens the playlist from the home screen's Playlist button. */
	protected PlaylistActivity openPlaylist() {
		ActivityController<MainActivity> home = connectHome();
		// This is read before the click, so the wait below looks for the track that was active
		// when the screen opened.
		int active = stub.active;
		home.get().findViewById(R.id.ImageButtonPlaylist).performClick();
		playlist = AppHost.open(home, PlaylistActivity.class);
		waitFor(() -> rows().contains(active));
		// The loop ends only when two reads of the row count, taken one wait and 100 ms apart,
		// give the same number.
		for (int shown = -1; shown != rows().size(); ) { // the list fills the screen as it lays out
			shown = rows().size();
			waitFor(() -> true);
			SystemClock.sleep(100);
		}
		waitForCovers();
		return playlist.get();
	}

	/** Waits until every cover asked for has arrived and has been put into the rows. */
	protected void waitForCovers() {
		// A row whose cover was never requested does not hold up the wait; a requested cover must
		// already be in m_CoverMap.
		waitFor(() -> rows().stream().allMatch(n -> SocketService.m_CoverMap.containsKey(n) || !stub.received.contains("GET_PLAYLIST_ITEM_COVER " + n)));
		waitForTasks(false);
	}

	protected static List<Integer> rows() {
		List<Integer> numbers = new ArrayList<>();
		for (int i = 0; i < SocketService.m_PlaylistEntryAdapter.getCount(); i++)
			numbers.add(SocketService.m_PlaylistEntryAdapter.getItem(i).getTrackNumber());
		return numbers;
	}

	protected static List<Integer> inOrder(int a_Count) {
		List<Integer> numbers = new ArrayList<>();
		for (int i = 0; i < a_Count; i++)
			numbers.add(i);
		return numbers;
	}

	/** Whether there are rows and each shows the PC's song at its number, the numbers running on. */
	protected boolean showsThePcsSongs() {
		List<Integer> numbers = rows();
		// Fails on a gap, such as rows 3 then 5, on a number past the end of the PC's playlist, or
		// on a title that differs from the PC's song at that number.
		for (int i = 0; i < numbers.size(); i++)
			if (numbers.get(i) != numbers.get(0) + i || numbers.get(i) >= stub.playlist.size()
					|| !stub.playlist.get(numbers.get(i)).title.equals(SocketService.m_PlaylistEntryAdapter.getItem(i).getTitle()))
				return false;
		return !numbers.isEmpty();
	}

	/** Waits until the playlist has been loaded a_Loads times in all and its rows show the PC's songs. */
	protected void waitForLoad(int a_Loads) {
		// The count must match exactly, so an extra reload keeps the wait from ending just as a
		// missing one does.
		waitFor(() -> stub.received.stream().filter(c -> c.equals("GET_PLAYLIST")).count() == a_Loads && !SocketService.m_PlaylistModified
				&& showsThePcsSongs());
	}

	/** Scrolls down until the last row of the PC's playlist has been loaded. */
	protected void scrollToTheEnd() {
		// Takes at most 100 steps of 400 px; if the last row never appears, the method returns
		// without failing.
		for (int i = 0; i < 100 && !rows().contains(stub.playlist.size() - 1); i++) {
			list().scrollListBy(400);
			waitFor(() -> true);
		}
	}

	/** Drags the list down by a_Moves small steps, as a finger does to bring in earlier rows. */
	protected void dragDown(int a_Moves) {
		float y = 100;
		list().dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 50, y, 0));
		for (int i = 0; i < a_Moves; i++) {
			// Five moves end at y = 175, which is 75 px below the press.
			y += 15;
			list().dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 50, y, 0));
		}
		waitFor(() -> true);
	}

	protected ListView list() {
		return (ListView) playlist.get().findViewById(R.id.playlist);
	}

	/** Long-presses the row and picks a_Title from its context menu. */
	protected void contextMenu(int a_Position, String a_Title) {
		list().setSelection(a_Position);
		waitFor(() -> list().getFirstVisiblePosition() <= a_Position && list().getLastVisiblePosition() >= a_Position);
		waitForCovers();
		// The list has children only for the rows on screen, so position 20 with 17 as the first
		// visible row is child 3.
		longPress(list().getChildAt(a_Position - list().getFirstVisiblePosition()), a_Title);
	}
}
