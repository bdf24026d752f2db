package com.allefen.dilbar;

final class Audio417872$16 implements StreamInfoLookup.LookupCallback {
    final AudioItem track;
    final Audio417872 owner;

    Audio417872$16(Audio417872 owner, AudioItem track) {
        this.owner = owner;
        this.track = track;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        Audio417872.showStreamInfo(owner, track, streamInfo);
    }

    @Override
    public final void onError(String errorInfo, int errorCode) {
        // Only error codes -3 and -1 keep their message; other errors are ignored here.
        if (errorCode == -3 || errorCode == -1) {
            owner.lastErrorInfo = errorInfo;
        }
    }
}
