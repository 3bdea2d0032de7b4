package velmeVan.com;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import com.actionbarsherlock.app.SherlockActivity;

/**
 * Library browser screen that sends playlist requests to SocketService as Messenger messages, with
 * mMessenger as the reply address.
 */
public class LibraryActivity extends SherlockActivity
{
	/** Messenger for communicating with service. */
	Messenger mService = null;
	/** Flag indicating whether we have called bind on the service. */
	boolean mIsBound;
	/**
	 * True only between onResume and onPause.
	 */
	public boolean mIsRunning = false;
	private int m_ContextMenuViewID;
	private LibraryEntryAdapter m_ArtistArrayAdapter;
	private LibraryEntryAdapter m_AlbumsFromArtistArrayAdapter;
	private PlaylistEntryAdapter m_SongsFromAlbumAndArtistArrayAdapter;
	private LibraryEntryAdapter m_AlbumArrayAdapter;
	private PlaylistEntryAdapter m_SongsFromAlbumArrayAdapter;
	private LibraryEntryAdapter m_GenresArrayAdapter;
	private PlaylistEntryAdapter m_SongsFromGenreArrayAdapter;
	private LibraryEntryAdapter m_PlaylistsArrayAdapter;
	private PlaylistEntryAdapter m_SongsFromPlaylistArrayAdapter;
	private PlaylistEntryAdapter m_SongsFromSearchArrayAdapter;
	/**
	 * Static, so the value is shared by all instances and outlives a recreated activity. It is the
	 * artist context for the albums-from-artist list and its menu header.
	 */
	private static String m_SelectedArtist;
	private ServiceConnection mConnection;
	private final Handler mHandler;
	private final BroadcastReceiver mIntentReceiver;
    
	/**
	 * Looks up the row at a_Position in the adapter for a_Type. Library rows (artist, album,
	 * genre, playlist) go to the overload that takes the type. Song rows go to the overload that
	 * takes the entry.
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
		
			// Stays null when a_Type matches none of the names, and then nothing is added.
			if(l_LibEntry != null)
				addSelectedItem(a_Type, l_LibEntry, a_AfterCurrentSong);
		}
		else
		{
			// Artists and Albums_From_Artist share one song list adapter.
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
				addSelectedItem(l_PlaylistEntry, false);
		}
	}	
	
	/**
	 * Same as adding, but with the after-current-song flag set.
	 */
	private void insertSelectedItem(String a_Type, int a_Position, boolean a_LibraryEntry)
	{
		addSelectedItem(a_Type, a_Position, a_LibraryEntry, true);
	}	
	
	void doBindService()
	{
	    // Flags 0 omit BIND_AUTO_CREATE, so this connects only to a SocketService that is already
	    // running. The connection arrives later through mConnection, so mService can still be null
	    // right after this call.
	    bindService(new Intent(this, SocketService.class), mConnection, 0);
	    mIsBound = true;
	}

