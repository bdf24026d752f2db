package com.allefen.dilbar;

final class TrackLookupCallback implements ShoutcastFetchTask.LookupCallback {

	final Audio417866 owner;
	final AudioItem audioItem;

	TrackLookupCallback(Audio417866 owner, AudioItem audioItem) {
		this.owner = owner;
		this.audioItem = audioItem;
	}

	@Override
	public final void onResult(StreamInfo streamInfo) {
		owner.showShoutcastDetails(audioItem, streamInfo);
	}

	/**
	 * Only error codes -3 and -1 store the HTML; every other code is ignored.
	 */
	@Override
	public final void onStatus(String htmlOut, int errorCode) {
		switch (errorCode) {
		case -3:
		case -1:
			// Keep the HTML of the failed lookup
			owner.lastBadHtml = htmlOut;

		default:
			break;
		}
	}
}
