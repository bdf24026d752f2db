/*
 * Runs playlist work on a background worker thread: loading a playlist file, expanding the current
 * playlist with entries from string-array resources, saving it back to a file, and cancelling
 * whatever is running. IntentService hands queued intents one at a time to onHandleIntent, while
 * onStartCommand sees each intent first on the main thread, so a cancel request can flip the
 * volatile flags and stop the running loader or expander. Every step records a PlaylistStatus both
 * in a field and in SharedPreferences, which lets the static helpers report progress to other
 * components. Results go out as local broadcasts, and the loaded or expanded playlist is kept in
 * the static currentPlaylist so it outlives this service instance.
 */
package com.allefen.dilbar;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio417874_PlaylistManager extends IntentService {

    /**
     * Serves as the prefix for the action and broadcast names and, by itself, as the
     * SharedPreferences file name that holds the persisted status.
     */
    public static final String PREFIX =
            "com.allefen.dilbar.Audio417874.PlaylistManager.";

    public static final String NAME =
            Audio417874_PlaylistManager.class.getSimpleName();

    // SERVICE ACTIONS

    public static final String ACTION_LOAD =
            PREFIX + "action.LOAD";

    public static final String ACTION_SAVE =
            PREFIX + "action.SAVE";

    public static final String ACTION_EXPAND =
            PREFIX + "action.EXPAND";

    public static final String ACTION_CANCEL =
            PREFIX + "action.CANCEL";

    // INTENT EXTRAS

    public static final String EXTRA_FILENAME =
            "com.allefen.dilbar.PlaylistManager.extra.FILENAME";

    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.allefen.dilbar.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.allefen.dilbar.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_FILES_RES_ID =
            "com.allefen.dilbar.PlaylistManager.extra.FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID =
            "com.allefen.dilbar.PlaylistManager.extra.TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.allefen.dilbar.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.allefen.dilbar.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Attached only to outgoing broadcasts, carrying the id of the playlist that was loaded,
     * expanded or failed.
     */
    private static final String EXTRA_PLAYLIST_ID =
            "com.allefen.dilbar.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Attached to error and not-loaded broadcasts with the name of the status in force when the
     * broadcast was built.
     */
    private static final String EXTRA_STATUS =
            "com.allefen.dilbar.PlaylistManager.extra.STATUS";

    // BROADCAST ACTION

    public static final String BROADCAST_ERROR =
            PREFIX + "broadcast.ERROR";

    public static final String BROADCAST_PLAYLIST_LOADED =
            PREFIX + "broadcast.PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_SAVED =
            PREFIX + "broadcast.PLAYLIST_SAVED";

    public static final String BROADCAST_PLAYLIST_EXPANDED =
            PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, which fits in int arithmetic before widening to long;
     * applies only when a load intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS =
            1000 * 60 * 60 * 24; // refresh if more than 24 hours old

    /**
     * Static, so the playlist survives after the service stops once its queue is empty; both the
     * load and expand handlers replace it.
     */
    private static Playlist currentPlaylist = null;

    static private final String STATUS =
            "STATUS";

    /**
     * Set on the main thread in onStartCommand and read on the worker thread, so volatile makes
     * the change visible; once set it stays set for this instance, which stopSelf then ends.
     */
    volatile private boolean cancelled = false;

    /**
     * Mirrors the persisted status; broadcastError reads it, so each caller sets the status before
     * broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Volatile because onStartCommand and onDestroy reach into these objects from the main thread
     * while the worker thread is using them.
     */
    private volatile Playlist.PlaylistFile loader = null;
    private volatile Playlist.PlaylistExpander expander = null;

    private LocalBroadcastManager broadcastManager;


    // Returns an intent which causes the playlist manager to load the playlist
    // stored in the given file, regardless of its age.
    static Intent createLoadIntent(
            Context context,
            String filename
    ) {
        Intent intent = new Intent(
                ACTION_LOAD,
                null,
                context,
                Audio417874_PlaylistManager.class
        );

        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero turns off the age check in loadPlaylist, which only applies a limit when
        // maxAgeMillisecs is greater than zero.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Reads the status persisted by setStatus, returning UNKNOWN when the preferences are missing
     * or hold no status yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences =
                context.getSharedPreferences(PREFIX, Context.MODE_PRIVATE);

        if (
                (sharedPreferences != null) &&
                        sharedPreferences.contains(STATUS)
        ) {
            // Turns the stored enum name back into the constant; the default only matters if the
            // key disappears between contains and getString.
            status = PlaylistStatus.valueOf(
                    sharedPreferences.getString(
                            STATUS,
                            PlaylistStatus.UNKNOWN.name()
                    )
            );
        }

        return status;
    }

    public static String getPrefix() {
        return PREFIX;
    }


    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING; otherwise it writes
     * through a PlaylistFile kept in loader and reports SAVED or ERROR_SAVING.
     */
    private void savePlaylist(
            Playlist playlist,
            String filename
    ) {
        if (
                (playlist == null) ||
                        (filename == null) ||
                        ("".equals(filename))
        ) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

        } else {
            setStatus(PlaylistStatus.SAVING);

            // Stored in the shared loader field so onDestroy can see it; onDestroy skips
            // cancelling while status is SAVING, letting the write finish.
            loader = new Playlist.PlaylistFile(playlist);

            if (loader == null) return;

            try {
                loader.write(this, filename);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);

                return;
            }

            // Reached only when write returned without an IOException.
            setStatus(PlaylistStatus.SAVED);

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);

            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Keeps the in-memory field and the shared preference in step so static readers in other
     * components see the same status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences sharedPreferences =
                getSharedPreferences(PREFIX, Context.MODE_PRIVATE);

        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null) {
                editor.putString(STATUS, status.name());
                // commit writes synchronously, so the new status is stored before the worker moves
                // to its next step.
                editor.commit();
            }
        }
    }

    /**
     * Null filename or id is simply left off, so receivers have to handle either extra being
     * absent.
     */
    private void broadcastError(
            String filename,
            String playlistId
    ) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }


    public Audio417874_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(NAME);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * All three checks read the persisted status, so callers need only a context and no live
     * service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (
                (status == PlaylistStatus.LOADING) ||
                        (status == PlaylistStatus.EXPANDING)
        );
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (
                (status == PlaylistStatus.SAVING) ||
                        (status == PlaylistStatus.EXPANDING)
        );
    }

    // Called only by the operating system.
    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast path uses this manager, so onCreate has to run before any intent is
        // handled, as the system guarantees.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    // Called only by the operating system.
    @Override
    public void onDestroy() {
        // A load in progress is cancelled by setting its state directly, but not while saving, so
        // a half-written file is not abandoned.
        if (
                (status != PlaylistStatus.SAVING) &&
                        (loader != null) &&
                        loader.isRunning()
        ) {
            loader.state = Playlist.PlaylistFile.State.CANCELLED;
        }

        if (
                (expander != null) &&
                        expander.isRunning()
        ) {
            expander.cancel();
        }

        super.onDestroy();
    }

    // Called only by the operating system.
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread; each action handler returns on its own, so only one branch
        // runs per intent.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // handle ACTION_LOAD

                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to the 24-hour default when the extra is missing; createLoadIntent
                // passes 0 to skip the age check.
                final long maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS
                );

                if (
                        (filename == null) ||
                                ("".equals(filename))
                ) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                    return;
                }

                Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);

                // Covers both a cancel flag set by onStartCommand and a cancel that reached the
                // loader or expander directly.
                if (
                        cancelled ||
                                (   (loader != null) &&
                                        loader.isCancelled()   ) ||
                                (   (expander != null) &&
                                        expander.isCancelled()   )
                ) {
                    // operation was cancelled

                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);

                    return;
                }

                // A null playlist here means the file was missing, stale or unreadable; the STATUS
                // extra (for example NOT_FOUND or STALE) tells receivers which.
                if (newPlaylist == null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);

                    return;
                }

                if (newPlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before the broadcast is sent so receivers calling
                    // getCurrentPlaylist get the new playlist.
                    currentPlaylist = newPlaylist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

                return;
            }

            if (ACTION_EXPAND.equals(action)) {
                // handle ACTION_EXPAND

                setStatus(PlaylistStatus.EXPANDING);

                Playlist newPlaylist = null;

                // This local shadows the static field; the static one is only reassigned
                // explicitly, further down.
                Playlist currentPlaylist =
                        Audio417874_PlaylistManager.getCurrentPlaylist();

                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);

                    return;
                }

                // Each resource id defaults to 0 when its extra is absent.
                int filesResId = intent.getIntExtra(
                        EXTRA_FILES_RES_ID,
                        0
                );

                int titlesResId = intent.getIntExtra(
                        EXTRA_TITLES_RES_ID,
                        0
                );

                int descriptionsResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID,
                        0
                );

                int trackTypesResId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID,
                        0
                );

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // An empty filename disables saving; a null filename does not, and savePlaylist
                // then rejects it with ERROR_SAVING.
                boolean saveAfterExpanding =
                        (!"".equals(filename)) &&
                                intent.getBooleanExtra(
                                        EXTRA_SAVE_AFTER_EXPANDING,
                                        false
                                );

                // Captured so the error broadcasts below can still name the playlist that was
                // being expanded.
                String playlistId = currentPlaylist.id;

                // Checked before any resources are read, so a cancel that arrived earlier skips
                // the expansion entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;

                } else if (currentPlaylist != null) {
                    Resources res = getResources();

                    if (res != null) {
                        expander = new Playlist.PlaylistExpander(
                                currentPlaylist.id,
                                currentPlaylist.name
                        );

                        if (expander != null) {
                            // The four arrays are passed to expand side by side as files, titles,
                            // descriptions and track types.
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            // The metadata is copied over from the existing playlist, so the
                            // expanded playlist keeps its description, asset folder, author,
                            // language and owner screen.
                            expander.description = currentPlaylist.description;
                            expander.path = currentPlaylist.folder;
                            expander.author = currentPlaylist.author;
                            expander.language = currentPlaylist.language;
                            expander.ownerClassName = currentPlaylist.ownerClassName;

                            // expand takes the arrays and build produces the new Playlist; a
                            // cancel during this call is detected by the check below.
                            newPlaylist = expander.expand(
                                    files,
                                    titles,
                                    descriptions,
                                    trackTypes
                            ).build();
                        }
                    }
                }

                // A cancel wins over a null result, so receivers get CANCELLED_EXPANDING rather
                // than ERROR_EXPANDING.
                if (
                        (expander != null) &&
                                (expander.isCancelled())
                ) {
                    // operation was cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);

                    return;
                }

                if (newPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);

                    return;
                }

                setStatus(PlaylistStatus.EXPANDED);

                // The audio service is told about the new playlist before the broadcast goes out.
                AudioService.onPlaylistExpanded(newPlaylist);

                if (newPlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    Audio417874_PlaylistManager.currentPlaylist = newPlaylist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

                // Runs after the expanded broadcast; savePlaylist then moves the status to SAVING
                // and SAVED or ERROR_SAVING, so the final persisted status reflects the save.
                if (saveAfterExpanding) {
                    savePlaylist(newPlaylist, filename);
                }

                return;
            }

            // Saves whatever playlist is currently held statically; if none is held, savePlaylist
            // reports ERROR_SAVING.
            if (ACTION_SAVE.equals(action)) {
                // handle ACTION_SAVE

                setStatus(PlaylistStatus.SAVING);

                savePlaylist(
                        Audio417874_PlaylistManager.currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME)
                );

                return;
            }

            if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    // Cancel requests are handled here so that they take effect while
    // another intent is still being processed.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, before the intent waits in the
        // queue behind any running work.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.State.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Asks the system to stop the service; onDestroy then cancels any loader or
                // expander that is still running.
                stopSelf();
            }
        }

        // Cancel intents are still passed on and queued, so they also reach onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null on any failure and records the reason in the status: ERROR_LOADING, STALE,
     * NOT_FOUND, or left as LOADING when the loader was cancelled.
     */
    private Playlist loadPlaylist(
            String filename,
            long maxAgeMillisecs
    ) {
        // null is returned if an error occurs
        Playlist playlist = null;

        loader = new Playlist.PlaylistFile();
        if (loader == null) {
            return playlist;
        }

        try {
            // Taken before the read, so the time spent reading does not count toward the
            // playlist's age.
            long timeNow = System.currentTimeMillis();

            loader.read(this, filename);

            // operation cancelled or failed
            if (
                    loader.isCancelled() ||
                            loader.hasFailed()
            ) {
                // A cancelled read leaves the status alone; onHandleIntent then sets
                // CANCELLED_LOADING.
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }

            long lastModified = loader.timestamp;
            // Example: timeNow 100,000,000 and timestamp 10,000,000 give an age of 90,000,000,
            // which exceeds 86,400,000, so the playlist is STALE; a timestamp in the future gives
            // a negative age, also STALE.
            long playlistAge = timeNow - lastModified;

            // stored playlist is too old
            if (
                    (maxAgeMillisecs > 0) &&
                            (
                                    (playlistAge < 0) ||
                                            (playlistAge > maxAgeMillisecs)
                            )
            ) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }

            playlist = loader.getPlaylist(this);

            setStatus(PlaylistStatus.FRESH);

            // The audio service is told about the fresh playlist here, before onHandleIntent sends
            // the loaded broadcast.
            AudioService.onPlaylistLoaded(playlist);

        } catch (FileNotFoundException e) {
            // playlist doesn't exist yet, or else error occurred while opening file
            setStatus(PlaylistStatus.NOT_FOUND);

        } catch (IOException e) {
            // error occurred while reading file
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }
}
