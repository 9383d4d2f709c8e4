/*
 * Shows a radio station list and drives a separate audio service through start intents and a bound
 * connection. The playlist is either built here from resource arrays, or loaded and expanded by a
 * playlist manager service that answers with local broadcasts, which PlaylistManagerReceiver
 * handles. onStart binds to the player and registers the receivers. onStop unbinds, unregisters
 * them and asks the manager to save an expandable playlist. The player connection reconciles this
 * activity's playlist with the one the service holds and may start a track. Context-menu items
 * lead to ringtone setting behind permission checks, sharing, cache downloads, and a track-info
 * dialog filled by background metadata tasks.
 */
package fine.radio.dancehall;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * An activity that shows the radio playlist and the player controls.
 */
public class Radio252510 extends AndromoActivity
        implements
        View.OnClickListener,
                   TrackListAdapter.OnTrackClickListener,
                   TrackListAdapter.OnTrackContextMenuListener {

    private static boolean loggingEnabled = true;

    /**
     * Helper to resolve parent component
     */
    private static AndromoActivity.ParentResolver parentResolver = new AndromoActivity.ParentResolver();

    /**
     * Managed-dialog id. onCreateDialog builds an AlertDialog around the audio_track_info layout
     * for it, and onPrepareDialog fills that layout from the info* fields each time the dialog is
     * shown.
     */
    private static final int TRACK_INFO_DIALOG = 2;

    /**
     * Managed-dialog id of the indeterminate progress dialog. Preparing it is what starts a
     * metadata task, and cancelling it cancels that task, so showDialog with this id is the entry
     * point of the whole track-info fetch.
     */
    private static final int TRACK_INFO_PROGRESS_DIALOG = 3;

    /**
     * Last swatch colour other than -1 passed to onToolbarSwatchReady; it becomes the background
     * of the music controls.
     */
    private int swatchColor;
    /**
     * Written by setTitleText, saved under StatusText and reapplied in onCreate; it is also
     * compared against the no_track string before the title is cleared.
     */
    private String statusText; // The current title text
    /**
     * Instance taken from the binder in playerConnection. It is null until the first connection
     * and is cleared in onDestroy, which is why most callers test it before use.
     */
    private AudioService audioService;
    /**
     * Non-null exactly while registered with broadcastManager: onStart registers a receiver only
     * when this is null, and onStop unregisters it and nulls the field.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * Set true when the cache connection arrives and false when it drops.
     */
    private boolean cacheBound;
    /**
     * Bound cache service. When null, the download and delete context actions start
     * AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    /**
     * Follows the same null-while-unregistered rule as audioReceiver.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Follows the same null-while-unregistered rule as audioReceiver; it carries the playlist
     * manager's load, expand, save and error results.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Created in onCreate, before onStart registers the three receivers through it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled with interruption and cleared in onStop.
     */
    private Radio252510.CacheStatusUpdater cacheStatusUpdater;

    /** The container for the dialog */
    private View infoView;

    /** The scroll Y position for the dialog */
    int infoScrollY;

    /** Track info for the dialog */
    String infoTitle;
    /**
     * Cleared to empty by setTrackInfo, so its dialog section is hidden until a value is set.
     */
    String infoAlbum;
    String infoArtist;
    String infoYear;
    /**
     * Multi-line stream summary (status, listeners, peak, maximum, bitrate) built by setTrackInfo,
     * or empty when no metadata was obtained.
     */
    String infoShoutcast;
    /**
     * Whether this is non-empty decides if the description section is shown and if the saved
     * scroll position is restored.
     */
    String infoDescription;

    /** An item for which track info is being retrieved. */
    AudioItem pendingItem;

    /** A task that's retrieving track info */
    TrackInfoTask trackInfoTask;

    /** The error HTML that was returned last time track info was retrieved */
    volatile String lastErrorHtml;

    /**
     * The playlist can be expanded and saved, so show the Refresh action
     */
    private boolean playlistExpandable;

    /**
     * The first track should be played once the playlist and the service are ready
     */
    private boolean reloadPending;

    /**
     * Used to detect activity lifecycle when onRetainCustomNonConfigurationInstance is called
     */
    private boolean retainingConfig;

    /**
     * The list of tracks for this activity
     */
    protected RecyclerView trackList;

    /**
     * Layout manager for trackList
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The Refresh action
     */
    private MenuItem refreshItem;

    /**
     * The next time the action bar is recreated, restore the progress action for the playlist expander
     */
    private boolean progressPending;

    /**
     * The next time the action bar is recreated, restore the refresh action for the playlist expander
     */
    private boolean refreshNeeded;

    /**
     * The track info dialog is being shown.
     */
    boolean showingTrackInfo;

    /**
     * Data: the saved playlist and current playlist position.
     */
    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheStatusUpdater cacheSyncTask;
    /**
     * Looked up lazily by resetProgress and nulled in onStop. progressUpdater and the position
     * broadcast take a different branch when it is null.
     */
    private SeekBar seekBar;
    /**
     * Found lazily by setTimeText; the blinker and stopBlinking change its visibility.
     */
    private TextView currentTimeView;
    /**
     * Nulled in playTrack and onStop. refreshPlaybackUi only writes the now-playing title while
     * this is null, so nulling it forces the title to be fetched from the service again.
     */
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * The value -1 means not yet set; onCreate fills it from AdHelper only in that case. It is
     * later passed to AdHelper.getAppName for the fallback share text.
     */
    int defaultColor = -1; // Set in onCreate()
    /**
     * Ringtone type 1, 2 or 3 that is waiting for a permission, matching the context-menu groups;
     * -1 means no request is pending. It is cleared on refusal, cancel and after the permission
     * result.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist position of the track the pending request is for. onActivityResult resumes the
     * request only when both this and pendingRequestCode differ from -1.
     */
    private int pendingRequestArg = -1;
    /**
     * Replaced in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Reused to show toast messages.
     */
    private Toast toast = null;

    // Theme colors
    private int baseColor = 0xdfffffff;
    /**
     * Derived in applyToolbarTheme from the toolbar theme and baseColor, and equal to baseColor
     * when no toolbar theme is found.
     */
    private int tintColor = 0xdfffffff;
    /**
     * True between onServiceConnected and either onServiceDisconnected or the unbind in onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set whenever bindService is called, so onStart does not bind twice while a connection is
     * still pending, and onStop still unbinds a bind that has not connected yet.
     */
    private boolean serviceBindRequested = false;
    /**
     * This flag and the next three each gate both adding their context-menu item in
     * onCreateTrackMenu and acting on it in onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    /**
     * Decides in onCreateOptionsMenu whether the share action is kept as an always-shown icon or
     * removed.
     */
    private boolean shareEnabled = false;
    /**
     * Visibility the next blink applies; the blink runnable flips it after use, so successive runs
     * alternate shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so runnables posted to it run on the main thread;
     * metadata results are moved onto the UI thread through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate; -1 means not read.
     */
    private int lastRotation = -1; // Set in onCreate()
    /**
     * Track index from the AutoPlayTrack intent extra; -1 means none. It is reset to -1 once used,
     * so the track is started at most once, either here or in syncPlaylistView.
     */
    private int autoPlayTrack = -1; // Set in onCreate() based on intent

    /**
     * Callbacks run on the main thread after bindService in onStart or playTrack succeeds.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected( ComponentName name, IBinder service ) {
            // The service object is read from the binder's serviceRef; the reconciliation below
            // runs only when it is non-null.
            audioService = (AudioService) ( (LocalBinder) service ).serviceRef.get();
            serviceBound = true;
            // The result is not used; only refreshPlaybackUi below changes the screen.
            hasTimeDisplay();
            refreshPlaybackUi();

            // Resume blinker.
            if ( audioService != null && isPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused ) {
                startBlinking();
            }

            // Reconciles the two playlists. If the service already holds a non-empty playlist that
            // isSameAs this one, the service's object is adopted so both sides share one current
            // index and player state. If the service holds nothing or an empty list, this
            // activity's playlist is handed to it. If it holds a different non-empty playlist,
            // nothing changes and the service keeps it.
            if ( playlist != null && audioService != null ) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ( servicePlaylist != null && servicePlaylist.size() != 0 ) {
                    if ( playlist.isSameAs( servicePlaylist ) ) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setUseCache( isCachingEnabled() );
                        isCachingEnabled();
                        TrackListAdapter adapter = (TrackListAdapter) trackList.getAdapter();
                        // The adapter is repointed so the rows reflect the service's current track
                        // and state.
                        if ( adapter != null ) adapter.setPlaylist( servicePlaylist );
                    }
                }
                else {
                    audioService.setPlaylist( playlist );
                    audioService.playerType = 3;
                    audioService.setUseCache( isCachingEnabled() );
                }
                isCachingEnabled();
                // The auto-play track from the intent wins over reloadPending; both are cleared so
                // syncPlaylistView cannot start a track a second time.
                if ( autoPlayTrack >= 0 ) {
                    playTrack( autoPlayTrack );
                    autoPlayTrack = -1;
                    reloadPending = false;
                    return;
                }
                // Starts the first track when a reload asked for it and no explicit track was
                // given.
                if ( reloadPending ) {
                    playTrack( 0 );
                    reloadPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected( ComponentName name ) {
            // Only the flag is cleared; audioService still points at the old instance.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On connect it opens the shared cache file and merges this
     * activity's own cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected( ComponentName name, IBinder service ) {
            audioCacheService = (AudioCacheService) ( (LocalBinder) service ).serviceRef.get();
            cacheBound = true;

            // Open the shared cache, saving and closing any other cache that is open.
            // Only one cache file is open at a time. A different file that is already open is
            // saved and then closed before the shared file is opened, so its entries are kept.
            String cacheFile = "audio_cache.dat";
            boolean notFound = false;
            if ( cacheFile.length() > 0 ) {
                // Three cases: with no cache map the shared file is switched in directly; with a
                // map but no current name it is switched in with the true flag and without saving;
                // with a different named file that file is saved and closed first. If the shared
                // file is already current nothing happens.
                if ( audioCacheService.cacheMap != null ) {
                    if ( !cacheFile.equals( audioCacheService.currentFile ) ) {
                        if ( audioCacheService.currentFile == null || audioCacheService.currentFile.length() <= 0 ) {
                            audioCacheService.switchCache( cacheFile, true );
                        }
                        else {
                            audioCacheService.saveToCache( audioCacheService.currentFile );
                            audioCacheService.closeCache( audioCacheService.currentFile );
                            audioCacheService.switchCache( cacheFile, false );
                        }
                    }
                }
                else {
                    audioCacheService.switchCache( cacheFile, false );
                }
            }

            // Merge this activity's cache into the shared cache and delete it.
            String activityCacheFile = "Radio252510_cache.dat";
            if ( activityCacheFile.length() > 0 ) {
                // A notfound_ flag for the activity's file in the service's private preferences
                // suppresses the merge.
                SharedPreferences sharedPreferences = audioCacheService.getSharedPreferences( "AudioCacheService", MODE_PRIVATE );
                if ( sharedPreferences != null ) {
                    notFound = sharedPreferences.getBoolean( "notfound_" + activityCacheFile, false );
                }
                // The merge is also skipped when the activity's file is itself the current cache,
                // so it is not merged into and deleted from itself.
                if ( !notFound && !activityCacheFile.equals( audioCacheService.currentFile ) ) {
                    Intent intent = new Intent( audioCacheService, AudioCacheLoader.class );
                    intent.putExtra( "fine.radio.dancehall.extra.FILENAME", activityCacheFile );
                    intent.putExtra( "fine.radio.dancehall.extra.MERGE_AND_DELETE", true );
                    // The merge and delete are done by AudioCacheLoader, started from the cache
                    // service's own context.
                    audioCacheService.startService( intent );
                }
            }
            isCachingEnabled();
        }

        @Override
        public final void onServiceDisconnected( ComponentName name ) {
            cacheBound = false;
            // The sync task reference is dropped together with the connection.
            cacheSyncTask = null;
            isCachingEnabled();
        }
    };

    /**
     * Each run of this task shows or hides the time text according to blinkVisible and then flips
     * the flag. startBlinking schedules it once with the Blinker's interval and stopBlinking
     * removes it.
     */
    private Blinker blinker = new Blinker( new Runnable() {

        @Override
        public final void run() {
            // The time view is only known after setTimeText has looked it up, so early runs do
            // nothing.
            if ( currentTimeView != null ) {
                int visibility = ( blinkVisible ) ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility( visibility );
                blinkVisible = !blinkVisible;
            }
        }
    } );

    /**
     * Updates the seek bar and the time text from the service position and reposts itself one
     * second later while the service reports playing, so updates stop on their own once playback
     * ends.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if ( audioService != null ) {
                if ( seekBar != null ) {
                    int pos = audioService.getCurrentPosition();
                    // A position of -1 means the service has none; the text then shows 0:00 while
                    // the bar receives the value unchanged.
                    if ( pos != -1 ) {
                        seekBar.setProgress( pos );
                        setTimeText( formatTime( pos ) );
                    }
                    else {
                        seekBar.setProgress( pos );
                        setTimeText( "0:00" );
                    }
                    if ( audioService.isPlaying() ) {
                        // Reposting through the seek bar ties the next update to that view's
                        // message queue.
                        seekBar.postDelayed( progressUpdater, 1000L );
                    }
                    return;
                }
                hasTimeDisplay();
                // Without a seek bar only the time text is updated, and the repost goes through
                // the time view that setTimeText has just found.
                int pos = audioService.getCurrentPosition();
                if ( pos != -1 ) {
                    setTimeText( formatTime( pos ) );
                }
                else {
                    setTimeText( "0:00" );
                }
                if ( audioService.isPlaying() ) {
                    currentTimeView.postDelayed( progressUpdater, 1000L );
                }
            }
        }
    };

    /**
     * Builds the share line for an item. With a title, any album, artist and year follow in
     * brackets, separated by commas and in that order, and a web URI follows after a space.
     * Example: title Song, album Live, artist Band, no year gives Song (Live, Band). Without a
     * title the URI alone is used. The text is passed through the listening_to string.
     */
    private String describeTrack( AudioItem item ) {
        String title = "";
        if ( item != null ) {
            String itemTitle = item.title;
            if ( itemTitle != null && itemTitle.length() > 0 ) {
                title = itemTitle;
                String albumName = item.album;
                String albumArtist = item.artist;
                String albumYear = item.year;
                boolean haveAlbumName = ( albumName != null && albumName.length() > 0 );
                boolean haveAlbumArtist = ( albumArtist != null && albumArtist.length() > 0 );
                boolean haveAlbumYear = ( albumYear != null && albumYear.length() > 0 );
                boolean anyAlbumInfo = haveAlbumName || haveAlbumArtist || haveAlbumYear;
                // Missing parts are skipped without leaving empty commas: artist and year only
                // gives (Band, year), and year only gives just the year.
                if ( anyAlbumInfo ) {
                    title += " (";
                    if ( haveAlbumName ) {
                        title += albumName;
                        if ( haveAlbumArtist ) title += ", " + albumArtist;
                        if ( haveAlbumYear ) title += ", " + albumYear;
                    }
                    else if ( haveAlbumArtist ) {
                        title += albumArtist;
                        if ( haveAlbumYear ) title += ", " + albumYear;
                    }
                    else { // haveAlbumYear
                        title += albumYear;
                    }
                    title += ")";
                }
                // Only web URIs are appended; local files and assets are left out of the text.
                if ( item.hasWebUri() ) title += " " + item.uri;
            }
            else {
                // An untitled item falls back to its URI; a null item or an item with neither
                // gives an empty name inside the listening_to text.
                String file = item.uri;
                if ( file != null && file.length() > 0 ) {
                    title = item.uri;
                }
            }
        }
        return getString( R.string.listening_to, title );
    }

    /**
     * Second step of ringtone setting, after canWriteSettings. Types 1, 2 and 3 mean ringtone,
     * notification and alarm. The type and position are stored first because the permission result
     * only carries the request code. With storage permission already granted the ringtone is set
     * at once; otherwise a rationale dialog or the system prompt is shown.
     */
    private void requestRingtonePermission( int type, int arg ) {
        pendingRequestCode = type;
        pendingRequestArg = arg;
        if ( ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE )
                != PackageManager.PERMISSION_GRANTED ) {
            if ( ActivityCompat.shouldShowRequestPermissionRationale( this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE ) ) {
                final String message = getString( R.string.file_save_permission_request );
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick( DialogInterface dialog, int id ) {
                        switch ( id ) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                // Refusing or dismissing clears the pending pair, so a later
                                // unrelated result cannot act on a stale position.
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                return;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The type doubles as the permission request code, and
                                // onRequestPermissionsResult switches on it.
                                ActivityCompat.requestPermissions( Radio252510.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode );
                                return;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                return;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel( DialogInterface dialog ) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                };
                showPermissionDialog( message, listener, cancelListener );
                return;
            }
            // No rationale needed: the system prompt is shown directly, again with the type as
            // request code.
            ActivityCompat.requestPermissions( this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type );
            return;
        }
        // Permission is already held, so the type maps straight to a RingtoneManager constant; an
        // unknown type does nothing.
        switch ( type ) {
            case 1:
                setRingtoneFromTrack( arg, RingtoneManager.TYPE_RINGTONE );
                break;
            case 2:
                setRingtoneFromTrack( arg, RingtoneManager.TYPE_NOTIFICATION );
                break;
            case 3:
                setRingtoneFromTrack( arg, RingtoneManager.TYPE_ALARM );
                break;
            default:
                break;
        }
        // The pending pair is cleared after acting, so it only lives while a dialog or prompt is
        // open.
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * Load the playlist in the playlist manager service, which broadcasts the result when it has finished.
     */
    private void loadPlaylist( long maxAgeMillisecs ) {
        // Asks the playlist manager to load the saved playlist file. The age limit is passed
        // through as given: callers use one day, or 0 while a restored track-info dialog is
        // involved. The reply arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
        Intent intent = new Intent( "fine.radio.dancehall.Radio252510.PlaylistManager.action.LOAD", null, this,
                Radio252510_PlaylistManager.class );
        intent.putExtra( "fine.radio.dancehall.PlaylistManager.extra.FILENAME", "Radio252510_playlist.json" );
        intent.putExtra( "fine.radio.dancehall.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs );
        startService( intent );
    }

    /**
     * Listener target of the metadata tasks. The task and pending item are cleared at once, so a
     * state save from here on no longer restores a fetch in progress; the dialog work is posted to
     * the main-thread handler.
     */
    private void showTrackInfo( final AudioItem item, final StreamMetadata metadata ) {
        trackInfoTask = null;
        pendingItem = null;
        if ( handler != null ) {
            handler.post( new Runnable() {

                @Override
                public final void run() {
                    // Removing the progress dialog rather than dismissing it means it is rebuilt
                    // next time, and its onPrepareDialog starts a fresh fetch.
                    removeDialog( TRACK_INFO_PROGRESS_DIALOG );
                    setTrackInfo( item, metadata );
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog( TRACK_INFO_DIALOG );
                    // The result is not used.
                    hasNewErrorHtml( item.uri );
                }
            } );
        }
    }

    /**
     * Applies the play mode to this activity's playlist and to the service's playlist, which may
     * be the same object, then stores the mode name under PLAYLIST_MODE with a synchronous commit.
     * The toast appears only for a non-empty message, so menu actions that pass null change the
     * mode silently.
     */
    private void setPlaylistMode( Playlist.PlayMode mode, String popupMessage ) {
        if ( playlist != null ) {
            playlist.playMode = mode;
        }
        Playlist servicePlaylist;
        if ( audioService != null ) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if ( servicePlaylist != null ) {
            servicePlaylist.playMode = mode;
        }
        SharedPreferences prefs = getAudioPrefs();
        if ( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null ) {
                editor.putString( "PLAYLIST_MODE", mode.name() );
                editor.commit();
            }
        }
        if ( popupMessage != null && popupMessage.length() > 0 ) showToast( popupMessage );
    }

    /**
     * Same pattern as setPlaylistMode, except the service goes through its setRepeatMode method
     * and the mode name is stored under REPEAT_MODE.
     */
    private void setRepeatMode( Playlist.RepeatMode mode, String popupMessage ) {
        if ( audioService != null ) audioService.setRepeatMode( mode );
        if ( playlist != null ) playlist.repeatMode = mode;
        SharedPreferences prefs = getAudioPrefs();
        if ( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null ) {
                editor.putString( "REPEAT_MODE", mode.name() );
                editor.commit();
            }
        }
        if ( popupMessage != null && popupMessage.length() > 0 ) showToast( popupMessage );
    }

    /**
     * Fill the track info dialog fields from the item and any stream metadata.
     */
    private void setTrackInfo( AudioItem item, StreamMetadata metadata ) {
        String shoutcastText;
        // The empty metadata object is compared by identity, so an empty result from the tasks
        // counts as no metadata.
        if ( metadata != null && metadata != StreamMetadata.empty() ) {
            String separator = System.getProperty( "line.separator" );
            // A non-empty stream song title is appended after a blank line. Example: station title
            // Radio X and song Artist - Song give Radio X, a blank line, then Artist - Song.
            infoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + separator + separator + metadata.getSongTitle()
                    : item.title;
            // A non-zero stream status picks the online text. Each following figure sits on its
            // own line, joined with the platform line separator.
            shoutcastText = getString( metadata.streamStatus != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline ) + separator
                    + getString( R.string.metadata_current_listeners,
                            Integer.valueOf( metadata.currentListeners ), Integer.valueOf( metadata.uniqueListeners ) )
                    + separator
                    + getString( R.string.metadata_peak_listeners, Integer.valueOf( metadata.peakListeners ) )
                    + separator
                    + getString( R.string.metadata_max_listeners, Integer.valueOf( metadata.maxListeners ) )
                    + separator
                    + getString( R.string.metadata_bitrate, Integer.valueOf( metadata.bitrate ) );
        }
        else {
            infoTitle = item.title;
            shoutcastText = "";
        }
        infoShoutcast = shoutcastText;
        // Artist, album and year are cleared each time, so sections from a previously shown track
        // cannot remain; showInfoSection hides empty ones.
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = item.description;
    }

    /**
     * Both buttons share one listener, which tells them apart by the button id; back or
     * outside-touch goes to the cancel listener.
     */
    private void showPermissionDialog( String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener ) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder( this )
                .setMessage( message ).setPositiveButton( android.R.string.ok, listener );
        builder.setNegativeButton( android.R.string.cancel, listener );
        builder.setOnCancelListener( cancelListener ).create().show();
    }

    /**
     * Pause is shown only while playing and while the service holds this activity's playlist;
     * otherwise play is shown. Buttons are looked up lazily, and each present button is made
     * either visible or gone, so when both exist exactly one shows.
     */
    private void updatePlayPauseButtons( boolean playing ) {
        boolean showPause = playing && isPlaylistPlaying();
        if ( playButton == null ) playButton = (ImageButton) findViewById( R.id.play );
        if ( playButton != null ) {
            if ( showPause ) {
                playButton.setVisibility( View.GONE );
            }
            else {
                playButton.setVisibility( View.VISIBLE );
            }
        }
        if ( pauseButton == null ) pauseButton = (ImageButton) findViewById( R.id.pause );
        if ( pauseButton != null ) {
            if ( showPause ) {
                pauseButton.setVisibility( View.VISIBLE );
                return;
            }
            pauseButton.setVisibility( View.GONE );
        }
    }

    private static boolean isSeekingEnabled() {
        return false;
    }

    /**
     * Resolves the cache path to a local file through the cache service. The result is false
     * without a bound service or with an empty path.
     */
    private boolean cachedFileExists( String path ) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File( audioCacheService.getLocalPath( path ) ).exists();
    }

    /**
     * True for a non-null value that differs from lastErrorHtml. onPrepareDialog passes a stream
     * URI here, so a stream whose URI equals that field is shown without fetching metadata.
     */
    private boolean hasNewErrorHtml( String html ) {
        return ( html != null && !html.equals( lastErrorHtml ) );
    }

    private static String formatTime( int millis ) {
        return TimeFormatter.format( millis );
    }

    /**
     * First step of ringtone setting on systems where writing settings needs a grant. The pending
     * pair is stored, and the positive button opens the system write-settings screen for this
     * package with request code 50; onActivityResult picks the flow up again from there.
     */
    private void requestWriteSettingsPermission( int type, int arg ) {
        pendingRequestCode = type;
        pendingRequestArg = arg;
        final String message = getString( R.string.write_settings_permission_request );
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public final void onClick( DialogInterface dialog, int id ) {
                switch ( id ) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                        return;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent writeSettingsIntent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
                        writeSettingsIntent.setData( Uri.parse( "package:fine.radio.dancehall" ) );
                        startActivityForResult( writeSettingsIntent, 50 );
                        return;
                    }
                    default: {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                        return;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel( DialogInterface dialog ) {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        };
        showPermissionDialog( message, listener, cancelListener );
    }

    /**
     * Hand a newly loaded playlist to the audio service, keeping the current track selected if it is in the new
     * playlist.
     */
    private void updatePlaylist( Playlist newPlaylist ) {
        // Without a service or a new playlist nothing happens, not even a hand-over.
        if ( audioService != null && newPlaylist != null ) {
            Playlist oldPlaylist = audioService.getPlaylist();
            // When the service held no playlist, index matching is skipped and the new one is
            // handed over as it is.
            if ( oldPlaylist != null ) {
                Playlist.prepareUpdate();
                Playlist current = playlist;
                int index = 0;
                boolean same = true;
                // Decides whether this activity's playlist equals the service's old one, by
                // identity or field by field. When called from PlaylistManagerReceiver the field
                // already holds newPlaylist, so this compares the new playlist with the service's.
                if ( current != oldPlaylist ) {
                    if ( current instanceof Playlist ) {
                        if ( !ObjectUtils.equal( oldPlaylist.name, current.name )
                                || !ObjectUtils.equal( oldPlaylist.id, current.id )
                                || !ObjectUtils.equal( oldPlaylist.cacheMode, current.cacheMode )
                                || !ObjectUtils.equal( oldPlaylist.folder, current.folder )
                                || !ObjectUtils.equal( oldPlaylist.playMode, current.playMode )
                                || !ObjectUtils.equal( oldPlaylist.createdAt, current.createdAt )
                                || !ObjectUtils.equal( oldPlaylist.repeatMode, current.repeatMode )
                                || !ObjectUtils.equal( oldPlaylist.currentIndex, current.currentIndex )
                                || !ObjectUtils.equal( oldPlaylist.items, current.items )
                                || !ObjectUtils.equal( oldPlaylist.path, current.path ) ) {
                            same = false;
                        }
                    }
                    else {
                        same = false;
                    }
                }
                if ( !same ) {
                    // A service playlist that is not the same list as the new one is left in
                    // place, and the method returns without handing anything over.
                    if ( !oldPlaylist.isSameAs( newPlaylist ) ) {
                        return;
                    }
                    // The old current index is kept when it still points at the track the service
                    // is on; otherwise the playing track is searched in the new list.
                    int newIndex = oldPlaylist.getCurrentIndex();
                    found: {
                        if ( newIndex == -1
                                || !AudioItem.isSameTrack( oldPlaylist.getItem( newIndex ), audioService.getCurrentItem() ) ) {
                            // Look for the playing track in the new playlist.
                            AudioItem oldItem = audioService.getCurrentItem();
                            if ( oldItem != null ) {
                                // First pass by equals; the labelled break leaves newIndex at the
                                // match, and running past the end sets it to -1.
                                byItem: {
                                    if ( newPlaylist.items != null && oldItem != null ) {
                                        int size = newPlaylist.items.size();
                                        for ( newIndex = 0; newIndex < size; newIndex++ ) {
                                            if ( oldItem.equals( newPlaylist.items.get( newIndex ) ) ) {
                                                break byItem;
                                            }
                                        }
                                    }
                                    newIndex = -1;
                                }
                                // Second pass compares URIs ignoring case. Example: old URI A.mp3
                                // matches a new item with a.mp3 at index 2, so newIndex becomes 2
                                // and the labelled break skips the remaining fallbacks.
                                if ( newIndex == -1 ) {
                                    String oldUri = oldItem.uri;
                                    if ( newPlaylist.items != null && oldUri != null ) {
                                        int size = newPlaylist.items.size();
                                        for ( ; index < size; index++ ) {
                                            if ( oldUri.equalsIgnoreCase( newPlaylist.items.get( index ).uri ) ) {
                                                newIndex = index;
                                                break found;
                                            }
                                        }
                                        newIndex = -1;
                                    }
                                    else {
                                        newIndex = -1;
                                    }
                                }
                            }
                            else {
                                newIndex = -1;
                            }
                        }
                    }
                    // Only a valid index is applied; with -1 the new playlist keeps the index it
                    // came with.
                    if ( newPlaylist.isValidIndex( newIndex ) ) {
                        newPlaylist.setCurrentIndex( newIndex );
                    }
                }
                // The player state travels with the new playlist, so savePlaybackState can store
                // it later.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached whenever a service and a new playlist exist and no early return happened.
            audioService.setPlaylist( newPlaylist );
            audioService.playerType = 3;
        }
    }

    /**
     * Show a message in a Toast popup.
     *
     * @param message The message.
     */
    private void showToast( String message ) {
        // One Toast is created lazily and reused, so a new message updates that toast's text
        // instead of creating another.
        if ( message != null && message.length() > 0 ) {
            if ( toast == null ) toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
            if ( toast != null ) {
                toast.setText( message );
                toast.show();
            }
        }
    }

    private static boolean hasTimeDisplay() {
        return true;
    }

    /**
     * A colour of -1 means take the foreground colour from the toolbar theme; if no theme is found
     * baseColor keeps its previous value. The play, pause and stop icons are tinted and the title
     * and time texts recoloured with baseColor.
     */
    private void applyToolbarTheme( int color ) {
        if ( color == -1 ) {
            int themeResource = ThemeUtils.getThemeResId( this, R.attr.toolbar_theme );
            if ( themeResource != 0 ) {
                color = ThemeUtils.getForegroundColor( ThemeUtils.obtainTheme( this, themeResource ) );
                baseColor = color;
            }
        }
        else {
            baseColor = color;
        }
        tintColor = baseColor;
        // The theme is looked up again so the tint can be derived from the final base colour in
        // both branches.
        int themeResource = ThemeUtils.getThemeResId( this, R.attr.toolbar_theme );
        if ( themeResource != 0 ) {
            tintColor = ThemeUtils.getTintColor( ThemeUtils.obtainTheme( this, themeResource ), baseColor );
        }
        ImageView playView = (ImageView) findViewById( R.id.play );
        if ( playView != null ) {
            playView.setColorFilter( baseColor, PorterDuff.Mode.SRC_IN );
        }
        ImageView pauseView = (ImageView) findViewById( R.id.pause );
        if ( pauseView != null ) {
            pauseView.setColorFilter( baseColor, PorterDuff.Mode.SRC_IN );
        }
        TextView trackTitleView = (TextView) findViewById( R.id.track_title );
        if ( trackTitleView != null ) {
            trackTitleView.setTextColor( baseColor );
        }
        TextView timeView = (TextView) findViewById( R.id.time_current );
        if ( timeView != null ) {
            timeView.setTextColor( baseColor );
        }
        ImageView stopView = (ImageView) findViewById( R.id.stop );
        if ( stopView != null ) {
            stopView.setColorFilter( baseColor, PorterDuff.Mode.SRC_IN );
        }
    }

    /**
     * Refuses with a long toast when external storage is not mounted, no playlist exists, the
     * position is invalid, the item is a live stream, or a ringtone is asked for on a device
     * without phone service. Otherwise SetRingtoneService receives the item, the playlist folder
     * and the RingtoneManager type.
     */
    private void setRingtoneFromTrack( int position, int type ) {
        final String state = Environment.getExternalStorageState();
        if ( !Environment.MEDIA_MOUNTED.equals( state ) ) {
            String message = getString( R.string.unable_to_set_no_external_storage,
                    describeRingtoneType( type ) );
            Toast.makeText( this, message, Toast.LENGTH_LONG ).show();
            return;
        }
        if ( playlist != null ) {
            AudioItem audioItem = null;
            if ( playlist.isValidIndex( position ) ) {
                audioItem = playlist.getItem( position );
            }
            if ( audioItem != null ) {
                if ( audioItem.type.isStream() ) {
                    String message = getString( R.string.unable_to_set_live_stream,
                            describeRingtoneType( type ) );
                    Toast.makeText( this, message, Toast.LENGTH_LONG ).show();
                    return;
                }
                // Only the ringtone type needs phone service; notification and alarm sounds pass
                // this check.
                if ( !hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE ) {
                    Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
                    return;
                }
                Intent setRingtoneIntent = new Intent( this, SetRingtoneService.class );
                setRingtoneIntent.putExtra( "fine.radio.dancehall.SetRingtoneService.AUDIO_ITEM", audioItem );
                setRingtoneIntent.putExtra( "fine.radio.dancehall.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
                setRingtoneIntent.putExtra( "fine.radio.dancehall.SetRingtoneService.RINGTONE_TYPE", type );
                startService( setRingtoneIntent );
            }
            else {
                Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
            }
        }
        else {
            Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
        }
    }

    /**
     * The view is looked up on first use and kept until it is found.
     */
    private void setTimeText( String timeText ) {
        if ( currentTimeView == null ) currentTimeView = (TextView) findViewById( R.id.time_current );
        if ( currentTimeView != null ) currentTimeView.setText( timeText );
    }

    private static boolean hasNowPlayingDisplay() {
        return true;
    }

    /**
     * Makes a position current and starts it. The item is read from the adapter's playlist, and
     * nothing is started without an item and a service. The service gets this playlist, caching
     * turned off, and a play intent carrying the track index.
     */
    private void playTrack( int position ) {
        if ( playlist != null ) {
            // Set the current position.
            playlist.setCurrentIndex( position );
        }
        TrackListAdapter adapter = (TrackListAdapter) trackList.getAdapter();
        AudioItem item = null;
        if ( adapter != null && adapter.playlist != null ) {
            item = adapter.playlist.getItem( position );
        }
        if ( item != null && audioService != null ) {
            audioService.setPlaylist( playlist );
            audioService.playerType = 3;
            audioService.setUseCache( false );
            Intent playIntent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
            playIntent.putExtra( "fine.radio.dancehall.extra.TRACK_INDEX", position );
            startService( playIntent );

            // Nulling the title view makes the next refreshPlaybackUi fetch the now-playing text
            // again.
            titleView = null;
            // When not bound yet, the same play intent is used to bind, and the connection
            // callback refreshes the UI once it arrives.
            if ( !serviceBound ) {
                serviceBindRequested = true;
                bindService( playIntent, playerConnection, Context.BIND_AUTO_CREATE );
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * The text is kept in statusText so it survives recreation through the saved state.
     */
    private void setTitleText( String title ) {
        statusText = title;
        if ( titleView == null ) titleView = (TextView) findViewById( R.id.track_title );
        if ( titleView != null ) titleView.setText( title );
    }

    private static boolean isCachingEnabled() {
        return false;
    }

    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Maps the three RingtoneManager types to display names for error toasts; any other value
     * throws IllegalArgumentException.
     */
    private String describeRingtoneType( int type ) {
        int messageId;
        switch ( type ) {
            case RingtoneManager.TYPE_RINGTONE:
                messageId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                messageId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                messageId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException( "Invalid type: " + type );
        }
        return getString( messageId );
    }

    /**
     * Lower-cases the type name, giving radio_event.
     */
    private static String analyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist through the manager. A template carrying path, cache, play and repeat
     * modes and this class name as id is stored as the manager's current playlist, then EXPAND is
     * sent with the ids of the four resource arrays and a request to save afterwards. The reply is
     * PLAYLIST_EXPANDED or an ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent( "fine.radio.dancehall.Radio252510.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio252510_PlaylistManager.class );
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
        expander.path = "Radio252510/radio_playlist_913891_137436_252510";
        expander.cacheMode = Playlist.CacheMode.AUTOMATIC;
        expander.playMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        // The template is stored before the service starts, so it is in place when the manager
        // runs.
        Radio252510_PlaylistManager.setCurrentPlaylist( expander.build() );
        intent.putExtra( "fine.radio.dancehall.PlaylistManager.extra.FILES_RES_ID", R.array.Radio252510_track_files );
        intent.putExtra( "fine.radio.dancehall.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio252510_track_titles );
        intent.putExtra( "fine.radio.dancehall.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio252510_track_descriptions );
        intent.putExtra( "fine.radio.dancehall.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio252510_track_types );
        intent.putExtra( "fine.radio.dancehall.PlaylistManager.extra.FILENAME", "Radio252510_playlist.json" );
        intent.putExtra( "fine.radio.dancehall.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
        startService( intent );
        // Shows the refresh progress now, or marks it pending until the options menu exists.
        updateRefreshAction();
    }

    /**
     * Creates the adapter on first use or repoints it at the current playlist, then scrolls to the
     * listIndex saved by savePlaybackState, defaulting to the top.
     */
    private void syncPlaylistView() {
        if ( trackList == null ) {
            return;
        }
        if ( trackList.getAdapter() == null ) {
            trackList.setAdapter( new TrackListAdapter( this, this, this, playlist ) );
        }
        else {
            TrackListAdapter adapter = (TrackListAdapter) trackList.getAdapter();
            if ( adapter != null ) adapter.setPlaylist( playlist );
        }
        SharedPreferences prefs = getPreferences( MODE_PRIVATE );
        if ( prefs != null ) {
            int listIndex = prefs.getInt( "listIndex", 0 );
            if ( layoutManager != null ) layoutManager.scrollToPosition( listIndex );
        }
        if ( playlist != null && audioService != null ) {
            if ( autoPlayTrack >= 0 ) {
                boolean samePlaylist = playlist.isSameAs( audioService.getPlaylist() );
                // The && binds tighter than ||, so a track starts when the service is stopped, or
                // when it is paused on a different playlist. Example: paused on this same
                // playlist, nothing is started.
                if ( audioService.isStopped() || audioService.isPaused() && !samePlaylist ) {
                    playTrack( autoPlayTrack );
                }
                autoPlayTrack = -1;
            }
            else {
                // Without an auto-play track or a pending reload there is nothing to start, and
                // the flags stay as they are.
                if ( !reloadPending ) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs( audioService.getPlaylist() );
                if ( audioService.isStopped() || audioService.isPaused() && !samePlaylist ) {
                    playTrack( 0 );
                }
            }
            // Cleared only when both playlist and service exist; otherwise onServiceConnected can
            // still act on it later.
            reloadPending = false;
        }
    }

    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences( "fine.radio.dancehall.AudioActivity", MODE_PRIVATE );
    }

    /**
     * The result is SEQUENTIAL in every call, since the local is set to SEQUENTIAL before its null
     * check.
     */
    private Playlist.PlayMode getPlaylistMode() {
        Playlist.PlayMode shuffleMode = Playlist.PlayMode.SEQUENTIAL;
        if ( shuffleMode == null ) {
            if ( playlist != null ) {
                return playlist.playMode;
            }
            if ( audioService != null ) {
                return audioService.getPlayMode();
            }
            shuffleMode = Playlist.PlayMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, together with the
     * player state name and current index when a playlist exists. Nothing is written before the
     * layout manager exists; onCreate uses listIndex when the list is rebuilt.
     */
    private void savePlaybackState() {
        if ( layoutManager != null ) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if ( firstVisible == -1 ) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences( MODE_PRIVATE );
            if ( prefs != null ) {
                SharedPreferences.Editor editor = prefs.edit();
                if ( editor != null ) {
                    editor.putInt( "listIndex", firstVisible );
                    if ( playlist != null ) {
                        editor.putString( "playerState", playlist.playerState.name() );
                        editor.putInt( "currentTrack", playlist.getCurrentIndex() );
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds a playlist isSameAs this one, whether it is playing, paused or
     * stopped. Receivers and the play-pause buttons use it to ignore state that belongs to another
     * playlist.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs( audioService.getPlaylist() );
    }

    /**
     * Removes any pending blink and forces the time text visible, so it cannot be left hidden in
     * mid-blink.
     */
    private void stopBlinking() {
        if ( blinker != null && currentTimeView != null ) {
            blinker.handler.removeCallbacks( blinker.task );
            blinker.running = false;
            currentTimeView.setVisibility( View.VISIBLE );
        }
    }

    /**
     * Before Android M writing system settings needs no grant, so the write-settings step is
     * skipped there.
     */
    private boolean canWriteSettings() {
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            return Settings.System.canWrite( this );
        }
        return true;
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );
        // A missing TelephonyManager also counts as having phone service; only a phone type of
        // none counts as a device without it.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * When the menu item exists its action view is expanded now; otherwise progressPending is set
     * so onCreateOptionsMenu expands it later.
     */
    private void updateRefreshAction() {
        boolean pending;
        if ( refreshItem != null ) {
            android.support.v4.view.MenuItemCompat.expandActionView( refreshItem );
            pending = false;
        }
        else {
            pending = true;
        }
        progressPending = pending;
    }

    /**
     * The seek bar is looked up lazily; the time text shows 0:00 even when no seek bar exists.
     */
    private void resetProgress() {
        if ( seekBar == null ) seekBar = (SeekBar) findViewById( R.id.seekbar );
        if ( seekBar != null ) seekBar.setProgress( 0 );
        setTimeText( "0:00" );
    }

    /**
     * Collapses the refresh action and clears the pending flag, so a later menu rebuild does not
     * bring the progress back.
     */
    private void cancelRefreshAction() {
        if ( refreshItem != null ) {
            android.support.v4.view.MenuItemCompat.collapseActionView( refreshItem );
        }
        progressPending = false;
    }

    /**
     * Acts only when the service holds this playlist. For an active service it sets the title
     * while no title view is known, shows the position or 0:00 for -1, and starts the one-second
     * updater while playing; otherwise it shows 0:00. The play-pause buttons follow the service
     * state.
     */
    private void refreshPlaybackUi() {
        if ( audioService != null && isPlaylistPlaying() ) {
            if ( audioService.isActive() ) {
                if ( titleView == null ) {
                    setTitleText( audioService.getNowPlayingText() );
                }
                int pos = audioService.getCurrentPosition();
                setTimeText( pos != -1 ? TimeFormatter.format( pos ) : "0:00" );
                if ( audioService.isPlaying() && currentTimeView != null ) {
                    currentTimeView.postDelayed( progressUpdater, 1000L );
                }
            }
            else {
                setTimeText( "0:00" );
            }
            updatePlayPauseButtons( audioService.isPlaying() );
        }
    }

    /**
     * The playlist is stored in the manager's static slot before SAVE is sent, so the service
     * writes this activity's object.
     */
    private void savePlaylist() {
        Intent intent = new Intent( "fine.radio.dancehall.Radio252510.PlaylistManager.action.SAVE", null, this,
                Radio252510_PlaylistManager.class );
        intent.putExtra( "fine.radio.dancehall.PlaylistManager.extra.FILENAME", "Radio252510_playlist.json" );
        Radio252510_PlaylistManager.setCurrentPlaylist( playlist );
        startService( intent );
    }

    /**
     * The running flag stops a second schedule while one is already waiting.
     */
    private void startBlinking() {
        if ( blinker != null ) {
            if ( !blinker.running ) {
                blinker.handler.postDelayed( blinker.task, blinker.intervalMillis );
                blinker.running = true;
            }
        }
    }

    @Override
    public final void onTrackSelected( int position ) {
        // Negative positions are ignored.
        if ( position < 0 ) return;
        playTrack( position );
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each item id is the track position and the group names the action: 6 track info, 1 ringtone,
     * 2 notification, 3 alarm, 4 share. onContextItemSelected decodes the same pairs. The track
     * info entry is added only when the item exists.
     */
    @Override
    public final void onCreateTrackMenu( ContextMenu menu, int position ) {
        if ( playlist != null && playlist.isValidIndex( position ) ) {
            AudioItem audioItem = playlist.getItem( position );
            if ( audioItem != null ) {
                menu.setHeaderTitle( audioItem.title );
                menu.add( 6, position, 0, R.string.audio_context_menu_track_info );
            }
            else {
                menu.setHeaderTitle( R.string.audio_context_menu_title );
            }
            // The ringtone entry also needs phone service, matching the check in
            // setRingtoneFromTrack.
            if ( ringtoneAllowed && hasPhoneService() ) {
                menu.add( 1, position, 0, R.string.audio_context_menu_ringtone );
            }
            if ( notificationAllowed ) {
                menu.add( 2, position, 0, R.string.audio_context_menu_notification_sound );
            }
            if ( alarmAllowed ) {
                menu.add( 3, position, 0, R.string.audio_context_menu_alarm_sound );
            }
            if ( shareAllowed ) {
                menu.add( 4, position, 0, R.string.audio_context_menu_share );
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString( R.string.Radio252510_activity_title );
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * An array of class names for the activities in the parent hierarchy
     */
    @Override
    public String[] getParentClassNamesArray() {
        // The parent chain comes from the activity_000_classes resource array.
        return getResources().getStringArray( R.array.activity_000_classes );
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable( this, "material" );
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * the grant is now present and a request is pending, the flow moves on to the storage step;
     * without the grant the pending pair is dropped.
     */
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        if ( requestCode == 50 ) {
            if ( canWriteSettings() ) {
                if ( pendingRequestCode != -1 && pendingRequestArg != -1 ) {
                    requestRingtonePermission( pendingRequestCode, pendingRequestArg );
                }
            }
            else {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }
        super.onActivityResult( requestCode, resultCode, data );
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this playlist to the service and starts the current index, or 0 without a
     * playlist. Pause and stop send service actions. Previous and next go through the service when
     * it holds this playlist; otherwise they only move this playlist's index and redraw the rows.
     */
    @Override
    public void onClick( View v ) {
        if ( v != null ) {
            int viewId = v.getId();
            if ( viewId == R.id.play ) {
                if ( audioService != null ) {
                    audioService.setPlaylist( playlist );
                    audioService.playerType = 3;
                    Intent playIntent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
                    int position = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra( "fine.radio.dancehall.extra.TRACK_INDEX", position );
                    playIntent.putExtra( "fine.radio.dancehall.extra.PLAYER_TYPE", 3 );
                    startService( playIntent );
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if ( viewId == R.id.pause ) {
                if ( audioService != null ) {
                    Intent pauseIntent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
                    startService( pauseIntent );
                }
            }
            else if ( viewId == R.id.stop ) {
                if ( audioService != null ) {
                    Intent stopIntent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                    startService( stopIntent );
                }
            }
            else if ( viewId == R.id.prev ) {
                if ( isPlaylistPlaying() ) {
                    Intent prevIntent = new Intent( audioService.getPreviousAction(), null, this,
                            audioService.getClass() );
                    startService( prevIntent );
                }
                else {
                    // With the service on another playlist the step stays local; the adapter
                    // redraw moves the highlighted row.
                    if ( playlist != null ) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if ( adapter != null ) adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                    }
                }
            }
            else if ( viewId == R.id.next ) {
                if ( isPlaylistPlaying() ) {
                    Intent nextIntent = new Intent( audioService.getNextAction(), null, this, audioService.getClass() );
                    startService( nextIntent );
                }
                else {
                    if ( playlist != null ) {
                        playlist.next( Playlist.Trigger.MANUAL );
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if ( adapter != null ) adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                    }
                }
            }
            else if ( viewId == R.id.indicator_shuffle ) {
                // A missing playlist counts as sequential, so the tap turns shuffle on.
                if ( playlist == null || playlist.playMode == Playlist.PlayMode.SEQUENTIAL ) {
                    setPlaylistMode( Playlist.PlayMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
                }
                else {
                    setPlaylistMode( Playlist.PlayMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
                }
            }
            else if ( viewId == R.id.indicator_repeat ) {
                // Each tap advances the cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a
                // missing playlist starts from OFF.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch ( repeatMode ) {
                    case OFF:
                        setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
                        break;
                    case ONE_TRACK:
                        setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
                        break;
                    case ALL_TRACKS:
                        setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id holds the track position set in onCreateTrackMenu; -1 means the item did not
     * come from the track menu and goes to the base class.
     */
    @Override
    public boolean onContextItemSelected( MenuItem item ) {
        int position = item.getItemId();
        if ( position == -1 ) {
            return super.onContextItemSelected( item );
        }
        int menuGroup = item.getGroupId();
        // Track info stores the item and shows the progress dialog; onPrepareDialog then starts
        // the matching metadata task.
        if ( menuGroup == 6 ) {
            // Track info
            if ( playlist != null ) {
                AudioItem audioItem = playlist.getItem( position );
                if ( audioItem != null ) {
                    // The result is not used.
                    audioItem.type.isStream();
                    pendingItem = audioItem;
                    showDialog( TRACK_INFO_PROGRESS_DIALOG );
                }
            }
            return true;
        }
        // Groups 1 to 3 run the two-step permission chain: write-settings first where needed, then
        // storage. A disallowed type is still consumed by returning true.
        switch ( menuGroup ) {
            case 1:
                if ( ringtoneAllowed ) {
                    if ( canWriteSettings() ) {
                        requestRingtonePermission( 1, position );
                        return true;
                    }
                    requestWriteSettingsPermission( 1, position );
                    return true;
                }
                return true;
            case 2:
                if ( notificationAllowed ) {
                    if ( canWriteSettings() ) {
                        requestRingtonePermission( 2, position );
                        return true;
                    }
                    requestWriteSettingsPermission( 2, position );
                    return true;
                }
                return true;
            case 3:
                if ( alarmAllowed ) {
                    if ( canWriteSettings() ) {
                        requestRingtonePermission( 3, position );
                        return true;
                    }
                    requestWriteSettingsPermission( 3, position );
                    return true;
                }
                return true;
            // Shares the describeTrack text as plain text; when no playlist or item is found a
            // toast explains and nothing is sent.
            case 4: {
                if ( shareAllowed ) {
                    Intent shareIntent = null;
                    if ( playlist != null ) {
                        AudioItem audioItem = playlist.getItem( position );
                        if ( audioItem != null ) {
                            String shareText = describeTrack( audioItem );
                            if ( shareText.length() == 0 ) {
                                shareText = getString( R.string.listening_to, AdHelper.getAppName( this, defaultColor ) );
                            }
                            shareIntent = new Intent( Intent.ACTION_SEND );
                            shareIntent.setType( "text/plain" );
                            shareIntent.putExtra( Intent.EXTRA_TEXT, shareText );
                        }
                        else {
                            Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                        }
                    }
                    else {
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                    }
                    if ( shareIntent != null ) {
                        startActivity( shareIntent );
                        return true;
                    }
                }
                return true;
            }
            // Downloads a cacheable non-stream track and plays it when ready. A play intent for
            // AudioService is wrapped in a PendingIntent together with a nested one that reloads
            // this playlist, so playback can start after the activity is gone. Distinct request
            // codes from RequestCodes.next keep the two PendingIntents from being merged.
            case 11: {
                // Download the track and play it when it's ready.
                if ( playlist != null ) {
                    AudioItem audioItem = playlist.getItem( position );
                    if ( audioItem != null && audioItem.isCacheable() && !audioItem.type.isStream() ) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String itemTitle = audioItem.title;
                        Intent startAutoPlayIntent = new Intent( "fine.radio.dancehall.audio.action.PLAY", null, this,
                                AudioService.class );
                        startAutoPlayIntent.putExtra( "fine.radio.dancehall.extra.TRACK_INDEX", position );
                        startAutoPlayIntent.putExtra( "fine.radio.dancehall.extra.PLAYER_TYPE", 3 );
                        if ( currentPlaylist != null ) {
                            startAutoPlayIntent.putExtra( "fine.radio.dancehall.extra.PLAYLIST_ID", currentPlaylist.id );
                        }
                        startAutoPlayIntent.putExtra( "fine.radio.dancehall.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio252510_PlaylistManager.getActionPrefix() );
                        if ( itemTitle != null && !itemTitle.isEmpty() ) {
                            startAutoPlayIntent.putExtra( "fine.radio.dancehall.extra.TITLE", itemTitle );
                        }
                        Intent playlistManagerIntent = Radio252510_PlaylistManager.newLoadIntent( this,
                                "Radio252510_playlist.json" );
                        startAutoPlayIntent.putExtra( "fine.radio.dancehall.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService( this, RequestCodes.next(), playlistManagerIntent, 0 ) );
                        PendingIntent startAutoPlayResultIntent = PendingIntent.getService( this, requestCode,
                                startAutoPlayIntent, 0 );
                        // A null PendingIntent aborts with a toast before any download starts.
                        if ( startAutoPlayResultIntent == null ) {
                            Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG )
                                    .show();
                            return true;
                        }
                        // A bound cache service takes the download directly; otherwise
                        // AudioCacheService is started with a DOWNLOAD intent that carries the
                        // autoplay intent.
                        if ( audioCacheService != null ) {
                            audioCacheService.startDownload( audioItem.uri, false, true, startAutoPlayResultIntent );
                        }
                        else {
                            Intent intent = new Intent( "fine.radio.dancehall.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class );
                            intent.putExtra( "fine.radio.dancehall.extra.FROM_URI", audioItem.uri );
                            intent.putExtra( "fine.radio.dancehall.extra.AUTOPLAY", true );
                            intent.putExtra( "fine.radio.dancehall.extra.AUTOPLAY_INTENT", startAutoPlayResultIntent );
                            startService( intent );
                        }
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                return true;
            }
            // Plain download with autoplay off, for cacheable non-stream items only.
            case 12: {
                // Download the track.
                if ( playlist != null ) {
                    AudioItem audioItem = playlist.getItem( position );
                    if ( audioItem != null && audioItem.isCacheable() && !audioItem.type.isStream() ) {
                        if ( audioCacheService != null ) {
                            audioCacheService.download( audioItem.uri );
                            return true;
                        }
                        Intent intent = new Intent( "fine.radio.dancehall.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class );
                        intent.putExtra( "fine.radio.dancehall.extra.FROM_URI", audioItem.uri );
                        intent.putExtra( "fine.radio.dancehall.extra.AUTOPLAY", false );
                        startService( intent );
                        return true;
                    }
                }
                return true;
            }
            // Cancels only downloads that are queued or running; the FileDownloader is told the
            // URI, the current time and the current cache file name.
            case 13: {
                // Cancel a queued or running download.
                if ( playlist != null && audioCacheService != null ) {
                    AudioItem audioItem = playlist.getItem( position );
                    if ( audioItem != null ) {
                        String path = audioItem.uri;
                        if ( audioCacheService.cacheMap != null && path != null && path.length() > 0 ) {
                            CacheItem.DownloadStatus status = audioCacheService.cacheMap.getStatus( path );
                            if ( status == CacheItem.DownloadStatus.QUEUED
                                    || status == CacheItem.DownloadStatus.DOWNLOADING ) {
                                Intent intent = new Intent( "fine.radio.dancehall.FileDownloader.action.CANCEL", null,
                                        audioCacheService.getApplicationContext(), FileDownloader.class );
                                intent.putExtra( "fine.radio.dancehall.extra.FROM_URI", path );
                                intent.putExtra( "fine.radio.dancehall.extra.TIMESTAMP", System.currentTimeMillis() );
                                intent.putExtra( "fine.radio.dancehall.extra.AUDIO_CACHE_FILENAME",
                                        audioCacheService.currentFile );
                                audioCacheService.startService( intent );
                                return true;
                            }
                        }
                    }
                }
                return true;
            }
            // Both groups simply start the track at the position.
            case 14:
            case 15: {
                playTrack( position );
                analyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            // Pauses only when the service holds this playlist and the position is its current
            // track; otherwise the item is consumed with no effect.
            case 16: {
                if ( audioService != null && playlist != null
                        && playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( position ) ) {
                    audioService.playerType = 3;
                    audioService.setUseCache( false );
                    Intent pauseIntent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
                    startService( pauseIntent );
                    return true;
                }
                return true;
            }
            // Stop under the same condition as pause.
            case 17: {
                if ( audioService != null && playlist != null
                        && playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( position ) ) {
                    audioService.playerType = 3;
                    audioService.setUseCache( false );
                    Intent stopIntent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                    startService( stopIntent );
                    return true;
                }
                return true;
            }
            // If the position is the track playing from this playlist, the player is released
            // first; then the cache service switches to the item's URL. The rows are redrawn only
            // when a switch happened.
            case 18: {
                if ( audioService != null && playlist != null ) {
                    boolean switched = false;
                    if ( playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( position ) ) {
                        audioService.playerType = 3;
                        audioService.setUseCache( false );
                        audioService.releasePlayer();
                        if ( audioCacheService != null ) {
                            audioCacheService.switchCache( playlist.getItemUrl( position ), false );
                        }
                        switched = true;
                    }
                    else if ( audioCacheService != null ) {
                        audioCacheService.switchCache( playlist.getItemUrl( position ), false );
                        switched = true;
                    }
                    if ( switched ) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if ( adapter != null ) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            }
            // Deletes the cached file through the bound service, or by starting AudioCacheService
            // with a DELETE intent.
            case 19: {
                // Delete the cached file.
                if ( playlist != null ) {
                    AudioItem audioItem = playlist.getItem( position );
                    if ( audioItem != null ) {
                        if ( audioCacheService != null ) {
                            audioCacheService.deleteCache( audioItem.uri );
                            return true;
                        }
                        Intent intent = new Intent( "fine.radio.dancehall.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class );
                        intent.putExtra( "fine.radio.dancehall.extra.FROM_URI", audioItem.uri );
                        startService( intent );
                        return true;
                    }
                }
                return true;
            }
            default:
                return super.onContextItemSelected( item );
        }
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        broadcastManager = LocalBroadcastManager.getInstance( this );
        setToolbarTitle( R.string.Radio252510_activity_title );

        // The controls stub is inflated with the radio_controls layout. With NO_ID the inflated
        // view keeps the id from its own layout, and a failed inflation hides the stub.
        ViewStub controlsStub = (ViewStub) findViewById( R.id.music_controls );
        if ( controlsStub != null ) {
            controlsStub.setLayoutResource( R.layout.radio_controls );
            controlsStub.setInflatedId( View.NO_ID );
            if ( controlsStub.inflate() == null ) controlsStub.setVisibility( View.GONE );
        }

        if ( playButton == null ) playButton = (ImageButton) findViewById( R.id.play );
        if ( playButton != null ) playButton.setOnClickListener( this );
        if ( pauseButton == null ) pauseButton = (ImageButton) findViewById( R.id.pause );
        if ( pauseButton != null ) pauseButton.setOnClickListener( this );
        if ( stopButton == null ) stopButton = (ImageButton) findViewById( R.id.stop );
        if ( stopButton != null ) stopButton.setOnClickListener( this );

        // The list is used without a null check here and elsewhere, so the layout must provide the
        // recycler id.
        trackList = (RecyclerView) findViewById( R.id.recycler );
        trackList.setHasFixedSize( true );
        layoutManager = new LinearLayoutManager( this );
        trackList.setLayoutManager( layoutManager );

        if ( defaultColor == -1 ) {
            defaultColor = AdHelper.getDefaultColor( this );
        }

        boolean restoredShowingTrackInfo;
        // Restores dialog and title state. A saved pending item means a fetch was in progress,
        // which counts as showing track info and makes the load below use a maximum age of 0.
        if ( savedInstanceState != null ) {
            restoredShowingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
            showingTrackInfo = restoredShowingTrackInfo;
            lastErrorHtml = savedInstanceState.getString( "LastBad7Html" );
            pendingItem = savedInstanceState.getParcelable( "GettingTrackInfo" );
            if ( pendingItem != null ) {
                restoredShowingTrackInfo = true;
            }
            infoTitle = savedInstanceState.getString( "TrackInfoTitle" );
            infoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
            infoArtist = savedInstanceState.getString( "TrackInfoArtist" );
            infoYear = savedInstanceState.getString( "TrackInfoYear" );
            infoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
            infoDescription = savedInstanceState.getString( "TrackInfoDescription" );
            infoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
            statusText = savedInstanceState.getString( "StatusText" );
            if ( statusText != null ) setTitleText( statusText );
            progressPending = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
            refreshNeeded = savedInstanceState.getBoolean( "NeedRefreshAction" );
            playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
        }
        else {
            restoredShowingTrackInfo = false;
        }

        Intent intent = getIntent();
        if ( intent != null ) {
            // An AutoPlayTrack extra picks a track to start once both the playlist and the service
            // are ready.
            autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );
            intent.getBooleanExtra( "fromNotification", false );
        }

        // Cleared here; nothing in this method sets it again.
        reloadPending = false;
        // When the manager is already loading or expanding, no new request is sent and its
        // broadcast will deliver the playlist.
        if ( !Radio252510_PlaylistManager.isLoadingOrExpanding( this ) ) {
            playlistExpandable = Playlist.isExpandable( this );
            if ( playlistExpandable ) {
                refreshNeeded = true;
                // The max age is one day. It is 0 when the track-info dialog is being restored.
                loadPlaylist( !showingTrackInfo && !restoredShowingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L );
            }
            else {
                // Build the playlist from the resource arrays.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
                expander.path = "Radio252510/radio_playlist_913891_137436_252510";
                // The state is set before any items are added, so the cancel check in the loop
                // sees a defined value.
                expander.state = Playlist.PlaylistExpander.ExpandState.RUNNING;
                Resources res = getResources();
                String[] audioFiles = res.getStringArray( R.array.Radio252510_track_files );
                String[] audioTitles = res.getStringArray( R.array.Radio252510_track_titles );
                String[] audioDescriptions = res.getStringArray( R.array.Radio252510_track_descriptions );
                String[] trackTypeNames = res.getStringArray( R.array.Radio252510_track_types );
                expander.items = null;
                expander.state = Playlist.PlaylistExpander.ExpandState.RUNNING;
                expand: {
                    // All four arrays must exist and have the same length; otherwise items stays
                    // null and the playlist is built without tracks. Example: three files with two
                    // titles leaves items null.
                    if ( audioFiles != null && audioTitles != null && audioDescriptions != null && trackTypeNames != null
                            && audioFiles.length == audioTitles.length && audioFiles.length == audioDescriptions.length
                            && audioFiles.length == trackTypeNames.length ) {
                        expander.items = new ArrayList<>( audioFiles.length );
                        int count = audioFiles.length;
                        for ( int i = 0; i < count; i++ ) {
                            // A cancelled state leaves the block at once, skipping the timestamp
                            // and the DONE state.
                            if ( expander.state == Playlist.PlaylistExpander.ExpandState.CANCELLED ) {
                                break expand;
                            }
                            String file = audioFiles[ i ];
                            // Enum.valueOf throws IllegalArgumentException for a type name that is
                            // not a TrackType constant.
                            AudioItem.TrackType trackType = AudioItem.TrackType.valueOf( trackTypeNames[ i ] );
                            AudioItem.Builder builder = new AudioItem.Builder();
                            builder.uri = file;
                            builder.title = audioTitles[ i ];
                            builder.description = audioDescriptions[ i ];
                            builder.type = trackType;
                            AudioItem audioItem = builder.build();
                            expander.items.add( audioItem );
                        }
                    }
                    // Reached after a completed loop or after a length mismatch, so both record a
                    // timestamp and the DONE state.
                    expander.timestamp = System.currentTimeMillis();
                    expander.state = Playlist.PlaylistExpander.ExpandState.DONE;
                }
                expander.cacheMode = Playlist.CacheMode.AUTOMATIC;
                expander.playMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();
                // The service may not be connected yet; in that case syncPlaylistView leaves
                // auto-play to onServiceConnected.
                syncPlaylistView();
            }
        }
        else {
            // On a fresh start the expandable flags come from Playlist; on recreation the values
            // restored above are kept.
            if ( savedInstanceState == null ) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable( this );
            }
            // Shows the refresh progress while the manager is still expanding.
            if ( Radio252510_PlaylistManager.isExpanding( this ) ) {
                updateRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        AdLoader.loadContentAd( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );

        Display display = ( (WindowManager) getSystemService( Context.WINDOW_SERVICE ) ).getDefaultDisplay();
        if ( display != null ) {
            lastRotation = display.getRotation();
        }

        // The value -1 makes the controls take their colours from the toolbar theme.
        applyToolbarTheme( -1 );
    }

    @Override
    protected Dialog onCreateDialog( int id ) {
        switch ( id ) {
            case TRACK_INFO_DIALOG: {
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its fields.
                infoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder( this );
                builder.setTitle( R.string.track_info_dialog_title );
                return builder.setView( infoView ).setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick( DialogInterface dialog, int which ) {
                        // OK and cancel both clear the flag, so a later recreation does not reopen
                        // the dialog.
                        showingTrackInfo = false;
                    }
                } ).setOnCancelListener( new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel( DialogInterface dialog ) {
                        showingTrackInfo = false;
                    }
                } ).create();
            }
            case TRACK_INFO_PROGRESS_DIALOG: {
                ProgressDialog dialog = new ProgressDialog( this );
                dialog.setMessage( getString( R.string.getting_track_info ) );
                dialog.setIndeterminate( true );
                dialog.setOnCancelListener( new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel( DialogInterface dialogInterface ) {
                        // Cancelling with no task running leaves the state untouched.
                        if ( trackInfoTask != null ) {
                            trackInfoTask.cancel( true );
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog( TRACK_INFO_PROGRESS_DIALOG );
                        }
                    }
                } );
                return dialog;
            }
            default:
                return super.onCreateDialog( id );
        }
    }

    /**
     * Share stays as an always-shown icon only when enabled. Refresh is kept only when
     * refreshNeeded, and refreshItem is captured so updateRefreshAction can expand it; a progress
     * request made before the menu existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.radio_list_options_menu, menu );
        if ( shareEnabled ) {
            MenuItem shareMenuItem = menu.findItem( R.id.share );
            if ( shareMenuItem != null ) {
                shareMenuItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                shareMenuItem.setIcon( R.drawable.ic_share_black_24dp );
            }
        }
        else {
            menu.removeItem( R.id.share );
        }
        if ( refreshNeeded ) {
            refreshItem = menu.findItem( R.id.refresh );
            if ( progressPending ) updateRefreshAction();
        }
        else {
            refreshItem = null;
            menu.removeItem( R.id.refresh );
        }
        // The base class builds the rest of the menu without icons.
        return super.onCreateOptionsMenu( inflater, menu, /* setIcons = */false );
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The content ad is loaded again after the base class's delayed ad work.
        AdLoader.loadContentAd( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );
    }

    @Override
    protected void onDestroy() {
        // A running metadata task is cancelled so its listener does not post into a destroyed
        // activity.
        if ( trackInfoTask != null ) {
            trackInfoTask.cancel( true );
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        boolean done = false;
        switch ( item.getItemId() ) {
            // Shows a toast that there is no current track.
            case R.id.goto_current_track: {
                Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
                done = true;
                break;
            }
            case R.id.refresh: {
                // The list position is saved before expanding, so the rebuilt list can scroll back
                // to it.
                savePlaybackState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                done = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if ( playlist != null ) {
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
                    done = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if ( playlist != null ) {
                    setRepeatMode( Playlist.RepeatMode.OFF, null );
                    done = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if ( playlist != null ) {
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
                    done = true;
                }
                break;
            }
            // With an active service the share text is the now-playing title, unless it is the
            // no_track string, followed by a web URI if any. Otherwise the playlist's current item
            // is described, and an empty result falls back to the app name.
            case R.id.share: {
                String shareText = "";
                if ( audioService != null && audioService.isActive() ) {
                    String currentTitle = audioService.getNowPlayingText();
                    if ( currentTitle != null && currentTitle.length() > 0
                            && !currentTitle.equals( getString( R.string.no_track ) ) ) {
                        shareText = getString( R.string.listening_to, currentTitle );
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ( currentItem != null && currentItem.hasWebUri() ) {
                        if ( shareText.length() > 0 ) shareText += " ";
                        shareText += currentItem.uri;
                    }
                }
                else if ( playlist != null && playlist.getCurrentIndex() != -1 ) {
                    shareText = describeTrack( playlist.getCurrentItem() );
                }
                if ( shareText.length() == 0 ) {
                    shareText = getString( R.string.listening_to, AdHelper.getAppName( this, defaultColor ) );
                }
                Intent shareIntent = new Intent( Intent.ACTION_SEND );
                shareIntent.setType( "text/plain" );
                shareIntent.putExtra( Intent.EXTRA_TEXT, shareText );
                startActivity( shareIntent );
                done = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistMode( Playlist.PlayMode.SEQUENTIAL, null );
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaylistMode( Playlist.PlayMode.SHUFFLE, null );
                break;
            }
            // Stop is sent only with a service, but the item is consumed either way.
            case R.id.stop: {
                if ( audioService != null ) {
                    Intent stopIntent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                    startService( stopIntent );
                }
                done = true;
                break;
            }
            default:
                break;
        }
        if ( !done ) return super.onOptionsItemSelected( item );
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Playback state and list position are stored on every pause, so they survive the activity
        // being killed.
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog( int id, Dialog dialog ) {
        super.onPrepareDialog( id, dialog );
        if ( id == TRACK_INFO_DIALOG ) {
            // The dialog is filled only while the flag says it is showing and its view exists; an
            // empty title falls back to the track_has_no_title text.
            if ( showingTrackInfo && infoView != null ) {
                TextView titleText = (TextView) infoView.findViewById( R.id.title_text );
                if ( titleText != null ) {
                    titleText.setText( infoTitle != null && infoTitle.length() > 0 ? infoTitle
                            : getString( R.string.track_has_no_title ) );
                }
                showInfoSection( infoArtist, R.id.artist_heading, R.id.artist_line, R.id.artist_text );
                showInfoSection( infoAlbum, R.id.album_heading, R.id.album_line, R.id.album_text );
                showInfoSection( infoYear, R.id.year_heading, R.id.year_line, R.id.year_text );
                showInfoSection( infoShoutcast, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text );
                View descriptionHeading = infoView.findViewById( R.id.description_heading );
                View descriptionLine = infoView.findViewById( R.id.description_line );
                TextView descriptionText = (TextView) infoView.findViewById( R.id.description_text );
                if ( infoDescription != null && infoDescription.length() > 0 ) {
                    if ( descriptionHeading != null ) descriptionHeading.setVisibility( View.VISIBLE );
                    if ( descriptionLine != null ) descriptionLine.setVisibility( View.VISIBLE );
                    if ( descriptionText != null ) {
                        descriptionText.setText( infoDescription );
                        descriptionText.setVisibility( View.VISIBLE );
                        // Scrolling is posted so it runs after layout; scrolling before layout
                        // would have no content height to move through.
                        final ScrollView scrollView = (ScrollView) infoView.findViewById( R.id.scrollview );
                        if ( scrollView != null ) {
                            // Restore the scroll position once the dialog has been laid out.
                            scrollView.post( new Runnable() {

                                @Override
                                public final void run() {
                                    scrollView.scrollTo( 0, infoScrollY );
                                }
                            } );
                        }
                        // Both description branches end the method here, so nothing else runs for
                        // this dialog.
                        return;
                    }
                }
                else {
                    if ( descriptionHeading != null ) descriptionHeading.setVisibility( View.GONE );
                    if ( descriptionLine != null ) descriptionLine.setVisibility( View.GONE );
                    if ( descriptionText != null ) descriptionText.setVisibility( View.GONE );
                }
                return;
            }
        }
        else if ( id == TRACK_INFO_PROGRESS_DIALOG ) {
            // Picks the metadata task by item type. Streams use the Shoutcast task unless their
            // URI equals lastErrorHtml, assets use an asset-file task, and other items use the
            // URI-based task. With no pending item the progress dialog is removed.
            final AudioItem item = pendingItem;
            if ( item != null ) {
                if ( item.type.isStream() ) {
                    if ( hasNewErrorHtml( item.uri ) ) {
                        pendingItem = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {

                            @Override
                            public void onTrackInfo( StreamMetadata metadata ) {
                                showTrackInfo( item, metadata );
                            }
                        };
                        ShoutcastMetadataTask task = new ShoutcastMetadataTask( listener );
                        trackInfoTask = task;
                        task.execute( new String[] { item.uri } );
                        return;
                    }
                    // A stream whose URI equals lastErrorHtml is shown at once with empty metadata
                    // and no fetch.
                    showTrackInfo( item, StreamMetadata.empty() );
                    return;
                }
                pendingItem = item;
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {

                    @Override
                    public void onTrackInfo( StreamMetadata metadata ) {
                        showTrackInfo( item, metadata );
                    }
                };
                if ( item.isAsset() ) {
                    AssetMetadataTask task = new AssetMetadataTask( listener );
                    trackInfoTask = task;
                    try {
                        String uri = item.uri;
                        String folder = playlist.folder;
                        // An asset path gains the playlist folder as prefix when it is non-empty.
                        // Example: folder music and URI a.mp3 give music/a.mp3; an empty folder
                        // gives a.mp3.
                        String path = folder != null && !"".equals( folder ) ? folder + "/" + uri : uri;
                        // AssetManager.openFd throws IOException when the asset cannot be opened
                        // as a file descriptor.
                        task.execute( new AssetFileDescriptor[] { getAssets().openFd( path ) } );
                        return;
                    }
                    catch ( IOException e ) {
                        // On failure the dialog is still shown, with only the item's own title and
                        // description.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;
                        if ( handler != null ) {
                            handler.post( new Runnable() {

                                @Override
                                public final void run() {
                                    removeDialog( TRACK_INFO_PROGRESS_DIALOG );
                                    setTrackInfo( item, null );
                                    infoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog( TRACK_INFO_DIALOG );
                                }
                            } );
                        }
                        return;
                    }
                }
                MetadataTask task = new MetadataTask( listener );
                trackInfoTask = task;
                task.execute( new String[] { item.uri } );
                return;
            }
            // Removal is posted rather than done inline, so it runs after the framework has
            // finished preparing the dialog.
            if ( handler != null ) {
                handler.post( new Runnable() {

                    @Override
                    public final void run() {
                        removeDialog( TRACK_INFO_PROGRESS_DIALOG );
                    }
                } );
            }
        }
    }

    /**
     * Show or hide one labelled section of the track info dialog.
     */
    private void showInfoSection( String value, int headingId, int lineId, int textId ) {
        // infoView must already exist; the caller checks it before calling.
        View heading = infoView.findViewById( headingId );
        View line = infoView.findViewById( lineId );
        TextView text = (TextView) infoView.findViewById( textId );
        if ( value != null && value.length() > 0 ) {
            if ( heading != null ) heading.setVisibility( View.VISIBLE );
            if ( line != null ) line.setVisibility( View.VISIBLE );
            if ( text != null ) {
                text.setText( value );
                text.setVisibility( View.VISIBLE );
            }
        }
        else {
            if ( heading != null ) heading.setVisibility( View.GONE );
            if ( line != null ) line.setVisibility( View.GONE );
            if ( text != null ) text.setVisibility( View.GONE );
        }
    }

    @Override
    public boolean onPrepareOptionsMenu( Menu menu ) {
        return super.onPrepareOptionsMenu( menu );
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults ) {
        // Request codes 1 to 3 are the ringtone types used by requestRingtonePermission, and the
        // stored position supplies the track. The pending pair is cleared afterwards in every
        // branch, including codes passed to the base class.
        switch ( requestCode ) {
            case 1:
                if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
                    setRingtoneFromTrack( pendingRequestArg, RingtoneManager.TYPE_RINGTONE );
                }
                break;
            case 2:
                if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
                    setRingtoneFromTrack( pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION );
                }
                break;
            case 3:
                if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
                    setRingtoneFromTrack( pendingRequestArg, RingtoneManager.TYPE_ALARM );
                }
                break;
            default:
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
                break;
        }
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // When the activity comes back, the manager's last status decides the next step: an
        // expanded playlist is expanded again, and a saved one is reloaded if it is older than one
        // day.
        if ( playlistExpandable ) {
            // The other statuses leave the playlist as it is.
            AdLoader.refresh();
            LoadStatus status = Radio252510_PlaylistManager.loadStatus( this );
            if ( status == LoadStatus.EXPANDED ) {
                expandPlaylist();
                return;
            }
            // A saved playlist is reloaded with a one-day age limit.
            if ( status == LoadStatus.SAVED ) {
                loadPlaylist( DateUtils.DAY_IN_MILLIS );
            }
        }
    }

    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState ) {
        super.onRestoreInstanceState( savedInstanceState );
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState( Bundle outState ) {
        super.onSaveInstanceState( outState );
        // The keys mirror those read in onCreate. The pending item is written only while a fetch
        // is running, and its presence on restore counts as the dialog showing.
        if ( pendingItem != null ) {
            outState.putParcelable( "GettingTrackInfo", pendingItem );
        }
        outState.putString( "LastBad7Html", lastErrorHtml );
        outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
        // The scroll position is read from the live view only while the dialog is shown; otherwise
        // the last stored value is kept in the field.
        if ( showingTrackInfo && infoView != null ) {
            View scrollView = infoView.findViewById( R.id.scrollview );
            if ( scrollView != null ) {
                infoScrollY = scrollView.getScrollY();
                outState.putInt( "TrackInfoScrollY", infoScrollY );
            }
        }
        outState.putString( "TrackInfoTitle", infoTitle );
        outState.putString( "TrackInfoAlbum", infoAlbum );
        outState.putString( "TrackInfoArtist", infoArtist );
        outState.putString( "TrackInfoYear", infoYear );
        outState.putString( "TrackInfoShoutcast", infoShoutcast );
        outState.putString( "TrackInfoDescription", infoDescription );
        outState.putBoolean( "StartProgressWhenActionReady", progressPending );
        outState.putBoolean( "NeedRefreshAction", refreshNeeded );
        outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
        outState.putString( "StatusText", statusText );
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is reread on every start, so changed preferences take effect after
        // returning.
        playerType = PodcastPreferences.getPlayerType( this );

        // A START intent with the player type extra binds and creates the service. The guard stops
        // a second bind while a connection is still pending.
        if ( !serviceBound && !serviceBindRequested ) {
            serviceBindRequested = true;
            Intent startIntent = new Intent( "fine.radio.dancehall.audio.action.START", null, this, AudioService.class );
            startIntent.putExtra( "fine.radio.dancehall.extra.PLAYER_TYPE", 3 );
            bindService( startIntent, playerConnection, Context.BIND_AUTO_CREATE );
        }

        // The three receivers are registered only when absent and are removed in onStop, so
        // registrations match the visible lifetime.
        if ( audioReceiver == null ) {
            IntentFilter filter = new IntentFilter( "fine.radio.dancehall.broadcast.STATE_CHANGED" );
            filter.addAction( "fine.radio.dancehall.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            filter.addAction( "fine.radio.dancehall.broadcast.POSITION_CHANGED" );
            filter.addAction( "fine.radio.dancehall.broadcast.TRACK_CHANGED" );
            filter.addAction( "fine.radio.dancehall.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            audioReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver( audioReceiver, filter );
        }

        if ( ringtoneReceiver == null ) {
            IntentFilter filter = new IntentFilter( "fine.radio.dancehall.SetRingtoneService.RINGTONE_SET" );
            filter.addAction( "fine.radio.dancehall.SetRingtoneService.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            ringtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver( ringtoneReceiver, filter );
        }

        if ( playlistReceiver == null ) {
            IntentFilter filter = new IntentFilter(
                    "fine.radio.dancehall.Radio252510.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            filter.addAction( "fine.radio.dancehall.Radio252510.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            filter.addAction( "fine.radio.dancehall.Radio252510.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            filter.addAction( "fine.radio.dancehall.Radio252510.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            filter.addAction( "fine.radio.dancehall.Radio252510.PlaylistManager.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver( playlistReceiver, filter );
        }

        // Does nothing until the service is connected and holds this playlist; the connection
        // callback refreshes again.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if ( playlistExpandable && !Radio252510_PlaylistManager.isSavingOrExpanding( this ) ) {
            savePlaylist();
        }

        if ( cacheStatusUpdater != null ) {
            cacheStatusUpdater.cancel( true );
            cacheStatusUpdater = null;
        }

        // Unbind from the service, also while a requested bind still waits for its connection
        if ( serviceBound || serviceBindRequested ) {
            unbindService( playerConnection );
            serviceBound = false;
            serviceBindRequested = false;
        }

        if ( audioReceiver != null ) {
            broadcastManager.unregisterReceiver( audioReceiver );
            audioReceiver = null;
        }

        if ( ringtoneReceiver != null ) {
            broadcastManager.unregisterReceiver( ringtoneReceiver );
            ringtoneReceiver = null;
        }

        if ( playlistReceiver != null ) {
            broadcastManager.unregisterReceiver( playlistReceiver );
            playlistReceiver = null;
        }

        // Views are dropped so they are found again after the next start.
        titleView = null;
        seekBar = null;

        cancelRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady( int swatchColor, int textColor ) {
        // A swatch of -1 leaves the controls background unchanged; the text colour is applied
        // either way.
        if ( swatchColor != -1 ) {
            this.swatchColor = swatchColor;
            LinearLayout outerLayout = (LinearLayout) findViewById( R.id.music_controls );
            if ( outerLayout != null ) {
                outerLayout.setBackgroundColor( this.swatchColor );
            }
        }
        applyToolbarTheme( textColor );
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * Inflate the main activity's content.
     */
    @Override
    protected void setContentView() {
        // Installs the audio_main layout.
        setContentView( R.layout.audio_main );
    }

    /**
     * A receiver for broadcasts from {@link SetRingtoneService}.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive( Context context, Intent intent ) {
            // Compares the action with the ringtone-set and error actions; neither branch changes
            // the screen.
            String action = intent.getAction();
            if ( !"fine.radio.dancehall.SetRingtoneService.RINGTONE_SET".equals( action ) ) {
                "fine.radio.dancehall.SetRingtoneService.ERROR".equals( action );
            }
        }
    }

    /**
     * A receiver for in-app broadcasts from {@link Radio252510_PlaylistManager}.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction();
            // switchService is decided before the field is replaced. It is true when the service has
            // no playlist yet or still holds the one this activity was showing, and then the service
            // is switched to the new playlist as well.
            boolean switchService = false;

            if ( "fine.radio.dancehall.Radio252510.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) ) {
                // The playlist file was successfully loaded.
                if ( audioService != null
                        && ( audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs( playlist ) ) ) {
                    switchService = true;
                }
                // Loaded playlists get the default repeat mode and the play mode from
                // getPlaylistMode before being handed on.
                Playlist.RepeatMode mode = getDefaultRepeatMode();
                Playlist.PlayMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio252510_PlaylistManager.getCurrentPlaylist();
                if ( loadedPlaylist != null ) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = mode;
                    playlist.playMode = shuffleMode;
                    updatePlaylist( playlist );
                    syncPlaylistView();
                    // The playlist is written back right after loading, so the saved file carries
                    // the modes just applied.
                    savePlaylist();
                    // The service is switched only when it had no playlist or still held the one
                    // this activity was showing, so a different playlist it is playing is not
                    // replaced.
                    if ( switchService ) {
                        audioService.setPlaylist( playlist );
                        audioService.playerType = 3;
                    }
                    isSeekingEnabled();
                    hasTimeDisplay();
                    refreshPlaybackUi();
                    // A paused playlist resumes the blinking time text, matching what
                    // onServiceConnected does.
                    if ( audioService != null && isPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused ) {
                        startBlinking();
                    }
                    isCachingEnabled();
                }
                return;
            }

            if ( "fine.radio.dancehall.Radio252510.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) ) {
                // A missing saved file leads to a rebuild from the resource arrays.
                expandPlaylist(); // Playlist was not found so build from scratch.
                return;
            }

            if ( "fine.radio.dancehall.Radio252510.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) ) {
                // The playlist was successfully expanded.
                if ( audioService != null
                        && ( audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs( playlist ) ) ) {
                    switchService = true;
                }
                // Same steps as a load, except no save follows, since the expand request already
                // asked the manager to save.
                Playlist.RepeatMode mode = getDefaultRepeatMode();
                Playlist.PlayMode shuffleMode = getPlaylistMode();
                Playlist expandedPlaylist = Radio252510_PlaylistManager.getCurrentPlaylist();
                if ( expandedPlaylist != null ) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = mode;
                    playlist.playMode = shuffleMode;
                    updatePlaylist( playlist );
                    syncPlaylistView();
                    if ( switchService ) {
                        audioService.setPlaylist( playlist );
                        audioService.playerType = 3;
                    }
                    isCachingEnabled();
                }
                // The refresh progress ends whether or not an expanded playlist was available.
                cancelRefreshAction();
                return;
            }

            if ( !"fine.radio.dancehall.Radio252510.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action )
                    && "fine.radio.dancehall.Radio252510.PlaylistManager.broadcast.ERROR".equals( action ) ) {
                // A playlist-related error occurred.
                String statusName = intent.getStringExtra( "fine.radio.dancehall.PlaylistManager.extra.STATUS" );
                if ( statusName != null ) {
                    // Enum.valueOf throws IllegalArgumentException for a status name that is not a
                    // LoadStatus constant.
                    LoadStatus status = LoadStatus.valueOf( statusName );
                    switch ( status ) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // Only an expand error ends the refresh progress; load and save errors
                            // change nothing on screen.
                            cancelRefreshAction();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * A receiver for broadcasts from {@link AudioCacheService}.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive( Context context, Intent intent ) {
            isCachingEnabled();
        }
    }

    /**
     * A receiver for broadcasts from {@link AudioService}.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction();

            // Broadcasts are ignored while the service holds another playlist, so its state does
            // not leak into this screen.
            if ( !isPlaylistPlaying() ) return;

            if ( "fine.radio.dancehall.broadcast.STATE_CHANGED".equals( action ) ) {
                String stateString = intent.getStringExtra( "fine.radio.dancehall.extra.STATE" );
                intent.getIntExtra( "fine.radio.dancehall.extra.PLAYER_TYPE", 0 );
                // Preparing shows pause and resets the time; Stopped resets progress and clears
                // the title unless it already reads no_track; Playing refreshes the whole UI;
                // Paused shows play and starts blinking.
                switch ( AudioService.PlaybackState.valueOf( stateString ) ) {
                    case Preparing:
                        if ( audioService != null ) setTitleText( audioService.getNowPlayingText() );
                        updatePlayPauseButtons( true );
                        stopBlinking();
                        if ( seekBar != null ) seekBar.setProgress( 0 );
                        setTimeText( "0:00" );
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons( false );
                        stopBlinking();
                        if ( statusText != null && !statusText.equals( getString( R.string.no_track ) ) ) {
                            setTitleText( "" );
                        }
                        break;
                    case Playing:
                        isSeekingEnabled();
                        hasTimeDisplay();
                        refreshPlaybackUi();
                        updatePlayPauseButtons( true );
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons( false );
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // The rows are redrawn after a state change so the current row shows the new
                // state.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if ( adapter != null ) adapter.notifyDataSetChanged();
                return;
            }

            if ( "fine.radio.dancehall.broadcast.POSITION_CHANGED".equals( action ) ) {
                // With a seek bar the position moves it and the time text; without one only the
                // text changes.
                if ( seekBar != null ) {
                    int position = intent.getIntExtra( "fine.radio.dancehall.extra.SEEK_POSITION", 0 );
                    seekBar.setProgress( position );
                    setTimeText( formatTime( position ) );
                    return;
                }
                hasTimeDisplay();
                int position = intent.getIntExtra( "fine.radio.dancehall.extra.SEEK_POSITION", 0 );
                setTimeText( formatTime( position ) );
                return;
            }

            if ( "fine.radio.dancehall.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) ) {
                hasNowPlayingDisplay();
                String title = intent.getStringExtra( "fine.radio.dancehall.extra.NOW_PLAYING_TEXT" );
                // Empty text becomes the no_track string. Text that arrives while the service is
                // stopped is blanked instead, unless the title already reads no_track.
                if ( title != null && title.length() != 0 ) {
                    // The player has been stopped, so don't show the old title.
                    if ( audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals( getString( R.string.no_track ) ) ) {
                        title = "";
                    }
                }
                else {
                    title = getString( R.string.no_track );
                }
                setTitleText( title );
                return;
            }

            // Only ERROR is handled here; a TRACK_CHANGED broadcast leaves the screen as it is. An
            // error message replaces the title.
            if ( !"fine.radio.dancehall.broadcast.TRACK_CHANGED".equals( action )
                    && "fine.radio.dancehall.broadcast.ERROR".equals( action ) ) {
                String errorMessage = intent.getStringExtra( "fine.radio.dancehall.extra.ERROR_MESSAGE" );
                if ( errorMessage != null ) {
                    setTitleText( errorMessage );
                }
            }
        }
    }

    /**
     * Brings the cache state of each playlist item up to date with the files on storage and the player state.
     */
    final class CacheStatusUpdater extends AsyncTask {

        /**
         * Runs on a background thread and reads the activity's fields directly. Storage counts as
         * available when mounted, even read-only. The result reports whether any cache entry was
         * changed, so onPostExecute redraws the list only then.
         */
        @Override
        protected final Object doInBackground( Object[] params ) {
            Playlist currentPlaylist = playlist;
            boolean changed = false;
            if ( currentPlaylist != null && audioCacheService != null ) {
                String externalStorageState = Environment.getExternalStorageState();
                boolean storageAvailable;
                if ( !Environment.MEDIA_MOUNTED.equals( externalStorageState )
                        && !Environment.MEDIA_MOUNTED_READ_ONLY.equals( externalStorageState ) ) {
                    storageAvailable = false;
                }
                else {
                    storageAvailable = true;
                }
                boolean downloadAllowed = DownloadPolicy.isDownloadAllowed();
                // With a service, entries are reconciled with the files and with the player.
                // Without one, only the file checks run.
                if ( audioService != null ) {
                    boolean playingThisPlaylist = playlist.isSameAs( audioService.getPlaylist() );
                    AudioItem currentItem;
                    if ( playingThisPlaylist ) {
                        currentItem = audioService.getCurrentItem();
                    }
                    else {
                        currentItem = AudioItem.empty();
                    }
                    int count = playlist.size();
                    changed = false;
                    for ( int i = 0; i < count && !isCancelled(); i++ ) {
                        AudioItem item = playlist.getItem( i );
                        if ( item != null ) {
                            String uri = item.uri;
                            boolean isCurrent;
                            // Items are matched by normalized URI ignoring case. Example: two URIs
                            // that differ only in letter case and normalize to the same text count
                            // as the current item.
                            if ( currentItem != null && item.uri != null && currentItem.uri != null ) {
                                isCurrent = AudioItem.normalizeUri( item.uri )
                                        .equalsIgnoreCase( AudioItem.normalizeUri( currentItem.uri ) );
                            }
                            else {
                                isCurrent = false;
                            }
                            if ( audioCacheService.hasEntry( uri ) ) {
                                CacheItem cacheItem = audioCacheService.getItem( uri );
                                if ( cacheItem.cached ) {
                                    // A cached entry whose file is gone, or whose storage is
                                    // unavailable, is marked as not downloaded.
                                    if ( !( storageAvailable && cachedFileExists( cacheItem.filePath ) ) ) {
                                        audioCacheService.setDownloaded( uri, false );
                                        changed = true;
                                    }
                                }
                                else if ( cacheItem.status == CacheItem.DownloadStatus.DOWNLOADED ) {
                                    if ( storageAvailable && cachedFileExists( cacheItem.filePath ) ) {
                                        audioCacheService.setDownloaded( uri, true );
                                    }
                                    else {
                                        audioCacheService.setStatus( uri, CacheItem.DownloadStatus.NONE );
                                    }
                                    changed = true;
                                }
                                CacheItem.DownloadStatus status = cacheItem.status;
                                // Queued items start downloading only when the policy allows it
                                // and the item is cacheable and not a stream.
                                if ( downloadAllowed && status == CacheItem.DownloadStatus.QUEUED ) {
                                    if ( item.isCacheable() && !item.type.isStream() ) {
                                        audioCacheService.download( item.uri );
                                    }
                                }
                                else if ( ( status == CacheItem.DownloadStatus.PLAYING
                                        || status == CacheItem.DownloadStatus.STREAMING )
                                        && ( !playingThisPlaylist || !isCurrent ) ) {
                                    audioCacheService.setStatus( uri, CacheItem.DownloadStatus.STOPPED );
                                    changed = true;
                                }
                            }
                            // The current item gets PLAYING or STREAMING while playing and PAUSED
                            // while paused; in any other player state it is left alone.
                            if ( playingThisPlaylist && isCurrent ) {
                                CacheItem.DownloadStatus newStatus;
                                if ( audioService.isPlaying() ) {
                                    if ( audioService.isStreaming() ) {
                                        newStatus = CacheItem.DownloadStatus.STREAMING;
                                    }
                                    else {
                                        newStatus = CacheItem.DownloadStatus.PLAYING;
                                    }
                                }
                                else {
                                    if ( !audioService.isPaused() ) {
                                        continue;
                                    }
                                    newStatus = CacheItem.DownloadStatus.PAUSED;
                                }
                                audioCacheService.setStatus( uri, newStatus );
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    int count = playlist.size();
                    changed = false;
                    for ( int i = 0; i < count && !isCancelled(); i++ ) {
                        AudioItem item = playlist.getItem( i );
                        if ( item != null ) {
                            String uri = item.uri;
                            if ( audioCacheService.hasEntry( uri ) ) {
                                CacheItem cacheItem = audioCacheService.getItem( uri );
                                if ( cacheItem.cached ) {
                                    // A cached entry with its file present needs no change, so the
                                    // changed flag stays untouched.
                                    if ( storageAvailable && cachedFileExists( cacheItem.filePath ) ) {
                                        continue;
                                    }
                                    audioCacheService.setDownloaded( uri, false );
                                }
                                else {
                                    // Only DOWNLOADED entries without the cached flag are
                                    // reconciled here; others are skipped.
                                    if ( cacheItem.status != CacheItem.DownloadStatus.DOWNLOADED ) {
                                        continue;
                                    }
                                    if ( storageAvailable && cachedFileExists( cacheItem.filePath ) ) {
                                        audioCacheService.setDownloaded( uri, true );
                                    }
                                    else {
                                        audioCacheService.setStatus( uri, CacheItem.DownloadStatus.NONE );
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The result is boxed as an Object because the task has no type parameters.
            return new Boolean( changed );
        }

        /**
         * A cancelled task ends without touching the list.
         */
        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute( Object result ) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only for an uncancelled run that changed something and only
            // while the list exists.
            if ( !isCancelled() && changed && trackList != null ) {
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