	void doUnbindService()
	{
	    if (mIsBound)
	    {
	        // If we have received the service, and hence registered with it, then now is the time to unregister.
	        if (mService != null)
	        {
	            try
	            {
	                // Tells the service, with LibraryActivityEnabled false and this activity's
	                // messenger as replyTo, that it no longer wants updates. It is sent before
	                // unbindService, while the connection is still held. A RemoteException is
	                // ignored so that unbinding still happens.
	                Message msg = Message.obtain(null, 101);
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

	final Messenger mMessenger;
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
		mIsRunning = true;
        IntentFilter intentToReceiveFilter = new IntentFilter();
        intentToReceiveFilter.addAction("mediaMonkeyControl.SocketService.action.SERVICE_UPDATE");
        // Passing mHandler makes onReceive run on that handler's thread. This registration pairs
        // with unregisterReceiver in onPause; unregistering a receiver that is not registered
        // throws.
        registerReceiver(mIntentReceiver, intentToReceiveFilter, null, mHandler);        
        doBindService();
		 
		// Turns off the activity transition animation.
		overridePendingTransition(0, 0); 
		
		// Sending message to get data from database
		if (mIsBound && mService!=null){ 
	    	Message msgGetArtists = Message.obtain(null, 135); 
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

    @Override
    protected void onPause() {
		mIsRunning = false;
        // Undone here because it was registered in onResume; binding is released in the same
        // place.
        unregisterReceiver(mIntentReceiver);
        doUnbindService();
        super.onPause();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
    	// The position is a row in the list whose id onCreateContextMenu stored in
    	// m_ContextMenuViewID.
    	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    	item.getItemId();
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

		// Song-list ids and library-list ids are distinct, so at most one of the two branches
		// below acts on a selection.
		if(l_PlaylistEntry != null)
		{
			// When the service is not bound or not connected, the selection is dropped without a
			// message.
			if(mIsBound && mService!=null){
				if(item.toString() == "Add")
				{
					Message msgAddSongToActivePL = Message.obtain(null, 113); 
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
					Message msgAddSongToActivePL = Message.obtain(null, 113); 
					msgAddSongToActivePL.replyTo = mMessenger;	      				   	
					Bundle bBundle = new Bundle();
					bBundle.putString( "TITLE", l_PlaylistEntry.getTitle() );
					bBundle.putString( "PATH", l_PlaylistEntry.getPath() );
					// NEXT is sent as the string "1", while Play Now sends NOW as a boolean.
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
					Message msgAddSongToActivePL = Message.obtain(null, 113); 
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
						// Play Now keeps this order: clear the playlist, queue the songs, then
						// send the focus message with PLAY true. Playback then starts on a list
						// holding only the new songs.
						clearPlaylist();	    				
						addSongsFromArtistsToPlaylist(l_LibEntry.getName(), false);
						Message msgFocusPL = Message.obtain(null, 350);  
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
						// An entry with ID -1 is treated as the selected artist as a whole rather
						// than one album, so songs are added by m_SelectedArtist.
						if(l_LibEntry.getID() == -1)
						{
							addSongsFromArtistsToPlaylist(m_SelectedArtist, false);
						}
						else
						{
							Message msgAddAlbumToActivePL = Message.obtain(null, 119); 
							msgAddAlbumToActivePL.replyTo = mMessenger;	      				   	
							Bundle bBundle = new Bundle();
							bBundle.putString( "ALBUM", l_LibEntry.getName() );
							// The artist narrows the album request to m_SelectedArtist. The plain
							// Albums list sends ALBUM alone with a different message code.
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
							addSongsFromArtistsToPlaylist(m_SelectedArtist, false);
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
							addSongsFromArtistsToPlaylist(m_SelectedArtist, true);
						}
						else
						{
							addSongsFromAlbumsFromArtistToPlaylist(l_LibEntry.getName(), false);
						}
						Message msgFocusPL = Message.obtain(null, 350);  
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
					if(item.toString() == "Add")
					{
						Message msgAddAlbumToActivePL = Message.obtain(null, 120); 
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
						Message msgFocusPL = Message.obtain(null, 350);  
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
					if(item.toString() == "Add")
					{
						Message msgAddPlaylistToActivePL = Message.obtain(null, 122); 
						msgAddPlaylistToActivePL.replyTo = mMessenger;	      				   	
						Bundle bBundle = new Bundle();
						// Both ID and path are sent, so the receiving side can use either.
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
						// When m_Player is 1 the playlist is given by its path, otherwise by its
						// numeric ID as decimal text, e.g. ID 42 gives "42".
						if(SocketService.m_Player == 1)
						{
							l_Entries += l_LibEntry.getPath();
						}
						else
						{
							l_Entries += l_LibEntry.getID();
						}
						addSongsFromPlaylistsToPlaylist(l_Entries, false);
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
						Message msgFocusPL = Message.obtain(null, 350);  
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
					if(item.toString() == "Add")
					{
						Message msgAddGenreToActivePL = Message.obtain(null, 121); 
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
						Message msgFocusPL = Message.obtain(null, 350);  
						Bundle b = new Bundle();  
						b.putBoolean("PLAY", true);
						msgFocusPL.setData(b);
						msgFocusPL.replyTo = mMessenger;
						sendServiceMessage(msgFocusPL, "MSG_SET_PLAYLIST_FOCUS");
					}
				}
			}
		}
    	// Always reports the selection as handled, even when nothing was sent.
    	return true;
    }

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
			// Kept because onContextItemSelected only gets the row position, not the list it came
			// from. This id chooses the adapter there.
			m_ContextMenuViewID = v.getId();
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
	    	PlaylistEntry l_PlaylistEntry = null;
	    	LibraryEntry l_LibEntry = null;
	    	
	    	// Any exception while reading a row stops the menu build. The menu keeps only what was
	    	// added before the failure, so it may have no items.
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
					// Albums under an artist show the artist on the first header line and the
					// album on the second.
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
	 * Sets the enabled state on the view and, depth first, on every descendant.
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
}
