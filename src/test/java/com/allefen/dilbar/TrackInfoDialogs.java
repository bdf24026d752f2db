package com.allefen.dilbar;

import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Opens and closes a screen's track info dialogs as a user does, for the track-info tests. */
final class TrackInfoDialogs {

    private TrackInfoDialogs() {
    }

    /** Long-presses the row and chooses "Track info" from its context menu. */
    static void chooseTrackInfo(AppHost host, AppCompatActivity a, int row) {
        RecyclerView list = a.findViewById(R.id.recycler);
        // The row must be laid out first, or findViewHolderForAdapterPosition gives null and this
        // throws.
        step(host);
        assertTrue(list.findViewHolderForAdapterPosition(row).itemView.performLongClick());
        // The context menu shows only after the main looper runs.
        step(host);
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Items are matched by title, not by position, so reordering the menu does not break
            // this.
            if (a.getString(R.string.audio_context_menu_track_info).equals(
                    String.valueOf(((MenuItem) items.getAdapter().getItem(i)).getTitle()))) {
                items.performItemClick(null, i, items.getAdapter().getItemId(i));
                return;
            }
        }
        throw new AssertionError("no track info in the context menu");
    }

    /** The track info dialog when it is the one showing, else null. */
    static Dialog info() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Only the info dialog has title_text, so a progress dialog or context menu on top gives
        // null.
        return d != null && d.isShowing() && d.findViewById(R.id.title_text) != null ? d : null;
    }

    /**
     * Closes the info dialog with OK and drops it, so that the next showing is prepared afresh as on
     * a device (Robolectric runs onPrepareDialog only when it creates the dialog).
     */
    static void dismissInfo(AppHost host, AppCompatActivity a) {
        ((android.support.v7.app.AlertDialog) info()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        step(host);
        // The info dialog is managed under id 2. Without removal, the next showing reuses it
        // unprepared.
        a.removeDialog(2);
    }

    static String text(Dialog d, int id) {
        // This throws if the id is missing or is not a TextView.
        return String.valueOf(((TextView) d.findViewById(id)).getText());
    }

    private static void step(AppHost host) {
        host.advance(Duration.ofMillis(100));
    }
}
