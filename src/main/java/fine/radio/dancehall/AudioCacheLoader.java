/*
 * Loads one cache file per request on the IntentService worker thread. AudioCacheMap.readFile
 * parses the file, AudioCacheService.putCache stores the map under the file name, and a local
 * broadcast reports the outcome as the suffix of its action. The request's MERGE_AND_DELETE flag,
 * false when absent, is echoed back for the receiver to act on.
 */
package fine.radio.dancehall;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads an audio cache file (extra FILENAME) into a map, puts it in AudioCacheService's table and
 * broadcasts LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Volatile because onDestroy sets it on the main thread while the worker thread reads it.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    } // AudioCacheLoader

    @Override
    public void onDestroy() {
        // A load still running when the service is stopped ends as cancelled.
        cancelled = true;
        super.onDestroy();
    } // onDestroy

    @Override
    protected void onHandleIntent(Intent intent) {
        String cacheFile = intent.getStringExtra(AudioCacheService.FILENAME_EXTRA);
        // ERROR remains for any IOException or RuntimeException, including a file that is not a
        // cache file.
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheMap.readFile(this, cacheFile);
            // A stop during the read leaves the service's table untouched and reports CANCELLED.
            if (!cancelled) AudioCacheService.putCache(cacheFile, map);
            result = cancelled ? "CANCELLED" : "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent("fine.radio.dancehall.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.FILENAME_EXTRA, cacheFile);
        broadcast.putExtra(AudioCacheService.MERGE_AND_DELETE_EXTRA,
                intent.getBooleanExtra(AudioCacheService.MERGE_AND_DELETE_EXTRA, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    } // onHandleIntent

} // AudioCacheLoader
