/*
 * Runs the playlist screen with mediaMonkey() answering false. It checks that the app records
 * player 1, that ratings arrive for rows from both the first load and scrolling, and that Remove
 * sends the row's index unchanged.
 */
package velmeVan.com;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import playerstub.PlayerStub;

/** The playlist against a Winamp stand-in: its 0..255 ratings and 0-based Remove index. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistWinampTest extends PlaylistScreen {
	@Override
	protected boolean mediaMonkey() {
		return false;
	}

	@Test
	public void ratingsAndRemoveFollowWinampsConventions() {
		openPlaylist();
		assertEquals(1, SocketService.m_Player);
		assertEquals(150, (int) SocketService.m_PlaylistEntryAdapter.getItem(1).getRating()); // 153 of 255
		PlayerStub.Song removed = stub.playlist.get(3);
		contextMenu(3, "Remove");
		// Row 3 sends 3 as it is, and the PC's 12 songs become 11.
		waitFor(() -> stub.received.contains("PLAYLIST_REMOVE_SONG:3") && !stub.playlist.contains(removed));
		assertEquals(11, stub.playlist.size());
	}

	@Test
	public void everyRowShowsTheSongsOwnStars() {
		setLongPlaylist(26, 0);
		openPlaylist();
		scrollToTheEnd();
		assertEquals(inOrder(26), rows());
		// Each row's rating must equal the stub's value exactly, from 250 down to 0 in steps of
		// 50, with the song's title as the failure message.
		for (int i = 0; i < 26; i++) // the playing row first, then rows of the first load and rows loaded while scrolling
			assertEquals(stub.playlist.get(i).title, stub.playlist.get(i).rating, (int) SocketService.m_PlaylistEntryAdapter.getItem(i).getRating());
	}
}
