/*
 * Writes the cache map that AudioCacheService holds under an index filename to disk, on the
 * IntentService worker thread, then sends a local broadcast carrying that filename. onStartCommand
 * enters the foreground on the main thread before the base class queues the intent, and onDestroy
 * leaves it once the queue is empty. AudioCacheUpdater also calls foregroundNotification, so both
 * services show the same notification under the same id.
 */
package com.allefen.dilbar;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map AudioCacheService registered under FILENAME to that index file in the app's files
 * directory, on a worker thread. Started with startForegroundService, so it enters the foreground
 * at once. Replies SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST_SAVED = "com.allefen.dilbar.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "com.allefen.dilbar.AudioCacheSaver.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.allefen.dilbar.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs before the intent is queued, so the foreground start happens promptly on each
        // start request and does not wait for earlier saves to finish.
        startForeground(R.id.audio_download_notification, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Starting at ERROR means a null filename, or one with no registered map, is reported as a
        // failure without any attempt to write.
        String reply = BROADCAST_ERROR;
        AudioCacheMap map = AudioCacheService.getCache(filename);
        if (map != null) {
            try {
                map.save(this, filename);
                reply = BROADCAST_SAVED;
            } catch (IOException | RuntimeException e) {
                // The filename is still sent with the failure so the receiver can tell which index
                // file failed.
                reply = BROADCAST_ERROR;
            }
        }
        Intent broadcast = new Intent(reply);
        // Receivers get this only if their filters list CATEGORY_DEFAULT.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * The notification the cache services show while in the foreground, on the "audio_cache"
     * channel, which is created here when AudioCacheService has not made it yet.
     */
    static Notification foregroundNotification(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is created only when it is missing, so whichever cache service runs
            // first creates it.
            if (manager != null && manager.getNotificationChannel("audio_cache") == null) {
                NotificationChannel channel = new NotificationChannel("audio_cache",
                        context.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
                channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
                channel.setShowBadge(false);
                channel.enableLights(false);
                channel.enableVibration(false);
                manager.createNotificationChannel(channel);
            }
        }
        // The channel id must match the one created above; below API 26 it is ignored.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }
}
