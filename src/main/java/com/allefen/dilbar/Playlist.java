package com.allefen.dilbar;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks, with its current track, play order and modes.
 *
 * A playlist is made by a PlaylistExpander, either on the UI thread from the screen's four
 * string arrays as they are (fromResources), or on a playlist manager's worker thread, where each
 * expandable entry (an M3U playlist or an RSS feed at an http(s) URL) is fetched and split into
 * one remote track per entry (expand). A PlaylistFile saves a playlist as JSON in the app's files
 * and loads it again.
 *
 * The track list does not change once a playlist is built; the current index and the shuffle
 * order do.
 */
public class Playlist {

	private static final String TAG = "Playlist";

	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum ShuffleMode {
		SEQUENTIAL, SHUFFLE
	}

	/** Why the playlist moves on: a user's step, or the end of the track being played. */
	public enum AdvanceMode {
		MANUAL, AUTOMATIC
	}

	/** How a playlist is expanded; the screens ask for AUTOMATIC. */
	public enum ExpandMode {
		AUTOMATIC
	}

	/** Identity of the playlist: every version of one screen's playlist has the same id. */
	public String id;
	public String name;
	/** Asset sub-folder of the ASSET tracks (may be null or ""): asset name = folder + "/" + uri. */
	public String folder;
	public String description;
	public String author;
	public String language;
	/** Class name of the screen that shows this playlist, or null; the playback notification opens it. */
	public String ownerClassName;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	/**
	 * Saved to and restored from the playlist file.
	 */
	public AudioService.State playerState = AudioService.State.Stopped;

	private final List<AudioItem> items = new ArrayList<>();
	/**
	 * Volatile, because threads other than the one that built the playlist read and set it.
	 */
	private volatile int currentIndex = -1;
	/** Play order while shuffled, a permutation of the item indexes; null until shuffle(). */
	private volatile int[] order;
	/** When the track list was built (expanded), in ms since the epoch; saved with the playlist. */
	private long expandedMillis;

	private Playlist() {
	}

