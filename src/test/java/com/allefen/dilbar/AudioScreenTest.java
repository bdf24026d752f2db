/*
 * Drives each Audio screen as a user would under Robolectric. start finds the screen among the
 * app's launcher activities, builds it with a launcher intent and waits until its playlist is
 * listed. The helpers then tap rows, buttons and menu items, and frame lets the main looper and
 * the AppHost services catch up. Playback state is read from the AppHost's AudioService, which the
 * screens bind, through await. await idles the main looper 20 ms per poll and gives up after 20 s.
 * Each controller started is kept in started so tearDown can destroy it, and setUp builds a new
 * AppHost for every run.
 */
package com.allefen.dilbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The three Audio screens as the launcher starts them: their playlist in the list with the
 * controls and the now-playing line, shuffle and repeat, share, stop and "go to current track"
 * from the menus, and their state across recreation. Each test runs once per screen.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class AudioScreenTest {

    /** Each screen, with another screen that must see the modes it chose. */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // The three pairs form a cycle, so each screen is tested once as the one choosing modes
        // and once as the one that must see them.
        return Arrays.asList(new Object[][] {{"Audio417854", "Audio417872"}, {"Audio417872", "Audio417873"},
                {"Audio417873", "Audio417854"}});
    }

    private final String screen;
    private final String other;
    private AppHost host;
    /**
     * Collects every controller start builds in this test, for tearDown.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    public AudioScreenTest(String screen, String other) {
        this.screen = screen;
        this.other = other;
    }

    @Before
    public void setUp() throws Exception {
        LoopbackServer.start();
        // A 60 s track keeps playing for the whole test, so playing and paused states can be
        // checked before it ends.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        host = new AppHost();
    }

    /**
     * Stops the screens started here: the support LocalBroadcastManager is one per process, so a
     * screen left running would go on receiving the next test's broadcasts.
     */
    @After
    public void tearDown() {
        for (ActivityController<?> c : started) {
            // Walks each screen through the lifecycle in the platform's order, so its receivers
            // are unregistered.
            c.pause().stop().destroy();
        }
    }

    @Test
    public void startsFromLauncherWithItsPlaylistControlsAndNowPlayingLine() {
        AppCompatActivity a = start(screen).get();
        assertEquals(a.getString(res(screen + "_activity_title", "string")), String.valueOf(a.getSupportActionBar().getTitle()));
        RecyclerView list = a.findViewById(R.id.recycler);
        String[] titles = a.getResources().getStringArray(res(screen + "_track_titles", "array"));
        // three assets and a stream from the arrays; the feed/m3u entry is expanded into its two tracks
        assertEquals(titles.length + 1, list.getAdapter().getItemCount());
        String[] descriptions = a.getResources().getStringArray(res(screen + "_track_descriptions", "array"));
        // The first four rows map one-to-one to the arrays; rows 4 and 5 come from the expanded
        // entry.
        for (int i = 0; i < 4; i++) {
            assertEquals(titles[i], text(row(list, i), R.id.track_title));
            assertEquals(descriptions[i], text(row(list, i), R.id.track_description));
        }
        // Row 5 is the second expanded track. Its URI is built from the screen name minus its
        // first five characters, e.g. "Audio417854" gives "/tracks/417854-2.wav".
        assertEquals(LoopbackServer.BASE + "/tracks/" + screen.substring(5) + "-2.wav",
                ((AudioListAdapter) list.getAdapter()).getItem(5).uri);
        // Before any track is chosen, the now-playing line shows no_track and the total time shows
        // 0:00.
        assertEquals(a.getString(R.string.no_track), nowPlaying(a));
        assertEquals("0:00", text(a.findViewById(R.id.music_controls), R.id.time_total));
        assertShown(a, true, R.id.play, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat, R.id.seekbar);
        assertShown(a, false, R.id.pause);

        // Tapping a row starts playback; the test then waits on the service, not on the view.
        row(list, 1).performClick();
        await(() -> host.audioService.isPlaying());
        assertEquals(titles[1], nowPlaying(a));
        assertShown(a, true, R.id.pause);
        assertShown(a, false, R.id.play);
    }

    @Test
    public void shuffleAndRepeatFromMenuAndButtonsShowAndAreKeptAcrossScreens() {
        AppCompatActivity a = start(screen).get();
        assertChecked(a, R.id.shuffle_mode_off, R.id.repeat_mode_off);
        assertTint(a, R.id.indicator_shuffle, false);
        assertTint(a, R.id.indicator_repeat, false);

        select(a, R.id.shuffle_mode_on);
        assertTint(a, R.id.indicator_shuffle, true);
        select(a, R.id.repeat_mode_all);
        assertTint(a, R.id.indicator_repeat, true);
        // The ALL mode uses the plain repeat icon; ONE uses the repeat-one icon checked below.
        assertEquals(R.drawable.ic_repeat_black_24dp, icon(a, R.id.indicator_repeat));
        assertChecked(a, R.id.shuffle_mode_on, R.id.repeat_mode_all);

        // the buttons: repeat cycles ALL -> OFF -> ONE, shuffle toggles off and on, each with its toast
        click(a, R.id.indicator_repeat, R.string.repeat_is_off);
        assertTint(a, R.id.indicator_repeat, false);
        click(a, R.id.indicator_repeat, R.string.repeating_current_song);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(a, R.id.indicator_repeat));
        assertTint(a, R.id.indicator_repeat, true);
        click(a, R.id.indicator_shuffle, R.string.audio_shuffle_is_off);
        assertTint(a, R.id.indicator_shuffle, false);
        click(a, R.id.indicator_shuffle, R.string.audio_shuffle_is_on);
        assertTint(a, R.id.indicator_shuffle, true);
        assertChecked(a, R.id.shuffle_mode_on, R.id.repeat_mode_single);

        // The second screen is opened while the first is still running, and shows the modes the
        // first one chose.
        AppCompatActivity b = start(other).get();
        assertChecked(b, R.id.shuffle_mode_on, R.id.repeat_mode_single);
        assertTint(b, R.id.indicator_shuffle, true);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(b, R.id.indicator_repeat));
    }

    @Test
    public void shareStopAndGoToCurrentFromMenusAndRowContextMenu() {
        AppCompatActivity a = start(screen).get();
        RecyclerView list = a.findViewById(R.id.recycler);
        // Entry 3 of the arrays is the stream, after the three assets.
        String stream = a.getResources().getStringArray(res(screen + "_track_files", "array"))[3];
        String streamTitle = a.getResources().getStringArray(res(screen + "_track_titles", "array"))[3];

        AlertDialog menu = contextMenu(list, 3);
        assertEquals(Arrays.asList(a.getString(R.string.audio_context_menu_track_info),
                a.getString(R.string.audio_context_menu_ringtone), a.getString(R.string.audio_context_menu_notification_sound),
                a.getString(R.string.audio_context_menu_alarm_sound), a.getString(R.string.audio_context_menu_share)),
                titles(menu));
        // Index 4 is share, the last of the five menu entries checked above; its text is the
        // title, a space, then the stream's address.
        choose(menu, 4);
        assertShared(a, a.getString(R.string.listening_to, streamTitle + " " + stream));

        // nothing chosen yet: the menu shares the app's name
        select(a, R.id.share);
        assertShared(a, a.getString(R.string.listening_to, a.getString(R.string.app_name)));
        // With nothing current, "go to current track" only shows a toast.
        select(a, R.id.goto_current_track);
        assertEquals(a.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        row(list, 0).performClick();
        await(() -> host.audioService.isPlaying());
        // Once a row plays, share uses that row's title instead of the app name.
        select(a, R.id.share);
        assertShared(a, a.getString(R.string.listening_to, text(row(list, 0), R.id.track_title)));
        // After stop, the play button replaces pause.
        select(a, R.id.stop);
        await(() -> host.audioService.isStopped());
        assertShown(a, true, R.id.play);
        assertShown(a, false, R.id.pause);
    }

    @Test
    public void listModesAndShownTrackInfoSurviveRecreation() {
        ActivityController<? extends AppCompatActivity> controller = start(screen);
        AppCompatActivity a = controller.get();
        click(a, R.id.indicator_shuffle, R.string.audio_shuffle_is_on);
        RecyclerView list = a.findViewById(R.id.recycler);
        String title = text(row(list, 0), R.id.track_title);
        // Index 0 is the track-info entry of the row's context menu.
        choose(contextMenu(list, 0), 0);
        await(() -> trackInfo() != null);
        assertEquals(title, text(trackInfo().getWindow().getDecorView(), R.id.title_text));

        // Taken before recreation, so the same managed dialog can be shown again on the new
        // instance.
        int dialogId = shadowOf(a).getLastShownDialogId();

        controller.recreate();
        AppCompatActivity b = controller.get();
        assertNotSame(a, b);
        RecyclerView list2 = b.findViewById(R.id.recycler);
        // The recreated screen lists its playlist again before rows are read.
        await(() -> list2.getAdapter() != null && list2.getAdapter().getItemCount() == 6 && list2.getChildCount() > 0);
        assertEquals(title, text(row(list2, 0), R.id.track_title));
        assertTint(b, R.id.indicator_shuffle, true);
        // Repeat stays off because only shuffle was changed before recreation.
        assertChecked(b, R.id.shuffle_mode_on, R.id.repeat_mode_off);
        // Robolectric's ShadowActivity keeps showDialog() dialogs apart and restores none: show it
        // again as Activity.restoreManagedDialogs does, which fills it from the restored state.
        b.showDialog(dialogId);
        assertEquals(title, text(trackInfo().getWindow().getDecorView(), R.id.title_text));
    }

    /** The rules the list and the base screen keep: the current row's marker, and no Up without a parent. */
    @Test
    public void currentRowIsMarkedAndUpIsOffWithoutParent() {
        AppCompatActivity a = start(screen).get();
        ActionBar bar = a.getSupportActionBar();
        // The home-as-up display bit is clear.
        assertEquals(0, bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        // The home item is not handled, the screen does not finish and starts no activity.
        assertFalse(shadowOf(a).clickMenuItem(android.R.id.home));
        assertFalse(a.isFinishing());
        assertNull(shadowOf(a).getNextStartedActivity());

        RecyclerView list = a.findViewById(R.id.recycler);
        assertEquals(View.GONE, row(list, 2).findViewById(R.id.track_playing).getVisibility());
        row(list, 2).performClick();
        await(() -> host.audioService.isPlaying());
        // After playback starts, only the tapped row shows the marker.
        for (int i = 0; i < 4; i++) {
            View marker = row(list, i).findViewById(R.id.track_playing);
            assertEquals("row " + i, i == 2 ? View.VISIBLE : View.GONE, marker.getVisibility());
        }
        a.findViewById(R.id.pause).performClick();
        await(() -> host.audioService.isPaused());
        // Lets the paused state be drawn. The marker stays visible but dimmed to half alpha.
        frame();
        assertEquals(View.VISIBLE, row(list, 2).findViewById(R.id.track_playing).getVisibility());
        assertEquals(0.5f, row(list, 2).findViewById(R.id.track_playing).getAlpha(), 0.01f);
    }

    /** Starts the screen as the launcher does and waits until its playlist is listed. */
    @SuppressWarnings("unchecked")
    private ActivityController<? extends AppCompatActivity> start(String name) {
        // Queries only this app's launcher activities.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
        ResolveInfo found = null;
        for (ResolveInfo r : host.app.getPackageManager().queryIntentActivities(main, 0)) {
            // Matches on "." plus the name, so a class whose name merely ends with the screen name
            // is not taken.
            found = r.activityInfo.name.endsWith("." + name) ? r : found;
        }
        assertNotNull(name + " is a launcher screen", found);
        Class<? extends AppCompatActivity> cls;
        try {
            cls = (Class<? extends AppCompatActivity>) Class.forName(found.activityInfo.name);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        // The same launcher intent, made explicit for the found class; setup() runs the screen
        // through create, start and resume.
        ActivityController<? extends AppCompatActivity> controller = Robolectric.buildActivity(cls,
                new Intent(main).setPackage(null).setClassName(host.app, found.activityInfo.name)).setup();
        started.add(controller);
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        // Six items with children laid out means the playlist is fully listed.
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 6 && list.getChildCount() > 0);
        return controller;
    }

    /** Lets the app run, drawing frames as time goes by, until the condition holds. */
    private void await(BooleanSupplier condition) {
        // Each poll idles the main looper 20 ms and then checks; runUntil steps the host between
        // polls and allows 20 s.
        assertTrue(host.runUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return condition.getAsBoolean();
        }, 20000));
    }

    /** Runs what is due and draws the next frame. */
    private void frame() {
        // 100 ms is one round of AppHost.advance: one looper idle of 100 ms, then one step.
        host.advance(Duration.ofMillis(100));
    }

    private int res(String name, String type) {
        // Returns 0 when no resource of that name and type exists.
        return host.app.getResources().getIdentifier(name, type, host.app.getPackageName());
    }

    /** The row's view, once the list has laid out what changed. */
    private static View row(RecyclerView list, int position) {
        // Up to 50 idles of 20 ms, 1 s of looper time, while a layout is pending. If the row is
        // still not bound after that, findViewHolderForAdapterPosition returns null and the call
        // throws.
        for (int frames = 0; frames < 50 && list.isLayoutRequested(); frames++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View parent, int id) {
        return String.valueOf(((TextView) parent.findViewById(id)).getText());
    }

    private static String nowPlaying(AppCompatActivity a) {
        return text(a.findViewById(R.id.music_controls), R.id.track_title);
    }

    private static void assertShown(AppCompatActivity a, boolean shown, int... ids) {
        for (int id : ids) {
            assertEquals(a.getResources().getResourceEntryName(id), shown, a.findViewById(id).getVisibility() == View.VISIBLE);
        }
    }

    /** The indicator is tinted like the play button (active) or dimmer (inactive). */
    private static void assertTint(AppCompatActivity a, int id, boolean active) {
        // The play button's filter gives the accent colour; an indicator counts as active only
        // when its colour equals it, and its mode must be SRC_IN either way.
        PorterDuffColorFilter accent = (PorterDuffColorFilter) ((ImageView) a.findViewById(R.id.play)).getColorFilter();
        PorterDuffColorFilter tint = (PorterDuffColorFilter) ((ImageView) a.findViewById(id)).getColorFilter();
        assertEquals(PorterDuff.Mode.SRC_IN, tint.getMode());
        assertEquals(a.getResources().getResourceEntryName(id), active, accent.getColor() == tint.getColor());
    }

    private static int icon(AppCompatActivity a, int id) {
        // The drawable resource the icon was created from, compared with R.drawable ids.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private void click(AppCompatActivity a, int id, int toast) {
        a.findViewById(id).performClick();
        // The frame lets the click's toast be posted before the latest toast is read.
        frame();
        assertEquals(a.getString(toast), ShadowToast.getTextOfLatestToast());
    }

    /** The options menu in the action bar, as the screen has just built and prepared it. */
    private Menu menu(AppCompatActivity a) {
        // Invalidating and drawing a frame makes the screen rebuild and prepare the menu, so
        // checked states reflect the current modes.
        a.invalidateOptionsMenu();
        frame();
        return toolbar(a.getWindow().getDecorView()).getMenu();
    }

    private static Toolbar toolbar(View v) {
        if (v instanceof Toolbar) {
            return (Toolbar) v;
        }
        // Depth-first search of the view tree; the first Toolbar found is used, and the result is
        // null if there is none.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            Toolbar t = toolbar(((ViewGroup) v).getChildAt(i));
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    /** Chooses the item (submenus included) as a tap on it does; the screens leave shuffle unconsumed. */
    private void select(AppCompatActivity a, int id) {
        Menu menu = menu(a);
        assertNotNull(menu.findItem(id));
        // Reaches items inside submenus too; the frame afterwards lets the screen apply the
        // choice.
        menu.performIdentifierAction(id, 0);
        frame();
    }

    private void assertChecked(AppCompatActivity a, int... ids) {
        Menu menu = menu(a);
        for (int id : ids) {
            assertTrue(a.getResources().getResourceEntryName(id), menu.findItem(id).isChecked());
        }
    }

    private void assertShared(AppCompatActivity a, String text) {
        // Takes the next started activity off the queue, so each share is checked once.
        Intent sent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals(text, sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Long-presses the row and returns the context menu the window shows for it. */
    private AlertDialog contextMenu(RecyclerView list, int position) {
        // The long press must be handled; the context menu then shows as the latest dialog.
        assertTrue(row(list, position).performLongClick());
        frame();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static List<String> titles(AlertDialog menu) {
        List<String> titles = new ArrayList<>();
        ListView items = menu.getListView();
        // The context menu's list adapter holds the MenuItems themselves, so their titles are read
        // directly.
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            titles.add(String.valueOf(((MenuItem) items.getAdapter().getItem(i)).getTitle()));
        }
        return titles;
    }

    private void choose(AlertDialog menu, int index) {
        ListView items = menu.getListView();
        // Clicks by position and item id without a view, as a tap on the row does.
        items.performItemClick(null, index, items.getAdapter().getItemId(index));
        frame();
    }

    /** The shown track-info dialog, or null. */
    private static Dialog trackInfo() {
        Dialog d = ShadowDialog.getLatestDialog();
        // A showing dialog that holds title_text is the track-info dialog, which tells it apart
        // from the context menu that shows first.
        return d != null && d.isShowing() && d.findViewById(R.id.title_text) != null ? d : null;
    }
}
