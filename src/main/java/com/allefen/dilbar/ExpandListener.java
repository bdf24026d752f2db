package com.allefen.dilbar;

/**
 * Receives the tags an {@link AssetInfoTask} or {@link RemoteMetadataTask} read from a file, on the
 * main thread, right after the task's {@link TrackInfoTask.Callback} got a non-null result. The
 * screens' listeners then show the track info dialog with them.
 */
interface ExpandListener {

	/**
	 * @param trackInfo the file's tags; implementers also accept null (all blank)
	 */
	void onTrackInfo(TrackInfo trackInfo);
}
