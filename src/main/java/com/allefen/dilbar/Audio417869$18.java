package com.allefen.dilbar;

/**
 * Fallback that shows only the item's title and description when no track details are available.
 */
final class Audio417869$18
	implements Runnable
{
	final Audio417869 this$0;
	final AudioItem val$item;

	Audio417869$18(Audio417869 audio, AudioItem item)
	{
		this$0 = audio;
		val$item = item;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Audio417869.stopTimeBlink(this$0);
		// Here the display is updated before the fields are reset, unlike the expand listener,
		// which resets first.
		Audio417869.updateTrackInfoDisplay(this$0);
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Audio417869.refreshTrackInfo(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
