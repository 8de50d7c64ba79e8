/*
 * Binds a Playlist to RecyclerView rows. onCreateViewHolder inflates a row and wires its tap and
 * long press to the two listeners, and onBindViewHolder fills the title, description and state
 * from playlist.getItem and playlist.playerState. The adapter keeps no copy of the tracks, so a
 * change to the playlist shows only after setPlaylist or another notify call. Both listeners
 * receive an adapter position, which they resolve against the same playlist.
 */
package com.ixnovia.hiebmotiva;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each with title and description; the current track's row
 * tells whether it is loading, playing or paused. A tap plays a row, a long press opens its
 * context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * Holds the three TextViews found once per inflated row, so binding a reused row needs no view
     * lookups.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView titleView;
        final TextView descriptionView;
        final TextView stateView;

        ViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.row_title);
            descriptionView = (TextView) itemView.findViewById(R.id.row_description);
            stateView = (TextView) itemView.findViewById(R.id.row_state);
        }
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener contextMenuListener;
    /**
     * Also public: assigning it directly skips notifyDataSetChanged, so the rows stay as they were
     * until something notifies.
     */
    public Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
            ContextMenuListener contextMenuListener, Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, since the new list may differ in length and in every item.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // With no playlist yet the list is empty, and onBindViewHolder is never asked for a row.
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(LayoutInflater.from(context)
                .inflate(R.layout.audio_list_row, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at the moment of the tap rather than captured here, because
                // the holder is recycled for other rows.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        // An item with a null or empty title shows its uri instead.
        holder.titleView.setText((item.title != null && item.title.length() > 0) ? item.title : item.uri);
        holder.descriptionView.setText(item.description);
        // Zero stands for no state text; non-current rows keep it, as does any player state other
        // than the three below.
        int stateText = 0;
        if (playlist.isCurrent(position)) {
            switch (playlist.playerState) {
                case Preparing:
                    stateText = R.string.track_state_preparing;
                    break;
                case Playing:
                    stateText = R.string.track_state_playing;
                    break;
                case Paused:
                    stateText = R.string.track_state_paused;
                    break;
                default:
                    break;
            }
        }
        // For example, the current row while Paused shows the paused string. Every other row hides
        // the state view with GONE, so it takes no room.
        holder.stateView.setText((stateText != 0) ? context.getString(stateText) : "");
        holder.stateView.setVisibility((stateText != 0) ? View.VISIBLE : View.GONE);
    }
}
