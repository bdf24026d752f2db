package com.allefen.dilbar;

import android.widget.Toast;

final class Audio417873$19 implements Runnable {
    final /* synthetic */ Audio417873 this$0;

    Audio417873$19(Audio417873 audio417873) {
        this$0 = audio417873;
    }

    @Override
    public void run() {
        // The progress dialog must be removed first, or it would stay on screen behind the toast.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
