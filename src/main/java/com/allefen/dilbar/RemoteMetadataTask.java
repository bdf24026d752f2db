package com.allefen.dilbar;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of an audio file at a URL (http or https), or at a local path.
 */
final class RemoteMetadataTask extends TrackInfoTask<String> {

	RemoteMetadataTask(Callback callback) {
		super(callback, null);
	}

	RemoteMetadataTask(Callback callback, ExpandListener expandListener) {
		super(callback, expandListener);
	}

	@Override
	protected StreamInfo doInBackground(String... urls) {
		String url = urls[0];
		// A null URL or a task cancelled before it started gives no info without creating a
		// retriever.
		if (url == null || isCancelled()) {
			return null;
		}
		// release(), not close(): the retriever is AutoCloseable only from API 29
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			if (url.startsWith("http://") || url.startsWith("https://")) {
				// Network URLs need the overload with a header map; the empty map adds no headers.
				retriever.setDataSource(url, new HashMap<String, String>());
			} else {
				retriever.setDataSource(url);
			}
			return readTags(retriever);
		} catch (RuntimeException e) {
			// Unreachable, or not a media file
			return null;
		} finally {
			release(retriever);
		}
	}
}
