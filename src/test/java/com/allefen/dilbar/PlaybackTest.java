/*
 * Each test opens one real screen, waits until its six rows are listed and the service holds the
 * playlist, then drives it through view clicks, context menus, the options menu and the seek bar's
 * listener. Results are read both from the screen's views and from the shared AudioService and
 * Playlist. Time moves only through host.advance and host.step, and ShadowMediaPlayer gives every
 * track 2 s unless a test sets its own media info, so finishTrack can move the clock to just past
 * a track's end. The controller field holds the opened screen, and tearDown destroys it.
 */
package com.allefen.dilbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Playback and ringtone jobs through the real screens bound to the real AudioService;
 * every track "lasts" 2 s under ShadowMediaPlayer.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Duration given to every data source; the seek bar maximum, the "0:02" total and finishTrack
     * all derive from it.
     */
    private static final int TRACK_MS = 2000;
    private AppHost host;
    private AudioService service;
    /**
     * The one screen a test opens; tearDown pauses, stops and destroys it if set.
     */
    private ActivityController<? extends Activity> controller;

    @Before
    public void setUp() throws Exception {
        LoopbackServer.start();
        // No preparation delay, so a clicked track plays at once; the preparation test replaces
        // this with a 500 ms delay.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        host = new AppHost();
        service = host.audioService;
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /** Starts the screen and waits until its playlist (with the expanded feed) is listed. */
    private <A extends Activity> A open(Class<A> cls) {
        controller = Robolectric.buildActivity(cls).setup();
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        // On failure the message lists the paths the loopback server was asked for, showing
        // whether the feed was reached.
        assertTrue("playlist shown; loopback requests " + LoopbackServer.REQUESTS, host.runUntil(() ->
                list.getAdapter() != null && list.getAdapter().getItemCount() == 6 && service.getPlaylist() != null, 20000));
        return cls.cast(controller.get());
    }

    private View row(Activity a, int position) {
        RecyclerView list = a.findViewById(R.id.recycler);
        // Scrolling first gives an off-screen row a view holder; the 100 ms advance lets that
        // layout run.
        list.scrollToPosition(position);
        host.advance(Duration.ofMillis(100));
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // Clicks usually post work to the service and back; step runs it before the caller reads
        // the state.
        host.step();
    }

    private void clickRow(Activity a, int position) {
        row(a, position).performClick();
        host.step();
    }

    /** Long-presses the row and picks the labelled entry of its context menu. */
    private void contextMenu(Activity a, int position, int label) {
        // performLongClick returns true only when a listener handled it; the context menu is then
        // the latest dialog, and its entry is found by label text, not position.
        assertTrue(row(a, position).performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (items.getAdapter().getItem(i).toString().equals(a.getString(label))) {
                shadowOf(menu).clickOnItem(i);
                host.step();
                return;
            }
        }
        throw new AssertionError("no menu entry " + a.getString(label));
    }

    /** Runs the clock to just past the end of the current track. */
    private void finishTrack() {
        // For example, at position 1200 this advances 2000 - 1200 + 50 = 850 ms; a position of -1,
        // before preparation, is clamped to 0 and gives 2050 ms.
        host.advance(Duration.ofMillis(TRACK_MS - Math.max(0, service.getCurrentPosition()) + 50));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void playPauseResumeAndStopFollowedByTheControls() {
        Audio417854 a = open(Audio417854.class);
        SeekBar seekBar = a.findViewById(R.id.seekbar);
        View time = a.findViewById(R.id.time_current);

        // With no track chosen, play starts the first row, "Morning Tone".
        click(a, R.id.play); // no track chosen yet: the first one
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Morning Tone", text(a, R.id.track_title));
        assertTrue(shown(a, R.id.pause) && !shown(a, R.id.play));
        host.advance(Duration.ofMillis(1200)); // the screen polls the position every second
        // 1.2 s in, the elapsed time reads 0:01 and the total 0:02, because 2000 ms shows as whole
        // seconds.
        assertEquals("0:01", text(a, R.id.time_current));
        assertEquals("0:02", text(a, R.id.time_total));
        assertEquals(TRACK_MS, seekBar.getMax());
        assertTrue(seekBar.getProgress() >= 1000);

        click(a, R.id.pause);
        int pausedAt = service.getCurrentPosition();
        assertEquals(AudioService.State.Paused, service.getState());
        assertTrue(shown(a, R.id.play) && !shown(a, R.id.pause));
        List<Integer> blink = new ArrayList<>();
        // Four samples half a second apart while paused must include both visible and invisible.
        for (int i = 0; i < 4; i++) {
            host.advance(Duration.ofMillis(500));
            blink.add(time.getVisibility());
        }
        assertTrue("elapsed time blinks: " + blink, blink.contains(View.VISIBLE) && blink.contains(View.INVISIBLE));
        assertEquals(pausedAt, service.getCurrentPosition());

        click(a, R.id.play); // resumes where it paused
        assertEquals(AudioService.State.Playing, service.getState());
        host.advance(Duration.ofMillis(300));
        // At least 300 ms past the paused point, but still before the track's 2 s end.
        assertTrue(service.getCurrentPosition() >= pausedAt + 300 && service.getCurrentPosition() < TRACK_MS);
        assertEquals(View.VISIBLE, time.getVisibility());

        clickRow(a, 2);
        assertEquals("Evening Tone", text(a, R.id.track_title));
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertEquals(View.VISIBLE, row(a, 2).findViewById(R.id.track_playing).getVisibility());

        // Stop is an options-menu item, not a view, hence clickMenuItem.
        shadowOf(a).clickMenuItem(R.id.stop);
        host.step();
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals(a.getString(R.string.no_track), text(a, R.id.track_title));
        assertEquals("0:00", text(a, R.id.time_current));
        assertEquals(0, seekBar.getProgress());
        assertTrue(shown(a, R.id.play));
        assertEquals(View.GONE, row(a, 2).findViewById(R.id.track_playing).getVisibility());
    }

    @Test
    public void nextPreviousAndFinishedTracksFollowRepeatAndShuffle() {
        Audio417873 a = open(Audio417873.class);
        clickRow(a, 0);
        Playlist p = service.getPlaylist();
        click(a, R.id.next);
        assertEquals("Whistle Two", text(a, R.id.track_title));
        click(a, R.id.prev);
        // Next from row 0 gives 1, prev returns to 0, and the second prev wraps to row 5.
        click(a, R.id.prev); // wraps to the last track
        assertEquals(5, p.getCurrentIndex());
        assertEquals(AudioService.State.Playing, service.getState());

        clickRow(a, 4); // repeat off: on to the next, and stop after the last
        finishTrack();
        assertEquals(5, p.getCurrentIndex());
        assertEquals(AudioService.State.Playing, service.getState());
        finishTrack();
        assertEquals(AudioService.State.Stopped, service.getState());

        // Each click moves the repeat mode one step: off to one track, then all tracks, then off
        // again.
        click(a, R.id.indicator_repeat); // one track
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        clickRow(a, 1);
        finishTrack();
        assertEquals(1, p.getCurrentIndex());
        assertEquals(AudioService.State.Playing, service.getState());
        assertTrue(service.getCurrentPosition() < 500); // started again

        click(a, R.id.indicator_repeat); // all tracks: the last wraps to the first
        clickRow(a, 5);
        finishTrack();
        assertEquals(0, p.getCurrentIndex());
        assertEquals(AudioService.State.Playing, service.getState());

        click(a, R.id.indicator_repeat); // off again
        clickRow(a, 2);
        click(a, R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        List<Integer> order = new ArrayList<>();
        // Calling next manually size times walks the shuffled order and wraps back to row 2; with
        // six rows, order holds six indices and the last is 2.
        for (int i = 1; i <= p.size(); i++) { // the shuffled order, read off the playlist (wraps back to 2)
            p.next(Playlist.AdvanceMode.MANUAL);
            order.add(p.getCurrentIndex());
        }
        assertEquals(2, p.getCurrentIndex());
        // The first size - 1 finished tracks must follow the recorded order; with repeat off,
        // finishing the last one stops playback.
        for (int i = 0; i < p.size() - 1; i++) {
            finishTrack();
            assertEquals("track " + i + " of " + order, (int) order.get(i), p.getCurrentIndex());
            assertEquals(AudioService.State.Playing, service.getState());
        }
        finishTrack();
        assertEquals(AudioService.State.Stopped, service.getState());
    }

    @Test
    public void seekBarDragSeeksThePlayingAndThePausedTrack() {
        Audio417872 a = open(Audio417872.class);
        SeekBar seekBar = a.findViewById(R.id.seekbar);
        clickRow(a, 1);
        assertEquals("Bell C", text(a, R.id.track_title));
        // The foreground notification's content intent must open the playing screen and mark that
        // it came from the notification.
        Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Audio417872.class.getName(), open.getComponent().getClassName()); // the screen that plays
        assertTrue(open.getBooleanExtra("fromNotification", false));
        SeekBar.OnSeekBarChangeListener user = shadowOf(seekBar).getOnSeekBarChangeListener();
        // fromUser = true makes the call count as a drag; the service's POSITION_CHANGED then sets
        // the bar, and 1500 ms shows as 0:01.
        user.onProgressChanged(seekBar, 1500, true); // the user drags the thumb to 1.5 s
        host.step();
        assertTrue(service.getCurrentPosition() >= 1500 && service.getCurrentPosition() < 1600);
        assertEquals(1500, seekBar.getProgress()); // from the service's POSITION_CHANGED
        assertEquals("0:01", text(a, R.id.time_current));

        click(a, R.id.pause);
        // A drag while paused moves the position, so play resumes near 500 ms, not at the paused
        // point.
        user.onProgressChanged(seekBar, 500, true);
        host.step();
        click(a, R.id.play); // resumes from the dragged-to place
        assertEquals(AudioService.State.Playing, service.getState());
        assertTrue(service.getCurrentPosition() >= 500 && service.getCurrentPosition() < 700);
    }

    @Test
    public void setsRingtoneNotificationAndAlarmThroughThePermissionSteps() {
        // Mounted storage, and WRITE_SETTINGS left at the default mode so it is not yet granted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_DEFAULT); // not yet allowed
        Audio417872 a = open(Audio417872.class);
        Uri before = RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_RINGTONE);

        contextMenu(a, 0, R.string.audio_context_menu_ringtone);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // "allow modifying settings?"
        host.step();
        // The positive button sends the user to the system's write-settings page; granting there
        // and returning RESULT_OK makes the screen ask for storage permission next.
        ShadowActivity.IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_SETTINGS); // the user allows it there
        shadowOf(a).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest storage = shadowOf(a).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Delivering the granted result by hand completes the last step, after which the service
        // sets the ringtone.
        a.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertSoundSet(a, RingtoneManager.TYPE_RINGTONE, before, "Bell A", R.string.ringtone, MediaStore.Audio.AudioColumns.IS_RINGTONE);

        // Permissions held now: the other two go straight to the service.
        contextMenu(a, 1, R.string.audio_context_menu_notification_sound);
        assertSoundSet(a, RingtoneManager.TYPE_NOTIFICATION, null, "Bell C", R.string.notification_sound,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION);
        contextMenu(a, 2, R.string.audio_context_menu_alarm_sound);
        assertSoundSet(a, RingtoneManager.TYPE_ALARM, null, "Bell E", R.string.alarm_sound, MediaStore.Audio.AudioColumns.IS_ALARM);

        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_ALARM);
        // Row 3 is the live stream; the screen shows a toast naming the sound type and the alarm
        // default stays as it was.
        contextMenu(a, 3, R.string.audio_context_menu_alarm_sound); // the live stream: the screen refuses it
        assertEquals(a.getString(R.string.unable_to_set_live_stream, a.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertEquals(alarm, RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_ALARM));
    }

    /** The service's toast, the track registered in MediaStore with the type's flag, and the default moved. */
    private void assertSoundSet(Activity a, int type, Uri before, String title, int typeName, String flag) {
        String toast = a.getString(R.string.sound_set, title, a.getString(typeName));
        // Up to 10 s of host time for the service's toast.
        assertTrue("toast " + ShadowToast.getTextOfLatestToast(),
                host.runUntil(() -> toast.equals(ShadowToast.getTextOfLatestToast()), 10000));
        Uri now = RingtoneManager.getActualDefaultRingtoneUri(a, type);
        assertNotNull(now);
        assertNotEquals(before, now);
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(a.getContentResolver()).getInsertStatements();
        // The newest insert is taken to be the track's registration, whose title and type flag
        // must match.
        ContentValues registered = inserts.get(inserts.size() - 1).getContentValues();
        assertEquals(title, registered.getAsString(MediaStore.MediaColumns.TITLE));
        assertTrue(registered.getAsBoolean(flag));
    }

    @Test
    public void aFailingTrackIsSkippedAndPlaybackGivesUpAfterThePlaylistSize() {
        AtomicInteger attempts = new AtomicInteger();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            attempts.incrementAndGet();
            // A null MediaInfo for the stream URL is how this test makes that one source fail
            // while every other one plays.
            return ds.equals(DataSource.toDataSource(LoopbackServer.BASE + "/stream/417854")) ? null : new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0);
        });
        Audio417854 a = open(Audio417854.class);
        clickRow(a, 3); // the stream cannot be opened: on to the next track
        // Clicking row 3 lands on row 4, still playing.
        assertEquals(4, service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.State.Playing, service.getState());

        // Now every source fails, and each attempt is counted.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            attempts.incrementAndGet();
            return null;
        });
        shadowOf(a).clickMenuItem(R.id.repeat_mode_all); // would go round for ever without the limit
        // Reset after the menu click, so only attempts made after the row click are counted.
        attempts.set(0);
        clickRow(a, 2);
        // With repeat all on, the service tries each of the six tracks once and then stops, rather
        // than cycling for ever.
        assertEquals(service.getPlaylist().size(), attempts.get());
        assertEquals(AudioService.State.Stopped, service.getState());
        // The title line names the clicked track, "Noon Tone", in the error text.
        assertEquals(a.getString(R.string.error_playing_track, "Noon Tone"), text(a, R.id.track_title));
    }

    @Test
    public void noPositionUntilPreparedPauseWhilePreparingAndNoSeekInALiveStream() {
        // Every source now needs 500 ms to prepare, so a click leaves the service in Preparing
        // first.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 500));
        Audio417873 a = open(Audio417873.class);
        // No position before any track is chosen, and none while preparing.
        assertEquals(-1, service.getCurrentPosition());
        clickRow(a, 0);
        assertEquals(AudioService.State.Preparing, service.getState());
        assertEquals(-1, service.getCurrentPosition());
        assertEquals("Whistle One", text(a, R.id.track_title));
        // 700 ms is past the 500 ms preparation, yet the paused hold keeps the track at position
        // 0.
        click(a, R.id.pause); // held: it does not start once prepared
        host.advance(Duration.ofMillis(700));
        assertEquals(AudioService.State.Paused, service.getState());
        assertEquals(0, service.getCurrentPosition());
        click(a, R.id.play);
        assertEquals(AudioService.State.Playing, service.getState());

        clickRow(a, 3); // the live stream: no duration, and a drag does not seek
        host.advance(Duration.ofMillis(700));
        // The stream row reports no duration, even though its media info gives 2000 ms, and the
        // total shows 0:00.
        assertEquals(-1, service.getDuration());
        assertEquals("0:00", text(a, R.id.time_total));
        SeekBar seekBar = a.findViewById(R.id.seekbar);
        int at = service.getCurrentPosition();
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        host.step();
        // The drag to 1500 ms is ignored, so the position only moves on from where it was.
        assertTrue(service.getCurrentPosition() >= at && service.getCurrentPosition() < 1500);

        shadowOf(a).clickMenuItem(R.id.stop);
        host.step();
        // Stopping takes the position back to -1.
        assertEquals(-1, service.getCurrentPosition());
    }
}
