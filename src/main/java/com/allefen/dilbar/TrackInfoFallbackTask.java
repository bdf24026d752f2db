/*
 * Runnable that shows dialog 2 with only the item's title and description, blanking artist, album,
 * year and the Shoutcast field, after removing dialog 3 and cancelling the lookup.
 */
package com.allefen.dilbar;

final class TrackInfoFallbackTask implements Runnable {
	final Audio417866 owner;
	final AudioItem audioItem;

	TrackInfoFallbackTask(Audio417866 owner, AudioItem audioItem) {
		this.owner = owner;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		// Fallback to showing what info we can

		// Remove progress dialog first
		owner.removeDialog(3);
		owner.cancelGetTrackInfo();
		owner.setupShowingTrackInfoLayout();

		// These are the same values the expand listener writes for a null result.
		owner.trackInfoTitle = audioItem.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;

		owner.updateTheme();

		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
