package velmeVan.com;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import com.actionbarsherlock.app.SherlockActivity;

/**
 * Library browser that fills its lists from the "#"/"@"-delimited buffers in SocketService and
 * sends playlist commands to the service through Messenger messages.
 */
public class LibraryActivity extends SherlockActivity
{
	/**
	 * Static, so it stays shared across instances and keeps its value after the activity is
	 * recreated.
	 */
	private static String m_SelectedArtist;

	/** Flag indicating whether we have called bind on the service. */
	boolean mIsBound;

	private Bitmap m_BitmapMediaMonkey = null;

	/** Messenger for communicating with the service. */
	Messenger mService = null;

	/** Target the service sends its replies to. */
	final Messenger mMessenger;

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
	 * Joins the checked entries of the adapter for a_Type with "@" and sends them in one request,
	 * e.g. checked "Rock", "Jazz", "Pop" give "Rock@Jazz@Pop". When nothing is checked, no message
	 * is sent.
	 */
	private void addSelectedItems(String a_Type, boolean a_Artist_Albums, boolean a_AfterCurrentSong)
	{
		if(a_Artist_Albums)
		{
			String sText = "";
			int nSelected = 0;
			// Type tags are compared by reference, so callers must pass these exact string
			// literals; an equal string built at runtime matches no branch and nothing is sent.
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
			// Songs picked under an artist or under one of that artist's albums both live in the
			// same song adapter.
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
	 * Insert means placing the checked items right after the current song rather than appending
	 * them.
	 */
	private void insertSelectedItems(String a_Type, boolean a_Artist_Albums)
	{
		addSelectedItems(a_Type,a_Artist_Albums,true);
	}

	/**
	 * Call only while bound: mService is used without the null check that the add methods make.
	 */
	private void clearPlaylist()
	{
		// 129: MSG_CLEAR_PLAYLIST
		Message msgClearPL = Message.obtain(null, 129);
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
	 * Order matters: the playlist is cleared first, then the selection is appended at the end
	 * rather than after the current song, and only then is focus set with PLAY so playback starts
	 * on the new content.
	 */
	private void playNowSelectedItems(String a_Type, boolean a_Artist_Albums)
	{
		Message msgClearPL = Message.obtain(null, 129);
		msgClearPL.replyTo = mMessenger;
		sendServiceMessage(msgClearPL,"MSG_CLEAR_PLAYLIST");

		addSelectedItems(a_Type,a_Artist_Albums,false);

		// 350: MSG_SET_PLAYLIST_FOCUS
		Message msgFocusPL = Message.obtain(null, 350);
		Bundle b = new Bundle();
		b.putBoolean("PLAY",true);
		msgFocusPL.setData(b);
		msgFocusPL.replyTo = mMessenger;
		sendServiceMessage(msgFocusPL,"MSG_SET_PLAYLIST_FOCUS");
	}

	/**
	 * Parses one "id@name@count" record, e.g. "12@Queen@34" gives id 12, name "Queen" and counter
	 * "34Tracks". A record without "@" is dropped, and a non-numeric id leaves the id at 0.
	 */
	private void addArtistEntryToAdapter(String a_Entry)
	{
		int posSep = a_Entry.indexOf("@");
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
				posSep = name.indexOf("@");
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
	 * Takes one "#"-separated record off the front of the shared buffer per call, e.g. "1@A#2@B"
	 * adds "1@A" and leaves "2@B". The last record, which has no "#", empties the buffer. An empty
	 * buffer does nothing.
	 */
	private void addArtistEntry()
	{
		if(SocketService.m_LibraryAllArtistsAdded.length()>0)
		{
			String sEntry = "";
			int pos = SocketService.m_LibraryAllArtistsAdded.indexOf("#");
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
	 * Parses "name@count", e.g. "Abbey Road@17" gives name "Abbey Road" and counter "17". A
	 * trailing "@" leaves the counter empty, and albums always get id 0.
	 */
	private void addAlbumEntryToAdapter(String a_Entry)
	{
		int posSep = a_Entry.indexOf("@");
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

	private void addAlbumEntry()
	{
		if(SocketService.m_LibraryAllAlbumsAdded.length()>0)
		{
			String sEntry = "";
			int pos = SocketService.m_LibraryAllAlbumsAdded.indexOf("#");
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

	/**
	 * Parses "id@name@path" for genres or playlists, chosen by a_DatabaseIdentifier. Any other
	 * identifier adds nothing.
	 */
	private void addPlaylistGenreEntryToAdapter(String a_Entry, String a_DatabaseIdentifier)
	{
		int posSep = a_Entry.indexOf("@");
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
				posSep = name.indexOf("@");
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
				// For player 1 the first field goes into the name slot and the second into the
				// last constructor argument, with id 0. Playlists are then addressed by path, not
				// id.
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

	private void addGenreEntry()
	{
		if(SocketService.m_LibraryAllGenresAdded.length()>0)
		{
			String sEntry = "";
			int pos = SocketService.m_LibraryAllGenresAdded.indexOf("#");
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

	private void addPlaylistEntry()
	{
		if(SocketService.m_LibraryAllPlaylistsAdded.length()>0)
		{
			String sEntry = "";
			int pos = SocketService.m_LibraryAllPlaylistsAdded.indexOf("#");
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
	 * Queues a whole artist, album, genre or playlist on the service. It silently does nothing
	 * when the entry is null, the service is not bound, or a_Type is not one of the known tags.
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
						// 118: MSG_ADD_ALL_ALBUMS_FROM_ARTIST_TO_PLAYLIST
						msgAddItemToActivePL = Message.obtain(null, 118);
						bBundle.putString("ARTIST",a_Entry.getName());
					}
					else if(a_Type=="Albums_From_Artist")
					{
						// 119: MSG_ADD_ALBUM_FROM_ARTIST_TO_PLAYLIST
						msgAddItemToActivePL = Message.obtain(null, 119);
						bBundle.putString("ALBUM",a_Entry.getName());
						// The album name alone is not enough here; the artist chosen earlier, kept
						// in the static m_SelectedArtist, narrows it.
						bBundle.putString("ARTIST",m_SelectedArtist);
					}
					else if(a_Type=="Albums")
					{
						// 120: MSG_ADD_ALBUM_TO_PLAYLIST
						msgAddItemToActivePL = Message.obtain(null, 120);
						bBundle.putString("ALBUM",a_Entry.getName());
					}
					else if(a_Type=="Genres")
					{
						// 121: MSG_ADD_GENRE_TO_PLAYLIST
						msgAddItemToActivePL = Message.obtain(null, 121);
						bBundle.putString("GENRE",a_Entry.getName());
					}
					else if(a_Type=="Playlists")
					{
						// 122: MSG_ADD_PLAYLIST_TO_PLAYLIST
						msgAddItemToActivePL = Message.obtain(null, 122);
						// Both id and path are sent, so the service can use whichever the active
						// player identifies playlists by.
						bBundle.putInt("ID",a_Entry.getID());
						bBundle.putString("PLAYLIST",a_Entry.getPath());
					}
					// "NEXT" asks for the item right after the current song instead of at the end
					// of the playlist.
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
	 * Queues a single song, identified by its path, with its title.
	 */
	private void addSelectedItem(PlaylistEntry a_Entry,boolean a_AfterCurrentSong)
	{
		if(a_Entry!=null)
		{
			if(mIsBound)
			{
				if(mService!=null)
				{
					// 113: MSG_ADD_SONG_TO_PLAYLIST
					Message msgAddSongToActivePL = Message.obtain(null, 113);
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
	 * Places the song right after the current one.
	 */
	private void insertSelectedItem(PlaylistEntry a_Entry)
	{
		addSelectedItem(a_Entry,true);
	}
}
