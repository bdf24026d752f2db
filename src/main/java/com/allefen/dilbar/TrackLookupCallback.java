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
	 * Only an unparsable or missing status page stores the URL; every other code is ignored.
	 */
	@Override
	public final void onStatus(String url, int errorCode) {
		switch (errorCode) {
		case ShoutcastFetchTask.UNPARSABLE_PAGE:
		case ShoutcastFetchTask.NO_STATUS_PAGE:
			// Keep the URL of the failed lookup
			owner.lastFailedUrl = url;

		default:
			break;
		}
	}
}
