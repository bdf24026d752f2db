package com.allefen.dilbar;

import android.widget.Toast;

/**
 * Closes the progress dialog and reports that track info could not be fetched.
 */
final class Audio417869_TrackInfoErrorToast
	implements Runnable
{
	final Audio417869 owner;

	Audio417869_TrackInfoErrorToast(Audio417869 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		// Only the progress dialog is removed; no track info fields are changed on this failure
		// path.
		owner.removeDialog(Audio417869.DIALOG_PROGRESS);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
