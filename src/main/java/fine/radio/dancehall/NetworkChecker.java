/*
 * Reports whether the active network is connected, finding the Application itself so callers need
 * no Context.
 */
package fine.radio.dancehall;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a usable network.
 */
public final class NetworkChecker {

    private NetworkChecker() { }

    public static boolean isConnected() {
        // No Application yet in this process, or no connectivity service, counts as offline.
        Application application = ActivityThread.currentApplication();
        if (application == null) return false;
        ConnectivityManager manager = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo gives null when there is no default network.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    } // isConnected

} // NetworkChecker
