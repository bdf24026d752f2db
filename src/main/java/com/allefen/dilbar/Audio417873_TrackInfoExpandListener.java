/*
 * Receives a track-info result for one item. It removes dialog 3, stops the blinking, fills the
 * owner's track-info fields from the item and the result, refreshes the playlist adapter, marks
 * the info as showing and shows dialog 2.
 */
package com.allefen.dilbar;

final class Audio417873_TrackInfoExpandListener implements ExpandListener {
    final Audio417873 owner;
    final AudioItem item;

    Audio417873_TrackInfoExpandListener(Audio417873 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        owner.stopBlinking();

        owner.trackInfoTitle = item.title;

        // A null result blanks artist, album and year, so values from an earlier track do not
        // remain.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshPlaylistAdapter();

        owner.showingTrackInfo = true;
        owner.stopRefreshSpinner();
        owner.showDialog(2);
    }
}
