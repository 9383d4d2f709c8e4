/*
 * Two playback sources; code choosing between them has only these two cases.
 */
package fine.radio.dancehall;

/**
 * How tracks are played: streamed, or from a downloaded file.
 */
public enum PlayerType {
    STREAM,
    DOWNLOAD
} // PlayerType
