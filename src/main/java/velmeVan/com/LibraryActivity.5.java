package velmeVan.com;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.os.RemoteException;
import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;

/**
 * Library browser for the remote player. It offers artist, album, genre, playlist and search
 * views, each a ViewFlipper that goes from a category list down to a song list. It talks to the
 * service only through Messenger messages, each with replyTo set to mMessenger so the reply comes
 * back here.
 */
public class LibraryActivity extends SherlockActivity 
{
	/** Messenger for communicating with service. */
	Messenger mService = null;
	/** Flag indicating whether we have called bind on the service. */
	boolean mIsBound;
	/**
	 * Passed as replyTo on every request, so each reply is delivered to this activity.
	 */
	final Messenger mMessenger;
	
	private ImageButton m_ButtonLibraryActiveSongPlayPause;
	boolean m_PlaybackState;
	private TextView m_IdentifierCurrentSong;
	
	private ImageButton m_LibraryCurrentLibraryImageButton;
	private ImageButton m_ButtonDatabaseArtists;
	private ImageButton m_ButtonDatabaseAlbums;
	private ImageButton m_ButtonDatabaseGenres;
	private ImageButton m_ButtonDatabasePlaylists;
	private ImageButton m_ButtonDatabaseSearch;
	private LinearLayout m_LibraryPathNavigationLayout;
	private LinearLayout m_LibraryMenuLayout;
	
	// Flipper
	ViewFlipper m_FlipperArtistLibraryMain;
	// Artists
	ViewFlipper m_FlipperArtists;
	// Albums
	ViewFlipper m_FlipperAlbums;
	// Genres
	ViewFlipper m_FlipperGenres;
	// Playlists
	ViewFlipper m_FlipperPlaylists;
	// Search
	ViewFlipper m_FlipperSearch;

	private ListView m_ListView_Artists;
	private LibraryEntryAdapter m_ArtistArrayAdapter;
	
	private ListView m_ListView_AlbumsFromArtists;
	private LibraryEntryAdapter m_AlbumsFromArtistArrayAdapter;

	private ListView m_ListView_SongsFromAlbumAndArtists;
	private PlaylistEntryAdapter m_SongsFromAlbumAndArtistArrayAdapter;

	private ListView m_ListView_Albums;
	private LibraryEntryAdapter m_AlbumArrayAdapter;
	
	private ListView m_ListView_SongsFromAlbums;
	private PlaylistEntryAdapter m_SongsFromAlbumArrayAdapter;

	private ListView m_ListView_Genres;
	private LibraryEntryAdapter m_GenresArrayAdapter;
	
	private ListView m_ListView_SongsFromGenre;
	private PlaylistEntryAdapter m_SongsFromGenreArrayAdapter;
	
	private ListView m_ListView_Playlists;
	private LibraryEntryAdapter m_PlaylistsArrayAdapter;
	
	private ListView m_ListView_SongsFromPlaylist;
	private PlaylistEntryAdapter m_SongsFromPlaylistArrayAdapter;
	
	private ListView m_ListView_SongsFromSearch;
	private PlaylistEntryAdapter m_SongsFromSearchArrayAdapter;
	
	private TextView m_TextViewSearch_Title;
	private TextView m_TextViewSearch_Artist;
	private TextView m_TextViewSearch_Album;
	private TextView m_TextViewSearch_Genre;
	private ImageButton m_ImageButtonSearch_Rating;
	private Button m_ButtonSearchStart;
	private Button m_ButtonSearchClear;
	/**
	 * -1 for no rating filter, otherwise 10 to 100 in steps of 10.
	 */
	private int m_SearchRating;
	
	private ImageButton m_ButtonLibrarySelectAllItems;
	private ImageButton m_ButtonLibraryActionAddSelectedItems;
	private ImageButton m_ButtonLibraryActionInsertSelectedItems;
	private ImageButton m_ButtonLibraryActionPlayNowSelectedItems;
	
