/*
 * Lets the audio cache download only while NetworkChecker reports a connected active network.
 */
package fine.radio.dancehall;

/**
 * Whether the audio cache may download now.
 */
final class DownloadPolicy {

    private DownloadPolicy() { }

    static boolean isDownloadAllowed() {
        return NetworkChecker.isConnected();
    } // isDownloadAllowed

} // DownloadPolicy
