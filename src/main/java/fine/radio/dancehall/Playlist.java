/*
 * Holds a playlist's tracks, settings and current position, and moves that position with next and
 * previous according to playMode and repeatMode. Shuffle state is static, so every Playlist shares
 * one history and one played set, both guarded by the shuffleHistory lock; prepareUpdate must run
 * before tracks are replaced. PlaylistLoader reads the JSON text that its write produces from
 * toJson, and the reading constructor then takes the parsed object, so load must have finished
 * first. PlaylistExpander instead builds a playlist from settings and parallel resource arrays.
 */
package fine.radio.dancehall;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * An ordered list of tracks with a current position and the play and repeat modes that decide
 * which track comes next.
 */
public class Playlist {

    public enum PlayMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum CacheMode { NONE, AUTOMATIC }

    /**
     * What asks for the next track: the user, or the end of the current one.
     */
    public enum Trigger { MANUAL, COMPLETION }

    /**
     * The tracks played in shuffle mode, most recent last, so previous() can go back.
     */
    private static final List<Integer> shuffleHistory = new ArrayList<Integer>();

    /**
     * The tracks played in this shuffle round; each plays once a round.
     */
    private static final Set<Integer> shufflePlayed = new HashSet<Integer>();

    /**
     * One generator for all playlists; it picks among the unplayed tracks in shuffle.
     */
    private static final Random random = new Random();

    public String name;
    public String id;
    public String path;
    public String folder;
    public String sourceName;
    public String baseDir;
    public String typeDir;
    public String descDir;
    public String locale;
    public CacheMode cacheMode = CacheMode.NONE;
    public PlayMode playMode = PlayMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public long createdAt;
    /**
     * -1 means no track is selected; isValidIndex rejects it, so getCurrentItem then gives null.
     */
    public int currentIndex = -1;
    /**
     * May be null, when the file has no items array or the expander's arrays differ in length;
     * size() treats null as zero tracks.
     */
    public List<AudioItem> items;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private Playlist() { }

