/*
 * Walks the library screen against the stub's fixed library: three artists (Aurora Lane, Mira Sol,
 * The Copper Kettles), four albums, three genres and two playlists. The stub's playlist starts
 * with 12 songs. Tests browse, search and send songs to the playlist, then read the result from
 * the stub's playlist and from the commands it received. The sizes below follow from that start:
 * adding The Copper Kettles' three songs gives 15, and Blue Hour's four songs after that give 19.
 */
package velmeVan.com;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;


@RunWith(RobolectricTestRunner.class)
public class LibraryTest extends LibraryScreen {
	@Test
	public void overviewShowsTheCountsRequestedOnceThenFromTheCache() {
		openLibrary(); // waits for the four counts
		click(R.id.ImageButtonLibraryMain_Albums);
		// Opening Albums and returning builds a new activity, which must show the counts without
		// asking for them again.
		homeToOverview();
		assertEquals("Artists\n(3)", text(R.id.TextViewLibraryMain_Artists));
		assertEquals("Albums\n(4)", text(R.id.TextViewLibraryMain_Albums));
		waitFor(() -> true);
		// A single artist-count request across both activities shows that the second one used the
		// cached count.
		assertEquals(1, stub.received.stream().filter(c -> c.equals("DATABASE_GET_ARTIST_COUNT")).count());
	}

	@Test
	public void browseArtistsAlbumsAndSongsWithBackAndForward() {
		openLibrary();
		click(R.id.ImageButtonLibraryMain_Artists);
		// Page 1 of the main flipper is the artists page.
		assertEquals(1, displayed(R.id.viewFlipper_MainLibrary));
		// Row 0 is Aurora Lane, whose name becomes the path label.
		tapRow(R.id.library_Artists_listTab, 3, 0);
		assertEquals("Aurora Lane", text(R.id.library_TextView_Identifier_Library_Path));
		// Row 0 of her albums is the all-songs entry, and row 2 is Northern Lights.
		tapRow(R.id.library_Albums_From_Artists_listTab, 3, 2);
		assertEquals(List.of("*ALL_SONGS*", "City Glass", "Northern Lights"), names(SocketService.m_AlbumsFromArtistArrayAdapter));
		assertEquals("Aurora Lane\nNorthern Lights", text(R.id.library_TextView_Identifier_Library_Path));
		ListView songs = list(R.id.library_Songs_From_Album_And_Artists_list);
		// Both the adapter count and the child views are awaited, because the row views are read
		// next.
		waitFor(() -> songs.getAdapter().getCount() == 3 && songs.getChildCount() == 3);
		View row = songs.getChildAt(2);
		assertEquals("Snow Radio", ((TextView) row.findViewById(R.id.news_entry_title)).getText().toString());
		assertEquals("Aurora Lane", ((TextView) row.findViewById(R.id.news_entry_subtitle)).getText().toString());
		assertEquals("Northern Lights, 2009", ((TextView) row.findViewById(R.id.news_entry_album_and_year)).getText().toString());
		assertEquals("3:41", ((TextView) row.findViewById(R.id.news_entry_track_length)).getText().toString());
		assertEquals("3", ((TextView) row.findViewById(R.id.news_entry_track_number)).getText().toString());
		assertEquals(250, (int) ((PlaylistEntry) songs.getAdapter().getItem(2)).getRating());

		// Prev steps back one page at a time: from songs to albums, then from albums to the artist
		// list, where Prev is disabled.
		click(R.id.library_Button_List_Prev_Library_Path);
		assertEquals(1, displayed(R.id.viewFlipper_LibraryArtists));
		click(R.id.library_Button_List_Prev_Library_Path);
		assertEquals(0, displayed(R.id.viewFlipper_LibraryArtists));
		assertFalse(library.get().findViewById(R.id.library_Button_List_Prev_Library_Path).isEnabled());
		// Next returns to the page that Prev left.
		click(R.id.library_Button_List_Next_Library_Path);
		assertEquals(1, displayed(R.id.viewFlipper_LibraryArtists));
	}

