/*
 * Checks Playlist's navigation rules as a plain unit test: how next and previous pick an index
 * under each play mode and repeat mode, and that out-of-range positions give null. The playlist
 * helper builds size items with distinct URIs, applies the two modes and puts the cursor on index
 * 0 before a test takes any step. next and previous both move the cursor and return the new index,
 * and -1 means there is nowhere to go, in which case the cursor stays put. next also takes a
 * Trigger because repeat-one treats a finished track differently from a manual skip.
 */
package fine.radio.dancehall;

import org.junit.Test;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

public class PlaylistTest {

    private static Playlist playlist(int size, Playlist.PlayMode playMode, Playlist.RepeatMode repeatMode) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", null);
        expander.items = new ArrayList<AudioItem>();
        for (int i = 0; i < size; i++) {
            AudioItem.Builder builder = new AudioItem.Builder();
            // Each index gets its own URI, so items can be told apart.
            builder.uri = "http://localhost/" + i;
            expander.items.add(builder.build());
        }
        expander.playMode = playMode;
        expander.repeatMode = repeatMode;
        Playlist playlist = expander.build();
        playlist.setCurrentIndex(0);
        return playlist;
    }

    @Test
    public void repeatOffStopsAtTheEnds() {
        Playlist p = playlist(3, Playlist.PlayMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        // From index 0 with repeat off there is no previous track.
        assertEquals(-1, p.previous());
        assertEquals(1, p.next(Playlist.Trigger.COMPLETION));
        assertEquals(2, p.next(Playlist.Trigger.MANUAL));
        // At the last index a completion returns -1 and leaves the cursor at 2, so previous then
        // steps back to 1.
        assertEquals(-1, p.next(Playlist.Trigger.COMPLETION));
        assertEquals(2, p.getCurrentIndex());
        assertEquals(1, p.previous());
    }

    @Test
    public void repeatOneTrackStaysOnlyAtTheTracksEnd() {
        Playlist p = playlist(3, Playlist.PlayMode.SEQUENTIAL, Playlist.RepeatMode.ONE_TRACK);
        // A completed track repeats itself (index 0 again), while a manual skip still moves on to
        // 1.
        assertEquals(0, p.next(Playlist.Trigger.COMPLETION));
        assertEquals(1, p.next(Playlist.Trigger.MANUAL));
    }

    @Test
    public void repeatAllWrapsBothWays() {
        Playlist p = playlist(3, Playlist.PlayMode.SEQUENTIAL, Playlist.RepeatMode.ALL_TRACKS);
        // Wraps in both directions: previous from 0 goes to the last index, 2, and next from 2
        // goes back to 0.
        assertEquals(2, p.previous());
        assertEquals(0, p.next(Playlist.Trigger.COMPLETION));
    }

    @Test
    public void shuffleNeverRepeatsTheTrackAndPreviousGoesBack() {
        Playlist p = playlist(5, Playlist.PlayMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS);
        Playlist.prepareUpdate();
        int before = p.getCurrentIndex();
        for (int i = 0; i < 20; i++) {
            int next = p.next(Playlist.Trigger.MANUAL);
            // Each next must differ from the track just played, and previous must return to
            // exactly that track, so every one of the twenty rounds starts from the same index.
            assertNotEquals(before, next);
            assertEquals(before, p.previous());
        }
    }

    @Test
    public void shuffleWithRepeatOffEndsOnceEveryTrackPlayed() {
        Playlist p = playlist(4, Playlist.PlayMode.SHUFFLE, Playlist.RepeatMode.OFF);
        Playlist.prepareUpdate();
        Set<Integer> played = new HashSet<Integer>();
        played.add(p.getCurrentIndex());
        int steps = 0;
        while (p.next(Playlist.Trigger.COMPLETION) != -1) {
            played.add(p.getCurrentIndex());
            steps++;
        }
        // With four tracks and repeat off, three completions visit the other three tracks once
        // each, and then -1 ends the run.
        assertEquals(3, steps);
        assertEquals(4, played.size());
    }

    @Test
    public void outOfRangePositionsHaveNoTrack() {
        Playlist p = playlist(2, Playlist.PlayMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        // Index 2 in a two-item list and index -1 both lie outside the list and give null rather
        // than throwing.
        assertNull(p.getItem(2));
        assertNull(p.getItemUrl(-1));
        // setCurrentIndex accepts 5, and the current item then reads as null.
        p.setCurrentIndex(5);
        assertNull(p.getCurrentItem());
    }
}
