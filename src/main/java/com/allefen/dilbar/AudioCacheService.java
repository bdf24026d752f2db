/*
 * Tracks audio downloads against an in-memory AudioCacheMap, saves that map to a named cache file,
 * and switches between named cache files. It is both bound and started. The work itself is handed
 * to helper services (FileDownloader, AudioCacheLoader, AudioCacheSaver, AudioCacheUpdater)
 * through intents, and four inner receivers registered in onCreate pick up their local broadcast
 * replies. Status changes on the current map stamp lastChangeTime, and a confirmed save moves
 * lastSaveTime; comparing the two decides whether a save runs when the download count drops to
 * zero or the service is destroyed. A static name-to-map table holds maps by cache file name, and
 * outcomes are reported to the app as AudioCache.broadcast.* local broadcasts.
 */
package com.allefen.dilbar;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The CacheCallback methods further down forward to whichever map is current, so callers never
 * hold a map reference that could go stale after a file switch.
 */
public class AudioCacheService extends Service implements CacheCallback {

    /**
     * Start time, in milliseconds, of the last save the saver confirmed. It is only ever copied
     * from saveStartTime when a SAVED reply matches, so it never runs ahead of changes made during
     * that save.
     */
    private long lastSaveTime = 0;
    /**
     * Stamped by statusListener on every status change and after each applied load or merge. It
     * stays 0 until the first change, so a fresh instance reports no unsaved changes.
     */
    private long lastChangeTime = 0;
    /**
     * Name of the cache file that the field cache belongs to. It is empty until switchCurrent or
     * setCurrentFile names one, and every download is tagged with it so replies can tell whether
     * they belong to the current file.
     */
    private String currentFileName = "";
    /**
     * Read each time a save ends: a non-empty name is loaded and then cleared. loadCache and the
     * LOADED handler also clear it when they reach the same name, so a queued file is not loaded
     * twice.
     */
    private String nextFileName = "";
    /**
     * Static, so every instance of the service and anything calling getCache see the same table.
     * It is created lazily by putCache. ConcurrentHashMap rejects null keys and values, which is
     * why putCache turns a null map into a removal.
     */
    private static Map<String, AudioCacheMap> cacheMap;

    /**
     * Keys handed to FileDownloader whose final reply has not arrived yet. The set is dropped to
     * null whenever it becomes empty, so every reader goes through isPending or checks for null
     * first.
     */
    private Set<String> pendingDownloads;

