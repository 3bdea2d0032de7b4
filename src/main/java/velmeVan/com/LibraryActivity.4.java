package velmeVan.com;
import android.os.Bundle;
import android.os.Parcelable;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;
import com.actionbarsherlock.app.SherlockActivity;

public class LibraryActivity extends SherlockActivity {
	// Declare views
    private ListView m_ListView_Artists;
    private ListView m_ListView_AlbumsFromArtists;
    private ListView m_ListView_SongsFromAlbumAndArtists;
    private ListView m_ListView_Albums;
    private ListView m_ListView_SongsFromAlbums;
    private ListView m_ListView_Genres;
    private ListView m_ListView_SongsFromGenre;
    private ListView m_ListView_Playlists;
    private ListView m_ListView_SongsFromPlaylist;
    private ListView m_ListView_SongsFromSearch;

    // Store information for the navigation
    private static String m_SelectedArtist;
    private String m_SelectedAlbumFromArtists;
    private String m_SelectedAlbumFromAlbums;
    private String m_SelectedGenre;
    private String m_SelectedPlaylist;
    private TextView m_IdentifierLibraryPath;
    private LinearLayout m_LibraryPathNavigationLayout;
    private LinearLayout m_LibraryMenuLayout;
    private String m_LibraryType;
    private boolean m_SongsListReady;
    private boolean m_AllItemsSelected;
    private Button m_ButtonListPreviousLibraryPath;
    private Button m_ButtonListNextLibraryPath;
    private TextView m_TextViewSearch_Title;
    private TextView m_TextViewSearch_Artist;
    private TextView m_TextViewSearch_Album;
    private TextView m_TextViewSearch_Genre;
    private int m_SearchRating;
	private ProgressBar m_ProgressBarLibraryPath;
    ViewFlipper m_FlipperArtistLibraryMain;
    ViewFlipper m_FlipperArtists;
    ViewFlipper m_FlipperAlbums;
    ViewFlipper m_FlipperGenres;
    ViewFlipper m_FlipperPlaylists;
    ViewFlipper m_FlipperSearch;

	/**
	 * Every view field read here must already be bound, since a null one throws a
	 * NullPointerException and aborts the save. Each key string must stay identical wherever this
	 * bundle is read back.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    // The base call goes first so the view hierarchy state is in the bundle before these
	    // entries are added.
	    super.onSaveInstanceState(outState);
		// A selection that is still null is stored as a null string, so reading it back gives null
		// rather than a default.
		outState.putString( "m_SelectedArtist", m_SelectedArtist );
		outState.putString( "m_SelectedAlbumFromArtists", m_SelectedAlbumFromArtists );
		outState.putString( "m_SelectedAlbumFromAlbums", m_SelectedAlbumFromAlbums );
		outState.putString( "m_SelectedGenre", m_SelectedGenre );
		outState.putString( "m_SelectedPlaylist", m_SelectedPlaylist );
		// The toString() call keeps only plain text, so any styling on the shown path is dropped.
		outState.putString( "m_IdentifierLibraryPath", m_IdentifierLibraryPath.getText().toString() );
		// Visibility is stored as the raw View constant, so it can be passed straight back to
		// setVisibility().
		outState.putInt( "m_LibraryPathNavigationLayoutVisibility", m_LibraryPathNavigationLayout.getVisibility() );
		outState.putInt( "m_LibraryMenuLayoutVisibility", m_LibraryMenuLayout.getVisibility() );
		outState.putString( "m_LibraryType", m_LibraryType );
		outState.putBoolean( "m_SongsListReadyBoolean", m_SongsListReady );
		outState.putBoolean( "m_AllItemsSelectedBoolean", m_AllItemsSelected );
		// Button enabled states are saved separately because they are set in code, not by the
		// layout.
		outState.putBoolean( "m_ButtonListPreviousLibraryPathEnable", m_ButtonListPreviousLibraryPath.isEnabled() );
		outState.putBoolean( "m_ButtonListNextLibraryPathEnable", m_ButtonListNextLibraryPath.isEnabled() );
		// Values that are in Search
		outState.putString( "m_TextViewSearch_Title", m_TextViewSearch_Title.getText().toString() );
		outState.putString( "m_TextViewSearch_Artist", m_TextViewSearch_Artist.getText().toString() );
		outState.putString( "m_TextViewSearch_Album", m_TextViewSearch_Album.getText().toString() );
		outState.putString( "m_TextViewSearch_Genre", m_TextViewSearch_Genre.getText().toString() );
		outState.putInt( "m_SearchRating", m_SearchRating );
		// Values that are in Layout
		// The ProgressBar visibility
		outState.putInt( "m_ProgressBarLibraryPathVisibility", m_ProgressBarLibraryPath.getVisibility() );
	    // The display of flipper
		outState.putInt( "m_FlipperArtistLibraryMainDisplay", m_FlipperArtistLibraryMain.getDisplayedChild() );
		// Each value is only a child index, so it is valid only while the flipper's children keep
		// the same order in the layout.
		outState.putInt( "m_FlipperArtistsDisplay", m_FlipperArtists.getDisplayedChild() );
		outState.putInt( "m_FlipperAlbumsDisplay", m_FlipperAlbums.getDisplayedChild() );
		outState.putInt( "m_FlipperGenresDisplay", m_FlipperGenres.getDisplayedChild() );
		outState.putInt( "m_FlipperPlaylistsDisplay", m_FlipperPlaylists.getDisplayedChild() );
		outState.putInt( "m_FlipperSearchDisplay", m_FlipperSearch.getDisplayedChild() );

		// Save the state of each list view into the bundle.
		Parcelable m_ListStateParcelable;
		// One local is reused for every list, which works because each state is put into the
		// bundle before the next call replaces it.
		m_ListStateParcelable = m_ListView_Artists.onSaveInstanceState();
			outState.putParcelable("m_ListView_Artists", m_ListStateParcelable);
		m_ListStateParcelable = m_ListView_AlbumsFromArtists.onSaveInstanceState();
			outState.putParcelable("m_ListView_AlbumsFromArtists", m_ListStateParcelable);
		m_ListStateParcelable = m_ListView_SongsFromAlbumAndArtists.onSaveInstanceState();
			outState.putParcelable("m_ListView_SongsFromAlbumAndArtists", m_ListStateParcelable);
		m_ListStateParcelable = m_ListView_Albums.onSaveInstanceState();
			outState.putParcelable("m_ListView_Albums", m_ListStateParcelable);
		m_ListStateParcelable = m_ListView_SongsFromAlbums.onSaveInstanceState();
			outState.putParcelable("m_ListView_SongsFromAlbums", m_ListStateParcelable);
		m_ListStateParcelable = m_ListView_Genres.onSaveInstanceState();
			outState.putParcelable("m_ListView_Genres", m_ListStateParcelable);
		m_ListStateParcelable = m_ListView_SongsFromGenre.onSaveInstanceState();
			outState.putParcelable("m_ListView_SongsFromGenre", m_ListStateParcelable);
		m_ListStateParcelable = m_ListView_Playlists.onSaveInstanceState();
			outState.putParcelable("m_ListView_Playlists", m_ListStateParcelable);
		m_ListStateParcelable = m_ListView_SongsFromPlaylist.onSaveInstanceState();
			outState.putParcelable("m_ListView_SongsFromPlaylist", m_ListStateParcelable);
		m_ListStateParcelable = m_ListView_SongsFromSearch.onSaveInstanceState();
			outState.putParcelable("m_ListView_SongsFromSearch", m_ListStateParcelable);

	}
}
