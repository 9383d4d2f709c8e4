/*
 * Owns one MediaPlayer for one source. prepare sets the data source and prepares asynchronously;
 * the wrapper's own onPrepared then marks it ready, starts playback and only then calls the
 * caller's listener. The completion and error listeners go straight to the MediaPlayer. The
 * prepared flag gates start, pause, seek and position, so these calls do nothing before
 * preparation or after release. A MediaPlayer takes its data source only once, so AudioService
 * makes a new AudioPlayer for each track.
 */
package fine.radio.dancehall;

import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * Wraps a MediaPlayer: it prepares a source asynchronously, starts it as soon as it is prepared,
 * then tells the prepared listener.
 */
public class AudioPlayer implements MediaPlayer.OnPreparedListener {

    public enum PlayerAction { PLAY, PAUSE, STOP, SEEK_TO }

    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private final MediaPlayer.OnPreparedListener preparedListener;
    private boolean prepared;

    public AudioPlayer(MediaPlayer.OnPreparedListener preparedListener,
                       MediaPlayer.OnCompletionListener completionListener,
                       MediaPlayer.OnErrorListener errorListener,
                       AudioAttributes attributes) {
        this.preparedListener = preparedListener;
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(completionListener);
        mediaPlayer.setOnErrorListener(errorListener);
        mediaPlayer.setAudioAttributes(attributes);
    } // AudioPlayer

    public void prepare(String uri) throws IOException {
        mediaPlayer.setDataSource(uri);
        mediaPlayer.prepareAsync();
    } // prepare

    public void prepare(AssetFileDescriptor fd) throws IOException {
        mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        // The descriptor is closed here, so callers must not close or reuse it.
        fd.close();
        mediaPlayer.prepareAsync();
    } // prepare

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        mp.start();
        preparedListener.onPrepared(mp);
    } // onPrepared

    /**
     * Only a prepared player can pause, resume or seek.
     */
    public boolean supports(PlayerAction action) {
        // For example, before preparation STOP is supported and PAUSE is not.
        return action == PlayerAction.STOP || prepared;
    } // supports

    public void start() {
        if (prepared) mediaPlayer.start();
    } // start

    public void pause() {
        // The isPlaying check keeps an already paused player from being paused again.
        if (prepared && mediaPlayer.isPlaying()) mediaPlayer.pause();
    } // pause

    public void seekTo(int millis) {
        if (prepared) mediaPlayer.seekTo(millis);
    } // seekTo

    public int getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : -1;
    } // getCurrentPosition

    public void release() {
        // The flag is cleared first, so every later call on this wrapper does nothing.
        prepared = false;
        mediaPlayer.release();
    } // release

} // AudioPlayer
