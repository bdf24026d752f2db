/*
 * Removes the owner's DIALOG_PROGRESS dialog and then shows the unable_to_get_track_info string in
 * a long Toast.
 */
package com.allefen.dilbar;

import android.widget.Toast;

final class Audio417872_TrackInfoErrorToast implements Runnable {
    final Audio417872 owner;

    Audio417872_TrackInfoErrorToast(Audio417872 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio417872.DIALOG_PROGRESS);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
