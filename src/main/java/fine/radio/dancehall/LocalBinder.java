/*
 * Holds the service weakly, so a client calling serviceRef.get() may get null once the service is
 * collected.
 */
package fine.radio.dancehall;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * A binder for clients in this process: it hands them the service itself.
 */
public class LocalBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    } // LocalBinder

} // LocalBinder
