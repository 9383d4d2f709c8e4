/*
 * Plays tracks through an AudioPlayer and reports every change to clients by local broadcasts,
 * each with category DEFAULT. Started intents are dispatched by action in onStartCommand, and
 * binding returns a LocalBinder to the service itself. The playlist is a static field set by the
 * playlist manager, so it outlives any one service instance. Each track goes through playItem: it
 * releases the old player, broadcasts the text, the Preparing state and the track index, asks for
 * audio focus, goes to the foreground and prepares. onPrepared, onCompletion and onError then move
 * it to Playing, to the next track or to Stopped.
 */
package fine.radio.dancehall;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist, or a single URL, through a MediaPlayer. It answers its intent
 * actions, tells clients about its state through local broadcasts and keeps a notification up
 * while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Every change goes through setPlaybackState, which mirrors it into the playlist and
     * broadcasts its name.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * Becomes Focused only when a request is granted or focus is regained; any loss pauses
     * playback.
     */
    public enum FocusState { Focused, NoFocusNoDuck, NoFocusCanDuck }

    public static final String AUDIO_NOTIFICATION_CHANNEL = "audio";

    /**
     * The playlist being played; shared with the playlist manager, which hands it over statically.
     */
    private static Playlist playlist;

    /**
     * Starts as Stopped, so a stop before any play sends no broadcast.
     */
    PlaybackState playbackState = PlaybackState.Stopped;
    FocusState focusState = FocusState.NoFocusNoDuck;
    /**
     * Null when no track is loaded; a new one is made for each track.
     */
    AudioPlayer player;
    FocusListener focusListener;
    /**
     * Told in every state broadcast, so clients know who plays.
     */
    public int playerType;

    /**
     * Kept after stop, since releasePlayer does not clear it, so getCurrentItem, getTrackTitle and
     * isStreaming still describe the last track.
     */
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private String notificationText = "";
    private boolean useCache;
    private AudioManager audioManager;
    /**
     * Built once and reused, so abandoning focus passes the same request that asked for it.
     */
    private AudioFocusRequest focusRequest;
    private LocalBroadcastManager broadcaster;

    /**
     * Asks for and gives back audio focus, and pauses while another app holds it.
     */
    class FocusListener implements AudioManager.OnAudioFocusChangeListener {

        boolean request(int streamType) {
            // The pre-O form, keyed by stream type and this listener.
            return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean request(AudioFocusRequest request) {
            return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandon() {
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandon(AudioFocusRequest request) {
            return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int change) {
            // Regaining focus only marks the state; playback stays paused until a later play.
            if (change == AudioManager.AUDIOFOCUS_GAIN) {
                focusState = FocusState.Focused;
            } else {
                // A duckable loss is recorded as NoFocusCanDuck but still pauses, like any other
                // loss.
                focusState = change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK
                        ? FocusState.NoFocusCanDuck : FocusState.NoFocusNoDuck;
                if (isPlaying()) pause(true);
            }
        }
    } // FocusListener

    /**
     * The playlist to play from now on.
     */
    static void setPlaylist(Playlist newPlaylist) {
        // Only the field changes; the track now playing goes on until the next play, skip or
        // completion.
        playlist = newPlaylist;
    } // setPlaylist

    /**
     * A new version of the playlist being played replaces it; any other playlist is ignored.
     */
    static void updatePlaylist(Playlist newPlaylist) {
        // Ignored while no playlist is set; the match test is Playlist.isSameAs.
        if (playlist != null && playlist.isSameAs(newPlaylist)) playlist = newPlaylist;
    } // updatePlaylist

    public Playlist getPlaylist() {
        return playlist;
    } // getPlaylist

    /**
     * These strings are matched in onStartCommand; NEXT and SKIP both lead to skip().
     */
    public String getPlayAction() { return "fine.radio.dancehall.audio.action.PLAY"; }
    public String getPauseAction() { return "fine.radio.dancehall.audio.action.PAUSE"; }
    public String getStopAction() { return "fine.radio.dancehall.audio.action.STOP"; }
    public String getPreviousAction() { return "fine.radio.dancehall.audio.action.PREVIOUS"; }
    public String getNextAction() { return "fine.radio.dancehall.audio.action.NEXT"; }
    public String getSkipAction() { return "fine.radio.dancehall.audio.action.SKIP"; }
    public String getRewindAction() { return "fine.radio.dancehall.audio.action.REWIND"; }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any state can be broadcast; setPlaybackState and the other senders rely on
        // it.
        broadcaster = LocalBroadcastManager.getInstance(this);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        focusListener = new FocusListener();
        // Android O and later need the channel before a notification can use it; low importance
        // keeps it silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(AUDIO_NOTIFICATION_CHANNEL,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    } // onCreate

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder on each bind, wrapping this service.
        return new LocalBinder<AudioService>(this);
    } // onBind

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing.
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getPreviousAction().equals(action)) {
                previous();
            } else if (getNextAction().equals(action) || getSkipAction().equals(action)) {
                skip();
            } else if (getRewindAction().equals(action)) {
                rewind();
            }
        }
        // With START_NOT_STICKY, the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    } // onStartCommand

    @Override
    public void onDestroy() {
        // The player and focus are released before the framework tears the service down.
        releasePlayer();
        abandonFocus();
        super.onDestroy();
    } // onDestroy

    /**
     * Plays the playlist's track at TRACK_INDEX (the current one when absent). The track already
     * playing goes on, a paused one resumes, any other is prepared from its start.
     */
    void play(Intent intent) {
        // Without a playlist nothing happens and nothing is broadcast.
        if (playlist == null) return;
        int index = intent.getIntExtra("fine.radio.dancehall.extra.TRACK_INDEX", playlist.getCurrentIndex());
        playerType = intent.getIntExtra("fine.radio.dancehall.extra.PLAYER_TYPE", playerType);
        // An invalid index falls back to the first track; for example, index 7 in a five-track
        // playlist plays track 0.
        if (!playlist.isValidIndex(index)) index = 0;
        AudioItem item = playlist.getItem(index);
        if (item == null) return;
        // The playlist's position moves even when the same track keeps playing below.
        playlist.setCurrentIndex(index);
        // For the same track with a live player, Paused resumes, Preparing or Playing is left
        // alone, and only Stopped is prepared again.
        if (player != null && AudioItem.isSameTrack(item, currentItem)) {
            if (playbackState == PlaybackState.Paused) {
                resume();
                return;
            }
            if (playbackState != PlaybackState.Stopped) return;
        }
        playItem(item);
    } // play

    /**
     * Plays the URL given in the intent's URL extra, outside any playlist.
     */
    void playUrl(Intent intent) {
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.uri = intent.getStringExtra("fine.radio.dancehall.extra.URL");
        builder.title = intent.getStringExtra("fine.radio.dancehall.extra.TITLE");
        // The item takes the builder's default type URL, so it is never read as an asset; a
        // missing URL does nothing.
        if (builder.uri != null) playItem(builder.build());
    } // playUrl

    void pauseIfPlaying() {
        if (isPlaying()) pause(true);
    } // pauseIfPlaying

    /**
     * Only a paused track resumes; other states are left alone.
     */
    void playIfPaused(Intent intent) {
        if (isPaused()) resume();
    } // playIfPaused

    private void playItem(AudioItem item) {
        // Releasing first keeps a single MediaPlayer alive at a time.
        releasePlayer();
        currentItem = item;
        player = new AudioPlayer(this, this, this, getAudioAttributes());
        setNowPlayingText(getTrackTitle());
        setPlaybackState(PlaybackState.Preparing);
        onSourceChanged(item.uri);
        // Preparation goes on whether or not focus is granted; focusState records the answer.
        requestFocus();
        updateNotificationText(getTrackTitle());
        // Going to the foreground now keeps the service running in the foreground while the source
        // buffers.
        updateNotification();
        try {
            if (item.isAsset()) {
                String folder = playlist != null ? playlist.folder : null;
                // For example, folder "music" and URI "a.mp3" open the asset music/a.mp3; a null
                // or empty folder opens a.mp3.
                player.prepare(getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri));
            } else {
                player.prepare(item.uri);
            }
        } catch (IOException | RuntimeException e) {
            // Failures while setting the source end in Stopped plus an ERROR broadcast; failures
            // during asynchronous preparation arrive through onError instead.
            stop();
            broadcastError(getString(R.string.error_playing_track));
        }
    } // playItem

    @Override
    public void onPrepared(MediaPlayer mp) {
        // AudioPlayer has already started the MediaPlayer before this runs.
        showPlaying();
    } // onPrepared

    /**
     * Playing: state, notification text and the started hook.
     */
    private void showPlaying() {
        setPlaybackState(PlaybackState.Playing);
        updateNotificationText(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        updateNotification();
        onPlaybackStarted();
    } // showPlaying

    /**
     * At a track's end the playlist's next track by its repeat and play modes, or the end of play.
     * In clip mode (getPlaybackMode() 2) play ends with each track.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        onPlaybackCompleted();
        // Moves on only when the finished track is still the playlist's current one and next finds
        // a track; for example, a playUrl track whose URI differs from the playlist's current
        // track stops at its end.
        if (getPlaybackMode() == 1 && playlist != null
                && AudioItem.isSameTrack(currentItem, playlist.getCurrentItem())
                && playlist.next(Playlist.Trigger.COMPLETION) != -1) {
            playItem(playlist.getCurrentItem());
        } else {
            stop();
        }
    } // onCompletion

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        stop();
        broadcastError(getString(R.string.error_playing_track));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    } // onError

    private void resume() {
        // Focus is asked for again, since a focus loss that paused the track left the state not
        // Focused.
        requestFocus();
        player.start();
        showPlaying();
    } // resume

    /**
     * Pauses a playing track; with updateNotification the notification says so.
     */
    void pause(boolean updateNotification) {
        // Only Playing pauses; a track still Preparing is not paused.
        if (playbackState != PlaybackState.Playing || player == null) return;
        player.pause();
        setPlaybackState(PlaybackState.Paused);
        if (updateNotification) {
            updateNotificationText(getTrackTitle() + " (" + getString(R.string.audio_notification_paused) + ")");
            updateNotification();
        }
        onPlaybackPaused();
    } // pause

    void stop() {
        releasePlayer();
        abandonFocus();
        // stopForeground(true) also removes the notification.
        stopForeground(true);
        // Repeated stops broadcast and call the hook only once.
        if (playbackState != PlaybackState.Stopped) {
            setPlaybackState(PlaybackState.Stopped);
            onPlaybackStopped();
        }
    } // stop

    /**
     * The next track by the play and repeat modes.
     */
    void skip() {
        // When next returns -1, the current track is left as it is.
        if (playlist != null && playlist.next(Playlist.Trigger.MANUAL) != -1) playItem(playlist.getCurrentItem());
    } // skip

    void previous() {
        if (playlist != null && playlist.previous() != -1) playItem(playlist.getCurrentItem());
    } // previous

    /**
     * Back to the start of the track.
     */
    void rewind() {
        // Seeking needs a prepared player; otherwise nothing happens and no position is broadcast.
        if (player != null && player.supports(AudioPlayer.PlayerAction.SEEK_TO)) {
            player.seekTo(0);
            onTimeChanged(TimeFormatter.format(0), 0);
        }
    } // rewind

    void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    } // releasePlayer

    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        // Mirrored into the playlist, so holders of the playlist see the state without a
        // broadcast.
        if (playlist != null) playlist.playerState = state;
        Intent intent = new Intent("fine.radio.dancehall.broadcast.STATE_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sent by enum name; receivers turn it back with valueOf.
        intent.putExtra("fine.radio.dancehall.extra.STATE", state.name());
        intent.putExtra("fine.radio.dancehall.extra.PLAYER_TYPE", playerType);
        broadcaster.sendBroadcast(intent);
    } // setPlaybackState

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = new Intent("fine.radio.dancehall.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("fine.radio.dancehall.extra.NOW_PLAYING_TEXT", text);
        broadcaster.sendBroadcast(intent);
    } // setNowPlayingText

    private void broadcastError(String message) {
        Intent intent = new Intent("fine.radio.dancehall.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("fine.radio.dancehall.extra.ERROR_MESSAGE", message);
        broadcaster.sendBroadcast(intent);
    } // broadcastError

    void updateNotificationText(String text) {
        // Only stored here; updateNotification shows it.
        notificationText = text;
    } // updateNotificationText

    /**
     * Shows the notification with its text and keeps the service in the foreground.
     */
    void updateNotification() {
        // Tapping the notification opens Radio252510.
        Intent open = new Intent(this, Radio252510.class);
        Notification notification = new NotificationCompat.Builder(this, AUDIO_NOTIFICATION_CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(notificationText)
                .setContentIntent(PendingIntent.getActivity(this, 0, open, 0))
                .setOngoing(true)
                .build();
        // Called for every update; the same id replaces the notification already shown.
        startForeground(R.id.audio_notification, notification);
    } // updateNotification

    String getTrackTitle() {
        if (currentItem == null) return "";
        // A null or empty title falls back to the URI.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    } // getTrackTitle

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
    } // getAudioAttributes

    AudioFocusRequest buildFocusRequest() {
        if (focusRequest == null) {
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
        }
        return focusRequest;
    } // buildFocusRequest

    void requestFocus() {
        // Nothing is asked while focus is held, or before onCreate has made the listener.
        if (focusState == FocusState.Focused || focusListener == null) return;
        // Android O and later use the AudioFocusRequest; earlier versions use the stream type.
        boolean granted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? focusListener.request(buildFocusRequest())
                : focusListener.request(getStreamType());
        if (granted) focusState = FocusState.Focused;
    } // requestFocus

    void abandonFocus() {
        if (focusState != FocusState.Focused || focusListener == null) return;
        boolean released = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? focusListener.abandon(buildFocusRequest())
                : focusListener.abandon();
        // If the release is not granted, the state stays Focused.
        if (released) focusState = FocusState.NoFocusNoDuck;
    } // abandonFocus

    int getStreamType() {
        return AudioManager.STREAM_MUSIC;
    } // getStreamType

    /**
     * 1: play through the playlist; 2: play single clips.
     */
    int getPlaybackMode() {
        // Fixed at 1, so onCompletion always tries the playlist's next track.
        return 1;
    } // getPlaybackMode

    /**
     * Tells clients the new play position.
     */
    protected void onTimeChanged(String time, long position) {
        Intent intent = new Intent("fine.radio.dancehall.broadcast.POSITION_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The long position is narrowed to int for the extra; millisecond values wrap only past
        // about 24 days.
        intent.putExtra("fine.radio.dancehall.extra.SEEK_POSITION", (int) position);
        broadcaster.sendBroadcast(intent);
    } // onTimeChanged

    /**
     * Tells clients that another track is playing.
     */
    protected void onSourceChanged(String source) {
        Intent intent = new Intent("fine.radio.dancehall.broadcast.TRACK_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // -1 when no playlist is set.
        intent.putExtra("fine.radio.dancehall.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : -1);
        broadcaster.sendBroadcast(intent);
    } // onSourceChanged

    /**
     * Hooks for subclasses, empty here.
     */
    protected void onPlaybackStarted() { }
    protected void onPlaybackPaused() { }
    protected void onPlaybackStopped() { }
    protected void onPlaybackCompleted() { }

    public PlaybackState getState() {
        return playbackState;
    } // getState

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    } // isPlaying

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    } // isPaused

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    } // isStopped

    public boolean isActive() {
        return playbackState != PlaybackState.Stopped;
    } // isActive

    public boolean isStreaming() {
        return currentItem != null && currentItem.type.isStream();
    } // isStreaming

    /**
     * The play position in milliseconds, -1 when none is known.
     */
    public int getCurrentPosition() {
        // -1 while Preparing or Stopped, since only a prepared player knows its position.
        return player != null && (isPlaying() || isPaused()) ? player.getCurrentPosition() : -1;
    } // getCurrentPosition

    public String getNowPlayingText() {
        return nowPlayingText;
    } // getNowPlayingText

    public AudioItem getCurrentItem() {
        return currentItem;
    } // getCurrentItem

    public Playlist.PlayMode getPlayMode() {
        // SEQUENTIAL when no playlist is set.
        return playlist != null ? playlist.playMode : Playlist.PlayMode.SEQUENTIAL;
    } // getPlayMode

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Ignored when no playlist is set.
        if (playlist != null) playlist.repeatMode = mode;
    } // setRepeatMode

    /**
     * Whether tracks may be played from the audio cache.
     */
    public void setUseCache(boolean useCache) {
        this.useCache = useCache;
    } // setUseCache

} // AudioService
