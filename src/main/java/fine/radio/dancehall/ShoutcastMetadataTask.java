/*
 * Fetches a Shoutcast status page in the background and turns its single comma-separated line into
 * a StreamMetadata for the listener that TrackInfoTask calls. doInBackground builds the page
 * address from the stream URI and reads the whole body as UTF-8. parse strips HTML tags and splits
 * the fields. Every failure, from the network or from the page's format, ends as the shared empty
 * instance, so the listener always gets a value.
 */
package fine.radio.dancehall;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a station's status page, /7.html at the stream's host and port:
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 */
public class ShoutcastMetadataTask extends TrackInfoTask<String> {

    public ShoutcastMetadataTask(Listener listener) {
        super(listener);
    } // ShoutcastMetadataTask

    @Override
    protected StreamMetadata doInBackground(String... uris) {
        try {
            Uri stream = Uri.parse(uris[0]);
            // Only the scheme, host and port are kept: a stream at port 8000 under any path maps
            // to /7.html on port 8000, and a URI with no port passes -1, which URL treats as the
            // scheme's default.
            URL status = new URL(stream.getScheme(), stream.getHost(), stream.getPort(), "/7.html");
            // Connect and read timeouts are both 15 seconds.
            HttpURLConnection connection = HttpDownloads.openConnection(status.toString(), null, "Mozilla/5.0", 15000, 15000);
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) body.write(buffer, 0, n);
            } finally {
                in.close();
                connection.disconnect();
            }
            return parse(body.toString("UTF-8"));
        } catch (IOException | RuntimeException e) {
            return StreamMetadata.empty();
        }
    } // doInBackground

    /**
     * The song title is the rest of the line, commas and all; a page of another form gives empty().
     */
    static StreamMetadata parse(String html) {
        // The split stops at seven parts so commas in the title stay in the last field:
        // "3,1,9,100,5,128,Artist - Song, Live" gives bitrate 128 and title "Artist - Song, Live".
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) return StreamMetadata.empty();
        StreamMetadata metadata = new StreamMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.streamStatus = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return StreamMetadata.empty();
        }
        metadata.songTitle = fields[6].trim();
        return metadata;
    } // parse

} // ShoutcastMetadataTask
