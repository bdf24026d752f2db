/*
 * Runnable that removes the owner's dialog 3, then shows a long toast reporting that track info
 * was unavailable.
 */
package com.allefen.dilbar;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {

	final Audio417866 owner;

	TrackInfoErrorToast(Audio417866 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
