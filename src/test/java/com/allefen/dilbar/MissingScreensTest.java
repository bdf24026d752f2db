/*
 * Each test starts one or more of three launcher screens, resolved by name from the package's
 * MAIN/LAUNCHER activities, and waits until the list shows six rows and the screen's manager has
 * stopped with status SAVED. It then checks the result through shared observers: LoopbackServer
 * request counts show whether a feed or status page was fetched, a local broadcast receiver
 * records PLAYLIST_LOADED actions, and the shared AudioService and TrackInfoDialogs helpers expose
 * playback and the info dialog. setUp must start LoopbackServer before building AppHost, so the
 * proxy properties already point at the server when the app makes its first request.
 */
package com.allefen.dilbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.allefen.dilbar.TrackInfoDialogs.chooseTrackInfo;
import static com.allefen.dilbar.TrackInfoDialogs.dismissInfo;
import static com.allefen.dilbar.TrackInfoDialogs.info;
import static com.allefen.dilbar.TrackInfoDialogs.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

/**
 * The screens Audio417866, Audio417869 and Audio417874 as the launcher starts them:
 * their playlist through their own manager, playback of a listed track, and track info through
 * their own callback classes. Rows: 0..2 assets, 3 the live stream, 4 and 5 the expanded m3u/rss tracks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class MissingScreensTest {
    /**
     * Expected multi-line dialog texts are joined with the platform line separator, so the
     * comparisons hold on any host.
     */
    private static final String NL = System.getProperty("line.separator");
    /**
     * Expected description of the live-stream row (row 3), both when its status page loads and
     * when it fails.
     */
    private static final String STREAM_TEXT = "Live stream from the local test server";

    /** A screen with its manager's STATUS, its expandable entry's path and the title of that entry's first track. */
    private static final class Screen {
        final String id;
        final Class<? extends Service> manager;
        /**
         * A function rather than a method reference of one type, because the managers read their
         * status differently: 417866 through getStatus, the others through readStatus.
         */
        final Function<ContextWrapper, PlaylistStatus> status;
        /**
         * LoopbackServer answers by suffix: a path ending in .m3u gets a two-entry playlist, one
         * ending in .rss a two-item feed; the name before the dot becomes the track ids.
         */
        final String feed;
        /**
         * Row 4's title: the first EXTINF title in the default m3u answer, or the first item title
         * ("Episode 1") in the default rss answer.
         */
        final String remoteTitle;

        Screen(String id, Class<? extends Service> manager, Function<ContextWrapper, PlaylistStatus> status,
                String feed, String remoteTitle) {
            this.id = id;
            this.manager = manager;
            this.status = status;
            this.feed = feed;
            this.remoteTitle = remoteTitle;
        }
    }

    /**
     * The id also builds the broadcast action, the asset path and the track URLs; for example
     * "/playlists/417866.m3u" gives id "417866", so the expanded rows 4 and 5 point to
     * BASE/tracks/417866-1.wav and BASE/tracks/417866-2.wav.
     */
    private static final Screen[] SCREENS = {
        new Screen("417866", Audio417866_PlaylistManager.class, Audio417866_PlaylistManager::getStatus,
                "/playlists/417866.m3u", "Playlist track one"),
        new Screen("417869", Audio417869_PlaylistManager.class, Audio417869_PlaylistManager::readStatus,
                "/playlists/417869.m3u", "Playlist track one"),
        new Screen("417874", Audio417874_PlaylistManager.class, Audio417874_PlaylistManager::readStatus,
                "/feeds/417874.rss", "Episode 1"),
    };

    /**
     * A new host per test, giving the application context and the playback service the tests
     * observe.
     */
    private AppHost host;
    /**
     * Every controller this class started; tearDown destroys each one, so a test that destroys a
     * controller itself removes it first.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();
    /**
     * Actions of the PLAYLIST_LOADED broadcasts received, in order; it is shared by all three
     * screens in a loop, so the test clears it between screens.
     */
    private final List<String> loaded = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loaded.add(intent.getAction());
        }
    };

    @Before
    public void setUp() throws Exception {
        LoopbackServer.start();
        // Every data source reports 60 s with no preparation delay, long enough that a started
        // track is still playing while a test waits for it.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Built after LoopbackServer.start, which has already pointed http.proxyHost and
        // http.proxyPort at the local server.
        host = new AppHost();
        IntentFilter filter = new IntentFilter();
        // An intent matches a filter only if the filter holds all of the intent's categories, so
        // adding the default category also lets broadcasts that carry it match; broadcasts with no
        // category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (Screen s : SCREENS) {
            filter.addAction("com.allefen.dilbar.Audio" + s.id + ".PlaylistManager.broadcast.PLAYLIST_LOADED");
        }
        // Registered on the application's instance, the same instance tearDown unregisters from.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(recorder, filter);
    }

    /** The support LocalBroadcastManager is one per process: nothing started here may go on receiving. */
    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(recorder);
        // Pausing, stopping and destroying each screen ends the work it started, so a screen
        // cannot act on the next test's state.
        for (ActivityController<?> c : started) {
            c.pause().stop().destroy();
        }
    }

    @Test
    public void firstStartExpandsTheEntryThroughItsManagerAndTheNextLoadsTheSavedFile() {
        for (Screen s : SCREENS) {
            // First start: the manager must expand the feed itself, fetching it once, and send no
            // PLAYLIST_LOADED.
            ActivityController<? extends AppCompatActivity> first = start(s);
            assertEquals(s.id, PlaylistStatus.SAVED, s.status.apply(host.app));
            assertEquals(1, LoopbackServer.requestCount(s.feed));
            assertTrue(loaded.isEmpty());
            assertEquals(s.remoteTitle, title(first.get(), 4));
            // Destroyed here and removed from started, so tearDown does not destroy it a second
            // time.
            first.pause().stop().destroy(); // saves the playlist
            started.remove(first);
            // The second start must find the manager stopped and the file already saved; without
            // this wait it could race the save.
            await(() -> host.running(s.manager) == null && s.status.apply(host.app) == PlaylistStatus.SAVED);

            // Second start: exactly one PLAYLIST_LOADED, the feed count still at one, and row 5
            // holding the second expanded track's URL.
            ActivityController<? extends AppCompatActivity> again = start(s);
            assertEquals(s.id, 1, loaded.size());
            assertEquals(1, LoopbackServer.requestCount(s.feed)); // not fetched again
            assertEquals(s.remoteTitle, title(again.get(), 4));
            assertEquals(LoopbackServer.BASE + "/tracks/" + s.id + "-2.wav",
                    ((AudioListAdapter) list(again.get()).getAdapter()).getItem(5).uri);

            // back from another app: the screen reads its manager's STATUS (SAVED) and loads the file again
            again.pause().stop();
            await(() -> host.running(s.manager) == null && s.status.apply(host.app) == PlaylistStatus.SAVED);
            // restart() runs onRestart and onStart before resume(), as a return from another app
            // would.
            again.restart().resume();
            await(() -> loaded.size() == 2 && host.running(s.manager) == null);
            assertEquals(PlaylistStatus.SAVED, s.status.apply(host.app));
            assertEquals(1, LoopbackServer.requestCount(s.feed));
            assertEquals(6, list(again.get()).getAdapter().getItemCount());
            // Only loaded needs clearing: each screen has its own feed path, so the request counts
            // do not overlap.
            loaded.clear();
        }
    }

    @Test
    public void aClickedRowPlaysThatTrackThroughThePlaybackService() {
        AudioService service = host.audioService;
        for (Screen s : SCREENS) {
            AppCompatActivity a = start(s).get();
            row(a, 4).performClick();
            String uri = LoopbackServer.BASE + "/tracks/" + s.id + "-1.wav";
            // Polls until the service plays row 4's own URL; with 60 s media the track is still
            // playing when the wait ends.
            await(() -> service.isPlaying() && service.getCurrentItem() != null && uri.equals(service.getCurrentItem().uri));
            assertEquals(AudioService.State.Playing, service.getState());
            assertEquals(s.remoteTitle, String.valueOf(((TextView) a.findViewById(R.id.music_controls)
                    .findViewById(R.id.track_title)).getText()));
        }
    }

    /** The lookup callback shows the stream's status page; the expand listener the asset's tags (874: genre). */
    @Test
    public void trackInfoShowsTheStatusPageAndTheTagsThroughTheScreensCallbacks() throws Exception {
        // The transform ignores the descriptor itself and keys a data source only by its start
        // offset, so the key built below from a new FileDescriptor equals the one the app's
        // retriever gets for the same asset.
        DataSource.setFileDescriptorTransform((fd, start) -> "asset@" + start);
        for (Screen s : SCREENS) {
            long offset;
            // Opened only to read where the asset starts inside the package; try-with-resources
            // closes it again.
            try (AssetFileDescriptor fd = host.app.getAssets().openFd("Audio" + s.id + "/playlist_850936_686881_" + s.id + "/track1.wav")) {
                offset = fd.getStartOffset();
            }
            DataSource asset = DataSource.toDataSource(new FileDescriptor(), offset, 0);
            ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker " + s.id);
            ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Hums");
            ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
            ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_GENRE, "Tones");
        }
        for (Screen s : SCREENS) {
            AppCompatActivity a = start(s).get();
            // Counted before the lookup, because the page may already have been fetched earlier in
            // this run.
            int pages = LoopbackServer.requestCount("/7.html");
            chooseTrackInfo(host, a, 3);
            Dialog info = awaitInfo();
            // The status page body splits on commas, and the song keeps its own comma: from
            // "3,1,7,100,2,128,Loopback Song, Live" come current 3, online status, peak 7, maximum
            // 100, unique 2, 128 kbps and the song "Loopback Song, Live".
            assertEquals("Live Stream " + s.id + NL + NL + "Loopback Song, Live", text(info, R.id.title_text));
            assertEquals(String.join(NL, "Server status: online", "Listeners: 3 current, 2 unique",
                    "Peak listeners: 7", "Maximum listeners: 100", "Bitrate: 128 kbps"), text(info, R.id.shoutcast_text));
            assertEquals(STREAM_TEXT, text(info, R.id.description_text));
            // Exactly one new fetch of the page for one lookup.
            assertEquals(pages + 1, LoopbackServer.requestCount("/7.html"));
            dismissInfo(host, a);

            // Row 0 is the screen's first asset track, whose metadata was registered above.
            chooseTrackInfo(host, a, 0);
            info = awaitInfo();
            assertEquals(s.id, "Tone Maker " + s.id, text(info, R.id.artist_text));
            assertEquals("Hums", text(info, R.id.album_text));
            // For 417874 the year slot shows the genre under a "Genre" heading; the other screens
            // show the year under "Year".
            boolean genre = s.id.equals("417874");
            assertEquals(genre ? "Tones" : "2024", text(info, R.id.year_text));
            assertEquals(genre ? "Genre" : "Year", text(info, R.id.year_heading));
            assertEquals("Short generated tone 1 of screen " + s.id, text(info, R.id.description_text));
            assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        }
    }

    /**
     * A bad status page is recorded by the lookup callback and not fetched again (869/874: the
     * fallback shows the item); a file the retriever cannot read: the fallback (866) or the error
     * toast (869/874); 866's toast: its progress dialog comes back with no lookup to finish.
     */
    @Test
    public void failedLookupsShowWhatTheItemHoldsOrTheErrorToast() throws Exception {
        // Every status page now fails with 404 for this test; LoopbackServer.start clears
        // overrides before the next one.
        LoopbackServer.answer("/7.html", 404, "text/html", "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8));
        for (Screen s : SCREENS) {
            // Only row 5's URL, the second expanded track, makes the retriever throw.
            ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(LoopbackServer.BASE + "/tracks/" + s.id + "-2.wav"),
                    new IllegalArgumentException("not audio"));
        }
        for (Screen s : SCREENS) {
            ActivityController<? extends AppCompatActivity> c = start(s);
            AppCompatActivity a = c.get();
            int pages = LoopbackServer.requestCount("/7.html");
            // Two lookups of the stream while the page count rises by one: the second lookup uses
            // the recorded failure and does not fetch again.
            for (int i = 0; i < 2; i++) {
                chooseTrackInfo(host, a, 3);
                assertKnownOnly(awaitInfo(), "Live Stream " + s.id, STREAM_TEXT);
                dismissInfo(host, a);
            }
            assertEquals(s.id, pages + 1, LoopbackServer.requestCount("/7.html"));

            // Reset so that the single-toast check below counts only toasts from this lookup.
            ShadowToast.reset();
            chooseTrackInfo(host, a, 5);
            if (s.id.equals("417866")) {
                assertKnownOnly(awaitInfo(), "Playlist track two", null);
                assertNull(ShadowToast.getTextOfLatestToast());

                // The state comes from the still-open screen; the dialog entries are added by hand
                // and the recreated activity is built from both.
                Bundle saved = new Bundle();
                c.saveInstanceState(saved);
                // what Android keeps for an open managed dialog 3 (Robolectric's showDialog keeps nothing)
                Bundle dialogs = new Bundle();
                dialogs.putIntArray("android:savedDialogIds", new int[] {3});
                dialogs.putBundle("android:dialog_3", new Bundle());
                saved.putBundle("android:savedDialogs", dialogs);
                // Kept in started so tearDown destroys the recreated screen as well.
                started.add(Robolectric.buildActivity(Audio417866.class).setup(saved));
            }
            // Every screen must end with this toast, and exactly once.
            await(() -> "Unable to get track info".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(1, ShadowToast.shownToastCount());
            if (!s.id.equals("417866")) {
                assertNull(info());
            }
        }
    }

    /** Starts the screen as the launcher does and waits until its manager has listed and saved the playlist. */
    @SuppressWarnings("unchecked")
    private ActivityController<? extends AppCompatActivity> start(Screen s) {
        // The last activity whose class name ends in ".Audio<id>" wins; if none is found the
        // assertion fails before any cast.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ResolveInfo found = null;
        // setPackage limits the query to this app's activities.
        for (ResolveInfo r : host.app.getPackageManager().queryIntentActivities(new Intent(main).setPackage(host.app.getPackageName()), 0)) {
            found = r.activityInfo.name.endsWith(".Audio" + s.id) ? r : found;
        }
        assertNotNull("Audio" + s.id + " is a launcher screen", found);
        Class<? extends AppCompatActivity> cls;
        try {
            cls = (Class<? extends AppCompatActivity>) Class.forName(found.activityInfo.name);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        // The launcher intent is given the resolved class name; setup() runs create, start and
        // resume.
        ActivityController<? extends AppCompatActivity> c = Robolectric.buildActivity(cls,
                main.setClassName(host.app, found.activityInfo.name)).setup();
        started.add(c);
        RecyclerView list = list(c.get());
        // Six attached child views, not just six adapter items (the class's h1000dp qualifier sets
        // the screen height); the manager must also have stopped with the playlist saved.
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 6 && list.getChildCount() == 6
                && host.running(s.manager) == null && s.status.apply(host.app) == PlaylistStatus.SAVED);
        return c;
    }

    private static RecyclerView list(AppCompatActivity a) {
        return a.findViewById(R.id.recycler);
    }

    private View row(AppCompatActivity a, int position) {
        // Advancing the clock first lets pending layout run; findViewHolderForAdapterPosition
        // returns null for a row that is not yet laid out.
        step();
        return list(a).findViewHolderForAdapterPosition(position).itemView;
    }

    private String title(AppCompatActivity a, int position) {
        return String.valueOf(((TextView) row(a, position).findViewById(R.id.track_title)).getText());
    }
    private Dialog awaitInfo() {
        await(() -> info() != null);
        return info();
    }
    /** The dialog shows the item's own title and description (null: none) and no server or tag data. */
    private static void assertKnownOnly(Dialog info, String title, String description) {
        assertEquals(title, text(info, R.id.title_text));
        if (description != null) {
            assertEquals(description, text(info, R.id.description_text));
        }
        // None of the server or tag fields may be shown, whatever the lookup did.
        for (int id : new int[] {R.id.shoutcast_text, R.id.artist_text, R.id.album_text, R.id.year_text}) {
            assertEquals(View.GONE, info.findViewById(id).getVisibility());
        }
        assertEquals(description == null ? View.GONE : View.VISIBLE, info.findViewById(R.id.description_text).getVisibility());
    }

    private void step() {
        host.advance(Duration.ofMillis(100));
    }

    /** Lets the app run, the main looper's clock going on, until the condition holds. */
    private void await(BooleanSupplier condition) {
        // Gives up after 30 s of host time; each poll also idles the main looper for 20 ms, so
        // posted and delayed main-thread work runs between checks.
        assertTrue(host.runUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return condition.getAsBoolean();
        }, 30000));
    }
}
