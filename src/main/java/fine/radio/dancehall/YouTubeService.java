/*
 * Downloads an Atom feed on the IntentService worker thread and turns each entry into a row of
 * column values. Those rows are upserted under one channel id through the ContentResolver, and
 * that channel's rows whose video id the feed no longer lists can optionally be deleted.
 * onHandleIntent fixes the order: starting broadcast, HTTP fetch, parse, store, then processed
 * broadcast. parse only reads the stream into plain ContentValues, so the connection is closed
 * before any database work begins. Network and XML failures skip the store step but still end with
 * the processed broadcast.
 */
package fine.radio.dancehall;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Fetches a channel's Atom feed (extra URL) and writes its entries into the channel's items
 * (CHANNEL_ID); with REMOVE_ITEMS_NOT_IN_FEED the items no longer in the feed go. Broadcasts
 * FEED_STARTING, then FEED_PROCESSED, both with URL.
 */
public class YouTubeService extends IntentService {

    public YouTubeService() {
        super("YouTubeService");
    } // YouTubeService

    @Override
    protected void onHandleIntent(Intent intent) {
        String url = intent.getStringExtra("URL");
        // -1 when the extra is absent; the value is then used unchanged as the channel id of every
        // row written, matched and deleted.
        long channelId = intent.getLongExtra("CHANNEL_ID", -1);
        broadcast("fine.radio.dancehall.intent.action.FEED_STARTING", url, true);
        try {
            // A failure to connect or read surfaces as IOException, which skips storing.
            HttpURLConnection connection = HttpDownloads.openConnection(url, "application/atom+xml", null, 30000, 60000);
            List<ContentValues> entries;
            InputStream in = connection.getInputStream();
            try {
                entries = parse(in);
            } finally {
                // Closing and disconnecting run even when parse throws, so a malformed feed does
                // not leave the connection open.
                in.close();
                connection.disconnect();
            }
            // Reached only after a parse that found the Atom feed element, so a failed fetch never
            // rewrites or deletes stored items.
            store(channelId, entries, intent.getBooleanExtra("REMOVE_ITEMS_NOT_IN_FEED", false));
        } catch (IOException | XmlPullParserException e) {
            // Failures are only logged; no error broadcast is sent, so receivers get the same
            // FEED_PROCESSED either way.
            e.printStackTrace();
        }
        broadcast("fine.radio.dancehall.intent.action.FEED_PROCESSED", url, false);
    } // onHandleIntent

    /**
     * Both broadcasts carry the feed URL, and STARTING tells the two payloads apart; setPackage
     * limits delivery to this app's own receivers.
     */
    private void broadcast(String action, String url, boolean starting) {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.setPackage(getPackageName());
        broadcast.putExtra("URL", url);
        broadcast.putExtra("STARTING", starting);
        sendBroadcast(broadcast);
    } // broadcast

    /**
     * The feed element and entry titles count only when they carry this namespace URI.
     */
    private static final String ATOM = "http://www.w3.org/2005/Atom";

    /**
     * One row of values per entry: video_id, title, description, pubdate, thumb. The parser reads
     * names without their namespace prefixes. IOException when the document is not an Atom feed.
     */
    static List<ContentValues> parse(InputStream in) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        // Needed for getNamespace to return the URI that the feed and title checks compare with
        // ATOM.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        // A null encoding lets the parser detect it from the document itself.
        parser.setInput(in, null);
        List<ContentValues> entries = new ArrayList<ContentValues>();
        ContentValues entry = null;
        // Set by a feed element anywhere in the document, but checked only after the whole stream
        // is read, so a non-Atom document is parsed fully before being rejected.
        boolean atom = false;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            // Null for text and document events; every comparison puts the literal first, so a
            // null name simply matches nothing.
            String name = parser.getName();
            if (event == XmlPullParser.START_TAG) {
                if ("feed".equals(name) && ATOM.equals(parser.getNamespace())) {
                    atom = true;
                } else if ("entry".equals(name)) {
                    // Fields are collected only between an entry start and its end; elements
                    // outside an entry are ignored.
                    entry = new ContentValues();
                } else if (entry != null) {
                    // nextText leaves the parser on the element's end tag, so the loop's next()
                    // continues after it. videoId is accepted in any namespace, but only an
                    // Atom-namespace title is taken, so other title elements inside the entry are
                    // skipped.
                    if ("videoId".equals(name)) entry.put("video_id", parser.nextText());
                    else if ("title".equals(name) && ATOM.equals(parser.getNamespace())) entry.put("title", parser.nextText());
                    else if ("published".equals(name)) entry.put("pubdate", parser.nextText());
                    else if ("description".equals(name)) entry.put("description", parser.nextText());
                    else if ("thumbnail".equals(name)) entry.put("thumb", parser.getAttributeValue(null, "url"));
                }
            } else if (event == XmlPullParser.END_TAG && "entry".equals(name) && entry != null) {
                // Entries without a video_id are dropped, which guarantees store a key for its
                // update and delete; for example, an entry with only title and published yields no
                // row.
                if (entry.getAsString("video_id") != null) entries.add(entry);
                entry = null;
            }
        }
        // Rejecting with IOException lets onHandleIntent treat a wrong document like a network
        // failure.
        if (!atom) throw new IOException("Not an Atom feed");
        return entries;
    } // parse

    /**
     * Upserts each entry by first trying an update keyed on channel_id and video_id, inserting
     * only when no row matched. The entries themselves are mutated to add channel_id and
     * last_update, so every row touched in one call shares the same timestamp.
     */
    private void store(long channelId, List<ContentValues> entries, boolean removeOthers) {
        ContentResolver resolver = getContentResolver();
        String channel = Long.toString(channelId);
        String now = DateHelper.getCurrentDate();
        StringBuilder placeholders = new StringBuilder();
        List<String> args = new ArrayList<String>();
        // The channel is the first bound argument, matching the leading channel_id=? of the
        // delete.
        args.add(channel);
        for (ContentValues entry : entries) {
            entry.put("channel_id", channelId);
            entry.put("last_update", now);
            String videoId = entry.getAsString("video_id");
            if (resolver.update(YouTubeContract.ItemContract.CONTENT_URI, entry, "channel_id=? AND video_id=?",
                    new String[] { channel, videoId }) == 0) {
                resolver.insert(YouTubeContract.ItemContract.CONTENT_URI, entry);
            }
            // Placeholders and args grow in step, one per entry; for example, video ids a and b
            // give NOT IN (?,?) bound to channel, a, b.
            placeholders.append(placeholders.length() == 0 ? "?" : ",?");
            args.add(videoId);
        }
        // The delete is limited to this channel's rows; other channels are untouched.
        if (removeOthers) {
            resolver.delete(YouTubeContract.ItemContract.CONTENT_URI,
                    "channel_id=? AND video_id NOT IN (" + placeholders + ")", args.toArray(new String[0]));
        }
    } // store

} // YouTubeService
