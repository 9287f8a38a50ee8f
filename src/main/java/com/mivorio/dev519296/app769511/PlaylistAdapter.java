/*
 * Feeds a Playlist's items into a RecyclerView, one inflated playlist_item row each, and reports
 * taps and long-press menus back by item index. The current item's row is bold and shows the
 * player state, while other rows hide that line. A null playlist gives no rows, and setPlaylist
 * swaps the playlist and redraws every row.
 */
package com.mivorio.dev519296.app769511;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist: title and description; the current item also shows the player state.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder>
{
    public interface OnItemClickListener {
        void onItemClick(int itemIndex);
    }

    public interface OnContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int itemIndex);
    }

    private final Context context;
    private final OnItemClickListener clickListener;
    private final OnContextMenuListener contextMenuListener;
    /**
     * Public; assigning it directly skips notifyDataSetChanged, so rows are not redrawn by that
     * assignment.
     */
    public Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener, OnContextMenuListener contextMenuListener, Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Returning 0 for a null playlist keeps onBindViewHolder from being called without one.
        return this.playlist == null ? 0 : this.playlist.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(this.context).inflate(R.layout.playlist_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        AudioItem item = this.playlist.itemAt(position);
        // Decided at bind time, so a change of current index shows once the affected rows are
        // bound again.
        boolean current = (position == this.playlist.currentIndex());
        holder.title.setText(item == null ? null : item.title);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item == null ? null : item.description);
        // Status text is set only for the current row; a recycled row keeps old text, but the next
        // line hides it.
        if (current) {
            holder.status.setText(this.context.getString(R.string.playlist_item_state, String.valueOf(this.playlist.playerState)));
        }
        holder.status.setVisibility(current ? View.VISIBLE : View.GONE);
    }

    final class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final TextView title;
        final TextView description;
        final TextView status;

        ViewHolder(View view) {
            super(view);
            this.title = (TextView) view.findViewById(R.id.playlist_item_title);
            this.description = (TextView) view.findViewById(R.id.playlist_item_description);
            this.status = (TextView) view.findViewById(R.id.playlist_item_status);
            view.setOnClickListener(this);
            // A long press opens this row's context menu; the activity's onContextItemSelected
            // receives the selection.
            view.setOnCreateContextMenuListener(this);
            view.setLongClickable(true);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the data is changing,
            // and that value is passed on unchanged as the index.
            PlaylistAdapter.this.clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // The same position rule as onClick applies; the listener adds the row's menu entries.
            PlaylistAdapter.this.contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