    /**
     * The playlist that the loader read. IOException when a type or mode names no constant: such
     * a file is not a playlist.
     */
    public Playlist(PlaylistLoader loader, Context context) throws IOException {
        try {
            // json is only set by a load that completed; a loader that was never loaded, failed or
            // was cancelled leaves it null.
            JSONObject json = loader.json;
            name = json.optString("name", null);
            id = json.optString("id", null);
            path = json.optString("path", null);
            folder = json.optString("folder", null);
            sourceName = json.optString("sourceName", null);
            baseDir = json.optString("baseDir", null);
            typeDir = json.optString("typeDir", null);
            descDir = json.optString("descDir", null);
            locale = json.optString("locale", null);
            // valueOf throws IllegalArgumentException for a name that is no constant, such as a
            // playMode of "RANDOM", and the catch below turns that into an IOException.
            cacheMode = CacheMode.valueOf(json.optString("cacheMode", CacheMode.NONE.name()));
            playMode = PlayMode.valueOf(json.optString("playMode", PlayMode.SEQUENTIAL.name()));
            repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            createdAt = json.optLong("createdAt");
            // A missing currentIndex reads as -1, no selection.
            currentIndex = json.optInt("currentIndex", -1);
            JSONArray array = json.optJSONArray("items");
            if (array != null) {
                items = new ArrayList<AudioItem>(array.length());
                for (int i = 0; i < array.length(); i++) {
                    // Entries go to AudioItem.fromJson in order, so track positions match the
                    // file.
                    items.add(AudioItem.fromJson(array.optJSONObject(i)));
                }
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Not a playlist", e);
        }
    } // Playlist

    /**
     * Whether this screen's playlist is kept in a file, reloaded and refreshed (expanded) from the
     * resources, rather than built from them at each start. The audio preferences' PLAYLIST_EXPANDABLE
     * setting decides; R.bool.playlist_expandable is its default.
     */
    public static boolean isExpandable(Context context) {
        return context.getSharedPreferences("fine.radio.dancehall.AudioActivity", Context.MODE_PRIVATE).getBoolean("PLAYLIST_EXPANDABLE",
                context.getResources().getBoolean(R.bool.playlist_expandable));
    } // isExpandable

    /**
     * Called before the tracks are replaced: the shuffle history speaks of the old positions.
     */
    public static void prepareUpdate() {
        // The lock on shuffleHistory guards shufflePlayed as well; next and previous take the same
        // lock.
        synchronized (shuffleHistory) {
            shuffleHistory.clear();
            shufflePlayed.clear();
        }
    } // prepareUpdate

    public int size() {
        return items != null ? items.size() : 0;
    } // size

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    } // isValidIndex

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    } // getItem

    public String getItemUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    } // getItemUrl

    public int getCurrentIndex() {
        return currentIndex;
    } // getCurrentIndex

    public void setCurrentIndex(int index) {
        currentIndex = index;
    } // setCurrentIndex

    public boolean isCurrentIndex(int index) {
        return index == currentIndex && isValidIndex(index);
    } // isCurrentIndex

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    } // getCurrentItem

    /**
     * Two playlists are the same playlist when their ids match; their tracks may differ.
     */
    public boolean isSameAs(Playlist other) {
        // A null id never matches, not even this playlist itself.
        return other != null && id != null && id.equals(other.id);
    } // isSameAs

    /**
     * Moves to the track after the current one and returns its index, or -1 when there is none:
     * at the end of the last track with repeat off, or of every track in shuffle. Shuffle plays each
     * track once a round, in random order. At a track's end ONE_TRACK stays on it; ALL_TRACKS wraps
     * around.
     */
    public int next(Trigger trigger) {
        int size = size();
        if (size == 0) return -1;
        // ONE_TRACK holds only at a track's end: a manual next still moves on, and with no valid
        // current track the normal rules apply.
        if (trigger == Trigger.COMPLETION && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        int index;
        if (playMode == PlayMode.SHUFFLE) {
            synchronized (shuffleHistory) {
                // The track being left is recorded, so previous can return to it and this round
                // will not pick it again.
                if (isValidIndex(currentIndex)) {
                    shuffleHistory.add(currentIndex);
                    shufflePlayed.add(currentIndex);
                }
                // Example: three tracks with 0 and 1 played and 2 current: played becomes {0,1,2},
                // size 3 is reached and the round starts over.
                if (shufflePlayed.size() >= size) {
                    // Every track has played: a new round, unless play ends here.
                    shufflePlayed.clear();
                    // The set is already cleared, so a later call starts a fresh round even when
                    // this one ends play.
                    if (repeatMode == RepeatMode.OFF && trigger == Trigger.COMPLETION) return -1;
                }
                List<Integer> choices = new ArrayList<Integer>();
                for (int i = 0; i < size; i++) {
                    // The current track is left out even after a reset, so a new round never opens
                    // by repeating it: with 2 current, the choices are 0 and 1.
                    if (i != currentIndex && !shufflePlayed.contains(i)) choices.add(i);
                }
                // The choices are empty only when the playlist has one track and it is current;
                // next then stays on it.
                index = choices.isEmpty() ? currentIndex : choices.get(random.nextInt(choices.size()));
            }
        }
        else {
            // From -1 this gives 0, the first track.
            index = currentIndex + 1;
            if (index >= size) {
                // Past the last track only ALL_TRACKS wraps to 0; OFF and ONE_TRACK give -1 and
                // keep currentIndex.
                if (repeatMode != RepeatMode.ALL_TRACKS) return -1;
                index = 0;
            }
        }
        currentIndex = index;
        return index;
    } // next

    /**
     * Moves to the track before the current one (in shuffle, the one played before it) and returns
     * its index, or -1 when there is none; ALL_TRACKS wraps from the first to the last.
     */
    public int previous() {
        int size = size();
        if (size == 0) return -1;
        int index = -1;
        if (playMode == PlayMode.SHUFFLE) {
            synchronized (shuffleHistory) {
                // Entries are popped until one is valid for the current size, skipping any that
                // are not; an empty history gives -1. Popped tracks stay in shufflePlayed.
                while (!shuffleHistory.isEmpty() && !isValidIndex(index)) {
                    index = shuffleHistory.remove(shuffleHistory.size() - 1);
                }
            }
        }
        else {
            index = currentIndex - 1;
            // With 5 tracks, previous from 0 gives 4 under ALL_TRACKS; from -1 it gives 4 as well.
            if (index < 0 && repeatMode == RepeatMode.ALL_TRACKS) index = size - 1;
        }
        // With no valid target, currentIndex is left unchanged.
        if (!isValidIndex(index)) return -1;
        currentIndex = index;
        return index;
    } // previous

    JSONObject toJson(long timestamp) throws JSONException {
        JSONArray array = new JSONArray();
        for (int i = 0; i < size(); i++) {
            array.put(items.get(i).toJson());
        }
        // The keys match those the reading constructor and PlaylistLoader.load read; org.json
        // drops a key whose value is null, so null fields read back as null.
        return new JSONObject().put("timestamp", timestamp).put("name", name).put("id", id).put("path", path)
                .put("folder", folder).put("sourceName", sourceName).put("baseDir", baseDir)
                .put("typeDir", typeDir).put("descDir", descDir).put("locale", locale)
                .put("cacheMode", cacheMode.name()).put("playMode", playMode.name())
                .put("repeatMode", repeatMode.name()).put("createdAt", createdAt)
                .put("currentIndex", currentIndex).put("items", array);
    } // toJson

    /**
     * Reads and writes a playlist file: JSON text, with the time it was written.
     */
    public static class PlaylistLoader {

        public enum LoadState { PENDING, RUNNING, DONE, CANCELLED, ERROR }

        /**
         * volatile so that a CANCELLED set by another thread is seen inside load's read loop.
         */
        public volatile LoadState state = LoadState.PENDING;

        /**
         * When the playlist was written, in milliseconds.
         */
        public long timestamp;

        /**
         * Set only by a load that passed the items and timestamp checks; the reading constructor
         * takes its fields from here.
         */
        JSONObject json;

        /**
         * Set only by the one-argument constructor; write reads it.
         */
        private Playlist playlist;

        public PlaylistLoader() { }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        } // PlaylistLoader

        /**
         * True once the load was stopped by a cancel.
         */
        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        } // isCancelled

        /**
         * Reads the named file of the app's files folder. FileNotFoundException when there is
         * none, IOException when it is not a playlist.
         */
        public void load(Context context, String fileName) throws IOException {
            state = LoadState.RUNNING;
            // A missing file throws FileNotFoundException here, before the try.
            InputStream in = context.openFileInput(fileName);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // The read happens before the state check, so a chunk read after a cancel is
                // dropped rather than kept.
                for (int n; (n = in.read(buffer)) != -1 && state != LoadState.CANCELLED; ) {
                    bytes.write(buffer, 0, n);
                }
                // A cancelled load returns without error and leaves json and timestamp as they
                // were; the finally still closes the stream.
                if (state == LoadState.CANCELLED) return;
                JSONObject read = new JSONObject(bytes.toString("UTF-8"));
                // Called only for its check: a file without an items array is rejected here as no
                // playlist.
                read.getJSONArray("items");
                // A missing or non-numeric timestamp also throws JSONException.
                timestamp = read.getLong("timestamp");
                // Assigned only after both checks pass, so json never holds a rejected file.
                json = read;
                state = LoadState.DONE;
            } catch (JSONException e) {
                state = LoadState.ERROR;
                throw new IOException("Not a playlist: " + fileName, e);
            } finally {
                in.close();
            }
        } // load

        /**
         * Writes the playlist as JSON text, stamped with the current time.
         */
        public void write(DataOutputStream out) throws IOException {
            try {
                // UTF-8 here matches the decoding in load.
                out.write(playlist.toJson(System.currentTimeMillis()).toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        } // write

    } // PlaylistLoader

    /**
     * Builds a playlist from its settings and, through withResources(...).create(), from four
     * equal-length arrays: one track per entry.
     */
    public static class PlaylistExpander {

        public enum ExpandState { PENDING, RUNNING, DONE, CANCELLED }

        public volatile ExpandState state = ExpandState.PENDING;
        public String id;
        public String name;
        public String path;
        public String folder;
        public String sourceName;
        public String baseDir;
        public String typeDir;
        public String descDir;
        public String locale;
        public CacheMode cacheMode = CacheMode.NONE;
        public PlayMode playMode = PlayMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public long timestamp;
        public List<AudioItem> items;

        /**
         * Parallel arrays: entry i of each describes track i.
         */
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] types;

        /**
         * The context is not used; every field keeps its default.
         */
        public PlaylistExpander(Context context) { }

        public PlaylistExpander(String id, String sourceName) {
            this.id = id;
            this.sourceName = sourceName;
        } // PlaylistExpander

        public PlaylistExpander withResources(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        } // withResources

        /**
         * One track per array entry, the cancel flag checked before each; null when cancelled.
         * Arrays of unequal length give a playlist with no tracks.
         */
        public Playlist create() {
            state = ExpandState.RUNNING;
            // Cleared first so a create that finds unusable arrays does not keep tracks from an
            // earlier call.
            items = null;
            // Example: arrays of lengths 3, 3, 3 and 2 skip the loop, so items stays null and the
            // playlist has zero tracks.
            if (files != null && titles != null && descriptions != null && types != null
                    && files.length == titles.length && files.length == descriptions.length
                    && files.length == types.length) {
                items = new ArrayList<AudioItem>(files.length);
                for (int i = 0; i < files.length; i++) {
                    // A cancel returns null at once; the tracks built so far stay in items and
                    // state stays CANCELLED.
                    if (state == ExpandState.CANCELLED) return null;
                    AudioItem.Builder builder = new AudioItem.Builder();
                    builder.uri = files[i];
                    builder.title = titles[i];
                    builder.description = descriptions[i];
                    // A type name that is no TrackType constant throws IllegalArgumentException
                    // out of create, leaving state RUNNING.
                    builder.type = AudioItem.TrackType.valueOf(types[i]);
                    items.add(builder.build());
                }
            }
            // This becomes the playlist's createdAt through build.
            timestamp = System.currentTimeMillis();
            state = ExpandState.DONE;
            return build();
        } // create

        /**
         * Copies the settings into a new Playlist; the items list is passed as is, not copied, and
         * currentIndex starts at -1 with playback Stopped.
         */
        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.path = path;
            playlist.folder = folder;
            playlist.sourceName = sourceName;
            playlist.baseDir = baseDir;
            playlist.typeDir = typeDir;
            playlist.descDir = descDir;
            playlist.locale = locale;
            playlist.cacheMode = cacheMode;
            playlist.playMode = playMode;
            playlist.repeatMode = repeatMode;
            playlist.createdAt = timestamp;
            playlist.items = items;
            return playlist;
        } // build

        public void cancel() {
            // Seen by create before its next track; once create has finished, only the state
            // changes to CANCELLED.
            state = ExpandState.CANCELLED;
        } // cancel

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        } // isCancelled

    } // PlaylistExpander

} // Playlist
