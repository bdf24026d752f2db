package com.allefen.dilbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.allefen.dilbar.TrackInfoDialogs.chooseTrackInfo;
import static com.allefen.dilbar.TrackInfoDialogs.dismissInfo;
import static com.allefen.dilbar.TrackInfoDialogs.info;
import static com.allefen.dilbar.TrackInfoDialogs.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Track info from a row's context menu: the progress dialog, the lookup task it starts and the
 * info dialog the task's callback opens, for asset files, remote files and live streams.
 * Rows of every screen: 0..2 assets, 3 the live stream, 4 and 5 the feed's remote tracks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class TrackInfoTest {

    /**
     * The expected multi-line texts join lines with the platform separator, as the app's texts
     * must.
     */
    private static final String NL = System.getProperty("line.separator");
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        LoopbackServer.start();
        host = new AppHost();
    }

    @Test
    public void assetTrackInfoShowsTitleDescriptionAndTheTagsRead() throws Exception {
        String path = "Audio417873/playlist_850936_686881_417873/track1.wav";
        long offset;
        try (AssetFileDescriptor fd = host.app.getAssets().openFd(path)) {
            offset = fd.getStartOffset();
        }
        // the retriever knows an asset by its place in the package
        DataSource.setFileDescriptorTransform((fd, start) -> "asset@" + start);
        DataSource asset = DataSource.toDataSource(new FileDescriptor(), offset, 0);
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Whistles");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        AppCompatActivity a = open(Audio417873.class).get();

        chooseTrackInfo(host, a, 0);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        Dialog info = awaitInfo();
        // Managed dialog 3, the progress dialog, is gone once the info shows.
        assertNull(shadowOf(a).getDialogById(3));
        assertEquals("Whistle One", text(info, R.id.title_text));
        assertEquals("Tone Maker", text(info, R.id.artist_text));
        assertEquals("Whistles", text(info, R.id.album_text));
        assertEquals("2024", text(info, R.id.year_text));
        assertEquals("Short generated tone 1 of screen 417873", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void streamTrackInfoShowsServerStatusListenersBitrateAndSong() throws Exception {
        AppCompatActivity a = open(Audio417872.class).get();

        chooseTrackInfo(host, a, 3);
        Dialog info = awaitInfo();
        // the page says 3,1,7,100,2,128,Loopback Song, Live: the song title keeps its comma
        assertEquals("Live Stream 417872" + NL + NL + "Loopback Song, Live", text(info, R.id.title_text));
        assertEquals(String.join(NL, "Server status: online", "Listeners: 3 current, 2 unique",
                "Peak listeners: 7", "Maximum listeners: 100", "Bitrate: 128 kbps"), text(info, R.id.shoutcast_text));
        assertEquals("Live stream from the local test server", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        // The status page is fetched once per lookup.
        assertEquals(1, LoopbackServer.requestCount("/7.html"));
    }

    @Test
    public void unreadableStatusPageIsRecordedAndNotFetchedAgain() throws Exception {
        LoopbackServer.answer("/7.html", 404, "text/html", bytes("<html><body>Not found</body></html>"));
        Audio417872 a = (Audio417872) open(Audio417872.class).get();

        chooseTrackInfo(host, a, 3);
        Dialog info = awaitInfo();
        // The stream's URL is recorded, not the status page's.
        assertEquals(LoopbackServer.BASE + "/stream/417872", a.lastFailedUrl);
        assertKnownOnly(info, "Live Stream 417872", "Live stream from the local test server");
        dismissInfo(host, a);

        chooseTrackInfo(host, a, 3);
        assertKnownOnly(awaitInfo(), "Live Stream 417872", "Live stream from the local test server");
        assertEquals(1, LoopbackServer.requestCount("/7.html"));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheTask() throws Exception {
        AppCompatActivity a = open(Audio417854.class).get();
        // the lookup waits for its worker until the dialog is cancelled
        List<Runnable> worker = new ArrayList<>();
        // Background work is only collected here, so the lookup stays pending until the dialog is
        // cancelled.
        ShadowPausedAsyncTask.overrideExecutor(worker::add);

        chooseTrackInfo(host, a, 3);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        progress.cancel();
        step();
        assertFalse(progress.isShowing());
        assertFalse(worker.isEmpty());
        // The worker runs after cancellation. It makes no request and opens no dialog, so the
        // progress dialog stays the latest one.
        worker.forEach(Runnable::run);
        host.runUntil(() -> false, 500);
        assertEquals(0, LoopbackServer.requestCount("/7.html"));
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    /** -1 and -3 (no status page, a page that is not one) are remembered; -2 (network) is tried again. */
    @Test
    public void onlyBadStatusPagesAreRemembered() throws Exception {
        // A 200 page that is not a status line gives -3 and is remembered.
        LoopbackServer.answer("/7.html", 200, "text/html", bytes("<html><body>Icecast2 Status</body></html>"));
        Audio417873 a = (Audio417873) open(Audio417873.class).get();
        chooseTrackInfo(host, a, 3);
        assertKnownOnly(awaitInfo(), "Live Stream 417873", "Live stream from the local test server");
        assertEquals(LoopbackServer.BASE + "/stream/417873", a.lastFailedUrl);
        dismissInfo(host, a);
        chooseTrackInfo(host, a, 3);
        awaitInfo();
        assertEquals(1, LoopbackServer.requestCount("/7.html"));

        // no body: the server drops the connection
        LoopbackServer.answer("/7.html", 200, "text/html", null);
        Audio417873 b = (Audio417873) open(Audio417873.class).get();
        chooseTrackInfo(host, b, 3);
        assertKnownOnly(awaitInfo(), "Live Stream 417873", "Live stream from the local test server");
        // A dropped connection gives -2. Nothing is recorded, so the next lookup fetches again.
        assertNull(b.lastFailedUrl);
        int fetched = LoopbackServer.requestCount("/7.html");
        dismissInfo(host, b);
        chooseTrackInfo(host, b, 3);
        awaitInfo();
        assertTrue(LoopbackServer.requestCount("/7.html") > fetched);
    }

    /** The status line without a song, an offline source, and the replies that are not a status line. */
    @Test
    public void statusPageRules() throws Exception {
        String url = LoopbackServer.BASE + "/stream/417854";
        // The fields in order are current, status, peak, max, unique, bitrate, then an optional
        // song. Here: current 0, offline, peak 4, max 50, unique 1, 64 kbps, and song "".
        LoopbackServer.answer("/7.html", 200, "text/html; charset=UTF-8", bytes("<HTML><BODY>0,0,4,50,1,64</BODY></HTML>"));
        Object[] r = lookup(url);
        StreamInfo info = (StreamInfo) r[0];
        assertEquals("0 0 4 50 1 64 ''", info.currentListeners + " " + info.serverStatus + " " + info.peakListeners
                + " " + info.maxListeners + " " + info.uniqueListeners + " " + info.bitrate + " '" + info.getSongTitle() + "'");
        // a capital dotted I is two chars lower-cased: the title is still cut at the body's own ends
        String title = "\u0130stanbul \u0130zmir \u0130nci \u0130\u0130\u0130";
        LoopbackServer.answer("/7.html", 200, "text/html; charset=UTF-8",
                bytes("<html><body>3,1,7,100,2,128," + title + "</body></html>"));
        assertEquals(title, ((StreamInfo) lookup(url)[0]).getSongTitle());
        // a server that takes the client for a player answers with the stream itself
        LoopbackServer.answer("/7.html", 200, "audio/mpeg", LoopbackServer.wav(100));
        // A reply that is audio rather than a page gives -1.
        assertEquals(-1, lookup(url)[1]);
        LoopbackServer.answer("/7.html", 200, "text/html", bytes("<html><body>3,1,7,100</body></html>"));
        // Fewer than six fields gives -3, and so does a field that is not a number.
        assertEquals(-3, lookup(url)[1]);
        LoopbackServer.answer("/7.html", 200, "text/html", bytes("<html><body>3,1,seven,100,2,128,Song</body></html>"));
        assertEquals(-3, lookup(url)[1]);
    }

    /** A remote file's tags are shown; a file the retriever cannot read: a toast (72), or what is known (73). */
    @Test
    public void remoteFileTagsOrWhatIsKnown() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(LoopbackServer.BASE + "/tracks/417872-1.wav",
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Feed Artist");
        // Row 5 of 417872 throws in the retriever. Row 4 of 417873 throws too, but there the known
        // fields are shown instead of a toast.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(LoopbackServer.BASE + "/tracks/417872-2.wav"),
                new IllegalArgumentException("not audio"));
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(LoopbackServer.BASE + "/tracks/417873-1.wav"),
                new IllegalArgumentException("not audio"));
        AppCompatActivity a = open(Audio417872.class).get();
        chooseTrackInfo(host, a, 4);
        Dialog info = awaitInfo();
        assertEquals("Episode 1", text(info, R.id.title_text));
        assertEquals("Feed Artist", text(info, R.id.artist_text));
        dismissInfo(host, a);

        chooseTrackInfo(host, a, 5);
        await(() -> "Unable to get track info".equals(ShadowToast.getTextOfLatestToast()));
        // After the toast, neither the progress dialog nor an info dialog remains.
        assertNull(shadowOf(a).getDialogById(3));
        assertNull(info());

        AppCompatActivity b = open(Audio417873.class).get();
        chooseTrackInfo(host, b, 4);
        assertKnownOnly(awaitInfo(), "Episode 1", "Episode 1 of feed 417873");
    }

    /**
     * The screen comes back with its progress dialog open but no lookup to finish (the lookup
     * ended just before the screen went away): the dialog is removed, with a toast.
     */
    @Test
    public void progressRestoredWithoutLookupIsRemovedWithToast() throws Exception {
        Bundle saved = new Bundle();
        open(Audio417873.class).saveInstanceState(saved);
        // what Android keeps for an open managed dialog 3 (Robolectric's showDialog keeps nothing)
        Bundle dialogs = new Bundle();
        dialogs.putIntArray("android:savedDialogIds", new int[] {3});
        dialogs.putBundle("android:dialog_3", new Bundle());
        saved.putBundle("android:savedDialogs", dialogs);

        // Dialog 3 comes back with no task behind it. No request is made, since the lookup is not
        // restarted.
        Robolectric.buildActivity(Audio417873.class).setup(saved);
        step();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertEquals(0, LoopbackServer.requestCount("/7.html"));
    }

    /** Runs a status-page lookup as the screens do; returns {result, failure code or null}. */
    private Object[] lookup(String url) {
        // The slots are result, failure code, and a done flag. Only onResult sets the flag, so a
        // failure must still end in onResult, or the wait times out.
        Object[] r = new Object[3];
        new ShoutcastFetchTask(new ShoutcastFetchTask.LookupCallback() {
            @Override
            public void onResult(StreamInfo info) {
                r[0] = info;
                r[2] = true;
            }

            @Override
            public void onStatus(String failed, int code) {
                // The failure names the stream URL that was passed in, not the status page.
                assertEquals(url, failed);
                r[1] = code;
            }
        }).execute(url);
        await(() -> r[2] != null);
        return r;
    }

    private ActivityController<? extends AppCompatActivity> open(Class<? extends AppCompatActivity> screen) {
        ActivityController<? extends AppCompatActivity> c = Robolectric.buildActivity(screen).setup();
        RecyclerView list = c.get().findViewById(R.id.recycler);
        // All six rows must be laid out as children, which the h1000dp qualifier gives room for.
        // The first load may take up to 60 s.
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 6 && list.getChildCount() == 6, 60000);
        return c;
    }
    private Dialog awaitInfo() {
        await(() -> info() != null);
        return info();
    }
    /** The dialog shows the item's own title and description and no server or tag data. */
    private static void assertKnownOnly(Dialog info, String title, String description) {
        assertEquals(title, text(info, R.id.title_text));
        assertEquals(description, text(info, R.id.description_text));
        for (int id : new int[] {R.id.shoutcast_text, R.id.artist_text, R.id.album_text, R.id.year_text}) {
            assertEquals(View.GONE, info.findViewById(id).getVisibility());
        }
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private void step() {
        host.advance(Duration.ofMillis(100));
    }

    private void await(BooleanSupplier condition) {
        await(condition, 15000);
    }

    /** Lets the app run, the main looper's clock going on, until the condition holds. */
    private void await(BooleanSupplier condition, long timeoutMillis) {
        assertTrue(host.runUntil(() -> {
            // Each poll moves the main looper's clock 20 ms, so delayed posts and timeouts in the
            // app run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return condition.getAsBoolean();
        }, timeoutMillis));
    }
}
