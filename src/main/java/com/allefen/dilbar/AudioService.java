package com.allefen.dilbar;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;

/**
 * Plays the tracks of a Playlist with a MediaPlayer. The screens bind to it (action START) to read
 * its state and hand it their playlist, and send it commands with startService (PLAY, PAUSE, STOP,
 * NEXT, PREVIOUS). It reports through local broadcasts (category DEFAULT):
 * STATE_CHANGED (STATE = State.name(), PLAYER_TYPE), POSITION_CHANGED (SEEK_POSITION, after a seek),
 * NOW_PLAYING_TEXT_CHANGED (NOW_PLAYING_TEXT), TRACK_CHANGED and ERROR (ERROR_MESSAGE).
 *
 * Assets are read from the playlist's folder, downloadable tracks from the cache when
 * AudioCacheService has the file and from their URL otherwise, live streams from their URL. When a
 * track ends the playlist moves on by its repeat and shuffle modes (Playlist.next(AUTOMATIC)).
 *
 * A PLAY that names another playlist (PLAYLIST_ID, sent by a download-and-play) fires the
 * PLAYLIST_LOAD_INTENT and plays TRACK_INDEX once the manager hands the loaded playlist to
 * onPlaylistLoaded; the manager's failure broadcasts (PLAYLIST_MANAGER_PREFIX) end the wait with
 * an ERROR naming TITLE.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    public enum State {
        Preparing, Playing, Paused, Stopped
    }

    private static final String TAG = "AudioService";
    private static final String ACTION_PLAY = "com.allefen.dilbar.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.allefen.dilbar.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.allefen.dilbar.audio.action.STOP";
    private static final String ACTION_NEXT = "com.allefen.dilbar.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.allefen.dilbar.audio.action.PREVIOUS";
    private static final String EXTRA = "com.allefen.dilbar.extra.";
    private static final String BROADCAST = "com.allefen.dilbar.broadcast.";
    private static final String CHANNEL_ID = "com.allefen.dilbar.audio.playback";
    private static final int NOTIFICATION_ID = 417800;

    /** The live instance, for the playlist managers' hooks. Read and written on the main thread. */
    private static AudioService instance;
    /**
     * Posts the playlist managers' hooks and the load receiver's work to the main thread, so the
     * waiting fields are read and written there.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Where (ms) the next track started by PLAY begins; used once, then 0 again. */
    public int startPosition;

    private State state = State.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private MediaPlayer player;
    private boolean prepared;
    private boolean streaming;
    private boolean startWhenPrepared;
    private int seekWhenPrepared;
    /** Set on pause: a PLAY of the paused track continues at resumePosition instead of restarting. */
    private boolean resumePending;
    private int resumePosition;
    private int errorCount;
    private boolean cacheBound;
    private LocalBroadcastManager broadcasts;
    private WifiManager.WifiLock wifiLock;
    private AudioCacheService cacheService;
    private ServiceConnection cacheConnection;

    // A download-and-play waiting for its playlist to be loaded.
    private String waitingPlaylistId;
    private int waitingIndex;
    private String waitingTitle;
    private BroadcastReceiver loadReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so onPlaylistLoaded can find this service; onDestroy clears it only while it
        // still points here.
        instance = this;
        broadcasts = LocalBroadcastManager.getInstance(this);
        // Without BIND_AUTO_CREATE: the cache is asked only while its service runs anyway.
        cacheConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // Any other binder leaves cacheService null, and remote tracks are then streamed
                // from their URL.
                cacheService = binder instanceof LocalBinder
                        ? (AudioCacheService) ((LocalBinder<?>) binder).serviceRef.get() : null;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                cacheService = null;
            }
        };
        // False when the cache service could not be bound; onDestroy then skips unbindService,
        // which throws for a connection that was never bound.
        cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, 0);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action))
            handlePlay(intent);
        else if (ACTION_PAUSE.equals(action))
            pause();
        else if (ACTION_STOP.equals(action))
            stop();
        else if (ACTION_NEXT.equals(action) || ACTION_PREVIOUS.equals(action))
            skip(ACTION_NEXT.equals(action));
        // Not restarted after the process is killed; playback needs a fresh PLAY.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Unregisters the load receiver, which would otherwise outlive the service.
        clearWaiting();
        releasePlayer();
        stopForeground(true);
        if (cacheBound)
            unbindService(cacheConnection);
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    // Playlist hooks of the playlist managers (called on their worker threads)

    /**
     * A playlist manager loaded a playlist. If a download-and-play waits for this playlist, the
     * service takes it and plays the waiting track; otherwise the screen hands it over itself.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // Loads of other playlists, and loads after the wait ended, are ignored.
                if (service != null && loaded != null && loaded.id != null && loaded.id.equals(service.waitingPlaylistId)) {
                    int index = service.waitingIndex;
                    // Cleared first, so the failure runnable the load receiver posts afterwards
                    // finds no open wait.
                    service.clearWaiting();
                    service.setPlaylist(loaded);
                    // The loaded playlist's track starts fresh, even if it counts as the same item
                    // as a paused one.
                    service.resumePending = false;
                    service.errorCount = 0;
                    service.play(index);
                }
            }
        });
    }

    /**
     * A playlist manager expanded a playlist. The argument is the expanded playlist, which the
     * screens hand over themselves, so nothing is done here.
     */
    public static void onPlaylistExpanded(Playlist expanded) {
    }

    // State and playlist

    public State getState() {
        return state;
    }

    /** The current track's title, "" when no track is loaded. */
    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Swaps the playlist reference; what is playing goes on. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    /** True while the track is read from the network (a live stream or an uncached remote file). */
    public boolean isStreaming() {
        return player != null && streaming;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    /** Position in ms, -1 when no track is prepared. */
    public int getCurrentPosition() {
        // player is non-null whenever prepared is true, since releasePlayer clears the flag.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** Duration in ms, -1 when unknown (nothing prepared, or a live stream). */
    public int getDuration() {
        if (!prepared || currentItem == null || currentItem.type == null || currentItem.type.isLiveStream())
            return -1;
        return player.getDuration();
    }

    /** Seeks the prepared track (not a live stream); POSITION_CHANGED follows. */
    public void seekTo(int ms) {
        // Covers no player, a player still preparing, and live streams.
        if (getDuration() < 0)
            return;
        player.seekTo(ms);
        // While paused, the new place becomes where a resume continues.
        if (state == State.Paused)
            resumePosition = ms;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null && playlist.shuffleMode != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    /** false makes the next PLAY of the paused track start again instead of continuing. */
    public void setResumePending(boolean resumePending) {
        this.resumePending = resumePending;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    // Commands

    private void handlePlay(Intent intent) {
        // -1 when absent, which plays the playlist's current track.
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        // Every PLAY starts the count of consecutive failures again.
        errorCount = 0;
        // A PLAYLIST_ID equal to the current playlist's plays at once; any other first waits for
        // its playlist to load.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            waitForPlaylist(playlistId, index, intent.getStringExtra(EXTRA + "TITLE"),
                    intent.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX"), loadIntent);
            return;
        }
        play(index);
    }

    /** Plays the track at index (-1: the current one, else the first). */
    private void play(int index) {
        // Nothing to play: the state and the player are left as they are.
        if (playlist == null || playlist.size() == 0)
            return;
        if (index < 0)
            index = playlist.getCurrentIndex();
        // E.g. index 7 in a five-track playlist plays track 0.
        if (!playlist.isValidIndex(index))
            index = 0;
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        // Consumed here, so startPosition applies to one track only.
        int position = startPosition;
        startPosition = 0;
        boolean sameItem = AudioItem.areSame(item, currentItem);
        // The same track is still loaded after a pause: continue it instead of preparing it again.
        if (resumePending && sameItem && player != null) {
            // Continue the paused track.
            resumePending = false;
            if (prepared) {
                player.start();
                setState(State.Playing);
            } else {
                // Paused while preparing: onPrepared now starts it after its seek.
                startWhenPrepared = true;
                setState(State.Preparing);
            }
            return;
        }
        // The same track but no player: prepare it again at the paused position.
        if (resumePending && sameItem)
            position = resumePosition;
        resumePending = false;
        prepare(item, position);
    }

    private void pause() {
        if (state == State.Playing && prepared) {
            player.pause();
            resumePosition = player.getCurrentPosition();
        } else if (state == State.Preparing) {
            startWhenPrepared = false;
            resumePosition = seekWhenPrepared;
        } else {
            // Stopped or already paused: nothing changes, not even resumePending.
            return;
        }
        resumePending = true;
        setState(State.Paused);
    }

    /**
     * Releases the player and keeps the playlist and its current index. The service ends once no
     * screen is bound; a later PLAY starts it again.
     */
    private void stop() {
        releasePlayer();
        resumePending = false;
        // Avoids a second Stopped broadcast and notification update.
        if (state != State.Stopped)
            setState(State.Stopped);
        setNowPlayingText("");
        // currentItem is kept, so preparing that same item object again sends no TRACK_CHANGED.
        stopSelf();
    }

    private void skip(boolean forward) {
        if (playlist == null || playlist.size() == 0)
            return;
        if (forward)
            playlist.next(Playlist.AdvanceMode.MANUAL);
        else
            playlist.previous();
        // A manual skip starts a fresh run of failures and plays from 0, not from a paused
        // position.
        errorCount = 0;
        playNew(playlist.getCurrentIndex());
    }

    /**
     * Moves the playlist on after a finished or failed track (repeat and shuffle apply) and tells
     * whether there is a track to play: after the last one there is none unless repeating.
     */
    private boolean moveOn(Playlist.AdvanceMode mode) {
        if (playlist == null)
            return false;
        playlist.next(mode);
        return playlist.isValidIndex(playlist.getCurrentIndex());
    }

    /** Plays the track at index from its start. */
    private void playNew(int index) {
        // Without these, a pending resume or a startPosition would carry over to the new track.
        resumePending = false;
        startPosition = 0;
        play(index);
    }

    // Player

    private void prepare(AudioItem item, int position) {
        // Only one player exists at a time; the mp != player checks ignore callbacks from a
        // released one.
        releasePlayer();
        // Compared by reference: preparing the same item object again sends no TRACK_CHANGED.
        if (item != currentItem) {
            currentItem = item;
            broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        }
        setNowPlayingText(item.title != null && !item.title.isEmpty() ? item.title : getString(R.string.track_has_no_title));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Keeps the CPU awake during playback; this needs the WAKE_LOCK permission.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        // pause() may clear this while prepareAsync runs.
        startWhenPrepared = true;
        seekWhenPrepared = position;
        try {
            // Reset here so an asset never reports as streaming.
            streaming = false;
            if (item.isAsset()) {
                String folder = playlist != null ? playlist.folder : null;
                // E.g. folder "music" and uri "a.mp3" open "music/a.mp3"; without a folder, the
                // uri is the asset path.
                AssetFileDescriptor fd = getAssets().openFd(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // setDataSource keeps its own reference, so the descriptor can be closed as
                    // soon as the call returns.
                    fd.close();
                }
            } else {
                String cached = cachedFile(item);
                // No usable cached file: the URL is read from the network, under a Wi-Fi lock.
                streaming = cached == null;
                player.setDataSource(cached != null ? cached : item.uri);
                if (streaming)
                    acquireWifiLock();
            }
            // Preparing is announced before prepareAsync, whose callbacks arrive later.
            setState(State.Preparing);
            player.prepareAsync();
        } catch (Exception e) {
            // IOException, or IllegalArgument/IllegalState/SecurityException from setDataSource.
            Log.w(TAG, "cannot play " + item.uri, e);
            onPlaybackError();
        }
    }

    /** The cached copy of a downloadable track, or null when AudioCacheService has none. */
    private String cachedFile(AudioItem item) {
        AudioCacheService cache = cacheService;
        // The cache is consulted only while bound, and only for downloadable tracks marked
        // downloaded.
        if (cache == null || !item.isDownloadable() || !cache.getItem(item.uri).downloaded)
            return null;
        String path = cache.getFilePath(item.uri);
        // A recorded file that is missing on disk falls back to the URL.
        return path != null && !path.isEmpty() && new File(path).isFile() ? path : null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from a player released meanwhile are ignored.
        if (mp != player)
            return;
        prepared = true;
        errorCount = 0;
        // Seeks only to a positive place in a track of known length; a live stream starts wherever
        // it is.
        if (seekWhenPrepared > 0 && getDuration() > 0)
            mp.seekTo(seekWhenPrepared);
        if (startWhenPrepared) {
            mp.start();
            setState(State.Playing);
        } else {
            // Paused while preparing: PLAY continues from here.
            resumePending = true;
            resumePosition = seekWhenPrepared;
            setState(State.Paused);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player)
            return;
        // AUTOMATIC lets repeat and shuffle decide; false means the playlist has ended, and the
        // service stops.
        if (moveOn(Playlist.AdvanceMode.AUTOMATIC))
            playNew(playlist.getCurrentIndex());
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            Log.w(TAG, "MediaPlayer error " + what + "/" + extra + " for " + (currentItem != null ? currentItem.uri : null));
            onPlaybackError();
        }
        // true marks the error as handled, so MediaPlayer does not also call onCompletion for it.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // The seek in onPrepared happens after prepared is set, so it is reported too.
        if (mp == player && prepared)
            broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", mp.getCurrentPosition()));
    }

    /**
     * Reports the failed track and moves on, until as many tracks failed in a row as there are.
     * When it stops, the error comes after the Stopped broadcast, so the screens keep showing it.
     */
    private void onPlaybackError() {
        releasePlayer();
        // E.g. in a three-track playlist, the third failure in a row gives errorCount 3, which is
        // not below 3, so the service stops.
        errorCount++;
        // Built before playNew, which replaces nowPlayingText with the next title.
        String message = getString(R.string.error_playing_track, nowPlayingText);
        // Repeating one track would retry the failed one: step on instead.
        if (playlist != null && errorCount < playlist.size() && moveOn(getRepeatMode() == Playlist.RepeatMode.ONE_TRACK
                ? Playlist.AdvanceMode.MANUAL : Playlist.AdvanceMode.AUTOMATIC)) {
            sendError(message);
            playNew(playlist.getCurrentIndex());
        } else {
            stop();
            sendError(message);
        }
    }

    private void releasePlayer() {
        prepared = false;
        streaming = false;
        if (player != null) {
            player.release();
            player = null;
        }
        if (wifiLock != null && wifiLock.isHeld())
            wifiLock.release();
    }

    private void acquireWifiLock() {
        try {
            if (wifiLock == null) {
                WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wifi == null)
                    return;
                wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, TAG);
                // Not reference counted: one release() frees it, however often acquire() ran for
                // successive streams.
                wifiLock.setReferenceCounted(false);
            }
            wifiLock.acquire();
        } catch (RuntimeException e) {
            // Playback goes on without the lock when it cannot be made or held.
            Log.w(TAG, "no Wi-Fi lock", e);
        }
    }

    // Download-and-play: waiting for a playlist

    private void waitForPlaylist(String playlistId, int index, String title, String managerPrefix, PendingIntent loadIntent) {
        // A newer download-and-play replaces any earlier wait.
        clearWaiting();
        // With no way to load the playlist, the track fails at once.
        if (loadIntent == null) {
            sendError(getString(R.string.error_playing_track, title != null ? title : ""));
            return;
        }
        waitingPlaylistId = playlistId;
        waitingIndex = index;
        waitingTitle = title;
        // Without a prefix no failure can be heard; the wait ends only with the load or with a
        // newer wait.
        if (managerPrefix != null) {
            IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
            filter.addAction(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(managerPrefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loadReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The manager calls onPlaylistLoaded before it broadcasts; that hook runs first,
                    // as it was posted first. A wait still open afterwards has failed.
                    final String id = waitingPlaylistId;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (id != null && id.equals(waitingPlaylistId)) {
                                String failedTitle = waitingTitle;
                                clearWaiting();
                                sendError(getString(R.string.error_playing_track, failedTitle != null ? failedTitle : ""));
                            }
                        }
                    });
                }
            };
            broadcasts.registerReceiver(loadReceiver, filter);
        }
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled load intent ends the wait with the same error.
            clearWaiting();
            sendError(getString(R.string.error_playing_track, title != null ? title : ""));
        }
    }

    private void clearWaiting() {
        // waitingIndex is left as is; it is read only while waitingPlaylistId matches.
        waitingPlaylistId = null;
        waitingTitle = null;
        if (loadReceiver != null) {
            broadcasts.unregisterReceiver(loadReceiver);
            loadReceiver = null;
        }
    }

    // Broadcasts and notification

    private void setState(State newState) {
        state = newState;
        // Mirrored into the playlist so that holders of the playlist see the player state.
        if (playlist != null)
            playlist.playerState = newState;
        broadcast(new Intent(BROADCAST + "STATE_CHANGED")
                .putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", 0));
        // Every state change rebuilds the notification or, on Stopped, removes it.
        updateNotification();
    }

    private void setNowPlayingText(String text) {
        // Only changes are broadcast; text must not be null.
        if (text.equals(nowPlayingText))
            return;
        nowPlayingText = text;
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", text));
    }

    private void sendError(String message) {
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void broadcast(Intent intent) {
        // A receiver's filter must list CATEGORY_DEFAULT to match these intents.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcasts.sendBroadcast(intent);
    }

    /** In the foreground with a notification while a track is loaded; none once stopped. */
    private void updateNotification() {
        if (state == State.Stopped) {
            stopForeground(true);
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is created once; later calls find it.
            if (manager != null && manager.getNotificationChannel(CHANNEL_ID) == null)
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        getString(R.string.playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // Ongoing, so it cannot be swiped away, except while paused; rebuilds on later state
        // changes do not alert again.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(state == State.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setContentText(playlist != null && playlist.name != null ? playlist.name : "")
                .setOngoing(state != State.Paused)
                .setOnlyAlertOnce(true);
        // The screen that plays; the first launcher screen for a playlist without an owner.
        Intent open = playlist != null && playlist.ownerClassName != null
                ? new Intent().setClassName(this, playlist.ownerClassName).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                : getPackageManager().getLaunchIntentForPackage(getPackageName());
        // getLaunchIntentForPackage may return null, which leaves the notification without a tap
        // action. Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces
        // its extras on each update.
        if (open != null) {
            open.putExtra("fromNotification", true);
            // FLAG_IMMUTABLE (API 23+) is required from targetSdk 31 on.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        try {
            // Also refreshes the notification while the service is already in the foreground.
            startForeground(NOTIFICATION_ID, builder.build());
        } catch (RuntimeException e) {
            // Android 12+ refuses a foreground start from the background (e.g. a download-and-play).
            Log.w(TAG, "cannot go to the foreground", e);
        }
    }
}
