/*
 * Robolectric tests that drive AudioService and SoundboardService through their start commands,
 * with ShadowMediaPlayer providing the media. Only registered URIs can be prepared, and playback
 * time passes only when the main looper's clock is advanced. Each test installs a playlist through
 * the static AudioService.setPlaylist before building the service. It then checks state, current
 * item and the broadcasts a recorder collects. Track ends, repeat modes, playlist reloads and the
 * soundboard's conditional actions are reached by moving simulated time past each clip's length.
 */
package fine.radio.dancehall;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * The only URI that playlist() gives the SHOUTCAST type; every other URI becomes a URL track.
     */
    static final String STATION = "http://localhost:8000/dancehall";

    private final Context context = Host.context();
    private Host.Recorder broadcasts;

    /**
     * A device knows these media: a live station and two clips of a second.
     */
    static void registerMedia() {
        // The second MediaInfo number is the preparation delay, 100 ms for all three. So 200 ms of
        // looper time takes a source from Preparing to Playing, and a clip ends 1100 ms after
        // play.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STATION), new ShadowMediaPlayer.MediaInfo(3600000, 100));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost/clip0"), new ShadowMediaPlayer.MediaInfo(1000, 100));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost/clip1"), new ShadowMediaPlayer.MediaInfo(1000, 100));
    }

    static Playlist playlist(String... uris) {
        // Fills the expander's items directly; titles are derived from the URI so assertions can
        // predict them.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("test", null);
        expander.items = new ArrayList<AudioItem>();
        for (String uri : uris) {
            AudioItem.Builder builder = new AudioItem.Builder();
            builder.uri = uri;
            builder.title = "Title of " + uri;
            builder.type = uri.equals(STATION) ? AudioItem.TrackType.SHOUTCAST : AudioItem.TrackType.URL;
            expander.items.add(builder.build());
        }
        return expander.build();
    }

    @Before
    public void setUp() {
        registerMedia();
        broadcasts = Host.record("fine.radio.dancehall.broadcast.STATE_CHANGED",
                "fine.radio.dancehall.broadcast.NOW_PLAYING_TEXT_CHANGED", "fine.radio.dancehall.broadcast.ERROR");
    }

    private static void advance(long millis) {
        // Runs main-looper tasks that fall due within the given simulated time, which is when the
        // player's prepare and completion callbacks fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void send(AudioService service, String action) {
        service.onStartCommand(new Intent(action), 0, 1);
        Host.idle();
    }

    private Intent play(int index) {
        return new Intent("fine.radio.dancehall.audio.action.PLAY").putExtra("fine.radio.dancehall.extra.TRACK_INDEX", index);
    }

    @Test
    public void playPauseResumeAndStopATrackOfThePlaylist() {
        AudioService.setPlaylist(playlist("http://localhost/clip0", STATION));
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        // Index 1 is STATION, a SHOUTCAST item, so the service reports streaming.
        service.onStartCommand(play(1), 0, 1);
        Host.idle();
        // Still Preparing, because the 100 ms preparation delay has not yet elapsed.
        assertEquals(AudioService.PlaybackState.Preparing, service.getState());
        advance(200);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertTrue(service.isStreaming());
        // The text change is broadcast first; the two state broadcasts are Preparing, then
        // Playing.
        assertEquals(Arrays.asList("NOW_PLAYING_TEXT_CHANGED", "STATE_CHANGED", "STATE_CHANGED"), broadcasts.actions(""));
        assertEquals("Preparing", broadcasts.intents.get(1).getStringExtra("fine.radio.dancehall.extra.STATE"));
        assertEquals("Title of " + STATION,
                broadcasts.intents.get(0).getStringExtra("fine.radio.dancehall.extra.NOW_PLAYING_TEXT"));
        assertEquals("Title of " + STATION + " (playing)",
                shadowOf(shadowOf(service).getLastForegroundNotification()).getContentText().toString());

        send(service, service.getPauseAction());
        assertEquals("Paused", broadcasts.last("STATE_CHANGED").getStringExtra("fine.radio.dancehall.extra.STATE"));
        // Playing the same index while paused resumes it.
        service.onStartCommand(play(1), 0, 1);
        Host.idle();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        send(service, service.getStopAction());
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void atATracksEndTheNextPlaysByTheRepeatMode() {
        Playlist playlist = playlist("http://localhost/clip0", "http://localhost/clip1");
        AudioService.setPlaylist(playlist);
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        service.onStartCommand(play(0), 0, 1);
        // clip0 ends at 1100 ms (100 ms preparing plus 1000 ms), so by 1500 the playlist has moved
        // on to clip1.
        advance(1500);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("http://localhost/clip1", service.getCurrentItem().uri);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        // clip1 ends within the next 1500 ms; with the playlist's initial repeat mode nothing
        // follows the last track, so playback stops.
        advance(1500);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());

        // ONE_TRACK replays clip1 when it ends, so after 1500 ms the index is still 1 and the
        // state is Playing.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        service.onStartCommand(play(1), 0, 1);
        advance(1500);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
    }

    @Test
    public void atATracksEndTheNextPlaysFromAReloadedCopyOfThePlaylist() {
        AudioService.setPlaylist(playlist("http://localhost/clip0", "http://localhost/clip1"));
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        service.onStartCommand(play(0), 0, 1);
        advance(200);
        // An equal but separate playlist whose current index matches the playing track; once clip0
        // ends, the service continues from this copy.
        Playlist reloaded = playlist("http://localhost/clip0", "http://localhost/clip1");
        reloaded.setCurrentIndex(0);
        AudioService.updatePlaylist(reloaded);
        advance(1000);
        assertEquals("http://localhost/clip1", service.getCurrentItem().uri);
        assertTrue(service.isActive());
    }

    @Test
    public void previousAndNextMoveThroughThePlaylist() {
        Playlist playlist = playlist("http://localhost/clip0", "http://localhost/clip1", STATION);
        AudioService.setPlaylist(playlist);
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        service.onStartCommand(play(0), 0, 1);
        // Next and previous step one item through the installed playlist.
        send(service, service.getNextAction());
        assertEquals("http://localhost/clip1", service.getCurrentItem().uri);
        send(service, service.getPreviousAction());
        assertEquals("http://localhost/clip0", service.getCurrentItem().uri);
    }

    @Test
    public void anUnknownSourceIsReportedAndStops() {
        // This URI has no registered media info, so preparing it fails; an error message is
        // broadcast and the service ends Stopped.
        AudioService.setPlaylist(playlist("http://localhost/unknown"));
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        service.onStartCommand(play(0), 0, 1);
        Host.idle();
        assertNotNull(broadcasts.last("ERROR").getStringExtra("fine.radio.dancehall.extra.ERROR_MESSAGE"));
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }

    @Test
    public void soundboardRestartsPlaysUrlsAndActsOnlyInItsState() {
        AudioService.setPlaylist(playlist("http://localhost/clip0", STATION));
        SoundboardService service = Robolectric.buildService(SoundboardService.class).create().get();
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // While stopped, both conditional actions do nothing: there is nothing to pause, and
        // play-if-paused needs the Paused state.
        send(service, "fine.radio.dancehall.soundboard.action.PAUSE_IF_PLAYING");
        service.onStartCommand(new Intent("fine.radio.dancehall.soundboard.action.PLAY_IF_PAUSED"), 0, 1);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());

        service.onStartCommand(new Intent("fine.radio.dancehall.soundboard.action.PLAY")
                .putExtra("fine.radio.dancehall.extra.TRACK_INDEX", 1), 0, 1);
        // Index 1 is the hour-long station, so 3000 ms minus 100 ms of preparing leaves the
        // position at 2000 or more.
        advance(3000);
        assertEquals(AudioService.FocusState.Focused, service.focusState);
        assertNotNull(shadowOf(audio).getLastAudioFocusRequest());
        assertTrue(service.getCurrentPosition() >= 2000);
        broadcasts.intents.clear();
        // Repeating PLAY on the track already playing restarts it at 0 and sends no broadcast.
        service.onStartCommand(new Intent("fine.radio.dancehall.soundboard.action.PLAY")
                .putExtra("fine.radio.dancehall.extra.TRACK_INDEX", 1), 0, 1);
        Host.idle();
        assertEquals(0, service.getCurrentPosition());
        assertTrue(broadcasts.intents.isEmpty());

        advance(2000);
        send(service, "fine.radio.dancehall.soundboard.action.REWIND");
        assertEquals(0, service.getCurrentPosition());
        send(service, "fine.radio.dancehall.soundboard.action.PAUSE_IF_PLAYING");
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        service.onStartCommand(new Intent("fine.radio.dancehall.soundboard.action.PLAY_IF_PAUSED"), 0, 1);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        // URL plays a source given directly rather than by playlist index; clip1 ends about 1100
        // ms later and playback stops.
        service.onStartCommand(new Intent("fine.radio.dancehall.soundboard.action.URL")
                .putExtra("fine.radio.dancehall.extra.URL", "http://localhost/clip1"), 0, 1);
        advance(200);
        assertEquals("http://localhost/clip1", service.getCurrentItem().uri);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        advance(1500);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        service.onStartCommand(new Intent("fine.radio.dancehall.soundboard.action.URL")
                .putExtra("fine.radio.dancehall.extra.URL", "http://localhost/clip1"), 0, 1);
        advance(200);
        send(service, "fine.radio.dancehall.soundboard.action.PAUSE");
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        // With ALL_TRACKS, SKIP from the URL clip moves to the playlist's first item, clip0.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service, "fine.radio.dancehall.soundboard.action.SKIP");
        advance(200);
        assertEquals("http://localhost/clip0", service.getCurrentItem().uri);
        // Stop also gives up audio focus, shown by NoFocusNoDuck and the abandoned focus request.
        send(service, "fine.radio.dancehall.soundboard.action.STOP");
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals(AudioService.FocusState.NoFocusNoDuck, service.focusState);
        assertNotNull(shadowOf(audio).getLastAbandonedAudioFocusRequest());
    }
}
