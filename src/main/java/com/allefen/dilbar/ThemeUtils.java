package com.allefen.dilbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from the theme of a context.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * Returns the resource id a theme attribute refers to (for example a style set for
     * R.attr.toolbar_theme), or 0 when the theme does not set it.
     */
    public static int getAttrResourceId(Context context, int attr) {
        // Index 0 below refers to the single attribute asked for.
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        try {
            return values.getResourceId(0, 0);
        } finally {
            // A TypedArray must be recycled and not used afterwards; finally does it even when
            // reading throws.
            values.recycle();
        }
    }

    /**
     * Returns a context that uses the given theme (or theme overlay) on top of the context's own.
     */
    public static Context wrapTheme(Context context, int themeRes) {
        // A new wrapper each call; the given context keeps its own theme.
        return new ContextThemeWrapper(context, themeRes);
    }

    /**
     * Returns the theme's primary text colour (android:textColorPrimary), black when unset.
     */
    public static int getTextColor(Context context) {
        return getAttrColor(context, android.R.attr.textColorPrimary, Color.BLACK);
    }

    /**
     * Returns the colour with its alpha scaled by the theme's android:disabledAlpha (0.5 when
     * unset), the shade used for inactive controls.
     */
    public static int getDisabledColor(Context context, int color) {
        TypedArray values = context.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
        float alpha;
        try {
            alpha = values.getFloat(0, 0.5f);
        } finally {
            values.recycle();
        }
        // Only the alpha byte changes: 0xFF336699 with 0.5 gives round(255 × 0.5) = 128, so
        // 0x80336699.
        return (Math.round(Color.alpha(color) * alpha) << 24) | (color & 0x00FFFFFF);
    }

    /**
     * Returns the colour a theme attribute holds (for example R.attr.colorPrimary), or 0
     * (transparent) when the theme does not set it.
     */
    public static int getAttrColor(Context context, int attr) {
        return getAttrColor(context, attr, 0);
    }

    private static int getAttrColor(Context context, int attr, int defaultColor) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        try {
            return values.getColor(0, defaultColor);
        } finally {
            values.recycle();
        }
    }
}
