package com.allefen.dilbar;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: it loads no ads and shows nothing. The screens call it where the
 * original app placed and refreshed its content ad; the ad slot stays empty.
 */
public final class AdManager {

    private AdManager() {
    }

    /**
     * Would load a content ad into the slot; loads nothing.
     */
    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    /**
     * Would refresh the loaded ads; does nothing.
     */
    public static void refresh() {
    }
}
