/*
 * Repeats a caller's action on the main looper: task runs blink and, while running is true,
 * reposts itself after intervalMillis, so clearing running or removing task from handler ends the
 * loop.
 */
package fine.radio.dancehall;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every intervalMillis while running is set; the owner posts task to start it and
 * removes it to stop.
 */
public class Blinker {

    public final Handler handler = new Handler(Looper.getMainLooper());
    public final long intervalMillis = 500L;
    public boolean running;
    public final Runnable task;

    public Blinker(final Runnable blink) {
        task = new Runnable() {
            @Override
            public void run() {
                blink.run();
                if (running) handler.postDelayed(this, intervalMillis);
            }
        };
    } // Blinker

} // Blinker
