/*
 * Shows one audio playlist as a list with playback controls, a seek bar and a track-info dialog,
 * and drives an AudioService through intents while mirroring its state on screen. The playlist is
 * either built at once from resource arrays or obtained through Audio417854_PlaylistManager, which
 * is started with LOAD, EXPAND or SAVE intents, exchanges playlists through its static
 * current-playlist slot and answers with local broadcasts to PlaylistManagerReceiver.
 * AudioServiceReceiver turns the service's state, position and title broadcasts into UI updates,
 * but only while the service plays the same playlist as this screen. The service binding and the
 * three receivers are set up in onStart and released in onStop, so refreshPlaybackUi runs at every
 * start to catch up on anything missed in between. Setting a track as a system sound passes
 * through write-settings and storage permission steps that carry the chosen action and row in the
 * pendingRequestCode and pendingRequestArg pair.
 */
package com.allefen.dilbar;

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
 * The activity is its own click listener for the control buttons and its own row-click and
 * row-context-menu listener for AudioListAdapter, so all user input arrives in onClick,
 * onItemClick, onCreateItemContextMenu and onContextItemSelected below.
 */
public class Audio417854 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.ContextMenuListener
{
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            isPlaylistLoggingEnabled();
        }
    }

    /**
     * Receives the service's STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED,
     * TRACK_CHANGED and ERROR broadcasts through the local broadcast manager; it is registered in
     * onStart and unregistered in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // When there is no bound service, no playlist, or the service is playing a different
            // playlist, every action is dropped here, so broadcasts about another screen's
            // playback never overwrite this screen's title, buttons or seek bar.
            if (!isPlayingCurrentPlaylist())
                return;
            if ("com.allefen.dilbar.broadcast.STATE_CHANGED".equals(action))
            {
                // The state travels as an enum name; AudioService.State.valueOf throws
                // IllegalArgumentException for an unknown name and NullPointerException when the
                // extra is missing, so the sender must always include it.
                String stateName = intent.getStringExtra("com.allefen.dilbar.extra.STATE");
                intent.getIntExtra("com.allefen.dilbar.extra.PLAYER_TYPE", 0);
                switch (AudioService.State.valueOf(stateName))
                {
                // Preparing shows the pause button at once and resets the bar and elapsed time to
                // zero before the new duration is known; refreshPlaybackUi sets the real maximum
                // once the Playing state arrives.
                case Preparing:
                    if (audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    break;

                // Stopped keeps a "no track" title as it is and blanks any other title, so a
                // finished track's name does not linger next to a zeroed seek bar.
                case Stopped:
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");
                    break;

                // Playing calls refreshPlaybackUi, which sets the seek bar maximum from the
                // duration and starts the once-per-second progress updates.
                case Playing:
                    isPlaybackLoggingEnabled();
                    refreshPlaybackUi();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;

                // Paused shows the play button and starts blinking the elapsed time label;
                // stopBlinking in the other states undoes this.
                case Paused:
                    updatePlayPauseButtons(false);
                    startBlinking();
                    break;

                default:
                    break;
                }
                // Every state change redraws all rows, because the list rows depend on which item
                // is current and in what state it is.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            if ("com.allefen.dilbar.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position is put straight into the seek bar, so it is in the same unit as
                    // the maximum taken from audioService.getDuration() in refreshPlaybackUi.
                    int seekPosition = intent.getIntExtra("com.allefen.dilbar.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                    return;
                }
                isSeekBarLoggingEnabled();
                return;
            }
            if ("com.allefen.dilbar.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                isNowPlayingLoggingEnabled();
                String text = intent.getStringExtra("com.allefen.dilbar.extra.NOW_PLAYING_TEXT");
                // Non-empty text is shown as sent unless the service is stopped and the title is
                // not already "no track", in which case it is blanked; null or empty text becomes
                // the "no track" string. Example: text "Song A" while stopped and showing "Song B"
                // gives an empty title.
                if (text != null && text.length() != 0)
                {
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                } else
                {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // Of the two remaining actions, only ERROR enters this branch; TRACK_CHANGED makes the
            // first test false and leaves the method with no change.
            if (!"com.allefen.dilbar.broadcast.TRACK_CHANGED".equals(action) && "com.allefen.dilbar.broadcast.ERROR".equals(action))
            {
                String error = intent.getStringExtra("com.allefen.dilbar.extra.ERROR_MESSAGE");
                // A null error message leaves the current title as it is.
                if (error != null)
                    setTrackTitle(error);
            }
        }
    }

    /**
     * Background pass that brings the cache records for every playlist item in line with the files
     * on disk and with what the service is playing, returning Boolean.TRUE when any record was
     * changed. The activity field must be set before execute, and the loop reads the activity's
     * fields from the worker thread.
     */
    final class PlaylistCacheTask extends AsyncTask
    {
        /**
         * Owning activity; all playlist, cache-service and audio-service access goes through it.
         */
        Audio417854 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Nothing is checked when there is no playlist or the cache service is not connected,
            // and the task then reports no change.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null)
            {
                // Storage and auto-download settings are read once per run and used for every
                // item.
                boolean storageAvailable = CachePrefs.isStorageAvailable();
                boolean canDownload = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    // When the service plays a different playlist, AudioItem.empty() stands in for
                    // the current item so that no item of this playlist counts as the one being
                    // played.
                    boolean serviceInPlaylist = activity.playlist.isSame(activity.audioService.getPlaylist());
                    AudioItem currentServiceItem = serviceInPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // isCancelled is checked before each item, so cancel(true) from onStop ends
                    // the loop early instead of walking the whole playlist.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentServiceItem);
                            if (activity.cacheService.isInCache(url))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A record flagged as downloaded whose file is missing, or whose
                                // storage is unavailable, loses the flag so the row no longer
                                // offers it as a local copy.
                                if (cacheItem.downloaded)
                                {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)))
                                    {
                                        activity.cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else
                                if (cacheItem.status == CacheItem.Status.DOWNLOADED)
                                {
                                    // A record whose status says DOWNLOADED but whose flag is
                                    // unset gets the flag when the file exists, and otherwise
                                    // drops back to status NONE.
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
                                        activity.cacheService.setDownloaded(url, true);
                                    else
                                        activity.cacheService.setStatus(url, CacheItem.Status.NONE);
                                    changed = true;
                                }
                                // The status is taken from the record fetched at the start of this
                                // item, before the updates just above.
                                CacheItem.Status status = cacheItem.status;
                                // With auto-download on, a QUEUED record is handed back to the
                                // download queue, but only for downloadable items that are not
                                // live streams.
                                if (canDownload && status == CacheItem.Status.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        activity.cacheService.queueDownload(item.uri);
                                } else
                                if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!serviceInPlaylist || !isCurrentItem))
                                {
                                    // A record still marked PLAYING or STREAMING for an item that
                                    // is not the service's current item of this playlist is reset
                                    // to STOPPED, so at most the current row shows playback.
                                    activity.cacheService.setStatus(url, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's status follows the service: playing and streaming
                            // gives STREAMING, playing from a file gives PLAYING, paused gives
                            // PAUSED.
                            if (serviceInPlaylist && isCurrentItem)
                            {
                                AudioCacheService service;
                                CacheItem.Status newStatus;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        service = activity.cacheService;
                                        newStatus = CacheItem.Status.STREAMING;
                                    } else
                                    {
                                        service = activity.cacheService;
                                        newStatus = CacheItem.Status.PLAYING;
                                    }
                                } else
                                {
                                    // Any other service state, such as stopped or preparing, skips
                                    // the status update for the current item and does not mark a
                                    // change.
                                    if (!activity.audioService.isPaused())
                                        continue;
                                    service = activity.cacheService;
                                    newStatus = CacheItem.Status.PAUSED;
                                }
                                service.setStatus(url, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else
                {
                    // Without a bound audio service only the file checks are made; playback
                    // statuses are left as they are.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            if (activity.cacheService.isInCache(url))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.downloaded)
                                {
                                    // A downloaded record whose file still exists needs no change,
                                    // so the item is skipped without setting the changed flag.
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
                                        continue;
                                    activity.cacheService.setDownloaded(url, false);
                                } else
                                {
                                    // Records that are neither flagged as downloaded nor in status
                                    // DOWNLOADED are left alone.
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED)
                                        continue;
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
                                        activity.cacheService.setDownloaded(url, true);
                                    else
                                        activity.cacheService.setStatus(url, CacheItem.Status.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The result is boxed because the raw AsyncTask passes results as Object;
            // onPostExecute casts it back.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            // A cancelled run, a run that changed nothing, or a missing list view leaves the rows
            // as they are.
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Handles the playlist manager's LOADED, NOT_LOADED, EXPANDED, SAVED and ERROR broadcasts; the
     * playlist itself is taken from the manager's static current-playlist slot, not from the
     * intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean loaded = "com.allefen.dilbar.Audio417854.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean syncService = true;
            if (loaded)
            {
                // syncService becomes false when there is no service, or when the service holds a
                // different non-null playlist. Examples: service null gives false; service with no
                // playlist gives true; service with the same playlist gives true.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSame(playlist))
                    syncService = false;
                // The repeat and shuffle modes are read before the loaded playlist replaces the
                // field and are then written onto it, so the user's saved choice wins over
                // whatever the file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio417854_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncWithServicePlaylist copies the service's current index into the new
                    // playlist before the adapter is bound, so the highlighted row matches what is
                    // playing.
                    syncWithServicePlaylist(playlist);
                    bindPlaylistAdapter();
                    updateModeIndicators();
                    // A freshly loaded playlist is written back to the file through the manager's
                    // SAVE action.
                    savePlaylistToFile();
                    // syncService can only be true with a non-null audioService, so the calls
                    // below cannot meet a null service.
                    if (syncService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    isPlaybackLoggingEnabled();
                    refreshPlaybackUi();
                    isSeekBarLoggingEnabled();
                    // When the service is paused on this playlist, the elapsed-time label resumes
                    // blinking after the list is rebuilt.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.State.Paused)
                        startBlinking();
                    isPlaylistLoggingEnabled();
                }
                return;
            }
            // A file that could not be loaded, including one older than the maximum age passed to
            // loadPlaylist, is rebuilt from the resource arrays by an expand.
            if ("com.allefen.dilbar.Audio417854.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                startPlaylistExpand();
                return;
            }
            // Same steps as the loaded case except saving, which the EXPAND intent requests on its
            // own through SAVE_AFTER_EXPANDING.
            if ("com.allefen.dilbar.Audio417854.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSame(playlist))
                    syncService = false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio417854_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    bindPlaylistAdapter();
                    updateModeIndicators();
                    if (syncService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    isPlaylistLoggingEnabled();
                }
                // The refresh spinner stops even when the manager has no playlist to hand over.
                stopRefreshSpinner();
                return;
            }
            // Only the ERROR action enters this branch; SAVED makes the first test false and
            // changes nothing.
            if (!"com.allefen.dilbar.Audio417854.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.allefen.dilbar.Audio417854.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.allefen.dilbar.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // valueOf throws for a status name it does not know. Saving and loading errors
                    // end with no UI change; an expanding error stops the refresh spinner.
                    switch (PlaylistStatus.valueOf(statusName))
                    {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;

                    case ERROR_EXPANDING:
                        stopRefreshSpinner();
                        return;

                    default:
                        return;
                    }
                }
            }
        }
    }

    /**
     * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts; it is registered in
     * onStart and unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.allefen.dilbar.SetRingtoneService.RINGTONE_SET".equals(action))
                "com.allefen.dilbar.SetRingtoneService.ERROR".equals(action);
        }
    }


    /**
     * Starts a rebuild of the playlist from the resource arrays: an expander-built playlist is
     * placed in the manager's slot, the manager service gets the EXPAND action with the array
     * resource ids and file name, and the result comes back as a PLAYLIST_EXPANDED or ERROR
     * broadcast.
     */
    private void startPlaylistExpand()
    {
        Intent expandIntent = new Intent("com.allefen.dilbar.Audio417854.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio417854_PlaylistManager.class);
        // The expander carries the asset path, expand mode, the saved shuffle and repeat modes and
        // this class's name into the built playlist.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio417854/playlist_850936_686881_417854";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The playlist is placed in the manager's static slot before the service is started.
        Audio417854_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.allefen.dilbar.PlaylistManager.extra.FILES_RES_ID", R.array.Audio417854_track_files);
        expandIntent.putExtra("com.allefen.dilbar.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio417854_track_titles);
        expandIntent.putExtra("com.allefen.dilbar.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio417854_track_descriptions);
        expandIntent.putExtra("com.allefen.dilbar.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio417854_track_types);
        expandIntent.putExtra("com.allefen.dilbar.PlaylistManager.extra.FILENAME", "Audio417854_playlist.json");
        // Expanding is asked to save as well, which is why the PLAYLIST_EXPANDED branch of the
        // receiver does not call savePlaylistToFile.
        expandIntent.putExtra("com.allefen.dilbar.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The spinner is stopped again by the EXPANDED or ERROR_EXPANDING broadcasts, or by
        // onStop.
        startRefreshSpinner();
    }

    /**
     * Shuffle and repeat modes live in this named preferences file, apart from getPreferences,
     * which holds the list position and player state.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.allefen.dilbar.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the saved repeat mode, OFF when nothing is saved. valueOf never returns null, so the
     * playlist and service fallbacks below are reached only when getPrefs returns null; an unknown
     * stored name throws instead.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null)
        {
            String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        if (repeatMode == null)
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else
            if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        return repeatMode;
    }

    /**
     * Returns the saved shuffle mode from the PLAYLIST_MODE key, SEQUENTIAL when nothing is saved;
     * as with the repeat mode, the fallbacks run only without preferences.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null)
        {
            String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        if (shuffleMode == null)
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else
            if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        return shuffleMode;
    }

    /**
     * Stores the list's scroll position and, when there is a playlist, its player state and
     * current index in this activity's private preferences; bindPlaylistAdapter reads listIndex
     * back to scroll the list.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            // The first row fully in view is stored, so a partly cut-off top row is not the one
            // restored.
            int currentListIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is fully visible, for example while the list is empty. It is
            // stored as 0 so that scrollToPosition later gets a valid row.
            if (currentListIndex == RecyclerView.NO_POSITION)
                currentListIndex = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", currentListIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only with a bound service, a playlist and the service holding the same playlist by
     * isSame; most UI updates from the service are gated on this.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 the write-settings permission is granted at install time, so no runtime
     * check is needed.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * Remembers which ringtone action and track to continue with, then asks the user to open the
     * system write-settings screen. The answer comes back in onActivityResult under request code
     * 50. The negative button, any other button and cancelling all clear the pending pair to -1.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex)
    {
        pendingRequestCode = requestCode;
        pendingRequestArg = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                case DialogInterface.BUTTON_NEGATIVE:
                    pendingRequestCode = -1;
                    pendingRequestArg = -1;
                    return;

                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    // The system screen is opened for this application's own package.
                    intent.setData(Uri.parse("package:com.allefen.dilbar"));
                    // Request code 50 is the one onActivityResult checks to resume the ringtone
                    // flow.
                    startActivityForResult(intent, 50);
                    return;

                default:
                    pendingRequestCode = -1;
                    pendingRequestArg = -1;
                    return;
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        });
    }

    /**
     * Second stage after write-settings. It makes sure storage write permission is granted, then
     * sets the sound. The request codes 1, 2 and 3 map to the ringtone, notification and alarm
     * types. While the permission dialog is up, the pending pair carries the track index to
     * onRequestPermissionsResult.
     */
    private void setRingtoneWithPermission(int requestCode, int itemIndex)
    {
        pendingRequestCode = requestCode;
        pendingRequestArg = itemIndex;
        // This branch runs when storage permission is still missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            // When the system asks for an explanation first, a yes/no dialog is shown and the
            // permission is requested only after a yes; no or cancel drops the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingRequestArg = -1;
                            return;

                        case DialogInterface.BUTTON_POSITIVE:
                            // pendingRequestCode (1, 2 or 3) is reused as the permission request
                            // code, so onRequestPermissionsResult can tell the three sound types
                            // apart.
                            ActivityCompat.requestPermissions(Audio417854.this, new String[] {
                                "android.permission.WRITE_EXTERNAL_STORAGE"
                            }, pendingRequestCode);
                            return;

                        default:
                            pendingRequestCode = -1;
                            pendingRequestArg = -1;
                            return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                });
                return;
            }
            // Without a rationale the request goes straight out; the pending pair stays set until
            // onRequestPermissionsResult clears it.
            ActivityCompat.requestPermissions(this, new String[] {
                "android.permission.WRITE_EXTERNAL_STORAGE"
            }, requestCode);
            return;
        }
        // Storage permission is already granted, so the sound is set now. Codes other than 1, 2
        // and 3 do nothing.
        switch (requestCode)
        {
        case 1:
            setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
            break;

        case 2:
            setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;

        case 3:
            setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
            break;

        default:
            break;
        }
        // The pair is cleared once the request has been served on this path.
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * Applies a repeat mode to the service and the local playlist, redraws the repeat icon, saves
     * the mode under REPEAT_MODE for getRepeatMode, and shows the message as a toast only when it
     * is non-empty; menu items pass null, the repeat button passes text.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Applies a shuffle mode to the local playlist and the service's playlist, redraws the icon,
     * saves it under PLAYLIST_MODE and toasts a non-empty message. Switching to SEQUENTIAL only
     * sets the mode; no order is restored here.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            // Turning shuffle on reorders the local playlist at once.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        if (audioService != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                servicePlaylist.shuffleMode = shuffleMode;
                if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                {
                    // The service's playlist is shuffled as well unless hasSameOrder reports that
                    // it already has the local playlist's order; with no local playlist it is
                    // always shuffled.
                    boolean sameOrder = false;
                    if (playlist != null)
                        sameOrder = servicePlaylist.hasSameOrder(playlist);
                    if (!sameOrder)
                        servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Places the current playlist in the manager's static slot and asks the manager service to
     * save it under the playlist's JSON file name.
     */
    private void savePlaylistToFile()
    {
        Intent saveIntent = new Intent("com.allefen.dilbar.Audio417854.PlaylistManager.action.SAVE", null, this, Audio417854_PlaylistManager.class);
        saveIntent.putExtra("com.allefen.dilbar.PlaylistManager.extra.FILENAME", "Audio417854_playlist.json");
        Audio417854_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service. While the service
     * plays this playlist, the bar is enabled and filled from the prepared player; otherwise
     * everything is reset to zero with a "no track" title. The bar is looked up again each call
     * because onStop drops the cached reference.
     */
    private void refreshPlaybackUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                // Duration and position are read only from a prepared player; before that the bar
                // just sits at 0.
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when no title view is cached yet,
                    // no title is known, or the title says "no track", so an error title set by a
                    // broadcast is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    int position = audioService.getCurrentPosition();
                    String currentTimeText;
                    // A position of -1 means the player has none to report, so the bar and elapsed
                    // time show zero. Example: position 65000 sets the bar to 65000 and shows
                    // TimeFormatter's text for it.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        currentTimeText = TimeFormatter.format(position);
                    } else
                    {
                        seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }
                    setCurrentTimeText(currentTimeText);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // While playing, progressRunnable is posted on the bar one second later and
                    // keeps posting itself as long as the service plays.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000L);
                } else
                {
                    seekBar.setProgress(0);
                }
                // Only drags by the user seek the player, and only while the service still plays
                // this playlist; in any other case just the elapsed time label follows the thumb.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar)
                    {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // With no service or another playlist playing, the controls are reset so nothing
            // suggests this list is playing.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * The refresh menu item exists only after onCreateOptionsMenu has run, so when it is still
     * missing the request is kept in startProgressWhenReady and replayed there.
     */
    private void startRefreshSpinner()
    {
        boolean pending;
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else
        {
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    /**
     * Clears the replay flag as well, so a menu rebuilt later does not start the spinner again.
     */
    private void stopRefreshSpinner()
    {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        startProgressWhenReady = false;
    }

    private void startBlinking()
    {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    /**
     * Blinking is stopped only when the label is known. The label is then forced back to VISIBLE,
     * because the blink may have left it INVISIBLE.
     */
    private void stopBlinking()
    {
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the bar up when no reference is cached, then zeroes both bar and elapsed time.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * The pause button shows only while the service plays this playlist. Otherwise the play button
     * shows.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
    }

    /**
     * Shows the repeat mode on its icon: OFF uses the plain repeat icon with the inactive tint,
     * ONE_TRACK the repeat-one icon with the active tint, and ALL_TRACKS the plain icon with the
     * active tint. The tints come from applyThemeColors.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
            switch (repeatMode)
            {
            case OFF:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                repeatIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                break;

            default:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                break;
            }
    }

    /**
     * SHUFFLE only switches to the active tint and keeps the current drawable; SEQUENTIAL and any
     * other value set the shuffle icon with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            switch (mode)
            {
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                shuffleIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                break;

            default:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                break;
            }
    }

    /**
     * Both icons are drawn from the saved modes, not from the playlist or service.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * statusText is updated even when the view cannot be found, so onSaveInstanceState and the "no
     * track" comparisons always see the latest title.
     */
    private void setTrackTitle(String titleText)
    {
        statusText = titleText;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(titleText);
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Attaches the playlist to the list, restores the scroll position and runs any pending
     * one-shot autoplay. The adapter is created once and later only handed the new playlist, which
     * keeps the RecyclerView's adapter instance stable across reloads.
     */
    private void bindPlaylistAdapter()
    {
        if (recyclerView != null)
        {
            RecyclerView.Adapter oldAdapter = recyclerView.getAdapter();
            if (oldAdapter == null)
            {
                AudioListAdapter newAdapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio417854);
                recyclerView.setAdapter(newAdapter);
            } else
            {
                AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }
            // listIndex comes from savePlaylistState; without a saved value the list scrolls to
            // row 0.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }
            // Autoplay needs both a playlist and a service; when either is missing, the flags stay
            // set for onServiceConnected to use.
            if (playlist != null && audioService != null)
                if (autoPlayTrack >= 0)
                {
                    boolean isPlayingCurrent = playlist.isSame(audioService.getPlaylist());
                    // Playback starts only when the service is stopped, or paused on a different
                    // playlist. Example: autoPlayTrack 3 while the service is paused on this same
                    // playlist plays nothing, but the flag is still cleared.
                    if (audioService.isStopped() || audioService.isPaused() && !isPlayingCurrent)
                        playTrack(autoPlayTrack);
                    // The request is cleared whatever happened, so it runs at most once.
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else
                if (autoPlayFirst)
                {
                    boolean isPlayingCurrent = playlist.isSame(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !isPlayingCurrent)
                        playTrack(0);
                    autoPlayFirst = false;
                }
        }
    }

    // Keeps the service's current track when it is already playing the same playlist.
    private void syncWithServicePlaylist(Playlist newPlaylist)
    {
        // Without a service or a new playlist nothing is synchronised and the service keeps its
        // playlist.
        if (audioService != null && newPlaylist != null)
        {
            // A service with no playlist skips the index and state copy and simply receives the
            // new playlist below.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.trace();
                // matches compares against the field, not the argument. Callers assign the
                // field to the argument first, so the two are normally the same object.
                if (!servicePlaylist.matches(playlist))
                {
                    // When the service holds a different playlist, the method returns before
                    // setPlaylist, so it keeps playing its own.
                    if (!servicePlaylist.isSame(newPlaylist))
                        return;
                    // The service playlist's current index is reused for the new playlist unless
                    // it is -1 or no longer points at the service's current item; then the item is
                    // searched in the new playlist, first as an item and then by its uri.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOf(currentItem.uri);
                        } else
                        {
                            index = -1;
                        }
                    }
                    // An index that is -1 or out of range leaves the new playlist's current index
                    // as it was.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The player state is copied so the new playlist reports the same playing, paused
                // or stopped state as the service.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * False for no cache service and for a null or empty file name; otherwise true only if a file
     * exists at the path the cache service gives for that name.
     */
    private boolean isCachedFileAvailable(String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getCachedFilePath(fileName)).exists();
    }

    private static boolean isSeekBarLoggingEnabled()
    {
        return false;
    }

    private static boolean isPlaylistLoggingEnabled()
    {
        return false;
    }

    private static boolean isPlaybackLoggingEnabled()
    {
        return true;
    }

    private static boolean isNowPlayingLoggingEnabled()
    {
        return true;
    }

    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a ringtone, notification or alarm type to its display name. Any other value throws.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int id;
        if (ringtoneType != RingtoneManager.TYPE_ALARM)
        {
            switch (ringtoneType)
            {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else
        {
            id = R.string.alarm_sound;
        }
        return getString(id);
    }

    /**
     * If no telephony manager exists, the method assumes a phone. PHONE_TYPE_NONE means no radio,
     * which is the case on Wi-Fi-only devices.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Asks SetRingtoneService to install the track as a system sound. It refuses without mounted
     * external storage, for live streams, and for the ringtone type on devices with no telephony.
     * Each refusal shows a long toast.
     */
    private void setRingtone(int index, int ringtoneType)
    {
        if (!"mounted".equals(Environment.getExternalStorageState()))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null)
        {
            AudioItem ringtoneItem = null;
            if (playlist.isValidIndex(index))
                ringtoneItem = playlist.getItem(index);
            // An invalid index leaves ringtoneItem null, which ends in the "could not get selected
            // item" toast below.
            if (ringtoneItem != null)
            {
                if (ringtoneItem.type.isLiveStream())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                // Only the ringtone type needs telephony; notification and alarm sounds are still
                // allowed on devices without a phone radio.
                if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                ringtoneIntent.putExtra("com.allefen.dilbar.SetRingtoneService.AUDIO_ITEM", ringtoneItem);
                ringtoneIntent.putExtra("com.allefen.dilbar.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                ringtoneIntent.putExtra("com.allefen.dilbar.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(ringtoneIntent);
                return;
            }
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        } else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Works out the two tints and paints the controls. -1 means no colour was given: the toolbar
     * theme's text colour is used then, and if the theme attribute is missing activeTint keeps its
     * previous value, 0xdfffffff at first.
     */
    private void applyThemeColors(int themeColor)
    {
        if (themeColor == -1)
        {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, toolbarTheme));
                activeTint = themeColor;
            }
        } else
        {
            activeTint = themeColor;
        }
        // The inactive tint starts equal to the active one and becomes the theme's disabled
        // variant of it when a toolbar theme exists.
        inactiveTint = activeTint;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
            inactiveTint = ThemeUtils.getDisabledColor(ThemeUtils.wrapTheme(this, toolbarTheme), activeTint);
        // Play, pause, previous and next icons and the three text views get the active tint.
        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null)
            playIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null)
            pauseIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        TextView trackTitleText = (TextView)findViewById(R.id.track_title);
        if (trackTitleText != null)
            trackTitleText.setTextColor(activeTint);
        TextView timeText = (TextView)findViewById(R.id.time_current);
        if (timeText != null)
            timeText.setTextColor(activeTint);
        ImageView prevIcon = (ImageView)findViewById(R.id.prev);
        if (prevIcon != null)
            prevIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        ImageView nextIcon = (ImageView)findViewById(R.id.next);
        if (nextIcon != null)
            nextIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
        // Shuffle and repeat start with the inactive tint; updateShuffleIndicator and
        // updateRepeatIndicator switch them to the active tint when their mode is on.
        if (shuffleIcon != null)
            shuffleIcon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
            repeatIcon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        TextView totalTimeText = (TextView)findViewById(R.id.time_total);
        if (totalTimeText != null)
            totalTimeText.setTextColor(activeTint);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio417854_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Handles the return from the write-settings screen (request code 50) and passes every result
     * on to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            // The permission is checked again instead of trusting resultCode, since the settings
            // screen reports through the permission itself.
            if (canWriteSettings())
            {
                // The storage step runs only if both halves of the pending pair are still set.
                if (pendingRequestCode != -1 && pendingRequestArg != -1)
                    setRingtoneWithPermission(pendingRequestCode, pendingRequestArg);
            } else
            {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Saves the list position every time the activity leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaylistState();
        // Reset here; onRetainCustomNonConfigurationInstance sets it during a configuration
        // change.
        configurationChanging = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Request codes 1, 2 and 3 are the ringtone, notification and alarm requests sent from
     * setRingtoneWithPermission. The pending pair is cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
        case 1:
            // An empty grantResults array, as given for an interrupted request, counts as a
            // denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setRingtone(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
            break;

        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setRingtone(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
            break;

        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setRingtone(pendingRequestArg, RingtoneManager.TYPE_ALARM);
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // The pair is cleared for every request code, including codes passed on to super.
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change before returning the
     * retained object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info dialog state, the pending metadata request, the last failing stream
     * url, the refresh flags and the title text; onCreate reads the same keys back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is stored only while the dialog is showing; onCreate defaults it to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0)
            return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu. The group id names the action (6 track info, 1 ringtone, 2
     * notification sound, 3 alarm sound, 4 share) and the item id carries the row position, which
     * onContextItemSelected decodes. Invalid positions give an empty menu.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem selectedItem = playlist.getItem(position);
            if (selectedItem != null)
            {
                menu.setHeaderTitle(selectedItem.title);
                // Track info is offered only when the row has an item; the header falls back to a
                // generic title otherwise.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is left out on devices without telephony, where setRingtone would
            // refuse the ringtone type anyway.
            if (ringtoneMenuEnabled && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Fills the trackTitle, trackShoutcast and other track fields that dialog 2 shows. Artist,
     * album and year are always emptied, so onPrepareDialog hides those sections.
     */
    private void fillTrackInfo(AudioItem item, StreamInfo info)
    {
        String trackMetadata;
        // StreamInfo.empty() is compared by reference and means no stream data; then the title is
        // the item title alone and the metadata block is empty.
        if (info != null && info != StreamInfo.empty())
        {
            String newline = System.getProperty("line.separator");
            // A non-empty song title is added after a blank line. Example: item title "Radio One"
            // and song "Tune" give "Radio One", an empty line, then "Tune".
            trackTitle = info.getSongTitle().length() > 0 ? item.title + newline + newline + info.getSongTitle() : item.title;
            trackMetadata = new StringBuilder()
                    .append(getString(info.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(newline)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(newline)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(newline)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        } else
        {
            trackTitle = item.title;
            trackMetadata = "";
        }
        trackShoutcast = trackMetadata;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Ends a metadata request: clears the task and pending item, then on the main-thread handler
     * replaces progress dialog 3 with info dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        // Cleared at once, so cancelling dialog 3 from now on no longer cancels a finished task,
        // and onSaveInstanceState stores no pending item.
        metadataTask = null;
        pendingItem = null;
        if (handler != null)
        {
            // The dialog swap is posted through the handler created with the activity, so it runs
            // on that thread whichever thread delivered the result.
            handler.post(new Runnable() {

                @Override
                public void run()
                {
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastFailedUrl(item.uri);
                }
            });
        }
    }

    /**
     * Decodes the context menu: the item id is the row position set in onCreateItemContextMenu and
     * the group id picks the action. An id of -1 and unknown groups go to super; every known group
     * returns true, even when its feature is off.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        if (itemId != -1)
        {
            int groupId = item.getGroupId();
            if (groupId != 6)
            {
                switch (groupId)
                {
                default:
                    return super.onContextItemSelected(item);

                // Groups 1 to 3 go straight to the storage-permission step when settings may be
                // written, and otherwise ask for write-settings access first.
                case 1:
                    if (ringtoneMenuEnabled)
                        if (canWriteSettings())
                            setRingtoneWithPermission(1, itemId);
                        else
                            requestWriteSettingsPermission(1, itemId);
                    return true;

                case 2:
                    if (notificationMenuEnabled)
                        if (canWriteSettings())
                            setRingtoneWithPermission(2, itemId);
                        else
                            requestWriteSettingsPermission(2, itemId);
                    return true;

                case 3:
                    if (alarmMenuEnabled)
                        if (canWriteSettings())
                            setRingtoneWithPermission(3, itemId);
                        else
                            requestWriteSettingsPermission(3, itemId);
                    return true;

                // Shares a text built by getNowPlayingText for the row; a missing playlist or item
                // ends in an error toast instead.
                case 4:
                    if (shareMenuEnabled)
                    {
                        Intent intent = null;
                        int resId = 0;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null)
                            {
                                String text = getNowPlayingText(audioItem);
                                // An empty text falls back to "listening to" plus the app name.
                                if (text.length() == 0)
                                    text = getString(R.string.listening_to, AppUtils.getAppName(this, defaultColor));
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", text);
                            } else
                            {
                                resId = R.string.error_could_not_get_selected_item;
                            }
                        } else
                        {
                            resId = R.string.error_no_playlist;
                        }
                        if (intent != null)
                            startActivity(intent);
                        else
                            Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                    }
                    return true;

                // Group 11 downloads the row's track and then plays it: a PendingIntent for the
                // PLAY action is handed to the cache service, directly when it is bound or through
                // a DOWNLOAD intent with AUTOPLAY set. Live streams and items that cannot be
                // downloaded are skipped.
                case 11:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            // Android matches PendingIntents by request code and intent, ignoring
                            // extras, so play intents that differ only in their extras are kept
                            // apart by the request codes taken from IdGenerator.
                            int requestCode = IdGenerator.nextRequestCode();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.allefen.dilbar.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.allefen.dilbar.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.allefen.dilbar.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null)
                                playIntent.putExtra("com.allefen.dilbar.extra.PLAYLIST_ID", currentPlaylist.id);
                            playIntent.putExtra("com.allefen.dilbar.extra.PLAYLIST_MANAGER_PREFIX", Audio417854_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty())
                                playIntent.putExtra("com.allefen.dilbar.extra.TITLE", title);
                            // The play intent also carries a PendingIntent for the manager's LOAD
                            // intent for this playlist's JSON file.
                            Intent loadIntent = Audio417854_PlaylistManager.createLoadIntent(this, "Audio417854_playlist.json");
                            playIntent.putExtra("com.allefen.dilbar.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextRequestCode(), loadIntent, 0));
                            PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingPlayIntent != null)
                            {
                                // The bound cache service is called directly; without it the same
                                // request is sent as a DOWNLOAD intent with the pending play
                                // intent attached.
                                if (cacheService != null)
                                {
                                    cacheService.startDownload(audioItem.uri, false, true, pendingPlayIntent);
                                } else
                                {
                                    Intent cacheIntent = new Intent("com.allefen.dilbar.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.allefen.dilbar.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.allefen.dilbar.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.allefen.dilbar.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                    startService(cacheIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            }
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    return true;

                // Group 12 only queues the download, with AUTOPLAY false when sent as an intent;
                // live streams and items that cannot be downloaded are skipped.
                case 12:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                            if (cacheService != null)
                                cacheService.queueDownload(audioItem.uri);
                            else
                            {
                                Intent cacheIntent = new Intent("com.allefen.dilbar.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.allefen.dilbar.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.allefen.dilbar.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                    }
                    return true;

                // Cancelling needs a bound cache service; without one the selection does nothing.
                case 13:
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                            cacheService.cancelDownload(audioItem.uri);
                    }
                    return true;

                // Groups 14 and 15 both start playback of the row.
                case 14:
                case 15:
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;

                // Pause and stop (groups 16 and 17) act only when the row is the current item of
                // the playlist the service is playing; other rows ignore the command.
                case 16:
                    if (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.startPosition = 0;
                        audioService.setResumePending(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    return true;

                case 17:
                    if (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.startPosition = 0;
                        audioService.setResumePending(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    return true;

                // Group 18 restarts the row from zero. For the row now playing the player seeks to
                // 0 and the stored progress is reset; for any other row only the stored progress
                // is reset, which needs the cache service.
                case 18:
                    if (audioService != null && playlist != null)
                    {
                        boolean handled = false;
                        if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                        {
                            audioService.startPosition = 0;
                            audioService.setResumePending(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                                cacheService.setProgress(playlist.getUri(itemId), 0);
                            handled = true;
                        } else
                        if (cacheService != null)
                        {
                            // Only the progress kept by the cache service changes for a row that
                            // is not playing.
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                            handled = true;
                        }
                        if (handled)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    return true;

                // Group 19 deletes the cached file, directly through the bound cache service or
                // with a DELETE intent.
                case 19:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                            if (cacheService != null)
                                cacheService.deleteCached(audioItem.uri);
                            else
                            {
                                Intent cacheIntent = new Intent("com.allefen.dilbar.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.allefen.dilbar.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            }
                    }
                    return true;
                }
            } else
            if (playlist != null)
            {
                // Group 6 stores the row's item in pendingItem and shows progress dialog 3;
                // onPrepareDialog then starts the metadata fetch.
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null)
                {
                    audioItem.type.isLiveStream();
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        } else
        {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * True only for a non-null url that differs from the last stream url whose fetch failed; a
     * null url gives false. Used to avoid fetching again from a stream that just failed.
     */
    private boolean differsFromLastFailedUrl(String url)
    {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * Asks the manager to load the saved JSON. Files older than maxAgeMillis are reported as not
     * loaded, which then triggers an expand.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent loadIntent = new Intent("com.allefen.dilbar.Audio417854.PlaylistManager.action.LOAD", null, this, Audio417854_PlaylistManager.class);
        loadIntent.putExtra("com.allefen.dilbar.PlaylistManager.extra.FILENAME", "Audio417854_playlist.json");
        loadIntent.putExtra("com.allefen.dilbar.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Builds the shared "listening to" text: the title followed by any of album, year and artist
     * in brackets, the uri when the item allows sharing it, or the uri alone when there is no
     * title. Example: title "Song", no album, year "2001", artist "Band" gives "Song (2001,
     * Band)".
     */
    private String getNowPlayingText(AudioItem item)
    {
        String mediaText = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String year = item.year;
                String artist = item.artist;
                // Empty strings count as missing, like null.
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                mediaText = title;
                // The brackets are added only when at least one part exists, and the parts are
                // joined with ", " in the order album, year, artist.
                if (hasAlbum || hasYear || hasArtist)
                {
                    mediaText = (new StringBuilder()).append(mediaText).append(" (").toString();
                    if (hasAlbum)
                    {
                        mediaText = (new StringBuilder()).append(mediaText).append(album).toString();
                        if (hasYear)
                            mediaText = (new StringBuilder()).append(mediaText).append(", ").append(year).toString();
                        if (hasArtist)
                            mediaText = (new StringBuilder()).append(mediaText).append(", ").append(artist).toString();
                    } else
                    if (hasYear)
                    {
                        mediaText = (new StringBuilder()).append(mediaText).append(year).toString();
                        if (hasArtist)
                            mediaText = (new StringBuilder()).append(mediaText).append(", ").append(artist).toString();
                    } else
                    if (hasArtist)
                        mediaText = (new StringBuilder()).append(mediaText).append(artist).toString();
                    mediaText = (new StringBuilder()).append(mediaText).append(")").toString();
                }
                if (item.isUrlShareable())
                {
                    String text = (new StringBuilder()).append(mediaText).append(" ").toString();
                    String url = item.uri;
                    mediaText = (new StringBuilder()).append(text).append(url).toString();
                }
            } else
            {
                // Without a title the uri is used; with neither, the text inside the "listening
                // to" string is empty.
                String url = item.uri;
                if (url != null && url.length() > 0)
                    mediaText = item.uri;
            }
        }
        return getString(R.string.listening_to, mediaText);
    }

    /**
     * One Toast is reused, so a new message replaces the text of the one on screen instead of
     * queueing behind it. Null or empty text shows nothing.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The same click listener serves both buttons, so listeners must tell yes from no by the which
     * argument (BUTTON_POSITIVE or BUTTON_NEGATIVE).
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.yes, clickListener).setNegativeButton(android.R.string.no, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Creates the managed dialogs: 2 is the track-info dialog, 3 the progress dialog shown while
     * metadata loads. Their contents are filled in onPrepareDialog each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
        case 2:
            // The inflated view is kept for onPrepareDialog to fill and for onSaveInstanceState to
            // read the scroll position.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // OK and cancel both clear showingTrackInfo, so a recreated activity does not
                    // restore a dialog the user closed.
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog)
                {
                    showingTrackInfo = false;
                }
            }).create();

        // Dialog 3 is indeterminate because the fetch reports no progress.
        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog)
                {
                    // Cancelling stops the running fetch and forgets the request. removeDialog
                    // discards the managed dialog, so the next showDialog(3) builds a new one.
                    if (metadataTask != null)
                    {
                        metadataTask.cancel(true);
                        metadataTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                }
            });
            return progressDialog;

        default:
            return super.onCreateDialog(id);
        }
    }

    /**
     * Runs each time a managed dialog is shown. Dialog 2 is filled from the track fields; dialog 3
     * starts the metadata fetch for pendingItem, so every showDialog(3), including the restore
     * after recreation, starts a new fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            // Nothing is filled unless the info dialog is meant to be showing and its view exists.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleView != null)
                    titleView.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each section (heading, divider and text) is hidden as a whole when its field is
                // null or empty, and shown with the text otherwise; album, year, stream and
                // description below follow the same pattern.
                if (trackArtist == null || trackArtist.length() <= 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistView != null)
                        artistView.setVisibility(View.GONE);
                } else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistView != null)
                    {
                        artistView.setText(trackArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum == null || trackAlbum.length() <= 0)
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumView != null)
                        albumView.setVisibility(View.GONE);
                } else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumView != null)
                    {
                        albumView.setText(trackAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackYear == null || trackYear.length() <= 0)
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearView != null)
                        yearView.setVisibility(View.GONE);
                } else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearView != null)
                    {
                        yearView.setText(trackYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast == null || trackShoutcast.length() <= 0)
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastView != null)
                        shoutcastView.setVisibility(View.GONE);
                } else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastView != null)
                    {
                        shoutcastView.setText(trackShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackDescription == null || trackDescription.length() <= 0)
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionView != null)
                        descriptionView.setVisibility(View.GONE);
                } else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionView != null)
                    {
                        descriptionView.setText(trackDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable because the
                        // scroll view can only scroll once the new text has been laid out; the
                        // offset is restored only when a description is shown.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                            scrollView.post(new Runnable() {

                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        return;
                    }
                }
                return;
            }
        } else
        if (id == 3)
        {
            // A pending item is required; without one dialog 3 is removed through the handler.
            final AudioItem item = pendingItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    // Live streams are fetched only when the same url did not fail last time.
                    // Example: a failed fetch stores the url in lastFailedUrl, so reopening that
                    // stream's info shows the empty info at once; a successful fetch sets it back
                    // to null.
                    if (differsFromLastFailedUrl(item.uri))
                    {
                        pendingItem = item;
                        ShoutcastFetchTask task = new ShoutcastFetchTask(new TrackInfoTask.Callback() {

                            @Override
                            public void onComplete(StreamInfo info)
                            {
                                // A null result marks this stream url as failed.
                                lastFailedUrl = info == null ? item.uri : null;
                                showTrackInfo(item, info);
                            }
                        });
                        metadataTask = task;
                        task.execute(new String[] {
                            item.uri
                        });
                        return;
                    }
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                pendingItem = item;
                TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {

                    @Override
                    public void onComplete(StreamInfo info)
                    {
                        showTrackInfo(item, info);
                    }
                };
                // Asset items are read from the app's assets through a file descriptor; all other
                // non-stream items are fetched by uri with RemoteMetadataTask.
                if (item.isAsset())
                {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                    metadataTask = assetInfoTask;
                    try
                    {
                        String url = item.uri;
                        String folder = playlist.folder;
                        // A null or empty folder uses the uri as the asset path; otherwise the
                        // folder is prefixed. Example: folder "music" and uri "a.mp3" open
                        // "music/a.mp3".
                        String fullName = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetInfoTask.execute(new AssetFileDescriptor[] {
                            getAssets().openFd(fullName)
                        });
                        return;
                    }
                    catch (IOException e)
                    {
                        // A missing asset still ends in the info dialog, with the empty info,
                        // instead of leaving the progress dialog up.
                        e.printStackTrace();
                        metadataTask = null;
                        pendingItem = null;
                        if (handler != null)
                            handler.post(new Runnable() {

                                @Override
                                public void run()
                                {
                                    showTrackInfo(item, StreamInfo.empty());
                                }
                            });
                        return;
                    }
                }
                RemoteMetadataTask remoteTask = new RemoteMetadataTask(callback);
                metadataTask = remoteTask;
                remoteTask.execute(new String[] {
                    item.uri
                });
                return;
            }
            if (handler != null)
                handler.post(new Runnable() {

                    @Override
                    public void run()
                    {
                        removeDialog(3);
                    }
                });
        }
    }

    /**
     * Binds to the audio service once, registers the three local receivers, and refreshes the UI
     * from whatever state the service has reached while the activity was stopped.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        // The saved player type is read at each start so a change made elsewhere takes effect
        // here.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent("com.allefen.dilbar.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.allefen.dilbar.extra.PLAYER_TYPE", 0);
            // bindRequested stops a second bind while the first is still pending.
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when none exists; onStop unregisters and
        // clears them, so a receiver is never registered twice.
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.allefen.dilbar.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.allefen.dilbar.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.allefen.dilbar.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.allefen.dilbar.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.allefen.dilbar.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.allefen.dilbar.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.allefen.dilbar.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }
        if (playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.allefen.dilbar.Audio417854.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.allefen.dilbar.Audio417854.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.allefen.dilbar.Audio417854.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.allefen.dilbar.Audio417854.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.allefen.dilbar.Audio417854.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }
        // Broadcasts missed while stopped are covered by reading the service's state directly.
        refreshPlaybackUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist, cancels the cache task, unbinds the service,
     * unregisters the receivers and drops the cached title view and seek bar so the next start
     * looks them up again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        // The save is skipped while the manager is still loading or expanding.
        if (playlistExpandable && !Audio417854_PlaylistManager.isLoadingOrExpanding(this))
            savePlaylistToFile();
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            // bindRequested is reset with serviceBound so the next onStart binds again.
            bindRequested = false;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the views and restores saved state, then chooses the playlist source: a saved or
     * expanded file through the manager for expandable playlists, or a playlist built at once from
     * the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio417854_activity_title);
        // The music controls are inflated from a ViewStub; setInflatedId(View.NO_ID) leaves the
        // inflated layout's own id in place, which onToolbarSwatchReady uses to find the controls
        // again.
        ViewStub stubMusicControls = (ViewStub)findViewById(R.id.music_controls);
        if (stubMusicControls != null)
        {
            stubMusicControls.setLayoutResource(R.layout.music_controls);
            stubMusicControls.setInflatedId(View.NO_ID);
            if (stubMusicControls.inflate() == null)
                stubMusicControls.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);
        // recyclerView is used without null checks throughout, so the layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 marks the accent colour as not yet read.
        if (defaultColor == -1)
            defaultColor = AppUtils.getAccentColor(this);
        boolean restoringTrackInfo;
        // restoringTrackInfo is true when the info dialog was showing or a metadata fetch was
        // pending at save time.
        if (savedInstanceState != null)
        {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                restoringTrackInfo = true;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored title is shown at once, before the service connects.
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else
        {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null)
        {
            // A track to autoplay may come with the launching intent; -1 means none. It is played
            // by bindPlaylistAdapter or onServiceConnected, whichever first has both a playlist
            // and a service.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        // While the manager is saving or expanding, no new request is started; the result arrives
        // later through PlaylistManagerReceiver.
        if (!Audio417854_PlaylistManager.isSavingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio417854_track_types, R.array.Audio417854_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // A fresh start accepts a saved playlist file up to one day old; while restoring
                // the info dialog, 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else
            {
                // A playlist that cannot be expanded is built here directly from the resource
                // arrays with the saved shuffle and repeat modes and bound to the list at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio417854/playlist_850936_686881_417854";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio417854_track_files,
                        R.array.Audio417854_track_titles, R.array.Audio417854_track_descriptions,
                        R.array.Audio417854_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                bindPlaylistAdapter();
            }
        } else
        {
            // The flags are computed only on a fresh start; after recreation the restored values
            // stay.
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio417854_track_types, R.array.Audio417854_track_files);
            if (Audio417854_PlaylistManager.isExpanding(this))
                startRefreshSpinner();
        }
        // The volume keys control media volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // The current rotation is recorded at creation.
        Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
        // Theme colours are applied once with no given colour; onToolbarSwatchReady applies them
        // again when a swatch arrives.
        applyThemeColors(-1);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * For expandable playlists, returning from the background repeats the last finished step:
     * after an expand the playlist is expanded again, after a save it is reloaded with the one-day
     * limit. Other statuses start nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus currentStatus = Audio417854_PlaylistManager.getStatus(this);
            // getStatus reads the manager's last status for this playlist.
            if (currentStatus == PlaylistStatus.EXPANDED)
                startPlaylistExpand();
            else
            if (currentStatus == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean consumed;
        switch (item.getItemId())
        {
        // This action always reports that there is no current track.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            consumed = true;
            break;

        // The scroll position is saved before the rebuild so the list can return to it when the
        // new adapter data is bound.
        case R.id.refresh:
            savePlaylistState();
            startPlaylistExpand();
            getEventName();
            getActivityTitleForAnalytics();
            consumed = true;
            break;

        // The repeat items act only when a playlist exists; otherwise the item goes to super.
        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                consumed = true;
                break;
            }
            consumed = false;
            break;

        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                consumed = true;
                break;
            }
            consumed = false;
            break;

        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                consumed = true;
                break;
            }
            consumed = false;
            break;

        // The share text prefers the prepared service's now-playing text plus the current item's
        // uri when shareable, then the local playlist's current item, and finally "listening to"
        // plus the app name.
        case R.id.share:
            String text = "";
            // A "no track" text from the service is not shared.
            if (audioService != null && audioService.isPrepared())
            {
                String nowPlayingText = audioService.getNowPlayingText();
                if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
                    text = getString(R.string.listening_to, nowPlayingText);
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isUrlShareable())
                {
                    if (text.length() > 0)
                        text = text + " ";
                    text = text + currentItem.uri;
                }
            } else
            if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                text = getNowPlayingText(playlist.getCurrentItem());
            }
            // Empty text falls back to naming the app, so the share sheet always gets some text.
            String shareText = text.length() == 0 ? getString(R.string.listening_to, AppUtils.getAppName(this, defaultColor)) : text;
            Intent shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("text/plain");
            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
            startActivity(shareIntent);
            consumed = true;
            break;

        // The shuffle items apply the mode but report not consumed, so they are also passed on to
        // super.
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            consumed = false;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            consumed = false;
            break;

        // Stop reports consumed even without a service.
        case R.id.stop:
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            consumed = true;
            break;

        default:
            consumed = false;
            break;
        }
        if (!consumed)
            return super.onOptionsItemSelected(item);
        return true;
    }

    /**
     * Checks the submenu items that match the saved shuffle and repeat modes before the menu is
     * shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null)
        {
            SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
            if (shuffleSubMenu != null)
            {
                MenuItem shuffleGroupMenuItem = shuffleSubMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleGroupMenuItem != null)
                    shuffleGroupMenuItem.setChecked(true);
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null)
        {
            SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if (repeatSubMenu != null)
            {
                Playlist.RepeatMode nowRepeatMode = getRepeatMode();
                // Any repeat mode other than ONE_TRACK and ALL_TRACKS checks the "off" item.
                int itemId = R.id.repeat_mode_off;
                switch (nowRepeatMode)
                {
                case ONE_TRACK:
                    itemId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    itemId = R.id.repeat_mode_all;
                    break;

                default:
                    break;
                }
                MenuItem repeatGroupMenuItem = repeatSubMenu.findItem(itemId);
                if (repeatGroupMenuItem != null)
                    repeatGroupMenuItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the options menu, shows or removes the share action, keeps the refresh item only
     * for playlists that can be refreshed, and starts a spinner requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }
        // refreshItem is what startRefreshSpinner and stopRefreshSpinner work on; it stays null
        // when refresh is removed.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshSpinner();
        } else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Makes trackIndex current in the local playlist and, when the adapter has an item there and a
     * service exists, hands the playlist to the service and sends PLAY for that index. Without a
     * service only the local current index moves.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem audioItem = null;
        // The item is read through the adapter, so the index is checked against what the list
        // shows.
        if (adapter != null)
            audioItem = adapter.getItem(trackIndex);
        if (audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePending(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.allefen.dilbar.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the title view makes the next title update look the view up again.
            trackTitleView = null;
            // The same play intent is used to bind when no binding exists; onServiceConnected then
            // refreshes the UI.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else
            {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Receives the toolbar colours: a background other than -1 is also applied to the music
     * controls, and the foreground goes to applyThemeColors, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
    {
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(foregroundColor);
    }

    /**
     * Handles the control buttons. Prev and next go to the service while it plays this playlist;
     * otherwise they only move the local playlist's current index and redraw the list. Without a
     * service, play, pause and stop do nothing.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;
        int id = view.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Without a playlist, play starts from index 0.
                playIntent.putExtra("com.allefen.dilbar.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.allefen.dilbar.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else
        if (id == R.id.pause)
        {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        } else
        if (id == R.id.stop)
        {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        } else
        if (id == R.id.prev)
        {
            if (isPlayingCurrentPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else
        if (id == R.id.next)
        {
            if (isPlayingCurrentPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null)
            {
                playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else
        if (id == R.id.indicator_shuffle)
        {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE, with a toast for the new
            // state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else
        if (id == R.id.indicator_repeat)
        {
            // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
            // each with its own toast.
            Playlist.RepeatMode currentRepeatMode = getRepeatMode();
            switch (currentRepeatMode)
            {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;

            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                return;

            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                return;

            default:
                return;
            }
        }
    }

    /**
     * Sets the starting values. -1 marks "none" for defaultColor, the pending request pair,
     * displayRotation and autoPlayTrack. Both tints start at 0xdfffffff until applyThemeColors
     * runs, and all menu features start enabled.
     */
    public Audio417854()
    {
        defaultColor = -1;
        pendingRequestCode = -1;
        pendingRequestArg = -1;
        playerType = PlayerType.STREAM;
        toast = null;
        activeTint = 0xdfffffff;
        inactiveTint = 0xdfffffff;
        serviceBound = false;
        bindRequested = false;
        ringtoneMenuEnabled = true;
        notificationMenuEnabled = true;
        alarmMenuEnabled = true;
        shareMenuEnabled = true;
        shareActionEnabled = true;
        blinkVisible = false;
        // The handler is created here, so it posts to the looper of the thread that constructs the
        // activity.
        handler = new Handler();
        displayRotation = -1;
        autoPlayTrack = -1;
        // When the service connects, its playlist is adopted if it is the same one, so activity
        // and service share a single object and current index; a service with no or an empty
        // playlist gets this screen's playlist. Any pending autoplay then runs.
        audioServiceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder binder)
            {
                audioService = (AudioService)((LocalBinder)binder).serviceRef.get();
                serviceBound = true;
                refreshPlaybackUi();
                isSeekBarLoggingEnabled();
                // Blinking resumes when the service is already paused on this playlist.
                if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.State.Paused)
                    startBlinking();
                if (playlist != null && audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // Example: the service holds an empty playlist, so it receives ours; it holds
                    // the same playlist, so ours is replaced by the service's object; it holds
                    // another playlist, so neither side changes.
                    if (servicePlaylist != null && servicePlaylist.size() != 0)
                    {
                        if (playlist.isSame(servicePlaylist))
                        {
                            playlist = servicePlaylist;
                            audioService.startPosition = 0;
                            audioService.setResumePending(false);
                            isPlaylistLoggingEnabled();
                            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.setPlaylist(servicePlaylist);
                        }
                    } else
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setResumePending(false);
                    }
                    isPlaylistLoggingEnabled();
                    // Autoplay of a given track takes priority over autoplaying the first track,
                    // and both flags are cleared after use.
                    if (autoPlayTrack >= 0)
                    {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayFirst = false;
                    } else
                    if (autoPlayFirst)
                    {
                        playTrack(0);
                        autoPlayFirst = false;
                    }
                }
                updateModeIndicators();
            }

            // Only the bound flag is cleared; the service reference stays set until a new
            // connection replaces it.
            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                serviceBound = false;
            }
        };
        // When the cache service connects, it is told to switch to the shared cache file and then
        // to load this playlist's own cache file if needed.
        cacheServiceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder binder)
            {
                cacheService = (AudioCacheService)((LocalBinder)binder).serviceRef.get();
                cacheBound = true;
                cacheService.switchCurrent("audio_cache.dat");
                cacheService.loadIfNotFound("Audio417854_cache.dat");
                isPlaylistLoggingEnabled();
            }

            // Disconnecting drops the bound flag and the cached callback state.
            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                cacheBound = false;
                cacheState = null;
                isPlaylistLoggingEnabled();
            }
        };
        // Toggles the elapsed time label while playback is paused.
        blinkTimer = new BlinkTimer(new Runnable() {

            @Override
            public void run()
            {
                // Each tick flips the label between VISIBLE and INVISIBLE; stopBlinking forces it
                // back to VISIBLE.
                if (currentTimeView != null)
                {
                    if (blinkVisible)
                        currentTimeView.setVisibility(View.VISIBLE);
                    else
                        currentTimeView.setVisibility(View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });
        // Updates the seek bar and elapsed time once a second and reposts itself only while the
        // service is playing, so the updates end on pause or stop. Without a seek bar it does not
        // repost.
        progressRunnable = new Runnable() {

            @Override
            public void run()
            {
                if (audioService != null)
                {
                    if (seekBar != null)
                    {
                        int newProgress = audioService.getCurrentPosition();
                        // A position of -1 shows as 0:00.
                        if (newProgress != -1)
                        {
                            seekBar.setProgress(newProgress);
                            setCurrentTimeText(TimeFormatter.format(newProgress));
                        } else
                        {
                            seekBar.setProgress(newProgress);
                            setCurrentTimeText("0:00");
                        }
                        if (audioService.isPlaying())
                            seekBar.postDelayed(progressRunnable, 1000L);
                        return;
                    }
                    isSeekBarLoggingEnabled();
                }
            }
        };
    }

    private static boolean enabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    /**
     * Last title passed to setTrackTitle; compared with the "no track" string and saved with the
     * instance state.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and not cleared on disconnect.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop.
     */
    private PlaylistCacheTask cacheTask;
    /**
     * View of track-info dialog 2, filled in onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog, saved and restored with the instance state and reset to 0
     * for each new result.
     */
    int trackInfoScrollY;
    /**
     * The track fields feed dialog 2; fillTrackInfo sets them and onSaveInstanceState and onCreate
     * carry them across recreation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose metadata is being fetched; set before showDialog(3) and cleared when the result
     * is shown or the fetch is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Running metadata fetch; cancelling dialog 3 cancels it.
     */
    TrackInfoTask metadataTask;
    /**
     * Last stream url whose fetch failed; it is written from the fetch callback, and volatile
     * makes that write visible to other threads.
     */
    volatile String lastFailedUrl;
    /**
     * True when the playlist is loaded and expanded through the manager instead of being built
     * once from resources.
     */
    private boolean playlistExpandable;
    private boolean autoPlayFirst;
    private boolean configurationChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item; null before the menu exists and when the refresh action is removed.
     */
    private MenuItem refreshItem;
    /**
     * Set when a spinner was requested before the menu existed; onCreateOptionsMenu starts it
     * then.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the menu keeps the refresh action; set for expandable playlists.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * Playlist shown in the list; after the service connects it may be the same object as the
     * service's playlist.
     */
    private Playlist playlist;
    private CacheCallback cacheState;
    private SeekBar seekBar;
    /**
     * The time and title views and the two buttons are looked up lazily; onStop clears
     * trackTitleView and seekBar so they are found again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    int defaultColor;
    /**
     * Pending ringtone request: the code is 1, 2 or 3 for ringtone, notification or alarm, the
     * argument is the row; -1 in both means no request.
     */
    private int pendingRequestCode;
    private int pendingRequestArg;
    private PlayerType playerType;
    private Toast toast;
    /**
     * Tint for controls and active modes; inactiveTint is used for modes that are off.
     */
    private int activeTint;
    private int inactiveTint;
    /**
     * serviceBound is set once connected; bindRequested is set when a bind is started, so onStart
     * does not bind again while the first bind is pending.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    /**
     * Feature switches for the context menu entries and the share action, all enabled by the
     * constructor.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean shareActionEnabled;
    /**
     * Which visibility the next blink tick applies to the elapsed time label.
     */
    private boolean blinkVisible;
    private final Handler handler;
    private int displayRotation;
    /**
     * Track to play once both playlist and service are ready; -1 means none.
     */
    private int autoPlayTrack;
    private ServiceConnection audioServiceConnection;
    private ServiceConnection cacheServiceConnection;
    /**
     * Drives the blinking of the elapsed time label while paused.
     */
    private BlinkTimer blinkTimer;
    private Runnable progressRunnable;

}
