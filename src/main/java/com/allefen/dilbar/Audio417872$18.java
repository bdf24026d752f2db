package com.allefen.dilbar;

final class Audio417872$18 implements Runnable {
    final AudioItem track;
    final Audio417872 owner;

    Audio417872$18(Audio417872 owner, AudioItem track) {
        this.owner = owner;
        this.track = track;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio417872.resetBlink(owner);
        Audio417872.expandRefreshAction(owner);
        owner.trackInfoTitle = track.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = track.description;
        Audio417872.refreshList(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
