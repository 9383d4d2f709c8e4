/*
 * Reads the saved player type from the private preferences file named after AudioActivity and
 * turns the stored constant name back into a PlayerType.
 */
package fine.radio.dancehall;

import android.content.Context;

/**
 * The player settings, kept in the audio preferences.
 */
public final class PodcastPreferences {

    private PodcastPreferences() { }

    /**
     * The PLAYER_TYPE setting; STREAM when none is stored.
     */
    public static PlayerType getPlayerType(Context context) {
        // A stored string that names no PlayerType constant makes valueOf throw
        // IllegalArgumentException.
        return PlayerType.valueOf(context.getSharedPreferences("fine.radio.dancehall.AudioActivity", Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    } // getPlayerType

} // PodcastPreferences
