/*
 * Runs the cache service under Robolectric and checks what it broadcasts, what it writes and what
 * it plays. Each test starts the service with startCache, which steps the AppHost until the
 * service exists, registers the recorder and selects the shared index. The test then sends intents
 * with send, or calls the service directly, and waits with await. await polls AppHost.runUntil for
 * up to 15 seconds and fails with the recorded broadcasts as its message, so a timeout shows what
 * did arrive. setUp clears the static index registry before building the host. tearDown stops any
 * running service and waits for its saver, so a later test does not meet leftover writes.
 */
package com.allefen.dilbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The audio cache: AudioCacheService driven through its intents, with FileDownloader,
 * AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater run by AppHost and the tracks served by
 * LoopbackServer. The screens never bind the cache; where a test needs a bound screen's call
 * (choosing the index file on connect, cancel) it calls that method on the running service.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Action and extra names are built by appending to these prefixes, e.g. ACTION + "DOWNLOAD";
     * the three file names are the shared index, the legacy index and a third index used to test
     * switching away from the current one.
     */
    private static final String ACTION = "com.allefen.dilbar.AudioCache.action.";
    private static final String EXTRA = "com.allefen.dilbar.extra.";
    private static final String TRACKS = LoopbackServer.BASE + "/tracks/";
    private static final String INDEX = "audio_cache.dat";
    private static final String LEGACY = "Audio417854_cache.dat";
    private static final String OTHER = "other_cache.dat";

    /**
     * Built fresh in each setUp, after the registry entries are cleared.
     */
    private AppHost host;
    /** Cache broadcasts as "ACTION what", and the download notification's progress at each PROGRESS. */
    private final List<String> seen = new CopyOnWriteArrayList<>();
    /**
     * Guards against a second registration, since restart calls startCache, and so record, again
     * within one test.
     */
    private boolean recording;
    /**
     * Each broadcast is turned into one "WHAT detail" string, and the tests wait on those strings
     * with seen.contains.
     */
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String what = intent.getStringExtra(EXTRA + "FROM_URI");
            // For a PROGRESS broadcast the notification is read instead of an extra. The receiver
            // is registered after the service's own, so the notification already shows this step,
            // e.g. "PROGRESS 8044/8044" at the end of a download, or "PROGRESS none" if no
            // notification is posted.
            if (action.endsWith("FileDownloader.broadcast.PROGRESS")) {
                Notification n = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE))
                        .getNotification(R.id.audio_download_notification);
                what = n == null ? "none" : n.extras.getInt(Notification.EXTRA_PROGRESS) + "/"
                        + n.extras.getInt(Notification.EXTRA_PROGRESS_MAX);
            } else if (what == null) {
                // Broadcasts without FROM_URI are labelled by FILENAME, falling back to FILE,
                // which is how "SAVED audio_cache.dat" gets the index name.
                what = intent.hasExtra(EXTRA + "FILENAME") ? intent.getStringExtra(EXTRA + "FILENAME")
                        : intent.getStringExtra(EXTRA + "FILE");
            }
            // Keeps only the part after the last dot, so
            // "com.allefen.dilbar.AudioCache.broadcast.SAVED" becomes "SAVED".
            seen.add(action.substring(action.lastIndexOf('.') + 1) + " " + what);
        }
    };

    @Before
    public void setUp() throws IOException {
        LoopbackServer.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every data source gets a 1000 ms duration and no preparation delay, so an autoplayed
        // cached track can be prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The index registry is static: each test starts as a new process would, with none.
        for (String name : new String[]{INDEX, LEGACY, OTHER}) {
            AudioCacheService.putCache(name, null);
        }
        // AppHost also resets the process-wide LocalBroadcastManager, so receivers from earlier
        // tests are gone.
        host = new AppHost();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(recorder);
        AudioCacheService cache = host.running(AudioCacheService.class);
        if (cache != null) {
            // The host destroys the stopped service on its next step. The wait for AudioCacheSaver
            // to finish is capped at 10 s, and its result is ignored so a slow save does not fail
            // the test.
            cache.stopSelf();
            host.runUntil(() -> host.running(AudioCacheSaver.class) == null, 10000);
        }
    }

    @Test
    public void downloadLandsInCacheIsNotifiedSavedReadBackAfterRestartAndAutoplays() {
        String uri = TRACKS + "t7-1.wav";
        // Gives AudioService a one-track playlist, so the PLAY intent's TRACK_INDEX 0 resolves to
        // this URI.
        host.audioService.setPlaylist(playlist(uri));
        AudioCacheService cache = startCache();
        send("DOWNLOAD", uri, playIntent());
        // SAVED for the shared index marks the end of the whole chain: download, index update and
        // write.
        await(() -> seen.contains("SAVED " + INDEX));
        File file = new File(cache.getFilePath(uri));
        // The stored file must be exactly as long as the body LoopbackServer serves for this
        // track.
        assertEquals(LoopbackServer.wav(8000).length, file.length());
        assertTrue(cache.getItem(uri).downloaded);
        assertTrue(seen.toString(), seen.contains("PROGRESS 8044/8044"));
        assertTrue(shadowOf(cache).isForegroundStopped());
        AudioItem playing = host.audioService.getCurrentItem();
        assertTrue("AUTOPLAY's PLAY reached AudioService", playing != null && uri.equals(playing.uri));

        // The service reads the index file again only because restart cleared its registry entry;
        // LOADED confirms that read.
        cache = restart();
        await(() -> seen.contains("LOADED " + INDEX));
        CacheItem item = cache.getItem(uri);
        assertTrue(item.downloaded);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        // The item's file name maps back to the same path the first run wrote.
        assertEquals(file.getPath(), cache.getCachedFilePath(item.fileName));
    }

    @Test
    public void deleteRemovesTheFileAndItsMarkAndADownloadCanBeCancelled() {
        String uri = TRACKS + "t7-2.wav";
        AudioCacheService cache = startCache();
        send("DOWNLOAD", uri, null);
        // Both conditions are needed: the downloaded mark may be set before the foreground ends.
        await(() -> cache.getItem(uri).downloaded && shadowOf(cache).isForegroundStopped());
        File file = new File(cache.getFilePath(uri));
        assertTrue(file.exists());
        send("DELETE", uri, null);
        await(() -> seen.contains("DELETED " + uri));
        assertFalse(file.exists());
        assertFalse(cache.getItem(uri).downloaded);

        String slow = TRACKS + "t7-slow.wav";
        // Holds the server's reply for 5 s, so the cancel lands while the request is still open.
        LoopbackServer.delay("/tracks/t7-slow.wav", 5000);
        cache.queueDownload(slow);
        // Waits until the server has the request, so the cancel hits a running download rather
        // than a queued one.
        await(() -> LoopbackServer.requestCount("/tracks/t7-slow.wav") == 1);
        cache.cancelDownload(slow); // a bound screen's menu slot 13, while the server has not answered
        await(() -> cache.getItem(slow).status == CacheItem.Status.CANCELLED && host.running(FileDownloader.class) == null);
        assertFalse(cache.getItem(slow).downloaded);
        // An empty string resolves to the cache directory itself, and an empty listing shows that
        // no partial file was left.
        assertEquals("nothing is left in the cache directory", 0, new File(cache.getCachedFilePath("")).list().length);
        assertTrue(shadowOf(cache).isForegroundStopped());

        // A delete still running when the service is destroyed ends in the index it came from.
        String kept = TRACKS + "t7-5.wav";
        send("DOWNLOAD", kept, null);
        await(() -> cache.getItem(kept).downloaded && shadowOf(cache).isForegroundStopped());
        File keptFile = new File(cache.getFilePath(kept));
        List<Runnable> held = new ArrayList<>();
        // From here on, AsyncTask work is collected in held instead of being run, so the delete's
        // background part waits.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        send("DELETE", kept, null);
        // The first step delivers DELETE. stopSelf and the second step then destroy the service.
        // Only after that do the held tasks run, so the delete finishes against a destroyed
        // service.
        host.step();
        cache.stopSelf();
        host.step();
        held.forEach(Runnable::run);
        await(() -> !keptFile.exists() && host.running(AudioCacheSaver.class) == null);
        // Reads the static registry entry of the shared index that was current when the delete
        // began.
        assertFalse(AudioCacheService.getCache(INDEX).isDownloaded(kept));
    }

    @Test
    public void failedDownloadsLeaveNothingDownloadedAndEndTheForeground() {
        AudioCacheService cache = startCache();
        // Canned replies: a 500 error, and a 200 whose body is an HTML page instead of audio.
        LoopbackServer.answer("/tracks/t7-err.wav", 500, "text/plain", bytes("boom"));
        LoopbackServer.answer("/tracks/t7-page.wav", 200, "text/html", bytes("<html>Sign in</html>"));
        for (String name : new String[]{"t7-err.wav", "t7-page.wav"}) { // server error; an HTML page instead of audio
            String uri = TRACKS + name;
            send("DOWNLOAD", uri, null);
            await(() -> cache.getItem(uri).status == CacheItem.Status.ERROR && host.running(FileDownloader.class) == null);
            assertFalse(cache.getItem(uri).downloaded);
            assertTrue(name, shadowOf(cache).isForegroundStopped());
            assertTrue(seen.toString(), seen.stream().anyMatch(s -> s.startsWith("ERROR ") && s.contains(uri)));
        }
        // Neither failure leaves any file in the cache directory.
        assertEquals(0, new File(cache.getCachedFilePath("")).list().length);

        // A failure that arrives after the index changed still ends the foreground.
        String late = TRACKS + "t7-late.wav";
        LoopbackServer.answer("/tracks/t7-late.wav", 500, "text/plain", bytes("boom"));
        // The index is switched before any step runs, so the failure reply is handled with OTHER
        // as the current index; only the end of the foreground is checked.
        cache.startDownload(late, false, false, null);
        cache.switchCurrent(OTHER);
        await(() -> host.running(FileDownloader.class) == null && shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void anIndexThatIsNotCurrentIsLoadedEachTimeItIsAskedFor() throws IOException {
        String first = TRACKS + "t7-a.wav";
        String second = TRACKS + "t7-b.wav";
        // Writes OTHER directly to storage with one entry, while INDEX stays the service's current
        // index.
        AudioCacheMap other = new AudioCacheMap(null);
        other.setFileName(first, "a.wav");
        other.save(host.app, OTHER);
        startCache();
        loadIndex(OTHER, first);
        // The second entry is written after the first load. The second loadIndex can only pass if
        // OTHER is read from storage again rather than served from what was loaded before.
        other.setFileName(second, "b.wav");
        other.save(host.app, OTHER);
        loadIndex(OTHER, second);
    }

    @Test
    public void earlierEntriesAndTheLegacyIndexAreMergedIntoTheSharedIndexOnce() throws IOException {
        String early = TRACKS + "t7-early.wav";
        String old = TRACKS + "t7-old.wav";
        // The legacy index holds one downloaded entry with progress 777, and that value must
        // survive the merge.
        AudioCacheMap legacy = new AudioCacheMap(null);
        legacy.setFileName(old, "old.wav");
        legacy.setDownloaded(old, true);
        legacy.setProgress(old, 777);
        legacy.save(host.app, LEGACY);
        // Downloaded while no screen had chosen the index file yet.
        send("DOWNLOAD", early, null);
        host.step();
        AudioCacheService cache = host.running(AudioCacheService.class);
        record();
        await(() -> cache.getItem(early).downloaded);
        // What a screen does on connect.
        cache.switchCurrent(INDEX);
        cache.loadIfNotFound(LEGACY);
        // The legacy file is removed once it has been merged.
        await(() -> seen.contains("LOADED " + LEGACY) && !host.app.getFileStreamPath(LEGACY).exists());

        AudioCacheService restarted = restart();
        await(() -> seen.contains("LOADED " + INDEX));
        assertTrue(restarted.getItem(early).downloaded);
        assertTrue(restarted.getItem(old).downloaded);
        assertEquals(777, restarted.getItem(old).progress);
        // Nothing queued as a started service means loadIfNotFound started no load for the already
        // merged legacy index.
        restarted.loadIfNotFound(LEGACY);
        assertNull("a merged legacy index is not asked for again", shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void downloadEndingAfterTheIndexChangedIsRecordedInItsOwnIndexAndStillPlays() throws IOException {
        String uri = TRACKS + "t7-3.wav";
        host.audioService.setPlaylist(playlist(uri));
        AudioCacheService cache = startCache();
        // A bound screen's "download and play", then a switch before any reply is handled.
        cache.startDownload(uri, false, true, playIntent());
        cache.switchCurrent(OTHER);
        await(() -> shadowOf(cache).isForegroundStopped() && host.running(AudioCacheUpdater.class) == null
                && host.running(AudioCacheSaver.class) == null);
        AudioItem playing = host.audioService.getCurrentItem();
        assertTrue(playing != null && uri.equals(playing.uri));
        // Reads INDEX from storage, not from the registry, to prove the result was saved into the
        // index the download began under.
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.load(host.app, INDEX);
        assertTrue(saved.isDownloaded(uri));
        assertTrue(new File(saved.getFilePath(uri)).isFile());
    }

    @Test
    public void aCachedTrackIsNotFetchedAgainNorDoesItEnterTheForeground() {
        String uri = TRACKS + "t7-4.wav";
        AudioCacheService cache = startCache();
        send("DOWNLOAD", uri, null);
        await(() -> cache.getItem(uri).downloaded && shadowOf(cache).isForegroundStopped());
        send("DOWNLOAD", uri, null);
        await(() -> seen.contains("ALREADY_IN_CACHE " + uri));
        // The server counted one request for this path, so the second DOWNLOAD did not refetch.
        assertEquals(1, LoopbackServer.requestCount("/tracks/t7-4.wav"));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    /** Starts the service by intent and chooses the shared index file, as a screen's connection does. */
    private AudioCacheService startCache() {
        // The step creates the service and delivers START through onStartCommand.
        host.app.startService(new Intent(ACTION + "START", null, host.app, AudioCacheService.class));
        host.step();
        AudioCacheService cache = host.running(AudioCacheService.class);
        record();
        cache.switchCurrent(INDEX);
        return cache;
    }

    private void loadIndex(String name, String uri) {
        // LOAD_CACHE names the index to read in its FILENAME extra.
        host.app.startService(new Intent(ACTION + "LOAD_CACHE", null, host.app, AudioCacheService.class)
                .putExtra(EXTRA + "FILENAME", name));
        // Also waits for the loader service to finish, so a later save of the same file cannot
        // race a read still in progress.
        await(() -> AudioCacheService.getCache(name) != null && AudioCacheService.getCache(name).isInCache(uri)
                && host.running(AudioCacheLoader.class) == null);
    }

    /** Stops the service (it saves what changed), then starts it again in what is a new process for the cache. */
    private AudioCacheService restart() {
        host.running(AudioCacheService.class).stopSelf();
        await(() -> host.running(AudioCacheService.class) == null && host.running(AudioCacheSaver.class) == null);
        // Clears the registry entry, so the new start must read INDEX from storage as a new
        // process would.
        AudioCacheService.putCache(INDEX, null);
        return startCache();
    }

    private void send(String action, String uri, PendingIntent autoplay) {
        Intent intent = new Intent(ACTION + action, null, host.app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", uri);
        // AUTOPLAY and its intent are sent together or not at all.
        if (autoplay != null) {
            intent.putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay);
        }
        host.app.startService(intent);
    }

    /** Records the cache broadcasts; called once the service runs, so PROGRESS comes after its own receiver. */
    private void record() {
        if (!recording) {
            IntentFilter filter = new IntentFilter("com.allefen.dilbar.FileDownloader.broadcast.PROGRESS");
            for (String a : new String[]{"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"}) {
                filter.addAction("com.allefen.dilbar.AudioCache.broadcast." + a);
            }
            // Broadcasts carrying the default category still match, since every category of an
            // intent must be in the filter.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(host.app).registerReceiver(recorder, filter);
            recording = true;
        }
    }

    private PendingIntent playIntent() {
        // A PLAY for track 0 of AudioService's playlist, sent by the cache as its autoplay step.
        Intent play = new Intent("com.allefen.dilbar.audio.action.PLAY", null, host.app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 0);
        return PendingIntent.getService(host.app, 7, play, PendingIntent.FLAG_IMMUTABLE);
    }

    private static Playlist playlist(String uri) {
        return new Playlist.PlaylistExpander("t7", "Cache")
                .expand(new String[]{uri}, new String[]{"Track"}, new String[]{""}, new String[]{"remote"}).build();
    }

    private void await(BooleanSupplier condition) {
        // The recorded broadcasts become the failure message when the 15 s run out.
        assertTrue(seen.toString(), host.runUntil(condition, 15000));
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
