/*
 * Receives the expand result for one audio item: it removes dialog 3, cancels the pending lookup,
 * copies the item's title and description plus any track metadata into the owner, then shows
 * dialog 2.
 */
package com.allefen.dilbar;

final class TrackInfoExpandListener implements ExpandListener {
	final Audio417866 owner;
	final AudioItem audioItem;

	TrackInfoExpandListener(Audio417866 owner, AudioItem audioItem) {
		this.owner = owner;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {

		// Success
		owner.removeDialog(3);
		owner.cancelGetTrackInfo();

		// Fill the track info dialog
		owner.trackInfoTitle = audioItem.title;
		// A null result still opens the dialog, with artist, album and year left empty.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;

		owner.updateTheme();

		// Since we've got track info already, show the track info dialog
		owner.showingTrackInfo = true;
		owner.setupShowingTrackInfoLayout();

		owner.showDialog(2);
	}
}
