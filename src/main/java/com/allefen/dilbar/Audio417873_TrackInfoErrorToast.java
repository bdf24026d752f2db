/*
 * When run, removes the owner's dialog with id 3 and then shows the unable_to_get_track_info
 * string in a long Toast.
 */
package com.allefen.dilbar;

import android.widget.Toast;

final class Audio417873_TrackInfoErrorToast implements Runnable {
    final Audio417873 owner;

    Audio417873_TrackInfoErrorToast(Audio417873 owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
