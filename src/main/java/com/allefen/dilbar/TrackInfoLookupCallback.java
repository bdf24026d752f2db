package com.allefen.dilbar;

/**
 * Callback notified when a track info lookup has completed.
 */
final class TrackInfoLookupCallback implements ShoutcastFetchTask.LookupCallback {
	
	/**
	 * The activity upon which this callback is notifying
	 * the lookup result.
	 */
	final Audio417874 owner;
	
	/**
	 * The item whose info is being fetched.
	 */
	final AudioItem item;
	
	/**
	 * Creates an instance of this class with the specified owner activity and
	 * audio track item object.
	 *
	 * @param activity the owner activity on which this callback
	 * notifies the fetch result.
	 * @param audioItem the audio track item whose info is being
	 * fetched.
	 */
	TrackInfoLookupCallback(Audio417874 activity, AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}

	@Override
	final public void onResult(StreamInfo result) {
		owner.handleLookupResult(item, result);
	}

	@Override
	final public void onStatus(final String url, final int eventCode) {
		// only these two codes record the failed URL on the activity
		if (eventCode == ShoutcastFetchTask.UNPARSABLE_PAGE
				|| eventCode == ShoutcastFetchTask.NO_STATUS_PAGE) {
			owner.lastFailedUrl = url;
		}
	}
}
