package com.draderen.farrukoofflinealbums;

import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * The jobs of the offline cache, driven as a client drives AudioCacheService, with downloads served
 * from 127.0.0.1. Paths: /ok/ serves audio, /page/ text/html, /missing/ 404, /slow/ audio that
 * stalls after 1000 bytes until the test lets it go on.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Every action and extra name the tests listen for or send is built on this prefix. If these
     * strings differ from the services' own, the filter hears nothing and the extras read back as
     * null.
     */
    private static final String P = "com.example.farrukoofflinealbums.";
    private static final String STATUS_CHANGE = P + "AudioCache.broadcast.STATUS_CHANGE";
    private static final String DOWNLOADED = P + "AudioCache.broadcast.DOWNLOADED";
    private static final String DELETED = P + "AudioCache.broadcast.DELETED";
    private static final String ERROR = P + "AudioCache.broadcast.ERROR";
    private static final String SAVED = P + "AudioCache.broadcast.SAVED";
    private static final String ALREADY_IN_CACHE = P + "AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String SAVER_SAVED = P + "AudioCacheSaver.broadcast.SAVED";
    private static final String LOADER_NOT_FOUND = P + "AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String FROM_URI = P + "extra.FROM_URI";
    private static final String TO_PATH = P + "extra.TO_PATH";
    private static final String FILENAME = P + "extra.FILENAME";

    /**
     * Filled from a fixed seed in setUp and served as the whole body for ok, page and slow
     * requests. The tests compare saved files with it byte for byte.
     */
    private final byte[] audio = new byte[300000];
    /**
     * Appended to every track name, so the URLs of this test instance differ from those of any
     * other instance.
     */
    private final String run = Integer.toHexString(new Random().nextInt());
    /**
     * The slow handler waits on this after its first 1000 bytes. It is opened by the cancel test
     * and again in tearDown, so no handler thread stays blocked when the server stops.
     */
    private final CountDownLatch slowGate = new CountDownLatch(1);
    /**
     * Holds every broadcast the listener received, in arrival order; heard(action) and
     * last(action) filter it.
     */
    private final List<Intent> heard = new ArrayList<>();
    private final IntentFilter filter = new IntentFilter();
    private final BroadcastReceiver listener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            heard.add(intent);
        }
    };
    private AndroidSystem system;
    private HttpServer server;

    @Before
    public void setUp() throws IOException {
        new Random(1).nextBytes(audio);
        system = new AndroidSystem();
        // Port 0 lets the system choose a free port; url() reads the chosen port back from
        // getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Each request gets a thread of its own, so a slow handler blocked on the gate cannot hold
        // up the ok request queued after it.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            // A path such as /ok/track-1f.mp3 splits into "", "ok" and "track-1f.mp3", so index 1
            // is the kind.
            String kind = exchange.getRequestURI().getPath().split("/")[1];
            if (kind.equals("missing")) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type",
                        kind.equals("page") ? "text/html; charset=utf-8" : "audio/mpeg");
                // Content-Length is always the full 300000 bytes, even for slow. While only 1000
                // bytes have arrived, the client already knows the total, which the cancel test
                // reads as the progress maximum.
                exchange.sendResponseHeaders(200, audio.length);
                OutputStream out = exchange.getResponseBody();
                int head = kind.equals("slow") ? 1000 : audio.length;
                out.write(audio, 0, head);
                out.flush();
                try {
                    if (head < audio.length) {
                        // Blocks this server thread until the test opens the gate. An IOException
                        // from a client that cancelled and closed the connection ends up in the
                        // empty catch.
                        slowGate.await();
                        out.write(audio, head, audio.length - head);
                    }
                } catch (InterruptedException | IOException e) {
                    // the client went away
                }
            }
            exchange.close();
        });
        server.start();
        for (String action : asList(STATUS_CHANGE, DOWNLOADED, DELETED, ERROR, SAVED, ALREADY_IN_CACHE,
                SAVER_SAVED, LOADER_NOT_FOUND, FileDownloader.BROADCAST_DOWNLOADING,
                FileDownloader.BROADCAST_PROGRESS, FileDownloader.BROADCAST_DOWNLOADED,
                FileDownloader.BROADCAST_ERROR, FileDownloader.BROADCAST_CANCELLED)) {
            filter.addAction(action);
        }
        // IntentFilter.match rejects an intent that carries a category the filter lacks, so adding
        // the default category lets broadcasts that carry it still reach the listener.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        listen();
    }

    @After
    public void tearDown() {
        // Opened before the stop, so a handler still waiting on it can finish.
        slowGate.countDown();
        server.stop(0);
        // Deletes only the files a DOWNLOADED broadcast from the downloader reported.
        for (Intent intent : heard(FileDownloader.BROADCAST_DOWNLOADED)) {
            new File(intent.getStringExtra(TO_PATH)).delete();
        }
        // Covers every cache file name the tests use. Clearing the static map makes the next use
        // of that name read the file again, as the merge and reload tests rely on.
        for (String file : asList("d", "e", "c", "x", "s", "none", "bad", "a", "b", "m", "n")) {
            AudioCacheService.registerCache(file + ".cache", null);
        }
    }

    @Test
    public void downloadIntentFetchesTheFileRecordsItAndSavesTheMap() throws IOException {
        AudioCacheService cache = connect("d.cache");
        String url = url("ok", "track");
        PendingIntent autoplay = PendingIntent.getBroadcast(system.app, 0, new Intent("test.AUTOPLAY"),
                PendingIntent.FLAG_IMMUTABLE);
        // The autoplay PendingIntent is an ordinary broadcast, not a local one, so the assertion
        // below finds it among the application's broadcast intents.
        system.start(cacheIntent("DOWNLOAD").putExtra(FROM_URI, url).putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", autoplay));
        system.run();

        // Rebuilt from the STATUS_CHANGE broadcasts for this URL only, in the order they were
        // heard.
        assertEquals(asList(CacheItem.Status.QUEUED, CacheItem.Status.DOWNLOADING, CacheItem.Status.DOWNLOADED),
                statuses(url));
        String path = cache.getFilePath(url);
        assertArrayEquals(audio, Files.readAllBytes(new File(path).toPath()));
        assertEquals(path, last(DOWNLOADED).getStringExtra(TO_PATH));
        assertEquals("test.AUTOPLAY", shadowOf(system.app).getBroadcastIntents().get(0).getAction());
        assertEquals("d.cache", last(SAVED).getStringExtra(FILENAME));

        // A second request for a cached URL still returns true, but it is answered with
        // ALREADY_IN_CACHE. The single DOWNLOADING broadcast shows nothing was fetched again.
        assertTrue(cache.downloadFile(url));
        system.run();
        assertEquals(path, last(ALREADY_IN_CACHE).getStringExtra(TO_PATH));
        assertEquals(1, heard(FileDownloader.BROADCAST_DOWNLOADING).size());
        assertNull(shadowOf(notificationManager()).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void htmlAnswerOrHttpErrorIsAnError() {
        AudioCacheService cache = connect("e.cache");
        // A 200 answer typed text/html and a 404 must both end as ERROR, with no file at the path
        // the item would use.
        for (String url : asList(url("page", "index"), url("missing", "gone"))) {
            // Counted before each URL, so each pass checks for exactly one new ERROR.
            int errors = heard(ERROR).size();
            assertTrue(cache.downloadFile(url));
            system.run();
            assertEquals(CacheItem.Status.ERROR, cache.getItem(url).status);
            assertEquals(errors + 1, heard(ERROR).size());
            assertFalse(cache.isInCache(url));
            assertFalse(new File(cache.getFilePath(url)).exists());
        }
    }

    @Test
    public void cancelDownloadStopsItAndTheQueuedOneFollows() throws Exception {
        AudioCacheService cache = connect("c.cache");
        String url = url("slow", "track");
        String next = url("ok", "next");
        // Both are queued while the slow one blocks the downloader, which is what lets the cancel
        // below find it running.
        cache.downloadFile(url);
        cache.downloadFile(next);
        // the downloader's worker runs on its own, stalled by the server after 1000 bytes
        system.start(shadowOf(system.app).getNextStartedService());
        // These started intents are handed over with start, not run. run would idle the
        // IntentService worker's looper, which would wait behind the download that the server
        // stalls until slowGate opens.
        system.start(shadowOf(system.app).getNextStartedService());
        // Waits until a progress broadcast reports exactly the 1000 bytes the slow handler sends
        // before it stalls.
        idleMainUntil(() -> !heard(FileDownloader.BROADCAST_PROGRESS).isEmpty()
                && last(FileDownloader.BROADCAST_PROGRESS).getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0) == 1000);
        String path = cache.getFilePath(url);
        Notification progress = shadowOf(notificationManager()).getNotification(R.id.audio_download_notification);
        // The notification shows 1000 of 300000 bytes and names the file being written.
        assertEquals(1000, progress.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(audio.length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(new File(path).getName(), progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The cancel reaches the downloader as another started intent, handed over the same way,
        // while the worker is still stalled.
        cache.cancelDownload(url);
        system.start(shadowOf(system.app).getNextStartedService());
        // Opening the gate lets the stalled read go on, so the cancel can take effect and the
        // queued download can run. runUntil keeps polling because that work happens on the worker
        // thread.
        slowGate.countDown();
        system.runUntil(() -> cache.isInCache(next));
        assertEquals(CacheItem.Status.CANCELLED, cache.getItem(url).status);
        // One CANCELLED broadcast and no partial file at the cancelled path.
        assertEquals(1, heard(FileDownloader.BROADCAST_CANCELLED).size());
        assertFalse(new File(path).exists());
        assertEquals(next, last(FileDownloader.BROADCAST_DOWNLOADED).getStringExtra(FROM_URI));
        assertNull(shadowOf(notificationManager()).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void deleteIntentRemovesTheFile() {
        AudioCacheService cache = connect("x.cache");
        String url = download(cache, url("ok", "track"));
        String path = cache.getFilePath(url);
        system.start(cacheIntent("DELETE").putExtra(FROM_URI, url));
        system.run();
        assertFalse(new File(path).exists());
        assertEquals(path, last(DELETED).getStringExtra(TO_PATH));
        // After a delete the item stays tracked with status READY; only the file and the in-cache
        // mark are gone.
        assertEquals(CacheItem.Status.READY, cache.getItem(url).status);
        assertFalse(cache.isInCache(url));
    }

    @Test
    public void savedCacheLoadsIntoANewService() throws Exception {
        AudioCacheService cache = connect("s.cache");
        String url = download(cache, url("ok", "track"));
        String path = cache.getFilePath(url);
        int saves = heard(SAVED).size();
        // Nothing has changed since the save that followed the download, so this ONLY_IF_CHANGED
        // save broadcasts no SAVED.
        system.start(cacheIntent("SAVE_CACHE").putExtra(P + "extra.ONLY_IF_CHANGED", true));
        system.run();
        assertEquals(saves, heard(SAVED).size());
        // Puts at least 2 ms between that save and the change that follows.
        Thread.sleep(2);
        cache.downloadFile(url); // already in cache: its status goes back to READY
        system.start(cacheIntent("SAVE_CACHE").putExtra(P + "extra.ONLY_IF_CHANGED", true));
        system.run();
        assertEquals(saves + 1, heard(SAVED).size());

        // Android ends the unbound service; a new process starts with no maps
        cache.onDestroy();
        system.run();
        // Clears the static map, so the new service has to read s.cache from its file.
        AudioCacheService.registerCache("s.cache", null);
        // The new AndroidSystem drops the old broadcast manager instance, which is why the
        // listener is registered again.
        system = new AndroidSystem();
        listen();
        // A null name leaves the service without a cache change, so LOAD_CACHE is the only path by
        // which s.cache gets read.
        AudioCacheService fresh = connect(null);
        system.start(cacheIntent("LOAD_CACHE").putExtra(FILENAME, "s.cache"));
        system.run();
        fresh.changeCache("s.cache");
        assertEquals(CacheItem.Status.READY, fresh.getItem(url).status);
        assertTrue(fresh.isInCache(url));
        assertEquals(path, fresh.getFilePath(url));

        try (OutputStream out = system.app.openFileOutput("bad.cache", Context.MODE_PRIVATE)) {
            // Truncated JSON, so the file exists but cannot be parsed; none.cache is never
            // written. Each of the two loads must give exactly one ERROR.
            out.write("{\"http://127.0.0.1/a.mp3\": [".getBytes("UTF-8"));
        }
        for (String file : asList("none.cache", "bad.cache")) {
            int errors = heard(ERROR).size();
            system.start(cacheIntent("LOAD_CACHE").putExtra(FILENAME, file));
            system.run();
            assertEquals(errors + 1, heard(ERROR).size());
        }
    }

    @Test
    public void downloadEndingAfterChangeCacheIsRecordedInItsOwnFile() throws IOException {
        AudioCacheService cache = connect("a.cache");
        String url = url("ok", "track");
        // The download is queued for a.cache, and the switch to b.cache happens before anything
        // runs.
        cache.downloadFile(url);
        cache.changeCache("b.cache");
        system.run();
        // The download's result is saved into a.cache, while b.cache, never written, gives
        // FILE_NOT_FOUND and leaves the URL untracked there.
        assertEquals("a.cache", heard(SAVER_SAVED).get(0).getStringExtra(FILENAME));
        assertEquals("b.cache", last(LOADER_NOT_FOUND).getStringExtra(FILENAME));
        assertFalse(cache.isTracked(url));
        String path = last(DOWNLOADED).getStringExtra(TO_PATH);
        assertEquals(url, last(DOWNLOADED).getStringExtra(FROM_URI));

        AudioCacheService.registerCache("a.cache", null); // read a.cache back from its file
        cache.changeCache("a.cache");
        system.run();
        assertTrue(cache.isInCache(url));
        assertEquals(path, cache.getFilePath(url));
        assertArrayEquals(audio, Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void mergeAndDeleteJoinsAnotherFilesItemsOnce() {
        AudioCacheService cache = connect("m.cache");
        // The URL named both is downloaded into m.cache here and into n.cache below, so there are
        // two files for one URL.
        String both = download(cache, url("ok", "both"));
        String onlyM = download(cache, url("ok", "only-m"));
        String keptPath = cache.getFilePath(both);
        cache.changeCache("n.cache");
        system.run();
        download(cache, both);
        String surplusPath = cache.getFilePath(both);
        // The n.cache copy got a different file, which the merge has to discard.
        assertNotEquals(keptPath, surplusPath);
        String onlyN = download(cache, url("ok", "only-n"));

        // The merge keeps m.cache's file for the shared URL, deletes n.cache's surplus file with a
        // DELETED broadcast, adds the items found in only one map, and removes m.cache itself.
        cache.mergeAndDelete("m.cache");
        system.run();
        assertTrue(cache.isInCache(onlyM) && cache.isInCache(onlyN) && cache.isInCache(both));
        assertEquals(keptPath, cache.getFilePath(both));
        assertFalse(new File(surplusPath).exists());
        assertEquals(surplusPath, last(DELETED).getStringExtra(TO_PATH));
        assertFalse(system.app.getFileStreamPath("m.cache").exists());

        // m.cache no longer exists, so a second merge starts no service at all.
        cache.mergeAndDelete("m.cache");
        assertNull(shadowOf(system.app).peekNextStartedService());
    }

    @Test
    public void fileDownloaderReportsProgressAndRefusesUnacceptableTypes() throws IOException {
        File folder = Files.createTempDirectory("downloader").toFile();
        File good = new File(folder, "good.mp3");
        File page = new File(folder, "page.mp3");
        system.start(downloaderIntent(url("ok", "track"), good));
        system.start(downloaderIntent(url("page", "index"), page));
        // a cancel of another download, and one with no extras at all, change nothing
        system.start(new Intent(FileDownloader.ACTION_CANCEL, null, system.app, FileDownloader.class)
                .putExtra(FROM_URI, url("ok", "other")));
        system.run();
        system.start(new Intent(FileDownloader.ACTION_CANCEL, null, system.app, FileDownloader.class));
        system.run();

        Intent progress = last(FileDownloader.BROADCAST_PROGRESS);
        // The last progress report equals the total, 300000 of 300000 bytes.
        assertEquals(audio.length, progress.getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0));
        assertEquals(audio.length, progress.getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));
        assertEquals(good.getPath(), last(FileDownloader.BROADCAST_DOWNLOADED).getStringExtra(TO_PATH));
        assertArrayEquals(audio, Files.readAllBytes(good.toPath()));
        assertEquals(1, heard(FileDownloader.BROADCAST_ERROR).size());
        // The page request is refused for its text/html type, named in the error message, and no
        // file is left at its path.
        assertTrue(last(FileDownloader.BROADCAST_ERROR).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE)
                .contains("text/html"));
        assertFalse(page.exists());
        good.delete();
        folder.delete();
    }

    @Test
    public void makeFileNameAvoidsNamesOfOtherItems() {
        AudioCacheMap map = new AudioCacheMap(null);
        // Both URLs end in the same track name and differ only in kind, so a name taken from the
        // last path segment alone would collide.
        String first = url("x", "track");
        String second = url("y", "track");
        map.setFileName(first, map.makeFileName(first));
        // The URL that already owns a name gets the same name back; the other URL must get a
        // different one.
        assertEquals(map.getItem(first).fileName, map.makeFileName(first));
        assertNotEquals(map.getItem(first).fileName, map.makeFileName(second));
    }

    @Test
    public void mergeTakesADownloadedItemOverOneThatIsNot() {
        AudioCacheMap map = new AudioCacheMap(null);
        AudioCacheMap other = new AudioCacheMap(null);
        // The queued item here loses to the other map's downloaded item, whose file name comes
        // along with it.
        map.setStatus("u", CacheItem.Status.QUEUED);
        other.setFileName("u", "u.mp3");
        other.setDownloaded("u", true);
        map.merge(other);
        assertTrue(map.isDownloaded("u"));
        assertEquals("u.mp3", map.getItem("u").fileName);
    }

    private AudioCacheService connect(String cacheFile) {
        // bind makes the service's binder the answer to the bindService below.
        system.bind(AudioCacheService.class);
        final List<AudioCacheService> services = new ArrayList<>();
        // BIND_AUTO_CREATE; the connection callback is posted to the main looper and delivered by
        // the run below.
        system.app.bindService(new Intent(system.app, AudioCacheService.class), new ServiceConnection() {
            @Override
            @SuppressWarnings("unchecked")
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder is assumed to be a ServiceBinder of AudioCacheService; any other
                // binder type throws ClassCastException here.
                services.add(((ServiceBinder<AudioCacheService>) binder).getService());
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        system.run();
        // If no connection was delivered, this get throws and the test fails here.
        AudioCacheService cache = services.get(0);
        if (cacheFile != null) {
            cache.changeCache(cacheFile);
            system.run();
        }
        return cache;
    }

    /** Hears the cache's broadcasts, once, on the broadcast manager in use. */
    private void listen() {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(system.app);
        // Unregistering first means a second call after setUp leaves one registration, not two
        // that would record each broadcast twice.
        broadcastManager.unregisterReceiver(listener);
        broadcastManager.registerReceiver(listener, filter);
    }

    private String download(AudioCacheService cache, String url) {
        // Runs the queued download to its end and requires the URL to be cached.
        assertTrue(cache.downloadFile(url));
        system.run();
        assertTrue(cache.isInCache(url));
        return url;
    }

    private String url(String kind, String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + kind + "/" + name + "-" + run + ".mp3";
    }

    private Intent cacheIntent(String action) {
        // cacheIntent("DELETE") targets AudioCacheService with action P +
        // "AudioCache.action.DELETE".
        return new Intent(P + "AudioCache.action." + action, null, system.app, AudioCacheService.class);
    }

    private Intent downloaderIntent(String url, File to) {
        // The downloader is told to refuse text/html answers, so only the page request fails.
        return new Intent(system.app, FileDownloader.class).putExtra(FROM_URI, url).putExtra(TO_PATH, to.getPath())
                .putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES,
                        new ArrayList<>(asList("text/html")));
    }

    private List<Intent> heard(String action) {
        List<Intent> intents = new ArrayList<>();
        for (Intent intent : heard) {
            // Every intent the listener hears has an action, because the filter matches only on
            // its listed actions.
            if (intent.getAction().equals(action)) {
                intents.add(intent);
            }
        }
        return intents;
    }

    private Intent last(String action) {
        List<Intent> intents = heard(action);
        // When no broadcast of that action was heard, get(-1) throws and the test fails.
        return intents.get(intents.size() - 1);
    }

    private List<CacheItem.Status> statuses(String url) {
        List<CacheItem.Status> statuses = new ArrayList<>();
        for (Intent intent : heard(STATUS_CHANGE)) {
            // The status arrives as the enum's name and is turned back into the enum by valueOf.
            if (url.equals(intent.getStringExtra(P + "extra.FILE"))) {
                statuses.add(CacheItem.Status.valueOf(intent.getStringExtra(P + "extra.STATUS")));
            }
        }
        return statuses;
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) system.app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Delivers what reaches the main thread while a worker runs on, without waiting for it. */
    private static void idleMainUntil(BooleanSupplier condition) throws InterruptedException {
        // Tries at most 1000 times with a 10 ms sleep each, about ten seconds, and then asserts.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
