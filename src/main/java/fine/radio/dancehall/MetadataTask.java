/*
 * Opens the given URI in a MediaMetadataRetriever on the background thread and turns its title
 * into StreamMetadata, falling back to the empty metadata on any failure.
 */
package fine.radio.dancehall;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads a file's title from its metadata.
 */
public class MetadataTask extends TrackInfoTask<String> {

    public MetadataTask(Listener listener) {
        super(listener);
    } // MetadataTask

    @Override
    protected StreamMetadata doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first URI is read; http and https go through the overload with an empty
            // header map, anything else is taken as a local path.
            if (uris[0].startsWith("http://") || uris[0].startsWith("https://")) {
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(uris[0]);
            }
            return fromRetriever(retriever);
        } catch (RuntimeException e) {
            return StreamMetadata.empty();
        } finally {
            // A failure in release is swallowed so it cannot replace the result already chosen.
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    } // doInBackground

    static StreamMetadata fromRetriever(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        // A missing or empty title gives the shared empty metadata rather than an object with an
        // empty songTitle.
        if (title == null || title.length() == 0) return StreamMetadata.empty();
        StreamMetadata metadata = new StreamMetadata();
        metadata.songTitle = title;
        return metadata;
    } // fromRetriever

} // MetadataTask