	@Test
	public void turningThePhoneKeepsThePageAndItsSelectionActions() {
		openLibrary();
		click(R.id.ImageButtonLibraryMain_Artists);
		tapRow(R.id.library_Artists_listTab, 3, 2); // The Copper Kettles
		// Waiting for the two rows makes sure the page is filled before the recreate.
		waitFor(() -> SocketService.m_AlbumsFromArtistArrayAdapter.getCount() == 2);
		// recreate destroys and rebuilds the activity as a rotation does; the page, the path label
		// and the hidden progress bar must survive it.
		library.recreate();
		assertEquals(1, displayed(R.id.viewFlipper_MainLibrary));
		assertEquals(1, displayed(R.id.viewFlipper_LibraryArtists));
		assertEquals("The Copper Kettles", text(R.id.library_TextView_Identifier_Library_Path));
		assertEquals(android.view.View.GONE, library.get().findViewById(R.id.library_ProgressBar_Library_Current_Library).getVisibility());
		// Select all and Add must still work on the rebuilt page: the band's three songs take the
		// playlist from 12 to 15.
		click(R.id.library_SelectAllItems);
		click(R.id.library_SelectedItemsAdd);
		waitFor(() -> stub.playlist.size() == 15);
	}

	@Test
	public void browseAlbumsGenresAndPlaylists() {
		openLibrary();
		click(R.id.ImageButtonLibraryMain_Albums);
		// Album row 0 holds four songs, genre row 2 is Rock with three songs, and playlist row 1
		// is Evening with two songs.
		tapRow(R.id.library_Albums_list, 4, 0);
		waitFor(() -> names(SocketService.m_SongsFromAlbumArrayAdapter).equals(List.of("Slow River", "Midnight Ferry", "Lantern Walk", "Harbour Lights")));

		homeToOverview();
		click(R.id.ImageButtonLibraryMain_Genres);
		waitFor(() -> names(SocketService.m_GenresArrayAdapter).equals(List.of("Jazz", "Pop", "Rock")));
		tapRow(R.id.library_Genres_list, 3, 2);
		waitFor(() -> names(SocketService.m_SongsFromGenreArrayAdapter).equals(List.of("Boiling Point", "Whistle Stop", "Pressure Valve")));

		homeToOverview();
		click(R.id.ImageButtonLibraryMain_Playlists);
		tapRow(R.id.library_Playlists_list, 2, 1);
		waitFor(() -> names(SocketService.m_SongsFromPlaylistArrayAdapter).equals(List.of("Slow River", "Harbour Lights")));
		// The playlist row shows its name in list_library_name.
		assertEquals("Evening", ((TextView) list(R.id.library_Playlists_list).getChildAt(1).findViewById(R.id.list_library_name)).getText().toString());
	}

	@Test
	public void songLengthsShowWholeSeconds() {
		openLibrary();
		click(R.id.ImageButtonLibraryMain_Albums);
		// Album row 1 holds two songs whose lengths the stub gives in seconds: 263 s is 4 min 23
		// s, and 187 s shows as 3:07, with the seconds padded to two digits.
		tapRow(R.id.library_Albums_list, 4, 1);
		waitFor(() -> names(SocketService.m_SongsFromAlbumArrayAdapter).equals(List.of("Glass Towers", "Late Tram")));
		assertEquals("4:23", SocketService.m_SongsFromAlbumArrayAdapter.getItem(0).getLength()); // 263 s
		assertEquals("3:07", SocketService.m_SongsFromAlbumArrayAdapter.getItem(1).getLength()); // 187 s
	}

	private void type(int a_Id, String a_Text) {
		((EditText) library.get().findViewById(a_Id)).setText(a_Text);
	}

