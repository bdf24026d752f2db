/*
 * Shows the track-info dialog for a track without fetched details, after clearing the progress
 * dialog and collapsing the refresh action. Only title and description are filled from the track,
 * and artist, album, year and Shoutcast are blanked.
 */
package com.allefen.dilbar;

final class Audio417872_TrackInfoFallbackTask implements Runnable {
    final AudioItem track;
    final Audio417872 owner;

    Audio417872_TrackInfoFallbackTask(Audio417872 owner, AudioItem track) {
        this.owner = owner;
        this.track = track;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio417872.DIALOG_PROGRESS);
        owner.resetBlink();
        owner.collapseRefreshAction();
        owner.trackInfoTitle = track.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = track.description;
        owner.refreshList();
        owner.showingTrackInfo = true;
        owner.showDialog(Audio417872.DIALOG_TRACKINFO);
    }
}
