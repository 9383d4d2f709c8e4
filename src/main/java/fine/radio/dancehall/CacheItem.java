/*
 * Holds one download's state: whether it is stored, its file path, its progress and its step in
 * the download and playback lifecycle.
 */
package fine.radio.dancehall;

/**
 * The cache entry of one download URI.
 */
public class CacheItem {

    public enum DownloadStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * Every empty() caller gets this one instance, so a write to its fields is seen by all of
     * them.
     */
    private static final CacheItem EMPTY = new CacheItem();

    /**
     * The file is downloaded and on storage.
     */
    public boolean cached;
    public DownloadStatus status = DownloadStatus.NONE;
    public String filePath = "";
    public int progress;

    /**
     * The shared entry that stands for "not in the cache".
     */
    public static CacheItem empty() {
        return EMPTY;
    } // empty

} // CacheItem
