package velmeVan.com;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.StrictMode;
import android.os.SystemClock;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Nearly all state lives in static fields, so there is one connection and one set of now-playing
 * data per process, shared by the handler thread, the reader thread and the polling thread.
 * Instance fields hold only the threads, the preferences and the client list.
 */
public class SocketService extends Service {
	/**
	 * Set in onCreate so the static resetLibrarySync can reach an instance and call
	 * writeLibraryToInternalStorage. It stays null until the service has been created, and in that
	 * case the reset clears memory only.
	 */
	static Service thisService = null;

	//DisplaySize
	public static int ScreenWidth = 0, ScreenHeight = 0;

    //---Interaction with the screen--
    public static final String SERVICE_UPDATE = "mediaMonkeyControl.SocketService.action.SERVICE_UPDATE";

    /**
     * Filled by MSG_REGISTER_CLIENT and emptied by MSG_UNREGISTER_CLIENT or a failed send. A
     * Messenger registered twice is stored twice, and one unregister removes only one copy, so
     * until then it receives every update twice.
     */
    ArrayList<Messenger> mClients = new ArrayList<Messenger>(); // Keeps track of all current registered clients.

    /**
     * Set true by openSocket after a successful connect and false by closeSocket, a QUIT line or
     * any read failure. Both worker loops and readLine test it on every pass, and every command
     * writer checks it first, so clearing it is how any thread ends the connection.
     */
    static boolean socketConnected = false;
    /**
     * Turned true when the player sends QUIT and reset to false on every new connection.
     */
    static boolean tcpServerClosed = false;
    /**
     * Assigned by openSocket on the calling thread and read by ClientThread; volatile so the
     * reader thread sees the stream of the current socket. readLine and the cover-reading loops
     * share it, so text lines and binary image data come off the same stream in order.
     */
    static volatile InputStream inputStream;
    /**
     * The one shared socket, static so the static widget helpers such as changePlayingState can
     * write to it; openSocket replaces it with a new Socket on every connect.
     */
    private static Socket sSocket;
    private static final String PREFS_NAME = "MediaMonkeyRemoteControl_Preferences";
    /**
     * Which player answered GET_MUSIC_PLAYER: 0 for unknown, 1 and 2 for the two recognised names.
     * It picks command formats in IncomingHandler (names for 1, numeric IDs and LIKE filters for
     * 2) and the rating scale in addPlaylistEntry, so a command handled before the MusicPlayer
     * reply uses the value from the previous connection, or 0.
     */
    static int m_Player = 0;
    /**
     * First digit of the version string sent by player 2, e.g. version 4.1 gives 4. It keeps its
     * old value, initially 4, when that character is not a digit.
     */
    static int m_MediaMonkey_MasterVersion = 4;
    public static int m_CurrentAndroidApiVersion = 0;
    /**
     * Shows a window of the remote playlist around the active track, not the whole list:
     * MSG_SET_PLAYLIST fills it with the active entry, up to two entries before it and up to five
     * after it.
     */
    static PlaylistEntryAdapter m_PlaylistEntryAdapter = null;
    /**
     * Cursor for entries before the window: m_PosInPlaylistInsert is the index in m_sPlaylist of
     * the separator that ends the part not yet shown, m_sPlaylistInsert is that part, and
     * m_PlaylistInsertCounter counts the entries insertEntry has inserted.
     */
    static int m_PosInPlaylistInsert = -1, m_PlaylistInsertCounter = 0;
    static String m_sPlaylistInsert = "";
    /**
     * Part of m_sPlaylist after the entries shown so far; m_PosInPlaylistAdd holds the index of
     * its first ':' or -1.
     */
    static String m_sPlaylistAdd = "";
    static int m_PosInPlaylistAdd = -1;
    /**
     * Last playlist received from the player: entries separated by ':' and each entry's fields by
     * '$', in the order title, artist, album, year, rating, length in seconds, track number.
     */
    static String m_sPlaylist = "";
    /**
     * Active track number at the time the playlist window was last built.
     */
    static int m_OldTrackNumber = 0;
    /**
     * Set false once MSG_SET_PLAYLIST has rebuilt the window; every PlaylistModificationMessage
     * except a save sets it back to true, marking the window as out of date.
     */
    static boolean m_PlaylistModified = true;
    /**
     * m_PlaylistCount comes from PlaylistLength lines and playlist replies. m_ActiveTrackNumber is
     * a 0-based index, as the Track handler shows by adding 1 for display, and is -1 until a track
     * is reported.
     */
    static int m_PlaylistCount = 0, m_ActiveTrackNumber = -1;
    /**
     * Display form "n/total", e.g. active index 4 in a playlist of 12 gives "5/12".
     */
    static String m_ActiveTrackNumberFromTotal = "";

    /**
     * Now-playing text as last received; title, artist, album and year are each also written to
     * shared preferences under their own key, so they outlast the connection.
     */
    static String m_CurrentTitle = "", m_CurrentArtist = "", m_CurrentAlbum = "", m_CurrentYear = "", m_CurrentRating ="";
    /**
     * Integer value of the last Rating: line, saved to preferences and sent to clients;
     * MSG_SET_PLAYLIST scales it by 255/250 for player 1, so 250 becomes 255 and 100 becomes 102.
     */
    static int m_ClipRating = 0;
    /**
     * Track length text as sent by the player, in seconds, e.g. "245"; m_ClipLength below is its
     * float value, 0 when the text does not parse.
     */
    static String m_CurrentLength = "";
    static float m_ClipLength = 0;
    /**
     * Seek-bar values are in hundredths of a minute: a 245-second track gives a maximum of 245 /
     * 60 * 100 = 408, and MSG_SET_PROGRESS turns a value back into milliseconds with value / 100 *
     * 60000, so 408 becomes 244800.
     */
    static int m_SeekBarSongProgressMax = 0, m_SeekBarSongProgressCurrent = 0;
    /**
     * Position text in the form "m:ss/", e.g. "2:05/"; a NewTrack line resets it to "0:0/".
     */
    static String ms_SeekBarSongProgressCurrent = "";
    /**
     * Last volume the player reported; changeVolume steps from it by 5, and it changes only when
     * the player sends a new Volume: line.
     */
    static int m_CurrentVolume = 0, m_VolumeBarSongProgressMax = 255;

    /**
     * Last states reported by State:, ContinousPlayback: and Shuffle: lines. m_PlaybackState also
     * decides whether ClipThread polls and which icon the widget shows, and is cleared when the
     * reader stops on an unexpected error.
     */
    static boolean m_PlaybackState = false, m_ContinousPlaybackState = false, m_ShuffleState = false;

    /**
     * Name sent with the last Equalizer:Preset:Loaded: line.
     */
    static String m_CurrentEqualizerPresetLoaded = "";

    //Library Sync data
    static boolean m_LibraryArtistsModified = true, m_LibraryAlbumsModified = true, m_LibraryPlaylistsModified = true, m_LibraryGenresModified = true;
    //Library Sync arrays
    //Artists
    static LibraryEntryAdapter m_ArtistsArrayAdapter = null;
    //Albums From Artist
    static LibraryEntryAdapter m_AlbumsFromArtistArrayAdapter = null;
    //Songs From Album And Artist
    static PlaylistEntryAdapter m_SongsFromAlbumAndArtistArrayAdapter = null;
    //Albums
    static LibraryEntryAdapter m_AlbumsArrayAdapter = null;
    //Songs From Album
    static PlaylistEntryAdapter m_SongsFromAlbumArrayAdapter = null;
    //Genres
    static LibraryEntryAdapter m_GenresArrayAdapter = null;
    //Songs From Genre
    static PlaylistEntryAdapter m_SongsFromGenreArrayAdapter = null;
    //Playlists
    static LibraryEntryAdapter m_PlaylistsArrayAdapter = null;
    //Songs From Playlist
    static PlaylistEntryAdapter m_SongsFromPlaylistArrayAdapter = null;
    //Search
    static PlaylistEntryAdapter m_SongsFromSearchArrayAdapter = null;

    /**
     * Library lists as received from the Database... replies or read from the library file;
     * whenever a list is replaced, its *Added copy is set to the same text.
     */
    static String m_LibraryAllArtists = "", m_LibraryAllArtistsAdded = "";
    static String m_LibraryAllAlbums = "", m_LibraryAllAlbumsAdded = "";
    static String m_LibraryAllGenres = "", m_LibraryAllGenresAdded = "";
    static String m_LibraryAllPlaylists = "", m_LibraryAllPlaylistsAdded = "";
    /**
     * Counts parsed from the Database...Count replies; each becomes 0 when its text is not a
     * number, and all four are written to and read back from the library file.
     */
    static int m_LibraryArtistCount = 0;
    static int m_LibraryAlbumCount = 0;
    static int m_LibraryGenreCount = 0;
    static int m_LibraryPlaylistCount = 0;
    /**
     * Drawable used when no cover arrives or decoding fails; the MusicPlayer reply switches it per
     * player, and an unknown player gets the no-cover image.
     */
    static int m_DefaultCover = R.drawable.media_monkey;

    /**
     * Message numbers are unique only within one direction: the numbers sent to clients (0..50,
     * 100..106, 250, 501) overlap those IncomingHandler handles (100..350). For example
     * MSG_EQUALIZER_ACTIVE and MSG_REGISTER_CLIENT are both 100, so a number means something
     * different depending on who sent it.
     */
    static final int MSG_REGISTER_CLIENT_SUCCEEDED = 501;
    static final int HANDLER_MESSAGE_QUIT_CONNECTION = 500;
    /**
     * Numbers from 100 up are requests handled by IncomingHandler; most of them turn into one text
     * command on the socket.
     */
    public static final int MSG_REGISTER_CLIENT = 100;
    public static final int MSG_UNREGISTER_CLIENT = 101;
    public static final int MSG_CONNECT = 102;
    /**
     * Numbers 0..44 are updates the reader thread sends to registered clients.
     */
    static final int MSG_PLAYBACK_STATE = 0;
    static final int MSG_TITLE = 1;
    static final int MSG_ARTIST = 2;
    static final int MSG_LENGTH = 3;
    static final int MSG_POSITION = 4;
    static final int MSG_VOLUME = 5;
    static final int MSG_NEW_TRACK = 6;
    static final int MSG_ALBUM = 7;
    static final int MSG_YEAR = 8;
    static final int MSG_RATING = 9;
    static final int MSG_COVER = 10;
    static final int MSG_PLAYLIST = 11;
    static final int MSG_PLAYLIST_ITEM = 12;
    static final int MSG_PLAYLIST_ITEM_COVER = 13;
    static final int MSG_CURRENT_TRACK = 14;
    static final int MSG_SHUFFLE_STATE = 15;
    static final int MSG_CONTINOUS_PLAYBACK_STATE = 16;
    static final int MSG_DATABASE_ARTISTS = 17;
    static final int MSG_DATABASE_ARTIST_COUNT = 18;
    static final int MSG_DATABASE_ALBUMS = 19;
    static final int MSG_DATABASE_ALBUM_COUNT = 20;
    static final int MSG_DATABASE_ALBUM_FROM_ARTIST = 21;
    static final int MSG_DATABASE_PLAYLISTS = 22;
    static final int MSG_DATABASE_PLAYLIST_COUNT = 23;
    static final int MSG_DATABASE_GENRES = 24;
    static final int MSG_DATABASE_GENRE_COUNT = 25;
    static final int MSG_DATABASE_SONGS = 26;
    static final int MSG_DATABASE_SONGS_FROM_ALBUM = 27;
    static final int MSG_DATABASE_SONGS_FROM_ALBUM_AND_ARTIST = 28;
    static final int MSG_DATABASE_SONGS_FROM_PLAYLIST = 29;
    static final int MSG_DATABASE_SONGS_FROM_GENRE = 30;
    static final int MSG_DATABASE_SONGS_FROM_QUERY = 31;
    static final int MSG_DATABASE_ERROR = 40;
    static final int MSG_PLAYLIST_MODIFICATION_ERROR = 41;
    static final int MSG_PLAYLIST_MODIFICATION_MESSAGE = 42;
    static final int MSG_PLAYLIST_WARNING = 43;
    static final int MSG_PLAYLIST_STATE = 44;
    public static final int MSG_SET_PROGRESS = 104;
    public static final int MSG_SET_VOLUME = 103;
    public static final int MSG_SET_PLAYBACK_STATE = 105;
    public static final int MSG_SET_PREVIOUS_TRACK = 106;
    public static final int MSG_SET_NEXT_TRACK = 107;
    public static final int MSG_SET_GOTO_TRACK = 108;
    public static final int MSG_SET_PLAYLIST = 109;
    public static final int MSG_SET_SHUFFLE_STATE = 110;
    public static final int MSG_SET_CONTINOUS_PLAYBACK_STATE = 111;
    public static final int MSG_SET_RATING = 112;
    public static final int MSG_ADD_SONG_TO_PLAYLIST = 113;
    public static final int MSG_ADD_SONGS_TO_PLAYLIST = 114;
    public static final int MSG_REMOVE_SONG_FROM_PLAYLIST = 115;
    public static final int MSG_INSERT_SONG_IN_PLAYLIST = 116;
    public static final int MSG_MOVE_SONG_IN_PLAYLIST = 117;
    public static final int MSG_ADD_ALL_ALBUMS_FROM_ARTIST_TO_PLAYLIST = 118;
    public static final int MSG_ADD_ALBUM_FROM_ARTIST_TO_PLAYLIST = 119;
    public static final int MSG_ADD_ALBUM_TO_PLAYLIST = 120;
    public static final int MSG_ADD_GENRE_TO_PLAYLIST = 121;
    public static final int MSG_ADD_PLAYLIST_TO_PLAYLIST = 122;
    public static final int MSG_ADD_MULTIPLE_ARTISTS_TO_PLAYLIST = 123;
    public static final int MSG_ADD_MULTIPLE_ALBUMS_FROM_ARTIST_TO_PLAYLIST = 124;
    public static final int MSG_ADD_MULTIPLE_ALBUMS_TO_PLAYLIST = 125;
    public static final int MSG_ADD_MULTIPLE_GENRES_TO_PLAYLIST = 126;
    public static final int MSG_ADD_MULTIPLE_PLAYLISTS_TO_PLAYLIST = 127;
    public static final int MSG_SAVE_PLAYLIST = 128;
    public static final int MSG_CLEAR_PLAYLIST = 129;
    public static final int MSG_GET_PLAYLIST = 130;
    public static final int MSG_GET_PLAYLIST_ITEM = 131;
    public static final int MSG_GET_PLAYLIST_ITEM_COVER = 132;
    /**
     * Sent to clients once the cover for the last playlist index, m_PlaylistCount - 1, has been
     * handled.
     */
    static final int MSG_ALL_COVERS_RECEIVED = 50;
    public static final int MSG_GET_SHUFFLE_STATE = 133;
    public static final int MSG_GET_CONTINOUS_PLAYBACK_STATE = 134;
    public static final int MSG_DATABASE_GET_ARTISTS = 135;
    public static final int MSG_DATABASE_GET_ARTISTS_COUNT = 136;
    public static final int MSG_DATABASE_GET_ALBUMS = 137;
    public static final int MSG_DATABASE_GET_ALBUMS_COUNT = 138;
    public static final int MSG_DATABASE_GET_PLAYLISTS = 139;
    public static final int MSG_DATABASE_GET_PLAYLISTS_COUNT = 140;
    public static final int MSG_DATABASE_GET_ALBUMS_FROM_ARTIST = 141;
    public static final int MSG_DATABASE_GET_SONGS_FROM_ARTIST = 142;
    public static final int MSG_DATABASE_GET_SONGS_FROM_ALBUM_AND_ARTIST = 143;
    public static final int MSG_DATABASE_GET_SONGS_FROM_ALBUM = 144;
    public static final int MSG_DATABASE_GET_SONGS_FROM_GENRE = 145;
    public static final int MSG_DATABASE_GET_SONGS_FROM_PLAYLIST = 146;
    public static final int MSG_DATABASE_GET_GENRES = 147;
    public static final int MSG_DATABASE_GET_GENRES_COUNT = 148;
    public static final int MSG_DATABASE_GET_SONGS_FROM_QUERY = 149;
    public static final int MSG_DATABASE_GET_QUERY = 175;
    /**
     * MSG_SYNCHRONIZE, a request to this service, and MSG_LIBRARY_SYNC_STATE, an update to
     * clients, share 250 because they travel in opposite directions.
     */
    public static final int MSG_SYNCHRONIZE = 250;
    static final int MSG_LIBRARY_SYNC_STATE = 250;
    /**
     * The equalizer updates reuse 100..106, the numbers of several requests; they are only ever
     * passed to sendMessageToClients, never to this service's own handler.
     */
    static final int MSG_EQUALIZER_ACTIVE = 100;
    static final int MSG_EQUALIZER_VALUES = 101;
    static final int MSG_EQUALIZER_VALUES_CHANGED = 102;
    static final int MSG_EQUALIZER_PRESET_LOADED = 103;
    static final int MSG_EQUALIZER_PRESET_SAVED = 104;
    static final int MSG_EQUALIZER_PRESETS = 105;
    static final int MSG_EQUALIZER_WINDOW_OPEN = 106;
    public static final int MSG_EQUALIZER_GET_ACTIVE = 200;
    public static final int MSG_EQUALIZER_SET_ACTIVE = 201;
    public static final int MSG_EQUALIZER_GET_VALUES = 202;
    public static final int MSG_EQUALIZER_SET_VALUES = 203;
    public static final int MSG_EQUALIZER_SET_VALUE = 204;
    public static final int MSG_EQUALIZER_LOAD_PRESET = 205;
    public static final int MSG_EQUALIZER_SAVE_PRESET = 206;
    public static final int MSG_EQUALIZER_GET_PRESETS = 207;
    public static final int MSG_EQUALIZER_OPEN_WINDOW = 208;
    public static final int MSG_SYNCHRONIZE_LIBRARY = 300;
    public static final int MSG_SYNCHRONIZE_LIBRARY_PLAYLISTS = 301;
    public static final int MSG_SET_PLAYLIST_FOCUS = 350;


