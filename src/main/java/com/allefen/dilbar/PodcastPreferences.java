package com.allefen.dilbar;

import android.content.Context;

/**
 * Player preferences read by the Audio screens in onStart.
 */
public final class PodcastPreferences {

    /**
     * Only static methods; the private constructor keeps the class from being instantiated.
     */
    private PodcastPreferences() {
    }

    /**
     * Returns the player type the screens use. Nothing in the app offers another type or stores
     * a choice, so this is always STREAM.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
