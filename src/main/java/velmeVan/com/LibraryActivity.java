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

public class LibraryActivity extends SherlockActivity
{
    //Controls
	private ImageButton m_LibraryCurrentLibraryImageButton;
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
	ViewFlipper m_FlipperArtistLibraryMain;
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
	private Bitmap m_BitmapMediaMonkey = null;
	
	final String SEPERATOR_ITEMS = "#";
	final String SEPERATOR_ITEM_PROPERTIES = "@";
	final int VISIBLE_ENTRY_COUNT = 8;
	
	//Service stuff
	boolean mIsBound;
    public boolean mIsRunning = false;
	Messenger mService = null;
	/**
	 * Kept for the life of the activity so every outgoing message can use the same replyTo target.
	 */
	final Messenger mMessenger = new Messenger(new IncomingHandler());
	
	boolean m_PlaybackState = false;
	private PointF m_StartPointTouch = new PointF();
	
	//Library-List adapter
	private LibraryEntryAdapter m_ArtistArrayAdapter = null;
	private LibraryEntryAdapter m_AlbumsFromArtistArrayAdapter = null;
	private PlaylistEntryAdapter m_SongsFromAlbumAndArtistArrayAdapter = null;
	private LibraryEntryAdapter m_AlbumArrayAdapter = null;
	private PlaylistEntryAdapter m_SongsFromAlbumArrayAdapter = null;
	private LibraryEntryAdapter m_GenresArrayAdapter = null;
	private PlaylistEntryAdapter m_SongsFromGenreArrayAdapter = null;
	private LibraryEntryAdapter m_PlaylistsArrayAdapter = null;
	private PlaylistEntryAdapter m_SongsFromPlaylistArrayAdapter = null;
	
	private PlaylistEntryAdapter m_SongsFromSearchArrayAdapter = null;
	
	private int m_SearchRating = -1;
	
	//Context menu TAG
	private int m_ContextMenuViewID = 0;
	
	/**
	 * Holds one of the type strings that selectAllItems compares against. An empty value matches
	 * no branch.
	 */
	private String m_LibraryType = "";
	private boolean m_SongsListReady = false;
	private boolean m_AllItemsSelected = false;
	
	/**
	 * Static, so the selected artist is shared by all instances of this activity and outlives a
	 * single instance.
	 */
	private static String m_SelectedArtist;
	private String m_SelectedAlbumFromArtists;
	private String m_SelectedAlbumFromAlbums;
	private String m_SelectedGenre;
	private String m_SelectedPlaylist;
	
	//Enable or disable the insert and play-now buttons for selected items
	private void setSelectedItemsState(boolean a_State)
	{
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
	 * Sends a_Message if a service is bound and silently drops it otherwise. a_Command is only
	 * used in log text. Every exception is caught and logged only when Helper.LOG is set, so a
	 * failed send never reaches the caller.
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
	 * Linear search of the shared SocketService playlist adapter. It returns the first entry whose
	 * track number equals a_TrackNumber, or null when none matches or the list is empty.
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
	 * Clears the check marks of whatever view is showing and resets the select-all icon.
	 * m_AllItemsSelected is reset first because its value is passed on as the new check state.
	 */
	private void deselectAllItemsAndSetButtonToDefault()
	{
		m_AllItemsSelected = false;
		// m_SongsListReady picks the list: while no song list is shown the category list is
		// cleared, otherwise the song list is.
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
		    try
		    {
		        // Message 100 registers this activity. replyTo carries mMessenger so the service
		        // can answer through IncomingHandler, and the bundle flag marks the sender as the
		        // library screen.
		        Message msg = Message.obtain(null, 100);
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
	
		@Override
	    public void onServiceDisconnected(ComponentName className)
	    {
	        // This is called when the connection with the service has been
	        // unexpectedly disconnected.
	        mService = null;
		}
	};
	
    /**
     * Sends message 114 with the song list in "SONGS". An empty string sends nothing. With
     * a_AfterCurrentSong the "NEXT" key is added, otherwise it is left out of the bundle.
     */
    private void addSongsToPlaylist(final String a_Songs, final boolean a_AfterCurrentSong)
    {
		if(a_Songs.length() > 0)
        {
    		Message msgAddSongToActivePL = Message.obtain(null, 114);
    		msgAddSongToActivePL.replyTo = mMessenger;
        	Bundle bBundle = new Bundle();  		
    		bBundle.putString("SONGS", a_Songs);
    		if(a_AfterCurrentSong)
    		{
    			bBundle.putString("NEXT", "1"); //add the songs behind the active song
    		}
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
    				Log.v("Couldn't send message MSG_ADD_SONGS_TO_PLAYLIST: ", e.toString());
    			}
    		}
    	}
    }
	
