package com.allefen.dilbar;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in an index file that is not AudioCacheService's current one
 * (action SET_DOWNLOADED, extras AUDIO_CACHE_FILENAME, KEY and PATH). The map registered under
 * that name is updated in place, else the file is read, else a new map is started; the result is
 * written back to the file. Started with startForegroundService, so it enters the foreground at
 * once. Replies SAVED with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT, or ERROR with KEY.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String ACTION_SET_DOWNLOADED = "com.allefen.dilbar.AudioCacheUpdater.action.SET_DOWNLOADED";

    private static final String BROADCAST_SAVED = "com.allefen.dilbar.AudioCacheUpdater.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "com.allefen.dilbar.AudioCacheUpdater.broadcast.ERROR";

    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.allefen.dilbar.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.allefen.dilbar.extra.KEY";
    private static final String EXTRA_PATH = "com.allefen.dilbar.extra.PATH";
    private static final String EXTRA_AUTOPLAY = "com.allefen.dilbar.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.allefen.dilbar.extra.AUTOPLAY_INTENT";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Uses the same notification id and notification as AudioCacheSaver.
        startForeground(R.id.audio_download_notification, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored, and no reply is sent.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        boolean saved = false;
        // All three extras must be non-empty; otherwise nothing is written and ERROR is sent.
        if (filename != null && filename.length() > 0 && key != null && key.length() > 0
                && path != null && path.length() > 0) {
            try {
                // A registered map is shared with AudioCacheService, so the change is seen there
                // without reloading the file.
                AudioCacheMap map = AudioCacheService.getCache(filename);
                if (map == null) {
                    map = new AudioCacheMap(null);
                    try {
                        // Only a missing file starts an empty map; any other IOException ends in
                        // ERROR.
                        map.load(this, filename);
                    } catch (FileNotFoundException e) {
                        // A new index file is started.
                    }
                }
                // Only the last path segment is kept, e.g. "/data/cache/abc.mp3" gives "abc.mp3".
                map.setFileName(key, new File(path).getName());
                map.setDownloaded(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                // Saved only after all three fields are set, so the file never holds a
                // half-updated entry from this call.
                map.save(this, filename);
                saved = true;
            } catch (IOException | RuntimeException e) {
                // Reported as ERROR below.
            }
        }
        Intent broadcast;
        if (saved) {
            broadcast = new Intent(BROADCAST_SAVED);
            broadcast.putExtra(EXTRA_PATH, path);
            // AUTOPLAY defaults to false when the request did not carry it.
            broadcast.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            // Passed on only when the request carried one.
            if (autoplayIntent != null) {
                broadcast.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
            }
        } else {
            broadcast = new Intent(BROADCAST_ERROR);
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // KEY is sent with both replies, and is null when the request had none.
        broadcast.putExtra(EXTRA_KEY, key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
