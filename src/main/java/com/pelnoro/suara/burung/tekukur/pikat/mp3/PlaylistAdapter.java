/*
 * Binds a Playlist to RecyclerView rows and forwards row taps and context-menu creation to the
 * owner's listeners with the row's adapter position. The adapter shares the playlist object with
 * its owner, so a new current index or playbackState shows only after setPlaylist or another
 * notify call.
 */
package com.pelnoro.suara.burung.tekukur.pikat.mp3;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist one row per track: title, description and, on the current row, a marker for
 * the playlist's playback state. A tap selects the row; a long-press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemSelectionListener {
        void onItemClick(int position);
    }

    public interface ItemContextMenuListener {
        void onCreatePlaylistContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemSelectionListener selectionListener;
    private final ItemContextMenuListener contextMenuListener;
    /**
     * Package-private and may be null, which shows no rows; onBindViewHolder runs only when
     * getItemCount is positive.
     */
    Playlist playlist;

    public PlaylistAdapter(Context context, ItemSelectionListener selectionListener,
                           ItemContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.selectionListener = selectionListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, which is also how a new current track or playback state reaches the
        // markers.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(R.layout.playlist_row, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // getItem gives null for a position past the end, e.g. after items shrank without a
        // notify; the row is then drawn blank.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item != null ? item.title : null);

        String description = item != null ? item.description : null;
        holder.description.setText(description);
        // GONE takes no space, so an empty or null description leaves only the title.
        holder.description.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);

        // Only the current row shows a marker: play while playing or preparing, pause while paused
        int marker = 0;
        // No row matches when the current index is -1 or out of range; Stopped falls to default
        // with no marker.
        if (playlist.isCurrentIndex(position) && playlist.playbackState != null) {
            switch (playlist.playbackState) {
                case Preparing:
                case Playing:
                    marker = R.drawable.ic_play_arrow_black_24dp;
                    break;
                case Paused:
                    marker = R.drawable.ic_pause_black_24dp;
                    break;
                default:
                    break;
            }
        }

        // Rows are recycled, so both branches set image and visibility, or a reused row would keep
        // the last row's marker.
        if (marker != 0) {
            holder.marker.setImageResource(marker);
            holder.marker.setVisibility(View.VISIBLE);
        } else {
            holder.marker.setImageDrawable(null);
            // INVISIBLE rather than GONE keeps the marker's space in the layout.
            holder.marker.setVisibility(View.INVISIBLE);
        }
    }

    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView marker;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.playlist_row_title);
            description = (TextView) row.findViewById(R.id.playlist_row_description);
            marker = (ImageView) row.findViewById(R.id.playlist_row_marker);
            // The holder listens itself, so the position is looked up at click time, not bind
            // time.
            row.setOnClickListener(this);
            // A long-press opens the activity's context menu for this row
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (selectionListener != null) {
                // getAdapterPosition is NO_POSITION (-1) while adapter updates are pending or the
                // row is being removed, and is passed on unchanged.
                selectionListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            if (contextMenuListener != null) {
                contextMenuListener.onCreatePlaylistContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
