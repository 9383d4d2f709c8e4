/*
 * Drives YouTubeActivity against a local HttpServer that serves an Atom feed kept in an
 * AtomicReference. Each test chooses what the next fetch returns by setting that reference before
 * the service runs. LoopbackYouTubeActivity points the screen at the server through a static URL
 * written in setUp. The tests launch the activity and run the started YouTubeService with
 * Host.runNext. They then wait with Host.await on adapter rows, the action bar subtitle and the
 * content provider's channel and item tables.
 */
package fine.radio.dancehall;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class YouTubeScreenTest {

    /**
     * The app's screen with its feed URL on the test's loopback server.
     */
    public static class LoopbackYouTubeActivity extends YouTubeActivity {
        /**
         * The field is static because Robolectric builds the activity itself, so setUp must write
         * it before each activity is built.
         */
        static String url;

        @Override
        protected String getFeedUrl() {
            return url;
        }
    }

    /**
     * The server's handler thread reads this value while the test thread sets it, hence the
     * AtomicReference.
     */
    private final AtomicReference<String> feed = new AtomicReference<String>();
    private HttpServer server;

    private static String feed(String... videos) {
        // Each id becomes an entry with videoId, "Video <id>" title and "About <id>" description.
        // The published day digit is the id's length, so ids of 1 to 9 characters give distinct,
        // well-formed times.
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><feed xmlns:yt=\"http://www.youtube.com/xml/schemas/2015\""
                + " xmlns:media=\"http://search.yahoo.com/mrss/\" xmlns=\"http://www.w3.org/2005/Atom\"><title>Channel</title>");
        for (String video : videos) {
            xml.append("<entry><id>yt:video:").append(video).append("</id><yt:videoId>").append(video)
                    .append("</yt:videoId><title>Video ").append(video).append("</title><published>2026-01-0")
                    .append(video.length()).append("T10:00:00+00:00</published><media:group><media:title>Video ")
                    .append(video).append("</media:title><media:description>About ").append(video)
                    .append("</media:description></media:group></entry>");
        }
        return xml.append("</feed>").toString();
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port; backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feeds/videos.xml", exchange -> {
            // The body is read on every request, so a later feed.set changes the next fetch
            // without restarting the server.
            byte[] body = feed.get().getBytes("UTF-8");
            exchange.getResponseHeaders().add("Content-Type", "application/atom+xml");
            // The length is the UTF-8 byte count, not the character count.
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
        server.start();
        // The URL is built with the actual port of this test's server.
        LoopbackYouTubeActivity.url = Host.url(server, "/feeds/videos.xml?channel_id=test");
    }

    @After
    public void tearDown() {
        // Each test starts its own server on a new port, so this one is stopped without delay.
        server.stop(0);
    }

    private static int rows(YouTubeActivity activity) {
        // This counts adapter items, which may differ from the children currently laid out.
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount();
    }

    @Test
    public void theFeedIsFetchedListedAndRefreshedAtMostEveryFiveMinutesUnlessForced() {
        feed.set(feed("a", "bb", "ccc"));
        ActivityController<LoopbackYouTubeActivity> first = Robolectric.buildActivity(LoopbackYouTubeActivity.class).setup();
        final YouTubeActivity activity = first.get();
        // The subtitle shows the refreshing text while a fetch is pending and is cleared to null
        // afterwards.
        assertEquals(activity.getString(R.string.refreshing), activity.getSupportActionBar().getSubtitle());
        Host.runNext(YouTubeService.class);
        Host.await(() -> rows(activity) == 3);
        Host.await(() -> activity.getSupportActionBar().getSubtitle() == null);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // The list lays out asynchronously, so this waits for the children before reading row 1,
        // which holds the second entry "bb".
        Host.await(() -> list.getChildCount() == 3);
        TextView title = (TextView) list.getChildAt(1).findViewById(R.id.item_title);
        assertEquals("Video bb", title.getText().toString());
        // The second activity finds the feed updated moments ago, so it starts no service and
        // loads the three stored rows.
        first.pause().stop().destroy();

        final YouTubeActivity second = Robolectric.buildActivity(LoopbackYouTubeActivity.class).setup().get();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
        Host.await(() -> rows(second) == 3);

        feed.set(feed("a", "ccc", "dddd"));
        // A menu refresh forces a fetch inside the five minutes. The new feed drops "bb" and adds
        // "dddd", so the stored ids must read a,ccc,dddd, which also shows that stale items are
        // removed.
        shadowOf(second).clickMenuItem(R.id.refresh);
        Host.runNext(YouTubeService.class);
        Host.await(() -> rows(second) == 3 && videoIds().equals("a,ccc,dddd"));
    }

    private static String lastUpdate() {
        // Reads last_update from the first channel row.
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                YouTubeContract.ChannelContract.CONTENT_URI, new String[] { "last_update" }, null, null, null);
        c.moveToFirst();
        String lastUpdate = c.getString(0);
        c.close();
        return lastUpdate;
    }

    private static String videoIds() {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(YouTubeContract.ItemContract.CONTENT_URI,
                new String[] { "video_id" }, null, null, "video_id");
        StringBuilder ids = new StringBuilder();
        while (c.moveToNext()) ids.append(ids.length() == 0 ? "" : ",").append(c.getString(0));
        c.close();
        return ids.toString();
    }

    @Test
    public void aFeedItCannotReadLeavesTheItemsAndEndsTheRefresh() {
        feed.set(feed("a"));
        final YouTubeActivity activity = Robolectric.buildActivity(LoopbackYouTubeActivity.class).setup().get();
        Host.runNext(YouTubeService.class);
        Host.await(() -> rows(activity) == 1);
        // A body that is not a feed makes the next fetch fail to parse.
        feed.set("<html>not a feed");
        shadowOf(activity).clickMenuItem(R.id.refresh);
        Host.runNext(YouTubeService.class);
        // Right after the service runs last_update is empty, and it is written again once the
        // failed refresh ends, while the stored item "a" stays.
        assertEquals("", lastUpdate());
        Host.await(() -> lastUpdate().length() > 0);
        assertEquals("a", videoIds());
    }
}
