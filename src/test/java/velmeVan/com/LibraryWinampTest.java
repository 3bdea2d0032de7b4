/*
 * Walks the library screens with mediaMonkey() answering false: it browses from artist to album to
 * songs, checks one song's rating and length, adds a song and then a whole artist to the PC's
 * playlist, and opens a saved playlist. Each step is checked twice, once in the adapters the
 * screens fill and once in the commands and playlist the stub records.
 */
package velmeVan.com;

import static org.junit.Assert.*;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The library against a Winamp stand-in: names and paths instead of ids, 0..255 ratings, seconds. */
@RunWith(RobolectricTestRunner.class)
public class LibraryWinampTest extends LibraryScreen {
	@Override
	protected boolean mediaMonkey() {
		return false;
	}

	@Test
	public void browseAndAddByNameAndPath() {
		openLibrary();
		click(R.id.ImageButtonLibraryMain_Artists);
		tapRow(R.id.library_Artists_listTab, 3, 0);
		tapRow(R.id.library_Albums_From_Artists_listTab, 2, 1); // no all-songs row for Winamp
		waitFor(() -> names(SocketService.m_SongsFromAlbumAndArtistArrayAdapter).equals(List.of("Polar Morning", "Ice Harbour", "Snow Radio")));
		assertTrue(stub.received.contains("DATABASE_GET_SONGS_FROM_ALBUM_AND_ARTIST:Northern Lights:Aurora Lane"));
		PlaylistEntry song = SocketService.m_SongsFromAlbumAndArtistArrayAdapter.getItem(0);
		assertEquals(200, (int) song.getRating());
		assertEquals("4:05", song.getLength());
		contextMenu(R.id.library_Songs_From_Album_And_Artists_list, 2, "Add");
		// The PC's playlist starts with 12 songs, so adding row 2 makes it 13, with "Snow Radio"
		// appended at index 12.
		waitFor(() -> stub.playlist.size() == 13 && stub.playlist.get(12).title.equals("Snow Radio"));

		homeToOverview();
		click(R.id.ImageButtonLibraryMain_Artists);
		contextMenu(R.id.library_Artists_listTab, 1, "Add");
		// Adding the artist at row 1 sends the artist's name and appends that artist's songs: 13
		// becomes 17, so four songs are added.
		waitFor(() -> stub.received.contains("PLAYLIST_ADD_ARTISTS:0:Mira Sol") && stub.playlist.size() == 17);

		homeToOverview();
		click(R.id.ImageButtonLibraryMain_Playlists);
		tapRow(R.id.library_Playlists_list, 2, 0);
		waitFor(() -> names(SocketService.m_SongsFromPlaylistArrayAdapter).equals(List.of("Boiling Point", "Glass Towers", "Snow Radio")));
		// The playlist is requested by its full file path, backslashes and extension included.
		assertTrue(stub.received.contains("DATABASE_GET_SONGS_FROM_PLAYLIST:C:\\Playlists\\Road Trip.m3u"));
	}
}
