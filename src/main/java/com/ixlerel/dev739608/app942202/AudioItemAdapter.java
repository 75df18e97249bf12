/*
 * Adapts a Playlist to a RecyclerView: the row count and titles come straight from the playlist,
 * and each row's marker is shown for the playlist's current index. Each ViewHolder forwards taps
 * and context-menu creation to the adapter's listeners, with its adapter position. setPlaylist
 * swaps the list and redraws every row, since no finer change notifications are sent.
 */
package com.ixlerel.dev739608.app942202;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a {@link Playlist}, one row each, with a mark on the list's current track.
 * Taps and context menus of the rows go to the listeners with the row's position.
 */
public class AudioItemAdapter extends RecyclerView.Adapter<AudioItemAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int pos);
    }

    public interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int pos);
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    private Playlist playlist;

    public AudioItemAdapter(Context context, OnItemClickListener clickListener,
                            OnItemContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The track at the position, or null when there is none. */
    public AudioItem getItem(int pos) {
        // A null playlist or an out-of-range position, such as RecyclerView.NO_POSITION (-1),
        // gives null rather than throwing.
        return playlist != null && playlist.isValidIndex(pos) ? playlist.getItem(pos) : null;
    }

    @Override
    public int getItemCount() {
        // Without a playlist the list shows no rows.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.audio_item_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // A missing track shows an empty title instead of leaving the recycled row's old text.
        holder.title.setText(item != null ? item.title : "");
        // INVISIBLE rather than GONE keeps the marker's space, so titles stay aligned whether or
        // not the row is current.
        holder.currentMark.setVisibility(playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
    }

    class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final View currentMark;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            currentMark = itemView.findViewById(R.id.current_mark);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition is RecyclerView.NO_POSITION (-1) while the row is being removed;
            // getItem returns null for it.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
