package com.allefen.dilbar;

final class Audio417872$17 implements ExpandListener {
    final AudioItem track;
    final Audio417872 owner;

    Audio417872$17(Audio417872 owner, AudioItem track) {
        this.owner = owner;
        this.track = track;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        Audio417872.resetBlink(owner);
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
        // Shoutcast text is always cleared, because this path describes a track rather than a
        // stream.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = track.description;
        Audio417872.refreshList(owner);
        owner.showingTrackInfo = true;
        Audio417872.expandRefreshAction(owner);
        owner.showDialog(2);
    }
}