    /**
     * Registers or replaces the map stored under key, and removes the entry when cache is null. A
     * null or empty key is ignored, and the table is created on the first call that has a key.
     */
    public static void putCache(String key, AudioCacheMap cache) {
        if (key != null && key.length() > 0) {
            if (cacheMap == null) {
                cacheMap = new ConcurrentHashMap<>();
            }
            if (cacheMap != null) {
                if (cache != null) {
                    cacheMap.put(key, cache);
                } else {
                    cacheMap.remove(key);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty key, before any putCache call has created the table, or
     * when nothing is stored under the key.
     */
    public static AudioCacheMap getCache(String key) {
        if (key != null && key.length() > 0) {
            if (cacheMap != null) {
                return cacheMap.get(key);
            }
        }
        return null;
    }

    /**
     * Forwards the delete outcome that an AudioCacheMap reports to the app, as DELETED on success
     * or as ERROR with a formatted message. It is declared before the cache field, so it already
     * exists when that field's initializer passes it to the constructor.
     */
    private AudioCacheMap.FileDeleteListener deleteListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public void onFileDelete(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastError(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Assigned in onCreate. Every broadcast and receiver registration depends on it, so none of
     * the public methods may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Built during field initialization, when statusListener (declared further down) is still
     * null. For that reason onCreate attaches the status listener afterwards.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);

    /**
     * Count of downloads started by startDownload that have not had a final reply. Every decrement
     * clamps it at 0. Reaching 0 triggers saveIfChanged and drops the foreground notification.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    /**
     * Created once by buildNotification and reused, so progress updates change the same
     * notification that startForeground posted.
     */
    private NotificationCompat.Builder notificationBuilder;

    private FileDownloaderReceiver fileDownloaderReceiver;

    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the file a save is in flight for, or empty when there is none. startSave refuses a
     * second save under the same name, and the saver receiver ignores replies for any other name.
     */
    private String saveFileName;
    /**
     * Taken just before the saver starts, and becomes lastSaveTime only once that save is
     * confirmed.
     */
    private long saveStartTime;

    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the file a plain load is in flight for, or empty. It blocks a duplicate loadCache
     * for the same name and is used to match CANCELLED, FILE_NOT_FOUND and ERROR replies. Merge
     * loads started by loadIfNotFound do not set it.
     */
    private String loaderFileName;

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Optional external listener. statusListener calls it after broadcasting each status change
     * whenever it is non-null.
     */
    private CacheCallback.StatusListener listener;

    /**
     * Saves only when a status change is newer than the last confirmed save. lastSaveTime moves
     * only when the saver reports SAVED, to the time that save started, so repeated calls before
     * then are absorbed by the in-flight check in startSave.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            // An empty currentFileName makes startSave do nothing, so changes made before any file
            // is named are not saved here.
            startSave(currentFileName, cache);
        }
    }

    /**
     * Records in the service's private preferences that the given file has been merged away or was
     * not found. loadIfNotFound reads the same "notfound_" key and will not start another merge
     * load for that name. apply() writes asynchronously.
     */
    private static void markNotFound(Context context, String key) {
        if (key != null && key.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Requires a non-empty name and a map, and that no save under the same name is already in
     * flight. For example, two calls with "a" before the first SAVED arrives start only one save.
     * The map is stored in the static table under the name carried in the FILENAME extra, so
     * getCache can reach it by that name.
     */
    private void startSave(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0
                && cache != null && !filename.equals(saveFileName)) {
            Intent service = new Intent(this, AudioCacheSaver.class);
            putCache(filename, cache);
            service.putExtra("com.allefen.dilbar.extra.FILENAME", filename);
            // saveFileName is set before the saver starts so that any reply can be matched against
            // it.
            saveFileName = filename;
            // Taken before the saver starts so that a change stamped during the save stays newer
            // than the saved time. Example: the save starts at 1000 and a status change comes at
            // 1005; SAVED then sets lastSaveTime to 1000, and 1005 > 1000 keeps the change
            // unsaved.
            saveStartTime = System.currentTimeMillis();
            // From Android O onward a started background service must be a foreground service;
            // ContextCompat calls startForegroundService there and startService below O.
            ContextCompat.startForegroundService(this, service);
        }
    }

    /**
     * Handles replies from AudioCacheUpdater, which the downloader receiver starts for downloads
     * that belong to a non-current cache file. Every branch decrements the counter only when the
     * key is still pending here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.allefen.dilbar.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String cacheKey = intent.getStringExtra("com.allefen.dilbar.extra.KEY");
                if (cacheKey != null && cacheKey.length() > 0) {
                    String path = intent.getStringExtra("com.allefen.dilbar.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.allefen.dilbar.extra.AUTOPLAY", false);
                    // Fires the caller's autoplay intent only when AUTOPLAY is set. If the
                    // PendingIntent has already been cancelled, the exception is swallowed and the
                    // rest of the handling still runs.
                    if (autoplay) {
                        PendingIntent pendingAutoplay = intent.getParcelableExtra("com.allefen.dilbar.extra.AUTOPLAY_INTENT");
                        if (pendingAutoplay != null) {
                            try {
                                pendingAutoplay.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // The downloader receiver may already have removed this key and counted it
                    // down when it first saw the download. In that case only the DOWNLOADED
                    // broadcast is repeated, and the counter is not decremented a second time for
                    // the same download.
                    if (isPending(cacheKey)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(cacheKey);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(cacheKey, path);
                        activeDownloads--;
                        // When the last counted download ends, pending changes are saved and then
                        // stopForeground(true) removes the download notification.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(cacheKey, path);
                    }
                }
            } else if ("com.allefen.dilbar.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.allefen.dilbar.extra.KEY");
                if (key != null && key.length() > 0) {
                    // A cancelled update is counted down only when the key is still pending. No
                    // broadcast is sent from this branch.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.allefen.dilbar.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.allefen.dilbar.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Like the cancelled branch: only pending keys are counted down, and the
                    // failure itself is not broadcast from here.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Matches saver replies against saveFileName, so a reply for any other name is ignored. Every
     * outcome clears saveFileName, which allows the next save under that name, and then loads any
     * queued nextFileName.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.allefen.dilbar.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.allefen.dilbar.extra.FILENAME");
                if (filename != null && filename.equals(saveFileName)) {
                    // Uses the time the save started rather than the time it ended, so changes
                    // stamped while the saver was writing still count as unsaved.
                    lastSaveTime = saveStartTime;
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.allefen.dilbar.AudioCache.broadcast.SAVED");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    broadcast.putExtra("com.allefen.dilbar.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcast);
                    // Cleared before the queued load starts so that a later save of the same file
                    // is not blocked by the in-flight check.
                    saveFileName = "";
                    if (nextFileName != null && nextFileName.length() > 0) {
                        loadCache(nextFileName);
                        nextFileName = "";
                    }
                }
            } else if ("com.allefen.dilbar.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.allefen.dilbar.extra.FILENAME");
                if (filename != null && filename.equals(saveFileName)) {
                    // lastSaveTime is left unchanged, so the changes stay unsaved and the next
                    // saveIfChanged tries again.
                    broadcastCancelled(filename);
                    saveFileName = "";
                    if (nextFileName != null && nextFileName.length() > 0) {
                        loadCache(nextFileName);
                        nextFileName = "";
                    }
                }
            } else if ("com.allefen.dilbar.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.allefen.dilbar.extra.FILENAME");
                if (filename != null && filename.equals(saveFileName)) {
                    // The ERROR broadcast from sendError leaves the FILE extra empty. lastSaveTime
                    // is left unchanged here as well.
                    sendError();
                    saveFileName = "";
                    if (nextFileName != null && nextFileName.length() > 0) {
                        loadCache(nextFileName);
                        nextFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Makes filename the current cache. With no entry in the shared map, a new map is registered
     * and a load is started, and the loaded content is applied when LOADED arrives. With an entry,
     * the listeners are rebound so status changes reach this service. Either way, if mergeCurrent
     * is set, the previous current map is merged into the map that replaces it.
     */
    private void setCurrentFile(String filename, boolean mergeCurrent) {
        AudioCacheMap map = getCache(filename);
        if (map == null) {
            AudioCacheMap previous = cache;
            // A fresh map gets this service's delete listener through its constructor.
            cache = new AudioCacheMap(deleteListener);
            // Attaching statusListener makes changes to the new map stamp lastChangeTime and reach
            // the app.
            cache.statusListener = statusListener;
            if (mergeCurrent && previous != null) {
                cache.merge(previous);
            }
            // Registered under the name before the load starts. When LOADED arrives,
            // setCurrentFile runs again and takes the other branch with whatever map is stored
            // under that name by then.
            putCache(filename, cache);
            loadCache(filename);
        } else {
            map.deleteListener = deleteListener;
            map.statusListener = statusListener;
            if (mergeCurrent) {
                // Skips the merge when the stored map is already the current one, so a map is
                // never merged into itself.
                if (cache != null && map != cache) {
                    map.merge(cache);
                }
            }
            cache = map;
        }
        currentFileName = filename;
    }

    /**
     * Handles two kinds of loader reply. Plain loads come from loadCache and are matched through
     * loaderFileName. Merge loads come from loadIfNotFound and carry MERGE_AND_DELETE; they fold
     * an older file into the current cache and then remove that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;
            boolean mergeCurrent;
            if ("com.allefen.dilbar.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filename = intent.getStringExtra("com.allefen.dilbar.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // MERGE_AND_DELETE is set only by loadIfNotFound in this service.
                    mergeCurrent = intent.getBooleanExtra("com.allefen.dilbar.extra.MERGE_AND_DELETE", false);
                    if (mergeCurrent) {
                        // Merge the loaded cache into the current one, then delete its file
                        boolean merged = false;
                        // A file that is already current is never merged into itself or deleted.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFileName)) {
                            AudioCacheMap map = getCache(filename);
                            if (map != null) {
                                map.deleteListener = deleteListener;
                                map.statusListener = statusListener;
                                // The map just loaded from the older file absorbs the current
                                // entries. That combined map becomes the current cache and is
                                // stored under the current name, so entries from both files
                                // survive under currentFileName.
                                if (map != cache) {
                                    if (cache != null) {
                                        map.merge(cache);
                                    }
                                }
                                cache = map;
                                putCache(currentFileName, cache);

                                // getFileStreamPath resolves the bare name inside the app's
                                // private files directory. The deletion runs asynchronously and
                                // its callback ignores the outcome.
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDelete(boolean success) {
                                        }
                                    });
                                    deleteTask.execute(path);
                                }
                                // Marking the name keeps loadIfNotFound from merging it again. The
                                // static entry is removed so the old name no longer resolves to
                                // the map that is now current.
                                markNotFound(AudioCacheService.this, filename);
                                if (cacheMap != null
                                        && filename != null && filename.length() > 0) {
                                    cacheMap.remove(filename);
                                }
                                merged = true;
                            }
                        }
                        if (merged) {
                            // A merge counts as a change, so the next saveIfChanged writes the
                            // combined map.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A LOADED reply is applied only while its file is still current. A load
                        // of another file stays in the shared map until that file is made current.
                        if (filename.equals(currentFileName)) {
                            // Passing mergeCurrent folds the interim map made by the earlier
                            // setCurrentFile call into whatever map is now stored under the name.
                            // When both are the same object, no merge happens.
                            setCurrentFile(filename, true);
                            if (filename.equals(nextFileName)) {
                                nextFileName = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            // Cleared so the same file can be loaded again later.
                            loaderFileName = "";
                        } else if (filename.equals(loaderFileName)) {
                            // A reply for a file that stopped being current is not applied, but
                            // clearing loaderFileName still lets that file be loaded again.
                            loaderFileName = "";
                        }
                    }
                }
            } else if ("com.allefen.dilbar.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.allefen.dilbar.extra.FILENAME");
                // Only the load being tracked is reported as cancelled. Replies for other names
                // are dropped.
                if (filename != null && filename.equals(loaderFileName)) {
                    broadcastCancelled(filename);
                    loaderFileName = "";
                }
            } else if ("com.allefen.dilbar.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                filename = intent.getStringExtra("com.allefen.dilbar.extra.FILENAME");
                mergeCurrent = intent.getBooleanExtra("com.allefen.dilbar.extra.MERGE_AND_DELETE", false);
                // For a merge load, a missing file is simply recorded so that later loadIfNotFound
                // calls skip it; no error is broadcast. markNotFound ignores a null or empty name.
                if (mergeCurrent) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loaderFileName)) {
                        sendError();
                        loaderFileName = "";
                    }
                }
            } else if ("com.allefen.dilbar.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.allefen.dilbar.extra.FILENAME");
                mergeCurrent = intent.getBooleanExtra("com.allefen.dilbar.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are silent. Only the tracked plain load produces an
                // error broadcast and clears loaderFileName.
                if (!mergeCurrent) {
                    if (filename != null && filename.equals(loaderFileName)) {
                        sendError();
                        loaderFileName = "";
                    }
                }
            }
        }
    }

    /**
     * True when a status change or load came after the start of the last confirmed save. Example:
     * a change at 2000 with lastSaveTime 1500 gives true; with no change since, or both values
     * still 0, it gives false.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The "audio_cache" channel id matches the channel onCreate creates on Android O and later.
     * Callers set the content text on the shared builder each time before building.
     */
    private NotificationCompat.Builder buildNotification() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The download key travels as FROM_URI and the local file as TO_PATH, the same layout DELETED
     * uses.
     */
    void broadcastDownloaded(String key, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.allefen.dilbar.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.allefen.dilbar.extra.FROM_URI", key);
        broadcast.putExtra("com.allefen.dilbar.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcast);
    }

    void broadcastLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.allefen.dilbar.AudioCache.broadcast.LOADED");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.allefen.dilbar.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Callers in this service pass a download key or uri as the FILE extra.
     */
    void broadcastError(String filename, String message) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.allefen.dilbar.AudioCache.broadcast.ERROR");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.allefen.dilbar.extra.ERROR_MESSAGE", message);
        broadcast.putExtra("com.allefen.dilbar.extra.FILE", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    void broadcastCancelled(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.allefen.dilbar.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.allefen.dilbar.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    void broadcastDeleted(String key, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.allefen.dilbar.AudioCache.broadcast.DELETED");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.allefen.dilbar.extra.FROM_URI", key);
        broadcast.putExtra("com.allefen.dilbar.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Each bind gets a new LocalBinder that wraps this instance, so bound clients call the public
     * methods directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioCacheService>(this);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again later, rather than
     * onBind.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    public AudioCacheService() {
        super();
    }

    /**
     * Saves the current map under whatever name is given, which need not be currentFileName.
     */
    private void saveCache(String filename) {
        startSave(filename, cache);
    }

    /**
     * The ArraySet is created on first use. Adding a key that is already present changes nothing,
     * and the counter is kept separately in activeDownloads.
     */
    private void markPending(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Handles FileDownloader replies. isCurrent compares the AUDIO_CACHE_FILENAME tag that
     * startDownload attached with the file that is current now, so replies for downloads started
     * under an earlier file count as non-current.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isCurrent = false;
            String filename = intent.getStringExtra("com.allefen.dilbar.extra.AUDIO_CACHE_FILENAME");
            if (filename != null && filename.equals(currentFileName)) {
                isCurrent = true;
            }
            if ("com.allefen.dilbar.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.allefen.dilbar.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // A reply is applied to the current map only when it belongs to the current
                    // file, or when the current map already marks the key as downloaded.
                    if (isCurrent || cache.isDownloaded(key)) {
                        String toPath = intent.getStringExtra("com.allefen.dilbar.extra.TO_PATH");
                        cache.setStatus(key, CacheItem.Status.DOWNLOADING);
                        // Re-adding a key that startDownload already marked has no effect, because
                        // the pending collection is a set.
                        markPending(key);
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.allefen.dilbar.AudioCache.broadcast.DOWNLOADING");
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        broadcast.putExtra("com.allefen.dilbar.extra.FROM_URI", key);
                        broadcast.putExtra("com.allefen.dilbar.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if ("com.allefen.dilbar.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.allefen.dilbar.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // Set to 1 when this reply should decrement activeDownloads. The check runs
                    // before the key is removed from the pending set, because removal would make
                    // isPending false.
                    int counted = 0;
                    if (isCurrent || cache.isDownloaded(key)) {
                        String path = intent.getStringExtra("com.allefen.dilbar.extra.TO_PATH");
                        cache.setDownloaded(key, true);
                        cache.setStatus(key, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.allefen.dilbar.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pendingAutoplay = intent.getParcelableExtra("com.allefen.dilbar.extra.AUTOPLAY_INTENT");
                            if (pendingAutoplay != null) {
                                try {
                                    pendingAutoplay.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // A download started under an earlier file is still counted down here if
                        // it is pending, which keeps activeDownloads matched with startDownload.
                        if (isCurrent || isPending(key)) {
                            counted = 1;
                        }
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        if (counted == 1) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs regardless of whether the block above applied the reply. Any
                    // non-current download is passed to AudioCacheUpdater together with the
                    // downloader's original extras, and its reply comes back to updaterReceiver.
                    if (!isCurrent) {
                        // Download belongs to another cache file: let the updater record it there
                        String toPath = intent.getStringExtra("com.allefen.dilbar.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty()
                                && key != null && !key.isEmpty()
                                && toPath != null && !toPath.isEmpty()) {
                            Context appContext = getApplicationContext();
                            Intent updateIntent = new Intent(
                                    "com.allefen.dilbar.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, appContext, AudioCacheUpdater.class
                            );
                            if (intent != null) {
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.allefen.dilbar.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.allefen.dilbar.extra.KEY", key);
                            updateIntent.putExtra("com.allefen.dilbar.extra.PATH", toPath);
                            // Started as a foreground service, the same way startSave starts the
                            // saver.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if ("com.allefen.dilbar.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.allefen.dilbar.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrent || cache.isDownloaded(key)) {
                        // Both byte counts default to 0 when the downloader omits them.
                        long progressBytes = intent.getLongExtra("com.allefen.dilbar.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.allefen.dilbar.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.allefen.dilbar.extra.TO_PATH");
                        // Shows only the file name. The path is split at the last '/', or at the
                        // last '\\' when there is no '/'. Example: "/data/files/song.mp3" gives
                        // "song.mp3", and a path with no separator is shown whole.
                        String fileOnly = "";
                        if (path != null) {
                            int sep = path.lastIndexOf('/');
                            if (sep < 0) {
                                sep = path.lastIndexOf('\\');
                            }
                            if (sep >= 0) {
                                fileOnly = path.substring(sep + 1);
                            } else {
                                fileOnly = path;
                            }
                        }
                        NotificationCompat.Builder builder = buildNotification();
                        Notification notification = builder
                                .setContentText(fileOnly)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Uses the same id that startForeground posted, so progress replaces the
                        // foreground notification rather than adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.allefen.dilbar.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.allefen.dilbar.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrent || cache.isDownloaded(key)) {
                        // The status is updated only under the same condition as the other
                        // branches, but the counting below does not depend on it.
                        cache.setStatus(key, CacheItem.Status.CANCELLED);
                    }
                    // A download started for another cache file is still counted down here.
                    int counted = 0;
                    if (isCurrent || isPending(key)) {
                        counted = 1;
                    }
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    if (counted == 1) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.allefen.dilbar.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.allefen.dilbar.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrent || cache.isDownloaded(key)) {
                        cache.setStatus(key, CacheItem.Status.ERROR);
                        // A non-empty message from the downloader is forwarded with the key as
                        // FILE. Otherwise sendError reports a generic error with the FILE extra
                        // left empty.
                        String message = intent.getStringExtra("com.allefen.dilbar.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.allefen.dilbar.AudioCache.broadcast.ERROR");
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            broadcast.putExtra("com.allefen.dilbar.extra.ERROR_MESSAGE", message);
                            broadcast.putExtra("com.allefen.dilbar.extra.FILE", key);
                            broadcastManager.sendBroadcast(broadcast);
                        } else {
                            AudioCacheService.this.sendError();
                        }
                    }
                    // A download started for another cache file is still counted down here.
                    int counted = 0;
                    if (isCurrent || isPending(key)) {
                        counted = 1;
                    }
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    if (counted == 1) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Attached to each map this service adopts. Each change stamps lastChangeTime, broadcasts
     * STATUS_CHANGE with the enum constant's name and the key, and then informs the optional
     * external listener.
     */
    private CacheCallback.StatusListener statusListener = new StatusListener() {
        @Override
        public void onSetStatus(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            Intent broadcast = new Intent();
            broadcast.setAction("com.allefen.dilbar.AudioCache.broadcast.STATUS_CHANGE");
            broadcast.addCategory("android.intent.category.DEFAULT");
            broadcast.putExtra("com.allefen.dilbar.extra.STATUS", status.name());
            broadcast.putExtra("com.allefen.dilbar.extra.FILE", key);
            broadcastManager.sendBroadcast(broadcast);
            if (listener != null) {
                listener.onSetStatus(key, status);
            }
        }
    };

    /**
     * CachePrefs.init runs first because startDownload and deleteCached consult
     * CachePrefs.isStorageAvailable. broadcastManager must exist before any receiver is
     * registered.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        CachePrefs.init(this);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. Low importance posts without sound, the
        // channel is hidden on the lock screen, and it has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The AudioCacheMap.EMPTY placeholder is swapped for a real map before the listener is
        // attached.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(deleteListener);
        }
        cache.statusListener = statusListener;
        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.allefen.dilbar.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.allefen.dilbar.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.allefen.dilbar.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.allefen.dilbar.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.allefen.dilbar.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.allefen.dilbar.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.allefen.dilbar.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.allefen.dilbar.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // saveFileName starts empty so the first save under any name is accepted.
                saveFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.allefen.dilbar.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.allefen.dilbar.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.allefen.dilbar.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.allefen.dilbar.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // loaderFileName starts empty so the first loadCache for any name is accepted.
                loaderFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.allefen.dilbar.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.allefen.dilbar.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.allefen.dilbar.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Receivers are unregistered first, so no saver or downloader reply reaches a service that is
     * being destroyed.
     */
    @Override
    public void onDestroy() {
        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saveFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loaderFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // saveFileName was just cleared, so the in-flight check cannot block this final save.
        // startSave stores the map in the static table, so the saver can still reach it after the
        // field is nulled below.
        saveIfChanged();
        if (cache != null) {
            // The listeners are detached so the map left in the static table no longer calls back
            // into the destroyed service.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    /**
     * Sends a generic ERROR broadcast with the FILE extra left empty.
     */
    void sendError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.allefen.dilbar.AudioCache.broadcast.ERROR");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.allefen.dilbar.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * At most one plain load per name is in flight, tracked by loaderFileName. A pending
     * nextFileName for the same name is cleared so it is not loaded again after the next save.
     */
    void loadCache(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loaderFileName)) {
            Intent service = new Intent(this, AudioCacheLoader.class);
            service.putExtra("com.allefen.dilbar.extra.FILENAME", filename);
            loaderFileName = filename;
            // Started with plain startService, unlike the saver and updater.
            startService(service);
            if (filename.equals(nextFileName)) {
                nextFileName = "";
            }
        }
    }

    /**
     * Forwards to the current map. After onDestroy has nulled cache, these CacheCallback methods
     * do nothing.
     */
    @Override
    public void setStatus(String key, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    @Override
    public void setProgress(String key, int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    @Override
    public void setDownloaded(String key, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(key, downloaded);
        }
    }

    /**
     * Starts a merge load that folds an older file into the current cache. It is skipped when the
     * name was recorded as not found or is the current file. Example: with "new" current,
     * loadIfNotFound("old") ends with the combined map stored under "new", the old file deleted,
     * and "old" marked. loaderFileName is not set, so these loads are not deduplicated.
     */
    public void loadIfNotFound(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename != null && filename.length() > 0) {
                SharedPreferences prefs = this.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notFound && !filename.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.allefen.dilbar.extra.FILENAME", filename);
                intent.putExtra("com.allefen.dilbar.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Re-selecting the current file does nothing. When a file is already current, its map is
     * stored and saved under the old name, and the switch then happens without merging. On the
     * first switch, with no current name yet, the unnamed map is merged into the new one so
     * earlier statuses carry over. Example: current "a", switchCurrent("b") saves "a" and then
     * loads "b".
     */
    public void switchCurrent(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFileName)) {
                    return;
                }
                if (currentFileName != null && currentFileName.length() > 0) {
                    putCache(currentFileName, cache);
                    saveCache(currentFileName);
                } else {
                    setCurrentFile(filename, true);
                    return;
                }
            }
            setCurrentFile(filename, false);
        }
    }

    /**
     * Safe to call with a null key or while the set is null; both give false.
     */
    private boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Queues a download without overwriting, without autoplay and without a PendingIntent.
     */
    public boolean queueDownload(String uri) {
        return startDownload(uri, false, false, null);
    }

    /**
     * A key that is already pending returns true without counting again, and so does a file that
     * is already cached. Only a download handed to FileDownloader raises activeDownloads and enters
     * the foreground, so each increment is matched by the downloader's reply. Returns false when
     * the uri is empty, there is no cache, or storage is unavailable.
     */
    public boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent pendingAutoplay) {
        // Checked before the uri is validated; isPending returns false for null.
        if (isPending(uri)) {
            return true;
        }
        if (cache != null && uri != null && uri.length() > 0) {
            // overwrite comes from the OVERWRITE extra in onStartCommand and skips the
            // already-cached shortcut, forcing a fresh download.
            if (!overwrite && cache.isInCache(uri)) {
                String path = cache.getFilePath(uri);
                File file = new File(path);
                // A cache entry whose file no longer exists falls through to a fresh download.
                if (file.exists()) {
                    cache.setStatus(uri, CacheItem.Status.READY);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.allefen.dilbar.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    broadcast.putExtra("com.allefen.dilbar.extra.FROM_URI", uri);
                    broadcast.putExtra("com.allefen.dilbar.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(broadcast);
                    return true;
                }
            }

            if (CachePrefs.isStorageAvailable()) {
                NotificationCompat.Builder builder = buildNotification();
                Notification notification = builder
                                               .setContentText("")
                                               .build();

                // Incremented before startForeground, and only on the path that actually starts
                // FileDownloader.
                activeDownloads++;

                // Each new download re-posts the same notification id, so one foreground
                // notification covers every active download.
                startForeground(R.id.audio_download_notification, notification);

                cache.setStatus(uri, CacheItem.Status.QUEUED);

                File dir = new File(cache.getDirectory());
                // The result of mkdirs is ignored; it also returns false when the directory
                // already exists.
                dir.mkdirs();

                String fileName = cache.makeFileName(uri);

                // The generated name is recorded first, so that getFilePath on the TO_PATH line
                // returns the target path.
                cache.setFileName(uri, fileName);

                Intent service = new Intent(this, FileDownloader.class);
                service.putExtra("com.allefen.dilbar.extra.FROM_URI", uri);
                service.putExtra("com.allefen.dilbar.extra.TO_PATH", cache.getFilePath(uri));
                service.putExtra("com.allefen.dilbar.extra.ACCEPT_HEADER", "audio/*");
                service.putExtra("com.allefen.dilbar.extra.AUTOPLAY", autoplay);
                // Tags the download with the file that is current now. Every reply carries this
                // tag back, and the receivers use it to decide whether the reply is current.
                service.putExtra("com.allefen.dilbar.extra.AUDIO_CACHE_FILENAME", currentFileName);
                service.putExtra("com.allefen.dilbar.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingAutoplay != null) {
                    service.putExtra("com.allefen.dilbar.extra.AUTOPLAY_INTENT", pendingAutoplay);
                }
                service.putExtra("com.allefen.dilbar.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                service.putStringArrayListExtra("com.allefen.dilbar.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(service);

                // The key becomes pending only after the downloader has been started, and it is
                // released by that download's final reply.
                markPending(uri);

                return true;
            }
        }
        return false;
    }

    /**
     * A cancel request is sent only for QUEUED or DOWNLOADING items. The downloader's CANCELLED
     * reply then updates the status and counts the download down.
     */
    public void cancelDownload(String uri) {
        if (cache != null && uri != null && uri.length() > 0) {
            CacheItem.Status status = cache.getStatus(uri);
            if (status == CacheItem.Status.QUEUED ||
                status == CacheItem.Status.DOWNLOADING) {
                Intent service = new Intent("com.allefen.dilbar.FileDownloader.action.CANCEL", null,
                        this.getApplicationContext(), FileDownloader.class);
                service.putExtra("com.allefen.dilbar.extra.FROM_URI", uri);
                service.putExtra("com.allefen.dilbar.extra.TIMESTAMP", System.currentTimeMillis());
                service.putExtra("com.allefen.dilbar.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(service);
            }
        }
    }

    /**
     * Returns true whenever the uri is in the cache, including before the asynchronous delete
     * finishes or when the stored path is empty. The callback updates the map that was current at
     * the call, even if the file has been switched since.
     */
    public boolean deleteCached(final String uri) {
        if (cache != null && uri != null && uri.length() > 0 && CachePrefs.isStorageAvailable()) {
            if (cache.isInCache(uri)) {
                String path = cache.getFilePath(uri);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        final AudioCacheMap map = cache;
                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onDelete(boolean success) {
                                if (success) {
                                    map.setDownloaded(uri, false);
                                    map.setStatus(uri, CacheItem.Status.READY);
                                    broadcastDeleted(uri, path);
                                } else {
                                    broadcastError(uri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        deleteTask.execute(path);
                    } else {
                        // When the file is already gone, the entry is reset at once without
                        // starting a delete task.
                        cache.setDownloaded(uri, false);
                        cache.setStatus(uri, CacheItem.Status.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Returns CacheItem.empty() after onDestroy instead of failing.
     */
    public CacheItem getItem(String uri) {
        CacheItem item;
        if (cache != null) {
            item = cache.getItem(uri);
        } else {
            item = CacheItem.empty();
        }
        return item;
    }

    public boolean isDownloaded(String uri) {
        boolean downloaded = false;
        if (cache != null) {
            downloaded = cache.isDownloaded(uri);
        }
        return downloaded;
    }

    public boolean isInCache(String uri) {
        boolean inCache = false;
        if (cache != null) {
            inCache = cache.isInCache(uri);
        }
        return inCache;
    }

    /**
     * Returns an empty string when there is no current map.
     */
    public String getFilePath(String key) {
        String path = "";
        if (cache != null) {
            path = cache.getFilePath(key);
        }
        return path;
    }

    /**
     * The absolute path of a bare file name in the cache directory, as held by
     * CacheItem.fileName. Returns an empty string when there is no cache.
     */
    public String getCachedFilePath(String fileName) {
        String path = "";
        if (cache != null && fileName != null) {
            path = new File(cache.getDirectory(), fileName).getPath();
        }
        return path;
    }

    /**
     * START_NOT_STICKY: if the process is killed, the system does not restart the service unless
     * new start intents are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();
        String filename;
        boolean onlyIfChanged;

        // START only brings the service up and runs onCreate.
        if (action.equals("com.allefen.dilbar.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.allefen.dilbar.AudioCache.action.SAVE_CACHE")) {
            filename = intent.getStringExtra("com.allefen.dilbar.extra.FILENAME");
            // With no FILENAME extra, the current file is used.
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            onlyIfChanged = intent.getBooleanExtra("com.allefen.dilbar.extra.ONLY_IF_CHANGED", false);
            // ONLY_IF_CHANGED restricts the save to cases where hasUnsavedChanges holds. Example:
            // lastChangeTime 2000 against lastSaveTime 2500 skips the save; without the extra the
            // save always starts.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                // The current map is written under the resolved name. An empty name, which happens
                // when none was given and none is current, makes startSave do nothing.
                saveCache(filename);
            }
        } else if (action.equals("com.allefen.dilbar.AudioCache.action.LOAD_CACHE")) {
            filename = intent.getStringExtra("com.allefen.dilbar.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            // Falls back to the current file the same way as SAVE_CACHE.
            loadCache(filename);
        } else if (action.equals("com.allefen.dilbar.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.allefen.dilbar.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.allefen.dilbar.extra.FROM_URI");
            // The OVERWRITE extra bypasses the already-cached check.
            boolean overwrite = intent.getBooleanExtra("com.allefen.dilbar.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.allefen.dilbar.extra.AUTOPLAY", false);
            PendingIntent pendingAutoplay = intent.getParcelableExtra("com.allefen.dilbar.extra.AUTOPLAY_INTENT");
            // Autoplay and its PendingIntent are forwarded to FileDownloader, and the reply
            // handlers fire the PendingIntent when the download completes.
            startDownload(uri, overwrite, autoplay, pendingAutoplay);
        } else if (action.equals("com.allefen.dilbar.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.allefen.dilbar.extra.FROM_URI");
            // The boolean result is dropped here; outcomes reach the app only through DELETED or
            // ERROR broadcasts.
            deleteCached(uri);
        }

        return START_NOT_STICKY;
    }

}
