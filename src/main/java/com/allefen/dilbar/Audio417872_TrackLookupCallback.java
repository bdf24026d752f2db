package com.allefen.dilbar;

final class Audio417872_TrackLookupCallback implements ShoutcastFetchTask.LookupCallback {
    final AudioItem track;
    final Audio417872 owner;

    Audio417872_TrackLookupCallback(Audio417872 owner, AudioItem track) {
        this.owner = owner;
        this.track = track;
    }

    @Override
    public final void onResult(StreamInfo streamInfo) {
        owner.showTrackInfo(track, streamInfo);
    }

    @Override
    public final void onStatus(String errorInfo, int errorCode) {
        // Only error codes -3 and -1 keep their message; other errors are ignored here.
        if (errorCode == -3 || errorCode == -1) {
            owner.lastBadHtml = errorInfo;
        }
    }
}
