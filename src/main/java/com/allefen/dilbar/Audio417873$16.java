package com.allefen.dilbar;

final class Audio417873$16 implements ShoutcastFetchTask.LookupCallback {
    final /* synthetic */ Audio417873 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio417873$16(Audio417873 audio417873, AudioItem item) {
        this$0 = audio417873;
        this.val$item = item;
    }

    @Override
    public void onResult(StreamInfo result) {
        this$0.showTrackInfoDialog(val$item, result);
    }

    @Override
    public void onStatus(String badHtml, int reason) {
        // Only reasons -3 and -1 record the HTML; every other failure is ignored without feedback.
        switch (reason) {
            case -3:
            case -1:
                this$0.lastBadHtml = badHtml;
                return;
            default:
                return;
        }
    }
}
