package com.allefen.dilbar;

/**
 * Receives a Shoutcast lookup result for one item and passes it on to show that item's track info.
 */
final class Audio417869_TrackLookupCallback
	implements ShoutcastFetchTask.LookupCallback
{
	final Audio417869 owner;
	final AudioItem item;

	Audio417869_TrackLookupCallback(Audio417869 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(StreamInfo result)
	{
		// The result is passed on unchecked, so a null result also reaches showTrackInfo.
		Audio417869.showTrackInfo(owner, item, result);
	}

	@Override
	public final void onStatus(String url, int status)
	{
		switch (status)
		{
		// UNPARSABLE_PAGE and NO_STATUS_PAGE fall through to store the failed URL;
		// NETWORK_FAILURE and any other status are ignored.
		case ShoutcastFetchTask.UNPARSABLE_PAGE: 
		case ShoutcastFetchTask.NO_STATUS_PAGE: 
			// A later failing status overwrites this field, so only the most recent failing URL is
			// kept.
			owner.lastFailedUrl = url;
		case ShoutcastFetchTask.NETWORK_FAILURE: 
		default:
			return;
		}
	}
}
