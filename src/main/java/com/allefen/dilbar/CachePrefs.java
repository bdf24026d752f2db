package com.allefen.dilbar;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;

/**
 * Cache settings and the cache directory, readable without a Context from any thread.
 * AudioCacheService.onCreate calls init, which precedes every caller. The two user settings
 * default to true, since the app has no settings screen that changes them.
 */
public final class CachePrefs {

    private static final String PREFS_NAME = "CachePrefs";
    private static final String KEY_CACHE_ENABLED = "cache_enabled";
    private static final String KEY_AUTO_DOWNLOAD = "auto_download";
    private static final String CACHE_FOLDER = "audio_cache";

    /**
     * Volatile: written by init and read from any thread.
     */
    private static volatile Context appContext;
    private static volatile String directory;

    private CachePrefs() {
    }

    public static void init(Context context) {
        if (context != null) {
            Context app = context.getApplicationContext();
            appContext = app != null ? app : context;
            // Forgets a directory found for an earlier context, so the next call looks it up
            // again.
            directory = null;
        }
    }

    /**
     * True while external storage, which holds the audio files, is mounted and writable.
     */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Whether files recorded as downloaded are trusted and kept.
     */
    public static boolean isCacheEnabled() {
        return getBoolean(KEY_CACHE_ENABLED);
    }

    /**
     * Whether queued downloads are resumed without asking.
     */
    public static boolean isAutoDownloadEnabled() {
        return getBoolean(KEY_AUTO_DOWNLOAD);
    }

    /**
     * The directory of the audio files: "audio_cache" in the app's external files directory, or
     * in its internal files directory when there is no external one. "" before init.
     */
    static String getDirectory() {
        String dir = directory;
        if (dir != null) {
            return dir;
        }
        Context context = appContext;
        if (context == null) {
            return "";
        }
        // Null while external storage is unavailable.
        File base = context.getExternalFilesDir(null);
        if (base != null) {
            // Kept once known; the fallback below is looked up again on the next call.
            dir = new File(base, CACHE_FOLDER).getPath();
            directory = dir;
            return dir;
        }
        return new File(context.getFilesDir(), CACHE_FOLDER).getPath();
    }

    private static boolean getBoolean(String key) {
        Context context = appContext;
        if (context == null) {
            // Before init, both settings read as true, the same as their defaults.
            return true;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean(key, true);
    }
}
