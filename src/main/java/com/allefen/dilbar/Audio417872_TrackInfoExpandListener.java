/*
 * Fills the owning activity's track-info fields when details for a track arrive, dismissing the
 * progress dialog first and showing the track-info dialog last. Title and description always come
 * from the track. Artist, album and year come from trackInfo, or are blanked when it is null, and
 * the Shoutcast field is always cleared.
 */
package com.allefen.dilbar;

final class Audio417872_TrackInfoExpandListener implements ExpandListener {
    final AudioItem track;
    final Audio417872 owner;

    Audio417872_TrackInfoExpandListener(Audio417872 owner, AudioItem track) {
        this.owner = owner;
        this.track = track;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(Audio417872.DIALOG_PROGRESS);
        owner.resetBlink();
        owner.trackInfoTitle = track.title;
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
        owner.trackInfoDescription = track.description;
        owner.refreshList();
        owner.showingTrackInfo = true;
        owner.collapseRefreshAction();
        owner.showDialog(Audio417872.DIALOG_TRACKINFO);
    }
}
