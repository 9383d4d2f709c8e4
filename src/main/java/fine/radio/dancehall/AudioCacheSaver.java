/*
 * Saves one cache map per request on the IntentService worker thread. It takes the map that
 * AudioCacheService holds under the request's FILENAME and writes it with AudioCacheMap.writeFile
 * to the app-private file of that name. It runs in the foreground with the shared cache I/O
 * notification. A local broadcast carrying FILENAME names the outcome as the suffix of its action.
 */
package fine.radio.dancehall;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes AudioCacheService.getCache(FILENAME) to that file and broadcasts SAVED, CANCELLED or
 * ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    } // AudioCacheSaver

    @Override
    public void onCreate() {
        super.onCreate();
        // Started as a foreground service, so it must show that it runs.
        startForeground(R.id.audio_cache_io_notification, AudioCacheUpdater.ioNotification(this));
    } // onCreate

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    } // onDestroy

    @Override
    protected void onHandleIntent(Intent intent) {
        String cacheFile = intent.getStringExtra(AudioCacheService.FILENAME_EXTRA);
        AudioCacheMap map = AudioCacheService.getCache(cacheFile);
        String result = "ERROR";
        // No stored map gives ERROR; a stop gives CANCELLED whether or not a map exists, and
        // nothing is written.
        if (map != null && !cancelled) {
            try {
                map.writeFile(this, cacheFile);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (cancelled) {
            result = "CANCELLED";
        }
        // For example, the action fine.radio.dancehall.AudioCacheSaver.broadcast.SAVED.
        Intent broadcast = new Intent("fine.radio.dancehall.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.FILENAME_EXTRA, cacheFile);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    } // onHandleIntent

} // AudioCacheSaver
