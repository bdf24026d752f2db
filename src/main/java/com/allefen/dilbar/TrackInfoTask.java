package com.allefen.dilbar;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the track info lookups a screen runs behind its progress dialog and cancels from it.
 * The result goes to the {@link Callback} on the main thread: a {@link StreamInfo}, or null when
 * the lookup failed. After {@code cancel(true)} nothing is delivered.
 * <p>
 * Tasks that read a file's tags ({@link AssetInfoTask}, {@link RemoteMetadataTask}) answer
 * {@link StreamInfo#empty()} on success and then hand the tags to their {@link ExpandListener},
 * if they were given one.
 *
 * @param <P> what {@code execute} gets: a URL or an asset file descriptor
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, StreamInfo> {

	/**
	 * Told when a lookup has finished.
	 */
	interface Callback {
		/**
		 * @param info the result, {@link StreamInfo#empty()} when there is no stream data, null if
		 *        the lookup failed
		 */
		void onComplete(StreamInfo info);
	}

	private final Callback callback;
	private final ExpandListener expandListener;
	/** The tags read by doInBackground, for the ExpandListener. */
	private TrackInfo trackInfo;

	TrackInfoTask(Callback callback, ExpandListener expandListener) {
		this.callback = callback;
		this.expandListener = expandListener;
	}

	/** Frees the retriever; it is AutoCloseable only from API 29. */
	static void release(MediaMetadataRetriever retriever) {
		// A failing release is ignored: the retriever is of no further use either way.
		try {
			retriever.release();
		} catch (IOException | RuntimeException e) {
			// Nothing left to free
		}
	}

	/**
	 * Reads the tags of the retriever's data source and keeps them for the ExpandListener.
	 *
	 * @return {@link StreamInfo#empty()}: a file has no stream data
	 */
	final StreamInfo readTags(MediaMetadataRetriever retriever) {
		// Kept in a field rather than returned, since the result slot carries the StreamInfo.
		// onPostExecute reads it on the main thread after doInBackground has finished.
		trackInfo = new TrackInfo(
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
		return StreamInfo.empty();
	}

	@Override
	protected void onPostExecute(StreamInfo info) {
		// The callback runs before the ExpandListener gets the tags.
		if (callback != null) {
			callback.onComplete(info);
		}
		// A null result means the lookup failed, so the tags are skipped. trackInfo is still null
		// here if readTags was never called.
		if (info != null && expandListener != null) {
			expandListener.onTrackInfo(trackInfo);
		}
	}
}
