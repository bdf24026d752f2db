package com.allefen.dilbar;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each, from the row layout the screen passes. A row shows the
 * track's title, its description and a now-playing marker on the current track. A click on a row
 * goes to the click listener; a long press opens the row's context menu, which the context-menu
 * listener fills.
 *
 * Row layouts hold the views track_title (TextView), track_description (TextView) and
 * track_playing (ImageView).
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    /**
     * Receives row clicks.
     */
    public interface OnItemClickListener {
        /** Called with the clicked row's position (RecyclerView.NO_POSITION if it has none). */
        void onItemClick(int position);
    }

    /**
     * Fills the context menu of a long-pressed row.
     */
    public interface ContextMenuListener {
        /** Called with the menu to fill and the row's position (RecyclerView.NO_POSITION if it has none). */
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * The views of one row.
     */
    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final ImageView playing;

        RowHolder(View row) {
            super(row);
            // A layout may lack any of these views; each is then null and skipped when binding.
            title = (TextView) row.findViewById(R.id.track_title);
            description = (TextView) row.findViewById(R.id.track_description);
            playing = (ImageView) row.findViewById(R.id.track_playing);
        }
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * May be null; the list is then empty.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, OnItemClickListener clickListener,
            ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * Shows another playlist (or none) and redraws the list.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, since the old and new playlists are not compared.
        notifyDataSetChanged();
    }

    /**
     * Returns the track at the position, or null when there is no playlist or the position is
     * outside it.
     */
    public AudioItem getItem(int position) {
        // Guards against positions that are stale or NO_POSITION (-1) when passed in from the
        // listeners.
        if (playlist == null || position < 0 || position >= playlist.size()) {
            return null;
        }
        return playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        // A null playlist shows zero rows.
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // False leaves attaching to RecyclerView while still using the parent's layout params.
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickListener != null) {
                    // The position is read at click time, not at bind time, so a row that has
                    // moved reports its current place, or NO_POSITION while the list changes.
                    clickListener.onItemClick(holder.getAdapterPosition());
                }
            }
        });
        // Setting this listener also makes the row long-clickable: a long press opens the menu.
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                if (contextMenuListener != null) {
                    // Read at press time for the same reason as in the click listener.
                    contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        String title = item != null ? item.title : null;
        String description = item != null ? item.description : null;
        if (holder.title != null) {
            holder.title.setText(title);
        }
        if (holder.description != null) {
            holder.description.setText(description);
            // An empty or null description collapses its view so the title takes the row.
            holder.description.setVisibility(TextUtils.isEmpty(description) ? View.GONE : View.VISIBLE);
        }
        if (holder.playing != null) {
            // The marker shows on the current track while it is loaded, dimmed while paused.
            AudioService.State state = playlist != null ? playlist.playerState : null;
            // A non-null item implies the playlist is non-null, since getItem returns null without
            // one.
            boolean nowPlaying = item != null && playlist.isCurrentIndex(position)
                    && state != null && state != AudioService.State.Stopped;
            holder.playing.setVisibility(nowPlaying ? View.VISIBLE : View.GONE);
            // Alpha is reset on every bind, because recycled rows keep the value set for the row
            // they showed before.
            holder.playing.setAlpha(state == AudioService.State.Paused ? 0.5f : 1f);
        }
    }
}
