/*
 * Shows a list of audio tracks with player controls and drives playback through a bound
 * AudioService. A separate playlist manager service loads, expands and saves the playlist, and
 * replies with local broadcasts that the receivers here turn into UI updates. The playlist field
 * is shared by every path: the receivers replace it, syncPlaylist and the service connection hand
 * it to the service or adopt the service's copy, and refreshList pushes it into the list adapter.
 * onStart binds the service and registers the receivers, and onStop undoes both. Context menu
 * entries set a track as a system sound after permission checks, share it, manage cached copies,
 * or open a track-info dialog that background tasks fill.
 */
package com.allefen.dilbar;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Audio player activity
 */
public class Audio417869 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * The current playlist
     */
    private Playlist playlist;

    /**
     * Checks cached items to verify they actually exist and syncs their
     * states with the AudioService
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * The owning activity, whose playlist, services and list view the task reads and writes.
         * doInBackground dereferences it without a null check, so it has to be assigned before
         * execute is called.
         */
        Audio417869 activity;

        /**
         * Walks the playlist on a background thread and reconciles each cached item's downloaded
         * flag and status with the files on disk. When the playback service is bound, it also
         * reconciles them with that service's current track. It returns Boolean true if any state
         * was changed, and onPostExecute uses that to decide whether to redraw the list.
         */
        @Override
        protected final Object doInBackground(final Object[] params) {
            // The playlist reference is read once, but the loops below read activity.playlist
            // again. They rely on the field not being replaced while the scan runs.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // Both preferences are read once per run. With caching turned off, every item
                // marked downloaded fails the check below and loses its mark, whether or not its
                // file is still on disk.
                boolean cacheAlways = CachePrefs.isCacheEnabled();
                boolean autoDownloadEnabled = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // samePlaylist decides whether the service's current item means anything for
                    // this list. When the service holds another playlist, an empty item is
                    // compared instead of the service's item.
                    boolean samePlaylist = activity.playlist.isSame(activity.audioService.getPlaylist());
                    AudioItem currentItem = (samePlaylist) ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    changed = false;
                    // isCancelled is checked before every item, so a cancel from onStop ends the
                    // scan between items instead of after the whole list.
                    for (int i = 0; i < itemCount && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean currentTrack = item.isSameAs(currentItem);
                        if (activity.cacheService.isInCache(uri)) {
                            // Confirm the item's current state
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            // A downloaded mark is kept only when caching is on and the file still
                            // exists in the cache folder; otherwise it is cleared. An item not
                            // marked downloaded but with status DOWNLOADED is resolved both ways:
                            // set to downloaded if its file is present, or back to NONE. Example:
                            // caching on, file deleted, downloaded true → setDownloaded(false) and
                            // changed becomes true.
                            if (cacheItem.downloaded) {
                                if (!(cacheAlways && isCachedFile(activity, cacheItem.fileName))) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                // Sync its state with the cache
                                if (cacheAlways && isCachedFile(activity, cacheItem.fileName)) {
                                    activity.cacheService.setDownloaded(uri, true);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
                                }
                                changed = true;
                            }
                            // state comes from the cacheItem object that was read before the
                            // updates above in this same pass.
                            CacheItem.Status state = cacheItem.status;
                            // A queued download is resumed only when auto-download is on, and only
                            // for a downloadable item that is not a live stream. Resuming a queue
                            // does not count as a change for the list.
                            if (autoDownloadEnabled && (state == CacheItem.Status.QUEUED)) {
                                // Resume a queued download of a downloadable file
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.queueDownload(item.uri);
                                }
                            } else if ((state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING)
                                    && (!samePlaylist || !currentTrack)) {
                                // Not playing anymore, so mark it as stopped
                                activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                // Example: a row left as PLAYING from an earlier session, while
                                // the service now plays another row or another list, becomes
                                // STOPPED, and the list is redrawn.
                                changed = true;
                            }
                        }
                        // Sync the current item's state with the AudioService.
                        if (samePlaylist && currentTrack) {
                            // This block runs whether or not the item was found in the cache, and
                            // it only touches the row the service is currently on.
                            AudioCacheService service;
                            CacheItem.Status status;
                            // Maps the service state to a cache status. Playing while
                            // isStreaming() is true gives STREAMING, playing otherwise gives
                            // PLAYING, and paused gives PAUSED. Any other state leaves the row as
                            // it is through the continue below, without marking a change.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    service = activity.cacheService;
                                    status = CacheItem.Status.STREAMING;
                                } else {
                                    service = activity.cacheService;
                                    status = CacheItem.Status.PLAYING;
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                service = activity.cacheService;
                                status = CacheItem.Status.PAUSED;
                            }
                            // changed is set even when the new status equals the old one. Whenever
                            // the service's playing or paused track of this list is reached, the
                            // list is therefore redrawn.
                            service.setStatus(uri, status);
                            changed = true;
                        }
                    }
                } else {
                    // No audioService. Scan the playlist and correct each item's state.
                    int itemCount = activity.playlist.size();
                    // Without the playback service only the file checks run, and no playback
                    // status is synced. A valid downloaded mark and any status other than
                    // DOWNLOADED are left alone through continue. Every other cached item reaches
                    // the end of the block and sets changed.
                    changed = false;
                    for (int i = 0; i < itemCount && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (activity.cacheService.isInCache(uri)) {
                            // Confirm the item's current state
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            if (cacheItem.downloaded) {
                                if (cacheAlways && isCachedFile(activity, cacheItem.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setDownloaded(uri, false);
                            } else {
                                if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                    continue;
                                }
                                // Sync its state with the cache
                                if (cacheAlways && isCachedFile(activity, cacheItem.fileName)) {
                                    activity.cacheService.setDownloaded(uri, true);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            // The result is boxed because the raw AsyncTask passes an Object to onPostExecute,
            // which unboxes it again.
            return (new Boolean(changed));
        }

        /**
         * Nothing needs undoing on cancel. AsyncTask does not call onPostExecute for a cancelled
         * task, so no refresh happens.
         */
        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread after the scan. Touching the adapter here rather than in
         * doInBackground keeps list changes on the thread that owns the views.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            Boolean changed = (Boolean) result;
            // The whole list is redrawn only if the scan changed something and the activity still
            // has its RecyclerView. The adapter may be null before refreshList has created it.
            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Context menu identifiers
     */
    private static final int CONTEXT_MENU_RINGTONE = 1,
            CONTEXT_MENU_NOTIFICATION_SOUND = 2, CONTEXT_MENU_ALARM_SOUND = 3,
            CONTEXT_MENU_SHARE = 4, CONTEXT_MENU_GET_INFO = 6,
            CONTEXT_MENU_STREAM = 11, CONTEXT_MENU_DOWNLOAD_ONLY = 12,
            CONTEXT_MENU_QUEUE_DOWNLOAD = 13, CONTEXT_MENU_PLAY = 14,
            CONTEXT_MENU_REPLAY = 15, CONTEXT_MENU_PROGRESS_PLAY = 16,
            CONTEXT_MENU_PROGRESS_STOP = 17, CONTEXT_MENU_RESTART = 18,
            CONTEXT_MENU_CLEAR_CACHED_FILE = 19;

    private static boolean defaultEnabled = true;

    /**
     * Detects whether or not the parent activity can be reached from this
     * activity.
     */
    private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();

    /**
     * Accent colour passed to AppUtils when building the default share text
     */
    int themeAccentColor = -1;

    /**
     * Request code for requesting runtime permissions
     */
    private int pendingPermissionRequest = -1;

    /**
     * The list position of the item to set as a sound if the permission is
     * granted
     */
    private int pendingPermissionSound = -1;

    /**
     * The current player type
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The Toast object to use to display all messages to the user
     */
    private Toast toast = null;

    /**
     * The toolbar color
     */
    private int toolbarColor;

    /**
     * The color of the player controls
     */
    private int accentColor = -536870913;

    /**
     * The color of the inactive shuffle and repeat indicators
     */
    private int mutedColor = -536870913;

    /**
     * Reference to the AudioService
     */
    private AudioService audioService;

    /**
     * Set when the service is launched and this app binds to it so we don't try
     * launching the service multiple times.
     */
    private boolean serviceStarting = false;

    /**
     * Reference to the AudioCacheService
     */
    private AudioCacheService cacheService;

    /**
     * True if this application has bound to the AudioCacheService
     */
    private boolean cacheServiceBound;

    /**
     * Broadcast receiver to receive broadcasts from the SetRingtoneService
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Broadcast receiver to receive broadcasts from the PlaylistManager
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Broadcast receiver to receive broadcasts from the AudioService
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * The LocalBroadcastManager instance to use for this application
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Task that checks cached items to verify they actually exist
     */
    private CacheSyncTask cacheTask;

    /**
     * True if this application has bound to the AudioService
     */
    private boolean serviceBound = false;

    /**
     * Cleared when the AudioCacheService disconnects
     */
    private CacheCallback pendingRequest;

    /**
     * RecyclerView to display the list of items
     */
    protected RecyclerView recyclerView;

    /**
     * Layout Manager for the RecyclerView to display the list of items
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Toggles the visibility of the "ringtone" context menu entry
     */
    private boolean ringtoneEnabled = true;

    /**
     * Toggles the visibility of the "notification sound" context menu entry
     */
    private boolean notificationEnabled = true;

    /**
     * Toggles the visibility of the "alarm sound" context menu entry
     */
    private boolean alarmEnabled = true;

    /**
     * Toggles the visibility of the "share" context menu entry on the list
     * items.
     */
    private boolean shareEnabled = true;

    /**
     * Toggles the visibility of the Share action
     */
    private boolean shareActionShown = true;

    /**
     * The refresh menu item for the options menu
     */
    private MenuItem refreshMenuItem;

    /**
     * The text shown as the track title
     */
    private String statusText;

    /**
     * True if the refresh action should be expanded once the menu is ready
     */
    private boolean refreshActionRunning;

    /**
     * True if the refresh action is shown in the options menu
     */
    private boolean needRefreshAction;

    /**
     * True if the first track should start once the service is connected
     */
    private boolean autoPlayPending;

    /**
     * True if the playlist can be expanded by the PlaylistManager
     */
    private boolean playlistExpandable;

    /**
     * True while the activity instance is being retained
     */
    private boolean retainingInstance;

    /**
     * The display rotation at creation time
     */
    private int displayRotation = -1;

    /**
     * Handler used to post work to the UI thread
     */
    private final Handler uiHandler = new Handler();

    /**
     * Sets the item at the given position as a sound once the
     * WRITE_EXTERNAL_STORAGE permission is available.
     */
    private void requestStorageAndSetSound(final int request, final int position) {
        // The request code and position are stored first, because the answer can arrive later in
        // onRequestPermissionsResult or in a dialog click. Those handlers read these fields, not
        // the parameters.
        pendingPermissionRequest = request;
        pendingPermissionSound = position;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // There are three outcomes. If the permission is already granted, the sound is set now. If
        // the user refused before and a rationale should be shown, a confirm dialog comes first.
        // Otherwise the system prompt opens at once, with the context menu id as its request code.
        if (ContextCompat.checkSelfPermission(this,
                permission) != PackageManager.PERMISSION_GRANTED) {
            // The rationale flag is true after an earlier refusal made without choosing not to be
            // asked again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    permission)) {
                // Provide an additional rationale to the user.
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // Yes opens the system prompt, using the stored pendingPermissionRequest
                        // as request code so onRequestPermissionsResult can map it back to a sound
                        // type. No, or any other button, drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionSound = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio417869.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                return;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionSound = -1;
                                return;
                        }
                    }
                };
                // Dismissing the dialog with back or an outside touch also clears the pending
                // state, so no stale position is left for a later result.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionSound = -1;
                    }

                };
                // The method returns here without setting anything; the outcome depends entirely
                // on the user's choice in the dialog.
                showConfirmDialog(message, listener, cancelListener);
                return;
            }
            // Request the permission. The result will be received in
            // onRequestPermissionsResult().
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    request);
            // The pending fields stay set on this path; onRequestPermissionsResult consumes them
            // and then clears them.
            return;
        }
        // Permission is already granted.
        switch (request) {
            // Maps the context menu id to a RingtoneManager type. Any other request code sets
            // nothing but still clears the pending state below.
            case CONTEXT_MENU_RINGTONE:
                setSoundAsType(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case CONTEXT_MENU_NOTIFICATION_SOUND:
                setSoundAsType(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case CONTEXT_MENU_ALARM_SOUND:
                setSoundAsType(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // The fields are cleared after the direct path too, so a finished request leaves nothing
        // for a later callback to pick up.
        pendingPermissionRequest = -1;
        pendingPermissionSound = -1;
    }

    /**
     * Asks the user to allow this app to modify the system settings
     */
    private void requestWriteSettingsPermission(final int request, final int position) {
        // Saves the request the same way as the storage path. The answer comes back through
        // onActivityResult with request code 50, which re-enters requestStorageAndSetSound with
        // these saved values if the settings permission was granted.
        pendingPermissionRequest = request;
        pendingPermissionSound = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionSound = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Opens the system screen where the user can allow the app to
                                // modify system settings. The package URI selects this app on that
                                // screen.
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.allefen.dilbar"));
                                // 50 is the request code onActivityResult tests for, so the two
                                // values have to change together.
                                startActivityForResult(intent, 50);
                                return;
                            }
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionSound = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionSound = -1;
                    }
                });
    }

    /**
     * Shows a dialog asking the user to confirm a request
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Yes and No share one listener, which tells them apart by the which argument
        // (BUTTON_POSITIVE or BUTTON_NEGATIVE). The cancel listener covers the back key and
        // outside touches, which call neither button.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, listener).setNegativeButton(android.R.string.no, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Expands the playlist file into tracks
     */
    private void expandPlaylist() {
        // Asks Audio417869_PlaylistManager to expand the track resources into a full playlist. The
        // result comes back as a PLAYLIST_EXPANDED or ERROR broadcast.
        Intent intent = new Intent("com.allefen.dilbar.Audio417869.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio417869_PlaylistManager.class);
        // The playlist handed to the manager carries the folder path, the current shuffle and
        // repeat modes and the owner class name. It is passed through a static setter on the
        // manager class, not inside the intent.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio417869/playlist_850936_686881_417869";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // Set before startService so the playlist is in place by the time the manager handles the
        // EXPAND intent.
        Audio417869_PlaylistManager.setCurrentPlaylist(builder.build());
        // The four resource array ids point at the track files, titles, descriptions and types.
        // The manager reads the arrays itself, so the activity only sends their ids.
        intent.putExtra("com.allefen.dilbar.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio417869_track_files);
        intent.putExtra("com.allefen.dilbar.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio417869_track_titles);
        intent.putExtra("com.allefen.dilbar.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio417869_track_descriptions);
        intent.putExtra("com.allefen.dilbar.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio417869_track_types);
        intent.putExtra("com.allefen.dilbar.PlaylistManager.extra.FILENAME", "Audio417869_playlist.json");
        // Asks the manager to write the expanded list to the same JSON file that loadPlaylist and
        // savePlaylist use. The PLAYLIST_EXPANDED branch of the receiver therefore does not save
        // it again.
        intent.putExtra("com.allefen.dilbar.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The refresh action keeps spinning until PLAYLIST_EXPANDED or an ERROR broadcast with
        // status ERROR_EXPANDING calls collapseRefreshAction.
        expandRefreshAction();
    }

    /**
     * Loads the playlist file
     *
     * @param maxAge the maximum age, in milliseconds, of the playlist file. Set to zero
     * to always load the file.
     */
    private void loadPlaylist(long maxAge) {
        // The manager replies with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
        // receiver expand the playlist from resources instead. Example: onRestart passes 86400 *
        // 1000 = 86,400,000 ms, so only a file at most one day old is accepted.
        Intent intent = new Intent("com.allefen.dilbar.Audio417869.PlaylistManager.action.LOAD", null,
                this, Audio417869_PlaylistManager.class);
        intent.putExtra("com.allefen.dilbar.PlaylistManager.extra.FILENAME", "Audio417869_playlist.json");
        intent.putExtra("com.allefen.dilbar.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Saves the current playlist to the playlist file
     */
    private void savePlaylist() {
        // The reply is PLAYLIST_SAVED, which the receiver ignores; a failed save arrives as ERROR
        // with status ERROR_SAVING, which also changes nothing on screen.
        Intent intent = new Intent("com.allefen.dilbar.Audio417869.PlaylistManager.action.SAVE", null,
                this, Audio417869_PlaylistManager.class);
        intent.putExtra("com.allefen.dilbar.PlaylistManager.extra.FILENAME", "Audio417869_playlist.json");
        // The activity's playlist is published through the static setter before the intent starts
        // the manager, the same handover expandPlaylist uses.
        Audio417869_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Expands the refresh action
     */
    private void expandRefreshAction() {
        // If the options menu has not been created yet, the request is remembered in
        // refreshActionRunning. onCreateOptionsMenu then expands the item once it exists.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshActionRunning = false;
        } else {
            refreshActionRunning = true;
        }
    }

    /**
     * Collapses the refresh action
     */
    static void collapseRefreshAction(Audio417869 owner) {
        // Static so the receivers can call it with the activity. The flag is cleared even when no
        // menu item exists, so a later onCreateOptionsMenu does not expand a refresh that has
        // already finished.
        if (owner.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(owner.refreshMenuItem);
        }
        owner.refreshActionRunning = false;
    }

    /**
     * Hands the given playlist to the AudioService, keeping the service's
     * current track selected if it is the same playlist
     */
    private void syncPlaylist(Playlist newPlaylist) {
        // Does nothing without a service reference or a new playlist. When the service's playlist
        // does not match the activity's current one but is the same list as newPlaylist, the
        // service's current track is carried over into newPlaylist. Example: the service plays
        // track X, and the new list holds X at position 5, so indexOf returns 5 and that becomes
        // the current index.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.trace();
                if (!servicePlaylist.matches(playlist)) {
                    // The service is busy with a different list, so the method returns here and
                    // leaves the service's playlist in place.
                    if (!servicePlaylist.isSame(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept only if the item at that index is the one
                    // the service is actually on. Otherwise the service's current item is searched
                    // in newPlaylist, first as an item and then by its URI, and -1 results when it
                    // is not found.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOf(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // isValidIndex rejects -1 and positions out of range, leaving newPlaylist's
                    // own current index untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied whenever the service had a playlist, so
                // savePlaybackState later stores the service's state along with this list.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached when the service had no playlist, a matching one, or the same list, and the
            // service then holds newPlaylist.
            audioService.setPlaylist(newPlaylist);
            // Every hand-over to the service also resets startPosition to 0, as other call sites in
            // this class do.
            audioService.startPosition = 0;
        }
    }

    /**
     * The PlaylistManager-specific broadcast receiver class
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Handles replies from Audio417869_PlaylistManager. Registered in onStart and removed in
         * onStop, so nothing is received while stopped.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Dispatches on the action string. Each branch matches one action added to the filter
            // in onStart, and any other action falls through without effect.
            String action = intent.getAction();
            if ("com.allefen.dilbar.Audio417869.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playing is computed before the playlist field is replaced. It is true when the
                // service has no playlist or holds the same list as the old one, so the service is
                // handed the new list only if it was not busy with a different one.
                boolean playing = ((audioService != null) && ((audioService
                        .getPlaylist() == null) || (audioService
                        .getPlaylist().isSame(playlist))));
                // The modes come from preferences, not from the loaded file, so the user's latest
                // shuffle and repeat choice overrides what was saved with the playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager publishes its result through a static field. A null result leaves
                // the old playlist and the whole UI untouched.
                Playlist updatedPlaylist = Audio417869_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncPlaylist runs before refreshList, so any current index taken over from
                    // the service is already set when the adapter receives the list.
                    syncPlaylist(playlist);
                    refreshList(Audio417869.this);
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is written back at once, so the file now carries the modes
                    // taken from preferences.
                    savePlaylist();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateControls();
                    // Restores the blinking time display for a paused track of this list;
                    // updateControls itself never starts the blink.
                    if ((audioService != null) && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.State.Paused) {
                            startBlink();
                        }
                    }
                }
            } else if ("com.allefen.dilbar.Audio417869.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved file exists, so the tracks are built from the resource arrays
                // instead, and the result arrives later as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.allefen.dilbar.Audio417869.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Mirrors the loaded branch but neither saves the list (the expand request already
                // asked for that) nor refreshes the controls. The refresh action is collapsed even
                // when no playlist was published.
                boolean playing = ((audioService != null) && ((audioService
                        .getPlaylist() == null) || (audioService
                        .getPlaylist().isSame(playlist))));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist updatedPlaylist = Audio417869_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshList(Audio417869.this);
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                collapseRefreshAction(Audio417869.this);
            } else if ("com.allefen.dilbar.Audio417869.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing on screen depends on a completed save.
                return;
            } else if ("com.allefen.dilbar.Audio417869.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is the name of a PlaylistStatus constant, and valueOf throws
                // IllegalArgumentException for any other text. Only a failed expansion changes the
                // UI, by stopping the refresh spinner that expandPlaylist started.
                String strStatus = intent
                        .getStringExtra("com.allefen.dilbar.PlaylistManager.extra.STATUS");
                if (strStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(strStatus);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            collapseRefreshAction(Audio417869.this);
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * Broadcast receiver used to receive messages from the AudioService
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            // Every service broadcast is ignored unless the service holds this activity's
            // playlist, so events from another list cannot move this screen's seek bar, buttons or
            // title.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.allefen.dilbar.broadcast.STATE_CHANGED".equals(action)) {
                String strNewState = intent
                        .getStringExtra("com.allefen.dilbar.extra.STATE");
                intent.getIntExtra("com.allefen.dilbar.extra.PLAYER_TYPE", 0);
                // The state extra is an AudioService.State name; a missing or unknown value makes
                // valueOf throw.
                switch (AudioService.State.valueOf(strNewState)) {
                    // Preparing shows the new title and the pause button and resets the progress
                    // to zero, before the duration of the new track is known.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink(Audio417869.this);
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // The title is blanked only when it shows something other than the no-track
                    // text, so that placeholder survives a stop.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTimeBlink(Audio417869.this);
                        if ((statusText != null)
                                && !statusText.equals(getString(R.string.no_track))) {
                            // Clear the current text
                            setTrackTitle("");
                        }
                        break;
                    // updateControls reloads the duration, position and title and starts the
                    // one-second progress loop.
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopTimeBlink(Audio417869.this);
                        break;
                    // The play button comes back, and the current time blinks until Preparing,
                    // Stopped or Playing stops the blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                // Each state change redraws the list, so the rows follow the service state.
                // recyclerView is dereferenced without a check and is set in onCreate.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.allefen.dilbar.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in the same unit as the seek bar maximum, which
                    // updateControls sets to the track duration. A missing extra gives 0.
                    int position = intent.getIntExtra(
                            "com.allefen.dilbar.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.allefen.dilbar.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                // Show the title of the item, if available.
                String strTitle = intent
                        .getStringExtra("com.allefen.dilbar.extra.NOW_PLAYING_TEXT");
                // A null or empty title shows the no-track text. A real title arriving while the
                // service is stopped, and while the screen shows some other text, becomes an empty
                // string, so the stopped screen stays blank.
                if ((strTitle == null) || (strTitle.length() == 0)) {
                    // Use the standard text.
                    strTitle = getString(R.string.no_track);
                } else if ((audioService != null)
                        && (audioService.getState() == AudioService.State.Stopped)
                        && (statusText != null)
                        && !statusText.equals(getString(R.string.no_track))) {
                    // Clear the text first.
                    strTitle = "";
                }
                setTrackTitle(strTitle);
            } else if ("com.allefen.dilbar.broadcast.TRACK_CHANGED".equals(action)) {
                // The current playlist track was changed.
            } else if ("com.allefen.dilbar.broadcast.ERROR".equals(action)) {
                // An error replaces the track title. A broadcast without a message leaves the
                // title as it is.
                String errorMessage = intent
                        .getStringExtra("com.allefen.dilbar.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // Show the error.
                    setTrackTitle(errorMessage);
                }
            }
        }

    }

    /**
     * Broadcast receiver used to receive messages from the SetRingtoneService
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.allefen.dilbar.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.allefen.dilbar.SetRingtoneService.ERROR".equals(action)) {
            }
        }

    }

    /**
     * Broadcast receiver used to receive messages from the AudioCacheService
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Sets the track title (audio item and/or track description)
     */
    private void setTrackTitle(final String text) {
        // statusText is stored even when no title view can be found, because updateControls, the
        // receivers and onSaveInstanceState compare or save this value. The view itself is looked
        // up lazily; onStop and playTrackAt reset it to null to force a fresh lookup.
        statusText = text;
        if (titleView == null) {
            // First time
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Sets the text for the total time
     */
    private void setTotalTimeText(final String text) {
        // Looked up on first use. The field stays null if the layout has no such view, and then
        // the text is simply not shown.
        if (totalTimeView == null) {
            // First time
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Sets the text for the current time
     */
    private void setCurrentTimeText(final String text) {
        // Looked up on first use, like the other time and title views. The blink timer and
        // stopTimeBlink only work once this field has been set.
        if (currentTimeView == null) {
            // First time
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Resets the seekbar and the current time
     */
    private void resetProgress() {
        // The seek bar is looked up if onStop cleared it. The current time is reset even when no
        // seek bar exists.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Shows either the play or the pause button
     */
    private void updatePlayPauseButtons(final boolean playing) {
        // The pause button shows only when the caller reports playing and the service holds this
        // playlist. When both buttons exist, exactly one of them is visible after this call.
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Local flag that is true when the saved state says the track-info dialog was open or a
        // lookup was still running. It forces the saved playlist to be reloaded with no age limit.
        boolean trackInfoPending;
        super.onCreate(savedInstanceState);

        // The broadcast manager has to exist before onStart registers the receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio417869_activity_title);

        // The controls layout is inflated into the stub so the lookups below can find play, pause,
        // prev, next and the indicators. With NO_ID as inflated id, the inflated root keeps the id
        // from its own layout.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        // The layout must contain this view. The service receiver, updateControls and playTrackAt
        // use the field without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes never change its own size, so item updates skip
        // a relayout of the view itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // themeAccentColor is only computed once, when still -1.
        if (themeAccentColor == -1) {
            themeAccentColor = AppUtils.getAccentColor(this);
        }

        // Restores what onSaveInstanceState wrote, key by key. The key strings there and here must
        // stay identical.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState
                    .getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;

            // Holds the URI of the last stream whose info could not be read; isDifferentFromLast
            // compares against it.
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");

            // A saved pending item means a lookup was cut off by the restart. The restored
            // DIALOG_PROGRESS then starts it again through onPrepareDialog.
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState
                    .getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The title is shown again at once, so the screen is not blank until the service
            // reports.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Restored before the menu is built, so onCreateOptionsMenu can expand the refresh
            // action if an expansion was still running.
            refreshActionRunning = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState
                    .getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no auto-play. Otherwise refreshList or onServiceConnected plays that
            // position once both a playlist and a service exist, then resets it to -1.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // The manager is not saving or expanding a playlist, so one is loaded or built here.
        if (!Audio417869_PlaylistManager.isSaving(this)) {
            // An expandable list is loaded from its saved JSON file through the manager, and the
            // list shows nothing until the reply arrives. A fixed list is built synchronously from
            // the resource arrays and shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio417869_track_types,
                    R.array.Audio417869_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // For example, a fresh start allows a file up to a day old. When the track-info
                // dialog was showing or pending, 0 forces a reload.
                long maxAge = (!showingTrackInfo && !trackInfoPending) ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylist(maxAge);
            } else {
                // fromResources reads the four track arrays, and build() turns the resulting
                // expander into the playlist.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio417869/playlist_850936_686881_417869";
                Playlist.PlaylistExpander expander = builder.fromResources(this, R.array.Audio417869_track_files,
                        R.array.Audio417869_track_titles,
                        R.array.Audio417869_track_descriptions,
                        R.array.Audio417869_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList(this);
            }
        } else {
            // The manager is busy, and its broadcast will deliver the playlist. On a fresh start
            // the expandable flags are computed here; after a restart they come from the saved
            // state.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio417869_track_types, R.array.Audio417869_track_files);
            }
            // An expansion already running makes the refresh action spin from the start.
            if (Audio417869_PlaylistManager.isExpanding(this)) {
                expandRefreshAction();
            }
        }

        // This app uses the STREAM_MUSIC stream for music.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Loads the content ad into its layout area; onDelayedAdLoad repeats this call later.
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            displayRotation = d.getRotation();
        }
        // -1 makes applyThemeColors take the colour from the toolbar theme. onToolbarSwatchReady
        // later repaints with the swatch's content colour.
        applyThemeColors(-1);
    }

    /**
     * Checks to see if phone hardware is available. Needed for ringtones.
     */
    private boolean hasPhone() {
        // A phone is assumed when TelephonyManager is unavailable. Only PHONE_TYPE_NONE counts as
        // no phone, and then the ringtone menu entry is hidden and setSoundAsType refuses
        // ringtones.
        boolean phoneAvailable = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                phoneAvailable = false;
            }
        }
        return (phoneAvailable);
    }

    /**
     * Verifies the app can modify the system settings (in SDK 23+)
     */
    private boolean canWriteSettings() {
        boolean hasPermission = true;
        // Before API 23 the manifest permission is enough, and true is returned. From API 23 on,
        // the user has to grant it on the system settings screen, which Settings.System.canWrite
        // reports.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                hasPermission = false;
            }
        }
        return (hasPermission);
    }

    /**
     * Position of the track to play automatically once the service is ready
     */
    private int autoPlayTrack = -1;

    /**
     * Applies the specified color to the player controls
     *
     * @param color the new control color; -1 means use the color of the toolbar theme
     */
    private void applyThemeColors(final int color) {
        // -1 selects the text colour of the toolbar theme. Without a toolbar theme attribute,
        // accentColor keeps its previous value, which at first is the field's initial value. Any
        // other argument is used directly.
        if (color == -1) {
            int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this,
                        toolbarThemeId));
            }
        } else {
            accentColor = color;
        }
        // The muted colour for the inactive shuffle and repeat indicators is the theme's disabled
        // form of the accent, or the accent itself when no toolbar theme is set.
        mutedColor = accentColor;
        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            mutedColor = ThemeUtils.getDisabledColor(ThemeUtils.wrapTheme(this, toolbarThemeId),
                    accentColor);
        }
        // Buttons, title and times get the accent colour. Only the shuffle and repeat indicators
        // get the muted colour here.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Called when this activity is brought to the front
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The player type is read from preferences again on every start, so a change made
        // elsewhere takes effect when the user comes back.
        playerType = PodcastPreferences.getPlayerType(this);
        // The service is bound once. serviceStarting blocks a second bind while the first
        // connection is pending, and onStop clears both flags after unbinding.
        if (!serviceBound && !serviceStarting) {
            // Bind to AudioService
            serviceStarting = true;
            Intent intent = new Intent("com.allefen.dilbar.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.allefen.dilbar.extra.PLAYER_TYPE", 0);
            // The service is created if it is not running.
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are created only when their field is null. onStop unregisters them and nulls
        // the fields, so each start registers one instance of each.
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter(
                    "com.allefen.dilbar.broadcast.STATE_CHANGED");
            audioFilter
                    .addAction("com.allefen.dilbar.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.allefen.dilbar.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.allefen.dilbar.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.allefen.dilbar.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver,
                        audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter(
                    "com.allefen.dilbar.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.allefen.dilbar.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver,
                        ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.allefen.dilbar.Audio417869.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter
                    .addAction("com.allefen.dilbar.Audio417869.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter
                    .addAction("com.allefen.dilbar.Audio417869.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter
                    .addAction("com.allefen.dilbar.Audio417869.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.allefen.dilbar.Audio417869.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver,
                        playlistFilter);
            }
        }
        // Without a service reference the controls show the stopped state. onServiceConnected
        // calls updateControls again once the binding completes.
        updateControls();
    }

    /**
     * Visibility of the time display
     */
    private boolean blinkOn = false;

    /**
     * Blinks the playback time
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the current time view between visible and invisible. blinkOn holds
            // the visibility to apply on the next tick.
            if (currentTimeView == null) {
                // Nothing to update
                return;
            }
            if (blinkOn) {
                currentTimeView.setVisibility(View.VISIBLE);
            } else {
                currentTimeView.setVisibility(View.INVISIBLE);
            }
            blinkOn = !blinkOn;
        }
    });

    /**
     * Starts blinking the playback time
     */
    private void startBlink() {
        // Used when this list's track is paused; stopTimeBlink ends the blink.
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stops blinking and shows the playback time
     */
    static void stopTimeBlink(Audio417869 owner) {
        // Leaves everything unchanged while currentTimeView has not been looked up. Otherwise it
        // stops the timer and forces the time visible, since the blink may have stopped in its
        // invisible phase.
        if (owner.blinker != null && owner.currentTimeView != null) {
            owner.blinker.stop();
            owner.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Updates the seekbar
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Requeues itself every 1000 ms through the seek bar only while the service reports
            // playing, so a pause or stop ends the loop after one more tick. The updater does
            // nothing once onStop has cleared seekBar.
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                // A track is being played or paused
                int position = audioService.getCurrentPosition();
                // -1 is the service's value for an unknown position; the time text then shows
                // 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // Requeue the updater
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName className,
                                       final IBinder binder) {
            // The binder is the service's LocalBinder, and the service comes from its serviceRef.
            // The code below checks for a null result before using it.
            audioService = (AudioService) ((LocalBinder) binder)
                    .serviceRef.get();
            serviceBound = true;

            // Update the buttons and the progress bar on the main screen
            updateControls();
            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.State.Paused) {
                        startBlink();
                    }
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    // Make sure that both playlists are in the same state
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // Three cases. If the service has no tracks, it takes this list. If it holds
                    // the same list, the activity adopts the service's instance. If it holds
                    // another list, nothing changes and that playback continues.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setResumePending(false);
                    } else if (playlist.isSame(servicePlaylist)) {
                        // Sync with the service to keep the current track
                        // playing.
                        playlist = servicePlaylist;
                        // After the assignment above, the activity and the service share one
                        // playlist object, so index changes made by the service show up in this
                        // list.
                        audioService.startPosition = 0;
                        audioService.setResumePending(false);
                        // Refresh the current list display
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView
                                .getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // A track requested by the launching intent wins over autoPlayPending. Both
                    // are consumed here, so refreshList does not start them a second time.
                    if (autoPlayTrack >= 0) {
                        playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrackAt(0);
                        autoPlayPending = false;
                    }
                }
            }
            // The indicators are drawn from the stored preferences, not from the service's modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(final ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy sets it
            // to null.
            serviceBound = false;
        }

    };

    /**
     * Defines callbacks for cache service binding, passed to bindService()
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName className,
                                       final IBinder binder) {
            // The binder's serviceRef gives the cache service, and the flag records the binding.
            cacheService = (AudioCacheService) ((LocalBinder) binder)
                    .serviceRef.get();
            cacheServiceBound = true;
            // Both calls run on every connection, with two fixed file names: the shared
            // audio_cache.dat and this activity's own cache file.
            cacheService.switchCurrent("audio_cache.dat");
            cacheService.loadIfNotFound("Audio417869_cache.dat");
        }

        @Override
        public void onServiceDisconnected(final ComponentName className) {
            cacheServiceBound = false;
            // The pending cache callback is dropped together with the connection.
            pendingRequest = null;
        }

    };

    /**
     * The URI of the last stream whose info could not be read
     */
    volatile String lastFailedUrl;

    @Override
    protected void onStop() {
        // An expandable playlist is written back, so the next onCreate can load it from the JSON
        // file instead of expanding it again.
        super.onStop();

        if (playlistExpandable) {
            // Saved only when the manager is not already saving or expanding the playlist.
            if (!Audio417869_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        // The cache scan is cancelled with interruption, and AsyncTask then skips its
        // onPostExecute.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding resets both flags, so the next onStart binds again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The view references are dropped, so setTrackTitle, resetProgress and updateControls look
        // them up again after a restart.
        titleView = null;
        seekBar = null;
        collapseRefreshAction(this);
    }

    @Override
    protected void onToolbarSwatchReady(final int swatchColor,
                                        final int contentColor) {
        // -1 as swatch means no swatch, and the controls background is then left as it is. The
        // control colours are reapplied either way; a contentColor of -1 selects the theme colour.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(contentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves the playback state so a subsequent launch can start where the user
     * left off.
     */
    private void savePlaybackState() {
        // Stores the first fully visible row, or 0 when no row is fully visible, in
        // activity-private preferences; refreshList scrolls back to it. The player state and
        // current index are saved only when a playlist exists.
        if (layoutManager != null) {
            int firstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleItemPosition == RecyclerView.NO_POSITION) {
                firstCompletelyVisibleItemPosition = 0;
            }
            // Save the first completely visible list item
            SharedPreferences savedState = getPreferences(MODE_PRIVATE);
            if (savedState != null) {
                SharedPreferences.Editor editor = savedState.edit();
                if (editor != null) {
                    editor.putInt("listIndex",
                            firstCompletelyVisibleItemPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously on the UI thread, so the values are on disk
                    // before the pause finishes.
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause keeps the list position even if the process is killed while the
        // activity is in the background.
        savePlaybackState();
        // Reset on each pause and set again by onRetainCustomNonConfigurationInstance during a
        // configuration change.
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        // Writes every key that onCreate reads back. The pending item is stored only when it is
        // non-null, and onCreate treats a missing key as no lookup in progress.
        super.onSaveInstanceState(savedState);
        if (pendingTrackItem != null) {
            savedState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedState.putString("LastBad7Html", lastFailedUrl);
        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is shown. Otherwise no
        // offset is stored, and onCreate falls back to 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);
        savedState.putBoolean("StartProgressWhenActionReady", refreshActionRunning);
        savedState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedState.putString("StatusText", statusText);
    }

    /**
     * Called when the activity restarts
     */
    @Override
    protected void onRestart() {
        // Only expandable playlists are refreshed, and only for them is the ad refreshed. The
        // manager's stored status decides what happens: EXPANDED expands from resources again,
        // SAVED reloads a file up to a day old, and any other status does nothing.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio417869_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                // Just load the playlist file
                loadPlaylist(86400 * 1000);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code used when opening the write-settings screen. The result code is not
        // checked; canWriteSettings reports the actual state. If the permission is now granted,
        // the saved request continues to the storage check, and otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both saved values have to be present. A request cleared by a dialog cancel in
                // the meantime does nothing here.
                if (pendingPermissionRequest != -1 && pendingPermissionSound != -1) {
                    requestStorageAndSetSound(pendingPermissionRequest, pendingPermissionSound);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionSound = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the context menu id that requestStorageAndSetSound passed, and it
        // selects the sound type; the position comes from pendingPermissionSound. Other codes go
        // to the superclass.
        switch (requestCode) {
            case CONTEXT_MENU_RINGTONE:
                // An empty grantResults, which the system delivers when the request is
                // interrupted, counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundAsType(pendingPermissionSound, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CONTEXT_MENU_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundAsType(pendingPermissionSound, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CONTEXT_MENU_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundAsType(pendingPermissionSound, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared on every path, including denial and unknown codes.
        pendingPermissionRequest = -1;
        pendingPermissionSound = -1;
    }

    /**
     * Refreshes the list with the current playlist
     */
    static void refreshList(Audio417869 owner) {
        // Static helper called with the activity. The adapter is created on first use, with the
        // activity as click and context menu listener; later calls only swap in the current
        // playlist.
        if (owner.recyclerView == null) {
            return;
        }
        if (owner.recyclerView.getAdapter() == null) {
            owner.recyclerView.setAdapter(new AudioListAdapter(owner, owner, owner, owner.playlist,
                    R.layout.audio_list_row_audio417869));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) owner.recyclerView
                    .getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(owner.playlist);
            }
        }

        // Restore the last list position, if available
        SharedPreferences savedState = owner.getPreferences(MODE_PRIVATE);
        if (savedState != null) {
            // Scrolls to the row saved by savePlaybackState, or to 0 when nothing was saved.
            int listIndex = savedState.getInt("listIndex", 0);
            if (owner.layoutManager != null) {
                owner.layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto-play runs only when both a playlist and a service reference exist. Otherwise the
        // request stays in place, and onServiceConnected handles it.
        if (owner.playlist != null && owner.audioService != null) {
            if (owner.autoPlayTrack >= 0) {
                boolean samePlaylist = owner.playlist.isSame(owner.audioService.getPlaylist());
                // && binds tighter than ||, so a stopped service always plays the requested track,
                // while a paused one plays it only when it holds another list. Example: the
                // service is paused on this same list, so nothing starts, but autoPlayTrack is
                // still reset to -1.
                if (owner.audioService.isStopped() || owner.audioService.isPaused() && !samePlaylist) {
                    owner.playTrackAt(owner.autoPlayTrack);
                }
                owner.autoPlayTrack = -1;
            } else {
                // With nothing pending, the method returns here and skips the reset at the end.
                if (!owner.autoPlayPending) {
                    return;
                }
                boolean samePlaylist = owner.playlist.isSame(owner.audioService.getPlaylist());
                if (owner.audioService.isStopped() || owner.audioService.isPaused() && !samePlaylist) {
                    owner.playTrackAt(0);
                }
            }
            owner.autoPlayPending = false;
        }
    }

    /**
     * View references cached by the setters. null means not looked up yet, and onStop and
     * playTrackAt set some of them back to null to force a new lookup.
     */
    private ImageButton pauseButton;
    private ImageButton playButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private TextView titleView;

    /**
     * Returns true if the desired playlist is currently playing in the AudioService
     */
    private boolean isPlayingThisPlaylist() {
        // True whenever the service holds the same list, whether it is playing, paused or stopped.
        // The service receiver and the control updates are gated on it.
        return ((audioService != null) && (playlist != null) && (playlist
                .isSame(audioService.getPlaylist())));
    }

    /**
     * Updates the seekbar, the times, the title and the play/pause buttons
     */
    private void updateControls() {
        // The seek bar is looked up again on every call. If the service holds this list, seeking
        // is enabled and, once the player is prepared, the duration, position, title and times are
        // loaded. Otherwise everything is reset to the stopped display with the no-track title.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // The maximum is the track duration, so progress values are positions in the
                    // same unit as getCurrentPosition().
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text is used only when no title is shown yet or
                    // the title is the placeholder, so a title or error message set earlier is
                    // kept.
                    if (titleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String currentTime;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTimeText(currentTime);
                    int duration = audioService.getDuration();
                    // A duration of -1 is treated as unknown and shown as 0:00.
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // Starts the one-second progress loop, which continues only while the service
                    // keeps playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on each call. Only user drags seek; setProgress calls
                // from the updater have fromUser false and never seek the player.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Seeking goes to the service only while it holds this list. The time
                        // label follows the thumb in either case.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Not this list: the bar is disabled and every display is reset, and the list is
            // redrawn so no row keeps a playing mark.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink(this);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Plays the track at the given list position
     */
    @Override
    public void onItemClick(final int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Called when a context menu is created
     */
    @Override
    public void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        // Each entry uses its context menu constant as group id and the list position as item id,
        // and onContextItemSelected decodes both. Nothing is added for a missing playlist or an
        // invalid position.
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // The info entry appears only for a real item; for a null item the menu keeps its
            // generic title.
            menu.add(CONTEXT_MENU_GET_INFO, position, 0,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also requires phone hardware; notification and alarm depend only on
        // their flags.
        if (ringtoneEnabled && hasPhone()) {
            menu.add(CONTEXT_MENU_RINGTONE, position, 0,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, position, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(CONTEXT_MENU_ALARM_SOUND, position, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(CONTEXT_MENU_SHARE, position, 0,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    protected void setContentView() {
        // The layout has to provide every id that onCreate looks up, including the recycler, which
        // onCreate uses without a check.
        setContentView(R.layout.audio_main);
    }

    /**
     * Called when the activity is destroyed
     */
    @Override
    protected void onDestroy() {
        // A running track-info task is cancelled and the pending item forgotten before the
        // activity goes away.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        // Dropped here and not in onStop or onServiceDisconnected, so the reference survives a
        // stop and restart.
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected boolean isParentReachable() {
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return (getResources().getStringArray(R.array.activity_000_classes));
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return (getString(R.string.Audio417869_activity_title));
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ("Audio");
    }

    private static String getAnalyticsEvent() {
        // Example: "Audio".toLowerCase() gives "audio", so the result is "audio_event".
        return ("Audio".toLowerCase() + "_event");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return (false);
    }

    /*
     *****************************************************************************************************************
     * Ring, notification, and alarm clock-related operations
     *****************************************************************************************************************
     */

    /**
     * Returns the text for the specified type of sound
     */
    private String getSoundTypeName(final int type) {
        // Alarm is checked before the switch. Ringtone and notification map to their strings, and
        // any other type throws IllegalArgumentException.
        int stringId;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    stringId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    stringId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            stringId = R.string.alarm_sound;
        }
        return (getString(stringId));
    }

    /**
     * Sets an item from the playlist as a ringtone or other type of sound
     */
    private void setSoundAsType(final int index, final int type) {
        // The checks run in order: external storage mounted, a playlist present, a valid index,
        // not a live stream, and phone hardware for ringtones. Each failure shows a long toast and
        // stops. On success, SetRingtoneService receives the item, the playlist folder and the
        // type.
        if (!Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState())) {
            // Can't proceed. Let the user know that no item can be set.
            String msg = getString(
                    R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            // Can't proceed. Let the user know that no item can be set.
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                    .show();
            return;
        }

        AudioItem item = null;
        // An index out of range, including -1 from a request that was already cleared, ends at the
        // could-not-get-selected-item toast.
        if (playlist.isValidIndex(index)) {
            item = playlist.getItem(index);
        }
        if (item != null) {
            if (item.type.isLiveStream()) {
                // A live stream can't be set as a sound.
                Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                return;
            } else if (!hasPhone() && (type == RingtoneManager.TYPE_RINGTONE)) {
                // Phone hardware is not present. Let the user know ringtones cannot be set.
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                return;
            }

            // The SetRingtoneService assigns the item to the system asynchronously.
            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
            // The item is put into the intent as an extra, together with the folder and the
            // RingtoneManager type.
            ringtoneIntent.putExtra("com.allefen.dilbar.SetRingtoneService.AUDIO_ITEM", item);
            ringtoneIntent.putExtra("com.allefen.dilbar.SetRingtoneService.AUDIO_FOLDER",
                    playlist.folder);
            ringtoneIntent.putExtra("com.allefen.dilbar.SetRingtoneService.RINGTONE_TYPE",
                    type);
            startService(ringtoneIntent);
        } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Handle button clicks
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play hands the activity's playlist to the service and asks it to play the current index,
        // or index 0 when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                int currentTrack = (playlist != null) ? playlist
                        .getCurrentIndex() : 0;
                intent.putExtra("com.allefen.dilbar.extra.TRACK_INDEX", currentTrack);
                intent.putExtra("com.allefen.dilbar.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            // The pause intent goes to the same service class as play, and the service handles it.
            if (audioService != null) {
                // Pause the currently playing song. Event handled by AudioService.
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // Go to the previous track, if possible.
            if (isPlayingThisPlaylist()) {
                // The service moves to the previous track only while it holds this list. Otherwise
                // only the selection in the list moves, and nothing starts playing.
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // Change the current selected item.
                playlist.previous();

                // Refresh the screen.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                // Warn the user that this button has done nothing.
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            // Same rule for next. AdvanceMode.MANUAL marks a user step, which is not automatic
            // advancing.
            if (isPlayingThisPlaylist()) {
                // The AudioService is playing this playlist.
                Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // Advance the list, but don't start playback.
                playlist.next(Playlist.AdvanceMode.MANUAL);

                // Refresh the screen.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                // Warn the user that this button has done nothing.
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE; any other mode turns into SEQUENTIAL.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, showing a toast for each step.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Displays a Toast message
     */
    private void showToast(String text) {
        // One Toast is reused, so rapid taps replace the message instead of queueing several. Null
        // or empty text shows nothing.
        if ((text == null) || (text.length() == 0)) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * Sets the repeat mode
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text) {
        // The mode goes to the service, the activity's playlist, the indicator and the
        // preferences. getRepeatMode reads the preference, so that copy survives restarts and
        // overrides the modes stored in loaded playlists. The options menu passes null text to
        // skip the toast.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if ((text != null) && (text.length() > 0)) {
            showToast(text);
        }
    }

    /**
     * Sets the playback mode
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String text) {
        // SHUFFLE reshuffles the activity's list on every call. The service's list is reshuffled
        // only when its order differs. Example: after onServiceConnected both fields point at one
        // object, so it is shuffled once above, and hasSameOrder then compares that list with
        // itself.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Rebuild the shuffle unless the service's playlist already
                // matches this one.
                boolean sameOrder = false;
                if (playlist != null) {
                    sameOrder = servicePlaylist.hasSameOrder(playlist);
                }
                if (!sameOrder) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE, which getShuffleMode reads back.
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if ((text != null) && (text.length() > 0)) {
            this.showToast(text);
        }
    }

    /**
     * Updates the color and icon of the repeat button based on the repeat
     * state.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        // OFF shows the repeat icon in the muted colour, ONE_TRACK the repeat-one icon in the
        // accent colour, and ALL_TRACKS the repeat icon in the accent colour. Any other value
        // falls back to the muted repeat icon.
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator == null) {
            return;
        }
        int color;
        int iconResId;
        switch (repeatMode) {
            case OFF:
                iconResId = R.drawable.ic_repeat_black_24dp;
                indicator.setImageDrawable(getResources().getDrawable(iconResId));
                color = mutedColor;
                break;
            case ONE_TRACK:
                iconResId = R.drawable.ic_repeat_one_black_24dp;
                indicator.setImageDrawable(getResources().getDrawable(iconResId));
                color = accentColor;
                break;
            case ALL_TRACKS:
                iconResId = R.drawable.ic_repeat_black_24dp;
                indicator.setImageDrawable(getResources().getDrawable(iconResId));
                indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                color = accentColor;
                break;
            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(mutedColor,
                        PorterDuff.Mode.SRC_IN);
                return;
        }
        indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Updates the shuffle indicator color based on the playback mode
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // SHUFFLE keeps whatever icon the button already has and only switches it to the accent
        // colour. SEQUENTIAL resets the icon and mutes it.
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator == null) {
            return;
        }
        int color;
        switch (shuffleMode) {
            case SEQUENTIAL:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = mutedColor;
                break;
            case SHUFFLE:
                color = accentColor;
                break;
            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(mutedColor,
                        PorterDuff.Mode.SRC_IN);
                return;
        }
        indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /*
     *****************************************************************************************************************
     * Options menu
     *****************************************************************************************************************
     */

    /**
     * Called when the menu is created
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Removes the items this screen does not use. Refresh is kept only when needRefreshAction
        // is set, and refreshMenuItem is assigned then so expandRefreshAction has something to
        // expand. A refresh requested before the menu existed starts spinning here.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionShown) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // Share is kept in the toolbar.
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // With no refresh action, refreshMenuItem is set to null so expandRefreshAction falls back
        // to its pending flag.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshActionRunning) {
                expandRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the current shuffle and repeat modes in their menus
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs before each display of the menu and checks the submenu entries that match the
        // stored modes.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem check = sub.findItem(id);
                if (check != null) {
                    check.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Any mode other than ALL_TRACKS or ONE_TRACK checks the off entry.
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                MenuItem check = sub.findItem(id);
                if (check != null) {
                    check.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Repeat mode (one track, all tracks, or none)
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Playlist mode (shuffle or sequential play)
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Gets the application's settings
     *
     * @return the SharedPreferences object, or null if there was an error
     */
    private SharedPreferences getPrefs() {
        // A named preferences file, separate from the activity-private preferences that hold the
        // list position.
        SharedPreferences prefs = getSharedPreferences(
                "com.allefen.dilbar.AudioActivity", MODE_PRIVATE);
        return (prefs);
    }

    /**
     * Returns the saved repeat mode
     */
    private Playlist.RepeatMode getRepeatMode() {
        // With a preferences object, the result comes from the stored name, with OFF when nothing
        // is stored; valueOf throws on an unrecognised name. The playlist and service fallbacks
        // are used only if getSharedPreferences returns null.
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            String strMode = prefs.getString(PREF_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(strMode);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return (mode);
    }

    /**
     * Returns the saved shuffle mode
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Same lookup as getRepeatMode, with SEQUENTIAL as the default and the same fallbacks.
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            String strMode = prefs.getString(PREF_PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(strMode);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return (mode);
    }

    /**
     * Builds the text used to share the given track
     */
    private String describeTrack(AudioItem item) {
        // Builds "title (artist, album, year) uri", leaving out empty parts, and leaving out the
        // URI when it may not be shared. Without a title, the URI alone is used, or an empty
        // string. The name is then placed into the listening_to text, even for a null item.
        String trackName = "";
        if (item != null) {
            String showName = item.title;

            if ((showName != null) && (showName.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean showingArtist = ((artist != null) && (artist
                        .length() > 0));
                boolean showingAlbum = ((album != null) && (album
                        .length() > 0));
                boolean showingYear = ((year != null) && (year
                        .length() > 0));

                // Show the track pretty name
                if (showingArtist || showingAlbum || showingYear) {
                    // Example: title "Song", artist empty, album "Live", year empty gives "Song
                    // (Live)"; with only a year, the brackets hold just the year.
                    showName += " (";
                    if (showingArtist) {
                        showName += artist;
                        if (showingAlbum) {
                            showName += ", " + album;
                        }
                        if (showingYear) {
                            showName += ", " + year;
                        }
                    } else if (showingAlbum) {
                        showName += album;
                        if (showingYear) {
                            showName += ", " + year;
                        }
                    } else if (showingYear) {
                        showName += year;
                    }
                    showName += ")";
                }

                // Show the track URI
                if (item.isUrlShareable()) {
                    // showName is non-empty here because a title was present, so a space always
                    // separates the title part from the URI.
                    if (showName.length() > 0) {
                        showName += " ";
                    }
                    showName += item.uri;
                }
                trackName = showName;
            } else {
                // The track has no pretty name. Show the URI or an empty string.
                String trackUri = item.uri;
                // A title-less item with an empty or null URI gives an empty name inside the
                // listening_to text.
                if ((trackUri == null) || (trackUri.length() <= 0)) {
                    trackName = "";
                } else {
                    trackName = item.uri;
                }
            }
        }
        String message = getString(R.string.listening_to, trackName);
        return (message);
    }

    /**
     * Called when an item on the options menu is selected
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Repeat entries need a playlist and report handled. Shuffle entries apply the mode but
        // leave handled false, so the item also goes to the superclass.
        boolean handled = false;
        int id = item.getItemId();

        if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
        } else {
            switch (id) {
                case R.id.share: {
                    String message = "";
                    // A prepared service's now-playing text and shareable URI come first. Without
                    // a prepared service, the playlist's current item is described. If both give
                    // nothing, the app name fills the listening_to text.
                    if ((audioService != null)
                            && (audioService.isPrepared())) {
                        String title = audioService.getNowPlayingText();
                        if ((title != null) && (title.length() > 0)
                                && !title.equals(getString(R.string.no_track))) {
                            message = getString(R.string.listening_to, title);
                        }
                        AudioItem currentItem = audioService.getCurrentItem();
                        if ((currentItem != null) && currentItem.isUrlShareable()) {
                            if (message.length() > 0) {
                                message += " ";
                            }
                            message += currentItem.uri;
                        }
                    } else if ((playlist != null)
                            && (playlist.getCurrentIndex() != -1)) {
                        message = describeTrack(playlist.getCurrentItem());
                    }
                    if (message.length() == 0) {
                        message = getString(R.string.listening_to,
                                AppUtils.getAppName(this, themeAccentColor));
                    }
                    Intent shareIntent = new Intent(
                            android.content.Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                            message);
                    startActivity(shareIntent);
                    handled = true;
                }
                break;
                case R.id.refresh: {
                    // The list position is saved before the playlist is expanded again from
                    // resources; the spinner collapses when PLAYLIST_EXPANDED arrives.
                    savePlaybackState();
                    expandPlaylist();
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    handled = true;
                }
                break;
                case R.id.stop: {
                    if (audioService != null) {
                        // Stop the current audio
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    handled = true;
                    break;
                }
                case R.id.goto_current_track: {
                    Toast.makeText(this, R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                    handled = true;
                }
                break;
                default:
                    break;
            }
        }

        // Unhandled items go to the superclass, and its result is returned.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 cannot be a list position set by onCreateItemContextMenu, so such items
        // go to the superclass.
        if (item.getItemId() == -1) {
            return super.onContextItemSelected(item);
        }
        // The item id is the list position set in onCreateItemContextMenu.
        int position = item.getItemId();
        // The group id is the context menu constant, and the item id is the list position. Most
        // cases return true directly; only play, replay and a started stream download break out to
        // the analytics calls at the end.
        switch (item.getGroupId()) {
            case CONTEXT_MENU_GET_INFO:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        trackItem.type.isLiveStream();
                        // Display the track information UI
                        pendingTrackItem = trackItem;
                        // onPrepareDialog for the progress dialog starts the actual lookup for
                        // pendingTrackItem.
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                return true;
            case CONTEXT_MENU_RINGTONE:
                // Two-stage permission: write settings first through the system screen if needed,
                // then storage. Both paths end in setSoundAsType.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSetSound(CONTEXT_MENU_RINGTONE,
                                position);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_RINGTONE,
                                position);
                    }
                }
                return true;
            case CONTEXT_MENU_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSetSound(
                                CONTEXT_MENU_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(
                                CONTEXT_MENU_NOTIFICATION_SOUND, position);
                    }
                }
                return true;
            case CONTEXT_MENU_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSetSound(CONTEXT_MENU_ALARM_SOUND,
                                position);
                    } else {
                        requestWriteSettingsPermission(
                                CONTEXT_MENU_ALARM_SOUND, position);
                    }
                }
                return true;
            case CONTEXT_MENU_SHARE:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            String message = describeTrack(trackItem);
                            // The listening_to text with the app name is used when describeTrack
                            // returns an empty string.
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, themeAccentColor));
                            }
                            shareIntent = new Intent(
                                    android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                                    message);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            case CONTEXT_MENU_STREAM:
                // Only for downloadable items that are not live streams. The launch intent plays
                // this position of this playlist, identified by its id and the manager prefix, and
                // carries a pending intent that loads the playlist file. It is handed to the cache
                // service together with the download request.
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code, because PendingIntent
                        // matching ignores extras. With an equal code and flags 0, an older
                        // pending intent with other extras would be returned instead.
                        int requestCode = IdGenerator.nextRequestCode();
                        Playlist currentPlaylist = playlist;
                        String pendingTitle = trackItem.title;

                        // Start playback for the item
                        Intent launchIntent = new Intent("com.allefen.dilbar.audio.action.PLAY", null,
                                this, AudioService.class);
                        launchIntent.putExtra("com.allefen.dilbar.extra.TRACK_INDEX", position);
                        launchIntent.putExtra("com.allefen.dilbar.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            launchIntent.putExtra("com.allefen.dilbar.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        launchIntent.putExtra("com.allefen.dilbar.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio417869_PlaylistManager.getPrefix());
                        if (pendingTitle != null && !pendingTitle.isEmpty()) {
                            launchIntent.putExtra("com.allefen.dilbar.extra.TITLE", pendingTitle);
                        }

                        Intent loadIntent = Audio417869_PlaylistManager.createLoadIntent(this,
                                "Audio417869_playlist.json");
                        launchIntent.putExtra("com.allefen.dilbar.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextRequestCode(), loadIntent, 0));
                        PendingIntent onCompleteIntent = PendingIntent.getService(this, requestCode, launchIntent, 0);
                        // Without a PendingIntent, the user gets a toast instead of a download.
                        if (onCompleteIntent != null) {
                            // With the cache service bound, the download starts directly.
                            // Otherwise a DOWNLOAD intent starts that service with AUTOPLAY true
                            // and the pending intent.
                            if (cacheService != null) {
                                // Tell the AudioCacheService to preload the file
                                cacheService.startDownload(trackItem.uri,
                                        false, true, onCompleteIntent);
                            } else {
                                // Start the AudioCacheService to preload the file
                                Intent downloadIntent = new Intent(
                                        "com.allefen.dilbar.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.allefen.dilbar.extra.FROM_URI",
                                        trackItem.uri);
                                downloadIntent.putExtra("com.allefen.dilbar.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.allefen.dilbar.extra.AUTOPLAY_INTENT",
                                        onCompleteIntent);
                                startService(downloadIntent);
                            }
                            break;
                        }
                        // Unable to start the service. Let the user know about the problem
                        Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            case CONTEXT_MENU_DOWNLOAD_ONLY:
                // Same item rules as streaming, but playback is not started. A bound cache service
                // queues the download; otherwise an intent with AUTOPLAY false starts the service.
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        // Download the file, but do not start playback
                        if (cacheService != null) {
                            cacheService.queueDownload(trackItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent(
                                "com.allefen.dilbar.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.allefen.dilbar.extra.FROM_URI",
                                trackItem.uri);
                        downloadIntent.putExtra("com.allefen.dilbar.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                return true;
            case CONTEXT_MENU_QUEUE_DOWNLOAD:
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        cacheService.cancelDownload(trackItem.uri);
                        return true;
                    }
                }
                return true;
            case CONTEXT_MENU_PLAY:
                // Plays the row like a tap, including when the service holds another list.
                playTrackAt(position);
                break;
            case CONTEXT_MENU_REPLAY:
                playTrackAt(position);
                break;
            case CONTEXT_MENU_PROGRESS_PLAY:
                // Acts only on the row the service currently holds from this list, by sending it
                // the pause action; any other row is ignored.
                if (audioService != null && playlist != null
                        && playlist.isSame(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setResumePending(false);
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                return true;
            case CONTEXT_MENU_PROGRESS_STOP:
                // Same rule as the entry above, but the stop action is sent.
                if (audioService != null && playlist != null
                        && playlist.isSame(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setResumePending(false);
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                return true;
            case CONTEXT_MENU_RESTART:
                // For the current track of this list, the player seeks to 0 and the saved progress
                // is zeroed. For any other row, only the saved progress is zeroed, which needs the
                // cache service. The list redraws when something changed.
                if (audioService != null && playlist != null) {
                    boolean refresh = false;
                    if (playlist.isSame(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setResumePending(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }
                        refresh = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
                        refresh = true;
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            case CONTEXT_MENU_CLEAR_CACHED_FILE:
                // A bound cache service deletes the file directly; otherwise a DELETE intent
                // starts the service for that URI.
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(trackItem.uri);
                            return true;
                        }
                        Intent cacheIntent = new Intent(
                                "com.allefen.dilbar.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.allefen.dilbar.extra.FROM_URI",
                                trackItem.uri);
                        startService(cacheIntent);
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Launches the playback service to the specified track
     */
    private void playTrackAt(int position) {
        // The current index is set even without a service, so the row is selected in any case.
        // Playback needs both a row at that position in the adapter and a service reference.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem playlistItem = null;
        AudioListAdapter adapter = (AudioListAdapter) recyclerView
                .getAdapter();
        if (adapter != null) {
            playlistItem = adapter.getItem(position);
        }
        if (playlistItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setResumePending(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.allefen.dilbar.extra.TRACK_INDEX", position);
                startService(intent);
                // Cleared so the next setTrackTitle looks the view up again.
                titleView = null;
                // If the service is referenced but not bound, for example after
                // onServiceDisconnected, the play intent is also used to bind. onServiceConnected
                // then refreshes the controls, so updateControls is skipped here.
                if (!serviceBound) {
                    // Bind to AudioService
                    serviceStarting = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                    return;
                }
                updateControls();
            }
        }
    }

    /**
     * The task that fetches track info
     */
    TrackInfoTask pendingTask;

    /**
     * The dialog box ids for getting and showing track info
     */
    static final int DIALOG_PROGRESS = 3, DIALOG_TRACKINFO = 2;

    /**
     * The track information view for the dialog box
     */
    private View trackInfoView;

    @Override
    public void onDelayedAdLoad() {
        // Loads the content ad into the same layout that onCreate filled.
        super.onDelayedAdLoad();

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    /**
     * Scroll position of the TrackInfo dialog
     */
    int trackInfoScrollY;

    /**
     * The title of the item that is pending display in the DIALOG_TRACKINFO
     * dialog.
     */
    String trackInfoTitle;

    /**
     * The album of the item that is pending display in the DIALOG_TRACKINFO
     * dialog.
     */
    String trackInfoAlbum;

    /**
     * The artist of the item that is pending display in the DIALOG_TRACKINFO
     * dialog.
     */
    String trackInfoArtist;

    /**
     * The year of the item that is pending display in the DIALOG_TRACKINFO
     * dialog.
     */
    String trackInfoYear;

    /**
     * The SHOUTcast description of the item that is pending display in the
     * DIALOG_TRACKINFO dialog.
     */
    String trackInfoShoutcast;

    /**
     * The description of the item that is pending display in the
     * DIALOG_TRACKINFO dialog.
     */
    String trackInfoDescription;

    /**
     * True if the TrackInfo dialog is being displayed
     */
    boolean showingTrackInfo;

    /**
     * The item whose information is being fetched. Set to NULL when the
     * fetch is cancelled or finished.
     */
    AudioItem pendingTrackItem;

    /**
     * True if the given file exists in the cache.
     */
    private static boolean isCachedFile(Audio417869 activity,
                                        final String fileName) {
        // False without a cache service or with a null or empty name. Otherwise it checks that the
        // file exists at the path the cache service builds for that name. The cache scan calls
        // this on its background thread.
        return activity.cacheService != null && fileName != null && fileName.length() > 0
                && new File(activity.cacheService.getCachedFilePath(fileName)).exists();
    }

    /**
     * Fills the track info fields from the item and its stream information
     */
    private void fillTrackInfo(AudioItem item, StreamInfo info) {
        // With real stream info, the title gains the stream's current song after a blank line, and
        // the statistics block lists status, listeners, peak, maximum and bitrate, one per line.
        // With null or the empty instance, only the item title is kept.
        String shoutcast;
        if (info != null && info != StreamInfo.empty()) {
            // The platform line separator joins the lines of the title and the statistics.
            String newline = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + newline + newline + info.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(info.serverStatus != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(newline)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are cleared on both paths, so the dialog hides those sections;
        // the description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Replaces the progress dialog with the TrackInfo dialog
     */
    static void showTrackInfo(final Audio417869 owner, final AudioItem item, final StreamInfo info) {
        // Static helper called with the activity. It clears the pending task and item at once on
        // the calling thread, then switches to the UI thread to swap the progress dialog for the
        // info dialog.
        owner.pendingTask = null;
        owner.pendingTrackItem = null;
        if (owner.uiHandler != null) {
            owner.uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards the managed progress dialog, so the next lookup builds
                    // a fresh one. New info scrolls from the top.
                    owner.removeDialog(DIALOG_PROGRESS);
                    owner.fillTrackInfo(item, info);
                    owner.trackInfoScrollY = 0;
                    owner.showingTrackInfo = true;
                    owner.showDialog(DIALOG_TRACKINFO);
                    owner.isDifferentFromLast(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog boxes managed by showDialog() and removeDialog()
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        // Refills the info dialog from the trackInfo fields each time it is shown, including when
        // the activity restores managed dialogs after a restart. Each section is shown with its
        // heading and divider only when its text is non-empty.
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACKINFO) {
            // Once the dialog has been closed, showingTrackInfo is false and nothing is filled.
            if (!showingTrackInfo) {
                return;
            }
            // trackInfoView is created in onCreateDialog, which runs before the first
            // onPrepareDialog for this id.
            if (trackInfoView == null) {
                return;
            }
            TextView textView = (TextView) trackInfoView
                    .findViewById(R.id.title_text);
            if (textView != null) {
                // An empty or null title shows the track_has_no_title text.
                String text = ((trackInfoTitle != null) && (trackInfoTitle
                        .length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title);
                textView.setText(text);
            }

            // Artist
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // The artist, album, year, stream and description sections all follow the same
            // show-or-hide rule.
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            // Album
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            // Year
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            // SHOUTcast
            View shoutcastHeading = trackInfoView
                    .findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView
                    .findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView
                    .findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            // Description
            View descriptionHeading = trackInfoView
                    .findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView
                    .findViewById(R.id.description_line);
            textView = (TextView) trackInfoView
                    .findViewById(R.id.description_text);
            if ((trackInfoDescription != null)
                    && (trackInfoDescription.length() > 0)) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    // Restore the previously set scroll position.
                    final ScrollView scrollView = (ScrollView) trackInfoView
                            .findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the scroll runs after the new text has been laid out.
                        // Scrolling before the text is measured would have nothing to scroll.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_PROGRESS) {
            // The lookup is chosen by item type: live streams fetch stream info, assets are read
            // from the app package, and other files go through the remote metadata task. Each task
            // is kept in pendingTask so cancelling the progress dialog can stop it. Without a
            // pending item, an error toast is posted.
            AudioItem item = pendingTrackItem;
            if (item != null) {
                boolean remote = item.type.isLiveStream();
                if (remote) {
                    // A live stream is fetched only when its URI differs from lastFailedUrl. For
                    // the same URI, the fallback task runs instead of a new fetch.
                    if (isDifferentFromLast(item.uri)) {
                        // The task dismisses the progress dialog and shows
                        // the TrackInfo dialog when it is done.
                        pendingTrackItem = item;
                        ShoutcastFetchTask task = new ShoutcastFetchTask(
                                new Audio417869_TrackLookupCallback(this, item));
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    // Just show the last reported info
                    pendingTrackItem = null;
                    trackInfoScrollY = 0;
                    if (uiHandler != null) {
                        uiHandler.post(new Audio417869_TrackInfoFallbackTask(this, item));
                    }
                    return;
                }
                pendingTrackItem = item;
                final Audio417869 activity = this;
                // The ExpandListener given to the task shows the dialog after a successful read.
                TrackInfoTask.Callback listener = new TrackInfoTask.Callback() {
                    // Clears the pending state on completion. A null result means the read failed,
                    // and the error toast is posted to the UI thread.
                    @Override
                    public void onComplete(final StreamInfo streamInfo) {
                        pendingTask = null;
                        pendingTrackItem = null;
                        trackInfoScrollY = 0;
                        if (streamInfo == null && uiHandler != null) {
                            uiHandler.post(new Audio417869_TrackInfoErrorToast(activity));
                        }
                    }
                };
                // Assets are opened through the AssetManager; any other non-stream item goes to
                // the remote metadata task below.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener,
                            new Audio417869_TrackInfoExpandListener(this, item));
                    pendingTask = assetTask;

                    // Read the file from the assets folder
                    try {
                        String uri = item.uri;
                        String folder = playlist.folder;
                        // The asset path is the playlist folder plus "/" plus the URI, or the URI
                        // alone when the folder is null or empty. Example: folder "music" and uri
                        // "a.mp3" give "music/a.mp3".
                        String path = (folder != null) && (!"".equals(folder)) ? folder + "/" + uri : uri;
                        // openFd throws IOException for a missing asset or one stored compressed,
                        // and the catch then posts the error toast.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingTrackItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Audio417869_TrackInfoErrorToast(activity));
                        }
                        return;
                    }
                }
                // Used for every item that is neither a live stream nor an asset, with the item
                // URI as the source.
                RemoteMetadataTask remoteTask = new RemoteMetadataTask(
                        listener, new Audio417869_TrackInfoExpandListener(this, item));
                pendingTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            if (uiHandler != null) {
                uiHandler.post(new Audio417869_TrackInfoErrorToast(this));
            }
        }
    }

    /**
     * True if the given URI differs from the last one whose info could not
     * be read
     */
    private boolean isDifferentFromLast(final String pageUri) {
        // A null URI counts as not different. When lastFailedUrl is null, any non-null URI counts
        // as different.
        boolean different = ((pageUri != null) && (!pageUri
                .equals(lastFailedUrl)));
        return (different);
    }

    /**
     * Creates dialog boxes managed by showDialog() and removeDialog()
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // The managed dialog system calls this once per id and then reuses the dialog. The info
        // dialog keeps its inflated view in trackInfoView for onPrepareDialog.
        Dialog retval = null;
        switch (id) {
            case DIALOG_TRACKINFO: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory
                        .inflate(R.layout.audio_track_info, null);

                // The OK button and cancel both clear showingTrackInfo, so onSaveInstanceState
                // stops recording the dialog as open.
                retval = new AlertDialog.Builder(this).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            }
            break;
            case DIALOG_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                String msg = getString(R.string.getting_track_info);
                progressDialog.setMessage(msg);
                progressDialog.setIndeterminate(true);
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel any pending track info task
                        if (pendingTask != null) {
                            // Cancelling stops the lookup with interruption and removes the
                            // dialog, so a later showDialog builds a new one. Without a running
                            // task, the cancel only closes the dialog.
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                };
                progressDialog.setOnCancelListener(cancelListener);
                retval = progressDialog;
            }
            break;
            default:
                retval = super.onCreateDialog(id);
                break;
        }
        return (retval);
    }

}
