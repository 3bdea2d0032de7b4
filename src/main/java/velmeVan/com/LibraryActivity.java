/*
 * Lets the user browse a remote music library by artist, album, genre, playlist or search and
 * queue songs from it, by exchanging Messenger messages with SocketService. Requests carry
 * mMessenger as replyTo. Replies reach IncomingHandler, which either refills top-level lists from
 * static "#"-separated strings on SocketService or hands drill-down payloads to AsyncTasks that
 * parse "@"-separated fields and add rows on the main thread. The adapters are static
 * SocketService fields, so their rows outlive this activity. m_LibraryType and m_SongsListReady
 * record the shown branch and page and route the select-all and selected-items buttons. onResume
 * registers the receiver and binds, and onPause undoes both.
 */
package velmeVan.com;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;
import com.actionbarsherlock.app.SherlockActivity;
import android.content.IntentFilter;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.os.Parcelable;
import android.graphics.BitmapFactory;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView.OnItemClickListener;
import com.actionbarsherlock.app.ActionBar;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.KeyEvent;
import com.actionbarsherlock.view.Menu;

/**
 * m_LibraryType holds the active branch tag and m_SongsListReady tells whether the shown page is a
 * song list. The selection buttons pass !m_SongsListReady as their library-entry flag, so the pair
 * decides which adapter a press reads. Most methods compare the tags with ==, which matches only
 * when both sides are the same interned literals, such as the ones assigned in this class. The
 * Previous and Next handlers use equals instead.
 */
public class LibraryActivity extends SherlockActivity
{
    //Controls
	private ImageButton m_LibraryCurrentLibraryImageButton;
	/**
	 * Each of these lists is bound in onCreate to an adapter that is a static field of
	 * SocketService. Its scroll state goes into the saved-instance bundle under the field's own
	 * name.
	 */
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
	private TextView m_IdentifierCurrentSong;
	private TextView m_IdentifierLibraryPath;
	/**
	 * Children 1 to 5 are selected by the Artists, Albums, Genres, Playlists and Search buttons,
	 * in that order. The displayed child index is saved and restored across recreation.
	 */
	ViewFlipper m_FlipperArtistLibraryMain;
	/**
	 * Each branch flipper moves from its list page toward its songs page. Item clicks and the Next
	 * button call showNext, Previous calls showPrevious, and the branch's database button resets
	 * it to child 0.
	 */
	ViewFlipper m_FlipperAlbums;
	ViewFlipper m_FlipperArtists;
	ViewFlipper m_FlipperGenres;
	ViewFlipper m_FlipperPlaylists;
	ViewFlipper m_FlipperSearch;
	private ImageButton m_ButtonLibrarySelectAllItems;
	private ImageButton m_ButtonLibraryActionAddSelectedItems;
	private ImageButton m_ButtonLibraryActionInsertSelectedItems;
	private ImageButton m_ButtonLibraryActionPlayNowSelectedItems;
	private ImageButton m_ButtonLibraryActiveSongPlayPause;
	private ImageButton m_ButtonDatabaseSongs;
	private ImageButton m_ButtonDatabaseArtists;
	private ImageButton m_ButtonDatabaseAlbums;
	private ImageButton m_ButtonDatabaseGenres;
	private ImageButton m_ButtonDatabasePlaylists;
	private ImageButton m_ButtonDatabaseSearch;
	private Button m_ButtonListPreviousLibraryPath;
	private Button m_ButtonListNextLibraryPath;
	private LinearLayout m_LibraryPathNavigationLayout;
	private ProgressBar m_ProgressBarLibraryPath;
	private TextView m_TextViewSearch_Title;
	private TextView m_TextViewSearch_Artist;
	private TextView m_TextViewSearch_Album;
	private TextView m_TextViewSearch_Genre;
	private ImageButton m_ImageButtonSearch_Rating;
	private LinearLayout m_LibraryMenuLayout;
	private Button m_ButtonSearchStart;
	private Button m_ButtonSearchClear;
	/**
	 * Scaled once in onCreate to 100 by 100, or to 50 by 50 when SocketService.ScreenWidth is at
	 * most 320. It is used as the cover of every row that the entry parsers and the tasks create.
	 */
	private Bitmap m_BitmapMediaMonkey = null;
	
	/**
	 * Entries in the library strings are split on "#", and the fields inside one entry on "@".
	 * addSelectedItems also joins its outgoing lists with a literal "@".
	 */
	final String SEPERATOR_ITEMS = "#";
	final String SEPERATOR_ITEM_PROPERTIES = "@";
	/**
	 * Used three ways: as the number of entries popped when a list is refilled, as the look-ahead
	 * window in the scroll listeners, and as the per-pixel multiplier in the touch listeners.
	 */
	final int VISIBLE_ENTRY_COUNT = 8;
	
	//Service stuff
	boolean mIsBound;
    /**
     * True between onResume and onPause.
     */
    public boolean mIsRunning = false;
	/**
	 * Set in onServiceConnected and nulled only in onServiceDisconnected. mIsBound is set by
	 * doBindService and cleared by doUnbindService, and it only says that a bind was requested,
	 * not that this field holds a connection. That is why most senders test both.
	 */
	Messenger mService = null;
	/**
	 * Set as replyTo on the outgoing requests so that replies come back to IncomingHandler. The
	 * handler is created while the activity is constructed, so it runs on the main thread and may
	 * touch views directly.
	 */
	final Messenger mMessenger = new Messenger(new IncomingHandler());
	
	/**
	 * Initialised from the PlaybackState extra and updated by MSG_PLAYBACK_STATE replies. It
	 * drives the play/pause icon, and the play/pause button sends its current value as
	 * PLAYBACK_STATE.
	 */
	boolean m_PlaybackState = false;
	/**
	 * One start point shared by the four list touch listeners. ACTION_DOWN sets it, and each
	 * upward ACTION_MOVE moves its y to the finger.
	 */
	private PointF m_StartPointTouch = new PointF();
	
	//Library-List adapter
	private LibraryEntryAdapter m_ArtistArrayAdapter = null;
	/**
	 * Assigned in onCreate from static SocketService adapters, so they are null before onCreate
	 * and keep their rows when the activity is recreated. Library adapters hold LibraryEntry rows
	 * and song adapters hold PlaylistEntry rows. Both kinds carry the checked flag that the
	 * selection buttons read and write.
	 */
	private LibraryEntryAdapter m_AlbumsFromArtistArrayAdapter = null;
	private PlaylistEntryAdapter m_SongsFromAlbumAndArtistArrayAdapter = null;
	private LibraryEntryAdapter m_AlbumArrayAdapter = null;
	private PlaylistEntryAdapter m_SongsFromAlbumArrayAdapter = null;
	private LibraryEntryAdapter m_GenresArrayAdapter = null;
	private PlaylistEntryAdapter m_SongsFromGenreArrayAdapter = null;
	private LibraryEntryAdapter m_PlaylistsArrayAdapter = null;
	private PlaylistEntryAdapter m_SongsFromPlaylistArrayAdapter = null;
	
	private PlaylistEntryAdapter m_SongsFromSearchArrayAdapter = null;
	
	/**
	 * -1 means no rating filter. Otherwise the value is 10 to 100 in steps of 10, set by the
	 * rating touch listener and sent as RATING by the search button.
	 */
	private int m_SearchRating = -1;
	
	//Context menu TAG
	private int m_ContextMenuViewID = 0;
	
	/**
	 * Empty until a database button is pressed, then one of "Artists", "Albums_From_Artist",
	 * "Albums", "Genres", "Playlists" or "Search". onCreateOptionsMenu shows it as the subtitle,
	 * and the Home item uses its emptiness to choose between reopening this screen and leaving it.
	 */
	private String m_LibraryType = "";
	/**
	 * True once the shown page is a song list. It is set by the Next button on the last flipper
	 * page and by each row that AddSongsTask publishes, and cleared by the database buttons and by
	 * Previous on page 0.
	 */
	private boolean m_SongsListReady = false;
	/**
	 * Toggle state of the select-all button. Each page change that calls
	 * deselectAllItemsAndSetButtonToDefault resets it to false.
	 */
	private boolean m_AllItemsSelected = false;
	
	/**
	 * Static, so the last clicked artist is shared by every instance. It fills ARTIST in
	 * album-from-artist requests and the context-menu header, and the album row with ID -1 acts on
	 * this artist as a whole.
	 */
	private static String m_SelectedArtist;
	/**
	 * These selections are saved and restored with the instance state. m_SelectedAlbumFromArtists
	 * also forms the second line of the path label on the artist songs page.
	 */
	private String m_SelectedAlbumFromArtists;
	private String m_SelectedAlbumFromAlbums;
	private String m_SelectedGenre;
	private String m_SelectedPlaylist;
	
	//Enable or disable the insert and play-now buttons for selected items
	private void setSelectedItemsState(boolean a_State)
	{
		// Only the insert and play-now buttons change here; the add button stays enabled. Callers
		// pass false only when Helper.PRO_VERSION is off, and pass true unconditionally when a
		// song page is reached.
		m_ButtonLibraryActionInsertSelectedItems.setEnabled(a_State);		
		m_ButtonLibraryActionPlayNowSelectedItems.setEnabled(a_State);	

        if(a_State)
		{
			m_ButtonLibraryActionInsertSelectedItems.setImageResource(R.drawable.selected_items_insert);
			m_ButtonLibraryActionPlayNowSelectedItems.setImageResource(R.drawable.selected_items_play_now);
		}
		else
		{
			m_ButtonLibraryActionInsertSelectedItems.setImageResource(R.drawable.selected_items_insert_off);
			m_ButtonLibraryActionPlayNowSelectedItems.setImageResource(R.drawable.selected_items_play_now_off);
		}
	}	
	
	/**
	 * Sends a_Message if a connection exists and otherwise drops it without notice; a_Command only
	 * labels the log line. Remote and other exceptions are both caught, so callers get no
	 * exception from the send.
	 */
	private void sendServiceMessage(Message a_Message, String a_Command)
	{
		try
		{
			if(mService != null)
			{
				mService.send(a_Message);
			}
		}
		catch (RemoteException e1)
		{
			if(Helper.LOG)
			{
				e1.printStackTrace();
				Log.v("RemoteException: Couldn't send message " + a_Command + ": ", e1.toString());
			}
	   	}
	    catch (Exception e1)
		{
			if(Helper.LOG)
			{
				e1.printStackTrace();
				Log.v("Exception: Couldn't send message " + a_Command + ": ", e1.toString());
			}
	    }
	}
	
	/**
	 * Linear scan of SocketService.m_PlaylistEntryAdapter. It returns the first entry whose track
	 * number equals a_TrackNumber, or null when none matches or the adapter is empty.
	 */
	private PlaylistEntry findItemByTrackNumber(final int a_TrackNumber)
	{
		PlaylistEntry entry = null;
		
		for(int i=0; i< SocketService.m_PlaylistEntryAdapter.getCount(); i++)
		{
			entry = SocketService.m_PlaylistEntryAdapter.getItem(i);
			if(entry.getTrackNumber().intValue() == a_TrackNumber) 
			{
				return entry;
			}
		}
		return null;
	}
	
	/**
	 * Clears the checks on the list that the current tag and m_SongsListReady point at. The
	 * Previous, Next and item-click handlers call it after flipping but before m_SongsListReady
	 * changes, so in the normal flow it clears the page being left. The select-all icon is reset
	 * to the off image.
	 */
	private void deselectAllItemsAndSetButtonToDefault()
	{
		m_AllItemsSelected = false;
		selectAllItems(m_LibraryType, !m_SongsListReady, m_AllItemsSelected); //Deselect current view
		
		m_ButtonLibrarySelectAllItems.setImageResource(R.drawable.selected_items_off);
	}
	
