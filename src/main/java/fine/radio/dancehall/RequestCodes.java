/*
 * Gives out request codes one above the last, starting at 1001, atomically, so concurrent callers
 * get different codes.
 */
package fine.radio.dancehall;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new request code at each call.
 */
public final class RequestCodes {

    private static final AtomicInteger last = new AtomicInteger(1000);

    private RequestCodes() { }

    public static int next() {
        return last.incrementAndGet();
    } // next

} // RequestCodes
