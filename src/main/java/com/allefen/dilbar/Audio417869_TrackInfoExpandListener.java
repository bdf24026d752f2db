package com.allefen.dilbar;

/**
 * Fills the track info fields for one item and shows the track info dialog in place of the
 * progress dialog.
 */
final class Audio417869_TrackInfoExpandListener
	implements ExpandListener
{
	final Audio417869 owner;
	final AudioItem item;

	Audio417869_TrackInfoExpandListener(Audio417869 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Called with the lookup result for item. The title and description always come from the
		// item itself, not from trackInfo.
		owner.removeDialog(Audio417869.DIALOG_PROGRESS);
		Audio417869.stopTimeBlink(owner);
		owner.trackInfoTitle = item.title;
		// A null result clears the artist, album and year so values from an earlier track are not
		// shown.
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The Shoutcast field is cleared on both paths, since this result carries no stream data.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio417869.refreshList(owner);
		// The flag is set before the refresh action is collapsed.
		owner.showingTrackInfo = true;
		Audio417869.collapseRefreshAction(owner);
		owner.showDialog(Audio417869.DIALOG_TRACKINFO);
	}
}