	private ServiceConnection mConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
		    // This is called when the connection with the service has been
		    // established; register this activity with the service.
	    	mService = new Messenger(service);
		    // Only RemoteException can escape the send here. IncomingHandler reacts to
		    // MSG_REGISTER_CLIENT_SUCCEEDED by requesting any library counts still at 0.
		    try
		    {
		        // MSG_REGISTER_CLIENT registers this activity. replyTo carries mMessenger so the service
		        // can answer through IncomingHandler, and the bundle flag marks the sender as the
		        // library screen.
		        Message msg = Message.obtain(null, SocketService.MSG_REGISTER_CLIENT);
		        msg.replyTo = mMessenger;
                Bundle b = new Bundle();
                b.putBoolean("LibraryActivityEnabled", true);
                msg.setData(b);
		        mService.send(msg);
		    }
		    catch (RemoteException e)
		    {
		        // In this case the service has crashed before we could even do anything with it
		    }
	    }
	
		// Only mService is cleared. mIsBound stays true, so a later doUnbindService still unbinds.
		@Override
	    public void onServiceDisconnected(ComponentName className)
	    {
	        // This is called when the connection with the service has been
	        // unexpectedly disconnected.
	        mService = null;
		}
	};
	
    /**
     * Sends MSG_ADD_SONGS_TO_PLAYLIST with the song list in "SONGS". An empty string sends nothing.
     * With a_AfterCurrentSong the "NEXT" key is added, otherwise it is left out of the bundle.
     */
    private void addSongsToPlaylist(final String a_Songs, final boolean a_AfterCurrentSong)
    {
		// a_Songs must be non-null, since length() is called on it. replyTo lets any modification
		// reply reach IncomingHandler, which shows a toast for the known PLAYLIST_ADD_* codes.
		if(a_Songs.length() > 0)
        {
    		Message msgAddSongToActivePL = Message.obtain(null, SocketService.MSG_ADD_SONGS_TO_PLAYLIST);
    		msgAddSongToActivePL.replyTo = mMessenger;
        	Bundle bBundle = new Bundle();  		
    		bBundle.putString("SONGS", a_Songs);
    		if(a_AfterCurrentSong)
    		{
    			bBundle.putString("NEXT", "1"); //add the songs behind the active song
    		}
    		msgAddSongToActivePL.setData(bBundle);

    		// Only RemoteException is caught here, unlike sendServiceMessage. With no connection
    		// the message is dropped without notice.
    		try
    		{
    			if(mService != null)
    			{
    				mService.send(msgAddSongToActivePL);
    			}
    		}
    		catch (RemoteException e)
    		{
    			if(Helper.LOG)
    			{
    				e.printStackTrace();
    				Log.v("Couldn't send message MSG_ADD_SONGS_TO_PLAYLIST: ", e.toString());
    			}
    		}
    	}
    }
	
    /**
     * MSG_ADD_MULTIPLE_ARTISTS_TO_PLAYLIST carries the selected artists under "ARTIST". It follows
     * the same empty-input and "NEXT" rules as addSongsToPlaylist.
     */
    private void addSongsFromArtistsToPlaylist(final String a_Artists, final boolean a_AfterCurrentSong)
    {
		if(a_Artists.length() > 0)
        {
			Message msgAddSongToActivePL = Message.obtain(null, SocketService.MSG_ADD_MULTIPLE_ARTISTS_TO_PLAYLIST);
			msgAddSongToActivePL.replyTo = mMessenger;
        	Bundle bBundle = new Bundle();  		
			bBundle.putString("ARTIST", a_Artists);
    		if(a_AfterCurrentSong)
    		{
    			bBundle.putString("NEXT", "1"); //add the songs behind the active song
    		}
    		msgAddSongToActivePL.setData(bBundle);

    		try
    		{
    			if(mService != null)
    			{
    				mService.send(msgAddSongToActivePL);
    			}
    		}
    		catch (RemoteException e)
    		{
    			if(Helper.LOG)
    			{
    				e.printStackTrace();
    				Log.v("Couldn't send message MSG_ADD_MULTIPLE_ARTISTS_TO_PLAYLIST: ", e.toString());
    			}
    		}
    	}
    }

    /**
     * MSG_ADD_MULTIPLE_ALBUMS_FROM_ARTIST_TO_PLAYLIST carries albums chosen under an artist.
     * MSG_ADD_MULTIPLE_ALBUMS_TO_PLAYLIST below uses the same "ALBUM" key for the plain album list,
     * so only the message code tells them apart.
     */
    private void addSongsFromAlbumsFromArtistToPlaylist(final String a_Albums, final boolean a_AfterCurrentSong)
    {
		if(a_Albums.length() > 0)
        {
    		Message msgAddSongToActivePL = Message.obtain(null, SocketService.MSG_ADD_MULTIPLE_ALBUMS_FROM_ARTIST_TO_PLAYLIST);
    		msgAddSongToActivePL.replyTo = mMessenger;
        	Bundle bBundle = new Bundle();  		
    		bBundle.putString("ALBUM", a_Albums);
    		if(a_AfterCurrentSong)
    		{
    			bBundle.putString("NEXT", "1"); //add the songs behind the active song
    		}
    		msgAddSongToActivePL.setData(bBundle);

    		try
    		{
    			if(mService != null)
    			{
            		mService.send(msgAddSongToActivePL);
    			}
    		}
    		catch (RemoteException e)
    		{
    			if(Helper.LOG)
    			{
    				e.printStackTrace();
    				Log.v("Couldn't send message MSG_ADD_MULTIPLE_ALBUMS_FROM_ARTIST_TO_PLAYLIST: ", e.toString());
    			}
    		}
    	}
    }
	
    /**
     * Serves the top-level Albums list. It is called from addSelectedItems and from the context
     * menu's Play Next and Play Now, which pass one album name. Input must be non-null, an empty
     * string sends nothing, and a_AfterCurrentSong adds "NEXT" = "1".
     */
    private void addSongsFromAlbumsToPlaylist(final String a_Albums, final boolean a_AfterCurrentSong)
    {
		if(a_Albums.length() > 0)
        {
			Message msgAddSongToActivePL = Message.obtain(null, SocketService.MSG_ADD_MULTIPLE_ALBUMS_TO_PLAYLIST);
			msgAddSongToActivePL.replyTo = mMessenger;
        	Bundle bBundle = new Bundle();  		
			bBundle.putString("ALBUM", a_Albums);
    		if(a_AfterCurrentSong)
    		{
    			bBundle.putString("NEXT", "1"); //add the songs behind the active song
    		}
    		msgAddSongToActivePL.setData(bBundle);

    		try
    		{
    			if(mService != null)
    			{
        			mService.send(msgAddSongToActivePL);
    			}
    		}
    		catch (RemoteException e)
    		{
    			if(Helper.LOG)
    			{
    				e.printStackTrace();
    				Log.v("Couldn't send message MSG_ADD_MULTIPLE_ALBUMS_TO_PLAYLIST: ", e.toString());
    			}
    		}
    	}
    }
	
    /**
     * MSG_ADD_MULTIPLE_GENRES_TO_PLAYLIST carries genres under "GENRE". The empty-input and "NEXT"
     * rules match the other add methods.
     */
    private void addSongsFromGenresToPlaylist(final String a_Genres, final boolean a_AfterCurrentSong)
    {
		if(a_Genres.length() > 0)
        {
			Message msgAddSongToActivePL = Message.obtain(null, SocketService.MSG_ADD_MULTIPLE_GENRES_TO_PLAYLIST);
			msgAddSongToActivePL.replyTo = mMessenger;
        	Bundle bBundle = new Bundle();  		
			bBundle.putString("GENRE", a_Genres);			
    		if(a_AfterCurrentSong)
    		{
    			bBundle.putString("NEXT", "1"); //add the songs behind the active song
    		}
    		msgAddSongToActivePL.setData(bBundle);

    		try
    		{
    			if(mService != null)
    			{
        			mService.send(msgAddSongToActivePL);
    			}
    		}
    		catch (RemoteException e)
    		{
    			if(Helper.LOG)
    			{
    				e.printStackTrace();
    				Log.v("Couldn't send message MSG_ADD_MULTIPLE_GENRES_TO_PLAYLIST: ", e.toString());
    			}
    		}
    	}
    }

    /**
     * MSG_ADD_MULTIPLE_PLAYLISTS_TO_PLAYLIST carries playlists under "PLAYLIST". The empty-input and
     * "NEXT" rules match the other add methods.
     */
    private void addSongsFromPlaylistsToPlaylist(final String a_Playlists, final boolean a_AfterCurrentSong)
    {
		if(a_Playlists.length() > 0)
        {
			Message msgAddSongToActivePL = Message.obtain(null, SocketService.MSG_ADD_MULTIPLE_PLAYLISTS_TO_PLAYLIST);
			msgAddSongToActivePL.replyTo = mMessenger;
        	Bundle bBundle = new Bundle();  		
			bBundle.putString("PLAYLIST", a_Playlists);			
    		if(a_AfterCurrentSong)
    		{
    			bBundle.putString("NEXT", "1"); //add the songs behind the active song
    		}
    		msgAddSongToActivePL.setData(bBundle);

    		try
    		{
    			if(mService != null)
    			{
        			mService.send(msgAddSongToActivePL);
    			}
    		}
    		catch (RemoteException e)
    		{
    			if(Helper.LOG)
    			{
    				e.printStackTrace();
    				Log.v("Couldn't send message MSG_ADD_MULTIPLE_PLAYLISTS_TO_PLAYLIST: ", e.toString());
    			}
    		}
    	}
    }
    
    /**
     * Sets every row's checked flag to a_SelectAllItems on the list chosen by a_Type and
     * a_LibraryEntry, then notifies the adapter so the check boxes redraw. a_LibraryEntry true
     * targets the library-entry page and false the song page. "Artists" and "Albums_From_Artist"
     * share one song adapter. A tag that is not listed, or is not the same reference as these
     * literals, changes nothing.
     */
    private void selectAllItems(final String a_Type, final boolean a_LibraryEntry, final boolean a_SelectAllItems)
    {
    	if(a_LibraryEntry)
    	{
        	if(a_Type == "Artists")
        	{
    			for(int i=0; i < m_ArtistArrayAdapter.getCount(); i++)
    			{
    				LibraryEntry entry = m_ArtistArrayAdapter.getItem(i);
    		        entry.setChecked(a_SelectAllItems);
    			}
    			m_ArtistArrayAdapter.notifyDataSetChanged();
        	}
        	else if(a_Type == "Albums_From_Artist")
        	{
    			for(int i=0; i < m_AlbumsFromArtistArrayAdapter.getCount(); i++)
    			{
    				LibraryEntry entry = m_AlbumsFromArtistArrayAdapter.getItem(i);
    				// The row with ID -1, added by AddAlbumsFromArtistTask through its extra-flag
    				// constructor, is never checked or unchecked here. Select-all therefore covers
    				// only the rows with other IDs.
    				if(entry.getID().intValue() != -1)
    				{
    					entry.setChecked(a_SelectAllItems);
    				}
    			}
    			m_AlbumsFromArtistArrayAdapter.notifyDataSetChanged();
        	}
        	else if(a_Type == "Albums")
        	{
    			for(int i=0; i < m_AlbumArrayAdapter.getCount(); i++)
    			{
    				LibraryEntry entry = m_AlbumArrayAdapter.getItem(i);
    		        entry.setChecked(a_SelectAllItems);
    			}
    			m_AlbumArrayAdapter.notifyDataSetChanged();
        	}
    		else if(a_Type == "Genres")
    		{
    			for(int i=0; i < m_GenresArrayAdapter.getCount(); i++)
    			{
    				LibraryEntry entry = m_GenresArrayAdapter.getItem(i);
    		        entry.setChecked(a_SelectAllItems);
    			}
    			m_GenresArrayAdapter.notifyDataSetChanged();
    		}
        	else if (a_Type == "Playlists")
        	{
    			for(int i=0; i < m_PlaylistsArrayAdapter.getCount(); i++)
    			{
    				LibraryEntry entry = m_PlaylistsArrayAdapter.getItem(i);
    		        entry.setChecked(a_SelectAllItems);
    			}
    			m_PlaylistsArrayAdapter.notifyDataSetChanged();
    		}
    	}
    	else
    	{
        	if(a_Type == "Artists" || a_Type == "Albums_From_Artist")
        	{
    			for(int i=0; i < m_SongsFromAlbumAndArtistArrayAdapter.getCount(); i++)
    			{
    				PlaylistEntry entry = m_SongsFromAlbumAndArtistArrayAdapter.getItem(i);
    		        entry.setChecked(a_SelectAllItems);
    			}
    			m_SongsFromAlbumAndArtistArrayAdapter.notifyDataSetChanged();
        	}
        	else if(a_Type == "Albums")
        	{
    			for(int i=0; i < m_SongsFromAlbumArrayAdapter.getCount(); i++)
    			{
    				PlaylistEntry entry = m_SongsFromAlbumArrayAdapter.getItem(i);
    		        entry.setChecked(a_SelectAllItems);
    			}
    			m_SongsFromAlbumArrayAdapter.notifyDataSetChanged();
        	}
        	else if(a_Type == "Genres")
        	{
    			for(int i=0; i < m_SongsFromGenreArrayAdapter.getCount(); i++)
    			{
    				PlaylistEntry entry = m_SongsFromGenreArrayAdapter.getItem(i);
    		        entry.setChecked(a_SelectAllItems);
    			}
    			m_SongsFromGenreArrayAdapter.notifyDataSetChanged();
    		}
        	else if (a_Type == "Playlists")
        	{
    			for(int i=0; i < m_SongsFromPlaylistArrayAdapter.getCount(); i++)
    			{
    				PlaylistEntry entry = m_SongsFromPlaylistArrayAdapter.getItem(i);
    		        entry.setChecked(a_SelectAllItems);
    			}
    			m_SongsFromPlaylistArrayAdapter.notifyDataSetChanged();
    		}
    		else if(a_Type == "Search")
    		{
    			for(int i=0; i < m_SongsFromSearchArrayAdapter.getCount(); i++)
    			{
    				PlaylistEntry entry = m_SongsFromSearchArrayAdapter.getItem(i);
    		        entry.setChecked(a_SelectAllItems);
    			}
    			m_SongsFromSearchArrayAdapter.notifyDataSetChanged();			
    		}
    	}
    }

	/**
	 * Passed to registerReceiver so that onReceive runs on the main thread, the thread that
	 * created this handler.
	 */
	private final Handler mHandler = new Handler();
	
	private final BroadcastReceiver mIntentReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
		    // onResume registers only SERVICE_UPDATE, so other actions are not expected here.
		    if (action.equals(SocketService.SERVICE_UPDATE))
		    {
		    	// A missing CONNECTION extra reads as 2. Any state other than 1 unbinds, and
		    	// doUnbindService does nothing if already unbound. State 5 also shows the
		    	// server-closed toast, and in every such case the play queue is flagged as
		    	// modified for the next playlist request.
		    	int connectionState = intent.getIntExtra("CONNECTION", 2);
		    	if(connectionState != 1)
		    	{
		    		doUnbindService();
		    		if(connectionState == 5)
		    		{
		    			Toast.makeText(LibraryActivity.this, "Connection has been closed by Server!", Toast.LENGTH_LONG).show();
		    		}
		    		SocketService.m_PlaylistModified = true;
		    	}
		    }
		}
	};


	/**
	 * Joins the checked rows of the list chosen by a_Type and a_Artist_Albums into one
	 * "@"-separated string and sends it in one message. Example: Artists [A, B, C] with A and C
	 * checked gives "A@C" for addSongsFromArtistsToPlaylist, and nSelected only decides whether a
	 * separator comes first. Library pages send names, or for Playlists a path (player 1) or an
	 * ID. Song pages send paths. Nothing checked means nothing is sent.
	 */
	private void addSelectedItems(String a_Type, boolean a_Artist_Albums, boolean a_AfterCurrentSong)
	{
		if(a_Artist_Albums)
		{
			String sText = "";
			int nSelected = 0;
			if(a_Type=="Artists")
			{
				for(int i=0;i<m_ArtistArrayAdapter.getCount();i++)
				{
					LibraryEntry mEntry = m_ArtistArrayAdapter.getItem(i);
					if(mEntry.isChecked())
					{
						if(nSelected!=0)
							sText+="@";
						sText += mEntry.getName();
						nSelected++;
					}
				}
				if(sText.length()>0)
					addSongsFromArtistsToPlaylist(sText,a_AfterCurrentSong);
			}
			else if(a_Type=="Albums_From_Artist")
			{
				for(int i=0;i<m_AlbumsFromArtistArrayAdapter.getCount();i++)
				{
					LibraryEntry mEntry = m_AlbumsFromArtistArrayAdapter.getItem(i);
					if(mEntry.isChecked())
					{
						if(nSelected!=0)
							sText+="@";
						sText += mEntry.getName();
						nSelected++;
					}
				}
				if(sText.length()>0)
					addSongsFromAlbumsFromArtistToPlaylist(sText,a_AfterCurrentSong);
			}
			else if(a_Type=="Albums")
			{
				for(int i=0;i<m_AlbumArrayAdapter.getCount();i++)
				{
					LibraryEntry mEntry = m_AlbumArrayAdapter.getItem(i);
					if(mEntry.isChecked())
					{
						if(nSelected!=0)
							sText+="@";
						sText += mEntry.getName();
						nSelected++;
					}
				}
				if(sText.length()>0)
					addSongsFromAlbumsToPlaylist(sText,a_AfterCurrentSong);
			}
			else if(a_Type=="Genres")
			{
				for(int i=0;i<m_GenresArrayAdapter.getCount();i++)
				{
					LibraryEntry mEntry = m_GenresArrayAdapter.getItem(i);
					if(mEntry.isChecked())
					{
						if(nSelected!=0)
							sText+="@";
						sText += mEntry.getName();
						nSelected++;
					}
				}
				if(sText.length()>0)
					addSongsFromGenresToPlaylist(sText,a_AfterCurrentSong);
			}
			else if(a_Type=="Playlists")
			{
				for(int i=0;i<m_PlaylistsArrayAdapter.getCount();i++)
				{
					LibraryEntry mEntry = m_PlaylistsArrayAdapter.getItem(i);
					if(mEntry.isChecked())
					{
						if(nSelected!=0)
							sText+="@";
						// player 1 identifies playlists by path, the others by id
						if(SocketService.m_Player==1)
							sText += mEntry.getPath();
						else
							sText += mEntry.getID();
						nSelected++;
					}
				}
				if(sText.length()>0)
					addSongsFromPlaylistsToPlaylist(sText,a_AfterCurrentSong);
			}
		}
		else
		{
			String sText = "";
			int nSelected = 0;
			// Every song-page branch ends in the single addSongsToPlaylist call below. The Artists
			// and Albums_From_Artist tags share the album-and-artist songs adapter.
			if(a_Type=="Artists" || a_Type=="Albums_From_Artist")
			{
				for(int i=0;i<m_SongsFromAlbumAndArtistArrayAdapter.getCount();i++)
				{
					PlaylistEntry mEntry = m_SongsFromAlbumAndArtistArrayAdapter.getItem(i);
					if(mEntry.isChecked())
					{
						if(nSelected!=0)
							sText+="@";
						sText += mEntry.getPath();
						nSelected++;
					}
				}
			}
			else if(a_Type=="Albums")
			{
				for(int i=0;i<m_SongsFromAlbumArrayAdapter.getCount();i++)
				{
					PlaylistEntry mEntry = m_SongsFromAlbumArrayAdapter.getItem(i);
					if(mEntry.isChecked())
					{
						if(nSelected!=0)
							sText+="@";
						sText += mEntry.getPath();
						nSelected++;
					}
				}
			}
			else if(a_Type=="Genres")
			{
				for(int i=0;i<m_SongsFromGenreArrayAdapter.getCount();i++)
				{
					PlaylistEntry mEntry = m_SongsFromGenreArrayAdapter.getItem(i);
					if(mEntry.isChecked())
					{
						if(nSelected!=0)
							sText+="@";
						sText += mEntry.getPath();
						nSelected++;
					}
				}
			}
			else if(a_Type=="Playlists")
			{
				for(int i=0;i<m_SongsFromPlaylistArrayAdapter.getCount();i++)
				{
					PlaylistEntry mEntry = m_SongsFromPlaylistArrayAdapter.getItem(i);
					if(mEntry.isChecked())
					{
						if(nSelected!=0)
							sText+="@";
						sText += mEntry.getPath();
						nSelected++;
					}
				}
			}
			else if(a_Type=="Search")
			{
				for(int i=0;i<m_SongsFromSearchArrayAdapter.getCount();i++)
				{
					PlaylistEntry mEntry = m_SongsFromSearchArrayAdapter.getItem(i);
					if(mEntry.isChecked())
					{
						if(nSelected!=0)
							sText+="@";
						sText += mEntry.getPath();
						nSelected++;
					}
				}
			}
			if(sText.length()>0)
				addSongsToPlaylist(sText,a_AfterCurrentSong);
		}
	}

	/**
	 * Same as addSelectedItems with a_AfterCurrentSong true, which adds "NEXT" = "1" to the
	 * message.
	 */
	private void insertSelectedItems(String a_Type, boolean a_Artist_Albums)
	{
		addSelectedItems(a_Type,a_Artist_Albums,true);
	}

	/**
	 * Sends directly on mService, so mService must be non-null. The context-menu Play Now paths
	 * check mIsBound && mService != null before calling it. Only RemoteException is caught.
	 */
	private void clearPlaylist()
	{
		Message msgClearPL = Message.obtain(null, SocketService.MSG_CLEAR_PLAYLIST);
		msgClearPL.replyTo = mMessenger;
		try
		{
			mService.send(msgClearPL);
		}
		catch(RemoteException e)
		{
			if(Helper.LOG)
			{
				e.printStackTrace();
				Log.v("Couldn't send message MSG_CLEAR_PLAYLIST: ",e.toString());
			}
		}
	}

	/**
	 * Play-now order: the clear goes first so that the added items replace the queue, the add
	 * follows without "NEXT", and MSG_SET_PLAYLIST_FOCUS with PLAY true comes last. Without a
	 * connection all three are dropped without notice.
	 */
	private void playNowSelectedItems(String a_Type, boolean a_Artist_Albums)
	{
		Message msgClearPL = Message.obtain(null, SocketService.MSG_CLEAR_PLAYLIST);
		msgClearPL.replyTo = mMessenger;
		sendServiceMessage(msgClearPL,"MSG_CLEAR_PLAYLIST");

		addSelectedItems(a_Type,a_Artist_Albums,false);

		Message msgFocusPL = Message.obtain(null, SocketService.MSG_SET_PLAYLIST_FOCUS);
		Bundle b = new Bundle();
		b.putBoolean("PLAY",true);
		msgFocusPL.setData(b);
		msgFocusPL.replyTo = mMessenger;
		sendServiceMessage(msgFocusPL,"MSG_SET_PLAYLIST_FOCUS");
	}

	private void addArtistEntryToAdapter(String a_Entry)
	{
		int posSep = a_Entry.indexOf(SEPERATOR_ITEM_PROPERTIES);
		if(posSep>=0)
		{
			int iId = 0;
			Bitmap cover = null;
			boolean bDecode = false;
			int scaleSize = 100;
			if(SocketService.ScreenWidth<=320)
				scaleSize = 50;

			String id = a_Entry.substring(0,posSep);
			String name = a_Entry.substring(posSep+1);
			String trackCounter = "";
			if(name.length()<=0)
				name = "";
			else
			{
				posSep = name.indexOf(SEPERATOR_ITEM_PROPERTIES);
				if(posSep>=0)
				{
					String temp = name;
					name = temp.substring(0,posSep);
					trackCounter = temp.substring(posSep+1);
					trackCounter += "Tracks";
				}
			}
			if(bDecode)
				cover = Bitmap.createScaledBitmap(cover,scaleSize,scaleSize,false);
			else
				cover = m_BitmapMediaMonkey;

			try
			{
				iId = Integer.parseInt(id);
			}
			catch(NumberFormatException ex)
			{
				if(Helper.LOG)
					ex.printStackTrace();
			}
			m_ArtistArrayAdapter.add(new LibraryEntry(iId,name,trackCounter,cover,"",false));
		}
	}

	/**
	 * Moves one entry from the front of SocketService.m_LibraryAllArtistsAdded into the artists
	 * adapter and shortens the static string. Example: "1@A#2@B" adds "1@A" and leaves "2@B", and
	 * the next call adds "2@B" and leaves "". An empty string makes this a no-op, which is what
	 * ends the refill loops and the scroll and touch loading.
	 */
	private void addArtistEntry()
	{
		if(SocketService.m_LibraryAllArtistsAdded.length()>0)
		{
			String sEntry = "";
			int pos = SocketService.m_LibraryAllArtistsAdded.indexOf(SEPERATOR_ITEMS);
			if(pos>=0)
			{
				sEntry = SocketService.m_LibraryAllArtistsAdded.substring(0,pos);
				SocketService.m_LibraryAllArtistsAdded = SocketService.m_LibraryAllArtistsAdded.substring(pos+1,SocketService.m_LibraryAllArtistsAdded.length());
				addArtistEntryToAdapter(sEntry);
			}
			else
			{
				addArtistEntryToAdapter(SocketService.m_LibraryAllArtistsAdded);
				SocketService.m_LibraryAllArtistsAdded = "";
			}
		}
	}

	/**
	 * Parses name@count with the ID fixed at 0. Unlike the artist parser, the counter gets no
	 * "Tracks" suffix. Example: "Blue@9" gives name "Blue" and counter "9", "Blue@" gives an empty
	 * counter, and an entry without "@" adds nothing.
	 */
	private void addAlbumEntryToAdapter(String a_Entry)
	{
		int posSep = a_Entry.indexOf(SEPERATOR_ITEM_PROPERTIES);
		if(posSep>=0)
		{
			Bitmap cover = null;
			boolean bDecode = false;
			int scaleSize = 100;

			if(SocketService.ScreenWidth<=320)
				scaleSize = 50;

			String name = a_Entry.substring(0,posSep);
			String trackCounter = "";
			if(a_Entry.length()>posSep+1)
				trackCounter = a_Entry.substring(posSep+1);

			if(bDecode)
				cover = Bitmap.createScaledBitmap(cover,scaleSize,scaleSize,false);
			else
				cover = m_BitmapMediaMonkey;

			m_AlbumArrayAdapter.add(new LibraryEntry(0,name,trackCounter,cover,"",false));
		}
	}

	/**
	 * Album counterpart of addArtistEntry. It consumes SocketService.m_LibraryAllAlbumsAdded one
	 * "#"-separated entry per call.
	 */
	private void addAlbumEntry()
	{
		if(SocketService.m_LibraryAllAlbumsAdded.length()>0)
		{
			String sEntry = "";
			int pos = SocketService.m_LibraryAllAlbumsAdded.indexOf(SEPERATOR_ITEMS);
			if(pos>=0)
			{
				sEntry = SocketService.m_LibraryAllAlbumsAdded.substring(0,pos);
				SocketService.m_LibraryAllAlbumsAdded = SocketService.m_LibraryAllAlbumsAdded.substring(pos+1,SocketService.m_LibraryAllAlbumsAdded.length());
				addAlbumEntryToAdapter(sEntry);
			}
			else
			{
				addAlbumEntryToAdapter(SocketService.m_LibraryAllAlbumsAdded);
				SocketService.m_LibraryAllAlbumsAdded = "";
			}
		}
	}

	private void addPlaylistGenreEntryToAdapter(String a_Entry, String a_DatabaseIdentifier)
	{
		int posSep = a_Entry.indexOf(SEPERATOR_ITEM_PROPERTIES);
		if(posSep>=0)
		{
			Bitmap cover = null;
			boolean bDecode = false;
			int scaleSize = 100;

			if(SocketService.ScreenWidth<=320)
				scaleSize = 50;

			Integer iId = 0;
			String id = a_Entry.substring(0,posSep);
			String name = a_Entry.substring(posSep+1);
			String path = "";
			if(name.length()<=0)
				name = "";
			else
			{
				posSep = name.indexOf(SEPERATOR_ITEM_PROPERTIES);
				if(posSep>=0)
				{
					String temp = name;
					name = temp.substring(0,posSep);
					path = temp.substring(posSep+1);
					if(path.length()<=0)
						path = "";
				}
			}
			if(bDecode)
				cover = Bitmap.createScaledBitmap(cover,scaleSize,scaleSize,false);
			else
				cover = m_BitmapMediaMonkey;

			if(a_DatabaseIdentifier.compareTo("DATABASE_GENRES")==0)
			{
				try
				{
					iId = Integer.parseInt(id);
				}
				catch(NumberFormatException ex)
				{
					if(Helper.LOG)
						ex.printStackTrace();
				}
				m_GenresArrayAdapter.add(new LibraryEntry(iId,name,path,cover,"",false));
			}
			else if(a_DatabaseIdentifier.compareTo("DATABASE_PLAYLISTS")==0)
			{
				if(SocketService.m_Player==1)
					m_PlaylistsArrayAdapter.add(new LibraryEntry(0,id,path,cover,name,false));
				else
				{
					try
					{
						iId = Integer.parseInt(id);
					}
					catch(NumberFormatException ex)
					{
						if(Helper.LOG)
							ex.printStackTrace();
					}
					m_PlaylistsArrayAdapter.add(new LibraryEntry(iId,name,path,cover,"",false));
				}
			}
		}
	}

	/**
	 * Genre counterpart of addArtistEntry, working on SocketService.m_LibraryAllGenresAdded.
	 */
	private void addGenreEntry()
	{
		if(SocketService.m_LibraryAllGenresAdded.length()>0)
		{
			String sEntry = "";
			int pos = SocketService.m_LibraryAllGenresAdded.indexOf(SEPERATOR_ITEMS);
			if(pos>=0)
			{
				sEntry = SocketService.m_LibraryAllGenresAdded.substring(0,pos);
				SocketService.m_LibraryAllGenresAdded = SocketService.m_LibraryAllGenresAdded.substring(pos+1,SocketService.m_LibraryAllGenresAdded.length());
				addPlaylistGenreEntryToAdapter(sEntry,"DATABASE_GENRES");
			}
			else
			{
				addPlaylistGenreEntryToAdapter(SocketService.m_LibraryAllGenresAdded,"DATABASE_GENRES");
				SocketService.m_LibraryAllGenresAdded = "";
			}
		}
	}

	/**
	 * Playlist counterpart of addArtistEntry, working on SocketService.m_LibraryAllPlaylistsAdded.
	 */
	private void addPlaylistEntry()
	{
		if(SocketService.m_LibraryAllPlaylistsAdded.length()>0)
		{
			String sEntry = "";
			int pos = SocketService.m_LibraryAllPlaylistsAdded.indexOf(SEPERATOR_ITEMS);
			if(pos>=0)
			{
				sEntry = SocketService.m_LibraryAllPlaylistsAdded.substring(0,pos);
				SocketService.m_LibraryAllPlaylistsAdded = SocketService.m_LibraryAllPlaylistsAdded.substring(pos+1,SocketService.m_LibraryAllPlaylistsAdded.length());
				addPlaylistGenreEntryToAdapter(sEntry,"DATABASE_PLAYLISTS");
			}
			else
			{
				addPlaylistGenreEntryToAdapter(SocketService.m_LibraryAllPlaylistsAdded,"DATABASE_PLAYLISTS");
				SocketService.m_LibraryAllPlaylistsAdded = "";
			}
		}
	}

	/**
	 * Sends one library row as a single-item add. The message code and bundle key follow a_Type;
	 * Albums_From_Artist adds the static m_SelectedArtist as ARTIST, and Playlists send both the
	 * ID and the path. A null entry, no bind, no connection or an unknown tag sends nothing (the
	 * unknown tag leaves the message null). a_AfterCurrentSong adds "NEXT" = "1".
	 */
	private void addSelectedItem(String a_Type,LibraryEntry a_Entry,boolean a_AfterCurrentSong)
	{
		if(a_Entry!=null)
		{
			if(mIsBound)
			{
				if(mService!=null)
				{
					Message msgAddItemToActivePL = null;
					Bundle bBundle = new Bundle();

					if(a_Type=="Artists")
					{
						msgAddItemToActivePL = Message.obtain(null, SocketService.MSG_ADD_ALL_ALBUMS_FROM_ARTIST_TO_PLAYLIST);
						bBundle.putString("ARTIST",a_Entry.getName());
					}
					else if(a_Type=="Albums_From_Artist")
					{
						msgAddItemToActivePL = Message.obtain(null, SocketService.MSG_ADD_ALBUM_FROM_ARTIST_TO_PLAYLIST);
						bBundle.putString("ALBUM",a_Entry.getName());
						bBundle.putString("ARTIST",m_SelectedArtist);
					}
					else if(a_Type=="Albums")
					{
						msgAddItemToActivePL = Message.obtain(null, SocketService.MSG_ADD_ALBUM_TO_PLAYLIST);
						bBundle.putString("ALBUM",a_Entry.getName());
					}
					else if(a_Type=="Genres")
					{
						msgAddItemToActivePL = Message.obtain(null, SocketService.MSG_ADD_GENRE_TO_PLAYLIST);
						bBundle.putString("GENRE",a_Entry.getName());
					}
					else if(a_Type=="Playlists")
					{
						msgAddItemToActivePL = Message.obtain(null, SocketService.MSG_ADD_PLAYLIST_TO_PLAYLIST);
						bBundle.putInt("ID",a_Entry.getID());
						bBundle.putString("PLAYLIST",a_Entry.getPath());
					}
					if(a_AfterCurrentSong)
						bBundle.putString("NEXT","1");

					if(msgAddItemToActivePL!=null)
					{
						msgAddItemToActivePL.replyTo = mMessenger;
						msgAddItemToActivePL.setData(bBundle);
						try
						{
							mService.send(msgAddItemToActivePL);
						}
						catch (RemoteException e)
						{
							if(Helper.LOG)
							{
								e.printStackTrace();
								if(a_Type=="Artists")
									Log.v("Couldn't send message MSG_ADD_ALL_ALBUMS_FROM_ARTIST_TO_PLAYLIST: ",e.toString());
								else if(a_Type=="Albums_From_Artist")
									Log.v("Couldn't send message MSG_ADD_ALBUM_FROM_ARTIST_TO_PLAYLIST: ",e.toString());
								else if(a_Type=="Albums")
									Log.v("Couldn't send message MSG_ADD_ALBUM_TO_PLAYLIST: ",e.toString());
								else if(a_Type=="Genres")
									Log.v("Couldn't send message MSG_ADD_GENRE_TO_PLAYLIST: ",e.toString());
								else if(a_Type=="Playlists")
									Log.v("Couldn't send message MSG_ADD_PLAYLIST_TO_PLAYLIST: ",e.toString());
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Single-song add carrying TITLE and PATH. It follows the same null, bind and "NEXT" rules as
	 * the library-row overload.
	 */
	private void addSelectedItem(PlaylistEntry a_Entry,boolean a_AfterCurrentSong)
	{
		if(a_Entry!=null)
		{
			if(mIsBound)
			{
				if(mService!=null)
				{
					Message msgAddSongToActivePL = Message.obtain(null, SocketService.MSG_ADD_SONG_TO_PLAYLIST);
					msgAddSongToActivePL.replyTo = mMessenger;
					Bundle bBundle = new Bundle();
					bBundle.putString("TITLE",a_Entry.getTitle());
					bBundle.putString("PATH",a_Entry.getPath());
					if(a_AfterCurrentSong)
						bBundle.putString("NEXT","1");
					msgAddSongToActivePL.setData(bBundle);
					try
					{
						mService.send(msgAddSongToActivePL);
					}
					catch (RemoteException e)
					{
						if(Helper.LOG)
						{
							e.printStackTrace();
							Log.v("Couldn't send message MSG_ADD_SONG_TO_PLAYLIST: ",e.toString());
						}
					}
				}
			}
		}
	}

	/**
	 * Inserts one song after the current one by passing a_AfterCurrentSong true.
	 */
	private void insertSelectedItem(PlaylistEntry a_Entry)
	{
		addSelectedItem(a_Entry,true);
	}
    
	/**
	 * Reads the row at a_Position from the adapter picked by a_Type and a_LibraryEntry (library
	 * page or song page) and forwards it to the matching addSelectedItem overload. An unknown tag
	 * leaves both locals null, so nothing is sent.
	 */
	private void addSelectedItem(String a_Type, int a_Position, boolean a_LibraryEntry, boolean a_AfterCurrentSong)
	{
		LibraryEntry l_LibEntry = null;
		PlaylistEntry l_PlaylistEntry = null;
		if(a_LibraryEntry)
		{
			if(a_Type == "Artists")
				l_LibEntry = m_ArtistArrayAdapter.getItem(a_Position);
			else if(a_Type == "Albums_From_Artist")
				l_LibEntry = m_AlbumsFromArtistArrayAdapter.getItem(a_Position);
			else if(a_Type == "Albums")
				l_LibEntry = m_AlbumArrayAdapter.getItem(a_Position);
			else if(a_Type == "Genres")
				l_LibEntry = m_GenresArrayAdapter.getItem(a_Position);
			else if(a_Type == "Playlists")
				l_LibEntry = m_PlaylistsArrayAdapter.getItem(a_Position);
		
			if(l_LibEntry != null)
				addSelectedItem(a_Type, l_LibEntry, a_AfterCurrentSong);
		}
		else
		{
			if(a_Type == "Artists" || a_Type == "Albums_From_Artist")
				l_PlaylistEntry = m_SongsFromAlbumAndArtistArrayAdapter.getItem(a_Position);
			else if(a_Type == "Albums")
				l_PlaylistEntry = m_SongsFromAlbumArrayAdapter.getItem(a_Position);
			else if(a_Type == "Genres")
				l_PlaylistEntry = m_SongsFromGenreArrayAdapter.getItem(a_Position);
			else if(a_Type == "Playlists")
				l_PlaylistEntry = m_SongsFromPlaylistArrayAdapter.getItem(a_Position);
			else if(a_Type == "Search")
				l_PlaylistEntry = m_SongsFromSearchArrayAdapter.getItem(a_Position);
			
			if(l_PlaylistEntry != null)
				addSelectedItem(l_PlaylistEntry, a_AfterCurrentSong);
		}
	}
	
	
	/**
	 * Position-based insert: calls addSelectedItem with a_AfterCurrentSong true.
	 */
	private void insertSelectedItem(String a_Type, int a_Position, boolean a_LibraryEntry)
	{
		addSelectedItem(a_Type, a_Position, a_LibraryEntry, true);
	}
	
	
	/**
	 * Flags 0 omit BIND_AUTO_CREATE, so this connects only to a SocketService that is already
	 * running. mIsBound is set whatever bindService returns, and onServiceConnected arrives later
	 * on the main thread.
	 */
	void doBindService()
	{
	    bindService(new Intent(this, SocketService.class), mConnection, 0);
	    mIsBound = true;
	}

	/**
	 * Sends MSG_UNREGISTER_CLIENT with LibraryActivityEnabled false, mirroring the registration,
	 * then unbinds. The mIsBound guard makes a second call a no-op, which matters because both the
	 * broadcast receiver and onPause call this.
	 */
	void doUnbindService()
	{
	    if (mIsBound)
	    {
	        // If we have received the service, and hence registered with it, then now is the time to unregister.
	        if (mService != null)
	        {
	            try
	            {
	                Message msg = Message.obtain(null, SocketService.MSG_UNREGISTER_CLIENT);
	                msg.replyTo = mMessenger;
	        		Bundle bBundle = new Bundle();
	        		bBundle.putBoolean( "LibraryActivityEnabled", false );				
	        		msg.setData(bBundle);	                
	                mService.send(msg);
	            } catch (RemoteException e) {}
	        }

	        // Detach our existing connection.
	        unbindService(mConnection);
	        mIsBound = false;
	    }
	}
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Registers for SERVICE_UPDATE on mHandler and binds before anything is sent. The artists
     * request below goes out only if mService already holds a connection when this runs. A
     * connection made by this bind reaches onServiceConnected only after onResume returns.
     */
    @Override
    protected void onResume() {
		mIsRunning = true;
        IntentFilter intentToReceiveFilter = new IntentFilter();
        intentToReceiveFilter.addAction(SocketService.SERVICE_UPDATE);
        registerReceiver(mIntentReceiver, intentToReceiveFilter, null, mHandler);        
        doBindService();
		 
		// Zero enter and exit animations, in line with the NO_ANIMATION flag that the Home item
		// uses when it starts this activity again.
		overridePendingTransition(0, 0); 
		
		// Sending message to get data from database
		if (mIsBound && mService!=null){ 
	    	Message msgGetArtists = Message.obtain(null, SocketService.MSG_DATABASE_GET_ARTISTS); 
	    	msgGetArtists.replyTo = mMessenger;
    		try {
	    	 	mService.send(msgGetArtists);
	    	} catch (RemoteException e) {
	    		if (Helper.LOG){
		    		e.printStackTrace();	
		    		Log.v("Couldn't send message MSG_DATABASE_GET_ARTISTS: ", e.toString());
	    		}
	    	}
		}		 
        super.onResume();
    }

    /**
     * Undoes onResume: the receiver is unregistered and the service unbound, so each resume and
     * pause pair registers and binds once.
     */
    @Override
    protected void onPause() {
		mIsRunning = false;
        unregisterReceiver(mIntentReceiver);
        doUnbindService();
        super.onPause();
    }

    /**
     * Handles both kinds of context menu. The row comes from the adapter named by
     * m_ContextMenuViewID, which onCreateContextMenu stored, and from info.position. Titles are
     * compared with == against the same literals passed to menu.add, so a renamed menu item must
     * be renamed here too. Always returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
    	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		PlaylistEntry l_PlaylistEntry = null;

		if (m_ContextMenuViewID == R.id.library_Songs_From_Album_And_Artists_list)
		{
			l_PlaylistEntry = m_SongsFromAlbumAndArtistArrayAdapter.getItem(info.position);
		}
		else if (m_ContextMenuViewID == R.id.library_Songs_From_Albums_list)
		{
			l_PlaylistEntry = m_SongsFromAlbumArrayAdapter.getItem(info.position);
		}
		else if (m_ContextMenuViewID == R.id.library_Songs_From_Genres_list)
		{
			l_PlaylistEntry = m_SongsFromGenreArrayAdapter.getItem(info.position);
		}
		else if (m_ContextMenuViewID == R.id.library_Songs_From_Playlists_list)
		{
			l_PlaylistEntry = m_SongsFromPlaylistArrayAdapter.getItem(info.position);
		}
		else if (m_ContextMenuViewID == R.id.library_Songs_From_Search_list)
		{
			l_PlaylistEntry = m_SongsFromSearchArrayAdapter.getItem(info.position);
		}

		// Song rows: Add sends TITLE and PATH, Play Next also sends "NEXT" = "1", and Play Now
		// sends the boolean NOW true instead of clearing the queue.
		if(l_PlaylistEntry != null)
		{
			if(mIsBound && mService!=null){
				if(item.toString() == "Add")
				{
					Message msgAddSongToActivePL = Message.obtain(null, SocketService.MSG_ADD_SONG_TO_PLAYLIST); 
					msgAddSongToActivePL.replyTo = mMessenger;	      				   	
					Bundle bBundle = new Bundle();
					bBundle.putString( "TITLE", l_PlaylistEntry.getTitle() );
					bBundle.putString( "PATH", l_PlaylistEntry.getPath() );
					msgAddSongToActivePL.setData(bBundle);
	
					try {
						mService.send(msgAddSongToActivePL);
					} catch (RemoteException e) {
						if (Helper.LOG){
							e.printStackTrace();	
							Log.v("Couldn't send message MSG_ADD_SONG_TO_PLAYLIST: ", e.toString());
						}
					}
				}
				else if(item.toString() == "Play Next")
				{
					Message msgAddSongToActivePL = Message.obtain(null, SocketService.MSG_ADD_SONG_TO_PLAYLIST); 
					msgAddSongToActivePL.replyTo = mMessenger;	      				   	
					Bundle bBundle = new Bundle();
					bBundle.putString( "TITLE", l_PlaylistEntry.getTitle() );
					bBundle.putString( "PATH", l_PlaylistEntry.getPath() );
					bBundle.putString( "NEXT", "1" );
					msgAddSongToActivePL.setData(bBundle);
	
					try {
						mService.send(msgAddSongToActivePL);
					} catch (RemoteException e) {
						if (Helper.LOG){
							e.printStackTrace();	
							Log.v("Couldn't send message MSG_ADD_SONG_TO_PLAYLIST: ", e.toString());
						}
					}
				}
				else if(item.toString() == "Play Now")
				{
					Message msgAddSongToActivePL = Message.obtain(null, SocketService.MSG_ADD_SONG_TO_PLAYLIST); 
					msgAddSongToActivePL.replyTo = mMessenger;	      				   	
					Bundle bBundle = new Bundle();
					bBundle.putString( "TITLE", l_PlaylistEntry.getTitle() );
					bBundle.putString( "PATH", l_PlaylistEntry.getPath() );
					bBundle.putBoolean( "NOW", true );
					msgAddSongToActivePL.setData(bBundle);
	
					try {
						mService.send(msgAddSongToActivePL);
					} catch (RemoteException e) {
						if (Helper.LOG){
							e.printStackTrace();	
							Log.v("Couldn't send message MSG_ADD_SONG_TO_PLAYLIST: ", e.toString());
						}
					}
				}
			}
		}
		
		// Artist rows: Add and Play Next go through addSongsFromArtistsToPlaylist with
		// a_AfterCurrentSong false or true. Play Now clears the queue, adds, and then sends
		// MSG_SET_PLAYLIST_FOCUS with PLAY true, the same order as playNowSelectedItems.
		if (m_ContextMenuViewID == R.id.library_Artists_listTab)
		{
			LibraryEntry l_LibEntry = m_ArtistArrayAdapter.getItem(info.position);
			if(l_LibEntry != null)
			{
				if(mIsBound && mService!=null){
					if(item.toString() == "Add")
					{
						addSongsFromArtistsToPlaylist(l_LibEntry.getName(), false);
					}
					else if(item.toString() == "Play Next")
					{
						addSongsFromArtistsToPlaylist(l_LibEntry.getName(), true);
					}
					else if(item.toString() == "Play Now")
					{
						clearPlaylist();	    				
						addSongsFromArtistsToPlaylist(l_LibEntry.getName(), false);
						Message msgFocusPL = Message.obtain(null, SocketService.MSG_SET_PLAYLIST_FOCUS);  
						Bundle b = new Bundle();  
						b.putBoolean("PLAY", true);
						msgFocusPL.setData(b);
						msgFocusPL.replyTo = mMessenger;
						sendServiceMessage(msgFocusPL, "MSG_SET_PLAYLIST_FOCUS");
					}
				}
			}
		}
		else if(m_ContextMenuViewID == R.id.library_Albums_From_Artists_listTab)
		{
			LibraryEntry l_LibEntry = m_AlbumsFromArtistArrayAdapter.getItem(info.position);
			if(l_LibEntry != null)
			{
				if(mIsBound && mService!=null){
					if(item.toString() == "Add")
					{
						// ID -1 marks the row that acts on the selected artist as a whole, so each
						// action on it goes through the artist helper with m_SelectedArtist. Other
						// rows use the album name: Add sends the single-album message with ARTIST,
						// while Play Next and Play Now use the multi-album helper with one name.
						if(l_LibEntry.getID() == -1)
						{
							addSongsFromArtistsToPlaylist(m_SelectedArtist, false);
						}
						else
						{
							Message msgAddAlbumToActivePL = Message.obtain(null, SocketService.MSG_ADD_ALBUM_FROM_ARTIST_TO_PLAYLIST); 
							msgAddAlbumToActivePL.replyTo = mMessenger;	      				   	
							Bundle bBundle = new Bundle();
							bBundle.putString( "ALBUM", l_LibEntry.getName() );
							bBundle.putString( "ARTIST", m_SelectedArtist );
							msgAddAlbumToActivePL.setData(bBundle);

							try {
								mService.send(msgAddAlbumToActivePL);
							} catch (RemoteException e) {
								if (Helper.LOG){
									e.printStackTrace();	
									Log.v("Couldn't send message MSG_ADD_ALBUM_TO_PLAYLIST: ", e.toString());
								}
							}
						}
					}
					else if(item.toString() == "Play Next")
					{
						if(l_LibEntry.getID() == -1)
						{
							addSongsFromArtistsToPlaylist(m_SelectedArtist, true);
						}
						else
						{
							addSongsFromAlbumsFromArtistToPlaylist(l_LibEntry.getName(), true);
						}
					}
					else if(item.toString() == "Play Now")
					{
						clearPlaylist();	    				
						if(l_LibEntry.getID() == -1)
						{
							addSongsFromArtistsToPlaylist(m_SelectedArtist, false);
						}
						else
						{
							addSongsFromAlbumsFromArtistToPlaylist(l_LibEntry.getName(), false);
						}
						Message msgFocusPL = Message.obtain(null, SocketService.MSG_SET_PLAYLIST_FOCUS);  
						Bundle b = new Bundle();  
						b.putBoolean("PLAY", true);
						msgFocusPL.setData(b);
						msgFocusPL.replyTo = mMessenger;
						sendServiceMessage(msgFocusPL, "MSG_SET_PLAYLIST_FOCUS");
					}
				}
			}
		}
		else if(m_ContextMenuViewID == R.id.library_Albums_list)
		{
			LibraryEntry l_LibEntry = m_AlbumArrayAdapter.getItem(info.position);
			if(l_LibEntry != null)
			{
				if(mIsBound && mService!=null){
					// Album rows: Add sends one MSG_ADD_ALBUM_TO_PLAYLIST, and Play Next and Play
					// Now use addSongsFromAlbumsToPlaylist with the single name.
					if(item.toString() == "Add")
					{
						Message msgAddAlbumToActivePL = Message.obtain(null, SocketService.MSG_ADD_ALBUM_TO_PLAYLIST); 
						msgAddAlbumToActivePL.replyTo = mMessenger;	      				   	
						Bundle bBundle = new Bundle();
						bBundle.putString( "ALBUM", l_LibEntry.getName() );
						msgAddAlbumToActivePL.setData(bBundle);
	
						try {
							mService.send(msgAddAlbumToActivePL);
						} catch (RemoteException e) {
							if (Helper.LOG){
								e.printStackTrace();	
								Log.v("Couldn't send message MSG_ADD_ALBUM_TO_PLAYLIST: ", e.toString());
							}
						}
					}
					else if(item.toString() == "Play Next")
					{
						addSongsFromAlbumsToPlaylist(l_LibEntry.getName(), true);
					}
					else if(item.toString() == "Play Now")
					{
						clearPlaylist();	    				
						addSongsFromAlbumsToPlaylist(l_LibEntry.getName(), false);
						Message msgFocusPL = Message.obtain(null, SocketService.MSG_SET_PLAYLIST_FOCUS);  
						Bundle b = new Bundle();  
						b.putBoolean("PLAY", true);
						msgFocusPL.setData(b);
						msgFocusPL.replyTo = mMessenger;
						sendServiceMessage(msgFocusPL, "MSG_SET_PLAYLIST_FOCUS");
					}
				}
			}
		}
		else if(m_ContextMenuViewID == R.id.library_Playlists_list)
		{
			LibraryEntry l_LibEntry = m_PlaylistsArrayAdapter.getItem(info.position);
			if(l_LibEntry != null)
			{
				if(mIsBound && mService!=null){
					// Playlist Add sends both the ID and the path, as addSelectedItem does. Play
					// Next and Play Now send the path for player 1 and the ID otherwise, the same
					// rule addSelectedItems uses.
					if(item.toString() == "Add")
					{
						Message msgAddPlaylistToActivePL = Message.obtain(null, SocketService.MSG_ADD_PLAYLIST_TO_PLAYLIST); 
						msgAddPlaylistToActivePL.replyTo = mMessenger;	      				   	
						Bundle bBundle = new Bundle();
						bBundle.putInt( "ID", l_LibEntry.getID() );
						bBundle.putString( "PLAYLIST", l_LibEntry.getPath());
						msgAddPlaylistToActivePL.setData(bBundle);
	
						try {
							mService.send(msgAddPlaylistToActivePL);
						} catch (RemoteException e) {
							if (Helper.LOG){
								e.printStackTrace();	
								Log.v("Couldn't send message MSG_ADD_PLAYLIST_TO_PLAYLIST: ", e.toString());
							}
						}
					}
					else if(item.toString() == "Play Next")
					{
						String l_Entries = "";
						if(SocketService.m_Player == 1)
						{
							l_Entries += l_LibEntry.getPath();
						}
						else
						{
							l_Entries += l_LibEntry.getID();
						}
						addSongsFromPlaylistsToPlaylist(l_Entries, true);
					}
					else if(item.toString() == "Play Now")
					{
						clearPlaylist();
						String l_Entries = "";
						if(SocketService.m_Player == 1)
						{
							l_Entries += l_LibEntry.getPath();
						}
						else
						{
							l_Entries += l_LibEntry.getID();
						}
						addSongsFromPlaylistsToPlaylist(l_Entries, false);
						Message msgFocusPL = Message.obtain(null, SocketService.MSG_SET_PLAYLIST_FOCUS);  
						Bundle b = new Bundle();  
						b.putBoolean("PLAY", true);
						msgFocusPL.setData(b);
						msgFocusPL.replyTo = mMessenger;
						sendServiceMessage(msgFocusPL, "MSG_SET_PLAYLIST_FOCUS");
					}
				}
			}
		}
		else if(m_ContextMenuViewID == R.id.library_Genres_list)
		{
			LibraryEntry l_LibEntry = m_GenresArrayAdapter.getItem(info.position);
			if(l_LibEntry != null)
			{
				if(mIsBound && mService!=null){
					// Genre rows follow the album pattern, using the GENRE key.
					if(item.toString() == "Add")
					{
						Message msgAddGenreToActivePL = Message.obtain(null, SocketService.MSG_ADD_GENRE_TO_PLAYLIST); 
						msgAddGenreToActivePL.replyTo = mMessenger;	      				   	
						Bundle bBundle = new Bundle();
						bBundle.putString( "GENRE", l_LibEntry.getName() );
						msgAddGenreToActivePL.setData(bBundle);
	
						try {
							mService.send(msgAddGenreToActivePL);
						} catch (RemoteException e) {
							if (Helper.LOG){
								e.printStackTrace();	
								Log.v("Couldn't send message MSG_ADD_GENRE_TO_PLAYLIST: ", e.toString());
							}
						}
					}
					else if(item.toString() == "Play Next")
					{
						addSongsFromGenresToPlaylist(l_LibEntry.getName(), true);
					}
					else if(item.toString() == "Play Now")
					{
						clearPlaylist();    				
						addSongsFromGenresToPlaylist(l_LibEntry.getName(), false);
						Message msgFocusPL = Message.obtain(null, SocketService.MSG_SET_PLAYLIST_FOCUS);  
						Bundle b = new Bundle();  
						b.putBoolean("PLAY", true);
						msgFocusPL.setData(b);
						msgFocusPL.replyTo = mMessenger;
						sendServiceMessage(msgFocusPL, "MSG_SET_PLAYLIST_FOCUS");
					}
				}
			}
		}
    	return true;
    }

	/**
	 * Builds the three-item menu for the ten list IDs below and stores the view ID in
	 * m_ContextMenuViewID for onContextItemSelected. Song lists are always registered, while
	 * library lists are registered only when m_MediaMonkey_MasterVersion is at least 4. An
	 * exception while reading a row is logged and leaves the menu as built so far.
	 */
	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
		if(v.getId() == R.id.library_Songs_From_Album_And_Artists_list ||
				v.getId() == R.id.library_Songs_From_Albums_list ||
				v.getId() == R.id.library_Songs_From_Genres_list ||
				v.getId() == R.id.library_Songs_From_Playlists_list ||
				v.getId() == R.id.library_Songs_From_Search_list ||
				
				v.getId() == R.id.library_Artists_listTab ||
				v.getId() == R.id.library_Albums_From_Artists_listTab ||
				v.getId() == R.id.library_Albums_list ||
				v.getId() == R.id.library_Genres_list ||
				v.getId() == R.id.library_Playlists_list)
		{
			m_ContextMenuViewID = v.getId();
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
	    	PlaylistEntry l_PlaylistEntry = null;
	    	LibraryEntry l_LibEntry = null;
	    	
	    	try
	    	{
				if (m_ContextMenuViewID == R.id.library_Songs_From_Album_And_Artists_list)
				{
					l_PlaylistEntry = m_SongsFromAlbumAndArtistArrayAdapter.getItem(info.position);
				}
				else if (m_ContextMenuViewID == R.id.library_Songs_From_Albums_list)
				{
					l_PlaylistEntry = m_SongsFromAlbumArrayAdapter.getItem(info.position);
				}
				else if (m_ContextMenuViewID == R.id.library_Songs_From_Genres_list)
				{
					l_PlaylistEntry = m_SongsFromGenreArrayAdapter.getItem(info.position);
				}
				else if (m_ContextMenuViewID == R.id.library_Songs_From_Playlists_list)
				{
					l_PlaylistEntry = m_SongsFromPlaylistArrayAdapter.getItem(info.position);
				}
				else if (m_ContextMenuViewID == R.id.library_Songs_From_Search_list)
				{
					l_PlaylistEntry = m_SongsFromSearchArrayAdapter.getItem(info.position);
				}
				
				// The song-list IDs and the library-list IDs do not overlap, so only one of the
				// two blocks adds items. Song rows get an author/title header, album-from-artist
				// rows an artist/album header, and other library rows their name.
				if(l_PlaylistEntry != null)
				{ 
					menu.setHeaderTitle(l_PlaylistEntry.getAuthor()+"\n"+l_PlaylistEntry.getTitle());
					menu.add("Add");
					menu.add("Play Next");
					menu.add("Play Now");
				}
				
				if (m_ContextMenuViewID == R.id.library_Artists_listTab)
				{
					l_LibEntry = m_ArtistArrayAdapter.getItem(info.position);
				}
				else if(m_ContextMenuViewID == R.id.library_Albums_From_Artists_listTab)
				{
					l_LibEntry = m_AlbumsFromArtistArrayAdapter.getItem(info.position);
				}
				else if(m_ContextMenuViewID == R.id.library_Albums_list)
				{
					l_LibEntry = m_AlbumArrayAdapter.getItem(info.position);
				}
				else if(m_ContextMenuViewID == R.id.library_Genres_list)
				{
					l_LibEntry = m_GenresArrayAdapter.getItem(info.position);
				}
				else if(m_ContextMenuViewID == R.id.library_Playlists_list)
				{
					l_LibEntry = m_PlaylistsArrayAdapter.getItem(info.position);
				}
				
				if(l_LibEntry != null)
				{
					if(m_ContextMenuViewID == R.id.library_Albums_From_Artists_listTab)
					{
						menu.setHeaderTitle(m_SelectedArtist + "\n" + l_LibEntry.getName());
					}
					else if (m_ContextMenuViewID == R.id.library_Artists_listTab ||
							m_ContextMenuViewID == R.id.library_Albums_list ||
							m_ContextMenuViewID == R.id.library_Genres_list ||
							m_ContextMenuViewID == R.id.library_Playlists_list)
					{
						menu.setHeaderTitle(l_LibEntry.getName());
					}
					menu.add("Add");
					menu.add("Play Next");
					menu.add("Play Now");
				}
			}
			catch(Exception e)
			{
				if (Helper.LOG) e.printStackTrace();
			}
	    }
    }

	/**
	 * Sets enabled on view and, when it is a ViewGroup, recursively on every descendant, depth
	 * first.
	 */
	private void enableDisableView(View view, boolean enabled)
	{
	    view.setEnabled(enabled);
	    if (view instanceof ViewGroup)
	    {
	        ViewGroup group = (ViewGroup)view;

	        for (int idx = 0 ; idx < group.getChildCount() ; idx++)
	        {
	            enableDisableView(group.getChildAt(idx), enabled);
	        }
	    }
	}

	/**
	 * Saves what onCreate restores: selections, the path label, layout visibilities, the type tag
	 * and page flags, the path button states, the search fields and rating, the flipper pages and
	 * each list's scroll state. List rows are not saved, since the adapters live on SocketService.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
		outState.putString( "m_SelectedArtist", m_SelectedArtist );
		outState.putString( "m_SelectedAlbumFromArtists", m_SelectedAlbumFromArtists );
		outState.putString( "m_SelectedAlbumFromAlbums", m_SelectedAlbumFromAlbums );
		outState.putString( "m_SelectedGenre", m_SelectedGenre );
		outState.putString( "m_SelectedPlaylist", m_SelectedPlaylist );
		outState.putString( "m_IdentifierLibraryPath", m_IdentifierLibraryPath.getText().toString() );
		outState.putInt( "m_LibraryPathNavigationLayoutVisibility", m_LibraryPathNavigationLayout.getVisibility() );
		outState.putInt( "m_LibraryMenuLayoutVisibility", m_LibraryMenuLayout.getVisibility() );
		outState.putString( "m_LibraryType", m_LibraryType );
		outState.putBoolean( "m_SongsListReadyBoolean", m_SongsListReady );
		outState.putBoolean( "m_AllItemsSelectedBoolean", m_AllItemsSelected );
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
		outState.putInt( "m_FlipperArtistsDisplay", m_FlipperArtists.getDisplayedChild() );
		outState.putInt( "m_FlipperAlbumsDisplay", m_FlipperAlbums.getDisplayedChild() );
		outState.putInt( "m_FlipperGenresDisplay", m_FlipperGenres.getDisplayedChild() );
		outState.putInt( "m_FlipperPlaylistsDisplay", m_FlipperPlaylists.getDisplayedChild() );
		outState.putInt( "m_FlipperSearchDisplay", m_FlipperSearch.getDisplayedChild() );

		// Save the state of each list view into the bundle.
		Parcelable m_ListStateParcelable;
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

    /**
     * Order of setup: the shared cover is scaled, the main-page counters and current-song row are
     * filled from SocketService and the extras, listeners are attached, saved state is restored,
     * and only then are the static adapters bound to the lists. Listener bodies use views that are
     * looked up later in this method, which works because none of them runs before onCreate
     * returns.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
    	setContentView(R.layout.library);
    	ActionBar ab = getSupportActionBar();
    	ab.setTitle("Library");
    	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    	ab.setHomeButtonEnabled(true);
    	ab.setDisplayShowHomeEnabled(true);
    	// FLAG_FULLSCREEN hides the status bar for this window.
    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
    			WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// The starting intent must carry extras, since b is used without a null check.
		// PlaybackState, Title and Artist are each optional.
		Bundle b = getIntent().getExtras();
		
		int scaleSize = 100;
		if(SocketService.ScreenWidth <= 320)
			scaleSize = 50;
		// The cover resource chosen by SocketService.m_DefaultCover is decoded and scaled here,
		// once per onCreate.
		Bitmap bm = BitmapFactory.decodeResource(getResources(), SocketService.m_DefaultCover);
        m_BitmapMediaMonkey = Bitmap.createScaledBitmap(bm, scaleSize, scaleSize, false);
		
        // A zero count shows as "(0)", and the artist, album and genre labels then have a space
        // before the line break. Both playlist branches produce the same text.
        if(SocketService.m_LibraryArtistCount > 0)
        {
        	TextView tv = (TextView) this.findViewById(R.id.TextViewLibraryMain_Artists);
        	tv.setText("Artists\n(" + SocketService.m_LibraryArtistCount + ")");
        }
        else
        	((TextView) this.findViewById(R.id.TextViewLibraryMain_Artists)).setText("Artists \n(0)");
        
        if(SocketService.m_LibraryAlbumCount > 0)
        {
        	TextView tv = (TextView) this.findViewById(R.id.TextViewLibraryMain_Albums);
        	tv.setText("Albums\n(" + SocketService.m_LibraryAlbumCount + ")");
        }
        else
        	((TextView) this.findViewById(R.id.TextViewLibraryMain_Albums)).setText("Albums \n(0)");
        
        if(SocketService.m_LibraryGenreCount > 0)
        {
        	TextView tv = (TextView) this.findViewById(R.id.TextViewLibraryMain_Genres);
        	tv.setText("Genres\n(" + SocketService.m_LibraryGenreCount + ")");
        }
        else
        	((TextView) this.findViewById(R.id.TextViewLibraryMain_Genres)).setText("Genres \n(0)");
        
        if(SocketService.m_LibraryPlaylistCount > 0)
        {
        	TextView tv = (TextView) this.findViewById(R.id.TextViewLibraryMain_Playlists);
        	tv.setText("Playlists\n(" + SocketService.m_LibraryPlaylistCount + ")");
        }
        else
        {
        	TextView tv = (TextView) this.findViewById(R.id.TextViewLibraryMain_Playlists);
        	tv.setText("Playlists\n(" + SocketService.m_LibraryPlaylistCount + ")");
        }
        
        if(b.containsKey("PlaybackState"))
        	m_PlaybackState = b.getBoolean("PlaybackState");
        
		m_IdentifierCurrentSong = (TextView) this.findViewById(R.id.library_TextView_Identifier_CurrentSong);
		m_ButtonLibraryActiveSongPlayPause = (ImageButton) this.findViewById(R.id.library_PlayPauseActiveSong);
		if(m_PlaybackState)
			m_ButtonLibraryActiveSongPlayPause.setImageResource(R.drawable.ic_media_pause);
		else
			m_ButtonLibraryActiveSongPlayPause.setImageResource(R.drawable.ic_media_play);
        
        if(b.containsKey("Title") && b.containsKey("Artist"))
        	m_IdentifierCurrentSong.setText(b.getString("Title") + " - " + b.getString("Artist"));
        
        // Sends the current state, not the toggled one. The toast is chosen from that same value
        // (playing gives "Playback paused."), and the icon changes only when a MSG_PLAYBACK_STATE
        // reply arrives.
        m_ButtonLibraryActiveSongPlayPause.setOnClickListener(new OnClickListener() 
        {
        	@Override
        	public void onClick(View v) 
        	{
        		// Nothing is sent before the service connection has arrived.
        		if(mService == null)
        			return;
        		Message msg = Message.obtain(null, SocketService.MSG_SET_PLAYBACK_STATE);
				Bundle b = new Bundle();
				b.putBoolean("PLAYBACK_STATE", m_PlaybackState);
				msg.setData(b);
				msg.replyTo = mMessenger;
				try 
				{
					mService.send(msg);
					if(m_PlaybackState)
						Toast.makeText(LibraryActivity.this, "Playback paused.", Toast.LENGTH_SHORT).show();
					else
						Toast.makeText(LibraryActivity.this, "Playback resumed.", Toast.LENGTH_SHORT).show();
				} 
				catch (RemoteException e) 
				{
					if(Helper.LOG)
					{
						e.printStackTrace();
						Log.v("Couldn't send message SetPlaybackState: ", e.toString());
					}
				}
			}
		});
        
        m_ButtonDatabaseArtists = (ImageButton) this.findViewById(R.id.ImageButtonLibraryMain_Artists);
        m_ButtonDatabaseAlbums = (ImageButton) this.findViewById(R.id.ImageButtonLibraryMain_Albums);
        m_ButtonDatabaseGenres = (ImageButton) this.findViewById(R.id.ImageButtonLibraryMain_Genres);
        m_ButtonDatabasePlaylists = (ImageButton) this.findViewById(R.id.ImageButtonLibraryMain_Playlists);
        m_ButtonDatabaseSearch = (ImageButton) this.findViewById(R.id.ImageButtonLibraryMain_Search);
        m_FlipperArtistLibraryMain = (ViewFlipper) findViewById(R.id.viewFlipper_MainLibrary);
        m_LibraryPathNavigationLayout = (LinearLayout) findViewById(R.id.library_LinearLayout_Bottom_Current_Library_Path);
        m_LibraryMenuLayout = (LinearLayout) findViewById(R.id.library_LinearLayout_Button_List_Group_Library);
        // The path bar and the selection menu stay hidden until a database button is pressed,
        // unless saved state restores their visibility below.
        m_LibraryPathNavigationLayout.setVisibility(View.INVISIBLE);
        m_LibraryMenuLayout.setVisibility(View.INVISIBLE);
        m_LibraryCurrentLibraryImageButton = (ImageButton)findViewById(R.id.library_ImageButton_Identifier_Library_Current_Library);
        // Opens the Artists branch on child 1 at page 0 with both path buttons off. If
        // m_LibraryArtistsModified is set and the cached artist string is non-empty, the adapter
        // is refilled with up to VISIBLE_ENTRY_COUNT entries and the flag is cleared. If the flag
        // is set but nothing is cached, MSG_DATABASE_GET_ARTISTS is sent with the progress bar
        // shown, and the flag stays set until the reply. If the flag is not set, the existing rows
        // are kept.
        m_ButtonDatabaseArtists.setOnClickListener(new OnClickListener() 
    	{
			@Override
			public void onClick(View v) 
			{
				// supportInvalidateOptionsMenu re-runs onCreateOptionsMenu, so the subtitle shows
				// the new tag.
				m_LibraryType = "Artists";
				supportInvalidateOptionsMenu();
				m_SongsListReady = false;
				
				m_LibraryCurrentLibraryImageButton.setImageResource(R.drawable.database_artists_menu);
				m_LibraryPathNavigationLayout.setVisibility(View.VISIBLE);
				m_LibraryMenuLayout.setVisibility(View.VISIBLE);				
				m_FlipperArtistLibraryMain.setDisplayedChild(1);
				m_FlipperArtists.setDisplayedChild(0);
				
				m_ButtonListNextLibraryPath.setEnabled(false);
				m_ButtonListPreviousLibraryPath.setEnabled(false);
				
				if(!Helper.PRO_VERSION)
					setSelectedItemsState(false);
				
				if(SocketService.m_LibraryArtistsModified)
				{
					if(SocketService.m_LibraryAllArtists.length() > 0)
					{
						m_ArtistArrayAdapter.clear();
				    	for(int i = 0; i < VISIBLE_ENTRY_COUNT; i++)
				    		addArtistEntry();
				    	
				    	m_IdentifierLibraryPath.setText("");
				    	SocketService.m_LibraryArtistsModified = false;
					}
					else
					{
						if (mIsBound)
						{
							if (mService != null) 
							{ 
						    	Message msgGetArtists = Message.obtain(null, SocketService.MSG_DATABASE_GET_ARTISTS);
							    msgGetArtists.replyTo = mMessenger;
							    m_IdentifierLibraryPath.setText("");
							    m_ProgressBarLibraryPath.setVisibility(View.VISIBLE);
							    try 
							    {
							        mService.send(msgGetArtists);
							    } 
							    catch (RemoteException e) 
							    {
							    	if(Helper.LOG)
							    	{
							    		e.printStackTrace();
							    		Log.v("Couldn't send message MSG_DATABASE_GET_ARTISTS: ", e.toString());
							    	}
							    }
						    }
				    	}
					}
				}
				else
				{
					m_IdentifierLibraryPath.setText("");
					m_ProgressBarLibraryPath.setVisibility(View.GONE);
				}
			}
		});
        
        // Same flow as the Artists button for the Albums branch on child 2, using the album
        // string, the album flag and MSG_DATABASE_GET_ALBUMS.
        m_ButtonDatabaseAlbums.setOnClickListener(new OnClickListener() 
    	{
			@Override
			public void onClick(View v) 
			{
				m_LibraryType = "Albums";
				supportInvalidateOptionsMenu();
				m_SongsListReady = false;
				
				m_LibraryCurrentLibraryImageButton.setImageResource(R.drawable.database_albums_menu);
				m_LibraryPathNavigationLayout.setVisibility(View.VISIBLE);
				m_LibraryMenuLayout.setVisibility(View.VISIBLE);				
				m_FlipperArtistLibraryMain.setDisplayedChild(2);
				m_FlipperAlbums.setDisplayedChild(0);
				
				m_ButtonListNextLibraryPath.setEnabled(false);
				m_ButtonListPreviousLibraryPath.setEnabled(false);
				
				if(!Helper.PRO_VERSION)
					setSelectedItemsState(false);
				
				if(SocketService.m_LibraryAlbumsModified)
				{
					if(SocketService.m_LibraryAllAlbums.length() > 0)
					{
						m_AlbumArrayAdapter.clear();
				    	for(int i = 0; i < VISIBLE_ENTRY_COUNT; i++)
				    		addAlbumEntry();
				    	
				    	m_IdentifierLibraryPath.setText("");
				    	SocketService.m_LibraryAlbumsModified = false;
					}
					else
					{
						if (mIsBound)
						{
							if (mService != null) 
							{ 
						    	Message msgGetAlbums = Message.obtain(null, SocketService.MSG_DATABASE_GET_ALBUMS);
							    msgGetAlbums.replyTo = mMessenger;
							    m_IdentifierLibraryPath.setText("");
							    m_ProgressBarLibraryPath.setVisibility(View.VISIBLE);
							    try 
							    {
							        mService.send(msgGetAlbums);
							    } 
							    catch (RemoteException e) 
							    {
							    	if(Helper.LOG)
							    	{
							    		e.printStackTrace();
							    		Log.v("Couldn't send message MSG_DATABASE_GET_ALBUMS: ", e.toString());
							    	}
							    }
						    }
				    	}
					}
				}
				else
				{
					m_ProgressBarLibraryPath.setVisibility(View.GONE);
					m_IdentifierLibraryPath.setText("");
				}
			}
		});
        
        // Genres branch on child 3, with the same flow using the genre string, the genre flag and
        // MSG_DATABASE_GET_GENRES.
        m_ButtonDatabaseGenres.setOnClickListener(new OnClickListener() 
    	{
			@Override
			public void onClick(View v) 
			{
				m_LibraryType = "Genres";
				supportInvalidateOptionsMenu();
				m_SongsListReady = false;
				
				m_LibraryCurrentLibraryImageButton.setImageResource(R.drawable.database_genres_menu);				
				m_LibraryPathNavigationLayout.setVisibility(View.VISIBLE);
				m_LibraryMenuLayout.setVisibility(View.VISIBLE);
				m_FlipperArtistLibraryMain.setDisplayedChild(3);
				m_FlipperGenres.setDisplayedChild(0);
				
				m_ButtonListNextLibraryPath.setEnabled(false);
				m_ButtonListPreviousLibraryPath.setEnabled(false);
				
				if(!Helper.PRO_VERSION)
					setSelectedItemsState(false);
				
				if(SocketService.m_LibraryGenresModified)
				{
					if(SocketService.m_LibraryAllGenres.length() > 0)
					{
						m_GenresArrayAdapter.clear();
				    	for(int i = 0; i < VISIBLE_ENTRY_COUNT; i++)
				    		addGenreEntry();
				    	
				    	m_IdentifierLibraryPath.setText("");
				    	SocketService.m_LibraryGenresModified = false;
					}
					else
					{
						if (mIsBound)
						{
							if (mService != null) 
							{ 
						    	Message msgGetGenres = Message.obtain(null, SocketService.MSG_DATABASE_GET_GENRES);
							    msgGetGenres.replyTo = mMessenger;
							    m_IdentifierLibraryPath.setText("");
							    m_ProgressBarLibraryPath.setVisibility(View.VISIBLE);
							    try 
							    {
							        mService.send(msgGetGenres);
							    } 
							    catch (RemoteException e) 
							    {
							    	if(Helper.LOG)
							    	{
							    		e.printStackTrace();
							    		Log.v("Couldn't send message MSG_DATABASE_GET_GENRES: ", e.toString());
							    	}
							    }
						    }
				    	}
					}
				}
				else
				{
					m_ProgressBarLibraryPath.setVisibility(View.GONE);
					m_IdentifierLibraryPath.setText("");
				}
			}
		});
        
        // Playlists branch on child 4, with the same flow using the playlist string, the playlist
        // flag and MSG_DATABASE_GET_PLAYLISTS.
        m_ButtonDatabasePlaylists.setOnClickListener(new OnClickListener() 
    	{
			@Override
			public void onClick(View v) 
			{
				m_LibraryType = "Playlists";
				supportInvalidateOptionsMenu();
				m_SongsListReady = false;
				
				m_LibraryCurrentLibraryImageButton.setImageResource(R.drawable.database_playlists_menu);
				m_LibraryPathNavigationLayout.setVisibility(View.VISIBLE);
				m_LibraryMenuLayout.setVisibility(View.VISIBLE);
				m_FlipperArtistLibraryMain.setDisplayedChild(4);
				m_FlipperPlaylists.setDisplayedChild(0);
				
				m_ButtonListNextLibraryPath.setEnabled(false);
				m_ButtonListPreviousLibraryPath.setEnabled(false);
				
				if(!Helper.PRO_VERSION)
					setSelectedItemsState(false);
				
				if(SocketService.m_LibraryPlaylistsModified)
				{
					if(SocketService.m_LibraryAllPlaylists.length() > 0)
					{
						m_PlaylistsArrayAdapter.clear();
				    	for(int i = 0; i < VISIBLE_ENTRY_COUNT; i++)
				    		addPlaylistEntry();
				    	
				    	m_IdentifierLibraryPath.setText("");
				    	SocketService.m_LibraryPlaylistsModified = false;
					}
					else
					{
						if (mIsBound)
						{
							if (mService != null) 
							{ 
						    	Message msgGetPlaylists = Message.obtain(null, SocketService.MSG_DATABASE_GET_PLAYLISTS);
							    msgGetPlaylists.replyTo = mMessenger;
							    m_IdentifierLibraryPath.setText("");
							    m_ProgressBarLibraryPath.setVisibility(View.VISIBLE);
							    try 
							    {
							        mService.send(msgGetPlaylists);
							    } 
							    catch (RemoteException e) 
							    {
							    	if(Helper.LOG)
							    	{
							    		e.printStackTrace();
							    		Log.v("Couldn't send message MSG_DATABASE_GET_PLAYLISTS: ", e.toString());
							    	}
							    }
						    }
				    	}
					}
				}
				else
				{
					m_ProgressBarLibraryPath.setVisibility(View.GONE);
					m_IdentifierLibraryPath.setText("");
				}
			}
		});
        
        // Search opens child 5 on its form page. Nothing is requested until the search button is
        // pressed, and the progress bar is left as it is.
        m_ButtonDatabaseSearch.setOnClickListener(new OnClickListener() 
    	{
			@Override
			public void onClick(View v) 
			{
				m_LibraryType = "Search";
				supportInvalidateOptionsMenu();
				m_SongsListReady = false;
				
				m_LibraryCurrentLibraryImageButton.setImageResource(R.drawable.database_search_menu);
				m_LibraryPathNavigationLayout.setVisibility(View.VISIBLE);
				m_LibraryMenuLayout.setVisibility(View.VISIBLE);
				m_FlipperArtistLibraryMain.setDisplayedChild(5);
				m_FlipperSearch.setDisplayedChild(0);
    	    	
				// disable next and previous buttons
				m_ButtonListNextLibraryPath.setEnabled(false);
				m_ButtonListPreviousLibraryPath.setEnabled(false);
				
				m_IdentifierLibraryPath.setText("");
			}
		});
        
    	m_ListView_Artists = (ListView) findViewById(R.id.library_Artists_listTab);    	
    	m_ListView_AlbumsFromArtists = (ListView) findViewById(R.id.library_Albums_From_Artists_listTab);
    	m_ListView_SongsFromAlbumAndArtists = (ListView) findViewById(R.id.library_Songs_From_Album_And_Artists_list);
    	m_FlipperArtists = (ViewFlipper) findViewById(R.id.viewFlipper_LibraryArtists);
    	
    	m_ListView_Albums = (ListView) findViewById(R.id.library_Albums_list);
    	m_ListView_SongsFromAlbums = (ListView) findViewById(R.id.library_Songs_From_Albums_list);
    	m_FlipperAlbums = (ViewFlipper) findViewById(R.id.viewFlipper_LibraryAlbums);
    	
    	m_ListView_Genres = (ListView) findViewById(R.id.library_Genres_list);
    	m_ListView_SongsFromGenre = (ListView) findViewById(R.id.library_Songs_From_Genres_list);
    	m_FlipperGenres = (ViewFlipper) findViewById(R.id.viewFlipper_LibraryGenres);
    	
    	m_ListView_Playlists = (ListView) findViewById(R.id.library_Playlists_list);
    	m_ListView_SongsFromPlaylist = (ListView) findViewById(R.id.library_Songs_From_Playlists_list);
    	m_FlipperPlaylists = (ViewFlipper) findViewById(R.id.viewFlipper_LibraryPlaylists);
    	
    	m_TextViewSearch_Title = (TextView) findViewById(R.id.library_EditText_Search_Title);
        m_TextViewSearch_Artist = (TextView) findViewById(R.id.library_EditText_Search_Artist);
        m_TextViewSearch_Album = (TextView) findViewById(R.id.library_EditText_Search_Album);
        m_TextViewSearch_Genre = (TextView) findViewById(R.id.library_EditText_Search_Genre);
        m_ImageButtonSearch_Rating = (ImageButton) findViewById(R.id.library_ImageButtonRating);
        m_ButtonSearchStart = (Button) findViewById(R.id.library_Search_button_Search);
        m_ButtonSearchClear = (Button) findViewById(R.id.library_Search_button_Clear);
        m_ListView_SongsFromSearch = (ListView) findViewById(R.id.library_Songs_From_Search_list);
    	m_FlipperSearch = (ViewFlipper) findViewById(R.id.viewFlipper_LibrarySearch);
    	
    	m_ButtonLibrarySelectAllItems = (ImageButton) findViewById(R.id.library_SelectAllItems);
    	m_ButtonLibrarySelectAllItems.setImageResource(R.drawable.selected_items_off);
    	m_ButtonLibraryActionAddSelectedItems = (ImageButton) findViewById(R.id.library_SelectedItemsAdd);
    	m_ButtonLibraryActionInsertSelectedItems = (ImageButton) findViewById(R.id.library_SelectedItemsInsert);
    	m_ButtonLibraryActionPlayNowSelectedItems = (ImageButton) findViewById(R.id.library_SelectedItemsPlayNow);
    	// Outside Helper.PRO_VERSION the insert and play-now buttons start disabled, and they are
    	// turned on when a song page is reached.
    	if(!Helper.PRO_VERSION)
    		setSelectedItemsState(false);
    	
    	// Flips m_AllItemsSelected, applies it to the list that the current tag and page point at,
    	// then swaps the icon to match.
    	m_ButtonLibrarySelectAllItems.setOnClickListener(new OnClickListener() 
    	{
			@Override
			public void onClick(View v) 
			{
				m_AllItemsSelected = !m_AllItemsSelected;
				selectAllItems(m_LibraryType, !m_SongsListReady, m_AllItemsSelected);
				
				if(m_AllItemsSelected)
					m_ButtonLibrarySelectAllItems.setImageResource(R.drawable.selected_items_on);
				else
					m_ButtonLibrarySelectAllItems.setImageResource(R.drawable.selected_items_off);
			}
		});
    	
    	// The three selected-item buttons read the current tag and page: add appends, insert
    	// places the items after the current song, and play now replaces the queue.
    	m_ButtonLibraryActionAddSelectedItems.setOnClickListener(new OnClickListener() 
    	{
			@Override
			public void onClick(View v) 
			{
				addSelectedItems(m_LibraryType, !m_SongsListReady, false);
			}
		});
    	
    	m_ButtonLibraryActionInsertSelectedItems.setOnClickListener(new OnClickListener() 
    	{
			@Override
			public void onClick(View v) 
			{
				insertSelectedItems(m_LibraryType, !m_SongsListReady);
			}
		});
    	    	
    	m_ButtonLibraryActionPlayNowSelectedItems.setOnClickListener(new OnClickListener() 
    	{
			@Override
			public void onClick(View v) 
			{
				playNowSelectedItems(m_LibraryType, !m_SongsListReady);
			}
		});
    	
    	m_ButtonListPreviousLibraryPath = (Button) findViewById(R.id.library_Button_List_Prev_Library_Path);
    	m_ButtonListNextLibraryPath = (Button) findViewById(R.id.library_Button_List_Next_Library_Path);
    	m_IdentifierLibraryPath = (TextView) findViewById(R.id.library_TextView_Identifier_Library_Path);
    	m_ProgressBarLibraryPath = (ProgressBar) findViewById(R.id.library_ProgressBar_Library_Current_Library);
    	// Steps the current branch flipper back one page and re-enables Next. On page 0, Previous
    	// is disabled, the path label is cleared, Albums_From_Artist turns back into Artists and
    	// m_SongsListReady is cleared. On other pages these stay as they were.
    	m_ButtonListPreviousLibraryPath.setOnClickListener(new OnClickListener() 
    	{
			@Override
			public void onClick(View v) 
			{
				int childIndex = -1;
				m_ButtonListNextLibraryPath.setEnabled(true);
				// Artists and Albums_From_Artist both page through m_FlipperArtists. Any other
				// tag, including "", flips nothing and leaves childIndex at -1, so only Next is
				// re-enabled and the checks cleared.
				if("Artists".equals(m_LibraryType) || "Albums_From_Artist".equals(m_LibraryType))
				{
			        m_FlipperArtists.showPrevious();
			        childIndex = m_FlipperArtists.getDisplayedChild();
				}
				else if("Albums".equals(m_LibraryType))
				{
					m_FlipperAlbums.showPrevious();
					childIndex = m_FlipperAlbums.getDisplayedChild();
				}
				else if("Genres".equals(m_LibraryType))
				{
					m_FlipperGenres.showPrevious();
					childIndex = m_FlipperGenres.getDisplayedChild();
				}
				else if("Playlists".equals(m_LibraryType))
				{
					m_FlipperPlaylists.showPrevious();
					childIndex = m_FlipperPlaylists.getDisplayedChild();
				}
				else if("Search".equals(m_LibraryType))
				{
					m_FlipperSearch.showPrevious();
					childIndex = m_FlipperSearch.getDisplayedChild();
				}
				
				deselectAllItemsAndSetButtonToDefault();
		        
		        //disable song list action buttons
		        if(!Helper.PRO_VERSION)
		        	setSelectedItemsState(false);
				
				if(childIndex == 0)
				{
					// disable previous button
					m_ButtonListPreviousLibraryPath.setEnabled(false);
					m_IdentifierLibraryPath.setText("");
					if("Albums_From_Artist".equals(m_LibraryType))
						m_LibraryType = "Artists";
					
					m_SongsListReady = false;
				}
			}
		});
    	
    	// Steps forward one page and re-enables Previous. Any Next from the Artists tag switches
    	// it to Albums_From_Artist.
    	m_ButtonListNextLibraryPath.setOnClickListener(new OnClickListener() 
    	{
			@Override
			public void onClick(View v) 
			{
				int childIndex = -1;
				int childCount = -1;
				m_ButtonListPreviousLibraryPath.setEnabled(true);
				if("Artists".equals(m_LibraryType) || "Albums_From_Artist".equals(m_LibraryType))
				{
			        m_FlipperArtists.showNext();
			        childIndex = m_FlipperArtists.getDisplayedChild();
			        childCount = m_FlipperArtists.getChildCount();
				}
				else if("Albums".equals(m_LibraryType))
				{
					m_FlipperAlbums.showNext();
					childIndex = m_FlipperAlbums.getDisplayedChild();
			        childCount = m_FlipperAlbums.getChildCount();
				}
				else if("Genres".equals(m_LibraryType))
				{
					m_FlipperGenres.showNext();
					childIndex = m_FlipperGenres.getDisplayedChild();
			        childCount = m_FlipperGenres.getChildCount();
				}
				else if("Playlists".equals(m_LibraryType))
				{
					m_FlipperPlaylists.showNext();
					childIndex = m_FlipperPlaylists.getDisplayedChild();
			        childCount = m_FlipperPlaylists.getChildCount();
				}
				else if("Search".equals(m_LibraryType))
				{
					m_FlipperSearch.showNext();
					childIndex = m_FlipperSearch.getDisplayedChild();
			        childCount = m_FlipperSearch.getChildCount();
				}
				
				deselectAllItemsAndSetButtonToDefault();
				if("Artists".equals(m_LibraryType))
				{
					m_LibraryType = "Albums_From_Artist";
					supportInvalidateOptionsMenu();
				}
				
				// Reaching the last child (index childCount - 1, e.g. 1 of 2) disables Next, sets
				// m_SongsListReady and enables the selected-item buttons. With no matching tag
				// both values stay -1, so -1 is compared with -2 and the other branch runs.
				if(childIndex == childCount - 1)
				{
					// last page reached: disable next button
					m_ButtonListNextLibraryPath.setEnabled(false);
					m_SongsListReady = true;
					//Enable song list action buttons
					setSelectedItemsState(true);
				}
				else if(!Helper.PRO_VERSION)
					setSelectedItemsState(false);
			}
		});
    	
    	// Both path buttons start disabled unless the saved state says otherwise.
    	boolean prevLibraryPath = false;
    	boolean nextLibraryPath = false;
    	
		// A fresh start has empty selections and a hidden progress bar. Everything else keeps the
		// layout and field defaults.
		if (savedInstanceState == null)
		{
			m_SelectedAlbumFromArtists = "";
			m_SelectedArtist = "";
			m_SelectedAlbumFromAlbums = "";
			m_SelectedGenre = "";
			m_SelectedPlaylist = "";
			m_ProgressBarLibraryPath.setVisibility(View.GONE);
		}
		else
		{
			m_SelectedArtist = savedInstanceState.getString("m_SelectedArtist");
			m_SelectedAlbumFromArtists = savedInstanceState.getString("m_SelectedAlbumFromArtists");
			m_SelectedAlbumFromAlbums = savedInstanceState.getString("m_SelectedAlbumFromAlbums");
			m_SelectedGenre = savedInstanceState.getString("m_SelectedGenre");
			m_SelectedPlaylist = savedInstanceState.getString("m_SelectedPlaylist");
			m_IdentifierLibraryPath.setText(savedInstanceState.getString("m_IdentifierLibraryPath"));
			
			prevLibraryPath = savedInstanceState.getBoolean("m_ButtonListPreviousLibraryPathEnable", false);
			nextLibraryPath = savedInstanceState.getBoolean("m_ButtonListNextLibraryPathEnable", false);
			
			m_TextViewSearch_Title.setText(savedInstanceState.getString("m_TextViewSearch_Title"));
	        m_TextViewSearch_Artist.setText(savedInstanceState.getString("m_TextViewSearch_Artist"));
	        m_TextViewSearch_Album.setText(savedInstanceState.getString("m_TextViewSearch_Album"));
	        m_TextViewSearch_Genre.setText(savedInstanceState.getString("m_TextViewSearch_Genre"));
	        // The ladder maps each stored rating step to its image, e.g. 30 shows rating15of50 and
	        // -1 shows rating00of50. A value not on the ladder leaves the image unchanged.
	        m_SearchRating = savedInstanceState.getInt("m_SearchRating", -1);
	        // set correct image for rating
	        if(m_SearchRating == -1)
	        	m_ImageButtonSearch_Rating.setImageResource(R.drawable.rating00of50);
	        else if (m_SearchRating == 10)
	        	m_ImageButtonSearch_Rating.setImageResource(R.drawable.rating05of50);
	        else if (m_SearchRating == 20)
	        	m_ImageButtonSearch_Rating.setImageResource(R.drawable.rating10of50);
	        else if (m_SearchRating == 30)
	        	m_ImageButtonSearch_Rating.setImageResource(R.drawable.rating15of50);
	        else if (m_SearchRating == 40)
	        	m_ImageButtonSearch_Rating.setImageResource(R.drawable.rating20of50);
	        else if (m_SearchRating == 50)
	        	m_ImageButtonSearch_Rating.setImageResource(R.drawable.rating25of50);
	        else if (m_SearchRating == 60)
	        	m_ImageButtonSearch_Rating.setImageResource(R.drawable.rating30of50);
	        else if (m_SearchRating == 70)
	        	m_ImageButtonSearch_Rating.setImageResource(R.drawable.rating35of50);
	        else if (m_SearchRating == 80)
	        	m_ImageButtonSearch_Rating.setImageResource(R.drawable.rating40of50);
	        else if (m_SearchRating == 90)
	        	m_ImageButtonSearch_Rating.setImageResource(R.drawable.rating45of50);
	        else if (m_SearchRating == 100)
	        	m_ImageButtonSearch_Rating.setImageResource(R.drawable.rating50of50);
			
			// Visibility ints are the View constants saved by onSaveInstanceState. A missing key
			// reads as 0, which is View.VISIBLE.
			m_ProgressBarLibraryPath.setVisibility(savedInstanceState.getInt("m_ProgressBarLibraryPathVisibility"));

			// Each list's saved scroll state is handed back here, before the adapters are bound
			// further down.
			Parcelable listState = savedInstanceState.getParcelable("m_ListView_Artists");
			m_ListView_Artists.onRestoreInstanceState(listState);

			listState = savedInstanceState.getParcelable("m_ListView_AlbumsFromArtists");
			m_ListView_AlbumsFromArtists.onRestoreInstanceState(listState);

			listState = savedInstanceState.getParcelable("m_ListView_SongsFromAlbumAndArtists");
			m_ListView_SongsFromAlbumAndArtists.onRestoreInstanceState(listState);

			listState = savedInstanceState.getParcelable("m_ListView_Albums");
			m_ListView_Albums.onRestoreInstanceState(listState);

			listState = savedInstanceState.getParcelable("m_ListView_SongsFromAlbums");
			m_ListView_SongsFromAlbums.onRestoreInstanceState(listState);

			listState = savedInstanceState.getParcelable("m_ListView_Genres");
			m_ListView_Genres.onRestoreInstanceState(listState);

			listState = savedInstanceState.getParcelable("m_ListView_SongsFromGenre");
			m_ListView_SongsFromGenre.onRestoreInstanceState(listState);

			listState = savedInstanceState.getParcelable("m_ListView_Playlists");
			m_ListView_Playlists.onRestoreInstanceState(listState);

			listState = savedInstanceState.getParcelable("m_ListView_SongsFromPlaylist");
			m_ListView_SongsFromPlaylist.onRestoreInstanceState(listState);

			listState = savedInstanceState.getParcelable("m_ListView_SongsFromSearch");
			m_ListView_SongsFromSearch.onRestoreInstanceState(listState);

			// The page indices restore the branch and depth the user was on. The type tag and
			// m_SongsListReady restored below must agree with them.
			m_FlipperArtistLibraryMain.setDisplayedChild(savedInstanceState.getInt("m_FlipperArtistLibraryMainDisplay"));
			m_FlipperArtists.setDisplayedChild(savedInstanceState.getInt("m_FlipperArtistsDisplay"));
			m_FlipperAlbums.setDisplayedChild(savedInstanceState.getInt("m_FlipperAlbumsDisplay"));
			m_FlipperGenres.setDisplayedChild(savedInstanceState.getInt("m_FlipperGenresDisplay"));
			m_FlipperPlaylists.setDisplayedChild(savedInstanceState.getInt("m_FlipperPlaylistsDisplay"));
			m_FlipperSearch.setDisplayedChild(savedInstanceState.getInt("m_FlipperSearchDisplay"));
			
			m_LibraryPathNavigationLayout.setVisibility(savedInstanceState.getInt("m_LibraryPathNavigationLayoutVisibility"));
			m_LibraryMenuLayout.setVisibility(savedInstanceState.getInt("m_LibraryMenuLayoutVisibility"));
			
			// The type and m_SongsListReady must be restored together with the flipper pages. The
			// Previous and Next handlers and the selection actions depend on all of them. The type
			// is interned, since its tags are compared by reference with the string literals.
			m_LibraryType = savedInstanceState.getString("m_LibraryType").intern();
			m_SongsListReady = savedInstanceState.getBoolean("m_SongsListReadyBoolean");
			
			// Only the select-all icon needs restoring, since the rows' checked flags live in the
			// static adapters.
			m_AllItemsSelected = savedInstanceState.getBoolean("m_AllItemsSelectedBoolean");
			if(m_AllItemsSelected)
				m_ButtonLibrarySelectAllItems.setImageResource(R.drawable.selected_items_on);
			else
				m_ButtonLibrarySelectAllItems.setImageResource(R.drawable.selected_items_off);
		}
		
		// restore state of previous and next button
		m_ButtonListPreviousLibraryPath.setEnabled(prevLibraryPath);
		m_ButtonListNextLibraryPath.setEnabled(nextLibraryPath);
        
        // artists list
    	m_ArtistArrayAdapter = SocketService.m_ArtistsArrayAdapter;
    	m_ListView_Artists.setFastScrollEnabled(true);
    	// Binding the static SocketService adapter makes rows filled before a recreation reappear
    	// at once. The artists list gets a context menu only when m_MediaMonkey_MasterVersion is
    	// at least 4.
    	m_ListView_Artists.setAdapter(m_ArtistArrayAdapter);
    	
    	if(SocketService.m_MediaMonkey_MasterVersion >= 4)
    		registerForContextMenu(m_ListView_Artists);
    	
		// First drill-down step: records the artist, empties the albums adapter, shows the next
		// page with the artist as the path label, clears the checks on the artists list and
		// requests that artist's albums with ID and ARTIST. The MSG_DATABASE_ALBUM_FROM_ARTIST
		// reply fills the page and sets the type tag. Nothing happens without a bind and a
		// connection, and any exception in the body is logged.
		m_ListView_Artists.setOnItemClickListener(new OnItemClickListener() 
		{
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) 
			{
				if (mIsBound)
				{
					if (mService != null) 
					{
						Message msgGetAlbumFromArtist = Message.obtain(null, SocketService.MSG_DATABASE_GET_ALBUMS_FROM_ARTIST);
						msgGetAlbumFromArtist.replyTo = mMessenger;
						try
						{
							LibraryEntry entry = m_ArtistArrayAdapter.getItem(pos);
							if (entry != null)
							{
								Bundle bBundle = new Bundle();
								
								bBundle.putInt("ID", entry.getID());
								bBundle.putString("ARTIST", entry.getName());
								m_SelectedArtist = entry.getName();

								msgGetAlbumFromArtist.setData(bBundle);
								
								m_AlbumsFromArtistArrayAdapter.clear();
						    	// show next part of flipper
								m_FlipperArtists.showNext();
						        m_IdentifierLibraryPath.setText(m_SelectedArtist);
						        m_ProgressBarLibraryPath.setVisibility(View.VISIBLE);
						        
						        // deselect all items
						        deselectAllItemsAndSetButtonToDefault();

				                try
				                {
				                	mService.send(msgGetAlbumFromArtist);
				                }
				                catch (RemoteException e) 
				                {
				                	if(Helper.LOG)
				                	{
				                		e.printStackTrace();
				                		Log.v("Couldn't send message MSG_DATABASE_GET_ALBUMS_FROM_ARTIST: ", e.toString());
				                	}
			                	}
							}
						}
						catch(Exception e)
						{
							if(Helper.LOG)
								e.printStackTrace();
						}
					}
				}
			}
		});

		// Lazy loading: when the last visible row is within VISIBLE_ENTRY_COUNT of the end, one
		// more pending entry is added. Example: 12 rows, first visible 3 and 6 visible gives 9 >=
		// 4, so one entry is added. Each callback adds at most one, and loading stops once the
		// pending string is empty.
		m_ListView_Artists.setOnScrollListener(new OnScrollListener() 
		{
    	    public void onScrollStateChanged(AbsListView view, int scrollState) 
    	    {                  
    	    }               
    	    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) 
    	    {                    
    	        if(visibleItemCount != 0 && (firstVisibleItem + visibleItemCount) >= totalItemCount - VISIBLE_ENTRY_COUNT)
    	        {
    	        	// add next list entry
    	        	addArtistEntry();
    	        }
    	    }
    	});
		
		// Drag-ahead loading: on an upward move of d pixels since the last point (d > 0),
		// VISIBLE_ENTRY_COUNT * d entries are popped, e.g. 8 * 2.5 = 20. The start point then
		// moves to the finger, so only new distance counts. sqrt(d * d) equals d here. Returning
		// false lets the ListView still scroll and click.
		m_ListView_Artists.setOnTouchListener(new OnTouchListener() 
		{
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{    		
				switch (event.getAction() & MotionEvent.ACTION_MASK) 
				{
		        	case MotionEvent.ACTION_DOWN:
		        		m_StartPointTouch.set(event.getX(), event.getY());
		        		break;
			        case MotionEvent.ACTION_MOVE:
			            float newPoint = m_StartPointTouch.y - event.getY();
			            if (newPoint > 00)
			            {
			                float calc = FloatMath.sqrt(newPoint * newPoint);
			                for(int i = 0; i < VISIBLE_ENTRY_COUNT * calc; i++)
			                	addArtistEntry();
			                
			                m_StartPointTouch.y = event.getY();
			            }
			            break;
				}
				return false;
			}			
		});

    	m_AlbumsFromArtistArrayAdapter = SocketService.m_AlbumsFromArtistArrayAdapter;
    	m_ListView_AlbumsFromArtists.setFastScrollEnabled(true);
    	m_ListView_AlbumsFromArtists.setAdapter(m_AlbumsFromArtistArrayAdapter);
		// Second drill-down step: asks for the songs of the clicked album by this artist (IDAlbum,
		// ARTIST, ALBUM), shows the songs page with an artist/album path label and turns the
		// selected-item buttons on. The MSG_DATABASE_SONGS_FROM_ALBUM_AND_ARTIST reply fills it
		// through AddSongsTask.
		m_ListView_AlbumsFromArtists.setOnItemClickListener(new OnItemClickListener() 
		{
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) 
			{
				if (mIsBound)
				{
					if (mService != null) 
					{
						try
						{
							LibraryEntry entry = m_AlbumsFromArtistArrayAdapter.getItem(pos);
							if (entry != null)
							{
				        		Message msgGetSongsFromAlbumAndArtist = Message.obtain(null, SocketService.MSG_DATABASE_GET_SONGS_FROM_ALBUM_AND_ARTIST);
				        		msgGetSongsFromAlbumAndArtist.replyTo = mMessenger;
								
								Bundle bBundle = new Bundle();
								
								bBundle.putInt("IDAlbum", entry.getID());
								bBundle.putString("ARTIST", m_SelectedArtist);
								bBundle.putString("ALBUM", entry.getName());
								msgGetSongsFromAlbumAndArtist.setData(bBundle);
								
								m_SelectedAlbumFromArtists = entry.getName();
								
								m_SongsFromAlbumAndArtistArrayAdapter.clear();
								// show next part of flipper
								m_FlipperArtists.showNext();
						        m_IdentifierLibraryPath.setText(m_SelectedArtist + "\n" + m_SelectedAlbumFromArtists);
						        m_ProgressBarLibraryPath.setVisibility(View.VISIBLE);
						        
						     // deselect all items
						        deselectAllItemsAndSetButtonToDefault();
						        //enable song list action buttons
						        setSelectedItemsState(true);
						        
				                try
				                {
				                	mService.send(msgGetSongsFromAlbumAndArtist);
				                }
				                catch (RemoteException e) 
				                {
				                	if(Helper.LOG)
				                	{
				                		e.printStackTrace();
				                		Log.v("Couldn't send message MSG_DATABASE_GET_SONGS_FROM_ALBUM_AND_ARTIST: ", e.toString());
				                	}
				                }
							}
						}
						catch(Exception e)
						{
							if(Helper.LOG)
								e.printStackTrace();
						}
					}
				}
			}
		});
		if(SocketService.m_MediaMonkey_MasterVersion >= 4)
			registerForContextMenu(m_ListView_AlbumsFromArtists);
		
		// One adapter serves this songs page for both the Artists and the Albums_From_Artist tags.
		// Its context menu is registered whatever the version.
		m_SongsFromAlbumAndArtistArrayAdapter = SocketService.m_SongsFromAlbumAndArtistArrayAdapter;
		m_ListView_SongsFromAlbumAndArtists.setFastScrollEnabled(true);
		m_ListView_SongsFromAlbumAndArtists.setAdapter(m_SongsFromAlbumAndArtistArrayAdapter);
		registerForContextMenu(m_ListView_SongsFromAlbumAndArtists);
		
		m_AlbumArrayAdapter = SocketService.m_AlbumsArrayAdapter;
		m_ListView_Albums.setFastScrollEnabled(true);
		m_ListView_Albums.setAdapter(m_AlbumArrayAdapter);
		// Album drill-down sends ID and ALBUM; rows built by addAlbumEntryToAdapter and
		// AddAlbumTask always have ID 0. The reply fills the album songs page through
		// AddSongsTask.
		m_ListView_Albums.setOnItemClickListener(new OnItemClickListener() 
		{
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) 
			{
				if (mIsBound)
				{
					if (mService != null) 
					{
						Message msgGetSongsFromAlbum = Message.obtain(null, SocketService.MSG_DATABASE_GET_SONGS_FROM_ALBUM);
						msgGetSongsFromAlbum.replyTo = mMessenger;
						try
						{
							LibraryEntry entry = m_AlbumArrayAdapter.getItem(pos);
							if (entry != null)
							{
								Bundle bBundle = new Bundle();
								
								bBundle.putInt("ID", entry.getID());
								bBundle.putString("ALBUM", entry.getName());

								msgGetSongsFromAlbum.setData(bBundle);
								
								m_SongsFromAlbumArrayAdapter.clear();
								// show next part of flipper
								m_FlipperAlbums.showNext();
								m_SelectedAlbumFromAlbums = entry.getName();
						        m_IdentifierLibraryPath.setText(entry.getName());
						        m_ProgressBarLibraryPath.setVisibility(View.VISIBLE);
						        
						        // deselect all items
						        deselectAllItemsAndSetButtonToDefault();
						        //enable song list action buttons
						        setSelectedItemsState(true);

				                try
				                {
				                	mService.send(msgGetSongsFromAlbum);
				                }
				                catch (RemoteException e) 
				                {
				                	if(Helper.LOG)
				                	{
				                		e.printStackTrace();
				                		Log.v("Couldn't send message MSG_DATABASE_GET_SONGS_FROM_ALBUM: ", e.toString());
				                	}
				                }
							}
						}
						catch(Exception e)
						{
							if(Helper.LOG)
								e.printStackTrace();
						}
					}
				}
			}
		});

		// Same lazy loading as the artists list, working on the pending album string.
		m_ListView_Albums.setOnScrollListener(new OnScrollListener() 
		{
    	    public void onScrollStateChanged(AbsListView view, int scrollState) 
    	    {                  
    	    }               
    	    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) 
    	    {                    
    	        if(visibleItemCount != 0 && (firstVisibleItem + visibleItemCount) >= totalItemCount - VISIBLE_ENTRY_COUNT)
    	        {
    	        	// add next list entry
    	        	addAlbumEntry();
    	        }
    	    }
    	});
		
		// Same drag-ahead loading as the artists list, popping album entries.
		m_ListView_Albums.setOnTouchListener(new OnTouchListener() 
		{
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{    		
				switch (event.getAction() & MotionEvent.ACTION_MASK) 
				{
		        	case MotionEvent.ACTION_DOWN:
		        		m_StartPointTouch.set(event.getX(), event.getY());
		        		break;
			        case MotionEvent.ACTION_MOVE:
			            float newPoint = m_StartPointTouch.y - event.getY();
			            if (newPoint > 00)
			            {
			                float calc = FloatMath.sqrt(newPoint * newPoint);
			                for(int i = 0; i < VISIBLE_ENTRY_COUNT * calc; i++)
			                	addAlbumEntry();
			                
			                m_StartPointTouch.y = event.getY();
			            }
			            break;
				}
				return false;
			}			
		});
		
		if(SocketService.m_MediaMonkey_MasterVersion >= 4)
			registerForContextMenu(m_ListView_Albums);
		
		m_SongsFromAlbumArrayAdapter = SocketService.m_SongsFromAlbumArrayAdapter;
		m_ListView_SongsFromAlbums.setFastScrollEnabled(true);
		m_ListView_SongsFromAlbums.setAdapter(m_SongsFromAlbumArrayAdapter);
		registerForContextMenu(m_ListView_SongsFromAlbums);
		
		m_GenresArrayAdapter = SocketService.m_GenresArrayAdapter;
		m_ListView_Genres.setFastScrollEnabled(true);
		m_ListView_Genres.setAdapter(m_GenresArrayAdapter);
		// Genre drill-down sends ID and GENRE and shows the genre songs page. The reply is
		// MSG_DATABASE_SONGS_FROM_GENRE.
		m_ListView_Genres.setOnItemClickListener(new OnItemClickListener() 
		{
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) 
			{
				if (mIsBound)
				{
					if (mService != null) 
					{
						Message msgGetSongsFromAlbum = Message.obtain(null, SocketService.MSG_DATABASE_GET_SONGS_FROM_GENRE);
						msgGetSongsFromAlbum.replyTo = mMessenger;
						try
						{
				        	LibraryEntry entry = m_GenresArrayAdapter.getItem(pos);
							if (entry != null)
							{
								Bundle bBundle = new Bundle();

								bBundle.putInt("ID", entry.getID());
								bBundle.putString("GENRE", entry.getName());
								msgGetSongsFromAlbum.setData(bBundle);
								
								m_SongsFromGenreArrayAdapter.clear();
						    	// show next part of flipper
								m_FlipperGenres.showNext();
								m_SelectedGenre = entry.getName();
								m_ProgressBarLibraryPath.setVisibility(View.VISIBLE);
						        m_IdentifierLibraryPath.setText(entry.getName());
						        
						     // deselect all items
						        deselectAllItemsAndSetButtonToDefault();
						        //enable song list action buttons
						        setSelectedItemsState(true);
						        
				                try
				                {
				                	mService.send(msgGetSongsFromAlbum);
				                }
				                catch (RemoteException e) 
				                {
				                	if(Helper.LOG)
				                	{
				                		e.printStackTrace();
				                		Log.v("Couldn't send message MSG_DATABASE_GET_SONGS_FROM_GENRE: ", e.toString());
				                	}
				                }
							}
						}
						catch(Exception e)
						{
							if(Helper.LOG)
								e.printStackTrace();
						}
					}
				}
			}
		});

		// Same lazy loading as the artists list, working on the pending genre string.
		m_ListView_Genres.setOnScrollListener(new OnScrollListener() 
		{
    	    public void onScrollStateChanged(AbsListView view, int scrollState) 
    	    {                  
    	    }               
    	    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) 
    	    {                    
    	        if(visibleItemCount != 0 && (firstVisibleItem + visibleItemCount) >= totalItemCount - VISIBLE_ENTRY_COUNT)
    	        {
    	        	// add next list entry
    	        	addGenreEntry();
    	        }
    	    }
    	});
		
		// Same drag-ahead loading as the artists list, popping genre entries.
		m_ListView_Genres.setOnTouchListener(new OnTouchListener() 
		{
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{    		
				switch (event.getAction() & MotionEvent.ACTION_MASK) 
				{
		        	case MotionEvent.ACTION_DOWN:
		        		m_StartPointTouch.set(event.getX(), event.getY());
		        		break;
			        case MotionEvent.ACTION_MOVE:
			            float newPoint = m_StartPointTouch.y - event.getY();
			            if (newPoint > 00)
			            {
			                float calc = FloatMath.sqrt(newPoint * newPoint);
			                for(int i = 0; i < VISIBLE_ENTRY_COUNT * calc; i++)
			                	addGenreEntry();
			                
			                m_StartPointTouch.y = event.getY();
			            }
			            break;
				}
				return false;
			}			
		});
		
		if(SocketService.m_MediaMonkey_MasterVersion >= 4)
			registerForContextMenu(m_ListView_Genres);
		
		m_SongsFromGenreArrayAdapter = SocketService.m_SongsFromGenreArrayAdapter;
		m_ListView_SongsFromGenre.setFastScrollEnabled(true);
		m_ListView_SongsFromGenre.setAdapter(m_SongsFromGenreArrayAdapter);
		registerForContextMenu(m_ListView_SongsFromGenre);
		
		m_PlaylistsArrayAdapter = SocketService.m_PlaylistsArrayAdapter;
		m_ListView_Playlists.setFastScrollEnabled(true);
		m_ListView_Playlists.setAdapter(m_PlaylistsArrayAdapter);
		// Playlist drill-down sends ID plus PLAYLIST, which is the row's path for player 1 and its
		// name otherwise. This matches how addPlaylistGenreEntryToAdapter builds the two kinds of
		// row.
		m_ListView_Playlists.setOnItemClickListener(new OnItemClickListener() 
		{
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) 
			{
				if (mIsBound)
				{
					if (mService != null) 
					{ 
				    	Message msgGetSongsFromAlbum = Message.obtain(null, SocketService.MSG_DATABASE_GET_SONGS_FROM_PLAYLIST);
				    	msgGetSongsFromAlbum.replyTo = mMessenger;
						try
						{
				        	LibraryEntry entry = m_PlaylistsArrayAdapter.getItem(pos);
							if (entry != null)
							{
    				        	Bundle bBundle = new Bundle();

    				        	bBundle.putInt("ID", entry.getID());
    				        	if(SocketService.m_Player == 1)
    				        		bBundle.putString("PLAYLIST", entry.getPath());
    				        	else
    				        		bBundle.putString("PLAYLIST", entry.getName()); 
								msgGetSongsFromAlbum.setData(bBundle);
								
								m_SongsFromPlaylistArrayAdapter.clear();
						    	// show next part of flipper
								m_FlipperPlaylists.showNext();
								m_SelectedPlaylist = entry.getName();
								m_ProgressBarLibraryPath.setVisibility(View.VISIBLE);
						        m_IdentifierLibraryPath.setText(m_SelectedPlaylist);
						        
						        // deselect all items
						        deselectAllItemsAndSetButtonToDefault();
						        //enable song list action buttons
						        setSelectedItemsState(true);
						        
						        try
				                {
				                	mService.send(msgGetSongsFromAlbum);
				                }
				                catch (RemoteException e) 
				                {
				                	if(Helper.LOG)
				                	{
				                		e.printStackTrace();
				                		Log.v("Couldn't send message MSG_DATABASE_GET_SONGS_FROM_PLAYLIST: ", e.toString());
				                	}
				                }
							}
						}
						catch(Exception e)
						{
							if(Helper.LOG)
								e.printStackTrace();
						}
				    }
				}
			}
		});

		// Same lazy loading as the artists list, working on the pending playlist string.
		m_ListView_Playlists.setOnScrollListener(new OnScrollListener() 
		{
    	    public void onScrollStateChanged(AbsListView view, int scrollState) 
    	    {                  
    	    }               
    	    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) 
    	    {                    
    	        if(visibleItemCount != 0 && (firstVisibleItem + visibleItemCount) >= totalItemCount - VISIBLE_ENTRY_COUNT)
    	        {
    	        	// add next list entry
    	        	addPlaylistEntry();
    	        }
    	    }
    	});
		
		// Same drag-ahead loading as the artists list, popping playlist entries.
		m_ListView_Playlists.setOnTouchListener(new OnTouchListener() 
		{
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{    		
				switch (event.getAction() & MotionEvent.ACTION_MASK) 
				{
		        	case MotionEvent.ACTION_DOWN:
		        		m_StartPointTouch.set(event.getX(), event.getY());
		        		break;
			        case MotionEvent.ACTION_MOVE:
			            float newPoint = m_StartPointTouch.y - event.getY();
			            if (newPoint > 00)
			            {
			                float calc = FloatMath.sqrt(newPoint * newPoint);
			                for(int i = 0; i < VISIBLE_ENTRY_COUNT * calc; i++)
			                	addPlaylistEntry();
			                
			                m_StartPointTouch.y = event.getY();
			            }
			            break;
				}
				return false;
			}			
		});
		
		if(SocketService.m_MediaMonkey_MasterVersion >= 4)
			registerForContextMenu(m_ListView_Playlists);
		
		m_SongsFromPlaylistArrayAdapter = SocketService.m_SongsFromPlaylistArrayAdapter;
		m_ListView_SongsFromPlaylist.setFastScrollEnabled(true);
		m_ListView_SongsFromPlaylist.setAdapter(m_SongsFromPlaylistArrayAdapter);
		registerForContextMenu(m_ListView_SongsFromPlaylist);
		
		// set actions for search
        m_TextViewSearch_Title.setOnFocusChangeListener(new OnFocusChangeListener() 
        {
			@Override
			public void onFocusChange(View v, boolean hasFocus) 
			{
				// Gaining focus wipes only the grey placeholder; text the user typed stays. The
				// Clear button restores the placeholder that the search handler compares against.
				if (hasFocus && m_TextViewSearch_Title.getText().toString().compareTo("Title") == 0)
				{
					// clear text and set color
					m_TextViewSearch_Title.setText("");
					m_TextViewSearch_Title.setTextColor(getResources().getColor(R.color.ActiveColor));
				}	
			}
		});
        
        // The artist, album and genre fields use the same placeholder rule as the title field,
        // each with its own placeholder word.
        m_TextViewSearch_Artist.setOnFocusChangeListener(new OnFocusChangeListener() 
        {
			@Override
			public void onFocusChange(View v, boolean hasFocus) 
			{
				if(hasFocus && m_TextViewSearch_Artist.getText().toString().compareTo("Artist") == 0)
				{
					// clear text and set color
					m_TextViewSearch_Artist.setText("");
					m_TextViewSearch_Artist.setTextColor(getResources().getColor(R.color.ActiveColor));
				}
			}
		});
        
        m_TextViewSearch_Album.setOnFocusChangeListener(new OnFocusChangeListener() 
        {
			@Override
			public void onFocusChange(View v, boolean hasFocus) 
			{
				if(hasFocus && m_TextViewSearch_Album.getText().toString().compareTo("Album") == 0)
				{
					// clear text and set color
					m_TextViewSearch_Album.setText("");
					m_TextViewSearch_Album.setTextColor(getResources().getColor(R.color.ActiveColor));
				}
			}
		});
        
        m_TextViewSearch_Genre.setOnFocusChangeListener(new OnFocusChangeListener() 
        {
			@Override
			public void onFocusChange(View v, boolean hasFocus) 
			{
				if(hasFocus && m_TextViewSearch_Genre.getText().toString().compareTo("Genre") == 0)
				{
					// clear text and set color
					m_TextViewSearch_Genre.setText("");
					m_TextViewSearch_Genre.setTextColor(getResources().getColor(R.color.ActiveColor));
				}
			}
		});
        
        // Maps the x position of ACTION_DOWN to a rating in tens. Below 20 clears it to -1; band
        // edges at 30, 50, 70, 90, 120, 130, 150, 170 and 190 give 10 to 90, and anything further
        // gives 100. Example: x = 55 falls under 70 and gives 30. Returning true consumes every
        // event, so the button's own click handling does not run.
        m_ImageButtonSearch_Rating.setOnTouchListener(new OnTouchListener() 
        {
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				if(event.getAction() == MotionEvent.ACTION_DOWN)
				{
					if(event.getX() < 20)
					{
						m_ImageButtonSearch_Rating.setImageResource(R.drawable.rating00of50);
						m_SearchRating = -1;
					}
					else if (event.getX() < 30)
					{
						m_ImageButtonSearch_Rating.setImageResource(R.drawable.rating05of50);
						m_SearchRating = 10;
					}
					else if (event.getX() < 50)
					{
						m_ImageButtonSearch_Rating.setImageResource(R.drawable.rating10of50);
						m_SearchRating = 20;
					}
					else if (event.getX() < 70)
					{
						m_ImageButtonSearch_Rating.setImageResource(R.drawable.rating15of50);
						m_SearchRating = 30;
					}
					else if (event.getX() < 90)
					{
						m_ImageButtonSearch_Rating.setImageResource(R.drawable.rating20of50);
						m_SearchRating = 40;
					}
					else if (event.getX() < 120)
					{
						m_ImageButtonSearch_Rating.setImageResource(R.drawable.rating25of50);
						m_SearchRating = 50;
					}
					else if (event.getX() < 130)
					{
						m_ImageButtonSearch_Rating.setImageResource(R.drawable.rating30of50);
						m_SearchRating = 60;
					}
					else if (event.getX() < 150)
					{
						m_ImageButtonSearch_Rating.setImageResource(R.drawable.rating35of50);
						m_SearchRating = 70;
					}
					else if (event.getX() < 170)
					{
						m_ImageButtonSearch_Rating.setImageResource(R.drawable.rating40of50);
						m_SearchRating = 80;
					}
					else if (event.getX() < 190)
					{
						m_ImageButtonSearch_Rating.setImageResource(R.drawable.rating45of50);
						m_SearchRating = 90;
					}
					else
					{
						m_ImageButtonSearch_Rating.setImageResource(R.drawable.rating50of50);
						m_SearchRating = 100;
					}
				}
				return true;
			}
		});
        
        // Builds MSG_DATABASE_GET_SONGS_FROM_QUERY with TITLE, ARTIST, ALBUM, GENRE and RATING
        // always present. A field still showing its placeholder, or left empty, is sent as "". At
        // least one non-empty field or a rating is required, otherwise a toast asks for one.
        // Example: only artist "X" and rating 40 sends "", "X", "", "", "40".
        m_ButtonSearchStart.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// start search
				if (mIsBound)
				{
					if (mService != null) 
					{
						Message msgGetSongsFromQuery = Message.obtain(null, SocketService.MSG_DATABASE_GET_SONGS_FROM_QUERY);
						msgGetSongsFromQuery.replyTo = mMessenger;
						try
						{
							boolean nothingChoosen = true;
							Bundle bBundle = new Bundle();
							if(m_TextViewSearch_Title.getText().toString().compareTo("Title") != 0)
							{
								bBundle.putString("TITLE", m_TextViewSearch_Title.getText().toString());
								if(m_TextViewSearch_Title.getText().length() > 0)
									nothingChoosen = false;
							}
							else
								bBundle.putString("TITLE", "");
							
							if(m_TextViewSearch_Artist.getText().toString().compareTo("Artist") != 0)
							{
								bBundle.putString("ARTIST", m_TextViewSearch_Artist.getText().toString());
								if(m_TextViewSearch_Artist.getText().length() > 0)
									nothingChoosen = false;
							}
							else
								bBundle.putString("ARTIST", "");
							
							if(m_TextViewSearch_Album.getText().toString().compareTo("Album") != 0)
							{
								bBundle.putString("ALBUM", m_TextViewSearch_Album.getText().toString());
								if(m_TextViewSearch_Album.getText().length() > 0)
									nothingChoosen = false;
							}
							else
								bBundle.putString("ALBUM", "");
							
							if(m_TextViewSearch_Genre.getText().toString().compareTo("Genre") != 0)
							{
								bBundle.putString("GENRE", m_TextViewSearch_Genre.getText().toString());
								if(m_TextViewSearch_Genre.getText().length() > 0)
									nothingChoosen = false;
							}
							else
								bBundle.putString("GENRE", "");
							
							// The rating counts as a criterion on its own, so a rating-only search
							// is sent.
							if(m_SearchRating != -1)
							{
								bBundle.putString("RATING", String.valueOf(m_SearchRating));
								nothingChoosen = false;
							}
							else
								bBundle.putString("RATING", "");
							
							if(!nothingChoosen)
							{
								msgGetSongsFromQuery.setData(bBundle);
	
								try
				                {
				                	mService.send(msgGetSongsFromQuery);
				                }
				                catch (RemoteException e) 
				                {
				                	if(Helper.LOG)
				                	{
				                		e.printStackTrace();
				                		Log.v("Couldn't send message MSG_DATABASE_GET_SONGS_FROM_QUERY: ", e.toString());
				                	}
				                }
								finally
								{
									// show search string in library path
									String sTemp = "";
									// The finally block runs whether or not the send threw, so the
									// label, the results page and the selected-item buttons update
									// either way. The label joins each field, or its placeholder,
									// with ":", e.g. "Title:X:Album:Genre:40:". With no rating it
									// ends in "-1" without a colon.
									if(m_TextViewSearch_Title.getText().toString().compareTo("Title") != 0)
										sTemp += m_TextViewSearch_Title.getText().toString() + ":";
									else
										sTemp += "Title:";
									
									if(m_TextViewSearch_Artist.getText().toString().compareTo("Artist") != 0)
										sTemp += m_TextViewSearch_Artist.getText().toString() + ":";
									else
										sTemp += "Artist:";
									
									if(m_TextViewSearch_Album.getText().toString().compareTo("Album") != 0)
										sTemp += m_TextViewSearch_Album.getText().toString() + ":";
									else
										sTemp += "Album:";
									
									if(m_TextViewSearch_Genre.getText().toString().compareTo("Genre") != 0)
										sTemp += m_TextViewSearch_Genre.getText().toString() + ":";
									else
										sTemp += "Genre:";
									
									if(m_SearchRating != -1)
										sTemp += String.valueOf(m_SearchRating) + ":";
									else
										sTemp += "-1";
									m_IdentifierLibraryPath.setText(sTemp);
									m_ProgressBarLibraryPath.setVisibility(View.GONE);
									
									// show next part of flipper
									m_FlipperSearch.showNext();
									setSelectedItemsState(true);
								}
							}
							else
								Toast.makeText(getApplicationContext(), "Edit at least one section!", Toast.LENGTH_LONG).show();
						}
						catch(Exception e)
						{
							if(Helper.LOG)
								e.printStackTrace();
						}
					}
				}
			}
		});
        
        // Restores the four placeholders in grey and clears the rating. The results list and the
        // shown page are left alone.
        m_ButtonSearchClear.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				m_TextViewSearch_Title.setText("Title");
				m_TextViewSearch_Title.setTextColor(getResources().getColor(R.color.grey));
				m_TextViewSearch_Artist.setText("Artist");
				m_TextViewSearch_Artist.setTextColor(getResources().getColor(R.color.grey));
				m_TextViewSearch_Album.setText("Album");
				m_TextViewSearch_Album.setTextColor(getResources().getColor(R.color.grey));
				m_TextViewSearch_Genre.setText("Genre");
				m_TextViewSearch_Genre.setTextColor(getResources().getColor(R.color.grey));
				m_ImageButtonSearch_Rating.setImageResource(R.drawable.rating00of50);
				m_SearchRating = -1;
			}
		});
		
        // Search results use their own static adapter, with a context menu registered whatever the
        // version.
        m_SongsFromSearchArrayAdapter = SocketService.m_SongsFromSearchArrayAdapter;
		m_ListView_SongsFromSearch.setFastScrollEnabled(true);
		m_ListView_SongsFromSearch.setAdapter(m_SongsFromSearchArrayAdapter);
		registerForContextMenu(m_ListView_SongsFromSearch);
    }
	
	// Action Bar	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		return super.onPrepareOptionsMenu(menu);		
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		getSupportMenuInflater().inflate(R.menu.actionbar_menu_standard, menu);		
		// The subtitle is the raw type tag, so the second artist level shows as
		// "Albums_From_Artist". An empty tag removes the subtitle.
		ActionBar ab = getSupportActionBar();
		
		// set subtitel in actionbar to the active library
		if(m_LibraryType.length() > 0)
			ab.setSubtitle(m_LibraryType); 
		else
			ab.setSubtitle(null);
		
		// hide LIBRARY menu item
		com.actionbarsherlock.view.MenuItem menuItem = menu.findItem(R.id.actionbar_library);
		if(menuItem != null)
			menuItem.setVisible(false);
		
		return true;
	}
	
	/**
	 * Item ID 0 is reported as unhandled. Every other item, known or not, returns true.
	 */
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) 
	{
		boolean handled = true;
		
		if(item.getItemId() == 0)
		{
			handled = false;
			return handled;
		}
		
		switch (item.getItemId()) 
		{
	        case android.R.id.home:	        	
            	// Inside a branch, Home starts this activity again with FLAG_ACTIVITY_CLEAR_TOP
            	// and no saved state, which brings back the start page. The extras feed onCreate's
            	// current-song label and play/pause icon. With no branch open it goes to
            	// MainActivity with NO_RATING set.
            	if(m_LibraryType.length() > 0)
            	{
            		// goto library page
            		Intent intent = new Intent(getApplicationContext(), LibraryActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            		Bundle bundle = new Bundle();
            		bundle.putString("Title", SocketService.m_CurrentTitle);
            		bundle.putString("Artist", SocketService.m_CurrentArtist);
            		bundle.putBoolean("PlaybackState", SocketService.m_PlaybackState);
            		intent.putExtras(bundle);
            		startActivity(intent);
            	}
            	else
            	{
            		// goto MainActivity
            		Intent intent = new Intent(getApplicationContext(), MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            		intent.putExtra("NO_RATING", true);
            		startActivity(intent);            		
            	}
            	break;
            	
	        case R.id.actionbar_remotecontrol:
            	{
            		// goto VelmeVanActivity page
            		Intent intent = new Intent(getApplicationContext(), VelmeVanActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            		startActivity(intent);
            	}
            	break;
	            
	        case R.id.actionbar_exit:
            	{
            		// Exit goes through MainActivity with finishApplication true.
            		Intent intent = new Intent(getApplicationContext(), MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            		intent.putExtra("finishApplication", true);
            		startActivity(intent);
            	}
            	break;
	            
	        case R.id.actionbar_playlist:
            	{
            		// get play queue items
            		if(SocketService.m_PlaylistModified)
            		{
                		// When the queue is flagged as modified and a connection exists, the
                		// shared play-queue adapter is emptied and MSG_GET_PLAYLIST is requested.
                		// PlaylistActivity is started either way, with the current song's details
                		// as extras.
                		if(mIsBound && mService != null)
                		{
                			SocketService.m_PlaylistEntryAdapter.clear();
                            Message msgGetPL = Message.obtain(null, SocketService.MSG_GET_PLAYLIST, 0, 0);
                            msgGetPL.replyTo = mMessenger;
                            try 
                            {
                                mService.send(msgGetPL);
                            } 
                            catch (RemoteException e) 
                            {
                            	if(Helper.LOG)
                            	{
                            		e.printStackTrace();
                            		Log.v("Couldn't send message MSG_GET_PLAYLIST: ",  e.toString());
                            	}
                            }
                            catch(Exception e)
                            {
                            	if(Helper.LOG)
                            		e.printStackTrace();                            	
                            }
                		}
            		}
            		// goto PlaylistActivity page
            		Intent intent = new Intent(getApplicationContext(), PlaylistActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            		Bundle bundle = new Bundle();
        			bundle.putString("Title", SocketService.m_CurrentTitle);
                	bundle.putString("Artist", SocketService.m_CurrentArtist);
                	bundle.putString("Album", SocketService.m_CurrentAlbum);
                	bundle.putString("Year", SocketService.m_CurrentYear);
                	bundle.putString("Rating", SocketService.m_CurrentRating);
                	bundle.putString("Length", SocketService.m_CurrentLength);
                	bundle.putInt("Track", SocketService.m_ActiveTrackNumber);
                	bundle.putBoolean("PlaybackState", SocketService.m_PlaybackState);
                	intent.putExtras(bundle);
            		startActivity(intent); 
            	}
	        	break;
	        default:
	        	break;	            
	    }
		return handled;
	}
	
	/**
	 * Volume keys are consumed on both press and release, so they never reach the default
	 * handling. Only the press calls SocketService.changeVolume, with false for up and true for
	 * down. Every other key goes to the default dispatch.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) 
	{
		boolean handled = true;
		int action = event.getAction(); 
		int keyCode = event.getKeyCode(); 
		switch (keyCode) 
		{ 
		    case KeyEvent.KEYCODE_VOLUME_UP: 
		        if (action == KeyEvent.ACTION_DOWN) 
		        	SocketService.changeVolume(false);
		        break; 
		    case KeyEvent.KEYCODE_VOLUME_DOWN: 
		        if (action == KeyEvent.ACTION_DOWN)
		        	SocketService.changeVolume(true);
		        break; 
		    default: 
		    	handled = super.dispatchKeyEvent(event);
		        break; 
		} 
		return handled;
	}

	// *************************************************
	// **        AddAlbumTask		                  **
	// *************************************************
	// The definition of our task class.
	class AddAlbumTask extends AsyncTask<String, String, Long>
	{
		@Override
		protected Long doInBackground(String... Albums) 
		{
			String sAlbums = Albums[0];
			int pos;

			// The input is a "#"-separated list of name@trackCounter entries, e.g. "A@12#B@3"
			// publishes ("A","12") and then ("B","3"). The last entry may lack a trailing "#".
			// Entries without "@" are skipped. Albums[0] must be non-null.
			while(sAlbums.length() > 0)
			{
				pos = sAlbums.indexOf(SEPERATOR_ITEMS);
				if(pos >= 0)
				{
					String temp = sAlbums.substring(0, pos);
					// temp is one entry: name@trackCounter
					int posSep = temp.indexOf(SEPERATOR_ITEM_PROPERTIES);
					if(posSep >= 0)
					{
						String Name = temp.substring(0,posSep);
						String trackCounter = "";
						if(temp.length() > posSep+1)
							trackCounter = temp.substring(posSep+1);
						
						publishProgress(Name,trackCounter);
					}
					sAlbums = sAlbums.substring(pos+1);
					// Each published entry is followed by a 25 ms pause on the background thread,
					// which spaces out the adapter additions; e.g. 40 entries take at least one
					// second.
					SystemClock.sleep(25);
				}
				else
				{
					if(sAlbums.length() > 0)
					{
						// last album
						int posSep = sAlbums.indexOf(SEPERATOR_ITEM_PROPERTIES);
						if(posSep >= 0)
						{
							String Name = sAlbums.substring(0,posSep);
							String trackCounter = "";
							if(sAlbums.length() > posSep+1)
								trackCounter = sAlbums.substring(posSep+1);
							
							publishProgress(Name,trackCounter);
						}
					}
					
					sAlbums = "";
				}
			}
			
			return null;
		}
		
        /**
         * Runs on the main thread, as AsyncTask progress updates do, and adds one album row with
         * ID 0 and the shared default cover.
         */
        protected void onProgressUpdate(String... result)
        {
        	int scaleSize = 100;
        	if(SocketService.ScreenWidth <= 320)
        		scaleSize = 50;
        	
    		int icovw = 0;
			Bitmap coverBitmap = null;
			// new album item
    		if(icovw != 0)
    			coverBitmap = Bitmap.createScaledBitmap(coverBitmap,scaleSize,scaleSize,false);
    		else
    			coverBitmap = m_BitmapMediaMonkey;
        	
    		try
    		{
    			m_AlbumArrayAdapter.add(new LibraryEntry(0, result[0], result[1], coverBitmap, "", false));
    		}
			catch(NumberFormatException e)
			{
				if(Helper.LOG)
					e.printStackTrace();
			}
        }
	}

	// *************************************************
	// **    AddAlbumsFromArtistTask			          **
	// *************************************************
	// The definition of our task class.
	class AddAlbumsFromArtistTask extends AsyncTask<String, String, Long>
	{
		@Override
		protected Long doInBackground(String... Albums) 
		{
			// Same loop as AddAlbumTask over id@name@count entries, publishing the id, the name,
			// and the counter with "Tracks" appended. Example: "5@Blue@9#-1@X@30" publishes
			// ("5","Blue","9Tracks") then ("-1","X","30Tracks"). An entry without "@" is skipped,
			// and one with only id@name gets an empty counter.
			String sAlbums = Albums[0];
			int pos;
			
			while(sAlbums.length() > 0)
			{
				pos = sAlbums.indexOf(SEPERATOR_ITEMS);
				if(pos >= 0)
				{
					String temp = sAlbums.substring(0, pos);
					// temp is one entry: ID@name@trackCounter
					int posSep = temp.indexOf(SEPERATOR_ITEM_PROPERTIES);
					if(posSep >= 0)
					{
						String ID = temp.substring(0,posSep);	// The ID as first entry of the list item, will be published as first entry for the publishProgress method below
						
						String Name = temp.substring(posSep+1);
						String trackCounter = "";
						if(Name.length() > 0)
						{
							posSep = Name.indexOf(SEPERATOR_ITEM_PROPERTIES);
							if(posSep >= 0)
							{
								trackCounter = Name.substring(posSep+1);
								trackCounter = trackCounter + "Tracks";
								Name = Name.substring(0,posSep);
							}
						}
						else
							Name = "";
						
						publishProgress(ID,Name,trackCounter);
					}
					sAlbums = sAlbums.substring(pos+1);
					SystemClock.sleep(25);
				}
				else
				{
					if(sAlbums.length() > 0)
					{
						// last album
						int posSep = sAlbums.indexOf(SEPERATOR_ITEM_PROPERTIES);
						if(posSep >= 0)
						{
							String ID = sAlbums.substring(0,posSep);	// The ID as first entry of the list item, will be published as first entry for the publishProgress method below
							
							String Name = sAlbums.substring(posSep+1);
							String trackCounter = "";
							if(Name.length() > 0)
							{
								posSep = Name.indexOf(SEPERATOR_ITEM_PROPERTIES);
								if(posSep >= 0)
								{
									trackCounter = Name.substring(posSep+1);
									trackCounter = trackCounter + "Tracks";
									Name = Name.substring(0,posSep);
								}
							}
							else
								Name = "";
							
							publishProgress(ID,Name,trackCounter);
						}
					}
					
					sAlbums = "";
				}
			}
			
			return null;
		}
		
        protected void onProgressUpdate(String... result)
        {
        	int ID = 0;
			try
			{
				ID = Integer.parseInt(result[0]);
			}
			catch (NumberFormatException e)
			{
				if(Helper.LOG)
					e.printStackTrace();
			}
        	
        	int scaleSize = 100;
        	if(SocketService.ScreenWidth <= 320)
        		scaleSize = 50;
        	
    		int icovw = 0;
			Bitmap coverBitmap = null;
    		if(icovw != 0)
    		{
    			coverBitmap = Bitmap.createScaledBitmap(coverBitmap,scaleSize,scaleSize,false);
    		}
    		else
    		{
    			coverBitmap = m_BitmapMediaMonkey;
    		}

    		// A non-numeric id has already become 0 above. ID -1 uses the constructor with an
    		// extra false argument. selectAllItems skips that row, and the context menu applies
    		// its actions to the selected artist as a whole.
    		if(ID == -1)
    			m_AlbumsFromArtistArrayAdapter.add(new LibraryEntry(ID, result[1], result[2], coverBitmap, "", false, false));
    		else
    			m_AlbumsFromArtistArrayAdapter.add(new LibraryEntry(ID, result[1], result[2], coverBitmap, "", false));
        }
	}
	
	
	// *************************************************
	// **    AddSongsTask					          **
	// *************************************************
	// The definition of our task class.
	class AddSongsTask extends AsyncTask<String, String, Long>
	{
		/**
		 * Set from the second execute argument in doInBackground and read by onProgressUpdate to
		 * pick the target adapter.
		 */
		private String m_Identifier;
		
		@Override
		protected Long doInBackground(String... Songs) 
		{
			// Songs[0] is a "#"-separated list of
			// id@title@artist@album@path@year@rating@length@track entries, and Songs[1] is the
			// identifier; both must be non-null. Fields missing at the end of an entry stay "",
			// and an entry without "@" is skipped.
			String sSongs = Songs[0];
			m_Identifier = Songs[1];
			int pos;
			
			while(sSongs.length() > 0)
			{
				pos = sSongs.indexOf(SEPERATOR_ITEMS);
				if(pos >= 0)
				{
					String temp = sSongs.substring(0, pos);
					// o temp is a song item
					// o parse all items which are separated by "@" and publish the result to onProgressUpdate
					int posSep = temp.indexOf(SEPERATOR_ITEM_PROPERTIES);
					if(posSep >= 0)
					{
						String ID = temp.substring(0,posSep);
						
						// get 1st property
						String SongTitle = temp.substring(posSep+1);
						String SongArtist = "";
						String SongAlbum = "";
						String SongPath = "";
						String SongYear = "";
						String SongRating = "";
						String SongLength = "";
						String SongTrackNumber = "";
						
						if(SongTitle.length() > 0)
						{
							// get 2nd property
							posSep = SongTitle.indexOf(SEPERATOR_ITEM_PROPERTIES);
							if(posSep >= 0)
							{
								SongArtist = SongTitle.substring(posSep+1);
								SongTitle = SongTitle.substring(0,posSep);
								// get 3rd property
								posSep = SongArtist.indexOf(SEPERATOR_ITEM_PROPERTIES);
								if(posSep >= 0)
								{
									SongAlbum = SongArtist.substring(posSep+1);
									SongArtist = SongArtist.substring(0,posSep);
									// get 4th property
									posSep = SongAlbum.indexOf(SEPERATOR_ITEM_PROPERTIES);
									if(posSep >= 0)
									{
										SongPath = SongAlbum.substring(posSep+1);
										SongAlbum = SongAlbum.substring(0,posSep);
										// get 5th property
										posSep = SongPath.indexOf(SEPERATOR_ITEM_PROPERTIES);
										if(posSep >= 0)
										{
											SongYear = SongPath.substring(posSep+1);
											SongPath = SongPath.substring(0,posSep);											
											// get 6th property
											posSep = SongYear.indexOf(SEPERATOR_ITEM_PROPERTIES);
											if(posSep >= 0)
											{
												SongRating = SongYear.substring(posSep+1);
												SongYear = SongYear.substring(0,posSep);
												// Only the first four characters of the year are
												// kept, e.g. "2004-05-01" becomes "2004".
												if(SongYear.length() > 4)
													SongYear = SongYear.substring(0, 4);
												// get 7th property
												posSep = SongRating.indexOf(SEPERATOR_ITEM_PROPERTIES);
												if(posSep >= 0)
												{
													SongLength = SongRating.substring(posSep+1);
													SongRating = SongRating.substring(0,posSep);										
													// get 8th property
													posSep = SongLength.indexOf(SEPERATOR_ITEM_PROPERTIES);
													if(posSep >= 0)
													{
														// The length is turned into m:ss only when a track
														// field follows it; otherwise it stays as received.
														SongTrackNumber = SongLength.substring(posSep+1);
														SongLength = SongLength.substring(0,posSep);
														
														// calculate the length in min:sec
														float seconds = 0;
														try
														{
															seconds = Float.parseFloat(SongLength);
															
															// For player 2 the value is divided by 1000 before
															// the minute split, e.g. 225000 becomes 225 and
															// later "3:45". A non-numeric length counts as 0 and
															// becomes "0:00".
															if(SocketService.m_Player == 2)
													    		seconds = seconds / 1000;
														}
														catch(NumberFormatException e)
														{
															if(Helper.LOG)
																e.printStackTrace();
														}
														
												        // The fraction of a minute times 60 gives the
												        // seconds, e.g. 540 / 60 = 9.0 gives "9:00". The
												        // float is rounded to whole seconds.
												        seconds = seconds / 60;
														String min = String.valueOf((int)seconds);
												        String sec = String.valueOf(Math.round((seconds - (int)seconds) * 60));
												        // add leading 0, if sec < 10
												        if(sec.length() < 2)
												        	sec = "0" + sec;
												        SongLength = min + ":" + sec;
													}
												}
											}
										}
									}
								}
							}
						}
						
						// finally publish the song entry
						publishProgress(ID, SongTitle, SongArtist, SongAlbum, SongPath, SongYear, SongRating, SongLength, SongTrackNumber);
					}
					// Dropping the consumed entry and then sleeping 25 ms paces the publishes, as
					// in the album tasks.
					sSongs = sSongs.substring(pos+1);
					SystemClock.sleep(25);
				}
				else
				{
					// The final entry has no trailing "#" and is parsed the same way. The string
					// is then emptied to end the loop.
					if(sSongs.length() > 0)
					{
						// last song
						int posSep = sSongs.indexOf(SEPERATOR_ITEM_PROPERTIES);
						if(posSep >= 0)
						{
							String ID = sSongs.substring(0,posSep);
							
							// get 1st property
							String SongTitle = sSongs.substring(posSep+1);
							String SongArtist = "";
							String SongAlbum = "";
							String SongPath = "";
							String SongYear = "";
							String SongRating = "";
							String SongLength = "";
							String SongTrackNumber = "";
							if(SongTitle.length() > 0)
							{
								// get 2nd property
								posSep = SongTitle.indexOf(SEPERATOR_ITEM_PROPERTIES);
								if(posSep >= 0)
								{
									SongArtist = SongTitle.substring(posSep+1);
									SongTitle = SongTitle.substring(0,posSep);
									// get 3rd property
									posSep = SongArtist.indexOf(SEPERATOR_ITEM_PROPERTIES);
									if(posSep >= 0)
									{
										SongAlbum = SongArtist.substring(posSep+1);
										SongArtist = SongArtist.substring(0,posSep);
										// get 4th property
										posSep = SongAlbum.indexOf(SEPERATOR_ITEM_PROPERTIES);
										if(posSep >= 0)
										{
											SongPath = SongAlbum.substring(posSep+1);
											SongAlbum = SongAlbum.substring(0,posSep);
											// get 5th property
											posSep = SongPath.indexOf(SEPERATOR_ITEM_PROPERTIES);
											if(posSep >= 0)
											{
												SongYear = SongPath.substring(posSep+1);
												SongPath = SongPath.substring(0,posSep);											
												// get 6th property
												posSep = SongYear.indexOf(SEPERATOR_ITEM_PROPERTIES);
												if(posSep >= 0)
												{
													SongRating = SongYear.substring(posSep+1);
													SongYear = SongYear.substring(0,posSep);
													if(SongYear.length() > 4)
														SongYear = SongYear.substring(0, 4);
													// get 7th property
													posSep = SongRating.indexOf(SEPERATOR_ITEM_PROPERTIES);
													if(posSep >= 0)
													{
														SongLength = SongRating.substring(posSep+1);
														SongRating = SongRating.substring(0,posSep);										
														// get 8th property
														posSep = SongLength.indexOf(SEPERATOR_ITEM_PROPERTIES);
														if(posSep >= 0)
														{
															SongTrackNumber = SongLength.substring(posSep+1);
															SongLength = SongLength.substring(0,posSep);

															// calculate the length in min:sec
															float seconds = 0;
															try
															{
																seconds = Float.parseFloat(SongLength);
																
																if(SocketService.m_Player == 2)
														    		seconds = seconds / 1000;
															}
															catch(NumberFormatException e)
															{
																if(Helper.LOG)
																	e.printStackTrace();
															}
															
													        seconds = seconds / 60;
															String min = String.valueOf((int)seconds);
													        String sec = String.valueOf(Math.round((seconds - (int)seconds) * 60));
													        // add leading 0, if sec < 10
													        if(sec.length() < 2)
													        	sec = "0" + sec;
													        SongLength = min + ":" + sec;
														}
													}
												}
											}
										}
									}
								}
							}
							
							// finally publish the song entry
							publishProgress(ID, SongTitle, SongArtist, SongAlbum, SongPath, SongYear, SongRating, SongLength, SongTrackNumber);
						}
					}
					
					sSongs = "";
				}
			}

			return null;
		}
		
        /**
         * Runs on the main thread once per parsed song. It converts the id, rating and track
         * number, then adds a PlaylistEntry with the path (result[4]) to the adapter named by
         * m_Identifier. A non-numeric id or rating becomes 0.
         */
        protected void onProgressUpdate(String... result)
        {
        	int ID = 0;
			try
			{
				ID = Integer.parseInt(result[0]);
			}
			catch (NumberFormatException e)
			{
				if(Helper.LOG)
					e.printStackTrace();
			}
			
    		int icovw = 0;
			Bitmap SongCoverBitmap = null; 
			
			int Rating = 0;
			try
			{
				// Integer arithmetic throughout: for player 1, e.g. 128 * 250 / 255 = 125, before
				// Helper.roundToNonHalfStarRating. For player 2 the value is multiplied by 2.5,
				// e.g. 80 gives 200. The Playlists check compares m_LibraryType by reference.
				Rating = Integer.parseInt(result[6]);
				
				if(SocketService.m_Player == 1)
				{
					// outside of playlists the rating is scaled from 0..255 to 0..250
					if(m_LibraryType != "Playlists")
						Rating = Rating * 250/255;
					
					Rating = Helper.roundToNonHalfStarRating(Rating);
				}
				else
				if(SocketService.m_Player == 2)
					Rating = Rating * 250/100;
			}
			catch (NumberFormatException e)
			{
				if(Helper.LOG)
					e.printStackTrace();
			}
			
			// The track number field (result[8]) is stored one lower, e.g. "5" becomes 4. If the
			// field does not parse it stays 0, not -1.
			int TrackNumber = 0;
			try
			{
				TrackNumber = Integer.parseInt(result[8]);
				TrackNumber = TrackNumber - 1;
			}
			catch (NumberFormatException e)
			{
				if(Helper.LOG)
					e.printStackTrace();
			}
			
			int scaleSize = 100;
        	if(SocketService.ScreenWidth <= 320)
        		scaleSize = 50;
        	
    		if(icovw != 0)
    		{
    			SongCoverBitmap = Bitmap.createScaledBitmap(SongCoverBitmap,scaleSize,scaleSize,false);
    		}
    		else
    		{
    			SongCoverBitmap = m_BitmapMediaMonkey;
    		}
    		
    		// route the entry to the list that requested the songs
    		if(m_Identifier.compareTo("DATABASE_SONGS_FROM_ALBUM") == 0)
    		{
    			// Every published song sets m_SongsListReady, so the selection buttons target the
    			// song page as soon as the first row arrives. An identifier matching none of the
    			// five adds nothing.
    			m_SongsListReady = true;
    			m_SongsFromAlbumArrayAdapter.add(new PlaylistEntry(result[1], result[2], result[3], result[5], Rating, result[7], TrackNumber, -1, result[4], SongCoverBitmap, false, true));
    		}
    		else
    		if(m_Identifier.compareTo("DATABASE_SONGS_FROM_ALBUM_AND_ARTIST") == 0)
    		{
    			m_SongsListReady = true;
    			m_SongsFromAlbumAndArtistArrayAdapter.add(new PlaylistEntry(result[1], result[2], result[3], result[5], Rating, result[7], TrackNumber, -1, result[4], SongCoverBitmap, false, true));
    		}
    		else
    		if(m_Identifier.compareTo("DATABASE_SONGS_FROM_GENRE") == 0)
    		{
    			m_SongsListReady = true;
    			m_SongsFromGenreArrayAdapter.add(new PlaylistEntry(result[1], result[2], result[3], result[5], Rating, result[7], TrackNumber, -1, result[4], SongCoverBitmap, false, true));
    		}
    		else
    		if(m_Identifier.compareTo("DATABASE_SONGS_FROM_PLAYLIST") == 0)
    		{
    			m_SongsListReady = true;
    			m_SongsFromPlaylistArrayAdapter.add(new PlaylistEntry(result[1], result[2], result[3], result[5], Rating, result[7], TrackNumber, -1, result[4], SongCoverBitmap, false, true));
    		}
    		else
    		if(m_Identifier.compareTo("DATABASE_SONGS_FROM_QUERY") == 0)
    		{
    			m_SongsListReady = true;
    			m_SongsFromSearchArrayAdapter.add(new PlaylistEntry(result[1], result[2], result[3], result[5], Rating, result[7], TrackNumber, -1, result[4], SongCoverBitmap, false, true));
    		}
        }
	}

	/**
	 * Created in the activity's field initialiser, so replies are handled on the main thread. Each
	 * case reads its payload from msg.getData(), and unknown codes go to Handler's default.
	 */
	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			switch (msg.what) {
				// playback state
				case SocketService.MSG_PLAYBACK_STATE:
					m_PlaybackState = bundle.getBoolean("PLAYBACK_STATE");
					if (m_PlaybackState)
						m_ButtonLibraryActiveSongPlayPause.setImageResource(R.drawable.ic_media_pause);
					else
						m_ButtonLibraryActiveSongPlayPause.setImageResource(R.drawable.ic_media_play);
					break;

				// title update
				case SocketService.MSG_TITLE:
					// Replaces the whole current-song label, which MSG_ARTIST then extends.
					m_IdentifierCurrentSong.setText(bundle.getString("TITLE"));
					break;
	
				// artist update
				case SocketService.MSG_ARTIST:
					// This appends to whatever the label already shows, so it relies on the title
					// update (MSG_TITLE) arriving first. A repeated artist message would append the
					// artist a second time.
					m_IdentifierCurrentSong.setText(m_IdentifierCurrentSong.getText() + " - " + bundle.getString("ARTIST"));
					break;
	
				// new track
				case SocketService.MSG_NEW_TRACK:
					// Looks the new track number up in the shared play-queue adapter. If no entry
					// has that number, the label keeps its text.
					int item_number = bundle.getInt("NEW_TRACK");
					PlaylistEntry newEntry = findItemByTrackNumber(item_number);
					if (newEntry != null) {
						m_IdentifierCurrentSong.setText(newEntry.getTitle() + " - " + newEntry.getAuthor());
					}
					break;
	
				// artists updated
				case SocketService.MSG_DATABASE_ARTISTS:
					// Refills the artists list with the first VISIBLE_ENTRY_COUNT pending entries
					// and clears m_LibraryArtistsModified, so the next Artists button press reuses
					// the rows instead of requesting again. The rest load on scroll or drag.
					m_ArtistArrayAdapter.clear();
					for (int i = 0; i < VISIBLE_ENTRY_COUNT; i++) {
						addArtistEntry();
					}
					m_IdentifierLibraryPath.setText("");
					m_ProgressBarLibraryPath.setVisibility(View.GONE);
					SocketService.m_LibraryArtistsModified = false;
					break;
	
				// artist count
				case SocketService.MSG_DATABASE_ARTIST_COUNT:
					// Count replies arrive as strings and only relabel the main-page buttons.
					String sCounter = bundle.getString("ARTIST_COUNT");
					TextView tv = (TextView)findViewById(R.id.TextViewLibraryMain_Artists);
					tv.setText("Artists\n(" + sCounter + ")");
					break;
	
				// albums updated
				case SocketService.MSG_DATABASE_ALBUMS:
					// The album, playlist and genre refreshes follow the same pattern as the
					// artists case, each with its own string and flag.
					m_AlbumArrayAdapter.clear();
					for (int i = 0; i < VISIBLE_ENTRY_COUNT; i++) {
						addAlbumEntry();
					}
					m_ProgressBarLibraryPath.setVisibility(View.GONE);
					m_IdentifierLibraryPath.setText("");
					SocketService.m_LibraryAlbumsModified = false;
					break;
	
				// album count
				case SocketService.MSG_DATABASE_ALBUM_COUNT:
					String sCounter1 = bundle.getString("ALBUM_COUNT");
					TextView tv1 = (TextView)findViewById(R.id.TextViewLibraryMain_Albums);
					tv1.setText("Albums\n(" + sCounter1 + ")");
					break;
	
				// albums from artist
				case SocketService.MSG_DATABASE_ALBUM_FROM_ARTIST:
					// The albums page is cleared before AddAlbumsFromArtistTask starts adding, and
					// the tag becomes Albums_From_Artist so that selections and Next act on that
					// page. The progress bar hides as soon as the task starts, not when it
					// finishes.
					m_AlbumsFromArtistArrayAdapter.clear();
					String sAlbumsFromArtist = bundle.getString("ALBUMS");
					AddAlbumsFromArtistTask taskAlbumsFromArtist = new AddAlbumsFromArtistTask();
					taskAlbumsFromArtist.execute(new String[]{sAlbumsFromArtist});
					m_LibraryType = "Albums_From_Artist";
					m_ProgressBarLibraryPath.setVisibility(View.GONE);
					// A drill-down result allows stepping back but not forward. Every song-list
					// reply and every drill-down failure in MSG_DATABASE_ERROR leave the buttons in this same
					// state.
					m_ButtonListPreviousLibraryPath.setEnabled(true);
					m_ButtonListNextLibraryPath.setEnabled(false);
					break;
	
				// playlists updated
				case SocketService.MSG_DATABASE_PLAYLISTS:
					m_PlaylistsArrayAdapter.clear();
					for (int i = 0; i < VISIBLE_ENTRY_COUNT; i++) {
						addPlaylistEntry();
					}
					m_ProgressBarLibraryPath.setVisibility(View.GONE);
					m_IdentifierLibraryPath.setText("");
					SocketService.m_LibraryPlaylistsModified = false;
					break;
					
				// playlist count
				case SocketService.MSG_DATABASE_PLAYLIST_COUNT:
					String sCounter3 = bundle.getString("PLAYLIST_COUNT");
					TextView tv3 = (TextView)findViewById(R.id.TextViewLibraryMain_Playlists);
					tv3.setText("Playlists\n(" + sCounter3 + ")");
					break;
	
				// genres updated
				case SocketService.MSG_DATABASE_GENRES:
					m_GenresArrayAdapter.clear();
					for (int i = 0; i < VISIBLE_ENTRY_COUNT; i++) {
						addGenreEntry();
					}
					m_ProgressBarLibraryPath.setVisibility(View.GONE);
					m_IdentifierLibraryPath.setText("");
					SocketService.m_LibraryGenresModified = false;
					break;
	
				// genre count
				case SocketService.MSG_DATABASE_GENRE_COUNT:
					String sCounter2 = bundle.getString("GENRE_COUNT");
					TextView tv2 = (TextView)findViewById(R.id.TextViewLibraryMain_Genres);
					tv2.setText("Genres\n(" + sCounter2 + ")");
					break;
					
				// songs from album
				case SocketService.MSG_DATABASE_SONGS_FROM_ALBUM:
					// Each song-list reply clears its adapter and starts an AddSongsTask whose
					// identifier names that adapter. The progress bar hides when parsing starts.
					m_SongsFromAlbumArrayAdapter.clear();
					String sSongsFromAlbum = bundle.getString("SONGS");
					AddSongsTask taskSongsFromAlbum = new AddSongsTask();
					taskSongsFromAlbum.execute(new String[]{sSongsFromAlbum, "DATABASE_SONGS_FROM_ALBUM"});
					m_ProgressBarLibraryPath.setVisibility(View.GONE);
					m_ButtonListPreviousLibraryPath.setEnabled(true);
					m_ButtonListNextLibraryPath.setEnabled(false);
					break;
	
				// songs from album and artist
				case SocketService.MSG_DATABASE_SONGS_FROM_ALBUM_AND_ARTIST:
					String sSongsFromAlbumAndArtist = bundle.getString("SONGS");
					m_SongsFromAlbumAndArtistArrayAdapter.clear();
					AddSongsTask taskSongsFromAlbumAndArtist = new AddSongsTask();
					taskSongsFromAlbumAndArtist.execute(new String[]{sSongsFromAlbumAndArtist, "DATABASE_SONGS_FROM_ALBUM_AND_ARTIST"});
					m_ProgressBarLibraryPath.setVisibility(View.GONE);
					m_ButtonListPreviousLibraryPath.setEnabled(true);
					m_ButtonListNextLibraryPath.setEnabled(false);
					break;
					
				// songs from playlist
				case SocketService.MSG_DATABASE_SONGS_FROM_PLAYLIST:
					m_SongsFromPlaylistArrayAdapter.clear();
					String sSongsFromPlaylist = bundle.getString("SONGS");
					AddSongsTask taskSongsFromPlaylist = new AddSongsTask();
					taskSongsFromPlaylist.execute(new String[]{sSongsFromPlaylist, "DATABASE_SONGS_FROM_PLAYLIST"});
					m_ProgressBarLibraryPath.setVisibility(View.GONE);
					m_ButtonListPreviousLibraryPath.setEnabled(true);
					m_ButtonListNextLibraryPath.setEnabled(false);
					break;
				// songs from genre
				case SocketService.MSG_DATABASE_SONGS_FROM_GENRE:
					m_SongsFromGenreArrayAdapter.clear();
					String sSongsFromGenre = bundle.getString("SONGS");
					AddSongsTask taskSongsFromGenre = new AddSongsTask();
					taskSongsFromGenre.execute(new String[]{sSongsFromGenre, "DATABASE_SONGS_FROM_GENRE"});
					m_ProgressBarLibraryPath.setVisibility(View.GONE);
					m_ButtonListPreviousLibraryPath.setEnabled(true);
					m_ButtonListNextLibraryPath.setEnabled(false);
					
					break;
				// songs from search query
				case SocketService.MSG_DATABASE_SONGS_FROM_QUERY:
					m_SongsFromSearchArrayAdapter.clear();
					String sSongsFromSearch = bundle.getString("SONGS");
					AddSongsTask taskSongsFromQuery = new AddSongsTask();
					taskSongsFromQuery.execute(new String[]{sSongsFromSearch, "DATABASE_SONGS_FROM_QUERY"});
					m_ProgressBarLibraryPath.setVisibility(View.GONE);
					m_ButtonListPreviousLibraryPath.setEnabled(true);
					m_ButtonListNextLibraryPath.setEnabled(false);
					
					break;
	
				// database request failed
				case SocketService.MSG_DATABASE_ERROR:
					// For the six drill-down requests, a failure restores the navigation state
					// that a reply would have set and shows a toast. A playlist-count failure only
					// shows a toast, and other requests are ignored.
					String sRequest = bundle.getString("REQUEST");
					if (sRequest.compareTo("DATABASE_GET_ALBUMS_FROM_ARTIST") == 0
					|| sRequest.compareTo("DATABASE_GET_SONGS_FROM_ALBUM_AND_ARTIST") == 0
					|| sRequest.compareTo("DATABASE_GET_SONGS_FROM_ALBUM") == 0
					|| sRequest.compareTo("DATABASE_GET_SONGS_FROM_GENRE") == 0
					|| sRequest.compareTo("DATABASE_GET_SONGS_FROM_PLAYLIST") == 0
					|| sRequest.compareTo("DATABASE_GET_SONGS_FROM_QUERY") == 0) {
						m_ProgressBarLibraryPath.setVisibility(View.GONE);
						m_ButtonListPreviousLibraryPath.setEnabled(true);
						m_ButtonListNextLibraryPath.setEnabled(false);
						Toast.makeText(LibraryActivity.this,
								"Database Error!\nQuery couldn't be executed!",
								Toast.LENGTH_LONG).show();
					}
					else if (sRequest.compareTo("DATABASE_GET_PLAYLIST_COUNT") == 0) {
						Toast.makeText(LibraryActivity.this,
								"Database Error!\nPlaylist count couldn't be evaluated!",
								Toast.LENGTH_LONG).show();
					}

					break;
				// playlist modification failed
				case SocketService.MSG_PLAYLIST_MODIFICATION_ERROR:
					// PLAYLIST_SAVE_PLAYLIST gets its own message, and any other failed
					// modification gets the generic one.
					String sModification = bundle.getString("MODIFICATION");
					if (sModification.compareTo("PLAYLIST_SAVE_PLAYLIST") == 0) {
						Toast.makeText(LibraryActivity.this,
								"Saving Playlist Error!\nCould not save playlist.",
								Toast.LENGTH_LONG).show();
					}
					else {
						Toast.makeText(LibraryActivity.this,
								"Playlist Modification Error!\nCould not modify playlist.",
								Toast.LENGTH_LONG).show();
					}
					break;
				// playlist modified
				case SocketService.MSG_PLAYLIST_MODIFICATION_MESSAGE:
					// Confirmation toasts for the known add operations. Albums with and without an
					// artist share one text, and other codes are ignored.
					String sModification2 = bundle.getString("MODIFICATION");
					if (sModification2.compareTo("PLAYLIST_ADD_SONG") == 0) {
						Toast.makeText(LibraryActivity.this, "Song added.", Toast.LENGTH_SHORT).show();
					}
					else if (sModification2.compareTo("PLAYLIST_ADD_SONGS") == 0) {
						Toast.makeText(LibraryActivity.this, "Songs added.", Toast.LENGTH_SHORT).show();
					}
					else if (sModification2.compareTo("PLAYLIST_ADD_SONGS_FROM_PLAYLIST") == 0) {
						Toast.makeText(LibraryActivity.this, "Songs from playlist added.", Toast.LENGTH_SHORT).show();
					}
					else if (sModification2.compareTo("PLAYLIST_ADD_ARTISTS") == 0) {
						Toast.makeText(LibraryActivity.this, "Songs from artist(s) added.", Toast.LENGTH_SHORT).show();
					}
					else if (sModification2.compareTo("PLAYLIST_ADD_ALBUMS_FROM_ARTIST") == 0) {
						Toast.makeText(LibraryActivity.this, "Songs from album(s) added.", Toast.LENGTH_SHORT).show();
					}
					else if (sModification2.compareTo("PLAYLIST_ADD_ALBUMS") == 0) {
						Toast.makeText(LibraryActivity.this, "Songs from album(s) added.", Toast.LENGTH_SHORT).show();
					}
					else if (sModification2.compareTo("PLAYLIST_ADD_GENRES") == 0) {
						Toast.makeText(LibraryActivity.this, "Songs from genre(s) added.", Toast.LENGTH_SHORT).show();
					}
					else if (sModification2.compareTo("PLAYLIST_ADD_PLAYLISTS") == 0) {
						Toast.makeText(LibraryActivity.this, "Songs from playlist(s) added.", Toast.LENGTH_SHORT).show();
					}
					break;
					

				// connection state; requests missing library counts
				case SocketService.MSG_REGISTER_CLIENT_SUCCEEDED:
					// Without a server connection a toast is shown and nothing is requested.
					// Otherwise each library count still at 0 is requested, and the replies are
					// handled by the *_COUNT cases above.
					if (!SocketService.socketConnected) {
						Toast.makeText(LibraryActivity.this,
								"There is no connection to the server!",
								Toast.LENGTH_LONG).show();
					}
					if (mIsBound && SocketService.socketConnected) {
						if (mService != null) {
							if (SocketService.m_LibraryArtistCount == 0) {
								Message msgGetArtistCount = Message
										.obtain(null, SocketService.MSG_DATABASE_GET_ARTISTS_COUNT);
								msgGetArtistCount.replyTo = mMessenger;
								try {
									mService.send(msgGetArtistCount);
								} catch (RemoteException e) {
									if (Helper.LOG) {
										e.printStackTrace();
										Log.v("Couldn't send message MSG_DATABASE_GET_ARTIST_COUNT: ", e.toString());
									}
								}
							}
							if (SocketService.m_LibraryAlbumCount == 0) {
								Message msgGetAlbumCount = Message
										.obtain(null, SocketService.MSG_DATABASE_GET_ALBUMS_COUNT);
								msgGetAlbumCount.replyTo = mMessenger;
								try {
									mService.send(msgGetAlbumCount);
								} catch (RemoteException e) {
									if (Helper.LOG) {
										e.printStackTrace();
										Log.v("Couldn't send message MSG_DATABASE_GET_ALBUMS_COUNT: ", e.toString());
									}
								}
							}
							if (SocketService.m_LibraryPlaylistCount == 0) {
								Message msgGetPLCount = Message
										.obtain(null, SocketService.MSG_DATABASE_GET_PLAYLISTS_COUNT);
								msgGetPLCount.replyTo = mMessenger;
								try {
									mService.send(msgGetPLCount);
								} catch (RemoteException e) {
									if (Helper.LOG) {
										e.printStackTrace();
										Log.v("Couldn't send message MSG_DATABASE_GET_PLAYLISTS_COUNT: ", e.toString());
									}
								}
							}
							if (SocketService.m_LibraryGenreCount == 0) {
								Message msgGetGenreCount = Message
										.obtain(null, SocketService.MSG_DATABASE_GET_GENRES_COUNT);
								msgGetGenreCount.replyTo = mMessenger;
								try {
									mService.send(msgGetGenreCount);
								} catch (RemoteException e) {
									if (Helper.LOG) {
										e.printStackTrace();
										Log.v("Couldn't send message MSG_DATABASE_GET_GENRES_COUNT: ", e.toString());
									}
								}
							}
						}
					}
					break;

				default:
					super.handleMessage(msg);
			}
		}
	}}
