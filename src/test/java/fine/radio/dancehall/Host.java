/*
 * Gives the Robolectric tests one place to drive the simulated main looper, capture local
 * broadcasts, serve bytes over loopback HTTP and run services the app started. await and
 * Recorder.await call idle() on every pass, so work posted to the main looper runs between checks
 * of the condition. record resets the static LocalBroadcastManager instance before it registers,
 * so it must be called before the code under test broadcasts, as the @Before methods do. serve and
 * url work as a pair: the server binds a free port, and url reads that port back to build an
 * address a test can hand to the app.
 */
package fine.radio.dancehall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests need of the host: the main looper, local broadcasts and a loopback HTTP server.
 */
final class Host {

    private Host() { }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Runs the tasks queued on the main looper, which is where posted callbacks and local
     * broadcast deliveries land in these tests.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles the main looper until the condition holds; fails after ten seconds.
     */
    static void await(BooleanSupplier condition) {
        // The deadline is wall-clock time, so a condition that waits on a background thread (a
        // service worker or the HTTP server) gets ten real seconds while the looper is idled on
        // every pass.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            // Checked after idling, so anything that thread posted since the last pass is
            // delivered before the condition is tested.
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                // The short sleep lets background threads progress without a busy spin.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt becomes a test failure rather than a wait that ends quietly.
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Records the local broadcasts of the given actions, in order.
     */
    static final class Recorder extends BroadcastReceiver {
        /**
         * Kept in delivery order and visible to tests, which clear it between phases so later
         * assertions see only new broadcasts.
         */
        final List<Intent> intents = new ArrayList<Intent>();

        @Override
        public void onReceive(Context context, Intent intent) {
            intents.add(intent);
        }

        /**
         * The last parts of the actions that contain the text, in order.
         */
        List<String> actions(String contains) {
            List<String> actions = new ArrayList<String>();
            // Keeps the text after the last dot, so an action ending in
            // '.broadcast.PLAYLIST_SAVED' yields 'PLAYLIST_SAVED'; an empty filter matches every
            // recorded intent.
            for (Intent intent : intents) if (intent.getAction().contains(contains)) actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            return actions;
        }

        Intent last(String suffix) {
            // Walks backwards so the most recent matching broadcast wins; gives null when none
            // matched.
            for (int i = intents.size() - 1; i >= 0; i--) {
                if (intents.get(i).getAction().endsWith(suffix)) return intents.get(i);
            }
            return null;
        }

        /**
         * Waits until a matching broadcast has arrived and returns the latest one; fails through
         * Host.await after ten seconds.
         */
        Intent await(final String suffix) {
            Host.await(new BooleanSupplier() {
                public boolean getAsBoolean() { return last(suffix) != null; }
            });
            return last(suffix);
        }
    }

    /**
     * Records on a fresh local broadcast manager: its instance is static, and would otherwise keep
     * the receivers of earlier tests.
     */
    static Recorder record(String... actions) {
        try {
            // Clearing the static field makes getInstance below build a new manager for this
            // test's application.
            java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        // Intent filters only require an intent's own categories to appear in the filter, so
        // intents sent without a category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        Recorder recorder = new Recorder();
        LocalBroadcastManager.getInstance(context()).registerReceiver(recorder, filter);
        return recorder;
    }

    /**
     * A loopback server answering path with the body and content type; stop it with stop(0).
     */
    static HttpServer serve(String path, final String contentType, final byte[] body) throws IOException {
        // Port 0 lets the OS choose a free port, and a backlog of 0 uses the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().add("Content-Type", contentType);
            // The content length is the exact body size, so the client reads a fixed-length
            // response.
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
        server.start();
        return server;
    }

    /**
     * Runs the next start of a service of the class that the app asked for, as the host would.
     */
    static <T extends android.app.Service> T runNext(Class<T> cls) {
        Intent intent;
        // Intents for other service classes are taken off the queue and skipped; the test fails if
        // the queue runs out before one for cls appears.
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (intent == null) fail("the app started no " + cls.getSimpleName());
        } while (!cls.getName().equals(intent.getComponent().getClassName()));
        // Builds a new service with the found intent, then runs onCreate and one onStartCommand
        // with start id 1.
        return org.robolectric.Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
