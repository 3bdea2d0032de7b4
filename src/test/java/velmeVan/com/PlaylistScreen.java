package velmeVan.com;

import static org.junit.Assert.*;

import android.os.SystemClock;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.android.controller.ActivityController;


/** Opens the playlist screen as the app does and reads its rows. */
public abstract class PlaylistScreen extends StubTest {
	protected ActivityController<PlaylistActivity> playlist;

	/** Connects, then opens the playlist from the home screen's Playlist button. */
	protected PlaylistActivity openPlaylist() {
		ActivityController<MainActivity> home = connectHome();
		int active = stub.active;
		home.get().findViewById(R.id.ImageButtonPlaylist).performClick();
		playlist = AppHost.open(home, PlaylistActivity.class);
		waitFor(() -> rows().contains(active));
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
		waitFor(() -> stub.received.stream().filter(c -> c.startsWith("GET_PLAYLIST_ITEM_COVER")).distinct().count()
				== SocketService.m_CoverMap.size());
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

	protected ListView list() {
		return (ListView) playlist.get().findViewById(R.id.playlist);
	}

	/** Long-presses the row and picks a_Title from its context menu. */
	protected void contextMenu(int a_Position, String a_Title) {
		list().setSelection(a_Position);
		waitFor(() -> list().getFirstVisiblePosition() <= a_Position && list().getLastVisiblePosition() >= a_Position);
		waitForCovers();
		longPress(list().getChildAt(a_Position - list().getFirstVisiblePosition()), a_Title);
	}
}
