/*
 * Declares the cache operations on entries keyed by download URI, plus a listener for status
 * changes.
 */
package fine.radio.dancehall;

/**
 * What an audio cache offers: an entry per download URI, with its status and file.
 */
public interface AudioCacheManager {

    /**
     * Receives the URI and its new status whenever an entry's status is set.
     */
    interface CacheStatusListener {
        void onStatusChanged(String uri, CacheItem.DownloadStatus status);
    }

    CacheItem getItem(String key);

    void setStatus(String key, CacheItem.DownloadStatus status);

    boolean hasEntry(String key);

    boolean download(String downloadUri);

    boolean isDownloaded(String downloadUri);

    String getFilePath(String downloadUri);

    void setDownloaded(String key, boolean downloaded);

    void setProgress(String key, int progress);

} // AudioCacheManager
