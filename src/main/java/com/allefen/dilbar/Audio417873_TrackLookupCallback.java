package com.allefen.dilbar;

/**
 * Passes a Shoutcast lookup result for one item on to the owning activity's info dialog.
 */
final class Audio417873_TrackLookupCallback implements ShoutcastFetchTask.LookupCallback {
    final Audio417873 owner;
    final AudioItem item;

    Audio417873_TrackLookupCallback(Audio417873 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onResult(StreamInfo result) {
        // A null result is forwarded unchanged.
        owner.showTrackInfoDialog(item, result);
    }

    @Override
    public void onStatus(String url, int reason) {
        // Only an unparsable or missing status page records the URL; every other failure is
        // ignored without feedback.
        switch (reason) {
            case ShoutcastFetchTask.UNPARSABLE_PAGE:
            case ShoutcastFetchTask.NO_STATUS_PAGE:
                owner.lastFailedUrl = url;
                return;
            default:
                return;
        }
    }
}
