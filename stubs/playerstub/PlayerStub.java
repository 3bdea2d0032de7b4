// Stand-in for the PC side of the remote control: a music player (Winamp or MediaMonkey) with its
// remote plug-in, which cannot be had here. It speaks the app's line protocol on 127.0.0.1 and
// computes every answer from a player state (library, current playlist, playing track, position,
// volume, shuffle, repeat, ratings, saved playlists, equalizer) read from library.txt beside it.
// Start: java stubs/playerstub/PlayerStub.java [--port 2000] [--player Winamp|MediaMonkey]
package playerstub;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

/**
 * Keeps the whole player state in memory, filled from the tab-separated library file, and answers
 * each command on the socket from that state; no sound is ever played, and position() only runs up
 * to the current track's length, with no NewTrack sent when it gets there, unlike Winamp or
 * MediaMonkey, which go on to the next track when one ends.
 */
public class PlayerStub {
	public static class Song {
		public String path, title, artist, album, genre;
		public int year, rating, length, track; // rating 0..250 (50 a star), length in seconds
	}

	public final boolean mediaMonkey;
	public final List<Song> library = new ArrayList<>();
	public final Map<String, List<Song>> playlists = new LinkedHashMap<>();
	public final List<Song> playlist = new ArrayList<>();
	/** Every command received, in order, without its #END#. */
	public final List<String> received = new CopyOnWriteArrayList<>();
	public int active = 0, volume = 200;
	public boolean playing, shuffle, repeat;
	public boolean equalizerActive, equalizerWindowOpen, equalizerWindowReady = true;
	public int[] equalizer; // preamp, then the ten bands, in the player's own units
	public final Map<String, int[]> presets = new LinkedHashMap<>();
	private long positionMs, startedAt;
	private String lastArtist = "";
	private ServerSocket server;
	private Socket client;
	private OutputStream out;

	public PlayerStub(boolean a_MediaMonkey, File a_Library) throws IOException {
		mediaMonkey = a_MediaMonkey;
		for (String line : Files.readAllLines(a_Library.toPath(), StandardCharsets.UTF_8)) {
			String[] f = line.split("\t");
			if (f[0].equals("song")) {
				Song s = new Song();
				s.path = f[1]; s.title = f[2]; s.artist = f[3]; s.album = f[4]; s.genre = f[5];
				s.year = Integer.parseInt(f[6]); s.rating = Integer.parseInt(f[7]);
				s.length = Integer.parseInt(f[8]); s.track = Integer.parseInt(f[9]);
				library.add(s);
			} else if (f[0].equals("playlist")) {
				List<Song> songs = new ArrayList<>();
				for (int i = 2; i < f.length; i++)
					songs.add(byPath(f[i]));
				playlists.put(f[1], songs);
			}
		}
		playlist.addAll(library);
		equalizer = mediaMonkey ? new int[11] : new int[] {31, 31, 31, 31, 31, 31, 31, 31, 31, 31, 31};
		presets.put("Flat", equalizer.clone());
		int[] rock = mediaMonkey ? new int[] {0, 8, 5, -5, -8, -3, 4, 8, 11, 11, 11} : new int[] {31, 20, 24, 38, 42, 35, 26, 20, 17, 17, 17};
		presets.put("Rock", rock);
	}

	// ---- server ----

