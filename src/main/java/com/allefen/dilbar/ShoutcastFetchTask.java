package com.allefen.dilbar;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Fetches the SHOUTcast v1 status page {@code http://host:port/7.html} of a stream URL and parses
 * it into a {@link StreamInfo}. The page body is one CSV line:
 * {@code currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle},
 * split into at most 7 parts because the song title may hold commas. The server sends the page
 * only to a User-Agent starting with "Mozilla"; other clients get the audio stream.
 */
final class ShoutcastFetchTask extends TrackInfoTask<String> {

	/**
	 * Told about a lookup of a screen's stream item, on the main thread.
	 */
	interface LookupCallback {
		/**
		 * Always called last: the server's status, or null when the lookup failed (then after
		 * {@link #onStatus}).
		 */
		void onResult(StreamInfo info);

		/**
		 * Called when the lookup failed, before {@code onResult(null)}.
		 *
		 * @param url the URL given to {@code execute}
		 * @param code -1 no usable status page, -2 network failure (worth trying again),
		 *        -3 a page that could not be parsed
		 */
		void onStatus(String url, int code);
	}

	/** No usable status page: bad URL, an HTTP error, or a reply that is not a page. */
	static final int NO_STATUS_PAGE = -1;
	/** The server could not be reached or the reply broke off; worth trying again later. */
	static final int NETWORK_FAILURE = -2;
	/** A page came back, but its body is not the status line. */
	static final int UNPARSABLE_PAGE = -3;

	private static final String USER_AGENT = "Mozilla/5.0 (compatible; Dilbar)";
	private static final int TIMEOUT_MS = 10000;
	/** More than a status page ever needs; stops reading a server that answers with audio. */
	private static final int MAX_PAGE_BYTES = 16 * 1024;

	private final LookupCallback lookupCallback;
	/**
	 * Written in doInBackground and read in onPostExecute; failure only counts when the result is
	 * null.
	 */
	private String url;
	private int failure;

	ShoutcastFetchTask(TrackInfoTask.Callback callback) {
		super(callback, null);
		lookupCallback = null;
	}

	ShoutcastFetchTask(LookupCallback lookupCallback) {
		super(null, null);
		this.lookupCallback = lookupCallback;
	}

	@Override
	protected StreamInfo doInBackground(String... urls) {
		// A null URL is reported as NO_STATUS_PAGE through the MalformedURLException of
		// fetchStatusPage.
		url = urls[0];
		String page;
		try {
			// The MalformedURLException catch must stay before the IOException one, as it is a
			// subclass.
			page = fetchStatusPage(url);
		} catch (MalformedURLException e) {
			failure = NO_STATUS_PAGE;
			return null;
		} catch (IOException e) {
			failure = NETWORK_FAILURE;
			return null;
		}
		if (page == null) {
			failure = NO_STATUS_PAGE;
			return null;
		}
		StreamInfo info = parse(page);
		if (info == null) {
			failure = UNPARSABLE_PAGE;
		}
		return info;
	}

	@Override
	protected void onPostExecute(StreamInfo info) {
		if (lookupCallback != null) {
			if (info == null) {
				// onStatus comes before onResult, as LookupCallback promises.
				lookupCallback.onStatus(url, failure);
			}
			lookupCallback.onResult(info);
		}
		// Runs the base Callback, if one was given, after the LookupCallback.
		super.onPostExecute(info);
	}

	/**
	 * @return the page, or null if the server answered with an error or not with text
	 */
	private String fetchStatusPage(String streamUrl) throws IOException {
		if (streamUrl == null) {
			throw new MalformedURLException("no URL");
		}
		URL stream = new URL(streamUrl);
		URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
		HttpURLConnection connection;
		try {
			// Non-http schemes such as file: return another connection type; the failed cast is
			// reported as a bad URL.
			connection = (HttpURLConnection) statusPage.openConnection();
		} catch (ClassCastException e) {
			throw new MalformedURLException("not an http URL: " + streamUrl);
		}
		try {
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			connection.setRequestProperty("User-Agent", USER_AGENT);
			// A failed connect or read here throws IOException, counted as NETWORK_FAILURE.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			String contentType = connection.getContentType();
			// A reply without a Content-Type is still read as a page.
			if (contentType != null && !contentType.toLowerCase(Locale.US).startsWith("text/")) {
				return null;
			}
			try (InputStream in = connection.getInputStream()) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int n;
				// The cap is checked before each read, so the page can exceed it by less than one
				// buffer; a cancel returns what was read so far.
				while (bytes.size() < MAX_PAGE_BYTES && !isCancelled() && (n = in.read(buffer)) != -1) {
					bytes.write(buffer, 0, n);
				}
				return new String(bytes.toByteArray(), charsetOf(contentType));
			}
		} finally {
			// Runs on the early returns as well.
			connection.disconnect();
		}
	}

	/**
	 * The charset named in the Content-Type, else ISO-8859-1 (the HTTP default for text).
	 */
	private static Charset charsetOf(String contentType) {
		if (contentType != null) {
			int i = contentType.toLowerCase(Locale.US).indexOf("charset=");
			if (i >= 0) {
				// 8 is the length of "charset="; "text/html; charset=\"UTF-8\"" gives UTF-8.
				String name = contentType.substring(i + 8).split(";")[0].trim().replace("\"", "");
				try {
					// Bad or unsupported names throw IllegalCharsetNameException or
					// UnsupportedCharsetException, both runtime exceptions.
					return Charset.forName(name);
				} catch (RuntimeException e) {
					// Unknown charset: use the default
				}
			}
		}
		return StandardCharsets.ISO_8859_1;
	}

	/**
	 * Parses the CSV line inside the page's body, e.g.
	 * {@code <html><body>3,1,10,100,5,128,Artist - Song, Part 1</body></html>}.
	 *
	 * @return the status, or null if the body is not a status line
	 */
	private static StreamInfo parse(String page) {
		// Only the tags are lower-cased: the indexes found in lower must fit page too.
		String lower = page.replaceAll("(?i)<(/?)body", "<$1body");
		int bodyTag = lower.indexOf("<body");
		if (bodyTag < 0) {
			return null;
		}
		// Without a '>' after "<body", indexOf gives -1 and start 0, which is rejected below.
		int start = lower.indexOf('>', bodyTag) + 1;
		// A missing "</body>" means the line runs to the end of the page.
		int end = lower.indexOf("</body>", start);
		if (start <= 0) {
			return null;
		}
		// Limit 7 keeps the title's commas; six fields mean no title, fewer are rejected.
		String[] fields = page.substring(start, end >= 0 ? end : page.length()).trim().split(",", 7);
		if (fields.length < 6) {
			return null;
		}
		try {
			return new StreamInfo(
					Integer.parseInt(fields[0].trim()),
					Integer.parseInt(fields[1].trim()),
					Integer.parseInt(fields[2].trim()),
					Integer.parseInt(fields[3].trim()),
					Integer.parseInt(fields[4].trim()),
					Integer.parseInt(fields[5].trim()),
					fields.length == 7 ? fields[6].trim() : "");
		} catch (NumberFormatException e) {
			// One non-numeric field rejects the whole page.
			return null;
		}
	}
}
