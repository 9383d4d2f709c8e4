/*
 * Base for track info lookups. A subclass fetches a StreamMetadata in doInBackground, and
 * onPostExecute hands it to the listener on the main thread. A null result is swapped for the
 * shared empty instance, so the listener never sees null.
 */
package fine.radio.dancehall;

import android.os.AsyncTask;

/**
 * Gets a track's info off the main thread and hands it to the listener.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, StreamMetadata> {

    public interface Listener {
        void onTrackInfo(StreamMetadata metadata);
    }

    private final Listener listener;

    protected TrackInfoTask(Listener listener) {
        this.listener = listener;
    } // TrackInfoTask

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        listener.onTrackInfo(metadata != null ? metadata : StreamMetadata.empty());
    } // onPostExecute

} // TrackInfoTask
