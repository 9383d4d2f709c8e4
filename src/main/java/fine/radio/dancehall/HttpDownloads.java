/*
 * Opens checked HTTP connections, tests their content type and streams the body into a file. A
 * caller opens with openConnection, may check the answer with isUnacceptableContentType, then
 * passes the connection to download, which always disconnects it and reports to a ProgressListener
 * that can stop the transfer.
 */
package fine.radio.dancehall;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * HTTP downloads into files, with progress reports.
 */
public final class HttpDownloads {

    /**
     * Told the size first, then the bytes read after each chunk; returning true stops the download.
     */
    public interface ProgressListener {
        int getChunkSize();

        boolean onProgress(long progressBytes);

        void setTotalBytes(long totalBytes);
    }

    private HttpDownloads() { }

    /**
     * Opens a connection and checks the answer: IOException when the server answers with an error.
     */
    public static HttpURLConnection openConnection(String uri, String accept, String userAgent,
                                                   int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        if (accept != null) connection.setRequestProperty("Accept", accept);
        if (userAgent != null) connection.setRequestProperty("User-Agent", userAgent);
        // getResponseCode sends the request, so timeouts and headers must be set before it;
        // connection failures surface here as IOException.
        int code = connection.getResponseCode();
        if (code >= 400) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
        }
        return connection;
    } // openConnection

    /**
     * True when the answer's content type, parameters aside, is one of the given ones.
     */
    public static boolean isUnacceptableContentType(HttpURLConnection connection, Collection<String> types) {
        String contentType = connection.getContentType();
        if (contentType == null) return false;
        // Parameters are cut off before comparing: "text/html; charset=utf-8" becomes "text/html".
        contentType = contentType.split(";")[0].trim();
        for (String type : types) {
            if (type.equalsIgnoreCase(contentType)) return true;
        }
        return false;
    } // isUnacceptableContentType

    /**
     * Reads the answer into the file, reporting after each chunk and at the end. A download that
     * was stopped or broke off leaves no file.
     */
    public static void download(HttpURLConnection connection, File file, ProgressListener listener) throws IOException {
        // getContentLength gives -1 when the server sends no length, so the listener may be told
        // -1.
        listener.setTotalBytes(connection.getContentLength());
        File parent = file.getParentFile();
        // Creates missing folders; when that fails, opening the FileOutputStream below throws.
        if (parent != null) parent.mkdirs();
        boolean stopped = false;
        boolean ended = false;
        InputStream in = connection.getInputStream();
        OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
        try {
            byte[] buffer = new byte[8192];
            long total = 0;
            long reported = 0;
            // The stop flag is tested before each read, so once onProgress returns true no further
            // bytes are read.
            for (int n; !stopped && (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                total += n;
                // With a chunk size of 65536 and full 8192-byte reads, a report goes out after
                // every eighth read (65536, 131072, ...); the chunk size is asked again on each
                // pass.
                if (total - reported >= listener.getChunkSize()) {
                    reported = total;
                    stopped = listener.onProgress(total);
                }
            }
            // The tail since the last report is reported once at the end: 70000 bytes in all after
            // a report at 65536 gives a final onProgress(70000).
            if (!stopped && reported != total) stopped = listener.onProgress(total);
            ended = !stopped;
        } finally {
            out.close();
            in.close();
            connection.disconnect();
            // ended is set only after a full, unstopped read, so a stop or an exception from read,
            // write or onProgress deletes the partial file.
            if (!ended) file.delete();
        }
    } // download

} // HttpDownloads