	@Test
	public void searchWithFieldsAndMinimumRatingThenClear() {
		openLibrary();
		click(R.id.ImageButtonLibraryMain_Search);
		type(R.id.library_EditText_Search_Artist, "mira");
		View rating = library.get().findViewById(R.id.library_ImageButtonRating);
		// A down touch at x 165 on the rating image sets the minimum rating, and the query below
		// must carry 80 in its last field.
		rating.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 165, 10, 0));
		click(R.id.library_Search_button_Search);
		waitFor(() -> names(SocketService.m_SongsFromSearchArrayAdapter).equals(List.of("Midnight Ferry", "Harbour Lights")));
		// Title comes first and Artist second, as the later query glass:aurora shows; empty fields
		// stay as empty slots between the colons.
		assertTrue(stub.received.contains("DATABASE_GET_SONGS_FROM_QUERY::mira:::80"));
		assertEquals(1, displayed(R.id.viewFlipper_LibrarySearch));

		click(R.id.library_Search_button_Clear);
		// Clear puts the field back to the text it starts with, Artist.
		assertEquals("Artist", text(R.id.library_EditText_Search_Artist));
	}

	@Test
	public void searchAgainAfterResultsShowsTheForm() {
		openLibrary();
		click(R.id.ImageButtonLibraryMain_Search);
		type(R.id.library_EditText_Search_Title, "Snow");
		click(R.id.library_Search_button_Search);
		waitFor(() -> names(SocketService.m_SongsFromSearchArrayAdapter).equals(List.of("Snow Radio")));
		// A new search after viewing results must start again at the form, page 0.
		homeToOverview();
		click(R.id.ImageButtonLibraryMain_Search);
		assertEquals(0, displayed(R.id.viewFlipper_LibrarySearch));
	}

	/** Gives the field the focus, as a tap does, and types a_Text into it. */
	private void tapAndType(int a_Id, String a_Text) {
		// Focus comes first, so any focus listener on the field runs before the text is typed, as
		// after a real tap.
		library.get().findViewById(a_Id).requestFocus();
		type(a_Id, a_Text);
	}

	@Test
	public void searchFieldsKeepTypedTextWhenTheyGainFocusAgain() {
		openLibrary();
		click(R.id.ImageButtonLibraryMain_Search);
		tapAndType(R.id.library_EditText_Search_Artist, "aurora");
		tapAndType(R.id.library_EditText_Search_Title, "glass");
		// Focusing Artist again must not wipe the text typed into it.
		library.get().findViewById(R.id.library_EditText_Search_Artist).requestFocus();
		assertEquals("aurora", text(R.id.library_EditText_Search_Artist));
		click(R.id.library_Search_button_Search);
		waitFor(() -> names(SocketService.m_SongsFromSearchArrayAdapter).equals(List.of("Glass Towers")));
		click(R.id.library_Button_List_Prev_Library_Path); // back to the form, where Title takes the focus
		library.get().findViewById(R.id.library_EditText_Search_Title).requestFocus();
		click(R.id.library_Search_button_Search);
		// Two identical queries show that the focus changes kept the text of both fields for the
		// second search.
		waitFor(() -> stub.received.stream().filter(c -> c.equals("DATABASE_GET_SONGS_FROM_QUERY:glass:aurora:::")).count() == 2);
	}

	@Test
	public void insertAndPlayNowWorkOnSearchResults() {
		openLibrary();
		click(R.id.ImageButtonLibraryMain_Search);
		type(R.id.library_EditText_Search_Artist, "mira");
		click(R.id.library_Search_button_Search);
		// The search for mira gives four results, and Insert and Play Now are enabled on search
		// results.
		waitFor(() -> SocketService.m_SongsFromSearchArrayAdapter.getCount() == 4);
		assertTrue(library.get().findViewById(R.id.library_SelectedItemsInsert).isEnabled());
		assertTrue(library.get().findViewById(R.id.library_SelectedItemsPlayNow).isEnabled());
		click(R.id.library_SelectAllItems);
		click(R.id.library_SelectedItemsPlayNow);
		// Play Now replaces the playlist with the four results and starts playback.
		waitFor(() -> stub.playing && playlistTitles().equals(List.of("Slow River", "Midnight Ferry", "Lantern Walk", "Harbour Lights")));
	}

	@Test
	public void selectedSongsAddInsertAndPlayNow() throws Exception {
		openLibrary();
		click(R.id.ImageButtonLibraryMain_Albums);
		assertFalse(library.get().findViewById(R.id.library_SelectedItemsInsert).isEnabled()); // free version: song lists only
		tapRow(R.id.library_Albums_list, 4, 3);
		waitFor(() -> SocketService.m_SongsFromAlbumArrayAdapter.getCount() == 3);
		assertTrue(library.get().findViewById(R.id.library_SelectedItemsInsert).isEnabled());
		click(R.id.library_SelectAllItems);
		click(R.id.library_SelectedItemsAdd);
		// 12 songs plus the album's 3 gives 15, with the new songs at the end.
		waitFor(() -> stub.playlist.size() == 15);
		assertEquals(List.of("Boiling Point", "Whistle Stop", "Pressure Valve"), playlistTitles().subList(12, 15));
		// Insert places the three songs after the current one: 18 songs, with Boiling Point at
		// index 1.
		click(R.id.library_SelectedItemsInsert);
		waitFor(() -> stub.playlist.size() == 18);
		assertEquals("Boiling Point", stub.playlist.get(1).title);
		click(R.id.library_SelectedItemsPlayNow);
		// Play Now clears the playlist first, so only the three songs remain.
		waitFor(() -> stub.playing && stub.playlist.size() == 3);
		assertEquals(List.of("Boiling Point", "Whistle Stop", "Pressure Valve"), playlistTitles());
		assertTrue(stub.received.contains("PLAYLIST_CLEAR_PLAYLIST"));
	}

	@Test
	public void selectedCategoriesAreAdded() {
		openLibrary();
		click(R.id.ImageButtonLibraryMain_Genres);
		waitFor(() -> list(R.id.library_Genres_list).getChildCount() == 3);
		click(R.id.library_SelectAllItems);
		((LibraryEntry) list(R.id.library_Genres_list).getAdapter().getItem(1)).setChecked(false);
		click(R.id.library_SelectedItemsAdd);
		waitFor(() -> stub.playlist.size() == 19); // Jazz and Rock
		assertEquals("Slow River", stub.playlist.get(12).title);
	}

	@Test
	public void addsAndPlayPauseAfterTheServiceConnectionIsLostSendNothing() {
		openLibrary();
		click(R.id.ImageButtonLibraryMain_Genres);
		tapRow(R.id.library_Genres_list, 3, 2); // Rock
		waitFor(() -> SocketService.m_SongsFromGenreArrayAdapter.getCount() == 3);
		click(R.id.library_SelectAllItems);
		android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
		// With these two settings, unbinding reports the service as disconnected and every new
		// bind of SocketService fails, so after the pause the screen has no connection.
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(true);
		shadowOf(app).declareComponentUnbindable(new android.content.ComponentName(app, SocketService.class));
		library.pause();
		waitFor(() -> true); // the connection is lost
		library.resume(); // and does not come back
		// The count taken now lets the final check prove that the adds and the play/pause sent
		// nothing.
		int received = stub.received.size();
		click(R.id.library_SelectedItemsAdd); // the songs
		click(R.id.library_Button_List_Prev_Library_Path);
		click(R.id.library_SelectAllItems);
		click(R.id.library_SelectedItemsAdd); // the genres
		click(R.id.library_PlayPauseActiveSong);
		waitFor(() -> true);
		assertEquals(received, stub.received.size());
	}

	@Test
	public void songAndCategoryContextMenus() throws Exception {
		openLibrary();
		click(R.id.ImageButtonLibraryMain_Artists);
		contextMenu(R.id.library_Artists_listTab, 2, "Add"); // The Copper Kettles
		// Add on the band appends its three songs, giving 15.
		waitFor(() -> stub.playlist.size() == 15);
		tapRow(R.id.library_Artists_listTab, 3, 1); // Mira Sol
		contextMenu(R.id.library_Albums_From_Artists_listTab, 1, "Play Next"); // Blue Hour
		// Play Next inserts Blue Hour's four songs after the current one: 19, with Slow River at
		// index 1.
		waitFor(() -> stub.playlist.size() == 19);
		assertEquals("Slow River", stub.playlist.get(1).title);
		tapRow(R.id.library_Albums_From_Artists_listTab, 2, 1);
		contextMenu(R.id.library_Songs_From_Album_And_Artists_list, 3, "Play Now"); // Harbour Lights
		// Play Now replaces the playlist with that single song.
		waitFor(() -> stub.playing && playlistTitles().equals(List.of("Harbour Lights")));

		homeToOverview();
		click(R.id.ImageButtonLibraryMain_Albums);
		contextMenu(R.id.library_Albums_list, 2, "Add"); // Northern Lights
		// Starting from that one-song playlist, adding Northern Lights' three songs gives 4, and
		// Rock's three songs played next give 7, with Boiling Point at index 1.
		waitFor(() -> stub.playlist.size() == 4);
		homeToOverview();
		click(R.id.ImageButtonLibraryMain_Genres);
		contextMenu(R.id.library_Genres_list, 2, "Play Next"); // Rock
		waitFor(() -> stub.playlist.size() == 7);
		assertEquals("Boiling Point", stub.playlist.get(1).title);
	}

	@Test
	public void playlistPlayNextInsertsAfterTheCurrentSong() {
		openLibrary();
		click(R.id.ImageButtonLibraryMain_Playlists);
		contextMenu(R.id.library_Playlists_list, 1, "Play Next"); // Evening
		waitFor(() -> stub.playlist.size() == 14);
		// Evening's two songs go after the current song, Polar Morning: 12 plus 2 gives 14.
		assertEquals(List.of("Polar Morning", "Slow River", "Harbour Lights"), playlistTitles().subList(0, 3));
	}

	@Test
	public void allSongsRowOfAnArtistPlayNextAndPlayNow() {
		openLibrary();
		click(R.id.ImageButtonLibraryMain_Artists);
		tapRow(R.id.library_Artists_listTab, 3, 2); // The Copper Kettles
		// Row 0 is the all-songs entry, so Play Next puts the band's three songs after the current
		// one.
		contextMenu(R.id.library_Albums_From_Artists_listTab, 0, "Play Next");
		waitFor(() -> stub.playlist.size() == 15);
		assertEquals(List.of("Polar Morning", "Boiling Point", "Whistle Stop", "Pressure Valve"), playlistTitles().subList(0, 4));
		contextMenu(R.id.library_Albums_From_Artists_listTab, 0, "Play Now");
		waitFor(() -> stub.playing);
		assertTrue(stub.received.contains("PLAYLIST_ADD_ARTISTS:0:The Copper Kettles")); // appended to the cleared playlist
		assertEquals(List.of("Boiling Point", "Whistle Stop", "Pressure Valve"), playlistTitles());
	}

	@Test
	public void playPauseCurrentSongAndActionBar() {
		openLibrary();
		// The current-song line joins title and artist with a dash.
		assertEquals("Polar Morning - Aurora Lane", text(R.id.library_TextView_Identifier_CurrentSong));
		click(R.id.library_PlayPauseActiveSong);
		waitFor(() -> stub.playing);
		shadowOf(library.get()).clickMenuItem(R.id.actionbar_remotecontrol);
		assertEquals(VelmeVanActivity.class.getName(), shadowOf(library.get()).getNextStartedActivity().getComponent().getClassName());
		shadowOf(library.get()).clickMenuItem(R.id.actionbar_playlist);
		assertEquals(PlaylistActivity.class.getName(), shadowOf(library.get()).getNextStartedActivity().getComponent().getClassName());
		shadowOf(library.get()).clickMenuItem(android.R.id.home); // at the overview: the home screen
		assertEquals(MainActivity.class.getName(), shadowOf(library.get()).getNextStartedActivity().getComponent().getClassName());
		shadowOf(library.get()).clickMenuItem(R.id.actionbar_exit);
		assertTrue(shadowOf(library.get()).getNextStartedActivity().getBooleanExtra("finishApplication", false));
	}

	@Test
	public void syncedLibraryFillsTheListsAfterARestart() throws Exception {
		ActivityController<MainActivity> main = connectHome();
		shadowOf(main.get()).clickMenuItem(R.id.actionbar_preferences);
		ActivityController<SettingsActivity> settings = AppHost.open(main, SettingsActivity.class);
		// Sync stores the library on the phone, and the filled date label shows that the sync
		// finished.
		settings.get().findViewById(R.id.button_SyncLibrary).performClick();
		waitFor(() -> text(settings.get(), R.id.textView_SyncLibrary_DateValue).length() > 0);

		// Closing the socket and waiting for all tasks ends the session before the restart below.
		service.closeSocket(false);
		waitForTasks(true);
		startStub(); // a new process: statics as at a start, a new service reading the library file
		// With the stub stopped, the lists below can only come from the synced copy.
		stub.stop();
		home = Robolectric.buildActivity(MainActivity.class).setup();
		home.get().findViewById(R.id.ImageButtonFolder).performClick();
		library = AppHost.open(home, LibraryActivity.class);
		// Counts and names are read at once, without waiting, so they must come from local data.
		assertEquals("Artists\n(3)", text(R.id.TextViewLibraryMain_Artists));
		click(R.id.ImageButtonLibraryMain_Artists);
		assertEquals(List.of("Aurora Lane", "Mira Sol", "The Copper Kettles"), names(SocketService.m_ArtistsArrayAdapter));
		// Prev and then Home return to the overview before the playlists are opened.
		click(R.id.library_Button_List_Prev_Library_Path);
		homeToOverview();
		click(R.id.ImageButtonLibraryMain_Playlists);
		assertEquals(List.of("Road Trip", "Evening"), names(SocketService.m_PlaylistsArrayAdapter));
	}

	private static String text(android.app.Activity a_Activity, int a_Id) {
		return ((TextView) a_Activity.findViewById(a_Id)).getText().toString();
	}
}
