/*
 * Runs file downloads one request at a time on the IntentService worker thread, reading the source
 * URI, target path, accept header, refused content types and overwrite flag from each request's
 * extras. downloadFile resolves the target file, holds a WiFi lock and hands the connection to
 * HttpDownloads with a DownloadProgressListener that broadcasts progress locally. onStartCommand
 * runs on the main thread and can flag the running download cancelled before its own cancel intent
 * is queued. onHandleIntent then reports a cancelled, downloaded or error outcome through
 * LocalBroadcastManager. The volatile fields are shared between those two threads.
 */
package fine.radio.dancehall;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService
{
    /**
     * Set by a matching cancel request or by onDestroy, and cleared at the start of each request;
     * read after downloadFile returns to choose the cancelled broadcast over success.
     */
    private volatile boolean cancelled;
    /**
     * URI of the running request, compared by onStartCommand against the URI in a cancel intent.
     */
    private volatile String fromUri;
    /**
     * Timestamp of the running request; 0 means the request carried none.
     */
    private volatile long timestamp;

    // Local broadcast manager.
    android.support.v4.content.LocalBroadcastManager broadcastManager;

    // Progress listener.
    DownloadProgressListener progressListener;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    /**
     * Returns the resolved target file, the existing file unchanged when overwrite is false and it
     * exists, or null for null arguments or after an IOException has been broadcast as an error.
     * The IllegalArgumentException for an unguessable name is not caught here.
     */
    private File downloadFile(String fromUri,
                              String toPath,
                              String acceptHeader,
                              Collection<String> unacceptableContentTypes,
                              boolean overwrite,
                              Intent intent)
    {
        if (fromUri == null || toPath == null)
            return null;

        // Get target pathname.
        File target = new File(toPath);

        // Figure out filename.
        if (target.isDirectory())
        {
            // When toPath is a directory, the name comes from the URI; for example a URI ending in
            // "/show.mp3" gives "show.mp3" inside that directory.
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            else
                target = new File(target, filename);
        }

        // Do we need to download?
        if (!overwrite && target.exists())
            return target;

        // Acquire a WiFi lock for the duration of the download.
        final WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        if (wifiLock != null)
        {
            // Not reference-counted, so the single release in finally frees the lock however many
            // times acquire ran.
            wifiLock.setReferenceCounted(false);

            try
            {
                // If acquire throws UnsupportedOperationException it is only logged and the
                // download goes on without the lock.
                wifiLock.acquire();
            }
            catch (UnsupportedOperationException e)
            {
                e.printStackTrace();
            }
        }

        try
        {
            // Broadcast download started.
            String targetPath = target.getAbsolutePath();
            // Each broadcast carries the request's own extras plus the URI and resolved absolute
            // path, so receivers can match it to the request they sent.
            final Intent downloadingIntent = new Intent();
            downloadingIntent.setAction("fine.radio.dancehall.FileDownloader.broadcast.DOWNLOADING");
            downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null)
                downloadingIntent.putExtras(intent.getExtras());
            downloadingIntent.putExtra("fine.radio.dancehall.extra.FROM_URI", fromUri);
            downloadingIntent.putExtra("fine.radio.dancehall.extra.TO_PATH", targetPath);
            broadcastManager.sendBroadcast(downloadingIntent);

            // Start download.
            final Intent progressIntent = new Intent(intent);
            // Kept in the field so onStartCommand and onDestroy can set its cancelled flag while
            // the download is running.
            progressListener = new DownloadProgressListener(fromUri, progressIntent);

            final DownloadProgressListener progressListener = this.progressListener;

            if (fromUri == null)
                throw new IllegalArgumentException("spec cannot be null");

            HttpURLConnection connection = HttpDownloads.openConnection(fromUri,
                                                                       acceptHeader,
                                                                       null,
                                                                       30000,
                                                                       60000);
            if (connection != null)
            {
                // A content type on the refused list is raised as FileNotFoundException, so it
                // takes the same error broadcast path as any other I/O failure.
                if (unacceptableContentTypes != null &&
                    HttpDownloads.isUnacceptableContentType(connection, unacceptableContentTypes))
                    throw new FileNotFoundException("Unacceptable content-type.");

                // HttpDownloads receives the listener's cancelled flag as the return value of each
                // onProgress call.
                HttpDownloads.download(connection, target, progressListener);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), intent);
            // Null tells onHandleIntent not to broadcast success.
            target = null;
        }
        finally
        {
            // Release WiFi lock.
            if (wifiLock != null && wifiLock.isHeld())
                wifiLock.release();
        }

        return target;
    }

    /**
     * Same extras scheme as the other broadcasts, but with no target path.
     */
    private void broadcastCancelled(String fromUri, Intent requestIntent)
    {
        Intent intent = new Intent();
        intent.setAction("fine.radio.dancehall.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null)
            intent.putExtras(requestIntent.getExtras());
        intent.putExtra("fine.radio.dancehall.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The message comes from the exception or a string resource and may be null.
     */
    private void broadcastError(String fromUri, String message, Intent intent)
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction("fine.radio.dancehall.FileDownloader.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            errorIntent.putExtras(intent.getExtras());
        errorIntent.putExtra("fine.radio.dancehall.extra.FROM_URI", fromUri);
        errorIntent.putExtra("fine.radio.dancehall.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(errorIntent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Created here, before any onHandleIntent call, because every broadcast goes through it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Flags the running download so the listener stops broadcasting progress and the request
        // ends as cancelled.
        cancelled = true;
        if (progressListener != null)
            progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A cancel was handled in onStartCommand; it is no download.
        if ("fine.radio.dancehall.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        // Reset per request so a cancel aimed at an earlier download does not carry into this one.
        cancelled = false;
        fromUri = intent.getStringExtra("fine.radio.dancehall.extra.FROM_URI");
        timestamp = intent.getLongExtra("fine.radio.dancehall.extra.TIMESTAMP", 0L);
        String toPath = intent.getStringExtra("fine.radio.dancehall.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("fine.radio.dancehall.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableContentTypes =
                intent.getStringArrayListExtra("fine.radio.dancehall.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true when the extra is absent.
        boolean overwrite = intent.getBooleanExtra("fine.radio.dancehall.extra.OVERWRITE", true);

        // Missing URI or path is reported as an error and nothing is downloaded.
        if (fromUri == null || toPath == null)
        {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        // Download the file.
        File targetFile = downloadFile(fromUri,
                                       toPath,
                                       acceptHeader,
                                       unacceptableContentTypes,
                                       overwrite,
                                       intent);

        // Cancelled?
        if (cancelled)
        {
            // The cancel outcome wins even when downloadFile returned a finished file.
            broadcastCancelled(fromUri, intent);
            return; // Suppress success notice.
        }

        // Broadcast success.
        if (targetFile != null)
        {
            // Send complete message.
            String filepath = targetFile.getAbsolutePath();
            // The path sent is the resolved one, which may include a name guessed from the URI.
            final Intent downloadedIntent = new Intent();
            downloadedIntent.setAction("fine.radio.dancehall.FileDownloader.broadcast.DOWNLOADED");
            downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null)
                downloadedIntent.putExtras(intent.getExtras());
            downloadedIntent.putExtra("fine.radio.dancehall.extra.FROM_URI", fromUri);
            downloadedIntent.putExtra("fine.radio.dancehall.extra.TO_PATH", filepath);
            broadcastManager.sendBroadcast(downloadedIntent);
        }
    }

    /**
     * Runs on the main thread for every start, so a cancel takes effect while onHandleIntent is
     * still busy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if (action != null && action.equals("fine.radio.dancehall.FileDownloader.action.CANCEL"))
            {
                // Validate timestamp.
                String fromUri = intent.getStringExtra("fine.radio.dancehall.extra.FROM_URI");
                long requestTimestamp = intent.getLongExtra("fine.radio.dancehall.extra.TIMESTAMP", 0);
                // A cancel applies when either side has no timestamp or the cancel is not older
                // than the running request; with a running timestamp of 1000, a cancel stamped 999
                // is ignored, while 1000 or 0 applies.
                boolean timestampValid = requestTimestamp == 0 ||
                                         timestamp == 0 || requestTimestamp >= timestamp;
                // A null URI cancels whatever is running; an empty string matches nothing;
                // otherwise the URI must equal the running one.
                if (fromUri == null ||
                        (fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampValid))
                {
                    // Cancel the running download; onHandleIntent tells of it when it ends, and
                    // the queued ones still run.
                    cancelled = true;
                    if (progressListener != null)
                        progressListener.cancelled = true;
                }
            }
        }

        // The cancel intent is still queued here, and onHandleIntent returns at once when it
        // reaches it.
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Broadcasts progress for one download and carries the flag that tells HttpDownloads to stop.
     */
    private final class DownloadProgressListener implements HttpDownloads.ProgressListener
    {
        volatile boolean cancelled;
        private long totalBytes;
        private String fromUri;
        private Intent baseIntent;

        DownloadProgressListener(String fromUri, Intent baseIntent)
        {
            this.fromUri = fromUri;
            this.baseIntent = baseIntent;
        }

        @Override
        public final int getChunkSize()
        {
            // Five percent of the total, but never under 2 MiB; 104857600 total bytes gives
            // 5242880, while 10485760 or an unset total of 0 gives 2097152.
            return Math.max((int) (totalBytes * 0.05), 2 * 1048576);
        }

        @Override
        public final boolean onProgress(long progressBytes)
        {
            // Once cancelled, no further progress is broadcast.
            if (!cancelled)
            {
                final Intent intent = new Intent();
                intent.setAction("fine.radio.dancehall.FileDownloader.broadcast.PROGRESS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (baseIntent != null)
                    intent.putExtras(baseIntent.getExtras());
                intent.putExtra("fine.radio.dancehall.extra.FROM_URI", fromUri);
                intent.putExtra("fine.radio.dancehall.extra.PROGRESS_BYTES", progressBytes);
                intent.putExtra("fine.radio.dancehall.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(intent);
            }

            // The return value passes the cancel state back to HttpDownloads on every chunk.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes)
        {
            // Set by HttpDownloads; until then it is 0 and the chunk size stays at the minimum.
            this.totalBytes = totalBytes;
        }
    }
}
