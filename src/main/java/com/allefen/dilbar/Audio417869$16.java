package com.allefen.dilbar;

/**
 * Receives a Shoutcast lookup result for one item and passes it on to show that item's track info.
 */
final class Audio417869$16
	implements ShoutcastFetchTask.LookupCallback
{
	final Audio417869 this$0;
	final AudioItem val$item;

	Audio417869$16(Audio417869 audio, AudioItem item)
	{
		this$0 = audio;
		val$item = item;
	}

	@Override
	public final void onResult(StreamInfo loadresult)
	{
		Audio417869.showTrackInfo(this$0, val$item, loadresult);
	}

	@Override
	public final void onStatus(String s, int i)
	{
		switch (i)
		{
		// Status -3 and -1 fall through to store the returned HTML; -2 and any other status are
		// ignored.
		case -3: 
		case -1: 
			this$0.lastBadHtml = s;
		case -2: 
		default:
			return;
		}
	}
}
