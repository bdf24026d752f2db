/*
 * Drives six playlist manager services under Robolectric: each test starts them with action
 * intents, captures the local broadcasts they send back, and then checks the broadcast extras,
 * each manager's static status and current playlist, and the JSON files left in app storage. The
 * Manager holder gives every test one handle on the managers' differing static APIs, and the
 * action names, broadcast names and file name are all derived from its id. setUp starts the
 * loopback HTTP server and registers one recorder for the broadcasts of all managers. start clears
 * the shared broadcasts list before each service start, and await runs the host until the wanted
 * broadcast shows up. The last tests exercise Playlist directly: a file round trip, and
 * next/previous under repeat and shuffle.
 */
package com.allefen.dilbar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * The six playlist managers and the playlist model: LOAD, EXPAND, SAVE and CANCEL through the
 * managers' intents, a screen's load-and-refresh cycle, and the model rules those rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys share this one prefix for every manager, unlike action and broadcast names, which
     * carry the manager id; keys are built as EXTRA + "FILENAME", EXTRA + "STATUS" and so on.
     */
    private static final String EXTRA = "com.allefen.dilbar.PlaylistManager.extra.";

    /** One playlist manager, reached through its own static API. */
    private static final class Manager {
        /**
         * The number that names the manager's class and is reused for its action prefix, its file
         * name and its resource array names.
         */
        final int id;
        final Class<? extends Service> cls;
        /**
         * Points at getStatus for two managers and at readStatus for the other four; both are
         * called with the app context.
         */
        final Function<ContextWrapper, PlaylistStatus> status;
        /**
         * Setter and getter of the manager's static current playlist; tests set it before EXPAND
         * or SAVE and read it after the broadcast arrives.
         */
        final Consumer<Playlist> set;
        final Supplier<Playlist> get;

        Manager(int id, Class<? extends Service> cls, Function<ContextWrapper, PlaylistStatus> status,
                Consumer<Playlist> set, Supplier<Playlist> get) {
            this.id = id;
            this.cls = cls;
            this.status = status;
            this.set = set;
            this.get = get;
        }

        /**
         * For example, id 417854 gives "com.allefen.dilbar.Audio417854.PlaylistManager."; actions
         * append "action.LOAD" and broadcasts append "broadcast.PLAYLIST_LOADED".
         */
        String prefix() {
            return "com.allefen.dilbar.Audio" + id + ".PlaylistManager.";
        }

        /**
         * A private app file opened by name; for example, 417854 gives
         * "Audio417854_playlist.json".
         */
        String file() {
            return "Audio" + id + "_playlist.json";
        }
    }

    private static final Manager M54 = new Manager(417854, Audio417854_PlaylistManager.class,
            Audio417854_PlaylistManager::getStatus, Audio417854_PlaylistManager::setCurrentPlaylist,
            Audio417854_PlaylistManager::getCurrentPlaylist);
    private static final Manager M66 = new Manager(417866, Audio417866_PlaylistManager.class,
            Audio417866_PlaylistManager::getStatus, Audio417866_PlaylistManager::setCurrentPlaylist,
            Audio417866_PlaylistManager::getCurrentPlaylist);
    private static final Manager M69 = new Manager(417869, Audio417869_PlaylistManager.class,
            Audio417869_PlaylistManager::readStatus, Audio417869_PlaylistManager::setCurrentPlaylist,
            Audio417869_PlaylistManager::getCurrentPlaylist);
    private static final Manager M72 = new Manager(417872, Audio417872_PlaylistManager.class,
            Audio417872_PlaylistManager::readStatus, Audio417872_PlaylistManager::setCurrentPlaylist,
            Audio417872_PlaylistManager::getCurrentPlaylist);
    private static final Manager M73 = new Manager(417873, Audio417873_PlaylistManager.class,
            Audio417873_PlaylistManager::readStatus, Audio417873_PlaylistManager::setCurrentPlaylist,
            Audio417873_PlaylistManager::getCurrentPlaylist);
    private static final Manager M74 = new Manager(417874, Audio417874_PlaylistManager.class,
            Audio417874_PlaylistManager::readStatus, Audio417874_PlaylistManager::setCurrentPlaylist,
            Audio417874_PlaylistManager::getCurrentPlaylist);
    /**
     * The load test walks this array in order, so every manager is covered by at least one LOAD.
     */
    private static final Manager[] ALL = {M54, M66, M69, M72, M73, M74};

    private AppHost host;
    /**
     * Filled by the recorder as broadcasts arrive, and emptied by start so that find only sees
     * answers to the latest request.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        LoopbackServer.start();
        host = new AppHost();
        // An intent matches a filter only if each of its categories is listed, so CATEGORY_DEFAULT
        // is added in case a manager's broadcast carries it.
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Six managers times five broadcasts gives 30 actions in this single filter.
        for (Manager m : ALL) {
            for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                    "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(m.prefix() + "broadcast." + b);
            }
        }
        // The recorder is registered on the local broadcast manager, so only broadcasts sent
        // through LocalBroadcastManager are recorded.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        // Balances the registration made in setUp.
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(recorder);
    }

    @Test
    public void loadReportsFreshStaleAndMissingFiles() throws Exception {
        for (Manager m : ALL) {
            // Each manager reads a file written just before the LOAD.
            Playlist saved = fromResources(m.id);
            new Playlist.PlaylistFile(saved).write(host.app, m.file());
            // Its current playlist is cleared first, so a matching playlist afterwards can only
            // have come from the file.
            m.set.accept(null);
            start(m, "LOAD", fileExtra(m)); // no max age: one day
            Intent loaded = await(m, "PLAYLIST_LOADED");
            assertEquals(m.file(), loaded.getStringExtra(EXTRA + "FILENAME"));
            assertEquals(saved.id, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
            // A successful LOAD leaves the status at FRESH.
            assertEquals(PlaylistStatus.FRESH, m.status.apply(host.app));
            assertTrue(saved.matches(m.get.get()));
            System.out.println(m.id + " LOAD -> PLAYLIST_LOADED " + loaded.getStringExtra(EXTRA + "PLAYLIST_ID")
                    + ", " + m.get.get().size() + " tracks, STATUS " + m.status.apply(host.app));
        }
        Thread.sleep(20); // the file is now older than 10 ms
        // The file was written during the loop and at least 20 ms ago, so a 10 ms max age makes
        // the same file count as STALE.
        start(M72, "LOAD", fileExtra(M72).putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        assertEquals("STALE", await(M72, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.STALE, M72.status.apply(host.app));
        // The download-and-play reload (createLoadIntent) accepts a file of any age.
        broadcasts.clear();
        // This intent is started directly rather than through start, which is why the list was
        // cleared by hand just above.
        host.app.startService(Audio417872_PlaylistManager.createLoadIntent(host.app, M72.file()));
        await(M72, "PLAYLIST_LOADED");
        assertEquals(PlaylistStatus.FRESH, M72.status.apply(host.app));

        // deleteFile returns true only if the file existed, which proves the loop left it in
        // place.
        assertTrue(host.app.deleteFile(M54.file()));
        start(M54, "LOAD", fileExtra(M54));
        // A missing file ends in PLAYLIST_NOT_LOADED with STATUS "NOT_FOUND", and the file name is
        // echoed back in the extras.
        Intent missing = await(M54, "PLAYLIST_NOT_LOADED");
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));
        assertEquals(M54.file(), missing.getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.NOT_FOUND, M54.status.apply(host.app));
        System.out.println("stale -> NOT_LOADED(STALE), createLoadIntent -> LOADED, missing -> NOT_LOADED(NOT_FOUND)");
    }

    @Test
    public void expandFetchesTheM3uAndRssEntriesAndSaves() throws Exception {
        // M54 expands from an M3U playlist and M73 from an RSS feed; the loopback server counts
        // requests per path.
        for (Manager m : new Manager[] {M54, M73}) {
            // The placeholder has no tracks and uses AUTOMATIC expand mode, so the manager has to
            // build every entry from the resource arrays.
            Playlist placeholder = placeholder(m.id);
            m.set.accept(placeholder);
            start(m, "EXPAND", expandExtras(m));
            Intent expanded = await(m, "PLAYLIST_EXPANDED");
            // One EXPAND start yields both broadcasts because expandExtras sets
            // SAVE_AFTER_EXPANDING; the list is not cleared between the two awaits, so their
            // arrival order does not matter.
            await(m, "PLAYLIST_SAVED");
            Playlist p = m.get.get();
            assertEquals(placeholder.id, expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertEquals(PlaylistStatus.SAVED, m.status.apply(host.app));
            boolean m3u = m == M54;
            // Exactly one request shows the source was fetched once and not retried.
            assertEquals(1, LoopbackServer.requestCount(m3u ? "/playlists/417854.m3u" : "/feeds/417873.rss"));
            // 3 assets and the stream as listed, the expandable entry replaced by its 2 tracks
            assertEquals(6, p.size());
            assertEquals(AudioItem.Type.ASSET, p.getItem(0).type);
            assertEquals(AudioItem.Type.STREAM, p.getItem(3).type);
            assertEquals(placeholder.folder, p.folder);
            // Indexes 4 and 5 map to tracks 1 and 2; for example, i = 4 for M54 expects BASE +
            // "/tracks/417854-1.wav".
            for (int i = 4; i < 6; i++) {
                assertEquals(AudioItem.Type.REMOTE, p.getItem(i).type);
                assertEquals(LoopbackServer.BASE + "/tracks/" + m.id + "-" + (i - 3) + ".wav", p.getUri(i));
            }
            assertEquals(m3u ? "Playlist track one" : "Episode 1", p.getItem(4).title);
            // The saved file must hold the same playlist as the one in memory.
            assertTrue(p.matches(read(m.file())));
            System.out.println(m.id + " EXPAND -> PLAYLIST_EXPANDED + PLAYLIST_SAVED, tracks 4-5: "
                    + p.getItem(4).title + ", " + p.getItem(5).title + " (" + p.getUri(5) + ")");
        }
    }

    @Test
    public void saveWritesTheCurrentPlaylistAndCancelStopsAnExpansion() throws Exception {
        Playlist saved = fromResources(M66.id);
        M66.set.accept(saved);
        // A SAVE writes whatever playlist is current, here the one built from resources.
        start(M66, "SAVE", fileExtra(M66));
        assertEquals(M66.file(), await(M66, "PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, M66.status.apply(host.app));
        assertTrue(saved.matches(read(M66.file())));

        // The 20 s delay keeps the expansion waiting on the M3U answer when CANCEL arrives; the 15
        // s bound below then shows the cancel did not wait for that answer.
        LoopbackServer.delay("/playlists/417866.m3u", 20000);
        Playlist placeholder = placeholder(M66.id);
        M66.set.accept(placeholder);
        start(M66, "EXPAND", expandExtras(M66));
        // One recorded request means the service is already inside the fetch, so its status must
        // read EXPANDING.
        assertTrue(host.runUntil(() -> LoopbackServer.requestCount("/playlists/417866.m3u") == 1, 30000));
        assertEquals(PlaylistStatus.EXPANDING, M66.status.apply(host.app));
        long started = System.currentTimeMillis();
        // CANCEL is sent directly so the list keeps everything recorded since the EXPAND started,
        // which lets the check below look for a stray PLAYLIST_EXPANDED.
        host.app.startService(new Intent(M66.prefix() + "action.CANCEL", null, host.app, M66.cls));
        Intent error = await(M66, "ERROR");
        long took = System.currentTimeMillis() - started;
        assertTrue("cancelled while the answer was still delayed: " + took, took < 15000);
        assertEquals("CANCELLED_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
        assertEquals(placeholder.id, error.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, M66.status.apply(host.app));
        assertNull(find(M66, "PLAYLIST_EXPANDED"));
        // assertSame requires the very placeholder object: a cancelled expansion must not replace
        // the current playlist.
        assertSame(placeholder, M66.get.get());
        // The manager service must have stopped after the cancel.
        assertNull(host.running(M66.cls));
        // The file still holds what SAVE wrote, so the cancelled expansion wrote nothing.
        assertTrue(saved.matches(read(M66.file())));
        System.out.println("SAVE -> PLAYLIST_SAVED; CANCEL after " + took + " ms -> ERROR(CANCELLED_EXPANDING)");
    }

    @Test
    public void screenLoadsItsPlaylistOnStartAndExpandsItFromRefresh() throws Exception {
        // Every data source reports a duration of 1000 ms and no preparation delay, so the
        // screen's player can prepare under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Playlist.PlaylistFile written = new Playlist.PlaylistFile(fromResources(M72.id));
        written.write(host.app, M72.file());
        String feed = "/feeds/417872.rss";
        // Delaying the feed by 3 s keeps the refresh spinner up long enough to be observed.
        LoopbackServer.delay(feed, 3000);
        // setup() takes the activity through create, start and resume, which triggers the screen's
        // load on start.
        ActivityController<Audio417872> controller = Robolectric.buildActivity(Audio417872.class).setup();
        Audio417872 screen = controller.get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        // loaded from the file (5 entries as listed), then saved again at once
        assertTrue(host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 5
                && M72.status.apply(host.app) == PlaylistStatus.SAVED, 30000));
        // No feed request means the start-up load came from the file alone, without expanding.
        assertEquals(0, LoopbackServer.requestCount(feed));
        // the re-saved file keeps the time of the expansion, so the one-day check still fires
        Playlist.PlaylistFile resaved = new Playlist.PlaylistFile();
        resaved.read(host.app, M72.file());
        assertEquals(written.timestamp, resaved.timestamp);
        // The toolbar is found by searching the decor view, since the test holds no direct
        // reference to it.
        MenuItem refresh = toolbar(screen.getWindow().getDecorView()).getMenu().findItem(R.id.refresh);
        assertNotNull(refresh);
        // The spinner must be collapsed before the refresh is pressed.
        assertFalse(MenuItemCompat.isActionViewExpanded(refresh));

        // onOptionsItemSelected returns true when the screen handles the refresh item.
        assertTrue(screen.onOptionsItemSelected(refresh));
        assertTrue(host.runUntil(() -> LoopbackServer.requestCount(feed) == 1, 30000));
        // The check is read after the request is recorded but while the delayed answer is still
        // pending.
        boolean spinning = MenuItemCompat.isActionViewExpanded(refresh);
        assertTrue("spinner shown while expanding", spinning);
        assertEquals(PlaylistStatus.EXPANDING, M72.status.apply(host.app));
        // The spinner collapsing marks the end of the expansion.
        assertTrue(host.runUntil(() -> !MenuItemCompat.isActionViewExpanded(refresh), 30000));
        // The 5 loaded entries become 6, because the expandable entry is replaced by its 2 feed
        // episodes.
        assertEquals(6, list.getAdapter().getItemCount());
        assertEquals("Episode 2", M72.get.get().getItem(5).title);
        System.out.println("Audio417872: loaded 5 entries on start, refresh -> spinner " + spinning
                + " while expanding, collapsed after with " + list.getAdapter().getItemCount() + " tracks");
        // Runs the rest of the lifecycle so the activity is torn down within this test.
        controller.pause().stop().destroy();
    }

    @Test
    public void savedFileKeepsEveryField() throws Exception {
        Playlist p = fromResources(M73.id);
        // Every field gets a non-default value, so a field the file format dropped would show up
        // as a mismatch.
        p.name = "Whistles";
        p.description = "d";
        p.author = "a";
        p.language = "en";
        p.ownerClassName = Audio417873.class.getName();
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.playerState = AudioService.State.Paused;
        // Setting index 2 and then shuffling stores a shuffled order, which hasSameOrder checks
        // after the read.
        p.setCurrentIndex(2);
        p.shuffle();
        AudioItem item = p.getItem(1);
        item.artist = "Artist";
        item.album = "Album";
        item.year = "1999";
        Playlist.PlaylistFile written = new Playlist.PlaylistFile(p);
        // Written under a name no manager uses, so the managers' files are left alone.
        written.write(host.app, "all.json");
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.read(host.app, "all.json");
        Playlist q = file.getPlaylist(host.app);
        assertTrue(p.matches(q));
        assertTrue(p.hasSameOrder(q));
        assertEquals(written.timestamp, file.timestamp);
        // The fields are compared as arrays so that one failure message shows all of them side by
        // side.
        assertArrayEquals(new Object[] {p.id, p.name, p.folder, p.description, p.author, p.language, p.ownerClassName,
                p.repeatMode, p.shuffleMode, p.playerState}, new Object[] {q.id, q.name, q.folder, q.description,
                q.author, q.language, q.ownerClassName, q.repeatMode, q.shuffleMode, q.playerState});
        for (int i = 0; i < p.size(); i++) {
            AudioItem a = p.getItem(i);
            AudioItem b = q.getItem(i);
            assertArrayEquals(new Object[] {a.uri, a.title, a.description, a.artist, a.album, a.year, a.type},
                    new Object[] {b.uri, b.title, b.description, b.artist, b.album, b.year, b.type});
        }
        System.out.println("round trip: " + q.size() + " tracks, index " + q.getCurrentIndex() + ", "
                + q.repeatMode + "/" + q.shuffleMode + "/" + q.playerState + ", item 1 " + q.getItem(1).artist);
    }

    @Test
    public void failuresEndInErrorStatuses() throws Exception {
        // a feed that answers HTTP 500
        LoopbackServer.answer("/feeds/417874.rss", 500, "text/plain", "boom".getBytes());
        // With the feed answering HTTP 500, the expansion has to fail.
        Playlist placeholder = placeholder(M74.id);
        M74.set.accept(placeholder);
        start(M74, "EXPAND", expandExtras(M74));
        Intent error = await(M74, "ERROR");
        assertEquals("ERROR_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
        assertEquals(placeholder.id, error.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, M74.status.apply(host.app));
        assertNull(find(M74, "PLAYLIST_EXPANDED"));
        assertSame(placeholder, M74.get.get());
        // No file was written, because the failed expansion never reached the save step.
        assertFalse(host.app.getFileStreamPath(M74.file()).exists());

        // a file that is not a playlist
        try (FileOutputStream out = host.app.openFileOutput(M69.file(), Context.MODE_PRIVATE)) {
            // This is valid JSON, but "items" is a string, so it cannot be read as a playlist;
            // LOAD reports ERROR_LOADING rather than NOT_FOUND.
            out.write("{\"id\": 1, \"items\": \"none\"}".getBytes());
        }
        start(M69, "LOAD", fileExtra(M69));
        assertEquals("ERROR_LOADING", await(M69, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // nothing to expand or save
        M69.set.accept(null);
        // With no current playlist, both EXPAND and SAVE must end in an ERROR broadcast.
        start(M69, "EXPAND", expandExtras(M69));
        assertEquals("ERROR_EXPANDING", await(M69, "ERROR").getStringExtra(EXTRA + "STATUS"));
        broadcasts.clear();
        start(M69, "SAVE", fileExtra(M69));
        assertEquals("ERROR_SAVING", await(M69, "ERROR").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_SAVING, M69.status.apply(host.app));
        System.out.println("HTTP 500 -> ERROR_EXPANDING, bad file -> ERROR_LOADING, none -> ERROR_EXPANDING/SAVING");
    }

    @Test
    public void nextAndPreviousFollowRepeatAndShuffle() {
        Playlist p = fromResources(M54.id); // 5 entries
        p.setCurrentIndex(4);
        // An automatic step past the last index with repeat off sets the index to -1.
        p.next(Playlist.AdvanceMode.AUTOMATIC);
        assertEquals("repeat off: the end stops", -1, p.getCurrentIndex());
        p.setCurrentIndex(4);
        // A manual step from index 4 wraps to 0.
        p.next(Playlist.AdvanceMode.MANUAL);
        assertEquals("a user's step wraps", 0, p.getCurrentIndex());
        // previous wraps backwards as well, from 0 to 4.
        p.previous();
        assertEquals(4, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS makes the automatic step wrap, from 4 to 0.
        p.next(Playlist.AdvanceMode.AUTOMATIC);
        assertEquals(0, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK keeps an automatic step on track 0, while the manual step below still moves on
        // to 1.
        p.next(Playlist.AdvanceMode.AUTOMATIC);
        assertEquals(0, p.getCurrentIndex());
        p.next(Playlist.AdvanceMode.MANUAL);
        assertEquals(1, p.getCurrentIndex());

        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.repeatMode = Playlist.RepeatMode.OFF;
        p.setCurrentIndex(2);
        p.shuffle();
        // order[0] is preset to 2 because the shuffled order begins with the current track.
        int[] order = {2, 0, 0, 0, 0};
        for (int i = 1; i < 5; i++) {
            p.next(Playlist.AdvanceMode.AUTOMATIC);
            order[i] = p.getCurrentIndex();
        }
        // The sorted copy equals 0..4 only if the four steps visited every other track exactly
        // once.
        int[] sorted = order.clone();
        java.util.Arrays.sort(sorted);
        assertArrayEquals("each track once, starting with the current one", new int[] {0, 1, 2, 3, 4}, sorted);
        // After all five tracks, an automatic step with repeat off ends at -1.
        p.next(Playlist.AdvanceMode.AUTOMATIC);
        assertEquals(-1, p.getCurrentIndex());
        p.setCurrentIndex(order[4]);
        // previous walks the shuffled order backwards, from its last entry to the one before it.
        p.previous();
        assertEquals(order[3], p.getCurrentIndex());
        System.out.println("shuffled order from track 2: " + java.util.Arrays.toString(order));
    }

    // Helpers

    /** The screen's arrays as listed (no fetching), as the non-expandable screens build them. */
    private Playlist fromResources(int id) {
        // Four resource arrays are looked up by name and built into a playlist as listed, with no
        // fetching.
        return expander(id).fromResources(host.app, array(id, "files"), array(id, "titles"),
                array(id, "descriptions"), array(id, "types")).build();
    }

    /** The empty playlist a screen hands its manager before EXPAND. */
    private Playlist placeholder(int id) {
        // AUTOMATIC expand mode with no resource arrays yields the empty playlist that EXPAND
        // fills in.
        Playlist.PlaylistExpander e = expander(id);
        e.expandMode = Playlist.ExpandMode.AUTOMATIC;
        return e.build();
    }

    private Playlist.PlaylistExpander expander(int id) {
        Playlist.PlaylistExpander e = new Playlist.PlaylistExpander(host.app);
        // The expand test compares the expanded playlist's folder against this placeholder's.
        e.path = "Audio" + id + "/playlist_850936_686881_" + id;
        return e;
    }

    private int array(int id, String kind) {
        // getIdentifier returns 0 when no array has the name; for example, 417854 and "files" look
        // up "Audio417854_track_files".
        return host.app.getResources().getIdentifier("Audio" + id + "_track_" + kind, "array",
                host.app.getPackageName());
    }

    private Intent fileExtra(Manager m) {
        return new Intent().putExtra(EXTRA + "FILENAME", m.file());
    }

    private Intent expandExtras(Manager m) {
        // SAVE_AFTER_EXPANDING makes the manager follow PLAYLIST_EXPANDED with PLAYLIST_SAVED,
        // which the expand test awaits.
        return fileExtra(m).putExtra(EXTRA + "FILES_RES_ID", array(m.id, "files"))
                .putExtra(EXTRA + "TITLES_RES_ID", array(m.id, "titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array(m.id, "descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array(m.id, "types"))
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private void start(Manager m, String action, Intent extras) {
        // Without clearing, a broadcast from an earlier request to the same manager would satisfy
        // the next await.
        broadcasts.clear();
        // The explicit component names the manager class, and the action carries that manager's
        // prefix.
        host.app.startService(new Intent(m.prefix() + "action." + action, null, host.app, m.cls)
                .putExtras(extras));
    }

    private Intent find(Manager m, String broadcast) {
        // Returns the first matching broadcast in arrival order, or null if none matches.
        for (Intent i : broadcasts) {
            if ((m.prefix() + "broadcast." + broadcast).equals(i.getAction())) {
                return i;
            }
        }
        return null;
    }

    private Intent await(Manager m, String broadcast) {
        // Runs the host for up to 30 s; the failure message names the broadcast and the manager
        // id.
        assertTrue("no " + broadcast + " from " + m.id, host.runUntil(() -> find(m, broadcast) != null, 30000));
        return find(m, broadcast);
    }

    private Playlist read(String name) throws Exception {
        // Reads the named private file and turns it into a Playlist for comparison.
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.read(host.app, name);
        return file.getPlaylist(host.app);
    }

    /**
     * Searches depth-first in child order and returns the first Toolbar found, or null if the tree
     * holds none.
     */
    private static Toolbar toolbar(View v) {
        if (v instanceof Toolbar) {
            return (Toolbar) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Toolbar t = toolbar(((ViewGroup) v).getChildAt(i));
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }
}
