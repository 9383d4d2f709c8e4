package fine.radio.dancehall;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import fine.radio.dancehall.Playlist.PlaylistExpander;
import fine.radio.dancehall.Playlist.PlaylistExpander.ExpandState;
import fine.radio.dancehall.Playlist.PlaylistLoader;
import fine.radio.dancehall.Playlist.PlaylistLoader.LoadState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This {@link android.app.IntentService} loads, expands and saves a {@link Playlist}
 * and broadcasts the outcome locally.
 */
public class Radio252510_PlaylistManager extends IntentService {

    /**
     * The playlist currently loaded/saving/expanding.
     */
    private static Playlist currentPlaylist = null;

    /**
     * The playlist loader.
     */
    private volatile PlaylistLoader playlistLoader;

    /**
     * The playlist expander.
     */
    private volatile PlaylistExpander playlistExpander;

    /**
     * Whether we've been cancelled.
     */
    private volatile boolean cancelled = false;

    /**
     * The local broadcast manager.
     */
    private LocalBroadcastManager bm;

    /**
     * Current load status.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;

    /**
     * Creates the service with the name of its worker thread.
     */
    public Radio252510_PlaylistManager() {
        // The name labels the worker thread on which onHandleIntent runs, one intent at a time.
        super("Radio252510_PlaylistManager");
    } // Radio252510_PlaylistManager

    ///////////////
    // Static stuff
    ///////////////

