package com.allefen.dilbar;

import android.widget.Toast;

final class Audio417872$19 implements Runnable {
    final Audio417872 owner;

    Audio417872$19(Audio417872 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
