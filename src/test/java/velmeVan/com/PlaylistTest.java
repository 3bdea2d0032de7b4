/*
 * Drives the playlist screen through the app against the stub. It covers row contents and covers,
 * following the active track, paging of long playlists, the context menu actions, multi-select
 * delete, save dialogs that survive recreation, and the action bar. Most tests change the PC's
 * playlist, wait until the stub has received the command, and then wait for an exact count of
 * reloads. After that they check that every loaded row again shows the PC's song at its index. The
 * default playlist has 12 songs, and track 0 is active.
 */
package velmeVan.com;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import playerstub.PlayerStub;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest extends PlaylistScreen {
	@Test
	public void showsTheNumberedRowsWithCoversAndFollowsTheActiveTrack() throws Exception {
		openPlaylist();
		// The header joins the active song's title and artist with " - ".
		assertEquals("Polar Morning - Aurora Lane",
				((TextView) playlist.get().findViewById(R.id.playlist_TextView_Identifier_CurrentSong)).getText().toString());
		assertEquals(inOrder(rows().size()), rows());
		assertTrue(rows().size() >= 6);
		waitFor(() -> list().getChildCount() > 0);
		// Child 1 holds track 1 but shows "2": the number on screen is one more than the 0-based
		// index.
		View row = list().getChildAt(1);
		assertEquals("2", ((TextView) row.findViewById(R.id.news_entry_track_number)).getText().toString());
		assertEquals("Ice Harbour", ((TextView) row.findViewById(R.id.news_entry_title)).getText().toString());
		assertEquals("Aurora Lane", ((TextView) row.findViewById(R.id.news_entry_subtitle)).getText().toString());
		assertEquals("Northern Lights, 2009", ((TextView) row.findViewById(R.id.news_entry_album_and_year)).getText().toString());
		assertEquals("3:18", ((TextView) row.findViewById(R.id.news_entry_track_length)).getText().toString());
		assertEquals(R.drawable.rating30of50, shadowOf(((ImageView) row.findViewById(R.id.imageRatingSong)).getDrawable()).getCreatedFromResId());
		waitFor(() -> stub.received.contains("GET_PLAYLIST_ITEM_COVER 5") && SocketService.m_PlaylistEntryAdapter.getItem(5).getIcon() == -1);
		// Track 0 is active when the screen opens, so its row starts highlighted.
		assertTrue(SocketService.m_PlaylistEntryAdapter.getItem(0).getHighlight());

		stub.handle("GOTO_TRACK 3"); // the user at the PC
		// The PC's jump moves the highlight to row 3 and off row 0, and the header follows it.
		waitFor(() -> SocketService.m_PlaylistEntryAdapter.getItem(3).getHighlight());
		assertFalse(SocketService.m_PlaylistEntryAdapter.getItem(0).getHighlight());
		assertEquals("Glass Towers - Aurora Lane",
				((TextView) playlist.get().findViewById(R.id.playlist_TextView_Identifier_CurrentSong)).getText().toString());
	}

	@Test
	public void coversAreRequestedOnlyWhileCatchCoverIsOn() {
		// The setting is committed before the screen opens, so the screen starts with it off.
		RuntimeEnvironment.getApplication().getSharedPreferences("MediaMonkeyRemoteControl_Preferences", 0).edit()
				.putBoolean("CatchCover", false).commit();
		openPlaylist();
		waitFor(() -> true);
		assertTrue(stub.received.contains("GET_PLAYLIST"));
		// The playlist itself is still fetched; only the cover requests, which all share this
		// prefix, are absent.
		assertFalse(stub.received.stream().anyMatch(c -> c.startsWith("GET_PLAYLIST_ITEM_COVER")));
	}

	@Test
	public void longPlaylistShowsEachTrackOnceAfterScrollingAndDraggingDown() {
		setLongPlaylist(20, 5);
		openPlaylist();
		// With track 5 active, loading starts two rows above it, at 3, and runs through 10, which
		// is eight rows.
		assertEquals(List.of(3, 4, 5, 6, 7, 8, 9, 10), rows());
		scrollToTheEnd();
		// Dragging down brings in rows 0 to 2, which sit above the first load.
		dragDown(5);
		// After loading in both directions, each of the 20 tracks appears once and in order.
		assertEquals(inOrder(20), rows());
		assertTrue(showsThePcsSongs());
		assertEquals("3:16", SocketService.m_PlaylistEntryAdapter.getItem(15).getLength()); // 196 s, loaded while scrolling
	}

	@Test
	public void afterARemoveEveryRowLoadedLaterShowsThePcsSongAndCover() throws Exception {
		setLongPlaylist(26, 0);
		openPlaylist();
		// Fewer than 26 rows means the later rows load only on scrolling, and that later loading
		// is what this test covers.
		assertTrue(rows().size() < 26); // the list pages
		PlayerStub.Song removed = stub.playlist.get(2);
		contextMenu(2, "Remove");
		waitFor(() -> !stub.playlist.contains(removed));
		// Two loads in all: the first load plus one reload after the remove.
		waitForLoad(2);
		scrollToTheEnd();
		// There are now 25 rows, 0 to 24, because every song after the removed one moved up by
		// one.
		assertEquals(inOrder(25), rows());
		assertTrue(showsThePcsSongs());
		waitForCovers();
		for (int i = 0; i < 25; i++) {
			// The top-left pixel of each decoded stub cover must match that row's cover, so a
			// cover placed on the wrong row fails with that song's title.
			byte[] cover = PlayerStub.cover(stub.playlist.get(i));
			assertEquals(stub.playlist.get(i).title, android.graphics.BitmapFactory.decodeByteArray(cover, 0, cover.length).getPixel(0, 0),
					SocketService.m_PlaylistEntryAdapter.getItem(i).getCover().getPixel(0, 0));
		}
		// Row 20 was loaded only after the reload, and Jump To on it must still reach the PC.
		contextMenu(20, "Jump To");
		waitFor(() -> stub.active == 20 && SocketService.m_PlaylistEntryAdapter.getItem(20).getHighlight());
	}

	@Test
	public void moveUpOfTheTopLoadedRowThenDeleteOfTheTickedRows() throws Exception {
		setLongPlaylist(26, 10);
		openPlaylist();
		// With track 10 active the first loaded row is 8, so row 7 above it is not loaded when row
		// 8 moves up.
		int top = rows().get(0);
		PlayerStub.Song moved = stub.playlist.get(top);
		contextMenu(0, "Move-Up");
		waitFor(() -> stub.playlist.get(top - 1) == moved);
		waitForLoad(2);
		// For a top row of 8 this makes ten moves, after which row 0 must be the first row.
		dragDown(top + 2);
		assertEquals(0, (int) rows().get(0));
		assertTrue(showsThePcsSongs());
		// The PC steps from 10 to 11; swapping 8 and 7 left the active index unchanged.
		stub.handle("NEXT_TRACK");
		waitFor(() -> SocketService.m_PlaylistEntryAdapter.getItem(11).getHighlight());
		// Exactly one row, row 11, may be highlighted.
		for (int i = 0; i < SocketService.m_PlaylistEntryAdapter.getCount(); i++)
			assertEquals(i == 11, SocketService.m_PlaylistEntryAdapter.getItem(i).getHighlight());

		waitForCovers();
		playlist.get().findViewById(R.id.playlist_SelectAllItems).performClick();
		SocketService.m_PlaylistEntryAdapter.getItem(0).setChecked(false);
		SocketService.m_PlaylistEntryAdapter.getItem(11).setChecked(false); // the playing song stays
		// The expected survivors are the PC's songs minus the song at each ticked row's index;
		// this matching works because the rows now start at 0 and line up with the PC's indices.
		List<PlayerStub.Song> kept = new java.util.ArrayList<>(stub.playlist);
		for (int i = 0; i < rows().size(); i++)
			if (SocketService.m_PlaylistEntryAdapter.getItem(i).isChecked())
				kept.remove(stub.playlist.get(i));
		playlist.get().findViewById(R.id.playlist_ActionDeleteSelected).performClick();
		waitFor(() -> stub.playlist.equals(kept));
		// The delete brings a third load.
		waitForLoad(3);
	}

	@Test
	public void moveDownOfTheLastLoadedRowKeepsTheRowUntilTheReload() {
		setLongPlaylist(26, 5);
		openPlaylist();
		// As in the 20-song case, track 5 active loads rows 3 to 10, so last is position 7, which
		// holds track 10.
		int last = rows().size() - 1;
		PlaylistEntry entry = SocketService.m_PlaylistEntryAdapter.getItem(last);
		int index = entry.getTrackNumber();
		PlayerStub.Song moved = stub.playlist.get(index);
		// The handler is called directly with a menu item whose menu info gives position last and
		// whose text is Move-Down, just as that row's own menu would send.
		playlist.get().onContextItemSelected(new org.robolectric.fakes.RoboMenuItem() { // its row's context menu
			@Override
			public android.view.ContextMenu.ContextMenuInfo getMenuInfo() {
				return new android.widget.AdapterView.AdapterContextMenuInfo(null, last, 0);
			}

			@Override
			public String toString() {
				return "Move-Down";
			}
		});
		// Right after the call the adapter still holds the same object; the move shows only after
		// the reload that waitForLoad(2) waits for.
		assertSame(entry, SocketService.m_PlaylistEntryAdapter.getItem(last)); // the slot below it is not loaded
		waitFor(() -> stub.playlist.get(index + 1) == moved);
		waitForLoad(2);
	}

	@Test
	public void clearLeavesNothingToBringBack() {
		setLongPlaylist(26, 14);
		openPlaylist();
		contextMenu(0, "Clear");
		// Clear empties both the PC's playlist and the adapter.
		waitFor(() -> stub.playlist.isEmpty() && SocketService.m_PlaylistEntryAdapter.getCount() == 0);
		// Dragging with nothing loaded must not fetch earlier rows back.
		dragDown(8);
		assertEquals(0, SocketService.m_PlaylistEntryAdapter.getCount());
	}

	@Test
	public void turningThePhoneKeepsTheSelectionButtonsIcons() {
		openPlaylist();
		// After recreation the select-all button is still on and the checkbox-mode button is still
		// off, as they were before it.
		playlist.get().findViewById(R.id.playlist_SelectAllItems).performClick();
		playlist.recreate();
		assertEquals(R.drawable.selected_items_on,
				shadowOf(((ImageView) playlist.get().findViewById(R.id.playlist_SelectAllItems)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.selected_items_checkbox_off,
				shadowOf(((ImageView) playlist.get().findViewById(R.id.playlist_SelectedItemsCheckbox)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void playingTrackAtTheEndShowsOnce() {
		stub.active = 11;
		openPlaylist();
		waitFor(() -> true);
		// The list loads two rows above the active last track, and track 11 appears only once.
		assertEquals(List.of(9, 10, 11), rows());
	}

	@Test
	public void oneTrackPlaylistShowsOneRow() {
		// Only song 0 is left.
		stub.playlist.subList(1, stub.playlist.size()).clear();
		openPlaylist();
		waitFor(() -> true);
		assertEquals(List.of(0), rows());
	}

	@Test
	public void jumpToRemoveAndMoveFromTheContextMenu() {
		openPlaylist();
		contextMenu(2, "Jump To");
		waitFor(() -> stub.active == 2 && SocketService.m_PlaylistEntryAdapter.getItem(2).getHighlight());

		PlayerStub.Song removed = stub.playlist.get(4);
		contextMenu(4, "Remove");
		// The PC's 12 songs become 11.
		waitFor(() -> !stub.playlist.contains(removed) && stub.playlist.size() == 11);
		waitForLoad(2); // the rows after it move up

		PlayerStub.Song second = stub.playlist.get(1);
		contextMenu(1, "Move-Down");
		// Song 1 now sits at index 2, and after the third load row 2 shows it.
		waitFor(() -> stub.playlist.get(2) == second);
		waitForLoad(3);
		assertEquals(second.title, SocketService.m_PlaylistEntryAdapter.getItem(2).getTitle());
		// Moving it back up returns it to index 1, which is checked after a fourth load.
		contextMenu(2, "Move-Up");
		waitFor(() -> stub.playlist.get(1) == second);
		waitForLoad(4);
		assertEquals(second.title, SocketService.m_PlaylistEntryAdapter.getItem(1).getTitle());
	}

	@Test
	public void clearAndSaveFromTheContextMenu() {
		openPlaylist();
		contextMenu(0, "Save");
		waitFor(() -> "Playlist VelmeVan saved.".equals(ShadowToast.getTextOfLatestToast()));
		// The save sends the name and 1, and all 12 songs are stored under that name.
		assertTrue(stub.received.contains("PLAYLIST_SAVE_PLAYLIST:VelmeVan:1"));
		assertEquals(12, stub.playlists.get("VelmeVan").size());

		// Road Trip already exists, so saving it with 0 opens the error dialog and does not save.
		playlist.get().onUserSelectPlaylistNameValue("Road Trip", 0); // a name that exists, without overwrite
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
				&& "Playlist Error".equals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle()));
		new SavePlaylistDialogFragment().show(playlist.get().getSupportFragmentManager(), "Save Playlist"); // as Save does in the pro version
		waitFor(() -> true);
		// Recreation must restore both fragments by their tags: the save fragment and the
		// overwrite fragment.
		playlist.recreate(); // turning the phone brings both dialogs back
		assertNotNull(playlist.get().getSupportFragmentManager().findFragmentByTag("Save Playlist"));
		AlertDialog overwrite = (AlertDialog) ((OverwritePlaylistDialogFragment) playlist.get().getSupportFragmentManager()
				.findFragmentByTag("Playlist Error")).getDialog();
		assertEquals("Playlist Road Trip exists! \nOverwrite?", shadowOf(overwrite).getMessage().toString());
		// The positive button overwrites the playlist, so Road Trip now holds the 12 songs.
		overwrite.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> "Playlist Road Trip saved.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(12, stub.playlists.get("Road Trip").size());

		contextMenu(0, "Clear");
		waitFor(() -> stub.playlist.isEmpty() && SocketService.m_PlaylistEntryAdapter.getCount() == 0);
		// Clear also shows its own toast.
		assertEquals("Playlist cleared.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void multiSelectShowsCheckboxesSelectsAllAndDeletes() {
		openPlaylist();
		// This turns on checkbox mode, so each row shows its checkbox.
		playlist.get().findViewById(R.id.playlist_SelectedItemsCheckbox).performClick();
		waitFor(() -> list().getChildCount() > 0);
		assertEquals(View.VISIBLE, list().getChildAt(0).findViewById(R.id.news_entry_checkBox).getVisibility());
		playlist.get().findViewById(R.id.playlist_SelectAllItems).performClick();
		assertTrue(SocketService.m_PlaylistEntryAdapter.getItem(5).isChecked());
		SocketService.m_PlaylistEntryAdapter.getItem(0).setChecked(false);
		int shown = rows().size();
		playlist.get().findViewById(R.id.playlist_ActionDeleteSelected).performClick();
		// Every loaded row except row 0 is deleted, and songs that were never loaded stay: with 8
		// rows shown, 12 - 7 = 5 songs remain.
		waitFor(() -> stub.playlist.size() == 12 - (shown - 1));
		waitForLoad(2);
		assertEquals(0, (int) rows().get(0));
		// The first song survives at index 0.
		assertEquals("Polar Morning", stub.playlist.get(0).title);
	}

	@Test
	public void afterADeleteTheReloadedRowsAndTheSelectionButtonsStartOff() {
		setLongPlaylist(26, 0);
		openPlaylist();
		playlist.get().findViewById(R.id.playlist_SelectedItemsCheckbox).performClick();
		waitFor(() -> list().getChildCount() > 3);
		// Ticks rows 1 and 3 through their checkboxes, so the 26 songs become 24.
		list().getChildAt(1).findViewById(R.id.news_entry_checkBox).performClick();
		list().getChildAt(3).findViewById(R.id.news_entry_checkBox).performClick();
		playlist.get().findViewById(R.id.playlist_ActionDeleteSelected).performClick();
		waitFor(() -> stub.playlist.size() == 24);
		waitForLoad(2);
		scrollToTheEnd();
		waitForCovers();
		assertEquals(inOrder(24), rows());
		// No reloaded entry may be ticked or in checkbox state; after that, no row may show a
		// checkbox and both buttons must show their off images.
		for (int i = 0; i < 24; i++)
			assertFalse(SocketService.m_PlaylistEntryAdapter.getItem(i).isChecked() || SocketService.m_PlaylistEntryAdapter.getItem(i).checkboxState());
		for (int i = 0; i < list().getChildCount(); i++)
			assertNotEquals(View.VISIBLE, list().getChildAt(i).findViewById(R.id.news_entry_checkBox).getVisibility());
		assertEquals(R.drawable.selected_items_off,
				shadowOf(((ImageView) playlist.get().findViewById(R.id.playlist_SelectAllItems)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.selected_items_checkbox_off,
				shadowOf(((ImageView) playlist.get().findViewById(R.id.playlist_SelectedItemsCheckbox)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void playPauseButtonAndActionBar() {
		openPlaylist();
		// Waits until the stub is playing and the button has switched to the pause image.
		playlist.get().findViewById(R.id.playlist_PlayPauseActiveSong).performClick();
		waitFor(() -> stub.playing && shadowOf(((ImageView) playlist.get().findViewById(R.id.playlist_PlayPauseActiveSong))
				.getDrawable()).getCreatedFromResId() == R.drawable.ic_media_pause);

		shadowOf(playlist.get()).clickMenuItem(R.id.actionbar_remotecontrol);
		assertEquals(VelmeVanActivity.class.getName(), shadowOf(playlist.get()).getNextStartedActivity().getComponent().getClassName());
		shadowOf(playlist.get()).clickMenuItem(R.id.actionbar_library);
		assertEquals(LibraryActivity.class.getName(), shadowOf(playlist.get()).getNextStartedActivity().getComponent().getClassName());
		// Home starts an activity with NO_RATING set, and exit starts one with finishApplication
		// set.
		shadowOf(playlist.get()).clickMenuItem(android.R.id.home);
		assertTrue(shadowOf(playlist.get()).getNextStartedActivity().getBooleanExtra("NO_RATING", false));
		shadowOf(playlist.get()).clickMenuItem(R.id.actionbar_exit);
		Intent exit = shadowOf(playlist.get()).getNextStartedActivity();
		assertTrue(exit.getBooleanExtra("finishApplication", false));
	}
}
