package com.allefen.dilbar;

/**
 * What a SHOUTcast server reports about its stream on the status page 7.html. A lookup that failed
 * is passed on as null; {@link #empty()} is the shared "no stream data" value, which the screens
 * tell apart by identity and show like null: the item's own title and description only.
 */
final class StreamInfo {

	/**
	 * Screens compare against this instance by identity, so a parsed all-zero status is still a
	 * real result, not "no data".
	 */
	private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

	/** Listeners connected now. */
	final int currentListeners;
	/** The server's "streamstatus": != 0 when the source is on air. */
	final int serverStatus;
	/**
	 * All fields are final, so one instance, EMPTY included, can be shared between threads.
	 */
	final int peakListeners;
	final int maxListeners;
	final int uniqueListeners;
	/** In kbit/s. */
	final int bitrate;
	private final String songTitle;

	/**
	 * Arguments in the order of the status page's CSV line.
	 */
	StreamInfo(int currentListeners, int serverStatus, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.serverStatus = serverStatus;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		// Keeps getSongTitle from ever returning null.
		this.songTitle = songTitle != null ? songTitle : "";
	}

	/**
	 * The one "no stream data" instance.
	 */
	static StreamInfo empty() {
		return EMPTY;
	}

	/**
	 * The song now playing; "" when the server gave none, never null.
	 */
	String getSongTitle() {
		return songTitle;
	}
}
