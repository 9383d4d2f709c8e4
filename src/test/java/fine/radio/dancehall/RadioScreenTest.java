/*
 * Exercises the Radio252510 screen end to end under Robolectric: its station list, transport
 * buttons, menus, track-info dialog, saved playlist file and ringtone service. setUp gives every
 * station file a media length, clears the static playlists and binds the screen to one real
 * AudioService instance, so the service state the screen shows is the state the test asserts on.
 * Services do not start on their own here. deliver hands queued AudioService starts to that
 * instance, and Host.runNext runs queued playlist-manager starts, so each test does these steps
 * where the host would. Tests write playlist files in the manager's JSON format to control what
 * the screen loads.
 */
package fine.radio.dancehall;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RadioScreenTest {

    private final Context context = Host.context();
    /**
     * Titles and files are parallel resource arrays, so index i in both describes the same
     * station, as the now-playing and URI checks rely on.
     */
    private final String[] titles = context.getResources().getStringArray(R.array.Radio252510_track_titles);
    private final String[] files = context.getResources().getStringArray(R.array.Radio252510_track_files);
    private Host.Recorder broadcasts;
    private AudioService service;
    private ActivityController<Radio252510> controller;
    private Radio252510 activity;

    @Before
    public void setUp() {
        broadcasts = Host.record("fine.radio.dancehall.Radio252510.PlaylistManager.broadcast.PLAYLIST_LOADED",
                "fine.radio.dancehall.Radio252510.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
                "fine.radio.dancehall.SetRingtoneService.RINGTONE_SET", "fine.radio.dancehall.SetRingtoneService.ERROR");
        for (String file : files) {
            // Each file is 3600000 ms long and becomes ready 100 ms after preparing starts;
            // ShadowMediaPlayer rejects a data source that has no registered info.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(3600000, 100));
        }
        // Both playlists are static and would otherwise carry over from an earlier test.
        AudioService.setPlaylist(null);
        Radio252510_PlaylistManager.setCurrentPlaylist(null);
        service = Robolectric.buildService(AudioService.class).create().get();
        // Any bind to AudioService receives this instance's binder, so the screen and the test
        // share one service.
        shadowOf(application()).setComponentNameAndServiceForBindService(
                new ComponentName(context, AudioService.class), service.onBind(null));
    }

    private static android.app.Application application() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }

    /**
     * Starts the screen as the launcher does, with the extras given.
     */
    private void open(Intent extras) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (extras != null) launch.putExtras(extras);
        // setup runs create, start, post-create, resume and visible; the idle then runs work the
        // screen posted while it started.
        controller = Robolectric.buildActivity(Radio252510.class, launch).setup();
        activity = controller.get();
        Host.idle();
    }

    /**
     * Hands the service what the screen asked of it, as the host does, and returns the last request.
     */
    private Intent deliver() {
        Intent last = null;
        // Drains the whole started-service queue and drops starts for other services, which is why
        // tests that need the playlist manager run it with Host.runNext before calling deliver.
        for (Intent intent; (intent = shadowOf(application()).getNextStartedService()) != null; ) {
            if (!AudioService.class.getName().equals(intent.getComponent().getClassName())) continue;
            // Every delivery uses start id 1.
            service.onStartCommand(intent, 0, 1);
            last = intent;
        }
        // Advancing 200 ms lets the 100 ms preparation delay from setUp pass, so a started track
        // has reached playing before the test checks.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // Null when the screen started no AudioService, as when a pause names a track that is not
        // playing.
        return last;
    }

    /**
     * Long-presses the row and picks the context menu's first item, as a user does.
     */
    private void pickFirstMenuItem(int position) {
        row(position).performLongClick();
        // The context menu appears as an AlertDialog list, so clicking position 0 of its list view
        // picks the first entry.
        ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        items.performItemClick(null, 0, 0);
    }

    private View row(int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String rowTitle(int position) {
        return ((TextView) row(position).findViewById(R.id.track_row_title)).getText().toString();
    }

    private boolean visible(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String nowPlaying() {
        return ((TextView) activity.findViewById(R.id.track_title)).getText().toString();
    }

    @Test
    public void opensWithTheStationsAndTheControls() {
        open(null);
        assertEquals(context.getString(R.string.Radio252510_activity_title), activity.getSupportActionBar().getTitle());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        assertEquals(titles.length, list.getAdapter().getItemCount());
        assertEquals(titles[0], rowTitle(0));
        assertEquals(titles[2], rowTitle(2));
        assertTrue(visible(R.id.play));
        assertFalse(visible(R.id.pause));
        assertTrue(visible(R.id.stop) && visible(R.id.prev) && visible(R.id.next));
    }

    @Test
    public void aTappedStationPlaysAndTheControlsFollowTheService() {
        open(null);
        row(1).performClick();
        // The tap reaches the service as a start intent that carries the tapped row's index.
        assertEquals(1, deliver().getIntExtra("fine.radio.dancehall.extra.TRACK_INDEX", -1));
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(titles[1], nowPlaying());
        assertTrue(visible(R.id.pause));
        assertFalse(visible(R.id.play));
        // The playing row is marked by a bold title.
        assertEquals(Typeface.BOLD, ((TextView) row(1).findViewById(R.id.track_row_title)).getTypeface().getStyle());
        // Playing puts the service in the foreground with a notification.
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        activity.findViewById(R.id.pause).performClick();
        deliver();
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertTrue(visible(R.id.play));
        activity.findViewById(R.id.play).performClick();
        deliver();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertTrue(visible(R.id.pause));

        activity.findViewById(R.id.next).performClick();
        deliver();
        // next from station 1 moves to 2, and prev moves back to 1, as checked by the URI of the
        // service's current item.
        assertEquals(files[2], service.getCurrentItem().uri);
        activity.findViewById(R.id.prev).performClick();
        deliver();
        assertEquals(files[1], service.getCurrentItem().uri);

        shadowOf(activity).clickMenuItem(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text joins the playing station's title and URI.
        assertEquals("Listening to " + titles[1] + " " + files[1], share.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(activity).clickMenuItem(R.id.stop);
        deliver();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertTrue(visible(R.id.play));
        // After a stop the now-playing title is cleared.
        assertEquals("", nowPlaying());
    }

    @Test
    public void aStationThatCannotPlayLeavesItsErrorAsTheTitle() {
        // Loading the first station's source throws, so trying to play it fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(files[0]), new java.io.IOException("unreachable"));
        open(null);
        row(0).performClick();
        deliver();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        // The error text takes the title's place, and the play button comes back.
        assertEquals(context.getString(R.string.error_playing_track), nowPlaying());
        assertTrue(visible(R.id.play));
    }

    @Test
    public void whileAnotherPlaylistPlaysPreviousAndNextOnlyMoveTheSelection() {
        // The service holds a one-clip playlist from AudioServiceTest instead of the screen's
        // stations.
        AudioService.setPlaylist(AudioServiceTest.playlist("http://localhost/clip0"));
        open(null);
        activity.findViewById(R.id.next).performClick();
        activity.findViewById(R.id.next).performClick();
        activity.findViewById(R.id.prev).performClick();
        Host.idle();
        assertEquals(Typeface.BOLD, ((TextView) row(0).findViewById(R.id.track_row_title)).getTypeface().getStyle());
        // The presses send no skip to the service: the last start queued is a plain START.
        assertEquals("fine.radio.dancehall.audio.action.START", deliver().getAction());
    }

    @Test
    public void repeatAndShuffleIndicatorsCycleAndAreStored() {
        open(null);
        // The screen keeps its settings in this preference file, as enum names under REPEAT_MODE
        // and PLAYLIST_MODE.
        SharedPreferences prefs = context.getSharedPreferences("fine.radio.dancehall.AudioActivity", 0);
        String[] expected = { "ONE_TRACK", "ALL_TRACKS", "OFF" };
        String[] toasts = { "Repeating current song", "Repeating all songs", "Repeat is off" };
        // Each press of the repeat indicator moves to the next mode, stores it and shows its
        // toast; three presses run ONE_TRACK, ALL_TRACKS, OFF and return to OFF.
        for (int i = 0; i < 3; i++) {
            activity.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(expected[i], prefs.getString("REPEAT_MODE", null));
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
        }
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());

        // The menu items set a mode directly instead of cycling through them.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
    }

    @Test
    public void theLaunchIntentsAutoPlayTrackPlays() {
        // The AutoPlayTrack extra holds a row index, and that station starts without a tap.
        open(new Intent().putExtra("AutoPlayTrack", 2));
        assertEquals(2, deliver().getIntExtra("fine.radio.dancehall.extra.TRACK_INDEX", -1));
        assertEquals(files[2], service.getCurrentItem().uri);
    }

    /**
     * A playlist file as the manager writes it, of one station at the URL.
     */
    private void savePlaylistFile(String title, String url, long writtenAt) throws Exception {
        savePlaylistFile(title, url, "SHOUTCAST", writtenAt);
    }

    private void savePlaylistFile(String title, String url, String type, long writtenAt) throws Exception {
        // Each item carries a uri, a title and a type, where the type is a track-type name such as
        // SHOUTCAST or URL.
        JSONObject item = new JSONObject().put("uri", url).put("title", title).put("type", type);
        // timestamp is the write time that the manager measures its age limit against.
        JSONObject playlist = new JSONObject().put("timestamp", writtenAt).put("id", Radio252510.class.getName())
                .put("items", new JSONArray().put(item));
        // Mode 0 is MODE_PRIVATE, and the name matches the file the manager reads.
        FileOutputStream out = context.openFileOutput("Radio252510_playlist.json", 0);
        out.write(playlist.toString().getBytes("UTF-8"));
        out.close();
        // The screen reads PLAYLIST_EXPANDABLE from these preferences, and the tests that write a
        // file expect the screen to start the playlist manager.
        context.getSharedPreferences("fine.radio.dancehall.AudioActivity", 0).edit()
                .putBoolean("PLAYLIST_EXPANDABLE", true).commit();
    }

    @Test
    public void trackInfoOfAStreamShowsTheStationsStatus() throws Exception {
        HttpServer station = Host.serve("/7.html", "text/html",
                "<html><body>7,1,12,100,5,128,Tune, With Comma</body></html>".getBytes("UTF-8"));
        // The station URL points at the loopback server, which answers only /7.html, so the status
        // page is fetched from the same host and port.
        savePlaylistFile("Loopback FM", Host.url(station, "/loopback"), System.currentTimeMillis());
        open(null);
        // Runs the LOAD the screen queued; the file was written just now, so it is well within the
        // age limit.
        Host.runNext(Radio252510_PlaylistManager.class);
        broadcasts.await("PLAYLIST_LOADED");
        Host.idle();
        assertEquals("Loopback FM", rowTitle(0));

        pickFirstMenuItem(0);
        // The info dialog can appear only after the status is fetched, so the test waits until the
        // latest dialog is the support AlertDialog and not the menu's framework AlertDialog.
        Host.await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        Dialog info = ShadowDialog.getLatestDialog();
        String separator = System.getProperty("line.separator");
        // The title text is the station title, a blank line, then the stream's current song.
        assertEquals("Loopback FM" + separator + separator + "Tune, With Comma",
                ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Station is online" + separator + "Listeners: 7 (5 unique)" + separator + "Peak listeners: 12"
                + separator + "Max listeners: 100" + separator + "Bitrate: 128 kbps",
                ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString());
        // A stream shows no artist line.
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        station.stop(0);
    }

    @Test
    public void trackInfoOfAFileShowsItsMetadataTitle() throws Exception {
        // The shadow matches on the URI together with an empty header map, so the screen's lookup
        // has to use the same data source to get this title.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("http://localhost/song.mp3",
                new java.util.HashMap<String, String>()), MediaMetadataRetriever.METADATA_KEY_TITLE, "Song Title");
        savePlaylistFile("A Song", "http://localhost/song.mp3", "URL", System.currentTimeMillis());
        open(null);
        Host.runNext(Radio252510_PlaylistManager.class);
        broadcasts.await("PLAYLIST_LOADED");
        Host.idle();
        pickFirstMenuItem(0);
        Host.await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        String separator = System.getProperty("line.separator");
        assertEquals("A Song" + separator + separator + "Song Title",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void theTrackMenuHandlersPlayPauseAndStopTheirTrack() {
        open(null);
        // The PopupMenu only supplies a Menu to make items from; the group id selects the action,
        // as each item's title says, and the item id is the track index.
        android.view.Menu menu = new android.widget.PopupMenu(activity, row(0)).getMenu();
        activity.onContextItemSelected(menu.add(14, 2, 0, "play"));
        assertEquals(2, deliver().getIntExtra("fine.radio.dancehall.extra.TRACK_INDEX", -1));
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        activity.onContextItemSelected(menu.add(16, 1, 0, "pause another"));
        // A pause aimed at track 1 while track 2 plays sends nothing to the service.
        assertEquals(null, deliver());
        activity.onContextItemSelected(menu.add(16, 2, 0, "pause"));
        deliver();
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        activity.onContextItemSelected(menu.add(17, 2, 0, "stop"));
        deliver();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }

    @Test
    public void anExpandablePlaylistLoadsFromItsFileRefreshesAndIsSavedOnStop() throws Exception {
        // The file is one hour old, within the one-day limit the load asserts next.
        savePlaylistFile("Saved FM", files[0], System.currentTimeMillis() - 3600000);
        open(null);
        // peek leaves the LOAD in the queue for runNext to take.
        Intent load = shadowOf(application()).peekNextStartedService();
        assertEquals(86400000L, load.getLongExtra("fine.radio.dancehall.PlaylistManager.extra.MAX_AGE_MILLISECS", 0));
        Host.runNext(Radio252510_PlaylistManager.class);
        broadcasts.await("PLAYLIST_LOADED");
        Host.idle();
        assertEquals("Saved FM", rowTitle(0));
        // The screen queues a second manager start after the load, and running it here clears the
        // queue before the tap below.
        Host.runNext(Radio252510_PlaylistManager.class);
        row(0).performClick();
        deliver();

        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        // Refresh expands its action view while the manager expands the playlist, then collapses
        // it once PLAYLIST_EXPANDED arrives.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertTrue(MenuItemCompat.isActionViewExpanded(refresh));
        Host.runNext(Radio252510_PlaylistManager.class);
        broadcasts.await("PLAYLIST_EXPANDED");
        Host.idle();
        // Expanding replaces the one-station file with the stations from the resource arrays.
        assertEquals(titles.length, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals(titles[0], rowTitle(0));
        assertFalse(MenuItemCompat.isActionViewExpanded(refresh));
        // The station that played before the refresh keeps its place.
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals(Typeface.BOLD, ((TextView) row(0).findViewById(R.id.track_row_title)).getTypeface().getStyle());
        activity.findViewById(R.id.next).performClick();
        deliver();
        assertEquals(files[1], service.getCurrentItem().uri);

        // Waits for the save that follows the expand to finish, so that the SAVE the stop queues
        // is the next start taken.
        Host.await(() -> Radio252510_PlaylistManager.loadStatus(activity) == LoadStatus.SAVED);
        controller.pause().stop();
        Intent save = shadowOf(application()).getNextStartedService();
        assertEquals("fine.radio.dancehall.Radio252510.PlaylistManager.action.SAVE", save.getAction());
        // listIndex is kept in the activity's own preferences, separate from the shared
        // AudioActivity file.
        assertEquals(0, activity.getPreferences(0).getInt("listIndex", -1));
    }

    @Test
    public void theTrackInfoDialogSurvivesRecreation() {
        open(null);
        pickFirstMenuItem(2);
        Host.await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        // recreate destroys the activity and rebuilds it from saved state, and showingTrackInfo
        // has to survive that.
        controller.recreate();
        Host.idle();
        Radio252510 recreated = controller.get();
        assertTrue(recreated.showingTrackInfo);
        // Android brings a managed dialog back through the recreated screen; Robolectric keeps
        // none across a recreation, so the test does the host's part: show dialog 2, the track info.
        recreated.showDialog(2);
        TextView title = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text);
        assertEquals(titles[2], title.getText().toString());
    }

    @Test
    public void aTrackBecomesTheNotificationSoundOrAnErrorIsTold() throws Exception {
        File track = new File(context.getCacheDir(), "tone.mp3");
        FileOutputStream out = new FileOutputStream(track);
        // Three bytes, so the copied sound can be checked by its length.
        out.write(new byte[] { 1, 2, 3 });
        out.close();
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.uri = track.getAbsolutePath();
        builder.title = "Tone";
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra("fine.radio.dancehall.SetRingtoneService.AUDIO_ITEM", builder.build())
                .putExtra("fine.radio.dancehall.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        broadcasts.await("RINGTONE_SET");
        java.io.InputStream sound = context.getContentResolver().openInputStream(
                RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));
        // Reading up to 8 bytes returns exactly the 3 written, so the whole content was copied.
        assertEquals(3, sound.read(new byte[8]));
        sound.close();

        builder.uri = new File(context.getCacheDir(), "missing.mp3").getAbsolutePath();
        // Copying the intent keeps the ringtone type and swaps only the item, which now names a
        // file that does not exist.
        Robolectric.buildService(SetRingtoneService.class,
                new Intent(intent).putExtra("fine.radio.dancehall.SetRingtoneService.AUDIO_ITEM", builder.build()))
                .create().startCommand(0, 1);
        assertNotNull(broadcasts.await("SetRingtoneService.ERROR"));
    }
}
