package com.allefen.dilbar;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.Locale;

/**
 * Installs a track as the default ringtone, notification sound or alarm sound. The screens start
 * it with the track (AUDIO_ITEM), its playlist's asset folder (AUDIO_FOLDER; null or "" is the
 * asset root) and the sound type (RINGTONE_TYPE: RingtoneManager.TYPE_RINGTONE 1,
 * TYPE_NOTIFICATION 2 or TYPE_ALARM 4), after checking storage, the write-settings permission and
 * that the track is not a live stream.
 *
 * The audio is copied into the public Ringtones, Notifications or Alarms folder, registered in
 * MediaStore and set as the default for the type. The outcome is a local broadcast, RINGTONE_SET or
 * ERROR (category DEFAULT, no extras), and a toast, since the screens' receivers show nothing.
 */
public class SetRingtoneService extends IntentService {

    private static final String TAG = "SetRingtoneService";
    private static final String PREFIX = "com.allefen.dilbar.SetRingtoneService.";
    private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    private static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String BROADCAST_ERROR = PREFIX + "ERROR";
    private static final int TIMEOUT_MS = 30000;

    /**
     * Bound to the main looper, so toasts can be posted from the worker thread that runs
     * onHandleIntent.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService may hand over a null intent; then nothing is broadcast and no toast is
        // shown.
        if (intent == null)
            return;
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing extra means ringtone; the label here and the folder in install treat any other
        // value as a ringtone too.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String typeName = getString(type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound
                : type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound : R.string.ringtone);
        if (item == null || item.type == null || item.uri == null || item.uri.isEmpty()) {
            finish(false, getString(R.string.unable_to_set_sound, typeName));
            return;
        }
        if (item.type.isLiveStream()) {
            finish(false, getString(R.string.unable_to_set_live_stream, typeName));
            return;
        }
        // Computed once so the MediaStore name, the MIME type and the fallback title all agree.
        String fileName = fileNameOf(item.uri);
        String title = item.title != null && !item.title.isEmpty() ? item.title : fileName;
        try {
            Uri soundUri = install(item, folder, type, fileName, title);
            // Set only after install succeeded; a failure here, such as a missing WRITE_SETTINGS
            // grant, ends in the catch below.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
            finish(true, getString(R.string.sound_set, title, typeName));
        } catch (IOException | RuntimeException e) {
            // RuntimeException covers a SecurityException without WRITE_SETTINGS or storage access.
            Log.w(TAG, "cannot set " + item.uri + " as sound type " + type, e);
            finish(false, getString(R.string.unable_to_set_sound, typeName));
        }
    }

    /** Copies the audio into the type's public folder and returns its MediaStore uri. */
    private Uri install(AudioItem item, String folder, int type, String fileName, String title) throws IOException {
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        ContentResolver resolver = getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeTypeOf(fileName));
        // These flags decide which system sound list shows the entry; IS_MUSIC false keeps it out
        // of music lists.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // The source is opened before any MediaStore entry exists, so a track that cannot be read
        // leaves nothing behind.
        try (InputStream in = open(item, folder)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: MediaStore creates the file under RELATIVE_PATH.
                Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                String relativePath = directory + "/";
                try {
                    // Drops this app's earlier copy with the same name so the new entry keeps that
                    // name.
                    resolver.delete(collection, MediaStore.MediaColumns.RELATIVE_PATH + "=? AND "
                            + MediaStore.MediaColumns.DISPLAY_NAME + "=?", new String[] {relativePath, fileName});
                } catch (RuntimeException e) {
                    // A file of another app stays; MediaStore then picks a new name.
                }
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
                // A pending entry is hidden from other apps until IS_PENDING is cleared after the
                // copy.
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                Uri uri = resolver.insert(collection, values);
                if (uri == null)
                    throw new IOException("MediaStore refused " + fileName);
                try (OutputStream out = resolver.openOutputStream(uri)) {
                    if (out == null)
                        throw new IOException("cannot write " + uri);
                    copy(in, out);
                } catch (IOException | RuntimeException e) {
                    // Removes the half-written pending entry before rethrowing.
                    resolver.delete(uri, null, null);
                    throw e;
                }
                ContentValues done = new ContentValues();
                done.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(uri, done, null, null);
                return uri;
            }
            // Before Q the file is written directly, which needs storage access; a failure is
            // caught in onHandleIntent.
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            if (!dir.isDirectory() && !dir.mkdirs())
                throw new IOException("cannot create " + dir);
            File file = new File(dir, fileName);
            // An existing file of the same name is overwritten.
            try (OutputStream out = new FileOutputStream(file)) {
                copy(in, out);
            }
            String path = file.getAbsolutePath();
            Uri collection = MediaStore.Audio.Media.getContentUriForPath(path);
            // The old row for this path goes first, so the insert below does not leave two entries
            // for one file.
            resolver.delete(collection, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.SIZE, file.length());
            Uri uri = resolver.insert(collection, values);
            if (uri == null)
                throw new IOException("MediaStore refused " + path);
            return uri;
        }
    }

    /** Opens the track: an asset under the folder, an http(s) URL, or a local file. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset())
            return getAssets().open(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri);
        // Lower case is only for the scheme tests; the URL and the path keep the uri's own case.
        String lower = item.uri.toLowerCase(Locale.ROOT);
        if (lower.startsWith("http://") || lower.startsWith("https://")) {
            URLConnection connection = new java.net.URL(item.uri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            return connection.getInputStream();
        }
        String path = lower.startsWith("file:") ? Uri.parse(item.uri).getPath() : item.uri;
        return new FileInputStream(path);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Neither stream is closed here; the callers' try-with-resources close both.
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1)
            out.write(buffer, 0, n);
    }

    /** The last path segment of the uri, made safe as a file name; ".mp3" when it has no extension. */
    private static String fileNameOf(String uri) {
        String path = uri;
        int end = path.length();
        // The path ends at the first '?' or '#', whichever comes earlier.
        for (char c : new char[] {'?', '#'}) {
            int at = path.indexOf(c);
            if (at >= 0 && at < end)
                end = at;
        }
        path = path.substring(0, end);
        // Decoding comes before the character filter, so a decoded '/' also becomes '_' and the
        // name stays one path segment. Example: ".../My%20Song!.ogg?x=1" gives "My Song_.ogg".
        String name = Uri.decode(path.substring(path.lastIndexOf('/') + 1)).replaceAll("[^\\w .-]", "_").trim();
        // A leading dot would make a hidden file: ".ogg" becomes "sound.ogg", and "" becomes
        // "sound", then "sound.mp3".
        if (name.isEmpty() || name.startsWith("."))
            name = "sound" + name;
        // Names never start with '.' here, so any dot counts as an extension, even a trailing one.
        return name.indexOf('.') > 0 ? name : name + ".mp3";
    }

    private static String mimeTypeOf(String fileName) {
        // An unknown or empty extension falls back to audio/mpeg, matching the ".mp3" default
        // name.
        String extension = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return mimeType != null ? mimeType : "audio/mpeg";
    }

    /** Answers the screens with a local broadcast and tells the user with a toast. */
    private void finish(boolean success, final String message) {
        Intent result = new Intent(success ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        // Every category on an intent must be in a receiver's filter, so the screens' filters have
        // to list DEFAULT.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        // The worker looper is quit once the service stops, so the toast is shown from the main
        // looper instead.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