    /**
     * Message 123 carries the selected artists under "ARTIST". It follows the same empty-input and
     * "NEXT" rules as addSongsToPlaylist.
     */
    private void addSongsFromArtistsToPlaylist(final String a_Artists, final boolean a_AfterCurrentSong)
    {
		if(a_Artists.length() > 0)
        {
			Message msgAddSongToActivePL = Message.obtain(null, 123);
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
     * Message 124 carries albums chosen under an artist. Message 125 below uses the same "ALBUM"
     * key for the plain album list, so only the message code tells them apart.
     */
    private void addSongsFromAlbumsFromArtistToPlaylist(final String a_Albums, final boolean a_AfterCurrentSong)
    {
		if(a_Albums.length() > 0)
        {
    		Message msgAddSongToActivePL = Message.obtain(null, 124);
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
	
    private void addSongsFromAlbumsToPlaylist(final String a_Albums, final boolean a_AfterCurrentSong)
    {
		if(a_Albums.length() > 0)
        {
			Message msgAddSongToActivePL = Message.obtain(null, 125);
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
        		mService.send(msgAddSongToActivePL);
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
     * Message 126 carries genres under "GENRE". The empty-input and "NEXT" rules match the other
     * add methods.
     */
    private void addSongsFromGenresToPlaylist(final String a_Genres, final boolean a_AfterCurrentSong)
    {
		if(a_Genres.length() > 0)
        {
			Message msgAddSongToActivePL = Message.obtain(null, 126);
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
        		mService.send(msgAddSongToActivePL);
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
     * Message 127 carries playlists under "PLAYLIST". The empty-input and "NEXT" rules match the
     * other add methods.
     */
    private void addSongsFromPlaylistsToPlaylist(final String a_Playlists, final boolean a_AfterCurrentSong)
    {
		if(a_Playlists.length() > 0)
        {
			Message msgAddSongToActivePL = Message.obtain(null, 127);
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
        		mService.send(msgAddSongToActivePL);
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
     * Marks every entry of the active view as checked or unchecked. a_LibraryEntry true targets
     * the category list for a_Type (artists, albums, genres, playlists); false targets the song
     * list shown beneath it. Types that match no branch leave every list untouched.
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
    				// Entries whose ID is -1 are never checked by select-all, so these rows keep
    				// their current check state either way.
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
        	// Both the artist path and the albums-from-artist path show their songs in the same
        	// adapter, so either type selects the same song list.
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

	private final Handler mHandler = new Handler();
	
	private final BroadcastReceiver mIntentReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
		    if (action.equals("mediaMonkeyControl.SocketService.action.SERVICE_UPDATE"))
		    {
		    	// A missing CONNECTION extra defaults to 2, so it is handled like a lost
		    	// connection. Only state 1 keeps the binding.
		    	int connectionState = intent.getIntExtra("CONNECTION", 2);
		    	if(connectionState != 1)
		    	{
		    		// Any state other than 1 unbinds first. State 5 also shows a toast. The shared
		    		// playlist is flagged as modified so it gets reloaded.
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
}
