package com.allefen.dilbar;

import android.widget.Toast;

/**
 * Task run when a track info lookup failed. The activity informs
 * the user via a Toast that track info could not be looked up.
 */
final class TrackInfoErrorTask implements Runnable {

	/**
	 * The activity upon which this callback notifies
	 * a failed expansion result.
	 */
	final Audio417874 owner;
	
	/**
	 * Creates an instance of this class with the specified owner activity.
	 *
	 * @param activity
	 *        the owner activity on which this callback notifies the failure result.
	 */
	TrackInfoErrorTask(Audio417874 activity) {
		owner = activity;
	}

	/**
	 * Dismisses the progress dialog without showing the info dialog, so the user only sees the toast.
	 */
	@Override
	final public void run() {
		owner.removeDialog(Audio417874.DIALOG_PROGRESS);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
