/*
 * When run, removes dialog 3 and stops the blinking and the refresh spinner. It then keeps only
 * the item's title and description in the owner's track-info fields, with the rest empty,
 * refreshes the adapter and shows dialog 2.
 */
package com.allefen.dilbar;

final class Audio417873_TrackInfoFallbackTask implements Runnable {
    final Audio417873 owner;
    final AudioItem item;

    Audio417873_TrackInfoFallbackTask(Audio417873 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void run() {
        owner.removeDialog(3);
        owner.stopBlinking();
        owner.stopRefreshSpinner();

        // Fill out what we know
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshPlaylistAdapter();

        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
