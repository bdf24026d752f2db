package com.allefen.dilbar;

/**
 * One entry of an AudioCacheMap: the cached file of a track and what was last done with it.
 * AudioCacheMap hands out copies, so a CacheItem read from the map is a snapshot.
 */
public class CacheItem {

    /**
     * What was last done with the entry. Persisted by name.
     */
    public enum Status {
        /**
         * Stored by name: renaming a constant no longer matches entries saved under the old name.
         */
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR,
        STREAMING,
        PLAYING,
        PAUSED,
        STOPPED
    }

    /** The track URL. */
    public final String key;
    /** A bare file name in the cache directory, or "" when no file was assigned. */
    public String fileName = "";
    public Status status = Status.NONE;
    /** True once the file was downloaded completely and not deleted since. */
    public boolean downloaded;
    /** The saved playback position in milliseconds. */
    public int progress;

    public CacheItem(String key) {
        // key is never null; a null key becomes "".
        this.key = key != null ? key : "";
    }

    /**
     * Copies every field; a new field must be added here or snapshots lose it.
     */
    CacheItem(CacheItem other) {
        this(other.key);
        fileName = other.fileName;
        status = other.status;
        downloaded = other.downloaded;
        progress = other.progress;
    }

    /**
     * A fresh entry with no key, no file, status NONE and the flag unset.
     */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
