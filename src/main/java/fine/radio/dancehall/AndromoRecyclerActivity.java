/*
 * Lists the rows of a cursor in a vertical RecyclerView on the toolbar layout
 * R.layout.recycler_activity. Subclasses hand in cursors through swapCursor, which owns them from
 * then on: it closes the cursor it replaces and refreshes the whole list. The private adapter
 * moves the shared cursor to each bound position and reads the columns title, description, pubdate
 * and thumb by name. It loads the thumb URL through Glide.
 */
package fine.radio.dancehall;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

/**
 * A screen that lists the rows of a cursor: title, description, date and thumbnail.
 */
public abstract class AndromoRecyclerActivity extends AndromoActivity {

    protected RecyclerView recyclerView;
    /**
     * Built with the activity and holding no cursor, so the list is empty until swapCursor is
     * called.
     */
    private final CursorAdapter adapter = new CursorAdapter();

    @Override
    protected void setContentView() {
        setContentView(R.layout.recycler_activity);
    } // setContentView

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    } // isToolbarEnabled

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate has already run setContentView(), so the recycler view exists here.
        super.onCreate(savedInstanceState);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    } // onCreate

    /**
     * Shows the rows of the cursor; null empties the list. The old cursor is closed.
     */
    public void swapCursor(Cursor cursor) {
        // Closing only a different cursor lets the same one be passed again without closing it
        // under the list.
        if (adapter.cursor != null && adapter.cursor != cursor) adapter.cursor.close();
        adapter.cursor = cursor;
        adapter.notifyDataSetChanged();
    } // swapCursor

    private class CursorAdapter extends RecyclerView.Adapter<RowHolder> {
        Cursor cursor;

        @Override
        public int getItemCount() {
            // A closed cursor counts as empty, so the list never reads from it.
            return cursor != null && !cursor.isClosed() ? cursor.getCount() : 0;
        }

        @Override
        public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RowHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.youtube_item, parent, false));
        }

        @Override
        public void onBindViewHolder(RowHolder holder, int position) {
            // The adapter shares one cursor, so it must be moved to each row before reading.
            cursor.moveToPosition(position);
            // getColumnIndexOrThrow throws IllegalArgumentException when a column is missing.
            holder.title.setText(cursor.getString(cursor.getColumnIndexOrThrow("title")));
            holder.description.setText(cursor.getString(cursor.getColumnIndexOrThrow("description")));
            holder.pubdate.setText(cursor.getString(cursor.getColumnIndexOrThrow("pubdate")));
            Glide.with(AndromoRecyclerActivity.this).load(cursor.getString(cursor.getColumnIndexOrThrow("thumb")))
                    .into(holder.thumb);
        }
    } // CursorAdapter

    private static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final TextView pubdate;
        final ImageView thumb;

        RowHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.item_title);
            description = (TextView) view.findViewById(R.id.item_description);
            pubdate = (TextView) view.findViewById(R.id.item_pubdate);
            thumb = (ImageView) view.findViewById(R.id.item_thumb);
        }
    } // RowHolder

} // AndromoRecyclerActivity
