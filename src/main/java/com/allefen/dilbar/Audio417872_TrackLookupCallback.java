package com.allefen.dilbar;

/**
 * Forwards a Shoutcast lookup result for one track to the owning activity.
 */
final class Audio417872_TrackLookupCallback implements ShoutcastFetchTask.LookupCallback {
    final AudioItem track;
    final Audio417872 owner;

    Audio417872_TrackLookupCallback(Audio417872 owner, AudioItem track) {
        this.owner = owner;
        this.track = track;
    }

    @Override
    public final void onResult(StreamInfo streamInfo) {
        // A null streamInfo is forwarded as is.
        owner.showTrackInfo(track, streamInfo);
    }

    @Override
    public final void onStatus(String url, int errorCode) {
        // Only an unparsable or missing status page keeps its URL; other errors are ignored here.
        if (errorCode == ShoutcastFetchTask.UNPARSABLE_PAGE
                || errorCode == ShoutcastFetchTask.NO_STATUS_PAGE) {
            owner.lastFailedUrl = url;
        }
    }
}
