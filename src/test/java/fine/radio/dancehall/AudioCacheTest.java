/*
 * Robolectric tests that drive the audio cache end to end against a local com.sun HttpServer.
 * AudioCacheService requests downloads, FileDownloader fetches them, and AudioCacheLoader,
 * AudioCacheSaver and AudioCacheUpdater read and write cache files, with every outcome observed
 * through the broadcasts a shared recorder collects. Each test starts after a reset of
 * audio_cache.dat and a completed initial load. Background services are advanced explicitly
 * through Host.runNext or Host.idle, so each assertion runs only after the step it depends on.
 * Latches gate the slow transfers, letting cancels and queued requests arrive while a download is
 * mid-body.
 */
package fine.radio.dancehall;

import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * Each byte is its index wrapped to a byte, so a truncated copy, or one shifted by anything
     * but a multiple of 256, makes assertArrayEquals fail.
     */
    private static final byte[] AUDIO = new byte[50000];

    private final Context context = Host.context();
    private HttpServer server;
    private Host.Recorder broadcasts;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Refilled on every setup; the static array is shared with the slow and broken handlers
        // below.
        for (int i = 0; i < AUDIO.length; i++) AUDIO[i] = (byte) i;
        server = Host.serve("/song.mp3", "audio/mpeg", AUDIO);
        // Records every action the downloader, cache and updater services send, so tests can check
        // both their order and their extras.
        broadcasts = Host.record("fine.radio.dancehall.FileDownloader.broadcast.DOWNLOADING",
                "fine.radio.dancehall.FileDownloader.broadcast.PROGRESS",
                "fine.radio.dancehall.FileDownloader.broadcast.DOWNLOADED",
                "fine.radio.dancehall.FileDownloader.broadcast.CANCELLED",
                "fine.radio.dancehall.FileDownloader.broadcast.ERROR",
                AudioCacheService.AUDIO_CACHE_DOWNLOADING_ACTION, AudioCacheService.AUDIO_CACHE_DOWNLOADED_ACTION,
                AudioCacheService.AUDIO_CACHE_ALREADY_DOWNLOADED_ACTION, AudioCacheService.AUDIO_CACHE_ERROR_ACTION,
                AudioCacheService.AUDIO_CACHE_SAVED_ACTION, AudioCacheService.AUDIO_CACHE_LOADED_ACTION,
                AudioCacheService.AUDIO_CACHE_DELETED_ACTION, "fine.radio.dancehall.AudioCacheUpdater.broadcast.SAVED");
        // Puts null for audio_cache.dat in the static held by AudioCacheService before the service
        // is built, so nothing carries over from an earlier test.
        AudioCacheService.putCache("audio_cache.dat", null);
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        service.switchCache("audio_cache.dat", false);
        // Runs the load that switchCache sets off. This setup expects that load to end with the
        // error action, and waits for it before clearing the record, so each test sees only its
        // own broadcasts.
        Host.runNext(AudioCacheLoader.class);
        broadcasts.await(AudioCacheService.AUDIO_CACHE_ERROR_ACTION);
        broadcasts.intents.clear();
    }

    @After
    public void tearDown() {
        // A delay of 0 stops at once without waiting for open exchanges, such as a slow handler
        // still parked on its latch.
        server.stop(0);
    }

    /**
     * Cache actions name their song by the FROM_URI extra.
     */
    private Intent action(String action, String uri) {
        return new Intent(action).putExtra("fine.radio.dancehall.extra.FROM_URI", uri);
    }

    /**
     * Runs the FileDownloader that the request starts, so the caller can then await the finished
     * broadcast.
     */
    private String download(String uri) {
        service.onStartCommand(action(AudioCacheService.AUDIO_CACHE_DOWNLOAD_ACTION, uri), 0, 1);
        Host.runNext(FileDownloader.class);
        return uri;
    }

    @Test
    public void downloadFetchesIntoTheCacheFolderOnce() throws Exception {
        String uri = download(Host.url(server, "/song.mp3"));
        Intent done = broadcasts.await(AudioCacheService.AUDIO_CACHE_DOWNLOADED_ACTION);
        // The downloader reports start, a single PROGRESS and the end, while the cache service
        // reports only start and end.
        assertEquals("[DOWNLOADING, PROGRESS, DOWNLOADED]", broadcasts.actions("FileDownloader").toString());
        assertEquals("[DOWNLOADING, DOWNLOADED]", broadcasts.actions("AudioCache.").toString());
        // The one PROGRESS broadcast carries the full 50000 bytes.
        assertEquals(AUDIO.length,
                broadcasts.last("PROGRESS").getLongExtra("fine.radio.dancehall.extra.PROGRESS_BYTES", 0));
        String path = done.getStringExtra("fine.radio.dancehall.extra.TO_PATH");
        // The file lands under the directory a fresh AudioCacheMap reports.
        assertTrue(path.startsWith(new AudioCacheMap(null).getDirectory()));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isDownloaded(uri));
        assertEquals(path, service.getFilePath(uri));
        assertTrue(shadowOf(service).isForegroundStopped());
        // Lets the AudioCacheSaver run before the second request is made.
        Host.runNext(AudioCacheSaver.class);

        // A second request for the same URI is answered from the cache. Only Host.idle runs, no
        // downloader, and the already-in-cache broadcast repeats the first path while the item's
        // status reads READY.
        service.onStartCommand(action(AudioCacheService.AUDIO_CACHE_DOWNLOAD_ACTION, uri), 0, 1);
        Host.idle();
        assertEquals(path, broadcasts.last("ALREADY_IN_CACHE").getStringExtra("fine.radio.dancehall.extra.TO_PATH"));
        assertEquals(CacheItem.DownloadStatus.READY, service.getItem(uri).status);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloaderRefusesHtmlMissingParametersAndHttpFailures() throws Exception {
        // A second server serves HTML; the download must be refused by content type, and the item
        // marked ERROR rather than downloaded.
        HttpServer page = Host.serve("/page", "text/html; charset=utf-8", "<html></html>".getBytes("UTF-8"));
        String uri = download(Host.url(page, "/page"));
        Intent error = broadcasts.await(AudioCacheService.AUDIO_CACHE_ERROR_ACTION);
        // The refusal reason arrives in the FILE extra of the cache error broadcast.
        assertEquals("Unacceptable content-type.", error.getStringExtra("fine.radio.dancehall.extra.FILE"));
        assertEquals(CacheItem.DownloadStatus.ERROR, service.getItem(uri).status);
        assertFalse(service.isDownloaded(uri));
        page.stop(0);

        broadcasts.intents.clear();
        // A FileDownloader given a target but no FROM_URI must report invalid parameters.
        Robolectric.buildService(FileDownloader.class, new Intent().putExtra("fine.radio.dancehall.extra.TO_PATH",
                context.getCacheDir().getPath())).create().startCommand(0, 1);
        assertEquals(context.getString(R.string.error_invalid_parameters),
                broadcasts.await("FileDownloader.broadcast.ERROR").getStringExtra("fine.radio.dancehall.extra.ERROR_MESSAGE"));

        broadcasts.intents.clear();
        // The main server has no context matching /missing.mp3, so it answers 404, and that code
        // must appear in the error message.
        download(Host.url(server, "/missing.mp3"));
        assertTrue(broadcasts.await("FileDownloader.broadcast.ERROR")
                .getStringExtra("fine.radio.dancehall.extra.ERROR_MESSAGE").contains("404"));

        // A response length of 0 makes the JDK server send a chunked body. The handler writes 100
        // bytes and then throws, dropping the connection, so the client fails mid-body instead of
        // seeing a complete response.
        server.createContext("/broken.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(AUDIO, 0, 100);
            exchange.getResponseBody().flush();
            throw new java.io.IOException("the transfer breaks off");
        });
        broadcasts.intents.clear();
        File part = new File(context.getCacheDir(), "broken.mp3");
        Robolectric.buildService(FileDownloader.class, request(Host.url(server, "/broken.mp3"), part)).create().startCommand(0, 1);
        broadcasts.await("FileDownloader.broadcast.ERROR");
        // A download that breaks off must leave no partial file at its target.
        assertFalse(part.exists());
    }

    /**
     * The timestamp of 1000 is what cancels are compared against.
     */
    private Intent request(String uri, File target) {
        return new Intent(context, FileDownloader.class).putExtra("fine.radio.dancehall.extra.FROM_URI", uri)
                .putExtra("fine.radio.dancehall.extra.TO_PATH", target.getAbsolutePath())
                .putExtra("fine.radio.dancehall.extra.TIMESTAMP", 1000L);
    }

    /**
     * Starts the download of /slow.mp3, which sends its first 100 bytes, then the rest once
     * release is counted down; returns the downloader while that download runs.
     */
    private FileDownloader startSlowDownload(File target, final CountDownLatch release) throws Exception {
        // Lets the caller wait until the first 100 bytes are out, so the download is surely
        // running before any further command arrives.
        final CountDownLatch requested = new CountDownLatch(1);
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // Declaring the whole array's length keeps the client waiting for the rest instead of
            // ending at 100 bytes.
            exchange.sendResponseHeaders(200, AUDIO.length);
            OutputStream out = exchange.getResponseBody();
            out.write(AUDIO, 0, 100);
            out.flush();
            requested.countDown();
            try {
                // Blocks the server's handler thread, not the test thread; the 10-second bound
                // lets the handler finish even if a test never releases it.
                release.await(10, TimeUnit.SECONDS);
                out.write(AUDIO, 100, AUDIO.length - 100);
                out.close();
            } catch (Exception ignored) {
            }
        });
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class,
                request(Host.url(server, "/slow.mp3"), target)).create().startCommand(0, 1).get();
        // Fails when the handler has not sent its first bytes within 10 seconds.
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        return downloader;
    }

    private Intent cancelSlowDownload(long timestamp) {
        // The cancel names the slow source by FROM_URI and carries its own timestamp, which is
        // compared with the download's 1000.
        return action("fine.radio.dancehall.FileDownloader.action.CANCEL", Host.url(server, "/slow.mp3"))
                .putExtra("fine.radio.dancehall.extra.TIMESTAMP", timestamp);
    }

    /**
     * How each download ended, in order.
     */
    private java.util.List<String> ends() {
        java.util.List<String> ends = broadcasts.actions("FileDownloader.broadcast");
        // retainAll keeps both duplicates and order, so two finished downloads show as DOWNLOADED
        // twice.
        ends.retainAll(java.util.Arrays.asList("CANCELLED", "DOWNLOADED", "ERROR"));
        return ends;
    }

    @Test
    public void aCancelOlderThanTheDownloadIsIgnoredAndIsNoDownload() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        File target = new File(context.getCacheDir(), "slow.mp3");
        FileDownloader downloader = startSlowDownload(target, release);
        // 900 is older than the running download's 1000, so this cancel must have no effect and
        // must not count as an ending either; the two expected ends check that.
        downloader.onStartCommand(cancelSlowDownload(900L), 0, 2);
        downloader.onStartCommand(request(Host.url(server, "/song.mp3"), new File(context.getCacheDir(), "next.mp3")), 0, 3);
        release.countDown();
        // Waits for one ending per download.
        Host.await(() -> ends().size() == 2);
        assertEquals("[DOWNLOADED, DOWNLOADED]", ends().toString());
        // The slow target holds the complete body, so the ignored cancel did not cut it short.
        assertArrayEquals(AUDIO, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void aCancelStopsTheRunningDownloadOnceAndTheQueuedOnesStillRun() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        File target = new File(context.getCacheDir(), "slow.mp3");
        FileDownloader downloader = startSlowDownload(target, release);
        File next = new File(context.getCacheDir(), "next.mp3");
        // This request arrives before the cancel, and the expected order shows it still completes
        // after the cancelled one.
        downloader.onStartCommand(request(Host.url(server, "/song.mp3"), next), 0, 2);
        // Equal to the running download's timestamp of 1000, so this cancel applies.
        downloader.onStartCommand(cancelSlowDownload(1000L), 0, 3);
        release.countDown();
        Host.await(() -> ends().size() == 2);
        assertEquals("[CANCELLED, DOWNLOADED]", ends().toString());
        // The cancelled download's partial file is removed.
        assertFalse(target.exists());
        assertArrayEquals(AUDIO, Files.readAllBytes(next.toPath()));
    }

    @Test
    public void aDownloadIntoAFolderIsNamedAfterItsSource() throws Exception {
        File folder = new File(context.getCacheDir(), "songs");
        folder.mkdirs();
        // The target is an existing folder, so the expected path appends the source's last path
        // segment.
        Robolectric.buildService(FileDownloader.class, request(Host.url(server, "/song.mp3"), folder))
                .create().startCommand(0, 1);
        assertEquals(new File(folder, "song.mp3").getAbsolutePath(), broadcasts.await("FileDownloader.broadcast.DOWNLOADED")
                .getStringExtra("fine.radio.dancehall.extra.TO_PATH"));
    }

    /**
     * Writes a cache file holding one downloaded key and its path, built apart from the service's
     * own map.
     */
    private static void writeCache(Context context, String file, String key, String path) throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setPath(key, path);
        map.setDownloaded(key, true);
        map.writeFile(context, file);
    }

    @Test
    public void savedCacheLoadsBackAndAnotherCacheFileIsMergedAndDeleted() throws Exception {
        service.setDownloaded("http://localhost/a.mp3", true);
        service.setStatus("http://localhost/a.mp3", CacheItem.DownloadStatus.DOWNLOADED);
        // The save runs on AudioCacheSaver and reports the file it wrote.
        service.onStartCommand(new Intent(AudioCacheService.AUDIO_CACHE_SAVE_CACHE_ACTION), 0, 1);
        Host.runNext(AudioCacheSaver.class);
        assertEquals("audio_cache.dat",
                broadcasts.await(AudioCacheService.AUDIO_CACHE_SAVED_ACTION).getStringExtra(AudioCacheService.FILENAME_EXTRA));

        // Clearing both the static entry and the service's map forces the next load to read
        // audio_cache.dat from storage, so finding a again shows the save round-trips.
        AudioCacheService.putCache("audio_cache.dat", null);
        service.cacheMap = new AudioCacheMap(null);
        service.onStartCommand(new Intent(AudioCacheService.AUDIO_CACHE_LOAD_CACHE_ACTION), 0, 1);
        Host.runNext(AudioCacheLoader.class);
        broadcasts.await(AudioCacheService.AUDIO_CACHE_LOADED_ACTION);
        assertTrue(service.isDownloaded("http://localhost/a.mp3"));

        writeCache(context, "Radio252510_cache.dat", "http://localhost/b.mp3", "/b.mp3");
        broadcasts.intents.clear();
        // With merge-and-delete, the file's entries are added to the current cache instead of
        // replacing it: a stays and b joins.
        Robolectric.buildService(AudioCacheLoader.class, new Intent(context, AudioCacheLoader.class)
                .putExtra(AudioCacheService.FILENAME_EXTRA, "Radio252510_cache.dat")
                .putExtra(AudioCacheService.MERGE_AND_DELETE_EXTRA, true)).create().startCommand(0, 1);
        broadcasts.await(AudioCacheService.AUDIO_CACHE_LOADED_ACTION);
        assertTrue(service.isDownloaded("http://localhost/a.mp3"));
        assertEquals("/b.mp3", service.getFilePath("http://localhost/b.mp3"));
        // The merged file disappears, and a preference flag named after it is set.
        Host.await(() -> !context.getFileStreamPath("Radio252510_cache.dat").exists());
        assertTrue(context.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_Radio252510_cache.dat", false));

        writeCache(context, "other_cache.dat", "http://localhost/c.mp3", "/c.mp3");
        broadcasts.intents.clear();
        // A plain load with a filename switches caches: c is present and a is gone, unlike the
        // merge above.
        service.onStartCommand(new Intent(AudioCacheService.AUDIO_CACHE_LOAD_CACHE_ACTION)
                .putExtra(AudioCacheService.FILENAME_EXTRA, "other_cache.dat"), 0, 1);
        Host.runNext(AudioCacheLoader.class);
        assertEquals("other_cache.dat",
                broadcasts.await(AudioCacheService.AUDIO_CACHE_LOADED_ACTION).getStringExtra(AudioCacheService.FILENAME_EXTRA));
        assertTrue(service.isDownloaded("http://localhost/c.mp3"));
        assertFalse(service.isDownloaded("http://localhost/a.mp3"));
    }

    @Test
    public void deleteRemovesTheFileAndClearsTheFlag() throws Exception {
        String uri = download(Host.url(server, "/song.mp3"));
        String path = broadcasts.await(AudioCacheService.AUDIO_CACHE_DOWNLOADED_ACTION)
                .getStringExtra("fine.radio.dancehall.extra.TO_PATH");
        // The deleted broadcast returns the path the download produced.
        service.onStartCommand(action(AudioCacheService.AUDIO_CACHE_DELETE_ACTION, uri), 0, 1);
        assertEquals(path, broadcasts.await(AudioCacheService.AUDIO_CACHE_DELETED_ACTION)
                .getStringExtra("fine.radio.dancehall.extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isDownloaded(uri));
    }

    @Test
    public void updaterMarksADownloadInAnotherCacheFile() throws Exception {
        // The updater writes other.dat rather than the service's open cache, yet a cache
        // downloaded broadcast with the same path is still sent.
        Robolectric.buildService(AudioCacheUpdater.class,
                new Intent("fine.radio.dancehall.AudioCacheUpdater.action.SET_DOWNLOADED")
                        .putExtra("fine.radio.dancehall.extra.AUDIO_CACHE_FILENAME", "other.dat")
                        .putExtra("fine.radio.dancehall.extra.KEY", "http://localhost/c.mp3")
                        .putExtra("fine.radio.dancehall.extra.PATH", "/c.mp3")
                        .putExtra("fine.radio.dancehall.extra.AUTOPLAY", false)).create().startCommand(0, 1);
        Intent saved = broadcasts.await("AudioCacheUpdater.broadcast.SAVED");
        assertEquals("/c.mp3", saved.getStringExtra("fine.radio.dancehall.extra.PATH"));
        assertEquals("/c.mp3", broadcasts.await(AudioCacheService.AUDIO_CACHE_DOWNLOADED_ACTION)
                .getStringExtra("fine.radio.dancehall.extra.TO_PATH"));
        // Reading other.dat back shows the change reached the file.
        AudioCacheMap map = AudioCacheMap.readFile(context, "other.dat");
        assertTrue(map.isDownloaded("http://localhost/c.mp3"));
        assertEquals("/c.mp3", map.getFilePath("http://localhost/c.mp3"));
    }
}