	/**
	 * True when some entry of the arrays is of an expandable kind (m3u or rss), which the
	 * playlist manager must fetch on its worker thread. Reads only the resources.
	 */
	public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesArrayId);
		String[] files = resources.getStringArray(filesArrayId);
		for (int i = 0; i < files.length; i++) {
			// types may be shorter than files; a missing type is passed as null.
			if (AudioItem.Type.fromString(at(types, i), files[i]).isExpandable()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Called by the screens just before they compare their playlist with the service's. Logs the
	 * calling method when debug logging is on for the tag "Playlist" (adb shell setprop
	 * log.tag.Playlist DEBUG).
	 */
	public static void trace() {
		if (Log.isLoggable(TAG, Log.DEBUG)) {
			StackTraceElement[] stack = new Throwable().getStackTrace();
			// stack[1] is the method that called trace().
			Log.d(TAG, "comparing playlists in " + (stack.length > 1 ? stack[1] : "?"));
		}
	}

	/** True when the other playlist has the same identity (id), whatever version of it it is. */
	public boolean isSame(Playlist other) {
		// Two playlists without an id are the same only when they are one object.
		return other != null && (other == this || (id != null && id.equals(other.id)));
	}

	/**
	 * True when o is this playlist, or a version of it with the same tracks in the same order and
	 * the same current index.
	 */
	public boolean matches(Object o) {
		if (o == this) {
			return true;
		}
		if (!(o instanceof Playlist)) {
			return false;
		}
		Playlist other = (Playlist) o;
		// Modes, shuffle order and the descriptive fields are not compared.
		if (!isSame(other) || currentIndex != other.currentIndex || items.size() != other.items.size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!AudioItem.areSame(items.get(i), other.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	/** Index of the current track, or -1 when there is none. */
	public int getCurrentIndex() {
		return currentIndex;
	}

	/** Makes the track at index current; an invalid index leaves no current track. */
	public void setCurrentIndex(int index) {
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/** The track at index, or null for an invalid index. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public int size() {
		return items.size();
	}

	/** Index of the first track that isSameAs item, or -1. */
	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameAs(item)) {
				return i;
			}
		}
		return -1;
	}

	/** Index of the first track with this URI, or -1. */
	public int indexOf(String uri) {
		if (uri != null) {
			for (int i = 0; i < items.size(); i++) {
				if (uri.equals(items.get(i).uri)) {
					return i;
				}
			}
		}
		return -1;
	}

	public boolean isCurrentIndex(int index) {
		// -1 means no current track, so isCurrentIndex(-1) must not report true.
		return index != -1 && index == currentIndex;
	}

	/** The URI of the track at index (the cache key), or null for an invalid index. */
	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	/** Makes a new random play order, which starts with the current track. */
	public void shuffle() {
		List<Integer> indexes = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			indexes.add(i);
		}
		Collections.shuffle(indexes);
		int current = currentIndex;
		if (isValidIndex(current)) {
			// Integer.valueOf makes this remove the value, not the element at that position. The
			// current track is then put first.
			indexes.remove(Integer.valueOf(current));
			indexes.add(0, current);
		}
		int[] newOrder = new int[indexes.size()];
		for (int i = 0; i < newOrder.length; i++) {
			newOrder[i] = indexes.get(i);
		}
		// A whole new array replaces the old one, so a reader of the volatile field never sees it
		// half filled.
		order = newOrder;
	}

	/** True when both playlists have the same shuffle order (or neither was shuffled). */
	public boolean hasSameOrder(Playlist other) {
		// Two unshuffled playlists (order null) count as having the same order.
		return other != null && Arrays.equals(order, other.order);
	}

	/** Steps back in the play order; before the first track it wraps to the last. */
	public void previous() {
		int n = items.size();
		if (n == 0) {
			currentIndex = -1;
			return;
		}
		int[] sequence = playOrder();
		// With no current track, position is -1, so previous goes to the last track of the order,
		// just as it does from the first.
		int position = positionOf(sequence, currentIndex);
		currentIndex = position > 0 ? sequence[position - 1] : sequence[n - 1];
	}

	/**
	 * Steps on in the play order (the shuffle order while shuffled). An AUTOMATIC step stays on the
	 * track when repeating one track, and after the last track wraps to the first only when
	 * repeating all tracks: otherwise no track is current afterwards (-1). A MANUAL step always
	 * moves on and wraps.
	 */
	public void next(AdvanceMode mode) {
		int n = items.size();
		if (n == 0) {
			currentIndex = -1;
			return;
		}
		if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			// Stays put only when there is a current track; without one, the step goes to the
			// first track.
			return;
		}
		int[] sequence = playOrder();
		// Without a current track, position is -1, so the step lands on the first track of the
		// order.
		int position = positionOf(sequence, currentIndex);
		if (position + 1 < n) {
			currentIndex = sequence[position + 1];
		} else if (mode == AdvanceMode.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = sequence[0];
		} else {
			currentIndex = -1;
		}
	}

	private int[] playOrder() {
		int n = items.size();
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			int[] shuffled = order;
			// A missing order, or one of the wrong length, is replaced by a new shuffle, which
			// also sets the field.
			if (shuffled == null || shuffled.length != n) {
				shuffle();
				shuffled = order;
			}
			return shuffled;
		}
		int[] sequence = new int[n];
		for (int i = 0; i < n; i++) {
			sequence[i] = i;
		}
		return sequence;
	}

	private static int positionOf(int[] sequence, int index) {
		for (int i = 0; i < sequence.length; i++) {
			if (sequence[i] == index) {
				return i;
			}
		}
		return -1;
	}

	private static String at(String[] strings, int index) {
		// Null or shorter arrays give null for the missing entries.
		return strings != null && index < strings.length ? strings[index] : null;
	}

	/**
	 * Makes a Playlist. The screens set path, modes and owner and either build an empty
	 * placeholder or list their resource arrays as they are (fromResources, no I/O). The playlist
	 * managers make one with (id, name), copy the playlist's other fields, and expand the arrays on
	 * their worker thread, fetching expandable entries; cancel() stops that from another thread.
	 */
	public static class PlaylistExpander {

		private static final int CONNECT_TIMEOUT_MILLIS = 15000;
		private static final int READ_TIMEOUT_MILLIS = 30000;
		private static final int MAX_FETCH_BYTES = 4 * 1024 * 1024;

		public String id;
		/** The playlist's asset sub-folder, e.g. "Audio417854/playlist_850936_686881_417854". */
		public String path;
		public ExpandMode expandMode;
		public ShuffleMode shuffleMode;
		public RepeatMode repeatMode;
		public String ownerClassName;
		public String description;
		public String author;
		public String language;

		private final String name;
		private final List<AudioItem> items = new ArrayList<>();
		private volatile boolean cancelled;
		private volatile boolean running;
		private volatile boolean failed;
		private volatile HttpURLConnection connection;

		/**
		 * An expander for a screen; the playlist is named after the activity's title. Without an id
		 * the playlist's id is its path (or else the owner class name).
		 */
		public PlaylistExpander(Context context) {
			this(null, titleOf(context));
		}

		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		private static String titleOf(Context context) {
			CharSequence title = context instanceof Activity ? ((Activity) context).getTitle() : null;
			return title != null ? title.toString() : null;
		}

		/** Adds the entries of the four arrays as they are, without fetching anything. */
		public PlaylistExpander fromResources(Context context, int files, int titles, int descriptions, int types) {
			Resources resources = context.getResources();
			addEntries(resources.getStringArray(files), resources.getStringArray(titles),
					resources.getStringArray(descriptions), resources.getStringArray(types), false);
			return this;
		}

		/**
		 * Adds the entries of the arrays, replacing each expandable one with the tracks fetched from
		 * its URL. Blocks on the network: call it on a worker thread. A failed fetch makes build()
		 * return null; cancel() ends the work early.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			running = true;
			try {
				addEntries(files, titles, descriptions, types, true);
			} finally {
				running = false;
			}
			return this;
		}

		/** The playlist, or null when expanding failed or was cancelled. */
		public Playlist build() {
			if (cancelled || failed) {
				return null;
			}
			Playlist playlist = new Playlist();
			// The id falls back to the asset path, then to the owner class name.
			playlist.id = id != null ? id : (path != null ? path : ownerClassName);
			playlist.name = name;
			playlist.folder = path;
			playlist.description = description;
			playlist.author = author;
			playlist.language = language;
			playlist.ownerClassName = ownerClassName;
			if (repeatMode != null) {
				playlist.repeatMode = repeatMode;
			}
			if (shuffleMode != null) {
				playlist.shuffleMode = shuffleMode;
			}
			// Copied, so the built playlist does not share the expander's list.
			playlist.items.addAll(items);
			// Stamped at build time, also for playlists that fetched nothing.
			playlist.expandedMillis = System.currentTimeMillis();
			// A shuffled playlist gets a fresh order. No track is current yet, so none is put
			// first.
			if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
			return playlist;
		}

		/** Stops a running expansion; safe to call from any thread. */
		public void cancel() {
			// Closing the connection makes a blocked connect or read fail at once. Between fetches
			// there is no connection, and the loop checks the flag instead.
			cancelled = true;
			HttpURLConnection current = connection;
			if (current != null) {
				current.disconnect();
			}
		}

		public boolean isCancelled() {
			return cancelled;
		}

		/** True while expand() is working. */
		public boolean isRunning() {
			return running;
		}

		private void addEntries(String[] files, String[] titles, String[] descriptions, String[] types,
				boolean fetch) {
			// Stops at the first failed fetch or at a cancel; build() then returns null whatever
			// was added.
			for (int i = 0; i < files.length && !cancelled && !failed; i++) {
				// Entries are trimmed; a null entry stays null.
				String uri = files[i] != null ? files[i].trim() : null;
				AudioItem.Type type = AudioItem.Type.fromString(at(types, i), uri);
				if (fetch && type.isExpandable()) {
					try {
						byte[] body = fetch(uri);
						// null means the fetch was cancelled; nothing is added.
						if (body != null) {
							items.addAll(type == AudioItem.Type.M3U ? parseM3u(uri, body) : parseRss(uri, body));
						}
					} catch (IOException | XmlPullParserException e) {
						// After a cancel the failure usually comes from the closed connection, so
						// it is neither logged nor counted as a failure.
						if (!cancelled) {
							Log.w(TAG, "cannot expand " + uri, e);
							failed = true;
						}
					}
				} else {
					items.add(new AudioItem(uri, at(titles, i), at(descriptions, i), type));
				}
			}
		}

		/** The body of an http(s) URL, or null when cancelled. */
		private byte[] fetch(String uri) throws IOException {
			if (!AudioItem.isHttpUri(uri)) {
				throw new IOException("not an http(s) URL: " + uri);
			}
			HttpURLConnection http = (HttpURLConnection) new URL(uri).openConnection();
			// Published before connecting so cancel() can close it. The flag check below covers a
			// cancel that came before the field was set.
			connection = http;
			try {
				if (cancelled) {
					return null;
				}
				http.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
				http.setReadTimeout(READ_TIMEOUT_MILLIS);
				int code = http.getResponseCode();
				// Any 2xx status is accepted. HttpURLConnection follows redirects itself only
				// within one protocol, so a redirect between http and https ends here as an error.
				if (code < 200 || code >= 300) {
					throw new IOException("HTTP " + code + " for " + uri);
				}
				try (InputStream in = http.getInputStream()) {
					ByteArrayOutputStream body = new ByteArrayOutputStream();
					byte[] buffer = new byte[8192];
					int n;
					while ((n = in.read(buffer)) != -1) {
						if (cancelled) {
							return null;
						}
						body.write(buffer, 0, n);
						// The check runs after each write, so the body is at most one buffer past
						// 4 MiB (4,194,304 bytes) when it fires.
						if (body.size() > MAX_FETCH_BYTES) {
							throw new IOException("too large: " + uri);
						}
					}
					return cancelled ? null : body.toByteArray();
				}
			} finally {
				// Cleared first, so a cancel from here on finds no connection.
				connection = null;
				http.disconnect();
			}
		}

		/** One remote track per URL line; an #EXTINF line gives the title of the next one. */
		private static List<AudioItem> parseM3u(String base, byte[] body) throws IOException {
			List<AudioItem> tracks = new ArrayList<>();
			// The playlist is read as UTF-8, whatever the server says.
			String text = new String(body, StandardCharsets.UTF_8);
			String title = null;
			// Any of CRLF, CR or LF ends a line.
			for (String line : text.split("\r\n|\r|\n")) {
				// Drops a byte-order mark, which may lead the first line.
				line = line.replace("\uFEFF", "").trim();
				if (line.isEmpty()) {
					continue;
				}
				if (line.startsWith("#")) {
					// Matched without regard to case. The title is everything after the first
					// comma, e.g. "#EXTINF:123,A, B" gives "A, B".
					if (line.regionMatches(true, 0, "#EXTINF:", 0, 8)) {
						int comma = line.indexOf(',');
						title = comma >= 0 ? line.substring(comma + 1).trim() : null;
					}
					continue;
				}
				// Relative entries are resolved against the playlist's URL. A line that is not a
				// valid URL throws and fails the whole expansion.
				String uri = new URL(new URL(base), line).toString();
				tracks.add(new AudioItem(uri, title != null && !title.isEmpty() ? title : lastSegment(uri), null,
						AudioItem.Type.REMOTE));
				// An #EXTINF title applies only to the next URL line.
				title = null;
			}
			return tracks;
		}

		/** One remote track per <item> with an <enclosure url>, titled and described by the item. */
		private static List<AudioItem> parseRss(String base, byte[] body) throws IOException, XmlPullParserException {
			List<AudioItem> tracks = new ArrayList<>();
			XmlPullParser parser = Xml.newPullParser();
			// No encoding is given, so the parser takes it from the XML declaration or the bytes.
			parser.setInput(new ByteArrayInputStream(body), null);
			boolean inItem = false;
			String title = null;
			String description = null;
			String url = null;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				// Only plain RSS elements count: <itunes:title> and the like are in a namespace.
				String namespace = parser.getNamespace();
				boolean plain = namespace == null || namespace.isEmpty();
				if (event == XmlPullParser.START_TAG && plain) {
					String tag = parser.getName();
					if ("item".equals(tag)) {
						inItem = true;
						// Clears the values from the previous item.
						title = description = url = null;
					} else if (inItem && "title".equals(tag)) {
						// nextText() throws when the element holds child elements, which fails the
						// whole expansion.
						title = parser.nextText().trim();
					} else if (inItem && "description".equals(tag)) {
						description = parser.nextText().trim();
					} else if (inItem && "enclosure".equals(tag) && url == null) {
						url = parser.getAttributeValue(null, "url");
					}
				} else if (event == XmlPullParser.END_TAG && plain && "item".equals(parser.getName())) {
					// Items without an enclosure URL are skipped.
					if (url != null && !url.trim().isEmpty()) {
						String uri = new URL(new URL(base), url.trim()).toString();
						tracks.add(new AudioItem(uri, title != null && !title.isEmpty() ? title : lastSegment(uri),
								description, AudioItem.Type.REMOTE));
					}
					inItem = false;
				}
			}
			return tracks;
		}

		/**
		 * The text after the last '/', with query and fragment removed, e.g.
		 * ".../dir/song.mp3?x=1#t" gives "song.mp3". A URI ending in '/' gives "".
		 */
		private static String lastSegment(String uri) {
			String path = uri;
			int end = path.length();
			for (char c : new char[] {'?', '#'}) {
				int at = path.indexOf(c);
				if (at >= 0 && at < end) {
					end = at;
				}
			}
			path = path.substring(0, end);
			return path.substring(path.lastIndexOf('/') + 1);
		}
	}

	/**
	 * A playlist saved as JSON in the app's files (Context.openFileInput/openFileOutput). Made with
	 * () to read one, or with (Playlist) to write one. A read can be cancelled from another thread
	 * by setting state to State.CANCELLED; a write always runs to the end.
	 */
	public static class PlaylistFile {

		public enum State {
			IDLE, RUNNING, DONE, FAILED, CANCELLED
		}

		public volatile State state = State.IDLE;
		/** When the playlist read or written was expanded, in ms since the epoch. */
		public long timestamp;

		private final Playlist source;
		private Playlist loaded;

		public PlaylistFile() {
			source = null;
		}

		public PlaylistFile(Playlist playlist) {
			source = playlist;
			timestamp = playlist != null ? playlist.expandedMillis : 0;
		}

		/**
		 * Reads and parses the file. Returns early, without a playlist, when cancelled.
		 *
		 * @throws java.io.FileNotFoundException when there is no such file
		 * @throws IOException when it cannot be read or is not a playlist file
		 */
		public void read(Context context, String fileName) throws IOException {
			// Cancelled before starting: returns with no playlist and the state left CANCELLED.
			if (!begin()) {
				return;
			}
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try (InputStream in = context.openFileInput(fileName)) {
					byte[] buffer = new byte[8192];
					int n;
					while ((n = in.read(buffer)) != -1) {
						if (isCancelled()) {
							// Returns without parsing; the state stays CANCELLED and no playlist
							// is set.
							return;
						}
						bytes.write(buffer, 0, n);
					}
				}
				Playlist playlist = fromJson(new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8)));
				loaded = playlist;
				timestamp = playlist.expandedMillis;
				end(State.DONE);
			} catch (JSONException | IllegalArgumentException e) {
				end(State.FAILED);
				throw new IOException("not a playlist file: " + fileName, e);
			} catch (IOException e) {
				end(State.FAILED);
				throw e;
			}
		}

		/** Writes the playlist, replacing the file only once the whole text is written. */
		public void write(Context context, String fileName) throws IOException {
			// The result is ignored, so a write runs even after a cancel; end() then leaves the
			// state CANCELLED.
			begin();
			try {
				if (source == null) {
					throw new IOException("no playlist to write");
				}
				byte[] bytes = toJson(source).toString().getBytes(StandardCharsets.UTF_8);
				// Written to a separate file first, so a failed write leaves the old file as it
				// was.
				String partName = fileName + ".part";
				try (FileOutputStream out = context.openFileOutput(partName, Context.MODE_PRIVATE)) {
					out.write(bytes);
				}
				File part = context.getFileStreamPath(partName);
				if (!part.renameTo(context.getFileStreamPath(fileName))) {
					part.delete();
					throw new IOException("cannot replace " + fileName);
				}
				timestamp = source.expandedMillis;
				end(State.DONE);
			} catch (JSONException e) {
				end(State.FAILED);
				throw new IOException("cannot write " + fileName, e);
			} catch (IOException e) {
				end(State.FAILED);
				throw e;
			}
		}

		/** The playlist read, or null when none was. */
		public Playlist getPlaylist(Context context) {
			return loaded;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public boolean hasFailed() {
			return state == State.FAILED;
		}

		/** True while reading or writing. */
		public boolean isRunning() {
			return state == State.RUNNING;
		}

		/** Marks the work as running, unless it was cancelled before it started. */
		private synchronized boolean begin() {
			if (state == State.CANCELLED) {
				return false;
			}
			state = State.RUNNING;
			return true;
		}

		/** Records how the work ended; a cancel stays recorded. */
		private synchronized void end(State endState) {
			if (state != State.CANCELLED) {
				state = endState;
			}
		}

		private static JSONObject toJson(Playlist playlist) throws JSONException {
			JSONObject json = new JSONObject();
			// putOpt leaves null values out, and string() reads a missing key back as null.
			json.putOpt("id", playlist.id);
			json.putOpt("name", playlist.name);
			json.putOpt("folder", playlist.folder);
			json.putOpt("description", playlist.description);
			json.putOpt("author", playlist.author);
			json.putOpt("language", playlist.language);
			json.putOpt("ownerClassName", playlist.ownerClassName);
			json.putOpt("repeatMode", playlist.repeatMode != null ? playlist.repeatMode.name() : null);
			json.putOpt("shuffleMode", playlist.shuffleMode != null ? playlist.shuffleMode.name() : null);
			json.putOpt("playerState", playlist.playerState != null ? playlist.playerState.name() : null);
			// Saved even when it is -1.
			json.put("currentIndex", playlist.currentIndex);
			int[] order = playlist.order;
			if (order != null) {
				JSONArray orderJson = new JSONArray();
				for (int index : order) {
					orderJson.put(index);
				}
				json.put("order", orderJson);
			}
			// Required when reading: a file without it is rejected.
			json.put("expanded", playlist.expandedMillis);
			JSONArray itemsJson = new JSONArray();
			for (AudioItem item : playlist.items) {
				JSONObject itemJson = new JSONObject();
				itemJson.putOpt("uri", item.uri);
				itemJson.putOpt("title", item.title);
				itemJson.putOpt("description", item.description);
				itemJson.putOpt("artist", item.artist);
				itemJson.putOpt("album", item.album);
				itemJson.putOpt("year", item.year);
				itemJson.putOpt("type", item.type != null ? item.type.name() : null);
				itemsJson.put(itemJson);
			}
			json.put("items", itemsJson);
			return json;
		}

		private static Playlist fromJson(JSONObject json) throws JSONException {
			Playlist playlist = new Playlist();
			playlist.id = string(json, "id");
			playlist.name = string(json, "name");
			playlist.folder = string(json, "folder");
			playlist.description = string(json, "description");
			playlist.author = string(json, "author");
			playlist.language = string(json, "language");
			playlist.ownerClassName = string(json, "ownerClassName");
			// A missing mode or state keeps the default.
			String repeatMode = string(json, "repeatMode");
			if (repeatMode != null) {
				playlist.repeatMode = RepeatMode.valueOf(repeatMode);
			}
			String shuffleMode = string(json, "shuffleMode");
			if (shuffleMode != null) {
				playlist.shuffleMode = ShuffleMode.valueOf(shuffleMode);
			}
			String playerState = string(json, "playerState");
			if (playerState != null) {
				playlist.playerState = AudioService.State.valueOf(playerState);
			}
			playlist.expandedMillis = json.getLong("expanded");
			JSONArray itemsJson = json.getJSONArray("items");
			for (int i = 0; i < itemsJson.length(); i++) {
				JSONObject itemJson = itemsJson.getJSONObject(i);
				AudioItem item = new AudioItem();
				item.uri = string(itemJson, "uri");
				item.title = string(itemJson, "title");
				item.description = string(itemJson, "description");
				item.artist = string(itemJson, "artist");
				item.album = string(itemJson, "album");
				item.year = string(itemJson, "year");
				String type = string(itemJson, "type");
				// A missing type stays null.
				item.type = type != null ? AudioItem.Type.valueOf(type) : null;
				playlist.items.add(item);
			}
			// Set after the items are in, so an index out of range becomes -1.
			playlist.setCurrentIndex(json.optInt("currentIndex", -1));
			JSONArray orderJson = json.optJSONArray("order");
			// An order whose length differs from the item count is dropped; playOrder() makes a
			// new one when needed.
			if (orderJson != null && orderJson.length() == playlist.items.size()) {
				int[] order = new int[orderJson.length()];
				for (int i = 0; i < order.length; i++) {
					order[i] = orderJson.getInt(i);
				}
				// The order must hold each index from 0 to n-1 exactly once, e.g. [2, 0, 1] sorts
				// to [0, 1, 2]. Anything else rejects the file.
				int[] sorted = order.clone();
				Arrays.sort(sorted);
				for (int i = 0; i < sorted.length; i++) {
					if (sorted[i] != i) {
						throw new JSONException("order is not a permutation of the items");
					}
				}
				playlist.order = order;
			}
			return playlist;
		}

		private static String string(JSONObject json, String key) throws JSONException {
			return json.isNull(key) ? null : json.getString(key);
		}
	}
}
