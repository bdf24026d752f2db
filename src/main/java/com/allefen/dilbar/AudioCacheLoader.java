package com.allefen.dilbar;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads an index file from the app's files directory on a worker thread. The map read is put into
 * AudioCacheService's shared map under the file name before LOADED is broadcast, so the receiver
 * finds it there. Replies carry FILENAME and echo MERGE_AND_DELETE: LOADED, FILE_NOT_FOUND or
 * ERROR.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST_LOADED = "com.allefen.dilbar.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_FILE_NOT_FOUND = "com.allefen.dilbar.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String BROADCAST_ERROR = "com.allefen.dilbar.AudioCacheLoader.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.allefen.dilbar.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.allefen.dilbar.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        String reply;
        // An empty or missing name still gets a reply; ERROR then echoes the name as given,
        // possibly null.
        if (filename == null || filename.length() == 0) {
            reply = BROADCAST_ERROR;
        } else {
            // The loaded map has no delete listener.
            AudioCacheMap map = new AudioCacheMap(null);
            try {
                map.load(this, filename);
                AudioCacheService.putCache(filename, map);
                reply = BROADCAST_LOADED;
            } catch (FileNotFoundException e) {
                reply = BROADCAST_FILE_NOT_FOUND;
            } catch (IOException | RuntimeException e) {
                // A corrupt or unsupported index ends up here, and nothing is put into the shared
                // map.
                reply = BROADCAST_ERROR;
            }
        }
        Intent broadcast = new Intent(reply);
        // With this category, only receivers whose filter lists CATEGORY_DEFAULT match.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, merge);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
