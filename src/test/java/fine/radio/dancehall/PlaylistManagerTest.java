/*
 * Drives Radio252510_PlaylistManager through its EXPAND, SAVE, LOAD and CANCEL intents and checks
 * the local broadcasts it sends back and the static current playlist it leaves behind. Each test
 * starts with a fresh recorder for the manager's five broadcast actions, so order assertions see
 * only that test's traffic. The common setup expands the playlist from the string-array resources
 * and saves it to a file in app storage. Loading then reads that file back, and the tests vary the
 * age limit and the file's contents to reach each not-loaded status. The cancel test reuses one
 * service instance, so a CANCEL delivered first affects the starts that follow it.
 */
package fine.radio.dancehall;

import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Prefix of the manager's actions and broadcasts; the extras use a different prefix that has
     * no Radio252510 part.
     */
    private static final String PREFIX = "fine.radio.dancehall.Radio252510.PlaylistManager.";
    /**
     * The save and load intents both name this file, so they read and write the same file in the
     * app's private storage.
     */
    private static final String FILE = "Radio252510_playlist.json";

    private final Context context = Host.context();
    private Host.Recorder broadcasts;

    @Before
    public void listen() {
        broadcasts = Host.record(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
                PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.ERROR");
    }

    private void run(Intent intent) {
        // Builds a new service for each call and delivers the intent as start id 1; the results
        // arrive as broadcasts, which callers await.
        Robolectric.buildService(Radio252510_PlaylistManager.class, intent).create().startCommand(0, 1);
    }

    private Intent load(long maxAge) {
        Intent intent = new Intent(PREFIX + "action.LOAD", null, context, Radio252510_PlaylistManager.class);
        intent.putExtra("fine.radio.dancehall.PlaylistManager.extra.FILENAME", FILE);
        // The limit is in milliseconds, and 86400000 is one day; loadTellsWhyNoPlaylistCame shows
        // that a limit of 0 rejects no file for its age.
        intent.putExtra("fine.radio.dancehall.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        return intent;
    }

    private void expandAndSave() {
        Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(context);
        // The id set here is the one a later LOAD reports back as PLAYLIST_ID.
        template.id = "fine.radio.dancehall.Radio252510";
        // EXPAND works on the current playlist, so it must be set first; with none, the manager
        // reports ERROR_EXPANDING.
        Radio252510_PlaylistManager.setCurrentPlaylist(template.build());
        run(expand());
        broadcasts.await("PLAYLIST_SAVED");
    }

    private Intent expand() {
        Intent intent = new Intent(PREFIX + "action.EXPAND", null, context, Radio252510_PlaylistManager.class);
        // Four parallel resource arrays with one entry per track, from which the manager builds
        // the items.
        intent.putExtra("fine.radio.dancehall.PlaylistManager.extra.FILES_RES_ID", R.array.Radio252510_track_files);
        intent.putExtra("fine.radio.dancehall.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio252510_track_titles);
        intent.putExtra("fine.radio.dancehall.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio252510_track_descriptions);
        intent.putExtra("fine.radio.dancehall.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio252510_track_types);
        intent.putExtra("fine.radio.dancehall.PlaylistManager.extra.FILENAME", FILE);
        // Makes the manager write the file after expanding, so PLAYLIST_SAVED follows
        // PLAYLIST_EXPANDED.
        intent.putExtra("fine.radio.dancehall.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    @Test
    public void expandSavesThePlaylistAndLoadBringsItBack() {
        expandAndSave();
        // The empty filter lists every broadcast, which proves that the expand came before the
        // save and that nothing else was sent.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts.actions(""));
        Playlist expanded = Radio252510_PlaylistManager.getCurrentPlaylist();
        String[] titles = context.getResources().getStringArray(R.array.Radio252510_track_titles);
        assertEquals(titles.length, expanded.size());
        assertEquals(titles[1], expanded.getItem(1).title);
        assertEquals(AudioItem.TrackType.SHOUTCAST, expanded.getItem(1).type);
        // loadStatus takes a ContextWrapper, so the application context is cast to one.
        assertEquals(LoadStatus.SAVED, Radio252510_PlaylistManager.loadStatus((android.content.ContextWrapper) context));

        // Clearing the static playlist makes the items compared below come from the file rather
        // than from memory.
        Radio252510_PlaylistManager.setCurrentPlaylist(null);
        run(load(86400000L));
        Intent loaded = broadcasts.await("PLAYLIST_LOADED");
        assertEquals("fine.radio.dancehall.Radio252510",
                loaded.getStringExtra("fine.radio.dancehall.PlaylistManager.extra.PLAYLIST_ID"));
        assertEquals(expanded.items, Radio252510_PlaylistManager.getCurrentPlaylist().items);
    }

    private String notLoadedStatus(long maxAge) {
        run(load(maxAge));
        return broadcasts.await("PLAYLIST_NOT_LOADED").getStringExtra("fine.radio.dancehall.PlaylistManager.extra.STATUS");
    }

    @Test
    public void loadTellsWhyNoPlaylistCame() throws Exception {
        // A fresh test has no file yet, so even with no age limit the status is NOT_FOUND.
        assertEquals("NOT_FOUND", notLoadedStatus(0));

        expandAndSave();
        File file = context.getFileStreamPath(FILE);
        String text = new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
        // The saved JSON holds a top-level timestamp; moving it two days back makes the file older
        // than the one-day limit.
        long written = new org.json.JSONObject(text).getLong("timestamp");
        FileOutputStream out = new FileOutputStream(file);
        // Replacing the timestamp's digits as text leaves the rest of the file untouched: a write
        // at time T becomes T minus 172800000.
        out.write(text.replace(Long.toString(written), Long.toString(written - 2 * 86400000L)).getBytes("UTF-8"));
        out.close();
        // Cleared so that await returns the status from this load and not an earlier broadcast.
        broadcasts.intents.clear();
        assertEquals("STALE", notLoadedStatus(86400000L));
        broadcasts.intents.clear();
        // With a limit of 0 the same two-day-old file loads, so only a positive limit rejects a
        // file for its age.
        run(load(0));
        assertNotNull(broadcasts.await("PLAYLIST_LOADED"));

        out = new FileOutputStream(file);
        out.write("{ not a playlist".getBytes("UTF-8"));
        out.close();
        broadcasts.intents.clear();
        assertEquals("ERROR_LOADING", notLoadedStatus(0));

        out = new FileOutputStream(file);
        // The JSON is well formed, but the unknown track type still fails the whole load with
        // ERROR_LOADING.
        out.write("{ \"timestamp\": 1, \"items\": [ { \"uri\": \"x\", \"type\": \"BOGUS\" } ] }".getBytes("UTF-8"));
        out.close();
        broadcasts.intents.clear();
        assertEquals("ERROR_LOADING", notLoadedStatus(0));
    }

    @Test
    public void expandWithoutAPlaylistIsAnError() {
        Radio252510_PlaylistManager.setCurrentPlaylist(null);
        // An EXPAND with no extras at all while no playlist is current.
        run(new Intent(PREFIX + "action.EXPAND", null, context, Radio252510_PlaylistManager.class));
        assertEquals("ERROR_EXPANDING",
                broadcasts.await("ERROR").getStringExtra("fine.radio.dancehall.PlaylistManager.extra.STATUS"));
    }

    @Test
    public void saveWritesTheCurrentPlaylistAndACancelStopsTheLoadsThatFollow() {
        // An empty playlist with the id 'saved' is enough for SAVE to write a file.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("saved", null);
        expander.items = new java.util.ArrayList<AudioItem>();
        Radio252510_PlaylistManager.setCurrentPlaylist(expander.build());
        run(new Intent(PREFIX + "action.SAVE", null, context, Radio252510_PlaylistManager.class)
                .putExtra("fine.radio.dancehall.PlaylistManager.extra.FILENAME", FILE));
        broadcasts.await("PLAYLIST_SAVED");

        // One instance takes CANCEL as start 1 and then receives starts 2 to 4 through direct
        // onStartCommand calls, so they all share its state.
        Radio252510_PlaylistManager manager = Robolectric.buildService(Radio252510_PlaylistManager.class,
                new Intent(PREFIX + "action.CANCEL")).create().startCommand(0, 1).get();
        // The load queued after the cancel is reported as CANCELLED_LOADING and never sends
        // PLAYLIST_LOADED.
        manager.onStartCommand(load(0), 0, 2);
        assertEquals("CANCELLED_LOADING",
                broadcasts.await("ERROR").getStringExtra("fine.radio.dancehall.PlaylistManager.extra.STATUS"));
        assertEquals(null, broadcasts.last("PLAYLIST_LOADED"));

        broadcasts.intents.clear();
        // The expand after the cancel is dropped as well, as an ERROR with CANCELLED_EXPANDING,
        // while the SAVE after it still runs; the order ERROR, PLAYLIST_SAVED shows this.
        manager.onStartCommand(expand(), 0, 3);
        manager.onStartCommand(new Intent(PREFIX + "action.SAVE")
                .putExtra("fine.radio.dancehall.PlaylistManager.extra.FILENAME", FILE), 0, 4);
        broadcasts.await("PLAYLIST_SAVED");
        assertEquals(Arrays.asList("ERROR", "PLAYLIST_SAVED"), broadcasts.actions(""));
        assertEquals("CANCELLED_EXPANDING", broadcasts.last("ERROR").getStringExtra("fine.radio.dancehall.PlaylistManager.extra.STATUS"));
    }
}
