package com.allefen.dilbar;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset through its file descriptor, which it closes. The asset must be
 * stored uncompressed, or {@code AssetManager.openFd} fails before this task runs.
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

	/**
	 * Without an expand listener only the callback learns the result.
	 */
	AssetInfoTask(Callback callback) {
		super(callback, null);
	}

	AssetInfoTask(Callback callback, ExpandListener expandListener) {
		super(callback, expandListener);
	}

	@Override
	protected StreamInfo doInBackground(AssetFileDescriptor... files) {
		// release(), not close(): the retriever is AutoCloseable only from API 29
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		// try-with-resources closes the descriptor on every path, including cancellation and read
		// errors, and does so before the finally block runs.
		try (AssetFileDescriptor file = files[0]) {
			// A task cancelled before it starts reading returns null, so the callback takes the
			// same path as for a failed read.
			if (isCancelled()) {
				return null;
			}
			// Offset and length are needed because the descriptor of an uncompressed asset points
			// into the package file; without them the retriever would read the whole package.
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			return readTags(retriever);
		} catch (IOException | RuntimeException e) {
			// Not a readable media file
			return null;
		} finally {
			// Releases the native retriever on every path, after the descriptor has already been
			// closed.
			release(retriever);
		}
	}
}
