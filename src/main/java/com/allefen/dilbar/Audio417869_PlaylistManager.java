/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * recording each stage through setStatus in private shared preferences so other components can
 * query it through readStatus and the isLoading, isSaving and isExpanding helpers. A LOAD reads a
 * saved playlist file and keeps it only if it is young enough. An EXPAND rebuilds the current
 * playlist from string-array resources and can then save it. A SAVE writes the current playlist to
 * a file. Results go out as local broadcasts carrying the file name, playlist id or final status,
 * and the static lastPlaylist holds the playlist that later EXPAND and SAVE requests act on.
 */
package com.allefen.dilbar;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio417869_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives each service instance: a later EXPAND or SAVE sees the playlist left
     * by an earlier LOAD, EXPAND or setCurrentPlaylist call even after the service has stopped and
     * been recreated in the same process.
     */
    private static Playlist lastPlaylist = null;
    /**
     * In-memory copy of the last value passed to setStatus, which broadcastError reports without
     * reading preferences. It is volatile because onDestroy reads it on the main thread while
     * onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent and never cleared within this instance, so any later LOAD or EXPAND
     * handled by it ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Holds the file reader or writer in use so that onStartCommand and onDestroy, on the main
     * thread, can mark it CANCELLED while it works.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    public Audio417869_PlaylistManager() {
        super("Audio417869_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return lastPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * These helpers read the persisted status rather than the field, so callers with no reference
     * to the service see the last recorded stage. EXPANDING counts as both loading and saving.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns the parsed playlist only when the read completed and the file's timestamp lies
     * within maxAge of the start time. Otherwise it returns null with status ERROR_LOADING,
     * NOT_FOUND or STALE, or with status left unchanged when the read was cancelled.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // Taken before the read, so the time spent reading does not add to the file's age.
                long currentTimeMillis = System.currentTimeMillis();
                loader.read(this, fileName);
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                // With maxAge of one day (86,400,000 ms), a file saved 90,000,000 ms earlier gives
                // STALE. A timestamp in the future gives a negative age, which is rejected unless
                // maxAge is non-positive.
                long age = currentTimeMillis - loader.timestamp;
                // A non-positive max age accepts a saved playlist of any age
                if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                    Playlist playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // The audio service is told of the playlist here, before onHandleIntent checks
                    // for cancellation and sends PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                setStatus(PlaylistStatus.STALE);
                return null;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * A null playlist or an empty or missing file name sets ERROR_SAVING and broadcasts ERROR
     * without writing. Otherwise the playlist is written through a new PlaylistFile, and success
     * broadcasts PLAYLIST_SAVED with the file name.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a CANCEL arriving now targets this writer, while
            // onDestroy leaves it unflagged because status is SAVING.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader != null) {
                try {
                    loader.write(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction("com.allefen.dilbar.Audio417869.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.allefen.dilbar.PlaylistManager.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }

    /**
     * The new status goes to the field and, synchronously through commit, to preferences, so a
     * readStatus call from another component right afterwards sees it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences("com.allefen.dilbar.Audio417869.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN until a status has first been stored.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.allefen.dilbar.Audio417869.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences == null || !sharedPreferences.contains("STATUS")) {
            return PlaylistStatus.UNKNOWN;
        }
        return PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * Reports the current status field, so each caller sets the failure status before calling.
     * File name and playlist id are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistUniqueId) {
        Intent intent = new Intent();
        intent.setAction("com.allefen.dilbar.Audio417869.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.allefen.dilbar.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.allefen.dilbar.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistUniqueId != null) {
            intent.putExtra("com.allefen.dilbar.PlaylistManager.extra.PLAYLIST_ID", playlistUniqueId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // On destruction a running loader is marked cancelled, except while status is SAVING, so a
        // write under way is not flagged.
        if (!(this.status == PlaylistStatus.SAVING || this.loader == null || !this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistFile.State.CANCELLED;
        }
        if (this.expander != null && this.expander.isRunning()) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast sent from onHandleIntent, savePlaylist and broadcastError goes through
        // this instance.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here because IntentService queues intents behind the one being handled. This
        // runs on the main thread and can flag the loader or expander while they work. The intent
        // still goes to super and is queued, and onHandleIntent does nothing with it.
        if (!(intent == null || !"com.allefen.dilbar.Audio417869.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistFile.State.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            // LOAD path: validate the file name, read the file, then broadcast LOADED, NOT_LOADED
            // or ERROR.
            if ("com.allefen.dilbar.Audio417869.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.allefen.dilbar.PlaylistManager.extra.FILENAME");
                // Without the extra, files up to one day old are accepted. createLoadIntent passes
                // 0, which accepts any age.
                long maxAge = intent.getLongExtra("com.allefen.dilbar.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist loadedPlaylist = loadPlaylist(fileName, maxAge);
                // Cancellation is checked before the result, so a playlist read just before a
                // CANCEL is not stored as lastPlaylist and ends as CANCELLED_LOADING.
                if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                } else if (loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.allefen.dilbar.Audio417869.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // This becomes the playlist that later EXPAND and SAVE requests use.
                        lastPlaylist = loadedPlaylist;
                        broadcast.putExtra("com.allefen.dilbar.PlaylistManager.extra.FILENAME", fileName);
                        broadcast.putExtra("com.allefen.dilbar.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                        this.broadcastManager.sendBroadcast(broadcast);
                        return;
                    }
                    return;
                } else {
                    // Reached for NOT_FOUND, STALE and ERROR_LOADING. The status extra tells
                    // receivers which one.
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.allefen.dilbar.Audio417869.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.allefen.dilbar.PlaylistManager.extra.STATUS", this.status.name());
                    broadcast.putExtra("com.allefen.dilbar.PlaylistManager.extra.FILENAME", fileName);
                    this.broadcastManager.sendBroadcast(broadcast);
                    return;
                }
            } else if ("com.allefen.dilbar.Audio417869.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND path: rebuild the current playlist from four string-array resources,
                // announce it, and optionally save it.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist currentPlaylist = getCurrentPlaylist();
                // Stays empty only on paths that never reach its use. With no current playlist,
                // the else branch reports ERROR_EXPANDING with no id.
                String playlistId = "";
                Playlist expanded = null;
                if (currentPlaylist != null) {
                    playlistId = currentPlaylist.id;
                    // Each array resource id defaults to 0 when its extra is missing.
                    int filesResId = intent.getIntExtra("com.allefen.dilbar.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.allefen.dilbar.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.allefen.dilbar.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.allefen.dilbar.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("com.allefen.dilbar.PlaylistManager.extra.FILENAME");
                    // Saving afterwards needs the flag and a file name that is not empty. A null
                    // name passes this test, and savePlaylist then turns it into ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.allefen.dilbar.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the current playlist's id, name and
                            // metadata, and build() turns the expanded resource arrays into a new
                            // playlist.
                            this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.expander.description = currentPlaylist.description;
                                this.expander.author = currentPlaylist.author;
                                this.expander.path = currentPlaylist.folder;
                                this.expander.language = currentPlaylist.language;
                                this.expander.ownerClassName = currentPlaylist.ownerClassName;
                                expanded = this.expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that reaches the expander itself is reported as cancelled here.
                    if (this.expander == null || !this.expander.isCancelled()) {
                        // A null result that was not cancelled, for example when getResources
                        // returned null, ends as ERROR_EXPANDING.
                        if (expanded != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // The audio service hears of the expanded playlist before the
                            // broadcast and before any save.
                            AudioService.onPlaylistExpanded(expanded);
                            if (expanded != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction("com.allefen.dilbar.Audio417869.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                lastPlaylist = expanded;
                                broadcast.putExtra("com.allefen.dilbar.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                                this.broadcastManager.sendBroadcast(broadcast);
                            }
                            // The save runs on this same worker thread, so the status moves from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(expanded, fileName);
                                return;
                            }
                            return;
                        }
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            } else if ("com.allefen.dilbar.Audio417869.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again itself. A null lastPlaylist or a missing file
                // name ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(lastPlaylist, intent.getStringExtra("com.allefen.dilbar.PlaylistManager.extra.FILENAME"));
            } else if ("com.allefen.dilbar.Audio417869.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Matches the start of every action and broadcast name used here, but not the extra keys,
     * which use a shorter prefix.
     */
    public static String getPrefix() {
        return "com.allefen.dilbar.Audio417869.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    /**
     * Builds an explicit LOAD intent with a max age of 0, so a saved file is accepted whatever its
     * age.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.allefen.dilbar.Audio417869.PlaylistManager.action.LOAD", null, context, Audio417869_PlaylistManager.class);
        intent.putExtra("com.allefen.dilbar.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.allefen.dilbar.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
}
