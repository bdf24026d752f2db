package com.allefen.dilbar;

/**
 * Listener notified when a track info lookup has completed.
 */
final class TrackInfoExpandListener implements ExpandListener {
	
	/**
	 * The activity upon which this listener is notifying
	 * the info expansion result.
	 */
	final Audio417874 owner;
	
	/**
	 * The item whose info has been fetched.
	 */
	final AudioItem item;
	
	/**
	 * Creates an instance of this class with the specified owner activity and
	 * audio track item object.
	 *
	 * @param activity
	 *        the owner activity on which this listener notifies the fetch result.
	 * @param audioItem
	 *        the audio track item whose info has been fetched.
	 */
	TrackInfoExpandListener(Audio417874 activity, AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}

	/**
	 * Dialog 3 is dismissed and the fetch is ended before the info dialog 2 is shown. A null
	 * trackInfo clears the artist, album and genre fields so no stale values from an earlier track
	 * remain.
	 */
	@Override
	final public void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.finishInfoFetch();
		owner.infoTitle = item.title;
		if (trackInfo != null) {
			owner.infoArtist = trackInfo.artist;
			owner.infoAlbum = trackInfo.album;
			owner.infoGenre = trackInfo.genre;
		} else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoGenre = "";
		}
		// The comment field is always cleared, because no comment is taken from the lookup.
		owner.infoComment = "";
		owner.infoDetails = item.description;
		owner.updateTrackInfo();
		owner.showingTrackInfo = true;
		owner.refreshNowPlaying();
		owner.showDialog(2);
	}

}
