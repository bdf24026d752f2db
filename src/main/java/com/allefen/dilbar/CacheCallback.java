package com.allefen.dilbar;

/**
 * Changes a client can make to the entries of the current cache.
 */
public interface CacheCallback {

    void setStatus(String key, CacheItem.Status status);

    /**
     * Sets the saved playback position of the entry, in milliseconds.
     */
    void setProgress(String key, int progress);

    /**
     * false marks the entry's file as not complete, e.g. after the file was deleted.
     */
    void setDownloaded(String key, boolean downloaded);

    /**
     * Told about every change made to the entries of an AudioCacheMap, with the entry's status
     * after the change. It may be called on any thread.
     */
    interface StatusListener {
        void onSetStatus(String key, CacheItem.Status status);
    }
}