	/** Listens on 127.0.0.1 at a_Port (0: a free port) and serves one client at a time. */
	public synchronized int start(int a_Port) throws IOException {
		server = new ServerSocket(a_Port, 5, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					serve(server.accept());
				} catch (IOException e) {
					// closed or the client left: wait for the next one
				}
			}
		}, "player-stub");
		t.setDaemon(true);
		t.start();
		return server.getLocalPort();
	}

	public void stop() throws IOException {
		server.close();
		dropClient();
	}

	/** Closes the client's connection as the player does when it quits: QUIT, then close. */
	public synchronized void quit() throws IOException {
		send("QUIT");
		dropClient();
	}

	/** Drops the connection without a word, as a network failure does. */
	public synchronized void dropClient() throws IOException {
		if (client != null)
			client.close();
		client = null;
		out = null;
	}

	private void serve(Socket a_Client) throws IOException {
		synchronized (this) {
			client = a_Client;
			out = a_Client.getOutputStream();
		}
		InputStream in = a_Client.getInputStream();
		StringBuilder pending = new StringBuilder();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) > 0) {
			pending.append(new String(buffer, 0, n, StandardCharsets.UTF_8));
			int end;
			while ((end = pending.indexOf("#END#")) >= 0) {
				String command = pending.substring(0, end).trim();
				pending.delete(0, end + 5);
				received.add(command);
				synchronized (this) {
					handle(command);
				}
			}
		}
		// the client has closed its side (after its QUIT, or on its own)
		synchronized (this) {
			if (client == a_Client)
				dropClient();
		}
	}

	private void send(String a_Line) throws IOException {
		send(a_Line, null);
	}

	private void send(String a_Line, byte[] a_Bytes) throws IOException {
		if (out == null)
			return;
		out.write((a_Line + "\n").getBytes(StandardCharsets.UTF_8));
		if (a_Bytes != null)
			out.write(a_Bytes);
		out.flush();
	}

	// ---- commands ----

	public synchronized void handle(String c) throws IOException {
		String[] a = c.split(":", -1);
		String name = a[0].split(" ")[0];
		String arg = c.contains(" ") ? c.substring(c.indexOf(' ') + 1).trim() : "";
		switch (name) {
		case "GET_MUSIC_PLAYER":
			send("MusicPlayer:" + (mediaMonkey ? "MediaMonkey#4.1.0" : "Winamp#5.666"));
			break;
		case "INITIAL_SYNCHRONIZE":
			send("State:" + (playing ? 1 : 0));
			send("Shuffle:" + (shuffle ? 1 : 0));
			send("ContinousPlayback:" + (repeat ? 1 : 0));
			send("Volume:" + volume);
			sendNowPlaying();
			break;
		case "GET_PROGRESS":
			send("TrackPosition:" + position());
			break;
		case "PLAY":
			if (!playlist.isEmpty() && !playing) {
				playing = true;
				startedAt = System.currentTimeMillis();
			}
			send("State:" + (playing ? 1 : 0));
			break;
		case "PAUSE":
			positionMs = position();
			playing = false;
			send("State:0");
			break;
		// Always steps to the following index, even with shuffle on, unlike the real players,
		// which pick a random track in shuffle mode.
		case "NEXT_TRACK":
			if (active + 1 < playlist.size())
				gotoTrack(active + 1);
			else if (repeat && !playlist.isEmpty())
				gotoTrack(0);
			break;
		case "PREVIOUS_TRACK":
			if (active > 0)
				gotoTrack(active - 1);
			else if (repeat && !playlist.isEmpty())
				gotoTrack(playlist.size() - 1);
			break;
		case "GOTO_TRACK":
			int track = Integer.parseInt(arg);
			if (track >= 0 && track < playlist.size())
				gotoTrack(track);
			break;
		case "SET_VOLUME":
			volume = Math.max(0, Math.min(255, Integer.parseInt(arg)));
			send("Volume:" + volume);
			break;
		case "SET_PROGRESS":
			positionMs = Math.max(0, Math.min(current() == null ? 0 : current().length * 1000L, Long.parseLong(arg)));
			startedAt = System.currentTimeMillis();
			send("TrackPosition:" + positionMs);
			break;
		case "SET_SHUFFLE0":
		case "SET_SHUFFLE1":
			shuffle = name.endsWith("1");
			send("Shuffle:" + (shuffle ? 1 : 0));
			break;
		case "SET_CONTINOUS_PLAYBACK0":
		case "SET_CONTINOUS_PLAYBACK1":
			repeat = name.endsWith("1");
			send("ContinousPlayback:" + (repeat ? 1 : 0));
			break;
		case "SET_RATING":
			if (current() != null) {
				current().rating = Math.max(0, Math.min(250, Integer.parseInt(arg)));
				send("Rating:" + current().rating);
			}
			break;
		case "GET_PLAYLIST":
			StringBuilder sb = new StringBuilder("PLAYLIST:" + active + ":" + playlist.size());
			for (int i = 0; i < playlist.size(); i++) {
				Song s = playlist.get(i);
				sb.append(':').append(String.join("$", s.title, s.artist, s.album, String.valueOf(s.year),
						String.valueOf(mediaMonkey ? s.rating : s.rating * 255 / 250), String.valueOf(s.length), String.valueOf(i)));
			}
			send(sb.toString());
			break;
		case "GET_PLAYLIST_ITEM_COVER":
			int item = Integer.parseInt(arg);
			byte[] cover = item >= 0 && item < playlist.size() ? cover(playlist.get(item)) : new byte[0];
			send("PLAYLIST_ITEM_COVER:" + item + ":" + cover.length, cover);
			break;
		case "PLAYLIST_FOCUS":
			break;
		case "PLAYLIST_CLEAR_PLAYLIST":
			playlist.clear();
			active = 0;
			playing = false;
			positionMs = 0;
			modified(name);
			break;
		case "PLAYLIST_REMOVE_SONG":
			int remove = Integer.parseInt(a[1]) - (mediaMonkey ? 1 : 0);
			if (remove < 0 || remove >= playlist.size()) {
				send("PlaylistErrorMessage:" + name);
				break;
			}
			playlist.remove(remove);
			if (remove < active || active >= playlist.size())
				active = Math.max(0, active - 1);
			modified(name);
			break;
		case "PLAYLIST_MOVE_SONG":
			int from = Integer.parseInt(a[1]), to = Integer.parseInt(a[2]);
			if (from < 0 || to < 0 || from >= playlist.size() || to >= playlist.size()) {
				send("PlaylistErrorMessage:" + name);
				break;
			}
			Song moved = playlist.get(active);
			playlist.add(to, playlist.remove(from));
			active = playlist.indexOf(moved);
			modified(name);
			break;
		case "PLAYLIST_SAVE_PLAYLIST":
			if (playlists.containsKey(a[1]) && !a[2].equals("1")) {
				send("PlaylistErrorMessage:" + name + ":" + a[1] + ":PLAYLIST_EXISTS");
				break;
			}
			playlists.put(a[1], new ArrayList<>(playlist));
			modified(name + ":" + a[1]);
			break;
		case "PLAYLIST_ADD_SONG": {
			// PLAYLIST_ADD_SONG:<path>:<0|1>; the path may hold ':' itself
			int last = c.lastIndexOf(':');
			Song s = byPath(c.substring(name.length() + 1, last));
			add(name, s == null ? null : List.of(s), c.substring(last + 1));
			break;
		}
		case "PLAYLIST_ADD_SONGS": {
			String[] p = c.split(":", 4);
			List<Song> songs;
			if (p[2].equals("SONGS"))
				songs = Arrays.stream(p[3].split("@")).map(this::byPath).collect(Collectors.toList());
			else if (p[2].equals("ARTIST") || p[2].equals("ALBUM") || p[2].equals("GENRE"))
				songs = songs(s -> field(s, p[2]).equals(p[3]));
			else
				songs = where(c.split(":", 3)[2]);
			add(name, songs, p[1]);
			break;
		}
		case "PLAYLIST_ADD_SONGS_FROM_PLAYLIST": {
			String[] p = c.split(":", 3);
			add(name, playlistByKey(p[2]), p[1]);
			break;
		}
		case "PLAYLIST_ADD_ARTISTS":
		case "PLAYLIST_ADD_ALBUMS_FROM_ARTIST":
		case "PLAYLIST_ADD_ALBUMS":
		case "PLAYLIST_ADD_GENRES":
		case "PLAYLIST_ADD_PLAYLISTS": {
			String[] p = c.split(":", 3);
			List<Song> songs = new ArrayList<>();
			for (String key : p[2].split("@")) {
				if (name.equals("PLAYLIST_ADD_PLAYLISTS")) {
					List<Song> list = playlistByKey(key);
					if (list != null)
						songs.addAll(list);
				} else if (name.equals("PLAYLIST_ADD_ARTISTS"))
					songs.addAll(songs(s -> s.artist.equals(resolve(key, "ARTIST"))));
				else if (name.equals("PLAYLIST_ADD_GENRES"))
					songs.addAll(songs(s -> s.genre.equals(resolve(key, "GENRE"))));
				else if (name.equals("PLAYLIST_ADD_ALBUMS"))
					songs.addAll(songs(s -> s.album.equals(key)));
				else
					songs.addAll(songs(s -> s.artist.equals(lastArtist) && (key.equals("-1") || key.equals("*ALL_SONGS*")
							|| s.album.equals(resolve(key, "ALBUM")))));
			}
			add(name, songs, p[1]);
			break;
		}
		case "SYNCHRONIZE_LIBRARY":
			for (String request : new String[] {"DATABASE_GET_ARTIST_COUNT", "DATABASE_GET_ALBUM_COUNT", "DATABASE_GET_GENRES_COUNT",
					"DATABASE_GET_PLAYLIST_COUNT", "DATABASE_GET_ARTISTS", "DATABASE_GET_ALBUMS", "DATABASE_GET_GENRES", "DATABASE_GET_PLAYLISTS"})
				database(request, new String[] {request});
			send("LibrarySync:" + library.size());
			break;
		case "EQUALIZER_GET_ACTIVE":
			send("Equalizer:GetActive:" + (equalizerActive ? 1 : 0));
			break;
		case "EQUALIZER_SET_ACTIVE":
			equalizerActive = a[1].equals("1");
			send("Equalizer:ValuesChanged");
			break;
		case "EQUALIZER_GET_VALUES":
			send("Equalizer:Values:" + Arrays.stream(equalizer).mapToObj(String::valueOf).collect(Collectors.joining(":")));
			break;
		case "EQUALIZER_SET_VALUES":
			for (int i = 0; i < 11 && i + 1 < a.length; i++)
				equalizer[i] = Math.max(-20, Math.min(20, (int) Float.parseFloat(a[i + 1])));
			send("Equalizer:ValuesChanged");
			break;
		case "EQUALIZER_SET_VALUE":
			int position = Integer.parseInt(a[1]);
			equalizer[position == 10 ? 0 : position + 1] = Math.max(0, Math.min(63, Integer.parseInt(a[2])));
			send("Equalizer:ValuesChanged");
			break;
		case "EQUALIZER_LOAD_PRESET":
			if (presets.containsKey(a[1])) {
				equalizer = presets.get(a[1]).clone();
				send("Equalizer:Preset:Loaded:" + a[1]);
			}
			break;
		case "EQUALIZER_SAVE_PRESET":
			presets.put(a[1], equalizer.clone());
			send("Equalizer:Preset:Saved:" + a[1]);
			break;
		case "EQUALIZER_GET_PRESETS":
			send("Equalizer:Presets:" + String.join(":", presets.keySet()));
			break;
		case "EQUALIZER_WINDOW_OPEN":
			if (a[1].equals("0")) {
				equalizerWindowOpen = false;
				send("Equalizer:OpenWindow:Closed");
			} else if (equalizerWindowOpen)
				send("Equalizer:OpenWindow:AlreadyOpen");
			else if (equalizerWindowReady) {
				equalizerWindowOpen = true;
				send("Equalizer:OpenWindow:Ready");
			} else
				send("Equalizer:OpenWindow:NotReady");
			break;
		default:
			if (name.startsWith("DATABASE_"))
				database(name, a);
		}
	}

	private void database(String name, String[] a) throws IOException {
		switch (name) {
		case "DATABASE_GET_ARTIST_COUNT":
			send("DatabaseArtistCount:" + distinct("ARTIST").size());
			break;
		case "DATABASE_GET_ALBUM_COUNT":
			send("DatabaseAlbumCount:" + distinct("ALBUM").size());
			break;
		case "DATABASE_GET_GENRES_COUNT":
			send("DatabaseGenreCount:" + distinct("GENRE").size());
			break;
		case "DATABASE_GET_PLAYLIST_COUNT":
			send("DatabasePlaylistCount:" + playlists.size());
			break;
		case "DATABASE_GET_ARTISTS":
			send("DatabaseArtists:" + records("ARTIST", true));
			break;
		case "DATABASE_GET_ALBUMS":
			send("DatabaseAlbums:" + records("ALBUM", false));
			break;
		case "DATABASE_GET_GENRES":
			send("DatabaseGenres:" + records("GENRE", true));
			break;
		case "DATABASE_GET_PLAYLISTS": {
			List<String> r = new ArrayList<>();
			int id = 1;
			for (Map.Entry<String, List<Song>> p : playlists.entrySet())
				r.add((mediaMonkey ? (id++) + "@" + p.getKey() : p.getKey() + "@" + playlistPath(p.getKey())) + "@" + p.getValue().size());
			send("DatabasePlaylists:" + String.join("#", r));
			break;
		}
		case "DATABASE_GET_ALBUMS_FROM_ARTIST": {
			lastArtist = resolve(a[1], "ARTIST");
			List<String> albums = new ArrayList<>(new TreeSet<>(songs(s -> s.artist.equals(lastArtist)).stream().map(s -> s.album).collect(Collectors.toList())));
			List<String> r = new ArrayList<>();
			if (mediaMonkey)
				r.add("-1@*ALL_SONGS*@" + songs(s -> s.artist.equals(lastArtist)).size());
			for (String album : albums)
				r.add((distinct("ALBUM").indexOf(album) + 1) + "@" + album + "@" + songs(s -> s.artist.equals(lastArtist) && s.album.equals(album)).size());
			send("DatabaseAlbumsFromArtist:" + String.join("#", r));
			break;
		}
		case "DATABASE_GET_SONGS_FROM_ALBUM_AND_ARTIST": {
			String artist = a[2];
			String album = resolve(a[1], "ALBUM");
			boolean all = a[1].equals("-1") || a[1].equals("*ALL_SONGS*");
			send("DatabaseSongsFromAlbumAndArtist:" + songRecords(songs(s -> s.artist.equals(artist) && (all || s.album.equals(album)))));
			break;
		}
		case "DATABASE_GET_SONGS_FROM_ALBUM":
			send("DatabaseSongsFromAlbum:" + songRecords(songs(s -> s.album.equals(a[1]))));
			break;
		case "DATABASE_GET_SONGS_FROM_GENRE":
			send("DatabaseSongsFromGenre:" + songRecords(songs(s -> s.genre.equals(resolve(a[1], "GENRE")))));
			break;
		case "DATABASE_GET_SONGS_FROM_PLAYLIST": {
			List<Song> list = playlistByKey(String.join(":", Arrays.copyOfRange(a, 1, a.length)));
			if (list == null)
				send("DatabaseErrorMessage:" + name);
			else
				send("DatabaseSongsFromPlaylist:" + songRecords(list));
			break;
		}
		case "DATABASE_GET_SONGS_FROM_QUERY": {
			int minRating = a.length > 5 && !a[5].isEmpty() ? Integer.parseInt(a[5]) : -1; // 0..100
			List<Song> found = songs(s -> contains(s.title, a[1]) && contains(s.artist, a[2]) && contains(s.album, a[3])
					&& contains(s.genre, a[4]) && s.rating * 100 / 250 >= minRating);
			send("DatabaseSongsFromQuery:" + songRecords(found));
			break;
		}
		default:
			send("DatabaseErrorMessage:" + name);
		}
	}

	// ---- state helpers ----

	private Song current() {
		return active >= 0 && active < playlist.size() ? playlist.get(active) : null;
	}

	public long position() {
		return playing ? Math.min(current() == null ? 0 : current().length * 1000L, positionMs + System.currentTimeMillis() - startedAt) : positionMs;
	}

	private void gotoTrack(int a_Track) throws IOException {
		active = a_Track;
		positionMs = 0;
		startedAt = System.currentTimeMillis();
		send("NewTrack:" + active);
		send("State:" + (playing ? 1 : 0));
		sendNowPlaying();
	}

	private void sendNowPlaying() throws IOException {
		Song s = current();
		send("Title:" + (s == null ? "" : s.title));
		send("Artist:" + (s == null ? "" : s.artist));
		send("Album:" + (s == null ? "" : s.album));
		send("Year:" + (s == null ? "" : s.year));
		send("Rating:" + (s == null ? 0 : s.rating));
		send("TrackLength:" + (s == null ? 0 : s.length));
		send("PlaylistLength:" + playlist.size());
		send("Track:" + active);
		byte[] cover = s == null ? new byte[0] : cover(s);
		send("CoverLength:" + cover.length + "#", cover);
	}

	private void add(String a_Name, List<Song> a_Songs, String a_Next) throws IOException {
		if (a_Songs == null || a_Songs.isEmpty() || a_Songs.stream().anyMatch(Objects::isNull)) {
			send("PlaylistErrorMessage:" + a_Name);
			return;
		}
		if (a_Next.equals("1") && !playlist.isEmpty())
			playlist.addAll(active + 1, a_Songs);
		else
			playlist.addAll(a_Songs);
		modified(a_Name);
	}

	private void modified(String a_Modification) throws IOException {
		send("PlaylistModificationMessage:" + a_Modification);
		send("PlaylistLength:" + playlist.size());
	}

	private Song byPath(String a_Path) {
		return library.stream().filter(s -> s.path.equals(a_Path)).findFirst().orElse(null);
	}

	private List<Song> songs(Predicate<Song> a_Filter) {
		return library.stream().filter(a_Filter).collect(Collectors.toList());
	}

	private static String field(Song s, String a_Field) {
		switch (a_Field.toUpperCase()) {
		case "ARTIST": return s.artist;
		case "ALBUM": return s.album;
		case "GENRE": return s.genre;
		case "TITLE": return s.title;
		default: return "";
		}
	}

	/** The distinct values of a field, sorted; a value's id is its place in this list plus one. */
	private List<String> distinct(String a_Field) {
		return new ArrayList<>(new TreeSet<>(library.stream().map(s -> field(s, a_Field)).collect(Collectors.toList())));
	}

	/** An id (1-based place among the distinct values) or the value itself. */
	private String resolve(String a_Key, String a_Field) {
		List<String> values = distinct(a_Field);
		if (a_Key.matches("\\d+") && !values.contains(a_Key)) {
			int i = Integer.parseInt(a_Key) - 1;
			return i >= 0 && i < values.size() ? values.get(i) : "";
		}
		return a_Key;
	}

	private String records(String a_Field, boolean a_WithId) {
		List<String> values = distinct(a_Field);
		List<String> r = new ArrayList<>();
		for (int i = 0; i < values.size(); i++) {
			String v = values.get(i);
			r.add((a_WithId ? (i + 1) + "@" : "") + v + "@" + songs(s -> field(s, a_Field).equals(v)).size());
		}
		return String.join("#", r);
	}

	private String songRecords(List<Song> a_Songs) {
		List<String> r = new ArrayList<>();
		for (Song s : a_Songs)
			r.add(String.join("@", String.valueOf(library.indexOf(s) + 1), s.title, s.artist, s.album, s.path, String.valueOf(s.year),
					String.valueOf(mediaMonkey ? s.rating * 100 / 250 : s.rating * 255 / 250),
					String.valueOf(mediaMonkey ? s.length * 1000 : s.length), String.valueOf(s.track)));
		return String.join("#", r);
	}

	private static String playlistPath(String a_Name) {
		return "C:\\Playlists\\" + a_Name + ".m3u";
	}

	/** MediaMonkey names a playlist by its id, Winamp by its path. */
	private List<Song> playlistByKey(String a_Key) {
		int id = 1;
		for (Map.Entry<String, List<Song>> p : playlists.entrySet()) {
			if (a_Key.equals(String.valueOf(id++)) || a_Key.equals(playlistPath(p.getKey())))
				return p.getValue();
		}
		return null;
	}

	private static boolean contains(String a_Value, String a_Part) {
		return a_Value.toLowerCase().contains(a_Part.toLowerCase());
	}

	/** MediaMonkey's filter: FIELD LIKE "v" COLLATE NOCASE [AND ...], '"' doubled inside v. */
	private List<Song> where(String a_Where) {
		Matcher m = Pattern.compile("(\\w+) LIKE \"((?:[^\"]|\"\")*)\" COLLATE NOCASE").matcher(a_Where);
		List<String[]> terms = new ArrayList<>();
		while (m.find())
			terms.add(new String[] {m.group(1), m.group(2).replace("\"\"", "\"")});
		if (terms.isEmpty())
			return null;
		return songs(s -> terms.stream().allMatch(t -> like(field(s, t[0]), t[1])));
	}

	private static boolean like(String a_Value, String a_Pattern) {
		StringBuilder regex = new StringBuilder();
		for (char ch : a_Pattern.toCharArray())
			regex.append(ch == '%' ? ".*" : ch == '_' ? "." : Pattern.quote(String.valueOf(ch)));
		return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(a_Value).matches();
	}

	/** The song's cover: a small PNG in one colour computed from its album. */
	public static byte[] cover(Song s) throws IOException {
		// Every song of one album gets the same flat-coloured 64 by 64 PNG, unlike the real
		// players, which send the track's own artwork.
		BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB((s.album.hashCode() & 0xffff) / 65535f, 0.6f, 0.85f);
		for (int x = 0; x < 64; x++)
			for (int y = 0; y < 64; y++)
				image.setRGB(x, y, rgb);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(image, "png", bytes);
		return bytes.toByteArray();
	}

	public static void main(String[] args) throws Exception {
		int port = 2000;
		String player = "MediaMonkey";
		File library = new File("stubs/playerstub/library.txt");
		for (int i = 0; i + 1 < args.length; i += 2) {
			if (args[i].equals("--port"))
				port = Integer.parseInt(args[i + 1]);
			else if (args[i].equals("--player"))
				player = args[i + 1];
			else if (args[i].equals("--library"))
				library = new File(args[i + 1]);
		}
		if (!player.equals("Winamp") && !player.equals("MediaMonkey"))
			throw new IllegalArgumentException("--player is Winamp or MediaMonkey");
		PlayerStub stub = new PlayerStub(player.equals("MediaMonkey"), library);
		System.out.println("Player stand-in (" + player + ") listening on 127.0.0.1:" + stub.start(port));
		Thread.currentThread().join();
	}
}
