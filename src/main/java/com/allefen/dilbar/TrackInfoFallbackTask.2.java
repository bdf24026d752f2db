package com.allefen.dilbar;

/**
 * Task run when a track info lookup failed. The activity falls back to
 * displaying the track info known from the item itself.
 */
final class TrackInfoFallbackTask implements Runnable {

	/**
	 * The activity upon which this callback notifies
	 * a failed expansion result.
	 */
	final Audio417874 owner;

	/**
	 * The item whose info fetching has failed.
	 */
	final AudioItem item;

	/**
	 * Creates an instance of this class with the specified owner activity and
	 * audio track item object.
	 *
	 * @param activity
	 *        the owner activity on which this callback notifies the failure result.
	 * @param audioItem
	 *        the audio track item whose info has failed to be fetched.
	 */
	TrackInfoFallbackTask(Audio417874 activity, AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}

	/**
	 * Shows the info dialog with only the item's own title and details, clearing every looked-up
	 * field so nothing from an earlier track shows.
	 */
	@Override
	final public void run() {
		owner.removeDialog(3);
		owner.finishInfoFetch();
		owner.refreshNowPlaying();
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoGenre = "";
		owner.infoComment = "";
		owner.infoDetails = item.description;
		owner.updateTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
    }

}
