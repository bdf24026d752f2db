/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome is reported as a local broadcast, and progress is recorded as a status in private
 * shared preferences, which other components query through the static helpers. A load reads a file
 * through PlaylistFile, rejects it when it is older than the allowed age, and stores it as the
 * static current playlist. An expand builds a new playlist from the current one plus string-array
 * resources, and can then save it. Cancel intents are handled in onStartCommand on the main
 * thread; the volatile fields carry that cancellation to work running on the worker thread.
 */
package com.allefen.dilbar;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.allefen.dilbar.Playlist.PlaylistExpander;
import com.allefen.dilbar.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio417872_PlaylistManager extends IntentService {
    /**
     * Namespace for the action and broadcast strings; getPrefix exposes it to other components.
     */
    private final static String PREFIX = "com.allefen.dilbar.Audio417872.PlaylistManager.";
    /**
     * Preferences file holding the single STATUS key, written by setStatus and read by readStatus.
     */
    private final static String PREFS_NAME = "com.allefen.dilbar.Audio417872.PlaylistManager";
    private final static String EXTRA_PREFIX = "com.allefen.dilbar.PlaylistManager.extra.";
    private final static String TAG = Audio417872_PlaylistManager.class.getSimpleName();
    public final static String ACTION_LOAD = PREFIX + "action.LOAD";
    public final static String ACTION_EXPAND = PREFIX + "action.EXPAND";
    public final static String ACTION_SAVE = PREFIX + "action.SAVE";
    private final static String ACTION_CANCEL = PREFIX + "action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private final static String STATUS = "STATUS";
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the last value passed to setStatus. broadcastError and the NOT_LOADED reply copy it
     * into EXTRA_STATUS, and onDestroy checks it for SAVING from the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the playlist outlives each service instance; the IntentService stops once its
     * queue drains, and a later expand or save still finds it here.
     */
    private static Playlist currentPlaylist;
    /**
     * Set only by a cancel intent and never cleared, so every later load or expand handled by the
     * same instance reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Holds the reader during a load or the writer during a save, so onStartCommand and onDestroy
     * can reach the operation that is running.
     */
    private volatile PlaylistFile loader;
    private volatile PlaylistExpander expander;

    public Audio417872_PlaylistManager() {
        // The name is passed to IntentService as the name of its worker thread.
        super(TAG);
    }

    // Create an intent to load a playlist asynchronously
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent for this service. A max age of 0 disables the staleness check in
        // loadPlaylist, whereas an intent without the extra gets the 24-hour default in
        // onHandleIntent.
        Intent service = new Intent(ACTION_LOAD, null, context, Audio417872_PlaylistManager.class);
        service.putExtra(EXTRA_FILENAME, filename);
        service.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return service;
    }

    // Load a playlist (as opposed to asynchronously via an intent)
    private Playlist loadPlaylist(String filename, long max_age) {
        Playlist playlist = null;
        long start;
        PlaylistStatus status = null;

        // A fresh loader is created for each load and published to the field before reading, so a
        // cancel arriving during read can mark it.
        loader = new PlaylistFile();
        if (loader != null) {
            try {
                // Time the load started, to compare with the playlist's timestamp
                start = System.currentTimeMillis();
                loader.read(this, filename);

                // A cancelled but not failed read sets no status here and returns null;
                // onHandleIntent then detects the cancellation through loader.isCancelled.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Don't load a playlist that exceeds the specified maximum age
                    long age = (start - loader.timestamp);
                    // Example: with max_age 86,400,000 (24 h) and a timestamp 25 h before start,
                    // age is 90,000,000, so the result is STALE and null. A timestamp later than
                    // start gives a negative age and is also stale. A max_age of 0 skips the
                    // check.
                    if (max_age > 0 && (age < 0 || age > max_age)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist before onHandleIntent replaces the
                    // current playlist and broadcasts.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.hasFailed()) {
                    // Failure statuses go into the local variable and are applied once after the
                    // try block; STALE and FRESH are set directly.
                    status = PlaylistStatus.ERROR_LOADING;
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND rather than ERROR_LOADING.
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }

            if (status != null)
                setStatus(status);
        }

        return playlist;
    }

    // Read the playlist status from our shared preferences, so that other components can see
    // whether we are performing some slow (IntentService) action
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        // Returns UNKNOWN when the preferences file or the key is absent.
        String status = PlaylistStatus.UNKNOWN.name();
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefsPrivate = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (sharedPrefsPrivate != null) {
            if (sharedPrefsPrivate.contains(STATUS)) {
                status = sharedPrefsPrivate.getString(STATUS, playlistStatus.name());
                // The stored string is always written by setStatus from an enum name, so valueOf
                // maps it back; a string that is not a constant name would throw
                // IllegalArgumentException.
                playlistStatus = PlaylistStatus.valueOf(status);
            }
        }

        return playlistStatus;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio417872_PlaylistManager.currentPlaylist = playlist;
    }

    // Save the specified playlist to disk under the specified filename
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, falls through to ERROR_SAVING and an error
        // broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            // SAVING is set before the write starts, so onDestroy leaves this loader running
            // instead of cancelling it.
            setStatus(PlaylistStatus.SAVING);
            loader = new PlaylistFile(playlist);
            if (loader == null)
                return;

            try {
                loader.write(this, filename);
                // SAVED is recorded before the broadcast, so receivers that call readStatus see
                // the final state; the return skips the error path below.
                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // We get here if we encountered an error or could not save the playlist
        setStatus(PlaylistStatus.ERROR_SAVING);
        // The filename may be null here, in which case the error broadcast carries no filename
        // extra.
        broadcastError(filename, null);
    }

    // Save the specified playlist status in our shared preferences so that we can retrieve it later
    private void setStatus(PlaylistStatus status) {
        // The field is updated first because broadcastError reads this.status rather than the
        // preferences.
        this.status = status;
        SharedPreferences sharedPrefsPrivate = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (sharedPrefsPrivate != null) {
            SharedPreferences.Editor editor = sharedPrefsPrivate.edit();

            if (editor != null) {
                editor.putString(STATUS, status.name());
                // commit writes synchronously, so readStatus in another component sees the new
                // value as soon as this returns.
                editor.commit();
            }
        }
    }

    // Broadcast that a playlist action failed
    private void broadcastError(String filename, String playlist_id){
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries whatever status was set last, so callers must call setStatus with the failure
        // reason before calling this.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);

        if (playlist_id != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);

        broadcastManager.sendBroadcast(intent);
    }

    // Return the current playlist
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // Determine if we are currently expanding a playlist
    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    // Determine if we are currently loading or expanding a playlist
    static boolean isLoading(ContextWrapper wrapper) {
        // Counts EXPANDING as loading as well, unlike isExpanding, which matches only EXPANDING.
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent, so every broadcast path can rely on this being
        // set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any loading still in progress, unless we are saving, so that the SAVING status
        // is kept. Cancel any expansion still in progress.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning()) {
                    // Cancels by writing the loader's state directly, the same way onStartCommand
                    // does.
                    loader.state = PlaylistFile.State.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            String action = intent.getAction();
            String filename;
            int files_res_id;
            int titles_res_id;
            int descriptions_res_id;
            int track_types_res_id;
            boolean save;

            if (ACTION_LOAD.equals(action)) {
                // try to load a persisted playlist from disk
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 86,400,000 ms, used only when the extra is absent;
                // createLoadIntent always passes 0, which turns the age check off.
                long max_age = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24); // read playlist files less than 24 hours old, unless an intent extra says otherwise
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, max_age);

                    // Don't report the playlist if loading or expanding was cancelled
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent reply = new Intent();
                                reply.setAction(BROADCAST_PLAYLIST_LOADED);
                                reply.addCategory(Intent.CATEGORY_DEFAULT);
                                // The current playlist is replaced before the broadcast is sent,
                                // so receivers calling getCurrentPlaylist get the new one.
                                setCurrentPlaylist(playlist);
                                reply.putExtra(EXTRA_FILENAME, filename);
                                reply.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(reply);
                            }
                        }
                        else {
                            Intent reply = new Intent();
                            reply.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            reply.addCategory(Intent.CATEGORY_DEFAULT);
                            // Tells receivers why nothing was loaded, such as STALE, NOT_FOUND or
                            // ERROR_LOADING as set in loadPlaylist.
                            reply.putExtra(EXTRA_STATUS, status.name());
                            reply.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(reply);
                        }
                    }
                }
                else {
                    // Reached when the intent has no filename or an empty one.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // expand the playlist by adding tracks from the resources given in the intent extras,
                // and save the expanded playlist if requested
                Playlist oldPlaylist = getCurrentPlaylist();
                Playlist newPlaylist = null;

                if (oldPlaylist != null) {
                    String oldPlaylistID = oldPlaylist.id;

                    // All four ids must name string-array resources; a missing extra yields 0,
                    // which getStringArray cannot resolve.
                    files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both a non-empty filename and the flag set to true.
                    save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // Don't expand the playlist if the expansion was cancelled
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    }
                    else if (oldPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander is published to the field before expanding, so a cancel
                            // arriving mid-expansion can reach it.
                            expander = new PlaylistExpander(oldPlaylist.id, oldPlaylist.name);

                            if (expander != null) {
                                // read in strings from resources
                                String[] files = resources.getStringArray(files_res_id);
                                String[] titles = resources.getStringArray(titles_res_id);
                                String[] descriptions = resources.getStringArray(descriptions_res_id);
                                String[] track_types = resources.getStringArray(track_types_res_id);

                                // copy the old playlist's properties, then add the new tracks
                                PlaylistExpander playlistExpander = expander;
                                // The expanded playlist keeps the old one's description, author,
                                // asset folder, language and owner screen.
                                playlistExpander.description = oldPlaylist.description;
                                playlistExpander.author = oldPlaylist.author;
                                playlistExpander.path = oldPlaylist.folder;
                                playlistExpander.language = oldPlaylist.language;
                                playlistExpander.ownerClassName = oldPlaylist.ownerClassName;
                                // The new playlist keeps the old id and name given to the
                                // constructor, plus the copied properties and the tracks built
                                // from the four arrays.
                                newPlaylist = playlistExpander.expand(files, titles, descriptions, track_types).build();
                            }
                        }
                    }

                    // The expander is null only when getResources returned null; newPlaylist is
                    // then null too, which leads to ERROR_EXPANDING.
                    if (expander == null || !expander.isCancelled()) {
                        if (newPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is notified before the current playlist is swapped and
                            // the expansion is broadcast.
                            AudioService.onPlaylistExpanded(newPlaylist);

                            if (newPlaylist != null) {
                                Intent reply = new Intent();
                                reply.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                reply.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(newPlaylist);
                                reply.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                                broadcastManager.sendBroadcast(reply);
                            }

                            // save if requested
                            if (save)
                                savePlaylist(newPlaylist, filename);
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, oldPlaylistID);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistID);
                    }
                }
                else {
                    // There is no current playlist to expand, so neither a filename nor an id can
                    // be reported.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // save the current playlist under the filename passed in. If it is not passed in
                // or if the playlist is null, the playlist will not save
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist sets SAVING again and handles a missing filename or playlist by
                // reporting ERROR_SAVING.
                filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getCurrentPlaylist(), filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel request stops any loading or expansion in progress and stops the service
        if (intent != null) {
            String action = intent.getAction();
            // This runs on the main thread as soon as the intent arrives, so it can reach a load
            // or expansion already running on the worker thread instead of waiting in the queue.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = PlaylistFile.State.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // Stopping the service leads to onDestroy, which repeats the cancellation for
                // anything still running.
                stopSelf();
            }
        }

        // The cancel intent is still queued by super, but onHandleIntent does nothing for
        // ACTION_CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
