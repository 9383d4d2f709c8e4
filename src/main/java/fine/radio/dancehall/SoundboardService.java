/*
 * Plays short sounds as an AudioService that uses the system stream, its own soundboard action
 * strings and empty playback callbacks. Start commands are dispatched by intent action to the
 * playback methods, and play restarts from zero if something is already playing. Audio focus is a
 * transient, may-duck request, built once and reused on Android O and later; older versions
 * request focus by stream. focusState ensures focus is requested only when not held and abandoned
 * only when held.
 */
package fine.radio.dancehall;

import android.content.Intent;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
	/**
	 * Cached so requestFocus and abandonFocus hand the same request object to focusListener.
	 */
	protected AudioFocusRequest audioFocusRequest = null;
	
	@Override
	final void play(Intent intent) {
		// Restart from the beginning when already playing
		if (playbackState == PlaybackState.Playing && player != null) {
			// Players that cannot seek skip the rewind, and super.play still runs.
			if (player.supports(AudioPlayer.PlayerAction.SEEK_TO))
				player.seekTo(0);
		}
		super.play(intent);
	}
	
	/**
	 * Empty overrides: this service reports no time, source or state changes to its callers.
	 */
	@Override protected final void onTimeChanged(String time, long position) { }
	@Override         final int  getStreamType() { return AudioManager.STREAM_SYSTEM; }
	@Override         final int  getPlaybackMode() { return 2; }
	@Override protected final void onSourceChanged(String source) { }
	@Override protected final void onPlaybackStarted() { }
	@Override protected final void onPlaybackPaused() { }
	@Override protected final void onPlaybackStopped() { }
	@Override protected final void onPlaybackCompleted() { }
	
	@Override public final String getPlayAction() { return "fine.radio.dancehall.soundboard.action.PLAY"; }
	@Override public final String getPauseAction() { return "fine.radio.dancehall.soundboard.action.PAUSE"; }
	@Override public final String getStopAction() { return "fine.radio.dancehall.soundboard.action.STOP"; }
	@Override public final String getSkipAction() { return "fine.radio.dancehall.soundboard.action.SKIP"; }
	@Override public final String getRewindAction() { return "fine.radio.dancehall.soundboard.action.REWIND"; }

	@Override
	final AudioFocusRequest buildFocusRequest() {
		if (audioFocusRequest == null) {
	    	// AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK asks for short-lived focus; delayed gain is
	    	// accepted, and the player pauses instead of ducking.
	    	audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
	    			.setAudioAttributes(getAudioAttributes())
	    			.setAcceptsDelayedFocusGain(true)
	    			.setWillPauseWhenDucked(true)
	    			.setOnAudioFocusChangeListener(focusListener)
	    			.build();
    	}

    	return audioFocusRequest;
	}
    
	@Override
	final void abandonFocus() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Focus is abandoned only while Focused and with a listener. State moves to
			// NoFocusNoDuck only if abandoning succeeds; otherwise it stays Focused.
			if (focusState == FocusState.Focused && focusListener != null &&
					focusListener.abandon(buildFocusRequest()))
				focusState = FocusState.NoFocusNoDuck;
        } else if (focusState == FocusState.Focused && focusListener != null &&
        		focusListener.abandon())
			focusState = FocusState.NoFocusNoDuck;
	}
    
	@Override
	final void requestFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        	// Only a successful request moves the state to Focused. A failed request leaves it
        	// unchanged, so the next call tries again.
        	if (focusState != FocusState.Focused && focusListener != null &&
        			focusListener.request(buildFocusRequest()))
		        focusState = FocusState.Focused;
        } else if (focusState != FocusState.Focused && focusListener != null &&
        		focusListener.request(AudioManager.STREAM_MUSIC))
	        focusState = FocusState.Focused;
	}

	@Override
	public IBinder onBind(Intent arg0) {
		// Bound clients receive a LocalBinder wrapping this service instance.
		return new LocalBinder<SoundboardService>(this);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Called when the MediaPlayer is prepared. It marks playback as Playing and shows the
		// track title with the playing label in the notification.
		setPlaybackState(PlaybackState.Playing);
		updateNotificationText(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        updateNotification();
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent and any unknown action do nothing. START_NOT_STICKY keeps the system from
        // recreating the service after it is killed.
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getSkipAction().equals(action)) {
                skip();
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getRewindAction().equals(action)) {
                rewind();
            } else if ("fine.radio.dancehall.soundboard.action.URL".equals(action)) {
            	playUrl(intent);
            } else if ("fine.radio.dancehall.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
            	pauseIfPlaying();
            } else if ("fine.radio.dancehall.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
            	playIfPaused(intent);
            }
        }
        
        return START_NOT_STICKY;
    }
}