    public static final String TRACK_UPDATE = "mediaMonkeyControl.SocketService.action.TRACK_UPDATE";


    protected static final int RECEIVE_BUFFER_SIZE = 1024 * 50;

    /**
     * Reader thread running ClientThread; a new one is created on every successful openSocket.
     */
    private Thread cThread;
    /**
     * Current track cover, always scaled to 250x250 when the reader sets it; it also goes to the
     * widget and to ExportImage. It stays null until the first CoverLength line arrives.
     */
    static Bitmap cover;

    //Thread for playback updates
    private Thread cPlaybackThread = null;
    /**
     * openSocket sets this to 1 so ClipThread restarts its one-second timer on its first pass,
     * after which ClipThread sets it to 0. ClipThread only tests for 1, so the initial 100 starts
     * no timer reset.
     */
    private int m_NewTrack = 100;

    /**
     * Loaded in onCreate; openSocket reads Port and IP from it and does nothing while it is null.
     */
    SharedPreferences preferences;

    //Doubles double quotes so a name can't end the quoted LIKE value
    private static String escapeQuotes(String a_Value) {
        // Example: the value a"b becomes a""b. It is used only in the player 2 filter commands;
        // null comes back as null, which string concatenation then writes as the text null.
        return a_Value != null ? a_Value.replace("\"", "\"\"") : null;
    }

