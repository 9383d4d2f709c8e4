/*
 * Maps each key, a download URI, to a mutable CacheItem held in a ConcurrentHashMap, so the
 * loader, saver and updater services can use a map from their worker threads. Getters never return
 * null: a missing or null key yields CacheItem.empty(). Setters create the entry on demand and
 * ignore a null key. writeFile and readFile move the whole map to and from an app-private file in
 * one binary layout: version, count, then for each entry its key, cached flag, status name, path
 * and progress. Only setStatus tells the status listener.
 */
package fine.radio.dancehall;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache: a CacheItem for each download URI, kept in a file by the cache loader and saver.
 */
public class AudioCacheMap {

    public interface CacheDeleteListener {
        void onDeleteResult(String from, String path, boolean success);
    }

    /**
     * A shared map without listeners; anything set on it is seen by every user of EMPTY.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * read() rejects a file whose first int differs from this value.
     */
    private static final int FILE_VERSION = 1;

    private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    public CacheDeleteListener deleteListener;
    public AudioCacheManager.CacheStatusListener statusListener;

    public AudioCacheMap(CacheDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    } // AudioCacheMap

    public boolean contains(String key) {
        // The null check matters because ConcurrentHashMap throws NullPointerException for a null
        // key.
        return key != null && items.containsKey(key);
    } // contains

    public CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    } // getItem

    private CacheItem entry(String key) {
        // Get, then put if absent, so the first setter on a key creates its entry; callers check
        // the key for null first because the map rejects it.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    } // entry

    public CacheItem.DownloadStatus getStatus(String key) {
        return getItem(key).status;
    } // getStatus

    /**
     * Sets the status and tells the status listener.
     */
    public void setStatus(String key, CacheItem.DownloadStatus status) {
        if (key == null) return;
        entry(key).status = status;
        // The listener runs on the caller's thread, after the status is stored.
        if (statusListener != null) statusListener.onStatusChanged(key, status);
    } // setStatus

    public void setDownloaded(String key, boolean downloaded) {
        if (key != null) entry(key).cached = downloaded;
    } // setDownloaded

    public boolean isDownloaded(String key) {
        return getItem(key).cached;
    } // isDownloaded

    public void setProgress(String key, int progress) {
        if (key != null) entry(key).progress = progress;
    } // setProgress

    public String getFilePath(String key) {
        return getItem(key).filePath;
    } // getFilePath

    public void setPath(String key, String path) {
        if (key != null) entry(key).filePath = path;
    } // setPath

    /**
     * The folder the downloads go to, in the app's folder on external storage.
     */
    public String getDirectory() {
        // The folder is only named here; nothing here creates it.
        return new File(Environment.getExternalStorageDirectory(), "Android/data/fine.radio.dancehall/files/audio_cache")
                .getAbsolutePath();
    } // getDirectory

    /**
     * A file in the cache folder named after the URI's last segment, prefixed by the URI's hash so
     * that two URIs never share a file.
     */
    public String makeFilePath(String uri) {
        String segment = Uri.parse(uri).getLastPathSegment();
        String name = Integer.toHexString(uri.hashCode()) + "_"
                + (segment != null ? segment.replaceAll("[^A-Za-z0-9._-]", "_") : "audio");
        return new File(getDirectory(), name).getAbsolutePath();
    } // makeFilePath

    /**
     * Takes in every entry of the other map; where both have one, the other's wins.
     */
    public void mergeFrom(AudioCacheMap other) {
        // putAll copies references, so for merged keys both maps then share the same CacheItem
        // objects.
        if (other != null && other != this) items.putAll(other.items);
    } // mergeFrom

    /**
     * Writes the map to the named file of the app's files folder.
     */
    public void writeFile(Context context, String fileName) throws IOException {
        // MODE_PRIVATE replaces any earlier content; close() in finally flushes the buffer and
        // frees the file even when write fails.
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(fileName, Context.MODE_PRIVATE)));
        try {
            write(out);
        } finally {
            out.close();
        }
    } // writeFile

    /**
     * Reads the named file of the app's files folder; FileNotFoundException when there is none.
     */
    public static AudioCacheMap readFile(Context context, String fileName) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
        try {
            return read(in);
        } finally {
            in.close();
        }
    } // readFile

    public void write(DataOutputStream out) throws IOException {
        // The field order here must match read() exactly; the version comes first so read can
        // reject other layouts.
        out.writeInt(FILE_VERSION);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            out.writeUTF(e.getKey());
            out.writeBoolean(item.cached);
            out.writeUTF(item.status.name());
            // A null path is saved as an empty string, so it reads back as "" rather than null.
            out.writeUTF(item.filePath != null ? item.filePath : "");
            out.writeInt(item.progress);
        }
    } // write

    /**
     * Reads a map written by write(); IOException when the file is not one.
     */
    public static AudioCacheMap read(DataInputStream in) throws IOException {
        if (in.readInt() != FILE_VERSION) throw new IOException("Not an audio cache file");
        AudioCacheMap map = new AudioCacheMap(null);
        for (int count = in.readInt(); count > 0; count--) {
            String key = in.readUTF();
            CacheItem item = new CacheItem();
            item.cached = in.readBoolean();
            try {
                // An unknown status name becomes an IOException, so callers see one failure type
                // for any bad file.
                item.status = CacheItem.DownloadStatus.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException("Not an audio cache file", e);
            }
            item.filePath = in.readUTF();
            item.progress = in.readInt();
            // The map that is read has no delete or status listener set.
            map.items.put(key, item);
        }
        return map;
    } // read

} // AudioCacheMap
