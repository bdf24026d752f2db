package com.allefen.dilbar;

final class Audio417873$18 implements Runnable {
    final /* synthetic */ Audio417873 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio417873$18(Audio417873 audio417873, AudioItem item) {
        this$0 = audio417873;
        this.val$item = item;
    }

    @Override
    public void run() {
        // Fallback used when no lookup result is available. It shows only the item's own title and
        // description and blanks the other fields left from a previous track.
        this$0.removeDialog(3);
        this$0.stopBlinking();
        this$0.stopRefreshSpinner();

        // Fill out what we know
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.refreshPlaylistAdapter();

        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