	private Bitmap m_BitmapMediaMonkey = null;
	
	private Button m_ButtonListPreviousLibraryPath;
	private Button m_ButtonListNextLibraryPath;
	private ProgressBar m_ProgressBarLibraryPath;
	private TextView m_IdentifierLibraryPath;
	/**
	 * One of "Artists", "Albums_From_Artist", "Albums", "Genres", "Playlists" or "Search". It is
	 * null until a category is chosen, unless it was restored from saved state.
	 */
	private String m_LibraryType;
	/**
	 * True only while the last flipper page, the song list, is showing. The action handlers
	 * receive its negation.
	 */
	private boolean m_SongsListReady;
	private boolean m_AllItemsSelected;
	
	/**
	 * Static, so the value is shared by all instances of this activity.
	 */
	private static String m_SelectedArtist;
	private String m_SelectedAlbumFromArtists;
	
	private String m_SelectedAlbumFromAlbums;

	private String m_SelectedGenre;
	
	private String m_SelectedPlaylist;

	private PointF m_StartPointTouch;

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
    	// Runs the library screen in fullscreen, hiding the status bar.
    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
    			WindowManager.LayoutParams.FLAG_FULLSCREEN);
		Bundle b = getIntent().getExtras();
		
		// The default cover is scaled to 100×100 pixels, or to 50×50 on screens at most 320 pixels
		// wide. Scaling is done without filtering.
		int scaleSize = 100;
		if(SocketService.ScreenWidth <= 320)
			scaleSize = 50;
		Bitmap bm = BitmapFactory.decodeResource(getResources(), SocketService.m_DefaultCover);
        m_BitmapMediaMonkey = Bitmap.createScaledBitmap(bm, scaleSize, scaleSize, false);
		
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
        
        // Unlike the other three labels, the playlist label is written the same way whether the
        // count is zero or not.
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
        
        // getIntent().getExtras() must not be null here; b is used without a check. PlaybackState
        // defaults to false, which shows the play icon.
        if(b.containsKey("PlaybackState"))
        	m_PlaybackState = b.getBoolean("PlaybackState");
        
		m_IdentifierCurrentSong = (TextView) this.findViewById(R.id.library_TextView_Identifier_CurrentSong);
		m_ButtonLibraryActiveSongPlayPause = (ImageButton) this.findViewById(R.id.library_PlayPauseActiveSong);
		if(m_PlaybackState)
			m_ButtonLibraryActiveSongPlayPause.setImageResource(R.drawable.ic_media_pause);
		else
			m_ButtonLibraryActiveSongPlayPause.setImageResource(R.drawable.ic_media_play);
        
        // The current-song label is set only when both Title and Artist were passed.
        if(b.containsKey("Title") && b.containsKey("Artist"))
        	m_IdentifierCurrentSong.setText(b.getString("Title") + " - " + b.getString("Artist"));
        
        m_ButtonLibraryActiveSongPlayPause.setOnClickListener(new OnClickListener() 
        {
        	@Override
        	public void onClick(View v) 
        	{
        		// The log text names this message SetPlaybackState. The state from before the tap
        		// is sent, and the toast describes the change from that state. m_PlaybackState
        		// itself is not changed in this handler.
        		Message msg = Message.obtain(null, 105);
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
        m_LibraryPathNavigationLayout.setVisibility(View.INVISIBLE);
        m_LibraryMenuLayout.setVisibility(View.INVISIBLE);
        m_LibraryCurrentLibraryImageButton = (ImageButton)findViewById(R.id.library_ImageButton_Identifier_Library_Current_Library);
        m_ButtonDatabaseArtists.setOnClickListener(new OnClickListener() 
    	{
			@Override
			public void onClick(View v) 
			{
				m_LibraryType = "Artists";
				// The options menu is rebuilt because m_LibraryType has just changed.
				supportInvalidateOptionsMenu();
				m_SongsListReady = false;
				
				m_LibraryCurrentLibraryImageButton.setImageResource(R.drawable.database_artists_menu);
				m_LibraryPathNavigationLayout.setVisibility(View.VISIBLE);
				m_LibraryMenuLayout.setVisibility(View.VISIBLE);				
				// Main flipper children by index: 1 Artists, 2 Albums, 3 Genres, 4 Playlists, 5
				// Search. Each category handler resets its own sub-flipper to page 0, the category
				// list.
				m_FlipperArtistLibraryMain.setDisplayedChild(1);
				m_FlipperArtists.setDisplayedChild(0);
				
				// At page 0 there is nothing to go back to, and Next stays disabled until an item
				// is chosen.
				m_ButtonListNextLibraryPath.setEnabled(false);
				m_ButtonListPreviousLibraryPath.setEnabled(false);
				
				// In the non-PRO build the selected-item actions are disabled on every category
				// change. In the PRO build they keep their current state.
				if(!Helper.PRO_VERSION)
					setSelectedItemsState(false);
				
				if(SocketService.m_LibraryArtistsModified)
				{
					if(SocketService.m_LibraryAllArtists.length() > 0)
					{
						m_ArtistArrayAdapter.clear();
				    	// The adapter is refilled from the cached data 8 entries at a time. The
				    	// scroll and touch listeners add the rest on demand.
				    	for(int i = 0; i < 8; i++)
				    		addArtistEntry();
				    	
				    	m_IdentifierLibraryPath.setText("");
				    	// The modified flag is cleared only after the adapter is rebuilt. If the
				    	// service is not bound, the flag stays set and the next tap tries again.
				    	SocketService.m_LibraryArtistsModified = false;
					}
					else
					{
						// When no cached data exists, the artists are requested from the service
						// instead. The log text names this request MSG_DATABASE_GET_ARTISTS.
						// Nothing is sent unless the service is both bound and connected.
						if (mIsBound)
						{
							if (mService != null) 
							{ 
						    	Message msgGetArtists = Message.obtain(null, 135);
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
				    	for(int i = 0; i < 8; i++)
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
						    	Message msgGetAlbums = Message.obtain(null, 137);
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
				    	for(int i = 0; i < 8; i++)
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
						    	Message msgGetGenres = Message.obtain(null, 147);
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
				    	for(int i = 0; i < 8; i++)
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
						    	Message msgGetPlaylists = Message.obtain(null, 139);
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
				m_FlipperPlaylists.setDisplayedChild(0);
    	    	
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
    	if(!Helper.PRO_VERSION)
    		setSelectedItemsState(false);
    	
    	m_ButtonLibrarySelectAllItems.setOnClickListener(new OnClickListener() 
    	{
			@Override
			public void onClick(View v) 
			{
				m_AllItemsSelected = !m_AllItemsSelected;
				// The second argument is true while a category list (not a song list) is shown.
				selectAllItems(m_LibraryType, !m_SongsListReady, m_AllItemsSelected);
				
				if(m_AllItemsSelected)
					m_ButtonLibrarySelectAllItems.setImageResource(R.drawable.selected_items_on);
				else
					m_ButtonLibrarySelectAllItems.setImageResource(R.drawable.selected_items_off);
			}
		});
    	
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
    	m_ButtonListPreviousLibraryPath.setOnClickListener(new OnClickListener() 
    	{
			@Override
			public void onClick(View v) 
			{
				int childIndex = -1;
				m_ButtonListNextLibraryPath.setEnabled(true);
				// Artists and Albums_From_Artist share m_FlipperArtists. For any other type value,
				// childIndex stays -1 and the root-page reset below is skipped.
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
				
				// Back at the category list: Back is disabled, the path is cleared, and the artist
				// branch returns to the type "Artists" so the next Next handles it as the start of
				// the branch.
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
				// After the first step forward in the artist branch, the type becomes
				// Albums_From_Artist so the menu and selection code treat the page as an album
				// list.
				if("Artists".equals(m_LibraryType))
				{
					m_LibraryType = "Albums_From_Artist";
					supportInvalidateOptionsMenu();
				}
				
				// The last flipper child is the song list. Reaching it enables the song actions
				// and marks m_SongsListReady. If no flipper matched, both values are -1 and -1 ==
				// -2 is false.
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
    	
    	boolean prevLibraryPath = false;
    	boolean nextLibraryPath = false;
    	
		// On a fresh start every selection is cleared and the progress bar hidden. Otherwise the
		// previous navigation state is restored from the bundle.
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
			
			// Without saved state both navigation buttons stay disabled, matching the category
			// list at page 0.
			prevLibraryPath = savedInstanceState.getBoolean("m_ButtonListPreviousLibraryPathEnable", false);
			nextLibraryPath = savedInstanceState.getBoolean("m_ButtonListNextLibraryPathEnable", false);
			
			m_TextViewSearch_Title.setText(savedInstanceState.getString("m_TextViewSearch_Title"));
	        m_TextViewSearch_Artist.setText(savedInstanceState.getString("m_TextViewSearch_Artist"));
	        m_TextViewSearch_Album.setText(savedInstanceState.getString("m_TextViewSearch_Album"));
	        m_TextViewSearch_Genre.setText(savedInstanceState.getString("m_TextViewSearch_Genre"));
	        // A rating of -1 means none. The stored value is expected to be a multiple of 10 up to
	        // 100. Any other value keeps the layout's default image.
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
			
			// A missing key yields 0, which is View.VISIBLE. The same applies to the two layout
			// visibilities restored below.
			m_ProgressBarLibraryPath.setVisibility(savedInstanceState.getInt("m_ProgressBarLibraryPathVisibility"));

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

			// Each flipper gets back the child index it showed, so the user returns to the same
			// level in each category.
			m_FlipperArtistLibraryMain.setDisplayedChild(savedInstanceState.getInt("m_FlipperArtistLibraryMainDisplay"));
			m_FlipperArtists.setDisplayedChild(savedInstanceState.getInt("m_FlipperArtistsDisplay"));
			m_FlipperAlbums.setDisplayedChild(savedInstanceState.getInt("m_FlipperAlbumsDisplay"));
			m_FlipperGenres.setDisplayedChild(savedInstanceState.getInt("m_FlipperGenresDisplay"));
			m_FlipperPlaylists.setDisplayedChild(savedInstanceState.getInt("m_FlipperPlaylistsDisplay"));
			m_FlipperSearch.setDisplayedChild(savedInstanceState.getInt("m_FlipperSearchDisplay"));
			
			m_LibraryPathNavigationLayout.setVisibility(savedInstanceState.getInt("m_LibraryPathNavigationLayoutVisibility"));
			m_LibraryMenuLayout.setVisibility(savedInstanceState.getInt("m_LibraryMenuLayoutVisibility"));
			
			// The type and m_SongsListReady must be restored together with the flipper pages. The
			// Previous and Next handlers and the selection actions depend on all of them.
			m_LibraryType = savedInstanceState.getString("m_LibraryType");
			m_SongsListReady = savedInstanceState.getBoolean("m_SongsListReadyBoolean");
			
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
    	m_ListView_Artists.setAdapter(m_ArtistArrayAdapter);
    	
    	// Context menus on the category lists are registered only when
    	// SocketService.m_MediaMonkey_MasterVersion is 4 or more. The song lists below always get
    	// one.
    	if(SocketService.m_MediaMonkey_MasterVersion >= 4)
    		registerForContextMenu(m_ListView_Artists);
    	
		m_ListView_Artists.setOnItemClickListener(new OnItemClickListener() 
		{
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) 
			{
				if (mIsBound)
				{
					if (mService != null) 
					{
						Message msgGetAlbumFromArtist = Message.obtain(null, 141);
						msgGetAlbumFromArtist.replyTo = mMessenger;
						try
						{
							LibraryEntry entry = (LibraryEntry) m_ArtistArrayAdapter.getItem(pos);
							if (entry != null)
							{
								Bundle bBundle = new Bundle();
								
								bBundle.putInt("ID", entry.getID());
								bBundle.putString("ARTIST", entry.getName());
								// The artist name is kept because the album-list click sends it as
								// ARTIST with the chosen album.
								m_SelectedArtist = entry.getName();

								msgGetAlbumFromArtist.setData(bBundle);
								
								// The album list is emptied before flipping so the previous
								// artist's albums are not shown while the reply is pending.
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

		m_ListView_Artists.setOnScrollListener(new OnScrollListener() 
		{
    	    public void onScrollStateChanged(AbsListView view, int scrollState) 
    	    {                  
    	    }               
    	    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) 
    	    {                    
    	        // Adds one more entry once the last visible row is within 8 of the end. For
    	        // example, 25 + 7 >= 40 - 8 triggers it. The visibleItemCount check skips calls
    	        // made before any row is laid out.
    	        if(visibleItemCount != 0 && (firstVisibleItem + visibleItemCount) >= totalItemCount - 8)
    	        {
    	        	// add next list entry
    	        	addArtistEntry();
    	        }
    	    }
    	});
		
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
			            // A positive difference means the finger moved up since the last recorded
			            // point, which scrolls toward the end of the list.
			            float newPoint = m_StartPointTouch.y - event.getY();
			            if (newPoint > 00)
			            {
			                // newPoint is already positive here, so calc equals newPoint. A
			                // 3-pixel upward move adds 24 entries, and a 2.5-pixel move adds 20.
			                float calc = FloatMath.sqrt(newPoint * newPoint);
			                for(int i = 0; i < 8 * calc; i++)
			                	addArtistEntry();
			                
			                // The start point is moved to the current position so the next
			                // ACTION_MOVE adds entries only for the new distance, not the whole
			                // drag again.
			                m_StartPointTouch.y = event.getY();
			            }
			            break;
				}
				// Returning false lets the ListView still handle the touch, so normal scrolling
				// and item clicks keep working.
				return false;
			}			
		});

    	m_AlbumsFromArtistArrayAdapter = SocketService.m_AlbumsFromArtistArrayAdapter;
    	m_ListView_AlbumsFromArtists.setFastScrollEnabled(true);
    	m_ListView_AlbumsFromArtists.setAdapter(m_AlbumsFromArtistArrayAdapter);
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
							LibraryEntry entry = (LibraryEntry) m_AlbumsFromArtistArrayAdapter.getItem(pos);
							if (entry != null)
							{
				        		Message msgGetSongsFromAlbumAndArtist = Message.obtain(null, 143);
				        		msgGetSongsFromAlbumAndArtist.replyTo = mMessenger;
								
								Bundle bBundle = new Bundle();
								
								bBundle.putInt("IDAlbum", entry.getID());
								// The album request carries the album id under "IDAlbum" together
								// with the artist chosen on the previous page.
								bBundle.putString("ARTIST", m_SelectedArtist);
								bBundle.putString("ALBUM", entry.getName());
								msgGetSongsFromAlbumAndArtist.setData(bBundle);
								
								m_SelectedAlbumFromArtists = entry.getName();
								
								m_SongsFromAlbumAndArtistArrayAdapter.clear();
								// show next part of flipper
								m_FlipperArtists.showNext();
						        // The path shows artist and album on two lines, for example
						        // "Artist A\nAlbum B".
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
		
		m_SongsFromAlbumAndArtistArrayAdapter = SocketService.m_SongsFromAlbumAndArtistArrayAdapter;
		m_ListView_SongsFromAlbumAndArtists.setFastScrollEnabled(true);
		m_ListView_SongsFromAlbumAndArtists.setAdapter(m_SongsFromAlbumAndArtistArrayAdapter);
		// Song lists always offer a context menu, independent of
		// SocketService.m_MediaMonkey_MasterVersion.
		registerForContextMenu(m_ListView_SongsFromAlbumAndArtists);
		
		m_AlbumArrayAdapter = SocketService.m_AlbumsArrayAdapter;
		m_ListView_Albums.setFastScrollEnabled(true);
		m_ListView_Albums.setAdapter(m_AlbumArrayAdapter);
		m_ListView_Albums.setOnItemClickListener(new OnItemClickListener() 
		{
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) 
			{
				if (mIsBound)
				{
					if (mService != null) 
					{
						Message msgGetSongsFromAlbum = Message.obtain(null, 144);
						msgGetSongsFromAlbum.replyTo = mMessenger;
						try
						{
							LibraryEntry entry = (LibraryEntry) m_AlbumArrayAdapter.getItem(pos);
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

		m_ListView_Albums.setOnScrollListener(new OnScrollListener() 
		{
    	    public void onScrollStateChanged(AbsListView view, int scrollState) 
    	    {                  
    	    }               
    	    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) 
    	    {                    
    	        if(visibleItemCount != 0 && (firstVisibleItem + visibleItemCount) >= totalItemCount - 8)
    	        {
    	        	// add next list entry
    	        	addAlbumEntry();
    	        }
    	    }
    	});
		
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
			                for(int i = 0; i < 8 * calc; i++)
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
		m_ListView_Genres.setOnItemClickListener(new OnItemClickListener() 
		{
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) 
			{
				if (mIsBound)
				{
					if (mService != null) 
					{
						Message msgGetSongsFromAlbum = Message.obtain(null, 145);
						msgGetSongsFromAlbum.replyTo = mMessenger;
						try
						{
				        	LibraryEntry entry = (LibraryEntry) m_GenresArrayAdapter.getItem(pos);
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

		m_ListView_Genres.setOnScrollListener(new OnScrollListener() 
		{
    	    public void onScrollStateChanged(AbsListView view, int scrollState) 
    	    {                  
    	    }               
    	    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) 
    	    {                    
    	        if(visibleItemCount != 0 && (firstVisibleItem + visibleItemCount) >= totalItemCount - 8)
    	        {
    	        	// add next list entry
    	        	addGenreEntry();
    	        }
    	    }
    	});
		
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
			                for(int i = 0; i < 8 * calc; i++)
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
		m_ListView_Playlists.setOnItemClickListener(new OnItemClickListener() 
		{
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) 
			{
				if (mIsBound)
				{
					if (mService != null) 
					{ 
				    	Message msgGetSongsFromAlbum = Message.obtain(null, 146);
				    	msgGetSongsFromAlbum.replyTo = mMessenger;
						try
						{
				        	LibraryEntry entry = (LibraryEntry) m_PlaylistsArrayAdapter.getItem(pos);
							if (entry != null)
							{
    				        	Bundle bBundle = new Bundle();

    				        	bBundle.putInt("ID", entry.getID());
    				        	// With SocketService.m_Player equal to 1 the playlist is
    				        	// identified by its path; otherwise it is identified by its name.
    				        	// The path label always shows the name.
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

		m_ListView_Playlists.setOnScrollListener(new OnScrollListener() 
		{
    	    public void onScrollStateChanged(AbsListView view, int scrollState) 
    	    {                  
    	    }               
    	    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) 
    	    {                    
    	        if(visibleItemCount != 0 && (firstVisibleItem + visibleItemCount) >= totalItemCount - 8)
    	        {
    	        	// add next list entry
    	        	addPlaylistEntry();
    	        }
    	    }
    	});
		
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
			                for(int i = 0; i < 8 * calc; i++)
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
				// Every time the field gains focus its text is wiped, including text the user
				// typed earlier. The Clear button restores the grey placeholder that the search
				// handler compares against.
				if (hasFocus)
				{
					// clear text and set color
					m_TextViewSearch_Title.setText("");
					m_TextViewSearch_Title.setTextColor(getResources().getColor(R.color.ActiveColor));
				}	
			}
		});
        
        m_TextViewSearch_Artist.setOnFocusChangeListener(new OnFocusChangeListener() 
        {
			@Override
			public void onFocusChange(View v, boolean hasFocus) 
			{
				if(hasFocus)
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
				if(hasFocus)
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
				if(hasFocus)
				{
					// clear text and set color
					m_TextViewSearch_Genre.setText("");
					m_TextViewSearch_Genre.setTextColor(getResources().getColor(R.color.ActiveColor));
				}
			}
		});
        
        m_ImageButtonSearch_Rating.setOnTouchListener(new OnTouchListener() 
        {
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				// The position is tested against fixed pixel bounds measured from the left edge of
				// the button, and the bands are uneven. Below 20 clears the rating, 20–29 gives
				// 10, 30–49 gives 20, 50–69 gives 30, 70–89 gives 40, 90–119 gives 50, 120–129
				// gives 60, 130–149 gives 70, 150–169 gives 80, 170–189 gives 90, and 190 or more
				// gives 100. For example, a touch at x=95 selects 50.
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
				// Returning true consumes every touch on the rating button, including moves and
				// ups. Only ACTION_DOWN changes the rating.
				return true;
			}
		});
        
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
						Message msgGetSongsFromQuery = Message.obtain(null, 149);
						msgGetSongsFromQuery.replyTo = mMessenger;
						try
						{
							// Stays true unless at least one field holds non-placeholder,
							// non-empty text or a rating is chosen. Only then is the query sent.
							boolean nothingChoosen = true;
							Bundle bBundle = new Bundle();
							// A field whose text equals its placeholder label counts as empty and
							// is sent as "". So a user who literally types "Title" searches with
							// no title. An emptied field is sent as "" but does not clear
							// nothingChoosen.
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
							
							if(m_SearchRating != -1)
							{
								// The rating goes to the service as a decimal string, for example
								// "70". No rating is sent as "".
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
									
									// This label ends in "-1" without a trailing colon, unlike the
									// other parts. Title "Love", the other fields left at their
									// placeholders and rating 40 give
									// "Love:Artist:Album:Genre:40:". The same query with no rating
									// gives "Love:Artist:Album:Genre:-1".
									if(m_SearchRating != -1)
										sTemp += String.valueOf(m_SearchRating) + ":";
									else
										sTemp += "-1";
									m_IdentifierLibraryPath.setText(sTemp);
									m_ProgressBarLibraryPath.setVisibility(View.GONE);
									
									// show next part of flipper
									m_FlipperSearch.showNext();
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
        
        m_ButtonSearchClear.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// The placeholder strings must match the literals the search handler compares with
				// ("Title", "Artist", "Album", "Genre"). Otherwise a placeholder would be sent as
				// a search term.
				m_TextViewSearch_Title.setText("Title");
				m_TextViewSearch_Title.setTextColor(getResources().getColor(R.color.grey));
				m_TextViewSearch_Artist.setText("Artist");
				m_TextViewSearch_Artist.setTextColor(getResources().getColor(R.color.grey));
				m_TextViewSearch_Album.setText("Album");
				m_TextViewSearch_Album.setTextColor(getResources().getColor(R.color.grey));
				m_TextViewSearch_Genre.setText("Genre");
				m_TextViewSearch_Genre.setTextColor(getResources().getColor(R.color.grey));
				m_ImageButtonSearch_Rating.setImageResource(R.drawable.rating00of50);
				// -1 means no rating filter; the search handler then sends an empty RATING.
				m_SearchRating = -1;
			}
		});
		
        m_SongsFromSearchArrayAdapter = SocketService.m_SongsFromSearchArrayAdapter;
		m_ListView_SongsFromSearch.setFastScrollEnabled(true);
		m_ListView_SongsFromSearch.setAdapter(m_SongsFromSearchArrayAdapter);
		registerForContextMenu(m_ListView_SongsFromSearch);
    }
}
