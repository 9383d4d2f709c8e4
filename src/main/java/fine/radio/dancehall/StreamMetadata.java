/*
 * Carries a station's listener counts, stream status, bitrate and current song title as plain
 * fields, with one shared instance for when nothing is known.
 */
package fine.radio.dancehall;

/**
 * What a station reports about itself, or a file's title.
 */
public class StreamMetadata {

    /**
     * Every empty() caller gets this same object, so a write to its public fields shows in every
     * later empty() result.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata();

    public int currentListeners;
    public int streamStatus;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    /**
     * Starts as "" rather than null, so getSongTitle never returns null unless code in this
     * package sets it so.
     */
    String songTitle = "";

    /**
     * The shared instance that stands for "nothing known".
     */
    public static StreamMetadata empty() {
        return EMPTY;
    } // empty

    public String getSongTitle() {
        return songTitle;
    } // getSongTitle

} // StreamMetadata
