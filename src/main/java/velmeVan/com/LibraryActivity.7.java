package velmeVan.com;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import com.actionbarsherlock.app.SherlockActivity;

public class LibraryActivity extends SherlockActivity {
	
	// Identifier
	private TextView m_IdentifierCurrentSong;
	private TextView m_IdentifierLibraryPath;

	//Buttons
	private Button m_ButtonListPreviousLibraryPath;
	private Button m_ButtonListNextLibraryPath;
	private ImageButton m_ButtonLibraryActiveSongPlayPause;
	

	// ArrayAdapter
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
	
	// Progress Bars
	private ProgressBar m_ProgressBarLibraryPath;


	// Messenger
	Messenger mService;
	boolean mIsBound;
	final Messenger mMessenger;
	
	boolean m_PlaybackState;
	
	private String m_LibraryType;

	/**
	 * Dispatches replies from the bound service by msg.what. Replies come back here because each
	 * request sets replyTo to mMessenger. Codes not listed fall through to the base Handler.
	 */
	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Every case reads its values from this one bundle. Bundle.getString returns null for
			// an absent key, so a missing count makes a label read "(null)".
			Bundle bundle = msg.getData();
			switch (msg.what) {
				// playback state
				case 0:
					bundle = msg.getData();
					m_PlaybackState = bundle.getBoolean("PLAYBACK_STATE");
					if (m_PlaybackState)
						m_ButtonLibraryActiveSongPlayPause.setImageResource(R.drawable.ic_media_pause);
					else
						m_ButtonLibraryActiveSongPlayPause.setImageResource(R.drawable.ic_media_play);
					break;

				// title update
				case 1:
					m_IdentifierCurrentSong.setText(bundle.getString("TITLE"));
					break;
	
				// artist update
				case 2:
					// This appends to whatever the label already shows, so it relies on the title
					// update (case 1) arriving first. A repeated artist message would append the
					// artist a second time.
					m_IdentifierCurrentSong.setText(m_IdentifierCurrentSong.getText() + " - " + bundle.getString("ARTIST"));
					break;
	
				// new track
				case 6:
					int item_number = bundle.getInt("NEW_TRACK");
					PlaylistEntry newEntry = findItemByTrackNumber(item_number);
					// If no playlist entry has this track number, the label keeps its previous
					// text.
					if (newEntry != null) {
						m_IdentifierCurrentSong.setText(new StringBuilder(String.valueOf(newEntry.getTitle())).append(" - ").append(newEntry.getAuthor()).toString());
					}
					break;
	
				// artists updated
				case 17:
					m_ArtistArrayAdapter.clear();
					for (int i = 0; i < 8; i++) {
						addArtistEntry();
					}
					m_IdentifierLibraryPath.setText("");
					m_ProgressBarLibraryPath.setVisibility(View.GONE);
					// Clearing the service-side flag marks this artist update as consumed. The
					// same pattern applies to albums, playlists and genres below.
					SocketService.m_LibraryArtistsModified = false;
					break;
	
				// artist count
				case 18:
					String sCounter = bundle.getString("ARTIST_COUNT");
					TextView tv = (TextView)findViewById(R.id.TextViewLibraryMain_Artists);
					// The count goes on a second line, e.g. "Artists\n(42)".
					tv.setText(new StringBuilder("Artists\n(").append(sCounter).append(")").toString());
					break;
	
				// albums updated
				case 19:
					m_AlbumArrayAdapter.clear();
					for (int i = 0; i < 8; i++) {
						addAlbumEntry();
					}
					m_ProgressBarLibraryPath.setVisibility(View.GONE);
					m_IdentifierLibraryPath.setText("");
					SocketService.m_LibraryAlbumsModified = false;
					break;
	
				// album count
				case 20:
					String sCounter1 = bundle.getString("ALBUM_COUNT");
					TextView tv1 = (TextView)findViewById(R.id.TextViewLibraryMain_Albums);
					tv1.setText(new StringBuilder("Albums\n(").append(sCounter1).append(")").toString());
					break;
	
				// albums from artist
				case 21:
					// The adapter is emptied before the task starts, so the task fills a fresh
					// list rather than appending to the previous result.
					m_AlbumsFromArtistArrayAdapter.clear();
					String sAlbumsFromArtist = bundle.getString("ALBUMS");
					AddAlbumsFromArtistTask taskAlbumsFromArtist = new AddAlbumsFromArtistTask();
					taskAlbumsFromArtist.execute(new String[]{sAlbumsFromArtist});
					// Only this reply sets m_LibraryType; the song replies below leave it
					// unchanged.
					m_LibraryType = "Albums_From_Artist";
					m_ProgressBarLibraryPath.setVisibility(View.GONE);
					// A drill-down result allows stepping back but not forward. Every song-list
					// reply and every drill-down failure in case 40 leave the buttons in this same
					// state.
					m_ButtonListPreviousLibraryPath.setEnabled(true);
					m_ButtonListNextLibraryPath.setEnabled(false);
					break;
	
				// playlists updated
				case 22:
					m_PlaylistsArrayAdapter.clear();
					for (int i = 0; i < 8; i++) {
						addPlaylistEntry();
					}
					m_ProgressBarLibraryPath.setVisibility(View.GONE);
					m_IdentifierLibraryPath.setText("");
					SocketService.m_LibraryPlaylistsModified = false;
					break;
					
				// playlist count
				case 23:
					String sCounter3 = bundle.getString("PLAYLIST_COUNT");
					TextView tv3 = (TextView)findViewById(R.id.TextViewLibraryMain_Playlists);
					tv3.setText(new StringBuilder("Playlists\n(").append(sCounter3).append(")").toString());
					break;
	
				// genres updated
				case 24:
					m_GenresArrayAdapter.clear();
					for (int i = 0; i < 8; i++) {
						addGenreEntry();
					}
					m_ProgressBarLibraryPath.setVisibility(View.GONE);
					m_IdentifierLibraryPath.setText("");
					SocketService.m_LibraryGenresModified = false;
					break;
	
				// genre count
				case 25:
					String sCounter2 = bundle.getString("GENRE_COUNT");
					TextView tv2 = (TextView)findViewById(R.id.TextViewLibraryMain_Genres);
					tv2.setText(new StringBuilder("Genres\n(").append(sCounter2).append(")").toString());
					break;
					
				// songs from album
				case 27:
					m_SongsFromAlbumArrayAdapter.clear();
					String sSongsFromAlbum = bundle.getString("SONGS");
					AddSongsTask taskSongsFromAlbum = new AddSongsTask();
					// The second argument names the kind of song list the task is filling.
					taskSongsFromAlbum.execute(new String[]{sSongsFromAlbum, "DATABASE_SONGS_FROM_ALBUM"});
					m_ProgressBarLibraryPath.setVisibility(View.GONE);
					m_ButtonListPreviousLibraryPath.setEnabled(true);
					m_ButtonListNextLibraryPath.setEnabled(false);
					break;
	
				// songs from album and artist
				case 28:
					String sSongsFromAlbumAndArtist = bundle.getString("SONGS");
					m_SongsFromAlbumAndArtistArrayAdapter.clear();
					AddSongsTask taskSongsFromAlbumAndArtist = new AddSongsTask();
					taskSongsFromAlbumAndArtist.execute(new String[]{sSongsFromAlbumAndArtist, "DATABASE_SONGS_FROM_ALBUM_AND_ARTIST"});
					m_ProgressBarLibraryPath.setVisibility(View.GONE);
					m_ButtonListPreviousLibraryPath.setEnabled(true);
					m_ButtonListNextLibraryPath.setEnabled(false);
					break;
					
				// songs from playlist
				case 29:
					m_SongsFromPlaylistArrayAdapter.clear();
					String sSongsFromPlaylist = bundle.getString("SONGS");
					AddSongsTask taskSongsFromPlaylist = new AddSongsTask();
					taskSongsFromPlaylist.execute(new String[]{sSongsFromPlaylist, "DATABASE_SONGS_FROM_PLAYLIST"});
					m_ProgressBarLibraryPath.setVisibility(View.GONE);
					m_ButtonListPreviousLibraryPath.setEnabled(true);
					m_ButtonListNextLibraryPath.setEnabled(false);
					break;
				// songs from genre
				case 30:
					m_SongsFromGenreArrayAdapter.clear();
					String sSongsFromGenre = bundle.getString("SONGS");
					AddSongsTask taskSongsFromGenre = new AddSongsTask();
					taskSongsFromGenre.execute(new String[]{sSongsFromGenre, "DATABASE_SONGS_FROM_GENRE"});
					m_ProgressBarLibraryPath.setVisibility(View.GONE);
					m_ButtonListPreviousLibraryPath.setEnabled(true);
					m_ButtonListNextLibraryPath.setEnabled(false);
					
					break;
				// songs from search query
				case 31:
					m_SongsFromSearchArrayAdapter.clear();
					String sSongsFromSearch = bundle.getString("SONGS");
					AddSongsTask taskSongsFromQuery = new AddSongsTask();
					taskSongsFromQuery.execute(new String[]{sSongsFromSearch, "DATABASE_SONGS_FROM_QUERY"});
					m_ProgressBarLibraryPath.setVisibility(View.GONE);
					m_ButtonListPreviousLibraryPath.setEnabled(true);
					m_ButtonListNextLibraryPath.setEnabled(false);
					
					break;
	
				// database request failed
				case 40:
					String sRequest = bundle.getString("REQUEST");
					// REQUEST must be present, because compareTo is called on it directly. For
					// drill-down failures the spinner is hidden and navigation is restored exactly
					// as on success, so the view is not left waiting.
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
				case 41:
					// MODIFICATION must be present, for the same reason as REQUEST above.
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
				case 42:
					// MODIFICATION must be present here too. Unrecognised values show no toast.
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
				case 501:
					// The warning is shown every time this message arrives while disconnected.
					if (!SocketService.socketConnected) {
						Toast.makeText(LibraryActivity.this,
								"There is no connection to the server!",
								Toast.LENGTH_LONG).show();
					}
					// Requests go out only while bound and connected, and only for counts still at
					// 0. Because 0 means both "not yet known" and "empty library", an empty
					// category is requested again on every connection-state message.
					if (mIsBound && SocketService.socketConnected) {
						if (mService != null) {
							if (SocketService.m_LibraryArtistCount == 0) {
								Message msgGetArtistCount = Message
										.obtain(null, 136);
								// The reply goes to this handler, which shows the count in the
								// matching label.
								msgGetArtistCount.replyTo = mMessenger;
								try {
									mService.send(msgGetArtistCount);
								} catch (RemoteException e) {
									// A failed send is logged only when Helper.LOG is set;
									// otherwise it passes silently. The count stays 0, so the
									// request is retried on the next connection-state message.
									if (Helper.LOG) {
										e.printStackTrace();
										Log.v("Couldn't send message MSG_DATABASE_GET_ARTIST_COUNT: ", e.toString());
									}
								}
							}
							if (SocketService.m_LibraryAlbumCount == 0) {
								Message msgGetAlbumCount = Message
										.obtain(null, 138);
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
										.obtain(null, 140);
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
										.obtain(null, 148);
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
	}

}
