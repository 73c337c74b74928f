/*
 * Binds a Playlist to a RecyclerView. getItemCount and getItem read the playlist the adapter
 * holds, and a null playlist shows as no rows. onCreateViewHolder inflates the row layout given to
 * the constructor. Each ViewHolder hands its row's adapter position to one of the two listeners
 * when the row is tapped or its context menu is built. setPlaylist swaps the data and rebinds
 * every row.
 */
package com.lanrimex.lagurockbaratoffline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks as rows (R.id.list_title, R.id.list_description). A tap selects the
 * track, a long press opens the track's context menu, and the current track's row is selected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
    public interface ItemClickListener {
        void onItemSelected(int position);
    }

    /**
     * Called each time a row's context menu is built, with that row's position, so the menu can
     * differ per track.
     */
    public interface ContextMenuListener {
        void populateContextMenu(ContextMenu menu, int listIndex);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    /**
     * Each row is inflated from this layout, and the ViewHolder looks up list_title and
     * list_description in it.
     */
    private final int rowLayoutRes;
    /**
     * May be null. getItem then returns null and getItemCount returns 0, so no row is bound.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                           Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, so the selected highlight follows the new playlist's current
        // index.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself; parent only supplies
        // the layout params.
        return new ViewHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Selection is set on every bind because rows are recycled, and a reused row would
        // otherwise keep the highlight of the track it showed before.
        holder.itemView.setSelected(playlist.isCurrentIndex(position));
    }

    /**
     * Not static, so each holder can reach the adapter's clickListener and menuListener.
     */
    public class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        ViewHolder(View row) {
            super(row);
            title = row.findViewById(R.id.list_title);
            description = row.findViewById(R.id.list_description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read when the row is tapped, not when it was bound, so it matches
            // the row's place after any inserts or moves.
            clickListener.onItemSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.populateContextMenu(menu, getAdapterPosition());
        }
    }
}
