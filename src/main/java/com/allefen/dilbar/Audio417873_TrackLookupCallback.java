package com.allefen.dilbar;

final class Audio417873_TrackLookupCallback implements ShoutcastFetchTask.LookupCallback {
    final Audio417873 owner;
    final AudioItem item;

    Audio417873_TrackLookupCallback(Audio417873 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onResult(StreamInfo result) {
        owner.showTrackInfoDialog(item, result);
    }

    @Override
    public void onStatus(String badHtml, int reason) {
        // Only reasons -3 and -1 record the HTML; every other failure is ignored without feedback.
        switch (reason) {
            case -3:
            case -1:
                owner.lastBadHtml = badHtml;
                return;
            default:
                return;
        }
    }
}
