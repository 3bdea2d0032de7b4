/*
 * Base for the library tests. openLibrary connects, opens LibraryActivity from home and waits
 * until the overview shows the stub's counts: 2 playlists, 3 genres, 3 artists and 4 albums. home
 * and library hold the current controllers. homeToOverview replaces library with the new instance,
 * so later helpers always read the screen in front.
 */
package velmeVan.com;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.robolectric.android.controller.ActivityController;


/** Opens the library screen as the app does and works its lists. */
public abstract class LibraryScreen extends StubTest {
	protected ActivityController<MainActivity> home;
	protected ActivityController<LibraryActivity> library;

	protected LibraryActivity openLibrary() {
		home = connectHome();
		home.get().findViewById(R.id.ImageButtonFolder).performClick();
		library = AppHost.open(home, LibraryActivity.class);
		waitFor(() -> text(R.id.TextViewLibraryMain_Playlists).equals("Playlists\n(2)") && text(R.id.TextViewLibraryMain_Genres).equals("Genres\n(3)")
				&& text(R.id.TextViewLibraryMain_Artists).equals("Artists\n(3)") && text(R.id.TextViewLibraryMain_Albums).equals("Albums\n(4)"));
		return library.get();
	}

	/** The action bar's Home in a category: the library opens again (CLEAR_TOP) at its overview. */
	protected void homeToOverview() {
		shadowOf(library.get()).clickMenuItem(android.R.id.home);
		// The old instance is destroyed after the new one shows, as CLEAR_TOP removes it from the
		// stack.
		ActivityController<LibraryActivity> old = library;
		library = AppHost.open(old, LibraryActivity.class);
		old.destroy();
		// Child 0 of the main flipper is the overview.
		assertEquals(0, displayed(R.id.viewFlipper_MainLibrary));
	}

	protected String text(int a_Id) {
		return ((TextView) library.get().findViewById(a_Id)).getText().toString();
	}

	protected void click(int a_Id) {
		library.get().findViewById(a_Id).performClick();
	}

	protected ListView list(int a_Id) {
		return (ListView) library.get().findViewById(a_Id);
	}

	protected static List<String> names(ArrayAdapter<?> a_Adapter) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < a_Adapter.getCount(); i++) {
			Object entry = a_Adapter.getItem(i);
			// A row is either a library entry, read by its name, or a song, read by its title; any
			// other item type would throw ClassCastException.
			names.add(entry instanceof LibraryEntry ? ((LibraryEntry) entry).getName() : ((PlaylistEntry) entry).getTitle());
		}
		return names;
	}

	/** Waits for a_Count rows in the list, then taps row a_Position. */
	protected void tapRow(int a_ListId, int a_Count, int a_Position) {
		ListView list = list(a_ListId);
		// Requiring the child view too makes sure the row exists, since performItemClick is given
		// that view.
		waitFor(() -> list.getAdapter().getCount() == a_Count && list.getChildCount() > a_Position);
		list.performItemClick(list.getChildAt(a_Position), a_Position, list.getItemIdAtPosition(a_Position));
	}

	/** Long-presses row a_Position of the list and picks a_Title from its context menu. */
	protected void contextMenu(int a_ListId, int a_Position, String a_Title) {
		ListView list = list(a_ListId);
		waitFor(() -> list.getChildCount() > a_Position);
		// Waits for outstanding tasks before the long press, so the menu acts on the rows as they
		// stand.
		waitForTasks(false);
		longPress(list.getChildAt(a_Position), a_Title);
	}

	protected List<String> playlistTitles() {
		// Titles in the stub's playlist order, for comparing with what add, insert and play now
		// should produce.
		return stub.playlist.stream().map(s -> s.title).collect(Collectors.toList());
	}

	protected int displayed(int a_FlipperId) {
		// Index of the page the flipper shows; 0 is its first child.
		return ((ViewFlipper) library.get().findViewById(a_FlipperId)).getDisplayedChild();
	}
}
