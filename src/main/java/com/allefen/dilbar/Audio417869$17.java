package com.allefen.dilbar;

/**
 * Fills the track info fields for one item and shows dialog 2 in place of dialog 3.
 */
final class Audio417869$17
	implements ExpandListener
{
	final Audio417869 this$0;
	final AudioItem val$item;

	Audio417869$17(Audio417869 audio, AudioItem item)
	{
		this$0 = audio;
		val$item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		this$0.removeDialog(3);
		Audio417869.stopTimeBlink(this$0);
		this$0.trackInfoTitle = val$item.title;
		// A null result clears the artist, album and year so values from an earlier track are not
		// shown.
		if (trackinfo != null)
		{
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			String s = trackinfo.year;
			this$0.trackInfoYear = s;
		} else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Audio417869.refreshTrackInfo(this$0);
		// The flag is set before the display update, so the dialog contents match the new track.
		this$0.showingTrackInfo = true;
		Audio417869.updateTrackInfoDisplay(this$0);
		this$0.showDialog(2);
	}
}
