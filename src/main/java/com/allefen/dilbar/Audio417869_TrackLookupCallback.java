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
		Audio417869.showTrackInfo(owner, item, result);
	}

	@Override
	public final void onStatus(String html, int status)
	{
		switch (status)
		{
		// Status -3 and -1 fall through to store the returned HTML; -2 and any other status are
		// ignored.
		case -3: 
		case -1: 
			owner.lastBadHtml = html;
		case -2: 
		default:
			return;
		}
	}
}