    /**
     * Helper method to create an intent that loads a playlist file.
     */
    static Intent newLoadIntent(final Context context, final String fileName) {
        // The action must equal getActionPrefix() + "action.LOAD" for onHandleIntent to treat this
        // as a load. The class is set explicitly, so only this service receives the intent.
        Intent playlistIntent = new Intent(Radio252510_PlaylistManager.getActionPrefix() + "action.LOAD",
                null,
                context,
                Radio252510_PlaylistManager.class);
        playlistIntent.putExtra("fine.radio.dancehall.PlaylistManager.extra.FILENAME", fileName);
        // A max age of zero accepts a playlist of any age
        playlistIntent.putExtra("fine.radio.dancehall.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return playlistIntent;
    } // newLoadIntent

    ////////////////////
    // Instance methods
    ////////////////////

    /**
     * Loads the playlist from the given file and returns it, or null if it
     * could not be loaded or is older than the given max age.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        // Returns null without setting a status when the loader reports finished or ERROR, so the
        // caller's LOADING status stays in place.
        Playlist playlist = null;
        playlistLoader = new PlaylistLoader();
        try {
            // The time is taken before load(), so the time spent reading does not count toward
            // the age.
            long now = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            if (playlistLoader.isCancelled() || playlistLoader.state == LoadState.ERROR) {
                // Nothing to return: loading was stopped or failed
            } else {
                // How old is this playlist?
                long age = now - playlistLoader.timestamp;
                // A max age of zero or less turns this check off. A timestamp later than now
                // gives a negative age and counts as stale. Example: maxAge 86400000 and a
                // playlist written 25 hours ago gives age 90000000, which is STALE.
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(LoadStatus.STALE);
                } else {
                    // We want to get the playlist as well
                    playlist = new Playlist(playlistLoader, this);
                    setStatus(LoadStatus.FRESH);
                    // AudioService gets the playlist here, before the caller checks for
                    // cancellation.
                    AudioService.setPlaylist(playlist);
                }
            }
        } catch (FileNotFoundException e) {
            // This is a common case, the file just isn't there
            setStatus(LoadStatus.NOT_FOUND);
        } catch (IOException e) {
            // This is a more rare case (something went wrong while reading it)
            e.printStackTrace();
            setStatus(LoadStatus.ERROR_LOADING);
        }
        return playlist;
    } // loadPlaylist

    /**
     * Gets the load status from persistent storage.
     */
    static LoadStatus loadStatus(ContextWrapper context) {
        // Returns UNKNOWN when nothing has been stored yet. The stored string comes from setStatus
        // via name(), so valueOf maps it back. A string that names no constant makes valueOf throw
        // IllegalArgumentException.
        LoadStatus status = LoadStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(
                "fine.radio.dancehall.Radio252510.PlaylistManager",
                MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            status = LoadStatus.valueOf(sp.getString("STATUS", LoadStatus.UNKNOWN.name()));
        }
        return status;
    } // loadStatus

    /**
     * Returns the action prefix.
     */
    public static String getActionPrefix() {
        // Every action and broadcast name is this prefix plus a suffix such as "action.LOAD". The
        // extra keys use their own "fine.radio.dancehall.PlaylistManager.extra." prefix.
        return "fine.radio.dancehall.Radio252510.PlaylistManager.";
    } // getActionPrefix

    /**
     * Set the current playlist manually.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        // The field is static, so it outlives a single service instance. LOAD and EXPAND replace
        // it, and SAVE reads it.
        currentPlaylist = playlist;
    } // setCurrentPlaylist

    /**
     * Saves this playlist.
     */
    private void savePlaylist(final Playlist playlist, final String playlistName) {
        // A null playlist, a null name or an empty name writes nothing. It ends as ERROR_SAVING
        // with an error broadcast.
        if (playlist == null || playlistName == null || "".equals(playlistName)) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(playlistName, null);
            return;
        }
        setStatus(LoadStatus.SAVING);
        // Attempt to save
        playlistLoader = new PlaylistLoader(playlist);
        try {
            // The loader state follows the save: RUNNING here, then DONE or ERROR.
            playlistLoader.state = LoadState.RUNNING;
            // Serialize the playlist
            DataOutputStream dos = null;
            try {
                // openFileOutput with MODE_PRIVATE replaces any existing file of that name in the
                // app's private files directory.
                dos = new DataOutputStream(new BufferedOutputStream(
                        openFileOutput(playlistName, MODE_PRIVATE)));
                playlistLoader.write(dos);
                playlistLoader.state = LoadState.DONE;
            } catch (IOException e) {
                playlistLoader.state = LoadState.ERROR;
                // Rethrown so the outer catch sets ERROR_SAVING and broadcasts. The finally block
                // closes the stream first, and an IOException from flush or close lands in the
                // same outer catch.
                throw e;
            } finally {
                if (dos != null) {
                    try {
                        dos.flush();
                    } finally {
                        dos.close();
                    }
                }
            }
            // Reached only once the stream has been flushed and closed without an exception.
            setStatus(LoadStatus.SAVED);
            // We're done. Let listeners know the playlist was saved
            Intent plsIntent = new Intent();
            plsIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
            plsIntent.addCategory(Intent.CATEGORY_DEFAULT);
            plsIntent.putExtra("fine.radio.dancehall.PlaylistManager.extra.FILENAME", playlistName);
            bm.sendBroadcast(plsIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(playlistName, null);
        }
    } // savePlaylist

    /**
     * Sets the status persistently.
     */
    private void setStatus(LoadStatus status) {
        // Both the field and the persisted copy are updated. commit() writes synchronously, so the
        // static status helpers see the new value as soon as this returns.
        this.status = status;
        SharedPreferences sp = getSharedPreferences(
                "fine.radio.dancehall.Radio252510.PlaylistManager",
                MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                // Store the new settings
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    } // setStatus

    /**
     * Broadcast error.
     */
    private void broadcastError(final String filenameError, final String playlistIdError) {
        // The STATUS extra is taken from the current status, so callers set the failure status
        // before calling this. The filename and playlist ID are added only when they are non-null.
        Intent plmIntent = new Intent();
        plmIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        plmIntent.addCategory(Intent.CATEGORY_DEFAULT);
        plmIntent.putExtra("fine.radio.dancehall.PlaylistManager.extra.STATUS", status.name());
        if (filenameError != null) {
            plmIntent.putExtra("fine.radio.dancehall.PlaylistManager.extra.FILENAME", filenameError);
        }
        if (playlistIdError != null) {
            plmIntent.putExtra("fine.radio.dancehall.PlaylistManager.extra.PLAYLIST_ID", playlistIdError);
        }
        bm.sendBroadcast(plmIntent);
    } // broadcastError

    /**
     * Returns the current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    } // getCurrentPlaylist

    /**
     * Returns whether the playlist is in expanding state.
     */
    static boolean isExpanding(final ContextWrapper context) {
        // Reads the persisted status, so it works without a running service. The value stays as
        // last written, even after the service has stopped.
        LoadStatus status = loadStatus(context);
        return status == LoadStatus.EXPANDING;
    } // isExpanding

    /**
     * Returns whether the playlist is in loading or expanding state.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        LoadStatus status = loadStatus(context);
        return (status == LoadStatus.LOADING || status == LoadStatus.EXPANDING);
    } // isLoadingOrExpanding

    /**
     * Returns whether the playlist is in saving or expanding state.
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        LoadStatus status = loadStatus(context);
        return (status == LoadStatus.SAVING || status == LoadStatus.EXPANDING);
    } // isSavingOrExpanding

    /* @see android.app.Service#onCreate() */
    @Override
    public void onCreate() {
        // Every broadcast goes through bm, so it must exist before any intent is handled.
        super.onCreate();
        // Initialize the local broadcast manager
        bm = LocalBroadcastManager.getInstance(this);
    } // onCreate

    /* @see android.app.Service#onDestroy() */
    @Override
    public void onDestroy() {
        // While saving, the loader belongs to the save and is left alone. Only a pending or
        // running load is marked cancelled.
        if (status != LoadStatus.SAVING && playlistLoader != null
                && (playlistLoader.state == LoadState.PENDING || playlistLoader.state == LoadState.RUNNING)) {
            // A load that's not been completed should be cancelled
            playlistLoader.state = LoadState.CANCELLED;
        }
        if (playlistExpander != null &&
                (playlistExpander.state == ExpandState.PENDING || playlistExpander.state == ExpandState.RUNNING)) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    } // onDestroy

    /* @see android.app.IntentService#onHandleIntent(android.content.Intent) */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread. A CANCEL intent is acted on in onStartCommand on the main
        // thread while this may still be working, which is why the shared fields are volatile.
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // LOADING is stored before the filename is checked, so isLoadingOrExpanding
                // reports true from here on.
                setStatus(LoadStatus.LOADING);
                // The max age parameter - we won't load files older than this
                final String filename = intent.getStringExtra("fine.radio.dancehall.PlaylistManager.extra.FILENAME");
                // Without this extra the limit is one day. newLoadIntent always passes 0.
                final long maxAge = intent.getLongExtra("fine.radio.dancehall.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    // No file name - this should not happen, but let's be thorough
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Any of these three cancellation checks overrides the result of loadPlaylist. The
                // status becomes CANCELLED_LOADING and no loaded broadcast is sent, even if a
                // playlist was read.
                if (cancelled) {
                    setStatus(LoadStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlistLoader != null && playlistLoader.isCancelled()) {
                    setStatus(LoadStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(LoadStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    // We're done. Let listeners know the playlist loaded
                    Intent plsIntent = new Intent();
                    plsIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                    plsIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist changes only on a successful, uncancelled load.
                    currentPlaylist = playlist;
                    plsIntent.putExtra("fine.radio.dancehall.PlaylistManager.extra.FILENAME", filename);
                    plsIntent.putExtra("fine.radio.dancehall.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    bm.sendBroadcast(plsIntent);
                } else {
                    // We're done. Let listeners know the file was
                    // not loaded (for whatever reason).
                    Intent plsIntent = new Intent();
                    plsIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    plsIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The STATUS extra tells listeners why the load failed: STALE, NOT_FOUND,
                    // ERROR_LOADING, or LOADING when the loader ended without a result.
                    plsIntent.putExtra("fine.radio.dancehall.PlaylistManager.extra.STATUS", status.name());
                    plsIntent.putExtra("fine.radio.dancehall.PlaylistManager.extra.FILENAME", filename);
                    bm.sendBroadcast(plsIntent);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                // Expansion works on currentPlaylist, so a LOAD or setCurrentPlaylist must come
                // first.
                setStatus(LoadStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    // Nothing to expand
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Resources res = null;
                String playlistId = playlist.id;
                // Each ID should name a string array resource. The four arrays are handed to the
                // expander together.
                int filesResourceId = intent.getIntExtra("fine.radio.dancehall.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResourceId = intent.getIntExtra("fine.radio.dancehall.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descsResourceId = intent.getIntExtra("fine.radio.dancehall.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int typesResourceId = intent.getIntExtra("fine.radio.dancehall.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String expandedFilename = intent.getStringExtra("fine.radio.dancehall.PlaylistManager.extra.FILENAME");
                boolean saveAfterExpanding = false;
                // An empty filename never saves. A missing filename passes this test, and
                // savePlaylist then rejects it with ERROR_SAVING.
                if (!"".equals(expandedFilename)) {
                    saveAfterExpanding = intent.getBooleanExtra("fine.radio.dancehall.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                }
                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    res = getResources();
                    if (res != null) {
                        // The expander takes its directories and locale from the source playlist.
                        playlistExpander = new PlaylistExpander(playlist.id, playlist.sourceName);
                        String[] filenames = res.getStringArray(filesResourceId);
                        String[] titles = res.getStringArray(titlesResourceId);
                        String[] descriptions = res.getStringArray(descsResourceId);
                        String[] types = res.getStringArray(typesResourceId);
                        playlistExpander.baseDir = playlist.baseDir;
                        playlistExpander.typeDir = playlist.typeDir;
                        playlistExpander.descDir = playlist.descDir;
                        playlistExpander.locale = playlist.locale;
                        expandedPlaylist = playlistExpander.withResources(filenames, titles,
                                descriptions, types).create();
                    }
                }
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    setStatus(LoadStatus.EXPANDED);
                    AudioService.updatePlaylist(playlist);
                    // We're done. Let listeners know the file was expanded
                    Intent plsIntent = new Intent();
                    plsIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                    plsIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // From here on currentPlaylist is the expanded playlist, not the one that
                    // was loaded.
                    currentPlaylist = expandedPlaylist;
                    plsIntent.putExtra("fine.radio.dancehall.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                    bm.sendBroadcast(plsIntent);
                    if (saveAfterExpanding) {
                        // Saving starts only after the EXPANDED broadcast, so listeners hear of
                        // the expansion before any saved or error broadcast.
                        savePlaylist(expandedPlaylist, expandedFilename);
                    }
                } else {
                    // We're done. Let listeners know the file was
                    // not expanded (for whatever reason).
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // SAVE stores whatever currentPlaylist holds at this moment.
                setStatus(LoadStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String playlistName = intent.getStringExtra("fine.radio.dancehall.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, playlistName);
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    } // onHandleIntent

    /* @see android.app.Service#onStartCommand(android.content.Intent, int, int) */
    @Override
    @SuppressWarnings("ucd")
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so the flags reach a worker
        // that is still busy. cancelled is never reset, so later intents to this instance also see
        // it. The CANCEL intent is still queued, and onHandleIntent ignores it.
        if (intent != null &&
                (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = LoadState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    } // onStartCommand

} // Radio252510_PlaylistManager
