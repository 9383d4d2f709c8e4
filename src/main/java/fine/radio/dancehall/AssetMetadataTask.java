/*
 * Reads a bundled asset's title metadata on the task's background thread and passes a
 * StreamMetadata on through TrackInfoTask. MetadataTask.fromRetriever builds it from a
 * MediaMetadataRetriever set to the asset's region, and any RuntimeException gives
 * StreamMetadata.empty() instead. The retriever and the descriptor are released in every case.
 */
package fine.radio.dancehall;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads a bundled file's title from its metadata.
 */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetMetadataTask(Listener listener) {
        super(listener);
    } // AssetMetadataTask

    @Override
    protected StreamMetadata doInBackground(AssetFileDescriptor... fds) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(fds[0].getFileDescriptor(), fds[0].getStartOffset(), fds[0].getLength());
            return MetadataTask.fromRetriever(retriever);
        } catch (RuntimeException e) {
            return StreamMetadata.empty();
        } finally {
            try {
                retriever.release();
                fds[0].close();
            } catch (Exception ignored) {
            }
        }
    } // doInBackground

} // AssetMetadataTask
