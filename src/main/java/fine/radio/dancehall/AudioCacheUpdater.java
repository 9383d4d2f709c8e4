/*
 * Applies one change to a cache file on the IntentService worker thread: it marks KEY as
 * downloaded at PATH with status DOWNLOADED, then writes the whole map back. It edits the map
 * AudioCacheService already holds when there is one, so memory and file end up alike. Otherwise it
 * reads the file, or starts a new map when the file does not exist. It runs in the foreground with
 * ioNotification, which AudioCacheSaver also posts under the same id.
 */
package fine.radio.dancehall;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded at PATH in the named cache file (extra AUDIO_CACHE_FILENAME),
 * then broadcasts SAVED, CANCELLED or ERROR with every extra it was given.
 */
public class AudioCacheUpdater extends IntentService {

    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    } // AudioCacheUpdater

    @Override
    public void onCreate() {
        super.onCreate();
        // Started as a foreground service, so it must show that it runs.
        startForeground(R.id.audio_cache_io_notification, ioNotification(this));
    } // onCreate

    /**
     * What the cache's file services show while they run in the foreground.
     */
    static Notification ioNotification(Context context) {
        // Uses AudioCacheService's cache notification channel and the system download icon, with
        // no title or text.
        return new NotificationCompat.Builder(context, AudioCacheService.AUDIO_CACHE_MANAGER_NOTIFICATION_CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_download).build();
    } // ioNotification

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    } // onDestroy

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action returns at once and sends no broadcast.
        if (!"fine.radio.dancehall.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
        String cacheFile = intent.getStringExtra("fine.radio.dancehall.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("fine.radio.dancehall.extra.KEY");
        String path = intent.getStringExtra("fine.radio.dancehall.extra.PATH");
        String result = "ERROR";
        if (cancelled) {
            result = "CANCELLED";
        } else if (cacheFile != null && cacheFile.length() > 0 && key != null && path != null) {
            // Reached only with a non-empty file name and a non-null key and path; otherwise the
            // result stays ERROR.
            try {
                // The map in memory is the newest; else the file's; else a new one.
                AudioCacheMap map = AudioCacheService.getCache(cacheFile);
                if (map == null) {
                    try {
                        // A file that exists but cannot be read throws an IOException to the outer
                        // catch, giving ERROR rather than a new map.
                        map = AudioCacheMap.readFile(this, cacheFile);
                    } catch (FileNotFoundException e) {
                        map = new AudioCacheMap(null);
                    }
                }
                map.setPath(key, path);
                map.setDownloaded(key, true);
                // The status is set last, so a status listener on the map already sees the new
                // path and downloaded flag.
                map.setStatus(key, CacheItem.DownloadStatus.DOWNLOADED);
                map.writeFile(this, cacheFile);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("fine.radio.dancehall.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied, so receivers can match the broadcast to its KEY and PATH.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    } // onHandleIntent

} // AudioCacheUpdater