    /**
     * Handler of incoming messages from clients.
     */
    class IncomingHandler extends Handler {
        /**
         * Runs on the thread of the looper the handler was created on and handles messages one at
         * a time, so each case writes its command completely before the next starts. Both clients
         * and the service itself post here: MSG_SET_PLAYLIST from the reader thread and
         * MSG_GET_PLAYLIST_ITEM_COVER from addPlaylistEntry.
         */
        @Override
        public void handleMessage(Message msg) {
            // getData creates an empty Bundle when none was set, so cases without extras still get
            // a non-null bundle; a missing int key reads as 0 and a missing string key as null.
            Bundle bundle = msg.getData();
            switch (msg.what) {
                case MSG_REGISTER_CLIENT:
                    // The reply target is stored and answered at once with
                    // MSG_REGISTER_CLIENT_SUCCEEDED; a failed answer is only logged and the client
                    // stays in the list.
                    mClients.add(msg.replyTo);
                    Message msgAnswer = Message.obtain(null, MSG_REGISTER_CLIENT_SUCCEEDED);
                    try {
                        msg.replyTo.send(msgAnswer);
                    } catch (RemoteException e) {
                        if (Helper.LOG)
                            e.printStackTrace();
                    }
                    break;
                case MSG_UNREGISTER_CLIENT:
                    mClients.remove(msg.replyTo);
                    break;
                // arg1 of 1 connects; any other value disconnects and broadcasts code 2, the
                // disconnected state.
                case MSG_CONNECT:
                    if (msg.arg1 == 1) {
                    	openSocket();
                    } else {
                        closeSocket(true);
                    }
                    break;
                // sendMessageToConnectedClients writes to the player socket, not to bound clients;
                // e.g. VOLUME 128 sends SET_VOLUME 128 #END#.
                case MSG_SET_VOLUME:
                    sendMessageToConnectedClients("SET_VOLUME " + Integer.toString(bundle.getInt("VOLUME")) + " #END#");
                    break;
                case MSG_SET_PROGRESS:
                    try {
                        if (socketConnected) {
                            // Each command gets a new PrintWriter over the socket's output stream.
                            // Autoflush on println pushes the text out immediately, so nothing
                            // stays in the 1024-char buffer and these throwaway writers never hold
                            // data between commands; println adds the line separator after #END#.
                            PrintWriter outWreiter = new PrintWriter(
                                    new BufferedWriter(new OutputStreamWriter(sSocket.getOutputStream()), 1024), true);
                            // PROGRESS is in hundredths of a minute and is sent in milliseconds:
                            // 150 becomes 150 / 100 * 60000 = 90000.
                            outWreiter.println("SET_PROGRESS " + Integer.toString((int) ((float) bundle.getInt("PROGRESS") / 100 * 60000)) + " #END#");
                        }
                    } catch (UnknownHostException e) {
                        if (Helper.LOG)
                            Log.v("Tcp", e.toString());
                    } catch (IOException e) {
                        if (Helper.LOG)
                            Log.v("Tcp", e.toString());
                    } catch (Exception e) {
                        if (Helper.LOG)
                            e.printStackTrace();
                    }
                    break;
                case MSG_SET_PLAYBACK_STATE:
                    try {
                        if (socketConnected) {
                            PrintWriter outWreiter = new PrintWriter(
                                    new BufferedWriter(new OutputStreamWriter(sSocket.getOutputStream()), 1024),
                                    true);
                            // The flag is the current state, so true (playing) sends PAUSE and
                            // false sends PLAY; the command toggles playback.
                            if (bundle.getBoolean("PLAYBACK_STATE")) {
                                outWreiter.println("PAUSE#END#");
                            } else {
                                outWreiter.println("PLAY#END#");
                            }
                        }
                    } catch (UnknownHostException e) {
                        if (Helper.LOG)
                            Log.v("Tcp", e.toString());
                    } catch (IOException e) {
                        if (Helper.LOG)
                            Log.v("Tcp", e.toString());
                    } catch (Exception e) {
                        if (Helper.LOG)
                            e.printStackTrace();
                    }
                    break;
                case MSG_SET_NEXT_TRACK:
                    try {
                        if (socketConnected) {
                            PrintWriter outWreiter = new PrintWriter(
                                    new BufferedWriter(new OutputStreamWriter(sSocket.getOutputStream()), 1024),
                                    true);
                            outWreiter.println("NEXT_TRACK#END#");
                        }
                    } catch (IOException e) {
                        if (Helper.LOG)
                            Log.v("Tcp", e.toString());
                    }
                    break;
                case MSG_SET_PREVIOUS_TRACK:
                    try {
                        if (socketConnected) {
                            PrintWriter outWreiter = new PrintWriter(
                                    new BufferedWriter(new OutputStreamWriter(sSocket.getOutputStream()), 1024),
                                    true);
                            outWreiter.println("PREVIOUS_TRACK#END#");
                        }
                    } catch (IOException e) {
                        if (Helper.LOG)
                            Log.v("Tcp", e.toString());
                    }
                    break;
                case MSG_SET_GOTO_TRACK:
                    try {
                        if (socketConnected) {
                            PrintWriter outWreiter = new PrintWriter(
                                    new BufferedWriter(new OutputStreamWriter(sSocket.getOutputStream()), 1024), true);
                            outWreiter.println("GOTO_TRACK " + Integer.toString(bundle.getInt("ITEM_NUMBER")) + " #END#");
                        }
                    } catch (UnknownHostException e) {
                        if (Helper.LOG)
                            Log.v("Tcp", e.toString());
                    } catch (IOException e) {
                        if (Helper.LOG)
                            Log.v("Tcp", e.toString());
                    } catch (Exception e) {
                        if (Helper.LOG)
                            e.printStackTrace();
                    }
                    break;
                // Rebuilds the playlist window from a reply the reader thread posted to
                // mMessenger: the active entry first, then up to two earlier entries inserted in
                // front of it and up to five later ones appended. Example with entries
                // A:B:C:D:E:F:G:H and active index 3 (D): the window becomes B, C, D, E, F, G, H,
                // and the add buffer ends up empty.
                case MSG_SET_PLAYLIST:
                    // Count, TrackNumber and Playlist are filled by the reader's generic PLAYLIST
                    // branch; TrackNumber is the 0-based active index.
                    m_PlaylistCount = bundle.getInt("Count");
                    m_ActiveTrackNumber = bundle.getInt("TrackNumber");
                    m_sPlaylist = bundle.getString("Playlist");
                    // Cached covers belong to the previous playlist's indexes, so they are
                    // dropped, and each entry added below finds no cache and asks for its cover
                    // again.
                    m_CoverMap.clear();
                    //m_CurrentRating is on the app's 0..250 scale; addPlaylistEntry converts player 1's 0..255 records
                    addPlaylistEntry(m_CurrentTitle + "$" + m_CurrentArtist + "$" + m_CurrentAlbum + "$" + m_CurrentYear + "$" +
                            (m_Player == 1 ? String.valueOf(m_ClipRating * 255 / 250) : m_CurrentRating) + "$" + m_CurrentLength + "$" + String.valueOf(m_ActiveTrackNumber), cover, -1);
                    // Highlights the adapter's first item and clears its cover-dirty flag; when
                    // the adapter was empty this is the active entry added just above.
                    if (m_PlaylistEntryAdapter != null) {
                        PlaylistEntry entry = m_PlaylistEntryAdapter.getItem(0);
                        if (entry != null) {
                            entry.setCoverDirty(false);
                            entry.setTextHighlight(true);
                        }
                    }
                    m_OldTrackNumber = m_ActiveTrackNumber;
                    // With a zero count or an empty playlist string nothing else is added, leaving
                    // only the active entry.
                    if (m_PlaylistCount > 0 && m_sPlaylist.length() > 0) {
                        //Find the separator in front of the active track
                        int iCounter = 0, pos = -1;
                        // Passes m_ActiveTrackNumber separators so pos ends on the ':' just before
                        // the active entry; e.g. for A:B:C:D and index 2 it stops at index 3,
                        // between B and C. With fewer separators than the index it stops at the
                        // last one found, and for index 0 it never runs, leaving pos at -1.
                        while (iCounter != m_ActiveTrackNumber) {
                            int subPos = m_sPlaylist.indexOf(":", pos + 1); //-1 => 0
                            if (subPos >= 0) {
                                pos = subPos;
                                iCounter++;
                            } else {
                                if (iCounter != m_ActiveTrackNumber)
                                    break;
                            }
                        }
                        // pos > 0 means at least one entry lies before the active one; index 0
                        // skips this part.
                        if (pos > 0) {
                            m_PosInPlaylistInsert = pos;
                            m_sPlaylistInsert = m_sPlaylist.substring(0, m_PosInPlaylistInsert);
                            // At most two earlier entries are inserted; a track number below 1
                            // inserts none.
                            int iCounter1 = 2;
                            if (m_ActiveTrackNumber < 1)
                                iCounter1 = m_ActiveTrackNumber;
                            // Each insertEntry call inserts the entry just before the cursor at
                            // index 0, so two calls for A:B:C with C active give A, B, C in that
                            // order.
                            for (; iCounter1 > 0; iCounter1--) {
                                insertEntry();
                            }
                            // Leaves the cursor on the separator before the last inserted entry,
                            // or -1 once the start of the playlist has been reached; for A:B:C:D
                            // with D active it ends at 1, in front of B.
                            m_PosInPlaylistInsert = m_sPlaylistInsert.lastIndexOf(":");
                        }
                        // For index 0 pos is -1, so substring(pos + 1) takes the whole playlist;
                        // otherwise the buffer starts with the active entry, right after its
                        // separator.
                        if (pos > 0 || m_ActiveTrackNumber == 0) {
                            m_PosInPlaylistAdd = pos;
                            m_sPlaylistAdd = m_sPlaylist.substring(m_PosInPlaylistAdd + 1, m_sPlaylist.length());
                            // Six passes: the first only steps over the active entry, which is
                            // already shown, and the next five append one entry each.
                            for (int iCounter1 = 6; iCounter1 > 0; iCounter1--) {
                                m_PosInPlaylistAdd = m_sPlaylistAdd.indexOf(":");
                                if (m_PosInPlaylistAdd >= 0) {
                                    String temp = m_sPlaylistAdd.substring(0, m_PosInPlaylistAdd);
                                    if (iCounter1 != 6) {
                                        addPlaylistEntry(temp, null, -1);
                                    }
                                    //The buffer keeps the last shown entry in front: PlaylistActivity.addEntry drops it
                                    if (iCounter1 > 1)
                                        m_sPlaylistAdd = m_sPlaylistAdd.substring(m_PosInPlaylistAdd + 1);
                                } else {
                                    //iCounter1 6: the active entry, added above already
                                    if (m_sPlaylistAdd.length() > 0 && iCounter1 != 6)
                                    {
                                    	addPlaylistEntry(m_sPlaylistAdd, null, -1);
                                    }
                                    // With no separator left, the remaining text was the last
                                    // entry, so the buffer is emptied and the remaining passes do
                                    // nothing.
                                    m_sPlaylistAdd = "";
                                }
                            }
                            // -1 here means the buffer holds at most one entry.
                            m_PosInPlaylistAdd = m_sPlaylistAdd.indexOf(":");
                        }
                    }
                    // Marks the window as current until a PlaylistModificationMessage other than a
                    // save sets it back.
                    m_PlaylistModified = false;
                    break;
                case MSG_SET_SHUFFLE_STATE:
                    try {
                        if (socketConnected) {
                            PrintWriter outWreiter = new PrintWriter(
                                    new BufferedWriter(new OutputStreamWriter(sSocket.getOutputStream()), 1024),
                                    true);
                            if (bundle.getBoolean("SHUFFLE_STATE")) {
                                outWreiter.println("SET_SHUFFLE1#END#");
                            } else {
                                outWreiter.println("SET_SHUFFLE0#END#");
                            }
                        }
                    } catch (UnknownHostException e) {
                        if (Helper.LOG)
                            Log.v("Tcp", e.toString());
                    } catch (IOException e) {
                        if (Helper.LOG)
                            Log.v("Tcp", e.toString());
                    } catch (Exception e) {
                        if (Helper.LOG)
                            e.printStackTrace();
                    }
                    break;
                case MSG_SET_CONTINOUS_PLAYBACK_STATE:
                    try {
                        if (socketConnected) {
                            PrintWriter outWreiter = new PrintWriter(
                                    new BufferedWriter(new OutputStreamWriter(sSocket.getOutputStream()), 1024),
                                    true);
                            if (bundle.getBoolean("CONTINOUS_PLAYBACK_STATE")) {
                                outWreiter.println("SET_CONTINOUS_PLAYBACK1#END#");
                            } else {
                                outWreiter.println("SET_CONTINOUS_PLAYBACK0#END#");
                            }
                        }
                    } catch (UnknownHostException e) {
                        if (Helper.LOG)
                            Log.v("Tcp", e.toString());
                    } catch (IOException e) {
                        if (Helper.LOG)
                            Log.v("Tcp", e.toString());
                    } catch (Exception e) {
                        if (Helper.LOG)
                            e.printStackTrace();
                    }
                    break;
                case MSG_SET_RATING:
                    try {
                        if (socketConnected) {
                            PrintWriter outWreiter = new PrintWriter(
                                    new BufferedWriter(new OutputStreamWriter(sSocket.getOutputStream()), 1024), true);
                            // Without a RATING key nothing is sent at all, rather than a rating of
                            // 0.
                            if (bundle.containsKey("RATING")) {
                                outWreiter.println("SET_RATING " + Integer.toString(bundle.getInt("RATING")) + " #END#");
                            }
                        }
                    } catch (UnknownHostException e) {
                        if (Helper.LOG)
                            Log.v("Tcp", e.toString());
                    } catch (IOException e) {
                        if (Helper.LOG)
                            Log.v("Tcp", e.toString());
                    } catch (Exception e) {
                        if (Helper.LOG)
                            e.printStackTrace();
                    }
                    break;
                // With NOW set, the remote playlist is cleared, the song added at position 0 and
                // the player told to focus the playlist and play. clearPlaylist uses its own
                // writer, but every println flushes, so the three commands reach the socket in
                // that order.
                case MSG_ADD_SONG_TO_PLAYLIST:
                    try {
                        if (socketConnected) {
                            PrintWriter outWreiter = new PrintWriter(
                                    new BufferedWriter(new OutputStreamWriter(sSocket.getOutputStream()), 1024),
                                    true);
                            if (bundle.containsKey("NOW") && bundle.getBoolean("NOW")) {
                                clearPlaylist();
                                outWreiter.println("PLAYLIST_ADD_SONG:" + bundle.getString("PATH") + ":0#END#");
                                Log.i("MSG_SET_PLAYLIST_FOCUS","Focus and Play");
                                outWreiter.println("PLAYLIST_FOCUS#END#PLAY#END#"); //Focus playlist and play
                            } else {
                                // NEXT is sent as text in the second field; without it that field
                                // is 0. The same rule holds for every add command below.
                                if (bundle.containsKey("NEXT"))
                                    outWreiter.println("PLAYLIST_ADD_SONG:" + bundle.getString("PATH") + ":" + bundle.getString("NEXT") + "#END#");
                                else
                                    outWreiter.println("PLAYLIST_ADD_SONG:" + bundle.getString("PATH") + ":0#END#");
                            }
                        }
                    } catch (IOException e) {
                        if (Helper.LOG)
                            Log.v("Tcp", e.toString());
                    }
                    break;
                case MSG_ADD_SONGS_TO_PLAYLIST:
                    try {
                        if (socketConnected) {
                            PrintWriter outWreiter = new PrintWriter(
                                    new BufferedWriter(new OutputStreamWriter(sSocket.getOutputStream()), 1024),
                                    true);
                            // SONGS goes out unchanged after a fixed SONGS keyword, so its format
                            // is whatever the caller built.
                            if (bundle.containsKey("NEXT"))
                                outWreiter.println("PLAYLIST_ADD_SONGS:" + bundle.getString("NEXT") + ":SONGS:" + bundle.getString("SONGS") + "#END#");
                            else
                                outWreiter.println("PLAYLIST_ADD_SONGS:0:SONGS:" + bundle.getString("SONGS") + "#END#");
                        }
                    } catch (IOException e) {
                        if (Helper.LOG)
                            Log.v("Tcp", e.toString());
                    }
                    break;
                case MSG_REMOVE_SONG_FROM_PLAYLIST:
                    try {
                        if (socketConnected) {
                            PrintWriter outWreiter = new PrintWriter(
                                    new BufferedWriter(new OutputStreamWriter(sSocket.getOutputStream()), 1024),
                                    true);
                            // INDEX is read as an int here but as a String by
                            // MSG_INSERT_SONG_IN_PLAYLIST; a caller has to store the matching
                            // type, because a Bundle getter of the wrong type returns 0 or null.
                            outWreiter.println("PLAYLIST_REMOVE_SONG:" + bundle.getInt("INDEX") + "#END#");
                        }
                    } catch (IOException e) {
                        if (Helper.LOG)
                            Log.v("Tcp", e.toString());
                    }
                    break;
                case MSG_INSERT_SONG_IN_PLAYLIST:
                    try {
                        if (socketConnected) {
                            PrintWriter outWreiter = new PrintWriter(
                                    new BufferedWriter(new OutputStreamWriter(sSocket.getOutputStream()), 1024),
                                    true);
                            outWreiter.println("PLAYLIST_INSERT_SONG:" + bundle.getString("ID") + ":" + bundle.getString("INDEX") + "#END#");
                        }
                    } catch (IOException e) {
                        if (Helper.LOG)
                            Log.v("Tcp", e.toString());
                    }
                    break;
                case MSG_MOVE_SONG_IN_PLAYLIST:
                    try {
                        if (socketConnected) {
                            PrintWriter outWreiter = new PrintWriter(
                                    new BufferedWriter(new OutputStreamWriter(sSocket.getOutputStream()), 1024),
                                    true);
                            outWreiter.println("PLAYLIST_MOVE_SONG:" + bundle.getInt("INDEX") + ":" + bundle.getInt("NEW_INDEX") + "#END#");
                        }
                    } catch (IOException e) {
                        if (Helper.LOG)
                            Log.v("Tcp", e.toString());
                    }
                    break;
                case MSG_ADD_ALL_ALBUMS_FROM_ARTIST_TO_PLAYLIST:
                    try {
                        if (socketConnected) {
                            PrintWriter outWreiter = new PrintWriter(
                                    new BufferedWriter(new OutputStreamWriter(sSocket.getOutputStream()), 1024),
                                    true);
                            // Player 2 gets a filter expression: the value between double quotes,
                            // with its own double quotes doubled by escapeQuotes, matched with
                            // LIKE and COLLATE NOCASE. Other players get the field name and value
                            // separated by ':'. Example for artist X without NEXT:
                            // PLAYLIST_ADD_SONGS:0:ARTIST LIKE "X" COLLATE NOCASE#END#.
                            if (m_Player == 2) {
                                if (bundle.containsKey("NEXT"))
                                    outWreiter.println("PLAYLIST_ADD_SONGS:" + bundle.getString("NEXT") + ":ARTIST LIKE \"" + escapeQuotes(bundle.getString("ARTIST")) + "\" COLLATE NOCASE#END#");
                                else
                                    outWreiter.println("PLAYLIST_ADD_SONGS:0:ARTIST LIKE \"" + escapeQuotes(bundle.getString("ARTIST")) + "\" COLLATE NOCASE#END#");
                            } else {
                                if (bundle.containsKey("NEXT"))
                                    outWreiter.println("PLAYLIST_ADD_SONGS:" + bundle.getString("NEXT") + ":ARTIST:" + bundle.getString("ARTIST") + "#END#");
                                else
                                    outWreiter.println("PLAYLIST_ADD_SONGS:0:ARTIST:" + bundle.getString("ARTIST") + "#END#");
                            }
                        }
                    } catch (IOException e) {
                        if (Helper.LOG)
                            Log.v("Tcp", e.toString());
                    }
                    break;
                case MSG_ADD_ALBUM_FROM_ARTIST_TO_PLAYLIST:
                    try {
                        if (socketConnected) {
                            PrintWriter outWreiter = new PrintWriter(
                                    new BufferedWriter(new OutputStreamWriter(sSocket.getOutputStream()), 1024),
                                    true);
                            // For player 2 both album and artist must match; other players receive
                            // only the album name.
                            if (m_Player == 2) {
                                if (bundle.containsKey("NEXT"))
                                    outWreiter.println("PLAYLIST_ADD_SONGS:" + bundle.getString("NEXT") + ":ALBUM LIKE \"" + escapeQuotes(bundle.getString("ALBUM")) + "\" COLLATE NOCASE AND ARTIST LIKE \"" + escapeQuotes(bundle.getString("ARTIST")) + "\" COLLATE NOCASE#END#");
                                else
                                    outWreiter.println("PLAYLIST_ADD_SONGS:0:ALBUM LIKE \"" + escapeQuotes(bundle.getString("ALBUM")) + "\" COLLATE NOCASE AND ARTIST LIKE \"" + escapeQuotes(bundle.getString("ARTIST")) + "\" COLLATE NOCASE#END#");
                            } else {
                                if (bundle.containsKey("NEXT"))
                                    outWreiter.println("PLAYLIST_ADD_SONGS:" + bundle.getString("NEXT") + ":ALBUM:" + bundle.getString("ALBUM") + "#END#");
                                else
                                    outWreiter.println("PLAYLIST_ADD_SONGS:0:ALBUM:" + bundle.getString("ALBUM") + "#END#");
                            }
                        }
                    } catch (IOException e) {
                        if (Helper.LOG)
                            Log.v("Tcp", e.toString());
                    }
                    break;
                case MSG_ADD_ALBUM_TO_PLAYLIST:
                    try {
                        if (socketConnected) {
                            PrintWriter outWreiter = new PrintWriter(
                                    new BufferedWriter(new OutputStreamWriter(sSocket.getOutputStream()), 1024),
                                    true);
                            if (m_Player == 2) {
                                if (bundle.containsKey("NEXT"))
                                    outWreiter.println("PLAYLIST_ADD_SONGS:" + bundle.getString("NEXT") + ":ALBUM LIKE \"" + escapeQuotes(bundle.getString("ALBUM")) + "\" COLLATE NOCASE#END#");
                                else
                                    outWreiter.println("PLAYLIST_ADD_SONGS:0:ALBUM LIKE \"" + escapeQuotes(bundle.getString("ALBUM")) + "\" COLLATE NOCASE#END#");
                            } else {
                                if (bundle.containsKey("NEXT"))
                                    outWreiter.println("PLAYLIST_ADD_SONGS:" + bundle.getString("NEXT") + ":ALBUM:" + bundle.getString("ALBUM") + "#END#");
                                else
                                    outWreiter.println("PLAYLIST_ADD_SONGS:0:ALBUM:" + bundle.getString("ALBUM") + "#END#");
                            }
                        }
                    } catch (IOException e) {
                        if (Helper.LOG)
                            Log.v("Tcp", e.toString());
                    }
                    break;
                case MSG_ADD_GENRE_TO_PLAYLIST:
                    try {
                        if (socketConnected) {
                            PrintWriter outWreiter = new PrintWriter(
                                    new BufferedWriter(new OutputStreamWriter(sSocket.getOutputStream()), 1024),
                                    true);
                            if (m_Player == 2) {
                                if (bundle.containsKey("NEXT"))
                                    outWreiter.println("PLAYLIST_ADD_SONGS:" + bundle.getString("NEXT") + ":GENRE LIKE \"" + escapeQuotes(bundle.getString("GENRE")) + "\" COLLATE NOCASE#END#");
                                else
                                    outWreiter.println("PLAYLIST_ADD_SONGS:0:GENRE LIKE \"" + escapeQuotes(bundle.getString("GENRE")) + "\" COLLATE NOCASE#END#");
                            } else {
                                if (bundle.containsKey("NEXT"))
                                    outWreiter.println("PLAYLIST_ADD_SONGS:" + bundle.getString("NEXT") + ":GENRE:" + bundle.getString("GENRE") + "#END#");
                                else
                                    outWreiter.println("PLAYLIST_ADD_SONGS:0:GENRE:" + bundle.getString("GENRE") + "#END#");
                            }
                        }
                    } catch (IOException e) {
                        if (Helper.LOG)
                            Log.v("Tcp", e.toString());
                    }
                    break;
                case MSG_ADD_PLAYLIST_TO_PLAYLIST:
                    try {
                        if (socketConnected) {
                            PrintWriter outWreiter = new PrintWriter(
                                    new BufferedWriter(new OutputStreamWriter(sSocket.getOutputStream()), 1024),
                                    true);
                            // Player 2 names the playlist by its int ID, other players by the
                            // PLAYLIST name string.
                            if (m_Player == 2) {
                                if (bundle.containsKey("NEXT"))
                                    outWreiter.println("PLAYLIST_ADD_SONGS_FROM_PLAYLIST:" + bundle.getString("NEXT") + ":" + bundle.getInt("ID") + "#END#");
                                else
                                    outWreiter.println("PLAYLIST_ADD_SONGS_FROM_PLAYLIST:0:" + bundle.getInt("ID") + "#END#");
                            } else {
                                if (bundle.containsKey("NEXT"))
                                    outWreiter.println("PLAYLIST_ADD_SONGS_FROM_PLAYLIST:" + bundle.getString("NEXT") + ":" + bundle.getString("PLAYLIST") + "#END#");
                                else
                                    outWreiter.println("PLAYLIST_ADD_SONGS_FROM_PLAYLIST:0:" + bundle.getString("PLAYLIST") + "#END#");
                            }
                        }
                    } catch (IOException e) {
                        if (Helper.LOG)
                            Log.v("Tcp", e.toString());
                    }
                    break;
                // The multiple-item commands pass the caller's ARTIST, ALBUM, GENRE or PLAYLIST
                // string through unchanged for every player.
                case MSG_ADD_MULTIPLE_ARTISTS_TO_PLAYLIST:
                    try {
                        if (socketConnected) {
                            PrintWriter outWreiter = new PrintWriter(
                                    new BufferedWriter(new OutputStreamWriter(sSocket.getOutputStream()), 1024),
                                    true);
                            if (bundle.containsKey("NEXT"))
                                outWreiter.println("PLAYLIST_ADD_ARTISTS:" + bundle.getString("NEXT") + ":" + bundle.getString("ARTIST") + "#END#");
                            else
                                outWreiter.println("PLAYLIST_ADD_ARTISTS:0:" + bundle.getString("ARTIST") + "#END#");
                        }
                    } catch (IOException e) {
                        if (Helper.LOG)
                            Log.v("Tcp", e.toString());
                    }
                    break;
                case MSG_ADD_MULTIPLE_ALBUMS_FROM_ARTIST_TO_PLAYLIST:
                    try {
                        if (socketConnected) {
                            PrintWriter outWreiter = new PrintWriter(
                                    new BufferedWriter(new OutputStreamWriter(sSocket.getOutputStream()), 1024),
                                    true);
                            if (bundle.containsKey("NEXT"))
                                outWreiter.println("PLAYLIST_ADD_ALBUMS_FROM_ARTIST:" + bundle.getString("NEXT") + ":" + bundle.getString("ALBUM") + "#END#");
                            else
                                outWreiter.println("PLAYLIST_ADD_ALBUMS_FROM_ARTIST:0:" + bundle.getString("ALBUM") + "#END#");
                        }
                    } catch (IOException e) {
                        if (Helper.LOG)
                            Log.v("Tcp", e.toString());
                    }
                    break;
                case MSG_ADD_MULTIPLE_ALBUMS_TO_PLAYLIST:
                    try {
                        if (socketConnected) {
                            PrintWriter outWreiter = new PrintWriter(
                                    new BufferedWriter(new OutputStreamWriter(sSocket.getOutputStream()), 1024),
                                    true);
                            if (bundle.containsKey("NEXT"))
                                outWreiter.println("PLAYLIST_ADD_ALBUMS:" + bundle.getString("NEXT") + ":" + bundle.getString("ALBUM") + "#END#");
                            else
                                outWreiter.println("PLAYLIST_ADD_ALBUMS:0:" + bundle.getString("ALBUM") + "#END#");
                        }
                    } catch (IOException e) {
                        if (Helper.LOG)
                            Log.v("Tcp", e.toString());
                    }
                    break;
                case MSG_ADD_MULTIPLE_GENRES_TO_PLAYLIST:
                    try {
                        if (socketConnected) {
                            PrintWriter outWreiter = new PrintWriter(
                                    new BufferedWriter(new OutputStreamWriter(sSocket.getOutputStream()), 1024),
                                    true);
                            if (bundle.containsKey("NEXT"))
                                outWreiter.println("PLAYLIST_ADD_GENRES:" + bundle.getString("NEXT") + ":" + bundle.getString("GENRE") + "#END#");
                            else
                                outWreiter.println("PLAYLIST_ADD_GENRES:0:" + bundle.getString("GENRE") + "#END#");
                        }
                    } catch (IOException e) {
                        if (Helper.LOG)
                            Log.v("Tcp", e.toString());
                    }
                    break;
                case MSG_ADD_MULTIPLE_PLAYLISTS_TO_PLAYLIST:
                    try {
                        if (socketConnected) {
                            PrintWriter outWreiter = new PrintWriter(
                                    new BufferedWriter(new OutputStreamWriter(sSocket.getOutputStream()), 1024),
                                    true);
                            if (bundle.containsKey("NEXT"))
                                outWreiter.println("PLAYLIST_ADD_PLAYLISTS:" + bundle.getString("NEXT") + ":" + bundle.getString("PLAYLIST") + "#END#");
                            else
                                outWreiter.println("PLAYLIST_ADD_PLAYLISTS:0:" + bundle.getString("PLAYLIST") + "#END#");
                        }
                    } catch (IOException e) {
                        if (Helper.LOG)
                            Log.v("Tcp", e.toString());
                    }
                    break;
                case MSG_SAVE_PLAYLIST:
                    try {
                        if (socketConnected) {
                            PrintWriter outWreiter = new PrintWriter(
                                    new BufferedWriter(new OutputStreamWriter(sSocket.getOutputStream()), 1024),
                                    true);
                            // OVERWRITE is 0 when the caller leaves it out.
                            outWreiter.println("PLAYLIST_SAVE_PLAYLIST:" + bundle.getString("PLAYLIST") + ":" + bundle.getInt("OVERWRITE", 0) + "#END#");
                        }
                    } catch (IOException e) {
                        if (Helper.LOG)
                            Log.v("Tcp", e.toString());
                    }
                    break;
                case MSG_CLEAR_PLAYLIST:
                    try {
                        if (socketConnected) {
                            PrintWriter outWreiter = new PrintWriter(
                                    new BufferedWriter(new OutputStreamWriter(sSocket.getOutputStream()), 1024),
                                    true);
                            outWreiter.println("PLAYLIST_CLEAR_PLAYLIST#END#");
                        }
                    } catch (IOException e) {
                        if (Helper.LOG)
                            Log.v("Tcp", e.toString());
                    }
                    break;
                // The answer comes back as a PLAYLIST line, which ClientThread posts back here as
                // MSG_SET_PLAYLIST.
                case MSG_GET_PLAYLIST:
                    try {
                        if (socketConnected) {
                            PrintWriter outWreiter = new PrintWriter(
                                    new BufferedWriter(new OutputStreamWriter(sSocket.getOutputStream()), 1024),
                                    true);
                            outWreiter.println("GET_PLAYLIST#END#");
                        }
                    } catch (IOException e) {
                        if (Helper.LOG)
                            Log.v("Tcp", e.toString());
                    }
                    break;
                case MSG_GET_PLAYLIST_ITEM:
                    try {
                        if (socketConnected) {
                            PrintWriter outWreiter = new PrintWriter(
                                    new BufferedWriter(new OutputStreamWriter(sSocket.getOutputStream()), 1024),
                                    true);
                            outWreiter.println("GET_PLAYLIST_ITEM " + Integer.toString(bundle.getInt("ITEM_NUMBER")) + " #END#");
                        }
                    } catch (IOException e) {
                        if (Helper.LOG)
                            Log.v("Tcp", e.toString());
                    }
                    break;
                case MSG_GET_PLAYLIST_ITEM_COVER:
                    try {
                    	// Most cover requests come from addPlaylistEntry posting to this handler;
                    	// when the CatchCover preference is off (it defaults to on) the request is
                    	// not sent to the player.
                    	SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                    	boolean prefCatchCover = true;
                    	if (sharedPreferences != null) {
                    		prefCatchCover = sharedPreferences.getBoolean("CatchCover", true);
                    	}
                        if (prefCatchCover && socketConnected) {
                            PrintWriter outWreiter = new PrintWriter(
                                    new BufferedWriter(new OutputStreamWriter(sSocket.getOutputStream()), 1024),
                                    true);
                            outWreiter.println("GET_PLAYLIST_ITEM_COVER " + Integer.toString(bundle.getInt("ITEM_NUMBER")) + " #END#");
                        }
                    } catch (IOException e) {
                        if (Helper.LOG)
                            Log.v("Tcp", e.toString());
                    }
                    break;
                // The answer arrives as a Shuffle: line, which ClientThread stores and forwards to
                // clients.
                case MSG_GET_SHUFFLE_STATE:
                    try {
                        if (socketConnected) {
                            PrintWriter outWreiter = new PrintWriter(
                                    new BufferedWriter(new OutputStreamWriter(sSocket.getOutputStream()), 1024),
                                    true);
                            outWreiter.println("GET_SHUFFLE_STATE#END#");
                        }
                    } catch (IOException e) {
                        if (Helper.LOG)
                            Log.v("Tcp", e.toString());
                    }
                    break;
                case MSG_GET_CONTINOUS_PLAYBACK_STATE:
                    try {
                        if (socketConnected) {
                            PrintWriter outWreiter = new PrintWriter(
                                    new BufferedWriter(new OutputStreamWriter(sSocket.getOutputStream()), 1024),
                                    true);
                            outWreiter.println("GET_CONTINOUS_PLAYBACK_STATE#END#");
                        }
                    } catch (IOException e) {
                        if (Helper.LOG)
                            Log.v("Tcp", e.toString());
                    }
                    break;
                // The database GET cases only send a request; the answers arrive later on the
                // reader thread as Database... lines and reach clients from there.
                case MSG_DATABASE_GET_ARTISTS:
                    try {
                        if (socketConnected) {
                            PrintWriter outWreiter = new PrintWriter(
                                    new BufferedWriter(new OutputStreamWriter(sSocket.getOutputStream()), 1024),
                                    true);
                            outWreiter.println("DATABASE_GET_ARTISTS#END#");
                        }
                    } catch (IOException e) {
                        if (Helper.LOG)
                            Log.v("Tcp", e.toString());
                    }
                    break;
                case MSG_DATABASE_GET_ARTISTS_COUNT:
                    try {
                        if (socketConnected) {
                            PrintWriter outWreiter = new PrintWriter(
                                    new BufferedWriter(new OutputStreamWriter(sSocket.getOutputStream()), 1024),
                                    true);
                            outWreiter.println("DATABASE_GET_ARTIST_COUNT#END#");
                        }
                    } catch (IOException e) {
                        if (Helper.LOG)
                            Log.v("Tcp", e.toString());
                    }
                    break;
                case MSG_DATABASE_GET_ALBUMS:
                    try {
                        if (socketConnected) {
                            PrintWriter outWreiter = new PrintWriter(
                                    new BufferedWriter(new OutputStreamWriter(sSocket.getOutputStream()), 1024),
                                    true);
                            outWreiter.println("DATABASE_GET_ALBUMS#END#");
                        }
                    } catch (IOException e) {
                        if (Helper.LOG)
                            Log.v("Tcp", e.toString());
                    }
                    break;
                case MSG_DATABASE_GET_ALBUMS_COUNT:
                    try {
                        if (socketConnected) {
                            PrintWriter outWreiter = new PrintWriter(
                                    new BufferedWriter(new OutputStreamWriter(sSocket.getOutputStream()), 1024),
                                    true);
                            outWreiter.println("DATABASE_GET_ALBUM_COUNT#END#");
                        }
                    } catch (IOException e) {
                        if (Helper.LOG)
                            Log.v("Tcp", e.toString());
                    }
                    break;
                case MSG_DATABASE_GET_PLAYLISTS:
                    try {
                        if (socketConnected) {
                            PrintWriter outWreiter = new PrintWriter(
                                    new BufferedWriter(new OutputStreamWriter(sSocket.getOutputStream()), 1024),
                                    true);
                            outWreiter.println("DATABASE_GET_PLAYLISTS#END#");
                        }
                    } catch (IOException e) {
                        if (Helper.LOG)
                            Log.v("Tcp", e.toString());
                    }
                    break;
                case MSG_DATABASE_GET_PLAYLISTS_COUNT:
                    try {
                        if (socketConnected) {
                            PrintWriter outWreiter = new PrintWriter(
                                    new BufferedWriter(new OutputStreamWriter(sSocket.getOutputStream()), 1024),
                                    true);
                            outWreiter.println("DATABASE_GET_PLAYLIST_COUNT#END#");
                        }
                    } catch (IOException e) {
                        if (Helper.LOG)
                            Log.v("Tcp", e.toString());
                    }
                    break;
                case MSG_DATABASE_GET_ALBUMS_FROM_ARTIST:
                    try {
                        if (socketConnected) {
                            PrintWriter outWreiter = new PrintWriter(
                                    new BufferedWriter(new OutputStreamWriter(sSocket.getOutputStream()), 1024),
                                    true);
                            // Player 2 selects albums by numeric ID and player 1 by artist name;
                            // for an unknown player, 0, nothing is sent.
                            if (m_Player == 2)
                                outWreiter.println("DATABASE_GET_ALBUMS_FROM_ARTIST:" + bundle.getInt("ID") + "#END#");
                            else if (m_Player == 1)
                                outWreiter.println("DATABASE_GET_ALBUMS_FROM_ARTIST:" + bundle.getString("ARTIST") + "#END#");
                        }
                    } catch (IOException e) {
                        if (Helper.LOG)
                            Log.v("Tcp", e.toString());
                    }
                    break;
                case MSG_DATABASE_GET_SONGS_FROM_ARTIST:
                    try {
                        if (socketConnected) {
                            PrintWriter outWreiter = new PrintWriter(
                                    new BufferedWriter(new OutputStreamWriter(sSocket.getOutputStream()), 1024),
                                    true);
                            outWreiter.println("DATABASE_GET_SONGS_FROM_ARTIST:" + bundle.getString("ARTIST") + "#END#");
                        }
                    } catch (IOException e) {
                        if (Helper.LOG)
                            Log.v("Tcp", e.toString());
                    }
                    break;
                case MSG_DATABASE_GET_SONGS_FROM_ALBUM_AND_ARTIST:
                    try {
                        if (socketConnected) {
                            PrintWriter outWreiter = new PrintWriter(
                                    new BufferedWriter(new OutputStreamWriter(sSocket.getOutputStream()), 1024),
                                    true);
                            // Player 2 sends the album ID with the artist name, player 1 the album
                            // and artist names; an unknown player sends nothing.
                            if (m_Player == 2)
                                outWreiter.println("DATABASE_GET_SONGS_FROM_ALBUM_AND_ARTIST:" + bundle.getInt("IDAlbum") + ":" + bundle.getString("ARTIST") + "#END#");
                            else if (m_Player == 1)
                                outWreiter.println("DATABASE_GET_SONGS_FROM_ALBUM_AND_ARTIST:" + bundle.getString("ALBUM") + ":" + bundle.getString("ARTIST") + "#END#");
                        }
                    } catch (IOException e) {
                        if (Helper.LOG)
                            Log.v("Tcp", e.toString());
                    }
                    break;
                case MSG_DATABASE_GET_SONGS_FROM_ALBUM:
                    try {
                        if (socketConnected) {
                            PrintWriter outWreiter = new PrintWriter(
                                    new BufferedWriter(new OutputStreamWriter(sSocket.getOutputStream()), 1024),
                                    true);
                            outWreiter.println("DATABASE_GET_SONGS_FROM_ALBUM:" + bundle.getString("ALBUM") + "#END#");
                        }
                    } catch (IOException e) {
                        if (Helper.LOG)
                            Log.v("Tcp", e.toString());
                    }
                    break;
                case MSG_DATABASE_GET_SONGS_FROM_GENRE:
                    try {
                        if (socketConnected) {
                            PrintWriter outWreiter = new PrintWriter(
                                    new BufferedWriter(new OutputStreamWriter(sSocket.getOutputStream()), 1024),
                                    true);
                            outWreiter.println("DATABASE_GET_SONGS_FROM_GENRE:" + bundle.getString("GENRE") + "#END#");
                        }
                    } catch (IOException e) {
                        if (Helper.LOG)
                            Log.v("Tcp", e.toString());
                    }
                    break;
                case MSG_DATABASE_GET_SONGS_FROM_PLAYLIST:
                    try {
                        if (socketConnected) {
                            PrintWriter outWreiter = new PrintWriter(
                                    new BufferedWriter(new OutputStreamWriter(sSocket.getOutputStream()), 1024),
                                    true);
                            // Player 1 selects by name; every other value, including the unknown
                            // player 0, sends the numeric ID.
                            if (m_Player == 1)
                                outWreiter.println("DATABASE_GET_SONGS_FROM_PLAYLIST:" + bundle.getString("PLAYLIST") + "#END#");
                            else
                                outWreiter.println("DATABASE_GET_SONGS_FROM_PLAYLIST:" + bundle.getInt("ID") + "#END#");
                        }
                    } catch (IOException e) {
                        if (Helper.LOG)
                            Log.v("Tcp", e.toString());
                    }
                    break;
                case MSG_DATABASE_GET_GENRES:
                    try {
                        if (socketConnected) {
                            PrintWriter outWreiter = new PrintWriter(
                                    new BufferedWriter(new OutputStreamWriter(sSocket.getOutputStream()), 1024),
                                    true);
                            outWreiter.println("DATABASE_GET_GENRES#END#");
                        }
                    } catch (IOException e) {
                        if (Helper.LOG)
                            Log.v("Tcp", e.toString());
                    }
                    break;
                case MSG_DATABASE_GET_GENRES_COUNT:
                    try {
                        if (socketConnected) {
                            PrintWriter outWreiter = new PrintWriter(
                                    new BufferedWriter(new OutputStreamWriter(sSocket.getOutputStream()), 1024),
                                    true);
                            outWreiter.println("DATABASE_GET_GENRES_COUNT#END#");
                        }
                    } catch (IOException e) {
                        if (Helper.LOG)
                            Log.v("Tcp", e.toString());
                    }
                    break;
                case MSG_DATABASE_GET_SONGS_FROM_QUERY:
                    try {
                        if (socketConnected) {
                            PrintWriter outWreiter = new PrintWriter(
                                    new BufferedWriter(new OutputStreamWriter(sSocket.getOutputStream()), 1024),
                                    true);
                            // All five fields always go out, in the order title, artist, album,
                            // genre, rating, so their positions stay fixed; a missing key appears
                            // as the text null.
                            outWreiter.println("DATABASE_GET_SONGS_FROM_QUERY:" + bundle.getString("TITLE") + ":" + bundle.getString("ARTIST") + ":" + bundle.getString("ALBUM") + ":" + bundle.getString("GENRE") + ":" + bundle.getString("RATING") + "#END#");
                        }
                    } catch (IOException e) {
                        if (Helper.LOG)
                            Log.v("Tcp", e.toString());
                    }
                    break;
                case MSG_DATABASE_GET_QUERY:
                    try {
                        if (socketConnected) {
                            PrintWriter outWreiter = new PrintWriter(
                                    new BufferedWriter(new OutputStreamWriter(sSocket.getOutputStream()), 1024),
                                    true);
                            // QUERY goes into the command unchanged, followed by a space before
                            // #END#.
                            outWreiter.println("DATABASE_QUERY:" + bundle.getString("QUERY") + " #END#");
                        }
                    } catch (IOException e) {
                        if (Helper.LOG)
                            Log.v("Tcp", e.toString());
                    }
                    break;
                // Same INITIAL_SYNCHRONIZE command that openSocket sends right after connecting.
                case MSG_SYNCHRONIZE:
                    try {
                        if (socketConnected) {
                            PrintWriter outWreiter = new PrintWriter(
                                    new BufferedWriter(new OutputStreamWriter(sSocket.getOutputStream()), 1024),
                                    true);
                            outWreiter.println("INITIAL_SYNCHRONIZE#END#");
                        }
                    } catch (IOException e) {
                        if (Helper.LOG)
                            Log.v("Tcp", e.toString());
                    }
                    break;
                // The equalizer requests go through sendMessageToConnectedClients, which writes to
                // the socket like the cases above and also logs each command in debug builds.
                case MSG_EQUALIZER_GET_ACTIVE:
                    sendMessageToConnectedClients("EQUALIZER_GET_ACTIVE#END#");
                    break;
                case MSG_EQUALIZER_SET_ACTIVE:
                    sendMessageToConnectedClients("EQUALIZER_SET_ACTIVE:" + bundle.getInt("ACTIVE") + "#END#");
                    break;
                case MSG_EQUALIZER_GET_VALUES:
                    sendMessageToConnectedClients("EQUALIZER_GET_VALUES#END#");
                    break;
                case MSG_EQUALIZER_SET_VALUES:
                    sendMessageToConnectedClients("EQUALIZER_SET_VALUES:" + bundle.getString("VALUES") + "#END#");
                    break;
                case MSG_EQUALIZER_SET_VALUE:
                    sendMessageToConnectedClients("EQUALIZER_SET_VALUE:" + bundle.getInt("POSITION") + ":" + bundle.getInt("VALUE") + "#END#");
                    break;
                case MSG_EQUALIZER_LOAD_PRESET:
                    sendMessageToConnectedClients("EQUALIZER_LOAD_PRESET:" + bundle.getString("PRESET") + "#END#");
                    break;
                case MSG_EQUALIZER_SAVE_PRESET:
                    sendMessageToConnectedClients("EQUALIZER_SAVE_PRESET:" + bundle.getString("PRESET") + "#END#");
                    break;
                case MSG_EQUALIZER_GET_PRESETS:
                    sendMessageToConnectedClients("EQUALIZER_GET_PRESETS#END#");
                    break;
                case MSG_EQUALIZER_OPEN_WINDOW:
                    sendMessageToConnectedClients("EQUALIZER_WINDOW_OPEN:" + bundle.getString("OPEN") + "#END#");
                    break;
                // Asks the player for a library sync; a LibrarySync: line with a positive count
                // then saves the lists and notifies clients.
                case MSG_SYNCHRONIZE_LIBRARY:
                    try {
                     	if (socketConnected) {
                          	PrintWriter outWreiter = new PrintWriter(
                                  	new BufferedWriter(new OutputStreamWriter(sSocket.getOutputStream()), 1024),
                                  	true);
                          	outWreiter.println("SYNCHRONIZE_LIBRARY#END#");
                      	}
                    } catch (IOException e) {
                      	if (Helper.LOG)
                          	Log.v("Tcp", e.toString());
                    }
                    break;
                case MSG_SYNCHRONIZE_LIBRARY_PLAYLISTS:
                    try {
                    	if (socketConnected) {
                        	PrintWriter outWreiter = new PrintWriter(
                                	new BufferedWriter(new OutputStreamWriter(sSocket.getOutputStream()), 1024),
                                	true);
                        	outWreiter.println("SYNCHRONIZE_LIBRARY_PLAYLISTS#END#");
                        }
                    } catch (IOException e) {
                      	if (Helper.LOG)
                          	Log.v("Tcp", e.toString());
                    }
                    break;
                case MSG_SET_PLAYLIST_FOCUS:
                    try {
                     	if (socketConnected) {
                          	PrintWriter outWreiter = new PrintWriter(
                                  	new BufferedWriter(new OutputStreamWriter(sSocket.getOutputStream()), 1024),
                                  	true);
                          	// With a PLAY key the focus-and-play command is sent after a
                          	// two-second sleep on this handler's thread; without it only the focus
                          	// command goes out.
                          	if (bundle.containsKey("PLAY")) {
								try {
									Thread.sleep(2000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
                          		Log.i("MSG_SET_PLAYLIST_FOCUS","Focus and Play");
                          		outWreiter.println("PLAYLIST_FOCUS#END#PLAY#END#"); //Focus playlist and play
                          	} else {
                          		outWreiter.println("PLAYLIST_FOCUS#END#");
                          	}
                      	}
                    } catch (IOException e) {
                      	if (Helper.LOG)
                          	Log.v("Tcp", e.toString());
                    }
					break;
                // Unknown numbers go to Handler's default handleMessage, which does nothing with
                // them.
                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Cached cover for one playlist index. A length of 0 with null bytes records that the player
     * had no usable cover, so addPlaylistEntry does not ask again while the entry is cached.
     */
    public class CoverMap {
      	public int m_TrackNumber;
      	public int m_CoverLength;
      	public byte[] m_ImageBytes;

      	public CoverMap(int a_TrackNumber, int a_CoverLength, byte[] a_ImageBytes){
      	    m_TrackNumber = a_TrackNumber;
      	    m_CoverLength = a_CoverLength;
      	    m_ImageBytes = a_ImageBytes;
      	}
    }
	
	/**
	 * Covers by 0-based playlist index: filled by the reader thread from PLAYLIST_ITEM_COVER
	 * replies, read by addPlaylistEntry and cleared by MSG_SET_PLAYLIST. A later cover for the
	 * same index replaces the earlier one.
	 */
	static Map<Integer, CoverMap> m_CoverMap = new HashMap<Integer, CoverMap>(); 

    // Target we publish for clients to send messages to IncomingHandler.
    final Messenger mMessenger = new Messenger(new IncomingHandler());

    @Override
    public IBinder onBind(Intent intent) {
        // Clients talk to IncomingHandler through this binder; they receive updates only after
        // sending MSG_REGISTER_CLIENT with a replyTo.
        return mMessenger.getBinder();
    }

    /**
     * Creates every adapter before anything can arrive, so MSG_SET_PLAYLIST and the library lists
     * always find them non-null, then restores the saved library and draws the widget once.
     */
    @Override
    public void onCreate() {
        // Set first so resetLibrarySync can write the file as soon as the service exists.
        thisService = this;
        m_PlaylistEntryAdapter = new PlaylistEntryAdapter(this, R.layout.playlist_item);
        
      	//Artists
        m_ArtistsArrayAdapter = new LibraryEntryAdapter(this, R.layout.library_item);
      	//Albums From Artist
        m_AlbumsFromArtistArrayAdapter = new LibraryEntryAdapter(this, R.layout.library_item);
      	//Songs From Album And Artist
        m_SongsFromAlbumAndArtistArrayAdapter = new PlaylistEntryAdapter(this, R.layout.playlist_item); 
      	//Albums
        m_AlbumsArrayAdapter = new LibraryEntryAdapter(this, R.layout.library_item);
      	//Songs From Album
        m_SongsFromAlbumArrayAdapter = new PlaylistEntryAdapter(this, R.layout.playlist_item);
      	//Genres
        m_GenresArrayAdapter = new LibraryEntryAdapter(this, R.layout.library_item);
      	//Songs From Genre
        m_SongsFromGenreArrayAdapter = new PlaylistEntryAdapter(this, R.layout.playlist_item);
      	//Playlists
        m_PlaylistsArrayAdapter = new LibraryEntryAdapter(this, R.layout.library_item);
      	//Songs From Playlist
        m_SongsFromPlaylistArrayAdapter = new PlaylistEntryAdapter(this, R.layout.playlist_item);
      	//Search
        m_SongsFromSearchArrayAdapter = new PlaylistEntryAdapter(this, R.layout.playlist_item);

        // openSocket needs these preferences and returns -1 while they are null.
        preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // Loads the library saved by the last sync, so the lists exist before any connection is
        // made.
        readFileFromInternalStorage();

        // Read by updateWidget, which draws only on API 16 (Jelly Bean) and later.
        m_CurrentAndroidApiVersion = Build.VERSION.SDK_INT;

        //Initialize Widget
        updateWidget();
    }

    @Override
    public void onDestroy() {
        Toast.makeText(this, "SocketService Stopped", Toast.LENGTH_LONG).show();
        // Closes through closeSocket, which still sends QUIT to the player, but without the
        // disconnect broadcast.
        if (socketConnected) {
            if (sSocket.isConnected()) {
                closeSocket(false);
            }
        }
    }

    /**
     * Does nothing; all work goes through binding and the handler.
     */
    @Override
    public void onStart(Intent intent, int startid) {
    }

    /**
     * Writes one line to the player socket despite its name, and does nothing while disconnected.
     * Failures are only logged, so the caller never learns a command was lost.
     */
    public void sendMessageToConnectedClients(String a_Message) {
        try {
            if (socketConnected) {
                PrintWriter outWreiter = new PrintWriter(
                        new BufferedWriter(new OutputStreamWriter(sSocket.getOutputStream()), 1024), true);
                outWreiter.println(a_Message);
                if (Helper.DEBUG) {
                    Log.i("DEBUG SEND MESSAGE", a_Message);
                }
            }
        } catch (UnknownHostException e) {
            if (Helper.LOG)
                Log.v("Tcp", e.toString());
        } catch (IOException e) {
            if (Helper.LOG)
                Log.v("Tcp", e.toString());
        } catch (Exception e) {
            if (Helper.LOG)
                e.printStackTrace();
        }
    }

    //Returns current cover
    public Bitmap getCover() {
        // Returns the static cover, shared by all instances; null until the first CoverLength
        // line.
        return cover;
    }

    /**
     * Same command as MSG_CLEAR_PLAYLIST, used by the add-and-play path to empty the remote
     * playlist before the new song is added.
     */
    public void clearPlaylist() {
        try {
            if (socketConnected) {
                PrintWriter outWreiter = new PrintWriter(
                        new BufferedWriter(new OutputStreamWriter(sSocket.getOutputStream()), 1024), true);
                outWreiter.println("PLAYLIST_CLEAR_PLAYLIST#END#");
            }
        } catch (IOException e) {
            if (Helper.LOG)
                Log.v("Tcp", e.toString());
        }
    }

    /**
     * Reads one line byte by byte from the raw stream and decodes it as UTF-8; the '\n' is
     * dropped, any other byte, including '\r', is kept. Reading single bytes takes nothing past
     * the newline, which the cover handlers rely on because image bytes follow the line on the
     * same stream. End of stream throws IOException; if socketConnected turns false mid-line, the
     * bytes read so far are returned.
     */
    public String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        while (socketConnected) {
            int b = in.read();

            if (b < 0) {
                throw new IOException("Data truncated");
            } else if (b == '\n') {
                break;
            }
            buffer.write(b);
        }

        return (new String(buffer.toByteArray(), "UTF-8"));
    }

    /**
     * Sends the same Message to every registered client, the most recently registered first.
     */
    private void sendMessageToClients(Message msg) {
        for (int i = mClients.size() - 1; i >= 0; i--) {
            try {
                mClients.get(i).send(msg);
            } catch (RemoteException e) {
                // The client is dead. Remove it from the list;
                // we are going through the list from back to front
                // so this is safe to do inside the loop.
                mClients.remove(i);
            }
        }
    }

    /**
     * Publishes one progress value of 0 from its background thread and returns; both UI callbacks
     * are empty.
     */
    class ConnectServerTask extends AsyncTask<Void, Integer, Void> {
        @Override
        protected Void doInBackground(Void... arg0) {
            int iProgress = 0;
            publishProgress(iProgress);
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... iProgress) {
        }

        @Override
        protected void onPostExecute(Void result) {
        }

    }

    /**
     * Reader loop: one line per pass, dispatched on its prefix. Where one prefix begins another
     * the longer one is tested first, e.g. PLAYLIST_ITEM_COVER before PLAYLIST_ITEM. Results go
     * into the static fields, often into preferences, and out to clients; playlist data is posted
     * to mMessenger so the adapter changes on the handler's thread. The loop ends when
     * socketConnected turns false after QUIT or a failure.
     */
    public class ClientThread implements Runnable {
        @Override
        public void run() {
            while (socketConnected) {
                String str;
                try {
                    str = readLine(inputStream);
                    // Empty lines are ignored.
                    if (str.length() > 0) {

                        if (Helper.DEBUG)
                            Log.i("DEBUG RECV MESSAGE", str);

                        if (str.startsWith("MusicPlayer:")) {
                            // Format MusicPlayer:<name>#<version>. The text after the last ':' is
                            // split at the last '#', so MusicPlayer:Name#4.1 gives name Name and
                            // version 4.1; without '#' the whole text is the name and the version
                            // is empty. Both are saved to preferences.
                            int pos = str.lastIndexOf(":", str.length());
                            if (pos >= 0) {
                                String sPlayerVersion = str.substring(pos + 1);

                                String sPlayer = sPlayerVersion;
                                String sVersion = "";
                                pos = sPlayerVersion.lastIndexOf("#", sPlayerVersion.length());
                                if (pos >= 0) {
                                    sPlayer = sPlayerVersion.substring(0, pos);
                                    sVersion = sPlayerVersion.substring(pos + 1, sPlayerVersion.length());
                                }


                                SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                                if (sharedPreferences != null) {
                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    editor.putString("MusicPlayer", sPlayer);
                                    editor.putString("MusicPlayerVersion", sVersion);
                                    editor.commit();
                                }

                                // compareTo(...) == 0 is an exact, case-sensitive match; any other
                                // name gives player 0 with the no-cover default.
                                if (sPlayer.compareTo("Winamp") == 0) {
                                    m_Player = 1;
                                    m_DefaultCover = R.drawable.winamp;
                                } else if (sPlayer.compareTo("MediaMonkey") == 0) {
                                    m_Player = 2;
                                    m_DefaultCover = R.drawable.media_monkey;
                                    try {
                                        // Only the first character is parsed, so versions 4.1 and
                                        // 45 both give 4.
                                        m_MediaMonkey_MasterVersion = Integer.parseInt(sVersion.substring(0, 1));
                                    } catch (NumberFormatException nfe) {
                                        System.out.println("Could not parse m_MediaMonkey_MasterVersion " + nfe);
                                    }
                                } else {
                                    m_Player = 0;
                                    m_DefaultCover = R.drawable.no_cover;
                                }

                                Log.i(Integer.toString(m_Player), "m_Player");
                            }
                        } else if (str.startsWith("LibrarySync:")) {
                            // LibrarySync:<count>: a positive count saves the current library
                            // lists to the file and tells clients with SYNC_STATE true; 0 or less
                            // does nothing.
                            int pos = str.lastIndexOf(":", str.length());
                            if (pos >= 0) {
                                int iCount = Integer.valueOf(str.substring(pos + 1));
                                if (iCount > 0) {
                                    //Save Library
                                    writeLibraryToInternalStorage();
                                    //Let Activity react
                                    Message msg = Message.obtain(null, MSG_LIBRARY_SYNC_STATE);
                                    Bundle b = new Bundle();
                                    b.putBoolean("SYNC_STATE", true);
                                    msg.setData(b);
                                    sendMessageToClients(msg);
                                }
                            }
                        } else if (str.startsWith("LibrarySyncPlaylists:")) {
                            Log.i("LibrarySyncPlaylists", str);
                            int pos = str.lastIndexOf(":", str.length());
                            if (pos >= 0) {
                            }
                        } else if (str.startsWith("State:")) {
                            // State:<n>: any value above 0 counts as playing. The widget is
                            // redrawn here so its play/pause icon follows the player.
                            int pos = str.lastIndexOf(":", str.length());
                            if (pos >= 0) {
                                int iState = Integer.valueOf(str.substring(pos + 1));
                                if (iState > 0) {
                                    m_PlaybackState = true;
                                } else {
                                    m_PlaybackState = false;
                                }
                                Message msg = Message.obtain(null, MSG_PLAYBACK_STATE);
                                Bundle b = new Bundle();
                                b.putBoolean("PLAYBACK_STATE", m_PlaybackState);
                                msg.setData(b);
                                sendMessageToClients(msg);
                                updateWidget();
                            }
                        } else if (str.startsWith("Shuffle:")) {
                            int pos = str.lastIndexOf(":", str.length());
                            if (pos >= 0) {
                                // Shuffle and ContinousPlayback treat 1 or more as on and anything
                                // lower as off.
                                int iState = Integer.valueOf(str.substring(pos + 1));
                                if (iState >= 1) {
                                    m_ShuffleState = true;
                                } else {
                                    m_ShuffleState = false;
                                }
                                Message msg = Message.obtain(null, MSG_SHUFFLE_STATE);
                                Bundle b = new Bundle();
                                b.putBoolean("SHUFFLE_STATE", m_ShuffleState);
                                msg.setData(b);
                                sendMessageToClients(msg);
                            }
                        } else if (str.startsWith("ContinousPlayback:")) {
                            int pos = str.lastIndexOf(":", str.length());
                            if (pos >= 0) {
                                int iState = Integer.valueOf(str.substring(pos + 1));
                                if (iState >= 1) {
                                    m_ContinousPlaybackState = true;
                                } else {
                                    m_ContinousPlaybackState = false;
                                }
                                Message msg = Message.obtain(null, MSG_CONTINOUS_PLAYBACK_STATE);
                                Bundle b = new Bundle();
                                b.putBoolean("CONTINOUS_PLAYBACK_STATE", m_ContinousPlaybackState);
                                msg.setData(b);
                                sendMessageToClients(msg);
                            }
                        } else if (str.startsWith("Volume:")) {
                            int pos = str.lastIndexOf(":", str.length());
                            if (pos >= 0) {
                                // The volume is saved to preferences as VOLUME as well as sent to
                                // clients.
                                m_CurrentVolume = Integer.valueOf(str.substring(pos + 1));                                

                                SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                                if (sharedPreferences != null) {
                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    editor.putInt("VOLUME", m_CurrentVolume);
                                    editor.commit();
                                }

                                Message msg = Message.obtain(null, MSG_VOLUME);
                                Bundle b = new Bundle();
                                b.putInt("VOLUME", m_CurrentVolume);
                                msg.setData(b);
                                sendMessageToClients(msg);
                            }
                        } else if (str.startsWith("NewTrack:")) {
                            int pos = str.lastIndexOf(":", str.length());
                            if (pos >= 0) {
                                // The position text and seek value are reset to zero before
                                // clients hear of the new track, so the old track's position is
                                // not shown with it.
                                m_ActiveTrackNumber = Integer.valueOf(str.substring(pos + 1));
                                ms_SeekBarSongProgressCurrent = "0:0/";
                                m_SeekBarSongProgressCurrent = 0;
                                Message msg = Message.obtain(null, MSG_NEW_TRACK);
                                Bundle b = new Bundle();
                                b.putInt("NEW_TRACK", m_ActiveTrackNumber);
                                msg.setData(b);
                                sendMessageToClients(msg);
                            }
                        } else if (str.startsWith("Track:")) {
                            int pos = str.lastIndexOf(":", str.length());
                            if (pos >= 0) {
                                m_ActiveTrackNumber = Integer.valueOf(str.substring(pos + 1));
                                // Example: Track:4 with m_PlaylistCount 12 stores "5/12" under
                                // CURRENT_TRACK_NUMBER; the count comes from the last
                                // PlaylistLength line or playlist reply and is 0 if none has
                                // arrived.
                                m_ActiveTrackNumberFromTotal = String.valueOf(m_ActiveTrackNumber + 1) + "/" + String.valueOf(m_PlaylistCount);

                                SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                                if (sharedPreferences != null) {
                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    editor.putString("CURRENT_TRACK_NUMBER", m_ActiveTrackNumberFromTotal);
                                    editor.commit();
                                }

                                Message msg = Message.obtain(null, MSG_CURRENT_TRACK);
                                Bundle b = new Bundle();
                                b.putInt("CURRENT_TRACK", m_ActiveTrackNumber);
                                msg.setData(b);
                                sendMessageToClients(msg);
                            }
                        } else if (str.startsWith("Title:")) {
                            int pos = str.lastIndexOf(":", str.length());
                            if (pos >= 0) {
                                // Title, Artist, Album and Year each store the text after the last
                                // ':' in memory and in preferences and forward it; the widget
                                // shows the new title and artist only at its next redraw, on a
                                // State: line or a new cover.
                                m_CurrentTitle = str.substring(pos + 1);
                                if (Helper.DEBUG)
                                    Log.i("m_CurrentTitle", m_CurrentTitle);
                                
                                SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                                if (sharedPreferences != null) {
                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    editor.putString("TITLE", m_CurrentTitle);
                                    editor.commit();
                                }
                                
                                Message msg = Message.obtain(null, MSG_TITLE);
                                Bundle b = new Bundle();
                                b.putString("TITLE", m_CurrentTitle);
                                msg.setData(b);
                                sendMessageToClients(msg);
                            }
                        } else if (str.startsWith("Artist:")) {
                            int pos = str.lastIndexOf(":", str.length());
                            if (pos >= 0) {
                                m_CurrentArtist = str.substring(pos + 1);
                                
                                SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                                if (sharedPreferences != null) {
                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    editor.putString("ARTIST", m_CurrentArtist);
                                    editor.commit();
                                }
                                
                                Message msg = Message.obtain(null, MSG_ARTIST);
                                Bundle b = new Bundle();
                                b.putString("ARTIST", m_CurrentArtist);
                                msg.setData(b);
                                sendMessageToClients(msg);
                            }
                        } else if (str.startsWith("Album:")) {
                            int pos = str.lastIndexOf(":", str.length());
                            if (pos >= 0) {
                                m_CurrentAlbum = str.substring(pos + 1);
                                
                                SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                                if (sharedPreferences != null) {
                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    editor.putString("ALBUM", m_CurrentAlbum);
                                    editor.commit();
                                }
                                
                                Message msg = Message.obtain(null, MSG_ALBUM);
                                Bundle b = new Bundle();
                                b.putString("ALBUM", m_CurrentAlbum);
                                msg.setData(b);
                                sendMessageToClients(msg);
                            }
                        } else if (str.startsWith("Year:")) {
                            int pos = str.lastIndexOf(":", str.length());
                            if (pos >= 0) {
                                m_CurrentYear = str.substring(pos + 1);
                                
                                SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                                if (sharedPreferences != null) {
                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    editor.putString("YEAR", m_CurrentYear);
                                    editor.commit();
                                }
                                
                                Message msg = Message.obtain(null, MSG_YEAR);
                                Bundle b = new Bundle();
                                b.putString("YEAR", m_CurrentYear);
                                msg.setData(b);
                                sendMessageToClients(msg);
                            }
                        } else if (str.startsWith("Rating:")) {
                            int pos = str.lastIndexOf(":", str.length());
                            if (pos >= 0) {
                                m_CurrentRating = str.substring(pos + 1);
                                // The rating must be an integer; it is kept both as the received
                                // text and as an int, and the int is what preferences and clients
                                // receive.
                                m_ClipRating = Integer.parseInt(m_CurrentRating);
                                
                                SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                                if (sharedPreferences != null) {
                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    editor.putInt("RATING", m_ClipRating);
                                    editor.commit();
                                }

                                Message msg = Message.obtain(null, MSG_RATING);
                                Bundle b = new Bundle();
                                b.putInt("RATING", m_ClipRating);
                                msg.setData(b);
                                sendMessageToClients(msg);
                            }
                        } else if (str.startsWith("TrackLength:")) {
                            int pos = str.lastIndexOf(":", str.length());
                            if (pos >= 0) {
                                // TrackLength is in seconds; text that does not parse gives a
                                // length and seek-bar maximum of 0, while the original text is
                                // still saved and sent.
                                m_CurrentLength = str.substring(pos + 1);

                                SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                                if (sharedPreferences != null) {
                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    editor.putString("LENGTH", m_CurrentLength);
                                    editor.commit();
                                }

                                float clipLength = 0.0f;
                                try
                                {
                                	clipLength = Float.parseFloat(m_CurrentLength);
                                } catch (NumberFormatException e) {
                            		if (Helper.LOG)
                            			e.printStackTrace();
                                }                                
                                m_ClipLength = clipLength;
                                clipLength = clipLength / 60;
                                // Example: "245" gives 245 / 60 = 4.083 minutes and a maximum of
                                // 408 hundredths of a minute.
                                m_SeekBarSongProgressMax = (int) (clipLength * 100);
                                Message msg = Message.obtain(null, MSG_LENGTH);
                                Bundle b = new Bundle();
                                b.putString("LENGTH", m_CurrentLength);
                                msg.setData(b);
                                sendMessageToClients(msg);
                            }
                        } else if (str.startsWith("TrackPosition:")) {
                            int pos = str.lastIndexOf(":", str.length());
                            if (pos >= 0) {
                                String sClipPosition = str.substring(pos + 1);
                                float clipPos = 0.0f;
                                try
                                {
                                	// TrackPosition is in milliseconds: "125500" becomes 125.5 s,
                                	// i.e. 2 minutes and (2.0917 - 2) * 60 = 5.5 seconds,
                                	// truncated to 5 and padded, giving "2:05/" and a seek value
                                	// of 209.
                                	clipPos = Float.parseFloat(sClipPosition)/1000;
                                } catch (Exception e) {
                            		if (Helper.LOG)
                            			e.printStackTrace();
                                }
                                String minPos = String.valueOf((int) (clipPos / 60));
                                String secPos = String.valueOf((int) (((clipPos / 60) - (int) (clipPos / 60)) * 60));
                                if (secPos.length() < 2)
                                    secPos = "0" + secPos;
                                ms_SeekBarSongProgressCurrent = minPos + ":" + secPos + "/";
                                m_SeekBarSongProgressCurrent = (int) ((clipPos / 60) * 100);
                                
                                SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                                if (sharedPreferences != null) {
                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    editor.putString("POSITION", sClipPosition);
                                    editor.commit();
                                }
                                
                                Message msg = Message.obtain(null, MSG_POSITION);
                                Bundle b = new Bundle();
                                b.putString("POSITION", sClipPosition);
                                msg.setData(b);
                                sendMessageToClients(msg);
                            }
                        } else if (str.startsWith("CoverLength:")) {
                            int pos = str.lastIndexOf(":", str.length());
                            if (pos >= 0) {
                                // CoverLength:<n>#... gives the number of image bytes that follow
                                // this line on the stream; only the text before the first '#' is
                                // parsed.
                                String sLength = str.substring(pos + 1);
                                pos = sLength.indexOf("#");
                                int coverLength = Integer.parseInt(sLength.substring(0, pos));
                                if (coverLength > 0 && coverLength <= 2 * 1024 * 1024) { //covers larger than 2 MB are skipped
                                    byte[] imageBytes = new byte[coverLength];
                                    try {
                                        int iStart = 0;
                                        final int max = coverLength;
                                        int iReceived = 0;
                                        // read may return fewer bytes than asked for, so the loop
                                        // repeats until all n bytes are in; end of stream throws
                                        // and lands in the IOException catch below.
                                        while (iStart < max) {
                                            iReceived = inputStream.read(imageBytes, iStart, max - iStart);
                                            if (iReceived < 0)
                                                throw new IOException("Data truncated");
                                            iStart += iReceived;

                                        }
                                        // decodeByteArray returns null for data it cannot decode,
                                        // and createScaledBitmap then throws NullPointerException,
                                        // which the catch below turns into the default cover.
                                        cover = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                                        cover = Bitmap.createScaledBitmap(cover, 250, 250, false);
                                    } catch (NullPointerException e) {
                                		if (Helper.LOG)
                                			e.printStackTrace();
                                        cover = BitmapFactory.decodeResource(getResources(), m_DefaultCover);
                                        cover = Bitmap.createScaledBitmap(cover, 250, 250, false);
                                        return;
                                    } catch (IOException e) {
                                		if (Helper.LOG)
                                			e.printStackTrace();
                                        cover = BitmapFactory.decodeResource(getResources(), m_DefaultCover);
                                        cover = Bitmap.createScaledBitmap(cover, 250, 250, false);
                                        return;
                                    } catch (OutOfMemoryError e) {
                                		if (Helper.LOG)
                                			e.printStackTrace();
                                        cover = BitmapFactory.decodeResource(getResources(), m_DefaultCover);
                                        cover = Bitmap.createScaledBitmap(cover, 250, 250, false);
                                        return;
                                    }
                                } else {
                                    if (coverLength > 0) {
                                        //Consume the cover bytes so the stream stays in sync
                                        long remaining = coverLength;
                                        byte[] skipBuffer = new byte[8192];
                                        while (remaining > 0) {
                                            int n = inputStream.read(skipBuffer, 0, (int) Math.min(skipBuffer.length, remaining));
                                            if (n < 0)
                                                throw new IOException("Data truncated");
                                            remaining -= n;
                                        }
                                    }
                                    // A zero or oversize length also ends with the default
                                    // drawable at the same 250x250 size.
                                    cover = BitmapFactory.decodeResource(getResources(), m_DefaultCover);
                                    cover = Bitmap.createScaledBitmap(cover, 250, 250, false);
                                }

                                //Send to ActivityMain
                                Message msg = Message.obtain(null, MSG_COVER);
                                // MSG_COVER carries no data; the new image is in the static cover
                                // field.
                                sendMessageToClients(msg);

                                // Writes a rounded-corner copy to the cache directory and then
                                // redraws the widget, so both show the same cover.
                                ExportImage(Helper.getRoundedCornerImage(cover));

                                updateWidget();
                            }
                        } else if (str.startsWith("PlaylistLength")) {
                            int pos = str.lastIndexOf(":", str.length());
                            if (pos >= 0) {
                                // PlaylistLength:<n> updates the count used for the n/total text
                                // and for spotting the last cover; clients get STATE true for a
                                // non-empty playlist.
                                m_PlaylistCount = Integer.valueOf(str.substring(pos + 1));                                
                                Message msg = Message.obtain(null, MSG_PLAYLIST_STATE);
                                Bundle b = new Bundle();
                                if  (m_PlaylistCount > 0)
                                	b.putBoolean("STATE", true);
                                else
                                	b.putBoolean("STATE", false);
                                msg.setData(b);
                                sendMessageToClients(msg);
                            }
                        } else if (str.startsWith("PlaylistErrorMessage")) {
                            // Error and modification messages split at the first ':', so the
                            // payload keeps any colons of its own.
                            int pos = str.indexOf(":", 0);
                            if (pos >= 0) {
                                String sModification = str.substring(pos + 1);
                            	Message msg = Message.obtain(null, MSG_PLAYLIST_MODIFICATION_ERROR);
                            	Bundle b = new Bundle();
                            	b.putString("MODIFICATION", sModification);
                            	msg.setData(b);
                            	sendMessageToClients(msg);
                            }
                        } else if (str.startsWith("PlaylistModificationMessage")) {
                            int pos = str.indexOf(":", 0);
                            if (pos >= 0) {
                                String sModification = str.substring(pos + 1);
	                            if (!sModification.startsWith("PLAYLIST_SAVE_PLAYLIST")) { //do not clear the playlist if saving playlist
	                            	m_PlaylistModified = true;
	                            }
                            	Message msg = Message.obtain(null, MSG_PLAYLIST_MODIFICATION_MESSAGE);
                            	Bundle b = new Bundle();
                            	b.putString("MODIFICATION", sModification);
                            	msg.setData(b);
                            	sendMessageToClients(msg);
                            }
                        } else if (str.startsWith("PLAYLIST")) { 
                             // PLAYLIST_WARNING forwards everything after the first ':' to clients
                             // as WARNING.
                             if (str.startsWith("PLAYLIST_WARNING")) { 
                                    int pos = str.indexOf(":");
                                    if (pos >= 0) {
                                        String sTemp = str.substring(pos + 1);
                                        Message msg = Message.obtain(null, MSG_PLAYLIST_WARNING);
                                        Bundle b = new Bundle();
                                        b.putString("WARNING", sTemp);
                                        msg.setData(b);
                                        sendMessageToClients(msg);
                                    }
                              } else if (str.startsWith("PLAYLIST_ITEM_COVER")) { 
                                    int pos = str.indexOf(":");
                                    if (pos >= 0) {
                                        str = str.substring(pos + 1);
                                        pos = str.indexOf(":");
                                        if (pos >= 0) {
                                            // Format PLAYLIST_ITEM_COVER:<index>:<length>, with
                                            // <length> raw image bytes following on the stream.
                                            int iTrackNumber = Integer.parseInt(str.substring(0, pos));
                                            String s = str.substring(pos + 1);
                                            try {
                                                // A length that is not a number stores an empty
                                                // cache entry for the index in the catch below.
                                                int coverLength = Integer.parseInt(s); 
                                                if (coverLength != 0 && coverLength <= 2 * 1024 * 1024) { //skip covers larger than 2 MB
                                                	try {
                                                		byte[] imageBytes = new byte[coverLength];                                        
                                                		int iStart = 0;
                                                		final int max = coverLength;
                                                		int iReceived = 0;
                                                		while (iStart < max) {
                                                			iReceived = inputStream.read(imageBytes, iStart, max - iStart);
                                                			iStart += iReceived;
                                                		}
                                                    
                                                		//Keep cover in memory
                                                		CoverMap cMap = new CoverMap(iTrackNumber, imageBytes.length, imageBytes);
                                                		// The raw bytes are cached undecoded;
                                                		// addPlaylistEntry decodes them when it builds the
                                                		// entry, and clients receive the same array with the
                                                		// index and length.
                                                		m_CoverMap.put(iTrackNumber, cMap);

                                                		//Send Cover
                                                		Message msg = Message.obtain(null, MSG_PLAYLIST_ITEM_COVER);
                                                		Bundle b = new Bundle();
                                                		b.putInt("ITEM_NUMBER", iTrackNumber);
                                                		b.putInt("COVER_LENGHT", imageBytes.length);
                                                		b.putByteArray("COVER_BYTE_ARRAY", imageBytes);
                                                		msg.setData(b);
                                                		sendMessageToClients(msg);
                                                	} catch (IOException e) {
                                                		if (Helper.LOG)
                                                			e.printStackTrace();
                                                		CoverMap cMap = new CoverMap(iTrackNumber, 0, null);
                                                		m_CoverMap.put(iTrackNumber, cMap);
                                                		return;
                                                	}                                                    		
                                                } else {
                                                	// A length of 0 or over 2 MB records an empty entry,
                                                	// so this index is not requested again.
                                                	CoverMap cMap = new CoverMap(iTrackNumber, 0, null);
                                                	m_CoverMap.put(iTrackNumber, cMap);
                                                }
                                                //Send MSG_ALL_COVERS_RECEIVED
                                                if (iTrackNumber == m_PlaylistCount - 1) {
                                                	// Example: with m_PlaylistCount 12 this fires when
                                                	// index 11 is handled.
                                                	Message msg = Message.obtain(null, MSG_ALL_COVERS_RECEIVED);
                                                    sendMessageToClients(msg);
                                                }
                                            } catch (NumberFormatException e) {
                                                if (Helper.LOG)
                                                    e.printStackTrace();
                                        		CoverMap cMap = new CoverMap(iTrackNumber, 0, null); 
                                        		m_CoverMap.put(iTrackNumber, cMap);
                                            }
                                        }
                                    }
                              } else if (str.startsWith("PLAYLIST_ITEM")) {
                                    int pos = str.indexOf(":");
                                    if (pos >= 0) {
                                        str = str.substring(pos + 1);
                                        Message msg = Message.obtain(null, MSG_PLAYLIST_ITEM);
                                        Bundle b = new Bundle();
                                        b.putString("PLAYLIST_ITEM", str);
                                        msg.setData(b);
                                    }                                    
                            } else {
                                String sPlaylist = "";
                                int iCount = 0;
                                int iTrackNumber = -1;
                                // Any other PLAYLIST reply has the form
                                // PLAYLIST...:<active>:<count>:<entries>; e.g.
                                // PLAYLIST:2:4:A:B:C:D gives active index 2, count 4 and entries
                                // A:B:C:D, whose own separators stay intact because only the first
                                // three fields are split off.
                                int pos = str.indexOf(":");
                                if (pos >= 0) {
                                    str = str.substring(pos + 1);
                                    pos = str.indexOf(":");
                                    if (pos >= 0) {
                                        iTrackNumber = Integer.parseInt(str.substring(0, pos));
                                        str = str.substring(pos + 1);
                                        pos = str.indexOf(":");
                                        if (pos >= 0) {
                                            iCount = Integer.parseInt(str.substring(0, pos));
                                            if (iCount > 0) {
                                                str = str.substring(pos + 1);
                                                if (str.length() > 0) {
                                                    sPlaylist += str;
                                                }
                                            }
                                        }
                                    }
                                }
                                // Nothing is posted for a zero count or an empty entry list, so
                                // the current window stays as it is.
                                if (iCount > 0 && sPlaylist.length() > 0) {
                                	Message msg = Message.obtain(null, MSG_SET_PLAYLIST);
                            		Bundle b = new Bundle();
                            		b.putInt("Count", iCount);
                            		b.putInt("TrackNumber", iTrackNumber);
                            		b.putString("Playlist", sPlaylist);
                            		msg.setData(b);
                            		// Posting to the service's own Messenger hands the work to the
                            		// MSG_SET_PLAYLIST case, so the adapter is changed on the
                            		// handler's thread rather than this reader thread.
                            		mMessenger.send(msg);
                                }
							}
                        } else if (str.startsWith("Database")) {
                            if (str.startsWith("DatabaseErrorMessage:")) {
                                // Database replies keep everything after the first ':' as the
                                // payload; the full artist, album, genre and playlist lists are
                                // also stored, and the counts parsed.
                                int pos = str.indexOf(":", 0);
                                if (pos >= 0) {
                                    String sDatabaseMessage = str.substring(pos + 1);
                                    Message msg = Message.obtain(null, MSG_DATABASE_ERROR);
                                    Bundle b = new Bundle();
                                    b.putString("REQUEST", sDatabaseMessage);
                                    msg.setData(b);
                                    sendMessageToClients(msg);
                                }
                            } else if (str.startsWith("DatabaseAlbumsFromArtist:")) {
                                int pos = str.indexOf(":", 0);
                                if (pos >= 0) {
                                    String sAlbumsFromArtist = str.substring(pos + 1);
                                    Message msg = Message.obtain(null, MSG_DATABASE_ALBUM_FROM_ARTIST);
                                    Bundle b = new Bundle();
                                    b.putString("ALBUMS", sAlbumsFromArtist);
                                    msg.setData(b);
                                    sendMessageToClients(msg);
                                }
                            } else if (str.startsWith("DatabaseSongsFromAlbumAndArtist:")) {
                                int pos = str.indexOf(":", 0);
                                if (pos >= 0) {
                                    String sSongsFromAlbumAndArtist = str.substring(pos + 1);
                                    Message msg = Message.obtain(null, MSG_DATABASE_SONGS_FROM_ALBUM_AND_ARTIST);
                                    Bundle b = new Bundle();
                                    b.putString("SONGS", sSongsFromAlbumAndArtist);
                                    msg.setData(b);
                                    sendMessageToClients(msg);
                                }
                            } else if (str.startsWith("DatabaseArtists:")) {
                                int pos = str.indexOf(":", 0);
                                if (pos >= 0) {
                                    m_LibraryAllArtists = str.substring(pos + 1);
                                    // Replacing a list also sets its *Added copy to the same text.
                                    m_LibraryAllArtistsAdded = m_LibraryAllArtists;
                                    Message msg = Message.obtain(null, MSG_DATABASE_ARTISTS);
                                    Bundle b = new Bundle();
                                    b.putString("ARTISTS", m_LibraryAllArtists);
                                    msg.setData(b);
                                    sendMessageToClients(msg);
                                }
                            } else if (str.startsWith("DatabaseArtistCount:")) {
                                int pos = str.indexOf(":", 0);
                                if (pos >= 0) {
                                    String sArtistCount = str.substring(pos + 1);
                                    // Count replies may carry text after a '#'; only the part
                                    // before it is parsed, unparseable text counts as 0, and the
                                    // trimmed text is what clients receive.
                                    int posHash = sArtistCount.indexOf("#", 0);
                                    if (posHash > 0)
                                    	sArtistCount = sArtistCount.substring(0, posHash);
                                    try {
                                    	m_LibraryArtistCount = Integer.parseInt(sArtistCount);   
                                    } catch (NumberFormatException nfe) {
                                    	m_LibraryArtistCount = 0;
                                    }
                                    Message msg = Message.obtain(null, MSG_DATABASE_ARTIST_COUNT);
                                    Bundle b = new Bundle();
                                    b.putString("ARTIST_COUNT", sArtistCount);
                                    msg.setData(b);
                                    sendMessageToClients(msg);
                                }
                            } else if (str.startsWith("DatabaseSongsFromAlbum:")) {
                                int pos = str.indexOf(":", 0);
                                if (pos >= 0) {
                                    String sSongsFromAlbum = str.substring(pos + 1);
                                    Message msg = Message.obtain(null, MSG_DATABASE_SONGS_FROM_ALBUM);
                                    Bundle b = new Bundle();
                                    b.putString("SONGS", sSongsFromAlbum);
                                    msg.setData(b);
                                    sendMessageToClients(msg);
                                }
                            } else if (str.startsWith("DatabaseAlbums:")) {
                                int pos = str.indexOf(":", 0);
                                if (pos >= 0) {
                                    m_LibraryAllAlbums = str.substring(pos + 1);
                                    m_LibraryAllAlbumsAdded = m_LibraryAllAlbums;
                                    Message msg = Message.obtain(null, MSG_DATABASE_ALBUMS);
                                    Bundle b = new Bundle();
                                    b.putString("ALBUMS", m_LibraryAllAlbums);
                                    msg.setData(b);
                                    sendMessageToClients(msg);
                                }
                            } else if (str.startsWith("DatabaseAlbumCount:")) {
                                int pos = str.indexOf(":", 0);
                                if (pos >= 0) {
                                    String sAlbumCount = str.substring(pos + 1);
                                    int posHash = sAlbumCount.indexOf("#", 0);
                                    if (posHash > 0)
                                    	sAlbumCount = sAlbumCount.substring(0, posHash);
                                	try {
                                    	m_LibraryAlbumCount = Integer.parseInt(sAlbumCount);                                
                                	} catch (NumberFormatException nfe) {         
                                    	m_LibraryAlbumCount = 0;
                                	}
                                    Message msg = Message.obtain(null, MSG_DATABASE_ALBUM_COUNT);
                                    Bundle b = new Bundle();
                                    b.putString("ALBUM_COUNT", sAlbumCount);
                                    msg.setData(b);
                                    sendMessageToClients(msg);
                                }
                            } else if (str.startsWith("DatabaseSongsFromGenre:")) {
                                int pos = str.indexOf(":", 0);
                                if (pos >= 0) {
                                    String sSongsFromGenre = str.substring(pos + 1);
                                    Message msg = Message.obtain(null, MSG_DATABASE_SONGS_FROM_GENRE);
                                    Bundle b = new Bundle();
                                    b.putString("SONGS", sSongsFromGenre);
                                    msg.setData(b);
                                    sendMessageToClients(msg);
                                }
                            } else if (str.startsWith("DatabaseGenres:")) {
                                int pos = str.indexOf(":", 0);
                                if (pos >= 0) {
                                    m_LibraryAllGenres = str.substring(pos + 1);
                                    m_LibraryAllGenresAdded = m_LibraryAllGenres;
                                    Message msg = Message.obtain(null, MSG_DATABASE_GENRES);
                                    Bundle b = new Bundle();
                                    b.putString("GENRES", m_LibraryAllGenres);
                                    msg.setData(b);
                                    sendMessageToClients(msg);
                                }
                            } else if (str.startsWith("DatabaseGenreCount:")) {
                                int pos = str.indexOf(":", 0);
                                if (pos >= 0) {
                                    String sGenreCount = str.substring(pos + 1);
                                	int posHash = sGenreCount.indexOf("#", 0);
                                    if (posHash > 0)
                                    	sGenreCount = sGenreCount.substring(0, posHash);
                                	try {
                                    	m_LibraryGenreCount = Integer.parseInt(sGenreCount);                                
                                	} catch (NumberFormatException nfe) {         
                                    	m_LibraryGenreCount = 0;
                                	}
                                    Message msg = Message.obtain(null, MSG_DATABASE_GENRE_COUNT);
                                    Bundle b = new Bundle();
                                    b.putString("GENRE_COUNT", sGenreCount);
                                    msg.setData(b);
                                    sendMessageToClients(msg);
                                }
                            } else if (str.startsWith("DatabaseSongsFromPlaylist:")) {
                                int pos = str.indexOf(":", 0);
                                if (pos >= 0) {
                                    String sSongsFromPlaylist = str.substring(pos + 1);
                                    Message msg = Message.obtain(null, MSG_DATABASE_SONGS_FROM_PLAYLIST);
                                    Bundle b = new Bundle();
                                    b.putString("SONGS", sSongsFromPlaylist);
                                    msg.setData(b);
                                    sendMessageToClients(msg);
                                }
                            } else if (str.startsWith("DatabasePlaylists:")) {
                                int pos = str.indexOf(":", 0);
                                if (pos >= 0) {
                                    m_LibraryAllPlaylists = str.substring(pos + 1);
                                    m_LibraryAllPlaylistsAdded = m_LibraryAllPlaylists;
                                    Message msg = Message.obtain(null, MSG_DATABASE_PLAYLISTS);
                                    Bundle b = new Bundle();
                                    b.putString("PLAYLISTS", m_LibraryAllPlaylists);
                                    msg.setData(b);
                                    sendMessageToClients(msg);
                                }
                            } else if (str.startsWith("DatabasePlaylistCount:")) {
                                int pos = str.indexOf(":", 0);
                                if (pos >= 0) {
                                    String sPlaylistCount = str.substring(pos + 1);
                                    Log.i("sPlaylistCount: ", sPlaylistCount);
                                	int posHash = sPlaylistCount.indexOf("#", 0);
                                    if (posHash > 0)
                                    	sPlaylistCount = sPlaylistCount.substring(0, posHash);
                                	try {
                                    	m_LibraryPlaylistCount = Integer.parseInt(sPlaylistCount);                                
                                	} catch (NumberFormatException nfe) {
                                    	m_LibraryPlaylistCount = 0;
                                	}
                                    Message msg = Message.obtain(null, MSG_DATABASE_PLAYLIST_COUNT);
                                    Bundle b = new Bundle();
                                    b.putString("PLAYLIST_COUNT", sPlaylistCount);
                                    msg.setData(b);
                                    sendMessageToClients(msg);
                                }
                            } else if (str.startsWith("DatabaseSongsFromQuery:")) {
                                int pos = str.indexOf(":", 0);
                                if (pos >= 0) {
                                    String sSongsFromQuery = str.substring(pos + 1);
                                    Message msg = Message.obtain(null, MSG_DATABASE_SONGS_FROM_QUERY);
                                    Bundle b = new Bundle();
                                    b.putString("SONGS", sSongsFromQuery);
                                    msg.setData(b);
                                    sendMessageToClients(msg);
                                }
                            }
                        } else if (str.startsWith("Equalizer:")) {
                            int pos = str.indexOf(":", 0);
                            if (pos >= 0) {
                                String sEqualizer = str.substring(pos + 1);
                                // Format Equalizer:<kind>:<value>; the kind is matched after the
                                // first ':' and each value taken after the kind's own ':', so
                                // values keep any colons.
                                if (sEqualizer.startsWith("GetActive:")) {
                            		pos = sEqualizer.indexOf(":", 0);
                            		if (pos >= 0) {                                		
                                		String s = sEqualizer.substring(pos + 1);
                                		int active = 0;
                                		try {                              		
                                			// A GetActive value that is not a number is reported
                                			// as 0.
                                			active = Integer.parseInt(s);
                                		} catch (NumberFormatException nfe) {
                                		}
                                		Message msg = Message.obtain(null, MSG_EQUALIZER_ACTIVE);
                                		Bundle b = new Bundle();
                               			b.putInt("ACTIVE", active);
                                		msg.setData(b);
                                		sendMessageToClients(msg);
                            		}
                                } else if (sEqualizer.startsWith("Values:")) {
                                	pos = sEqualizer.indexOf(":", 0);
                                	if (pos >= 0) {
                                		String sValues = sEqualizer.substring(pos + 1);
                                		Message msg = Message.obtain(null, MSG_EQUALIZER_VALUES);
                                		Bundle b = new Bundle();
                                		b.putString("VALUES", sValues);
                                		msg.setData(b);
                                		sendMessageToClients(msg);
                                	}
                                } else if (sEqualizer.startsWith("ValuesChanged")) {                  
                                	Message msg = Message.obtain(null, MSG_EQUALIZER_VALUES_CHANGED);
                                	sendMessageToClients(msg);
                                } else if (sEqualizer.startsWith("Preset:")) {
                                	pos = sEqualizer.indexOf(":", 0);
                                	if (pos >= 0) {
                                		String sType = sEqualizer.substring(pos + 1);
                                		if (sType.startsWith("Loaded:")) {
                                			pos = sType.indexOf(":", 0);
                                			if (pos >= 0) {
                                				String sFile = sType.substring(pos + 1);
                                				// A loaded preset name is kept in
                                				// m_CurrentEqualizerPresetLoaded as well as sent; a
                                				// saved one is only sent.
                                				m_CurrentEqualizerPresetLoaded = sFile;                                        	
                                				Message msg = Message.obtain(null, MSG_EQUALIZER_PRESET_LOADED);
                                				Bundle b = new Bundle();
                                				b.putString("FILE", sFile);
                                				msg.setData(b);
                                				sendMessageToClients(msg);
                                        	}
                                		} else if (sType.startsWith("Saved:")) {
                                			pos = sType.indexOf(":", 0);
                                			if (pos >= 0) {
                                				String sFile = sType.substring(pos + 1);
                                        		Message msg = Message.obtain(null, MSG_EQUALIZER_PRESET_SAVED);
                                        		Bundle b = new Bundle();
                                        		b.putString("FILE", sFile);
                                        		msg.setData(b);
                                        		sendMessageToClients(msg);
                                			}
                                		}
                                	}                             
                                } else if (sEqualizer.startsWith("Presets:")) {
                                	pos = sEqualizer.indexOf(":", 0);
                                	if (pos >= 0) {
                                		String sPresets = sEqualizer.substring(pos + 1);
                                		Message msg = Message.obtain(null, MSG_EQUALIZER_PRESETS);
                                		Bundle b = new Bundle();
                                		b.putString("PRESETS", sPresets);
                                		msg.setData(b);
                                		sendMessageToClients(msg);
                                	}
                                } else if (sEqualizer.startsWith("OpenWindow:")) {
                                	pos = sEqualizer.indexOf(":", 0);
                                	if (pos >= 0) {
                                		String sState = sEqualizer.substring(pos + 1);
                                		Message msg = Message.obtain(null, MSG_EQUALIZER_WINDOW_OPEN);
                                		Bundle b = new Bundle();
                                		b.putString("STATE", sState);
                                		msg.setData(b);
                                		sendMessageToClients(msg);
                                	}
                                }
                            }
                        } else if (str.startsWith("QUIT")) {
                            // QUIT from the player: broadcast code 5, close stream and socket, and
                            // clear socketConnected so this loop and ClipThread end.
                            tcpServerClosed = true;
                            Intent intent = new Intent(SERVICE_UPDATE);
                            intent.putExtra("CONNECTION", 5); //server down
                            sendBroadcast(intent);
                            try {
                                inputStream.close();
                            } catch (IOException e) {
                        		if (Helper.LOG)
                        			e.printStackTrace();
                            }
                            try {
                                sSocket.close();
                            } catch (IOException e) {
                        		if (Helper.LOG)
                        			e.printStackTrace();
                            }
                            socketConnected = false;
                        }
                    }
                } catch (IOException e) {
                    // Any I/O failure, including end of stream from readLine, broadcasts code 4
                    // and closes stream and socket; clearing socketConnected ends this loop and
                    // ClipThread.
                    Intent intent = new Intent(SERVICE_UPDATE);
                    intent.putExtra("CONNECTION", 4); //connection lost
                    sendBroadcast(intent);
                    try {
                        inputStream.close();
                    } catch (IOException e1) {
                		if (Helper.LOG)
                			e1.printStackTrace();
                    }
                    try {
                        sSocket.close();
                    } catch (IOException e1) {
                		if (Helper.LOG)
                			e1.printStackTrace();
                    }
                    socketConnected = false;
                } catch (Exception e) {
            		// Any other exception, such as a NumberFormatException from a malformed
            		// numeric value, also ends the connection: stream and socket are closed and
            		// playback marked stopped, but no broadcast is sent.
            		if (Helper.LOG)
            			e.printStackTrace();
                    System.out.println("ReadLine Stopped!");
                    socketConnected = false;
                    try {
                        inputStream.close();
                    } catch (IOException e1) {
                		if (Helper.LOG)
                			e1.printStackTrace();
                    }
                    m_PlaybackState = false;
                    try {
                        sSocket.close();
                    } catch (IOException e1) {
                		if (Helper.LOG)
                			e1.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Connects to the IP and Port from preferences with a 3-second timeout and, on success, starts
     * the reader and polling threads and sends the first two commands. Returns 1 when connected
     * and -1 otherwise; failures broadcast code 3 for an unknown host and 33 for other I/O errors,
     * while missing preferences or a bad port return -1 without a broadcast. Reached through
     * MSG_CONNECT, it runs on the handler's thread.
     */
    protected int openSocket() {    	
        if (preferences != null) {
            int iPort = -1;
            try {
                // The port is stored as text; a value that does not parse leaves -1, and no
                // connect is tried.
                iPort = Integer.parseInt(preferences.getString("Port", "2000"));
            } catch (NumberFormatException nfe) {
                System.out.println("Could not parse port " + nfe);
            }
            if (iPort >= 0) {
                String sIP = preferences.getString("IP", "10.0.2.2");
                Log.v("IP String ", sIP);
                try {
                    sSocket = new Socket();
                    if (sSocket != null) {
                        SocketAddress sockaddr = new InetSocketAddress(sIP, iPort);
                        // Above API 9, lets the calling thread do network work, since the connect
                        // and the writes below run on it; the policy stays in force for that
                        // thread afterwards.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
                            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                            StrictMode.setThreadPolicy(policy);
                        }
                        // Blocks for at most 3000 ms; a timeout raises an IOException and ends in
                        // the code 33 broadcast.
                        sSocket.connect(sockaddr, 3000);
                        if (sSocket.isConnected()) {
                            // socketConnected has to be true before the threads start, because
                            // both loops exit at once while it is false.
                            socketConnected = true;
                            tcpServerClosed = false;

                            //Start thread
                            cThread = new Thread(new ClientThread());
                            cPlaybackThread = new Thread(new ClipThread());
                            //Set Lowest Priority of ClipThread because it is not important
                            cPlaybackThread.setPriority(Thread.MIN_PRIORITY);
                            m_NewTrack = 1; //Fetch track position immediately

                            //InputStream
                            inputStream = sSocket.getInputStream();
                            // The stream was set before cThread.start below, so the reader never
                            // starts on an old or null stream.
                            Log.v("Tcp", "Got the Socket address");

                            //Start receiver thread
                            cThread.start();
                            //Start playback thread
                            cPlaybackThread.start();

                            //send get music player name
                            PrintWriter outWreiter = new PrintWriter(
                                    new BufferedWriter(new OutputStreamWriter(sSocket.getOutputStream()), 1024), true);
                            // GET_MUSIC_PLAYER is sent before INITIAL_SYNCHRONIZE so the player
                            // name is requested first; handler cases that branch on m_Player use
                            // whatever value it holds when they run.
                            outWreiter.println("GET_MUSIC_PLAYER#END#");
                            outWreiter.println("INITIAL_SYNCHRONIZE#END#");
                            Intent intent = new Intent(SERVICE_UPDATE);
                            intent.putExtra("CONNECTION", 1); //connected
                            // Code 1 tells SERVICE_UPDATE listeners the connection is up.
                            sendBroadcast(intent);
                            return 1;
                        }
                    }

                } catch (UnknownHostException e) {
            		if (Helper.LOG)
            			e.printStackTrace();
                    // UnknownHostException is a subclass of IOException, so it must be caught
                    // first to get its own code 3.
                    System.out.println("1 Could not create Socket " + e);
                    Intent intent = new Intent(SERVICE_UPDATE);
                    intent.putExtra("CONNECTION", 3);
                    sendBroadcast(intent);
                } catch (IOException e) {
            		if (Helper.LOG)
            			e.printStackTrace();
                    System.out.println("2 Could not create Socket " + e);
                    Intent intent = new Intent(SERVICE_UPDATE);
                    intent.putExtra("CONNECTION", 33);
                    sendBroadcast(intent);
                }
            }
        }
        // Reached when preferences are null, the port does not parse, or the connect failed.
        return -1;
    }

    /**
     * Ends the connection from this side: sends QUIT, broadcasts code 2 when sendMessage is true,
     * clears socketConnected so both worker loops stop, waits 25 ms and closes the socket. Returns
     * 0 when done or already disconnected, -1 when the output stream cannot be had or the close
     * fails.
     */
    protected int closeSocket(boolean sendMessage) {
        Log.v("Tcp", "Try closing socket");
        if (socketConnected) {
            PrintWriter outWreiter;            
            try {
                outWreiter = new PrintWriter(
                        new BufferedWriter(new OutputStreamWriter(sSocket.getOutputStream()), 1024), true);
                outWreiter.println("QUIT#END#");
                if (sendMessage) {
                	Intent intent = new Intent(SERVICE_UPDATE);
                	intent.putExtra("CONNECTION", 2);
                	sendBroadcast(intent);
                }
            } catch (IOException e1) {
                Log.v("Close Socket", "Couldn't get OutputStreamWriter");
                return -1;
            }
            socketConnected = false;

            SystemClock.sleep(25);
            try {
                sSocket.close();
            } catch (IOException e) {
                sSocket = null;
                return -1;
            }
        }
        return 0;
    }

    //Thread for playback updates
    public class ClipThread implements Runnable {
        /**
         * Time of the last progress request; set when the runnable is created and reset when
         * m_NewTrack is 1.
         */
        long startTime = System.currentTimeMillis();

        @Override
        public void run() {
            // While playing, sends GET_PROGRESS once a second and sleeps the rest of each second;
            // while paused, checks again every second. Example: 300 ms after the last request it
            // sleeps 700 ms, and the next pass sends.
            while (socketConnected) {
                if (m_PlaybackState) {
                    if (m_NewTrack == 1) {
                        startTime = System.currentTimeMillis();
                        m_NewTrack = 0;
                    }
                    if (System.currentTimeMillis() - startTime >= 1000) {
                        startTime = System.currentTimeMillis();

                        PrintWriter outWreiter;
                        try {
                            if (socketConnected) {
                                outWreiter = new PrintWriter(
                                        new BufferedWriter(new OutputStreamWriter(sSocket.getOutputStream()), 1024),
                                        true);
                                outWreiter.println("GET_PROGRESS#END#");
                            }
                        } catch (IOException e) {
                    		if (Helper.LOG)
                    			e.printStackTrace();
                        }

                    } else {
                        SystemClock.sleep(1000 - (System.currentTimeMillis() - startTime));
                    }
                } else {
                    SystemClock.sleep(1000);
                }
            }
        }
    }

    /**
     * Shows one more entry before the window: the cursor moves back to the previous ':' and the
     * entry between the two separators is inserted at index 0. With no earlier separator left, the
     * remaining text is the first playlist entry; it is inserted whole and m_sPlaylistInsert
     * emptied, so later calls do nothing. Example for A:B:C with cursor 3: the first call inserts
     * B and moves the cursor to 1, the second inserts A.
     */
    private void insertEntry() {
        //insert one entry at the correct index
        if (m_sPlaylistInsert.length() > 0) {
            //Get Last Entry with sub expression
            if (m_PosInPlaylistInsert > 0) {
                // The slice is cut from m_sPlaylist, so the buffer always equals the playlist up
                // to the cursor.
                m_sPlaylistInsert = m_sPlaylist.substring(0, m_PosInPlaylistInsert);
                m_PosInPlaylistInsert = m_sPlaylistInsert.lastIndexOf(":");
                if (m_PosInPlaylistInsert > 0) {
                    String temp = m_sPlaylistInsert.substring(m_PosInPlaylistInsert + 1, m_sPlaylistInsert.length());
                    addPlaylistEntry(temp, null, 0);
                } else {
                    addPlaylistEntry(m_sPlaylistInsert, null, 0);
                    m_sPlaylistInsert = "";
                }
                m_PlaylistInsertCounter++;
            } else {
                // A cursor of 0 or -1 means the buffer is a single entry, which is inserted whole.
                addPlaylistEntry(m_sPlaylistInsert, null, 0);
                m_sPlaylistInsert = "";
                m_PlaylistInsertCounter++;
            }
        }
    }

    /**
     * Parses one entry, title$artist$album$year$rating$length$trackNumber, and adds it to
     * m_PlaylistEntryAdapter at a_Index, or at the end when a_Index is negative. With any '$'
     * missing or an empty track number nothing is added. The cover parameter hides the static
     * field: a cached cover replaces it, an uncached index posts a cover request to this service's
     * handler, and without a bitmap the default drawable is used.
     */
    private void addPlaylistEntry(String sPlaylistEntry, Bitmap cover, int a_Index) {
        String title, artist, album, year, rating, length, trackNumber;
        trackNumber = "";
        String temp = sPlaylistEntry;
        //Title
        int posSep = temp.indexOf("$");
        if (posSep >= 0) {
            title = temp.substring(0, posSep);
            temp = temp.substring(posSep + 1, temp.length());
            //Artist
            posSep = temp.indexOf("$");
            if (posSep >= 0) {
                artist = temp.substring(0, posSep);
                temp = temp.substring(posSep + 1, temp.length());
                //Album
                posSep = temp.indexOf("$");
                if (posSep >= 0) {
                    album = temp.substring(0, posSep);
                    temp = temp.substring(posSep + 1, temp.length());
                    //Year
                    posSep = temp.indexOf("$");
                    if (posSep >= 0) {
                        year = temp.substring(0, posSep);
                        temp = temp.substring(posSep + 1, temp.length());
                        //Rating
                        posSep = temp.indexOf("$");
                        if (posSep >= 0) {
                        	rating = temp.substring(0, posSep);
                        	// Stays -1 when the rating is not a number.
                        	int clipRating = -1;
                        	try
                        	{
                            	clipRating = Integer.parseInt(rating);
                            	// Player 1 ratings run 0..255 and are scaled to 0..250 before
                            	// Helper.roundToNonHalfStarRating; e.g. 128 * 250 / 255 = 125 in
                            	// integer arithmetic.
                            	if (m_Player == 1)
                            	{
                                	Log.i("clipRating", Integer.toString(clipRating));
                                	clipRating = clipRating * 250 / 255;
                                	clipRating = Helper.roundToNonHalfStarRating(clipRating);
                            	}
                        	} catch (NumberFormatException nfe) {
                                System.out.println("Could not parse clipRating " + nfe);
                        	}
                            temp = temp.substring(posSep + 1, temp.length());
                            //Length
                            posSep = temp.indexOf("$");
                            if (posSep >= 0) {
                                length = temp.substring(0, posSep);
                                //Convert to Minutes and seconds
                                float clipLength = 0.0f;
                                try
                                {
                                    clipLength = Float.parseFloat(length);
                                } catch (NumberFormatException nfe) {
                                	System.out.println("Could not parse clipLength " + nfe);
                                }
                                // Seconds become m:ss: "245" gives 4.083 minutes, so "4" and
                                // round(0.083 * 60) = 5, padded to "4:05"; a length that does not
                                // parse shows as 0:00.
                                clipLength = clipLength / 60;
                                String min = String.valueOf(((int) clipLength));
                                String sec = String.valueOf((Math.round((clipLength - ((int) clipLength)) * 60)));
                                if (sec.length() < 2)
                                    sec = "0" + sec;
                                length = min + ":" + sec;
                                //Track number
                                trackNumber = temp.substring(posSep + 1, temp.length());
                            	if (trackNumber.length() > 0)
                                {   
                            		int iTrackNumber = 0;
                            		try {                              		
                            			iTrackNumber = Integer.parseInt(trackNumber);
                            		} catch (NumberFormatException nfe) {
                            			System.out.println("Could not parse trackNumber " + nfe);
                            		}
                            		//Show existing cover if available
                                    CoverMap cMap = m_CoverMap.get(iTrackNumber);
            	                    // A cached entry without bytes means the player had no cover,
            	                    // so no new request is made and the entry keeps the passed
            	                    // cover, or the default drawable when that is null.
            	                    if (cMap != null)
            	                    {
            	                    	if (cMap.m_CoverLength > 0)
            	                    	{
                                		byte[] imageBytes = cMap.m_ImageBytes;
                                		if (cMap.m_CoverLength > 0 && imageBytes != null) {
                                			// decodeByteArray returns null for bytes it cannot
                                			// decode, which also leads to the default drawable
                                			// below.
                                			cover = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                                		}
            	                    	}
            	                    } else {
                                        //Send request to catch cover
                                        Message msgGetItemCover = Message.obtain(null, MSG_GET_PLAYLIST_ITEM_COVER);                                      
                                        // The request is posted to this service's own handler, so
                                        // it reaches the player only after the current message has
                                        // been handled, and only when the CatchCover preference
                                        // allows it.
                                        msgGetItemCover.replyTo = mMessenger;
                                        Bundle b = new Bundle();                                               
                                        b.putInt("ITEM_NUMBER", iTrackNumber);
                                        msgGetItemCover.setData(b);   
                                        try {
											mMessenger.send(msgGetItemCover);
										} catch (RemoteException e) {
											if (Helper.LOG) {
												e.printStackTrace();
												Log.v("Couldn't send message MSG_GET_PLAYLIST_ITEM_COVER: ",
		                                        		e.toString());
											}
										}
            	                    }
                                    // Thumbnails are 100 px square, or 50 px while ScreenWidth is
                                    // 320 or less, including before it is set.
                                    int scaleSize = 100;
                                    if (ScreenWidth <= 320)
                                    	scaleSize = 50;
                                    // insertEntry passes 0 to put earlier entries in front;
                                    // MSG_SET_PLAYLIST passes -1 to append.
                                    if (a_Index >= 0) {                                    	
                                        PlaylistEntry entry = new PlaylistEntry(title, artist, album, year,
                                                clipRating, length, iTrackNumber, -1, "", cover != null ? Bitmap.createScaledBitmap(cover, scaleSize, scaleSize, false) :
                                                Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), m_DefaultCover), scaleSize, scaleSize, false), false, false);
                                        // Only an entry built from a real bitmap has its
                                        // cover-dirty flag cleared; default-cover entries keep the
                                        // flag the constructor gave them.
                                        if (cover != null)
                                        	entry.setCoverDirty(false);
                                        m_PlaylistEntryAdapter.insert(entry, a_Index);
                                    } else {
                                        PlaylistEntry entry = new PlaylistEntry(title, artist, album, year,
                                                clipRating, length, iTrackNumber, -1, "", cover != null ? Bitmap.createScaledBitmap(cover, scaleSize, scaleSize, false) :
                                                Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), m_DefaultCover), scaleSize, scaleSize, false), false, false);
                                        if (cover != null)
                                        	entry.setCoverDirty(false);
                                        m_PlaylistEntryAdapter.add(entry);
                                    }                                                                                                      
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Pushes the play/pause icon, title, artist and current cover to the widgets of
     * MyWidgetProvider, only when Helper.PRO_VERSION is set and the device runs API 16 or later.
     * It is called from onCreate, on each State: line and after each new cover, so other changes
     * reach the widget only with those events.
     */
    private void updateWidget() {
        if (Helper.PRO_VERSION) {
            if (SocketService.m_CurrentAndroidApiVersion >= Build.VERSION_CODES.JELLY_BEAN)
            {
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
                if (appWidgetManager != null) {
                    ComponentName componentName = new ComponentName(getApplicationContext(), MyWidgetProvider.class);
                    if (componentName != null) {
                        RemoteViews remoteViews = new RemoteViews(componentName.getPackageName(), R.layout.widget);
                        if (remoteViews != null) {
                            if (getPlayingState()) {
                                remoteViews.setImageViewResource(R.id.widgetButtonPlayPause, R.drawable.ic_media_pause);
                            } else {
                                remoteViews.setImageViewResource(R.id.widgetButtonPlayPause, R.drawable.ic_media_play);
                            }
                            remoteViews.setTextViewText(R.id.widgetTextViewCurrentSong, m_CurrentTitle);
                            remoteViews.setTextViewText(R.id.widgetTextViewCurrentArtist, m_CurrentArtist);
                            remoteViews.setImageViewBitmap(R.id.widgetViewCover, cover);
                            appWidgetManager.updateAppWidget(componentName, remoteViews);
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes the bitmap as a PNG file under the cache directory, replacing any earlier file; PNG
     * is lossless, so compress ignores the quality value 90. Failures are only logged.
     */
    private void ExportImage(Bitmap bmp) {
        String filename = "MediaMonkeyRemoteControl.png";

        try {
            FileOutputStream out = new FileOutputStream(getCacheDir() + filename);
            bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
        } catch (Exception e) {
    		if (Helper.LOG)
    			e.printStackTrace();
        }
    }

    /**
     * Last playback state reported by the player, not a locally toggled value.
     */
    public static boolean getPlayingState() {
        return m_PlaybackState;
    }

    /**
     * Static, so it works without a bound client. It picks the command from the last reported
     * state, and m_PlaybackState changes only when the player's next State: line arrives.
     */
    public static void changePlayingState() {
        PrintWriter outWreiter;
        try {
            if (socketConnected) {
                outWreiter = new PrintWriter(
                        new BufferedWriter(new OutputStreamWriter(sSocket.getOutputStream()), 1024),
                        true);
                if (m_PlaybackState) {
                    outWreiter.println("PAUSE#END#");
                } else {
                    outWreiter.println("PLAY#END#");
                }
            }
        } catch (UnknownHostException e) {
            if (Helper.LOG)
                Log.v("changePlayingState ", e.toString());
        } catch (IOException e) {
            if (Helper.LOG)
                Log.v("changePlayingState ", e.toString());
        } catch (Exception e) {
            if (Helper.LOG)
                e.printStackTrace();
        }
    }

    /**
     * Static counterparts of the handler's previous- and next-track cases, writing the same
     * commands to the static socket.
     */
    public static void gotoPrevSong() {
        PrintWriter outWreiter;
        try {
            if (socketConnected) {
                outWreiter = new PrintWriter(
                        new BufferedWriter(new OutputStreamWriter(sSocket.getOutputStream()), 1024),
                        true);
                outWreiter.println("PREVIOUS_TRACK#END#");
            }
        } catch (UnknownHostException e) {
            if (Helper.LOG)
                Log.v("gotoPrevSong ", e.toString());
        } catch (IOException e) {
            if (Helper.LOG)
                Log.v("gotoPrevSong ", e.toString());
        } catch (Exception e) {
            if (Helper.LOG)
                e.printStackTrace();
        }
    }

    public static void gotoNextSong() {
        PrintWriter outWreiter;
        try {
            if (socketConnected) {
                outWreiter = new PrintWriter(
                        new BufferedWriter(new OutputStreamWriter(sSocket.getOutputStream()), 1024),
                        true);
                outWreiter.println("NEXT_TRACK#END#");
            }
        } catch (UnknownHostException e) {
            if (Helper.LOG)
                Log.v("gotoNextSong ", e.toString());
        } catch (IOException e) {
            if (Helper.LOG)
                Log.v("gotoNextSong ", e.toString());
        } catch (Exception e) {
            if (Helper.LOG)
                e.printStackTrace();
        }
    }

    /**
     * Steps the last reported volume by 5 either way, e.g. 100 sends SET_VOLUME 95 or SET_VOLUME
     * 105; no range check is made here, and m_CurrentVolume changes only when the player reports
     * back.
     */
    public static void changeVolume(boolean a_Decrease) {
        PrintWriter outWreiter;
        try {
            if (socketConnected) {
                outWreiter = new PrintWriter(
                        new BufferedWriter(new OutputStreamWriter(sSocket.getOutputStream()), 1024),
                        true);
                if (a_Decrease)
                    outWreiter.println("SET_VOLUME " + Integer.toString(m_CurrentVolume - 5) + " #END#");
                else
                    outWreiter.println("SET_VOLUME " + Integer.toString(m_CurrentVolume + 5) + " #END#");
            }
        } catch (UnknownHostException e) {
            if (Helper.LOG)
                Log.v("changeVolume ", e.toString());
        } catch (IOException e) {
            if (Helper.LOG)
                Log.v("changeVolume ", e.toString());
        } catch (Exception e) {
            if (Helper.LOG)
                e.printStackTrace();
        }
    }
 
    /**
     * Empties the counts and lists, marks every library section as modified and overwrites the
     * library file with the empty data through the running service; that write also records a new
     * sync date and increments SyncedCount.
     */
    public static void resetLibrarySync() {
    	m_LibraryArtistCount = 0;
    	m_LibraryAlbumCount = 0;
    	m_LibraryGenreCount = 0;
    	m_LibraryPlaylistCount = 0;
        m_LibraryAllArtists = ""; 
        m_LibraryAllAlbums = "";
        m_LibraryAllGenres = "";
        m_LibraryAllPlaylists = "";
        m_LibraryAllPlaylistsAdded = "";
        m_LibraryArtistsModified = true;
        m_LibraryAlbumsModified = true;
        m_LibraryPlaylistsModified = true;
        m_LibraryGenresModified = true;
        
        //Save library
        SocketService sService = (SocketService) thisService;
        // thisService is null before onCreate; then only memory is reset.
        if (sService != null)
        	sService.writeLibraryToInternalStorage();  
    }
    
    /**
     * Writes the library counts and lists to the internal library file,
     * one value per line, and stores the sync date and count.
     */
    private void writeLibraryToInternalStorage() {
    	String eol = System.getProperty("line.separator");
    	BufferedWriter writer = null;
    	try {
    		// The line order must match readFileFromInternalStorage: artist count, artists, album
    		// count, albums, genre count, genres, playlist count, playlists. A list holding a line
    		// separator would shift every following line when read back.
    		writer = new BufferedWriter( new OutputStreamWriter(
    		    openFileOutput("VelmeVanLibrary", Context.MODE_WORLD_WRITEABLE)));
    		writer.write(String.valueOf(m_LibraryArtistCount) + eol);
    		writer.write(m_LibraryAllArtists + eol);
    		writer.write(String.valueOf(m_LibraryAlbumCount) + eol);
    		writer.write(m_LibraryAllAlbums + eol);
    		writer.write(String.valueOf(m_LibraryGenreCount) + eol);
    		writer.write(m_LibraryAllGenres + eol);
    		writer.write(String.valueOf(m_LibraryPlaylistCount) + eol);
    		writer.write(m_LibraryAllPlaylists + eol);
    		
            //Save date and synced count
    		SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                String mydate = Helper.getCurrentDateAndTime();
                editor.putString("SyncLibraryDate", mydate);
                // SyncedCount grows by one on every write, including the empty write from
                // resetLibrarySync.
                int nCount = sharedPreferences.getInt("SyncedCount", 0);
                editor.putInt("SyncedCount", nCount + 1);
                editor.commit();
            }
    	} catch (Exception e) {              
    		// Any failure, including opening the file, is printed and leaves whatever was written
    		// so far; the finally block still closes the writer.
    		e.printStackTrace();
    	} finally {
    		if (writer != null) {
    			try {
    				writer.close();
    			} catch (IOException e) {
    	    		if (Helper.LOG)
    	    			e.printStackTrace();
    			}
    		}
    	}
    }
    
    /**
     * Reads the library counts and lists back from the internal library file.
     */
    private void readFileFromInternalStorage() {
    	// Reads back the eight lines in the order writeLibraryToInternalStorage writes them. A
    	// missing file ends in the catch and leaves the current values, extra lines are ignored,
    	// and a count that does not parse becomes 0.
    	BufferedReader input = null;
    	try {
        	input = new BufferedReader(new InputStreamReader(openFileInput("VelmeVanLibrary")));
    		String line;
    		int lineNumber = 0;
    		
    		while (( line = input.readLine()) != null){
    			// The line index selects the field; each list line also sets its *Added copy to
    			// the same text.
    			switch (lineNumber) {
					case 0: 
						try {
							m_LibraryArtistCount = Integer.parseInt(line);
						} catch (NumberFormatException nfe)	{
							//Reset Library
							m_LibraryArtistCount = 0;
						}
	                   	break;			
					case 1: 
	                    m_LibraryAllArtists = line;
	                    m_LibraryAllArtistsAdded = m_LibraryAllArtists;
	                	break;
					case 2: 
	                    try {
							m_LibraryAlbumCount = Integer.parseInt(line);
						} catch (NumberFormatException nfe)	{
							//Reset Library
							m_LibraryAlbumCount = 0;
						}
	                   	break;			
					case 3: 
	                    m_LibraryAllAlbums = line;
	                    m_LibraryAllAlbumsAdded = m_LibraryAllAlbums;
	                	break;
					case 4: 
	                    try {
							m_LibraryGenreCount = Integer.parseInt(line);
						} catch (NumberFormatException nfe)	{
							//Reset Library
							m_LibraryGenreCount = 0;
						}
	                   	break;			
					case 5: 
	                    m_LibraryAllGenres = line;
	                    m_LibraryAllGenresAdded = m_LibraryAllGenres;
	                	break;
					case 6: 
	                    try {
							m_LibraryPlaylistCount = Integer.parseInt(line);
						} catch (NumberFormatException nfe)	{
							//Reset Library
							m_LibraryPlaylistCount = 0;
						}
	                   	break;			
					case 7: 
	                    m_LibraryAllPlaylists = line;
	                    m_LibraryAllPlaylistsAdded = m_LibraryAllPlaylists;
	                	break;
				}
    			lineNumber++;
    		}
    	} catch (Exception e) {              
    		if (Helper.LOG)
    			e.printStackTrace();
    	} finally {
    		if (input != null) {
    			try {
    				input.close();
    			} catch (IOException e) {
    				e.printStackTrace();
    			}
    		}
    	}
    }
}
