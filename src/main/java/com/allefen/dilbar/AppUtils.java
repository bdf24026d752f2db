package com.allefen.dilbar;

import android.content.Context;
import android.content.res.TypedArray;

/**
 * App-wide values: the accent colour and the app's name.
 */
public final class AppUtils {

    /**
     * Static helpers only; not to be instantiated.
     */
    private AppUtils() {
    }

    /**
     * Returns the theme's accent colour (R.attr.colorAccent), or -1 when the theme sets none.
     * The screens keep -1 as "not read yet".
     */
    public static int getAccentColor(Context context) {
        // The attribute is read from the given context's theme, so an activity context returns
        // that activity's theme value.
        TypedArray values = context.obtainStyledAttributes(new int[] {R.attr.colorAccent});
        try {
            // recycle() in finally returns the TypedArray even when getColor throws.
            return values.getColor(0, -1);
        } finally {
            values.recycle();
        }
    }

    /**
     * Returns the app's name (its application label), used in the default share text. The
     * accent colour the screens pass along does not change the name.
     */
    public static String getAppName(Context context, int accentColor) {
        // loadLabel falls back to the package name when the application sets no label.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
