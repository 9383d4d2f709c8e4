/*
 * Binds a Playlist to RecyclerView rows of title and description. Each holder forwards its tap and
 * its context menu request, with the row's current adapter position, to the two listeners passed
 * in. Which row is current is read from the playlist at bind time, so a change of current track
 * shows only after the rows are rebound, for example through setPlaylist.
 */
package fine.radio.dancehall;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist, the current track in bold. A tap selects a track; a long press opens
 * its context menu.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {

    public interface OnTrackClickListener {
        void onTrackSelected(int position);
    }

    public interface OnTrackContextMenuListener {
        void onCreateTrackMenu(ContextMenu menu, int position);
    }

    /**
     * May be null, which shows an empty list.
     */
    public Playlist playlist;
    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener menuListener;

    public TrackListAdapter(Context context, OnTrackClickListener clickListener,
                            OnTrackContextMenuListener menuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    } // TrackListAdapter

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, so a new current track is restyled too.
        notifyDataSetChanged();
    } // setPlaylist

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    } // getItemCount

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(inflater.inflate(R.layout.audio_track_row, parent, false));
    } // onCreateViewHolder

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        // The bold text and the activated state both come from the one isCurrentIndex check, so
        // they always agree.
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setText(item.title);
        // The typeface is set in both cases because holders are reused; without NORMAL a recycled
        // row could stay bold.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        holder.itemView.setActivated(current);
    } // onBindViewHolder

    class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        /**
         * The holder itself listens for taps and menu requests, set once per inflated row.
         */
        TrackViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.track_row_title);
            description = (TextView) view.findViewById(R.id.track_row_description);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition reflects moves since binding and can be RecyclerView.NO_POSITION
            // (-1) while an update is pending; the value is passed on unchecked.
            clickListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
            // The listener fills the menu; the same position rule as onClick applies.
            menuListener.onCreateTrackMenu(menu, getAdapterPosition());
        }
    } // TrackViewHolder

} // TrackListAdapter
