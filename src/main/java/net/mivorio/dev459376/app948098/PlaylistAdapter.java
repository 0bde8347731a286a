/*
 * Shows a Playlist in a RecyclerView: each row gets its item's title, in bold when the row is the
 * playlist's current index, and a status line built from the cache API's download status and
 * progress. setPlaylist and setCacheApi swap a source and rebind every row. Row holders pass taps
 * and context-menu requests to the two listeners. Either source may be null: no playlist gives
 * zero rows, and no cache API gives no status.
 */
package net.mivorio.dev459376.app948098;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per playlist item, with its title and its download or play status. A tap opens the
 * item, a long press opens its context menu; positions are playlist indexes.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ItemHolder> {

    public interface OnItemClickListener {
        void openEpisode(int position);
    }

    public interface OnContextMenuListener {
        void populateContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final OnItemClickListener clickListener;
    private final OnContextMenuListener contextMenuListener;
    /**
     * May be null until setPlaylist is called; getItem and getItemCount then report nothing.
     */
    private Playlist playlist;
    private AudioCacheApi cacheApi;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener,
                           OnContextMenuListener contextMenuListener, Playlist playlist, AudioCacheApi cacheApi) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.cacheApi = cacheApi;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // notifyDataSetChanged is used because the new list may differ in size and content at
        // every position.
        notifyDataSetChanged();
    }

    public void setCacheApi(AudioCacheApi cacheApi) {
        this.cacheApi = cacheApi;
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
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Rows opt into this divider decoration through Dividable, which ItemHolder implements.
        recyclerView.addItemDecoration(new SelectiveDividerItemDecoration(context, null, LinearLayoutManager.VERTICAL));
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.playlist_item, parent, false);
        return new ItemHolder(view);
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {
        AudioItem item = getItem(position);
        // Playlist.getItem returns null for a position outside the list, so the holder is left as
        // it was.
        if (item == null) {
            return;
        }
        holder.titleView.setText(item.title);
        // The playlist is non-null here because an item was found; a current index of -1 matches
        // no row.
        boolean current = position == playlist.getCurrentIndex();
        holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        CharSequence status = "";
        if (cacheApi != null) {
            // The status text starts empty. A known download status sets it, and a positive
            // progress is then appended as formatted time. For example, status text S and progress
            // p give "S " plus the formatted p; no status gives the formatted p alone; neither
            // gives an empty line.
            CacheItem.DownloadStatus downloadStatus = cacheApi.getStatus(item.uri);
            if (downloadStatus != null) {
                status = downloadStatus.getDisplayText(context);
            }
            int progress = cacheApi.getProgress(item.uri);
            if (progress > 0) {
                status = TextUtils.isEmpty(status) ? FormatUtils.formatMillis(progress)
                        : status + " " + FormatUtils.formatMillis(progress);
            }
        }
        holder.statusView.setText(status);
        // GONE, not INVISIBLE, so a row without status takes no space for the second line.
        holder.statusView.setVisibility(TextUtils.isEmpty(status) ? View.GONE : View.VISIBLE);
    }

    class ItemHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener,
            SelectiveDividerItemDecoration.Dividable {
        final TextView titleView;
        final TextView statusView;

        ItemHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.item_title);
            statusView = (TextView) itemView.findViewById(R.id.item_status);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                // getAdapterPosition may be RecyclerView.NO_POSITION (-1) while a layout update is
                // pending; it is passed on unchanged, and Playlist.getItem(-1) gives null.
                clickListener.openEpisode(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            if (contextMenuListener != null) {
                // The menu is filled by the listener for the row's current adapter position, which
                // is also its playlist index.
                contextMenuListener.populateContextMenu(menu, getAdapterPosition());
            }
        }

        @Override
        public boolean isDividable() {
            return true;
        }
    }
}
