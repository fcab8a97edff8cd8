/*
 * Drives AudioCacheService, FileDownloader and the saver, loader and updater end to end under
 * Robolectric, against a local HTTP server. The server answers .html with a 200 page and /missing
 * with a 404. Every other path gets the 64 KiB SONG, and /slow paths stop halfway until stall is
 * released. Every broadcast on the listed actions is recorded in seen, and await drives the runner
 * until the wanted one appears. Tests then check broadcasts and the files left in the public music
 * directory, which setUp empties.
 */
package com.MiraLor.cardib.latestsongs.allsongsoffline;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every action and extra name the components use. AC, FD, LD and UP add each
     * component's broadcast prefix.
     */
    private static final String P = "com.MiraLor.cardib.latestsongs.allsongsoffline.";
    private static final String AC = P + "AudioCache.broadcast.", FD = P + "FileDownloader.broadcast.",
            LD = P + "AudioCacheLoader.broadcast.", UP = P + "AudioCacheUpdater.broadcast.";
    /**
     * It is static, so a change made by one test would leak into the next; setUp refills it before
     * each test.
     */
    private static final byte[] SONG = new byte[65536];

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceRunner runner = new ServiceRunner();
    private final List<Intent> seen = new ArrayList<>();
    /**
     * /slow handlers wait on it after their first half. A test releases it to let the rest
     * through, and tearDown always does.
     */
    private final CountDownLatch stall = new CountDownLatch(1);
    private final File musicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
    /**
     * Written on server threads and read on the test thread, hence volatile. It holds the Accept
     * header of the latest request.
     */
    private volatile String accept;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // A varying pattern lets assertArrayEquals catch bytes written in the wrong place, which
        // an all-zero array would hide. The refill also undoes a test's SONG[0]++.
        for (int i = 0; i < SONG.length; i++)
            SONG[i] = (byte) (i * 31);
        // Port 0 asks the system for a free port, and url reads back the one chosen.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            accept = exchange.getRequestHeaders().getFirst("Accept");
            try (OutputStream out = exchange.getResponseBody()) {
                // The path alone decides the behaviour, so a test picks one by how it names the
                // URL.
                boolean html = path.endsWith(".html"), slow = path.startsWith("/slow");
                exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
                if (html || path.startsWith("/missing")) {
                    // Both replies declare a 4-byte body and write "oops". The .html one is a 200,
                    // so the client must reject it by its content type.
                    exchange.sendResponseHeaders(html ? 200 : 404, 4);
                    out.write("oops".getBytes());
                    return;
                }
                exchange.sendResponseHeaders(200, SONG.length);
                // A slow reply declares the full length, sends half and flushes. The client then
                // reports progress and leaves a partial file. The rest is sent only if stall opens
                // within 10 seconds.
                out.write(SONG, 0, slow ? SONG.length / 2 : SONG.length);
                out.flush();
                if (slow && stall.await(10, TimeUnit.SECONDS))
                    out.write(SONG, SONG.length / 2, SONG.length - SONG.length / 2);
            } catch (Exception e) {
                // client gone
            }
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        // All these broadcasts are recorded, so a test can check both that one came and that one
        // did not.
        for (String a : "DOWNLOADING DOWNLOADED ALREADY_IN_CACHE ERROR DELETED SAVED LOADED CANCELLED STATUS_CHANGE".split(" "))
            filter.addAction(AC + a);
        for (String a : "DOWNLOADING PROGRESS DOWNLOADED CANCELLED ERROR".split(" "))
            filter.addAction(FD + a);
        filter.addAction(LD + "FILE_NOT_FOUND");
        filter.addAction(LD + "ERROR");
        filter.addAction(UP + "SAVED");
        // An intent carrying a category matches a filter only if the filter lists that category,
        // so this lets broadcasts marked default through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen.add(intent);
            }
        }, filter);
        // Files left by earlier tests would break the checks on file names and on the number of
        // files in this directory.
        File[] files = musicDir.listFiles();
        for (int i = 0; files != null && i < files.length; i++)
            files[i].delete();
    }

    @After
    public void tearDown() {
        // Releasing stall first lets any /slow handler finish before the services and then the
        // server are stopped.
        stall.countDown();
        runner.destroyAll();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static String extra(String name) {
        return P + "extra." + name;
    }

    private Intent action(String name) {
        // Builds an explicit intent to AudioCacheService whose action is that component's action
        // prefix plus the given name.
        return new Intent(P + "AudioCache.action." + name, null, app, AudioCacheService.class);
    }

    @SuppressWarnings("unchecked")
    private AudioCacheService bind() {
        // The binder's type argument is erased at runtime, so this cast cannot be checked.
        return ((ServiceBinder<AudioCacheService>) runner.bind(AudioCacheService.class)).getService();
    }

    private Intent last(String action) {
        // Scans the whole list, so the latest matching broadcast wins.
        Intent found = null;
        for (Intent intent : seen)
            if (action.equals(intent.getAction()))
                found = intent;
        return found;
    }

    private Intent await(String action) {
        // Drives the runner until a matching intent is recorded, with a limit of 10000, then reads
        // it back.
        runner.runUntil(() -> last(action) != null, 10000);
        return last(action);
    }

    /** Writes cache file filename holding one ERROR item, with no map registered under that name. */
    private void storeErrorItem(String filename, String key) throws Exception {
        // The item is written through a separate map, so a service can see it only by loading the
        // file.
        AudioCacheService.registerCache(filename, null);
        AudioCacheMap stored = new AudioCacheMap(8, null);
        stored.setStatus(key, CacheItem.Status.ERROR);
        stored.save(app, filename);
    }

    private String[] musicFiles() {
        String[] names = musicDir.list();
        return names != null ? names : new String[0];
    }

    @Test
    public void downloadLandsInCacheThenIsAlreadyInCache() throws Exception {
        String url = url("/a/song.mp3");
        // The service is expected to send this PendingIntent by the time the download ends. The
        // test later finds its action as the first broadcast the shadow recorded.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        app.startService(action("DOWNLOAD").putExtra(extra("FROM_URI"), url)
                .putExtra(extra("AUTOPLAY"), true).putExtra(extra("AUTOPLAY_INTENT"), autoplay));
        await(AC + "DOWNLOADED");
        assertNotNull(last(FD + "DOWNLOADING"));
        assertEquals(SONG.length, last(FD + "PROGRESS").getLongExtra(extra("TOTAL_BYTES"), 0));
        assertEquals("audio/*", accept);
        AudioCacheApi api = bind();
        // The name comes from the URL's last segment, and the file is placed in the public music
        // directory.
        File file = new File(musicDir, "song.mp3");
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        assertTrue(api.isAvailable(url));
        assertEquals(file.getPath(), api.getFilePath(url));
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());

        app.startService(action("DOWNLOAD").putExtra(extra("FROM_URI"), url));
        // A second request without OVERWRITE fetches nothing and answers with the cached path.
        assertEquals(file.getPath(), await(AC + "ALREADY_IN_CACHE").getStringExtra(extra("TO_PATH")));

        SONG[0]++; // the server's track changed: overwrite fetches it again
        // Cleared so that await sees the new DOWNLOADED and not the one from the first download.
        seen.clear();
        app.startService(action("DOWNLOAD").putExtra(extra("FROM_URI"), url).putExtra(extra("OVERWRITE"), true));
        await(AC + "DOWNLOADED");
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        assertTrue(shadowOf(runner.service(AudioCacheService.class)).isForegroundStopped());
    }

    @Test
    public void htmlAnswerHttpErrorAndRefusedConnectionAreErrors() throws Exception {
        int closedPort;
        // Opening and closing a socket on port 0 gives a port with no listener, so connecting to
        // it is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String[][] cases = {{url("/page.html"), "text/html"}, {url("/missing.mp3"), "HTTP 404"},
                {"http://127.0.0.1:" + closedPort + "/x.mp3", "ConnectException"}};
        AudioCacheApi api = bind();
        for (String[] c : cases) {
            seen.clear();
            // downloadItem returns true once the request is accepted; the failure arrives later as
            // a broadcast.
            assertTrue(api.downloadItem(c[0]));
            Intent error = await(AC + "ERROR");
            String message = error.getStringExtra(extra("ERROR_MESSAGE"));
            // Each message must name its cause: the wrong content type, the HTTP status or the
            // refused connection.
            assertTrue(message, message.contains(c[1]));
            assertEquals(c[0], error.getStringExtra(extra("FILE")));
            assertEquals(CacheItem.Status.ERROR, api.getItem(c[0]).status);
        }
        assertEquals(0, musicFiles().length);
    }

    @Test
    public void cancelDownloadInProgressLeavesNoFile() {
        AudioCacheApi api = bind();
        String url = url("/slow.mp3");
        api.downloadItem(url);
        // Progress means the first half has arrived and the handler is now stalled.
        await(FD + "PROGRESS");
        assertEquals(1, musicFiles().length); // the partial file
        api.cancelDownload(url);
        // The cancel must be delivered while the transfer is still stalled, since releasing stall
        // first could let the download finish.
        runner.step(); // the CANCEL reaches the downloader
        stall.countDown();
        // The second half then arrives, but the cancelled transfer must still end CANCELLED and
        // drop its partial file.
        runner.runUntil(() -> api.getItem(url).status == CacheItem.Status.CANCELLED, 10000);
        assertNotNull(last(FD + "CANCELLED"));
        assertNull(last(FD + "DOWNLOADED"));
        assertEquals(0, musicFiles().length);
        assertFalse(api.isAvailable(url));
    }

    @Test
    public void cancelSparesLaterRequestOfSameKey() throws Exception {
        String url = url("/slow.mp3");
        File file = new File(musicDir, "later.mp3");
        musicDir.mkdirs();
        // Talks to FileDownloader directly, so TIMESTAMP decides which requests a cancel covers.
        Intent request = new Intent(app, FileDownloader.class).putExtra(extra("FROM_URI"), url)
                .putExtra(extra("TO_PATH"), file.getPath());
        app.startService(new Intent(request).putExtra(extra("TIMESTAMP"), 1L));
        await(FD + "PROGRESS");
        // The cancel at time 2 is expected to cover only the request at 1, not the later one at 3.
        app.startService(new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                .putExtra(extra("FROM_URI"), url).putExtra(extra("TIMESTAMP"), 2L));
        app.startService(new Intent(request).putExtra(extra("TIMESTAMP"), 3L));
        runner.step(); // both reach the downloader while the first request stalls
        stall.countDown();
        // The download that completes is the one at 3, the cancelled one is at 1, and the file
        // holds the whole song.
        assertEquals(3, await(FD + "DOWNLOADED").getLongExtra(extra("TIMESTAMP"), 0));
        assertEquals(1, last(FD + "CANCELLED").getLongExtra(extra("TIMESTAMP"), 0));
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void deleteRemovesDownloadedFile() {
        AudioCacheApi api = bind();
        String url = url("/a/song.mp3");
        api.downloadItem(url);
        await(AC + "DOWNLOADED");
        File file = new File(api.getFilePath(url));
        assertTrue(file.exists());
        // DELETE removes the file but keeps the item, which is back at READY and no longer
        // available.
        app.startService(action("DELETE").putExtra(extra("FROM_URI"), url));
        assertEquals(file.getPath(), await(AC + "DELETED").getStringExtra(extra("TO_PATH")));
        assertFalse(file.exists());
        assertFalse(api.isAvailable(url));
        assertEquals(CacheItem.Status.READY, api.getItem(url).status);
    }

    @Test
    public void savedCacheComesBackInNewService() {
        AudioCacheService.registerCache("saved", null);
        AudioCacheApi api = bind();
        String url = url("/a/song.mp3");
        api.downloadItem(url);
        await(AC + "DOWNLOADED");
        api.setItemProgressStatus("other", 42, CacheItem.Status.ERROR);
        app.startService(action("SAVE_CACHE").putExtra(extra("FILENAME"), "saved"));
        assertEquals("saved", await(AC + "SAVED").getStringExtra(extra("FILENAME")));

        // The new service starts without url cached. switchTo names the file, and LOAD_CACHE
        // without a FILENAME then loads that one.
        runner.destroy(AudioCacheService.class);
        AudioCacheService.registerCache("saved", null);
        AudioCacheService service = bind();
        assertFalse(service.isCached(url));
        service.switchTo("saved");
        app.startService(action("LOAD_CACHE"));
        assertEquals("saved", await(AC + "LOADED").getStringExtra(extra("FILENAME")));
        assertTrue(service.isAvailable(url));
        assertEquals(new File(musicDir, "song.mp3").getPath(), service.getFilePath(url));
        CacheItem other = service.getItem("other");
        assertEquals(42, other.progress);
        assertEquals(CacheItem.Status.ERROR, other.status);
    }

    @Test
    public void switchToSavesOldCacheAndSelectsNew() throws Exception {
        AudioCacheService.registerCache("sw1", null);
        AudioCacheService.registerCache("sw2", null);
        AudioCacheService service = bind();
        service.switchTo("sw1");
        service.setItemStatus("k", CacheItem.Status.QUEUED);
        // Switching away saves sw1 in the background and leaves an empty map, so k is gone until
        // sw1 is chosen again.
        service.switchTo("sw2");
        assertFalse(service.isCached("k"));
        assertEquals("sw1", await(AC + "SAVED").getStringExtra(extra("FILENAME")));
        AudioCacheMap saved = new AudioCacheMap(8, null);
        saved.load(app, "sw1");
        assertEquals(CacheItem.Status.QUEUED, saved.getStatus("k"));
        service.switchTo("sw1");
        assertEquals(CacheItem.Status.QUEUED, service.getItem("k").status);
    }

    @Test
    public void firstSwitchKeepsItemsAndAddsThoseOfLoadedFile() throws Exception {
        storeErrorItem("first", "stored");
        AudioCacheService service = bind();
        service.setItemFlag("mine", true);
        service.switchTo("first");
        // The item survives both the switch and the load that follows it, which adds the stored
        // item without dropping this one.
        assertTrue(service.isAvailable("mine"));
        assertEquals("first", await(AC + "LOADED").getStringExtra(extra("FILENAME")));
        assertTrue(service.isAvailable("mine"));
        assertEquals(CacheItem.Status.ERROR, service.getItem("stored").status);
    }

    @Test
    public void mergeAndDeleteTakesItemsDeletesFileAndSkipsItLater() throws Exception {
        storeErrorItem("merged", "theirs");
        AudioCacheApi api = bind();
        api.setItemStatus("mine", CacheItem.Status.QUEUED);
        // Loads the file's items into the current map, then deletes the file and unregisters its
        // name.
        api.startMergeAndDelete("merged");
        assertEquals("merged", await(AC + "LOADED").getStringExtra(extra("FILENAME")));
        assertEquals(CacheItem.Status.ERROR, api.getItem("theirs").status);
        assertTrue(api.isCached("mine"));
        runner.runUntil(() -> !app.getFileStreamPath("merged").exists(), 10000);
        assertNull(AudioCacheService.findCache("merged"));
        api.startMergeAndDelete("merged");
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void downloadForPreviousCacheFileIsRecordedOrSettled() throws Exception {
        AudioCacheService.registerCache("up1", null);
        AudioCacheService.registerCache("up2", null);
        AudioCacheService service = bind();
        service.switchTo("up1");
        String url = url("/a/song.mp3");
        service.downloadItem(url);
        service.switchTo("up2"); // before the downloader runs: its replies name up1
        // The download still completes. Because up1 is no longer current, the updater records it
        // in up1's file and broadcasts SAVED with its key.
        assertEquals(url, await(AC + "DOWNLOADED").getStringExtra(extra("FROM_URI")));
        assertEquals(url, last(UP + "SAVED").getStringExtra(extra("KEY")));
        // The current map, up2, never gains the item, while up1's file has it as downloaded with
        // its path.
        assertFalse(service.isCached(url));
        AudioCacheMap up1 = new AudioCacheMap(8, null);
        up1.load(app, "up1");
        assertTrue(up1.isDownloaded(url));
        assertEquals(new File(musicDir, "song.mp3").getPath(), up1.getPath(url));

        String missing = url("/missing.mp3");
        service.downloadItem(missing);
        service.switchTo("up1"); // its ERROR names up2
        await(FD + "ERROR");
        // The failed download for the old map is settled: nothing is left pending and the service
        // leaves the foreground.
        assertFalse(service.isPending(missing));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void changeMadeWhileSavingIsSavedNextTime() throws Exception {
        AudioCacheService.registerCache("busy", null);
        AudioCacheService service = bind();
        service.switchTo("busy");
        // switchTo tries to load busy, which has no file yet, so an ERROR comes first.
        await(AC + "ERROR"); // no such file to load yet
        synchronized (AudioCacheService.findCache("busy")) { // the saver's write waits for the map
            app.startService(action("SAVE_CACHE"));
            // This step delivers SAVE_CACHE, and the saver then blocks until the monitor is
            // released.
            runner.step();
        }
        while (!app.getFileStreamPath("busy").exists())
            Thread.sleep(5); // written, and its SAVED waits on the main looper
        // After this short extra pause the change below falls between the write and the handling
        // of SAVED, so it is not in the file.
        Thread.sleep(5);
        service.setItemStatus("late", CacheItem.Status.QUEUED);
        await(AC + "SAVED");
        seen.clear();
        // The earlier save missed late, so this ONLY_IF_CHANGED save must still write; the loaded
        // file proves that it did.
        app.startService(action("SAVE_CACHE").putExtra(extra("ONLY_IF_CHANGED"), true));
        await(AC + "SAVED");
        AudioCacheMap saved = new AudioCacheMap(8, null);
        saved.load(app, "busy");
        assertEquals(CacheItem.Status.QUEUED, saved.getStatus("late"));
    }

    @Test
    public void settersBroadcastStatusChangesAndQueriesAnswerFromMap() {
        AudioCacheApi api = bind();
        String key = "http://example.com/x/tune.mp3";
        api.setItemStatus(key, CacheItem.Status.QUEUED);
        api.setItemProgressStatus(key, 30, CacheItem.Status.DOWNLOADING);
        api.setItemProgress(key, 60);
        api.setItemFlag(key, true);
        runner.step();
        List<String> changes = new ArrayList<>();
        for (Intent intent : seen)
            if (intent.getAction().equals(AC + "STATUS_CHANGE") && key.equals(intent.getStringExtra(extra("FILE"))))
                changes.add(intent.getStringExtra(extra("STATUS")));
        // Only the two status changes broadcast. Setting progress alone or the flag adds no
        // STATUS_CHANGE for this key.
        assertEquals("[QUEUED, DOWNLOADING]", changes.toString());
        CacheItem item = api.getItem(key);
        assertEquals(60, item.progress);
        // No file was ever downloaded, so setItemFlag true is what makes the item available here.
        assertTrue(api.isCached(key) && api.isAvailable(key));
        assertEquals("", api.getFilePath(key)); // no file name yet
        // The download path uses the URL's last segment inside the music directory, which is also
        // the cache directory.
        assertEquals(new File(musicDir, "tune.mp3").getPath(), api.getDownloadPath(key));
        assertEquals(musicDir.getPath(), api.getCacheDirectory());
        assertFalse(api.isCached("absent"));
    }

    @Test
    public void loadOfMissingOrBadFileIsErrorAndMissingMergeIsNotRetried() throws Exception {
        AudioCacheService.registerCache("absent", null);
        try (FileOutputStream out = app.openFileOutput("bad", Context.MODE_PRIVATE)) {
            // A lone "{" gives a file that exists but cannot be parsed, which tells a load error
            // apart from a missing file.
            out.write("{".getBytes());
        }
        AudioCacheApi api = bind();
        app.startService(action("LOAD_CACHE").putExtra(extra("FILENAME"), "absent"));
        await(AC + "ERROR");
        assertNotNull(last(LD + "FILE_NOT_FOUND"));
        seen.clear();
        app.startService(action("LOAD_CACHE").putExtra(extra("FILENAME"), "bad"));
        await(AC + "ERROR");
        assertNotNull(last(LD + "ERROR"));
        seen.clear();
        api.startMergeAndDelete("absent");
        await(LD + "FILE_NOT_FOUND");
        // A merge of a missing file reports only FILE_NOT_FOUND. Running on for 100 shows that no
        // service ERROR follows.
        runner.runFor(100);
        assertNull(last(AC + "ERROR"));
        api.startMergeAndDelete("absent");
        // A second merge of the same missing file starts no service, so it is not retried.
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void saverDestroyedBeforeItsWriteAnswersCancelled() {
        AudioCacheService.registerCache("held", null);
        AudioCacheService service = bind();
        service.switchTo("held");
        AudioCacheMap map = AudioCacheService.findCache("held");
        synchronized (map) { // the saver's write waits for the map
            app.startService(action("SAVE_CACHE"));
            runner.step();
            // Destroying the saver while its write is blocked must make it answer CANCELLED for
            // held.
            runner.destroy(AudioCacheSaver.class);
            assertEquals("held", await(AC + "CANCELLED").getStringExtra(extra("FILENAME")));
        }
        // Running on after the monitor is released shows that the cancelled save never broadcasts
        // SAVED.
        runner.runFor(200);
        assertNull(last(AC + "SAVED"));
    }
}
