package com.allefen.dilbar;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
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
		if (url == null || isCancelled()) {
			return null;
		}
		try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
			if (url.startsWith("http://") || url.startsWith("https://")) {
				retriever.setDataSource(url, new HashMap<String, String>());
			} else {
				retriever.setDataSource(url);
			}
			return readTags(retriever);
		} catch (IOException | RuntimeException e) {
			// Unreachable, or not a media file
			return null;
		}
	}
}
