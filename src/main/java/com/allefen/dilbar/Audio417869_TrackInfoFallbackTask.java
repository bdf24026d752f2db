package com.allefen.dilbar;

/**
 * Fallback that shows only the item's title and description when no track details are available.
 */
final class Audio417869_TrackInfoFallbackTask
	implements Runnable
{
	final Audio417869 owner;
	final AudioItem item;

	Audio417869_TrackInfoFallbackTask(Audio417869 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Removing the progress dialog first keeps it from staying open beneath the info dialog.
		owner.removeDialog(Audio417869.DIALOG_PROGRESS);
		Audio417869.stopTimeBlink(owner);
		// Here the refresh action is collapsed before the fields are reset, unlike the expand
		// listener, which resets first.
		Audio417869.collapseRefreshAction(owner);
		// Every looked-up field is blanked so the dialog shows only what the item itself carries.
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio417869.refreshList(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(Audio417869.DIALOG_TRACKINFO);
	}
}
