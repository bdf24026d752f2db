package com.allefen.dilbar;

final class Audio417873$17 implements ExpandListener {
    final /* synthetic */ Audio417873 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio417873$17(Audio417873 audio417873, AudioItem item) {
        this$0 = audio417873;
        this.val$item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo info) {
        // The progress dialog (id 3) is removed before the info dialog (id 2) is shown. The null
        // case below clears stale artist, album and year left from an earlier track.
        this$0.removeDialog(3);
        this$0.stopBlinking();

        this$0.trackInfoTitle = val$item.title;

        if (info != null) {
            this$0.trackInfoArtist = info.artist;
            this$0.trackInfoAlbum = info.album;
            this$0.trackInfoYear = info.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }

        // Cleared even when info is present, because the expansion result has no shoutcast field.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.refreshPlaylistAdapter();

        this$0.showingTrackInfo = true;
        this$0.stopRefreshSpinner();
        this$0.showDialog(2);
    }
}
