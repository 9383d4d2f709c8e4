/*
 * Runs the deletions in doInBackground and hands the combined result to the callback on the main
 * thread in onPostExecute.
 */
package fine.radio.dancehall;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports whether every one went.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteCallback {
        void onResult(boolean success);
    }

    private final FileDeleteCallback callback;

    public FileDeleter(FileDeleteCallback callback) {
        this.callback = callback;
    } // FileDeleter

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A path that does not exist counts as deleted; &= keeps going through later paths
            // after a failure, but the result stays false.
            success &= !file.exists() || file.delete();
        }
        return success;
    } // doInBackground

    @Override
    protected void onPostExecute(Boolean success) {
        // A null callback is allowed; the result is then dropped.
        if (callback != null) callback.onResult(success);
    } // onPostExecute

} // FileDeleter
