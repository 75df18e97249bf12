/*
 * Robolectric tests of AudioCacheService driven through its start intents. A loopback HTTP server
 * serves one fixed body, and a local broadcast receiver records every cache answer by its bare
 * action name. Each test then checks the service's items, the files on disk and that answer list
 * together. Services built by newService are collected so tearDown can destroy them, and send and
 * await move started services and looper work along so answers arrive before the assertions. The
 * tests cover download, repeat and delete of one URL, saving and reloading the map file, a change
 * made during a save, the player screen's cache switch and eviction when the cache is full.
 */
package com.ixlerel.dev739608.app942202;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Package prefix shared by the service's actions, broadcasts and extras; every name in the
     * test is built by appending to it.
     */
    private static final String PREFIX = "com.ixlerel.dev739608.app942202.";
    /**
     * The one body the server returns; a downloaded file must hold exactly these bytes.
     */
    private static final byte[] BODY = "ID3 a cached song".getBytes();

    /**
     * Answer suffixes in arrival order, such as "DOWNLOADED", compared as whole lists by the
     * tests.
     */
    private final List<String> actions = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cutting the prefix turns PREFIX + "AudioCache.broadcast.DELETED" into "DELETED".
            actions.add(intent.getAction().substring((PREFIX + "AudioCache.broadcast.").length()));
        }
    };
    private final List<AudioCacheService> services = new ArrayList<>();
    private Context app;
    private HttpServer server;
    private String url;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free loopback port; the real one is read back into url
        // once the server runs.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/music/song.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The length is sent up front, so the client gets a fixed-size body, not a chunked
            // one.
            exchange.sendResponseHeaders(200, BODY.length);
            exchange.getResponseBody().write(BODY);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/music/song.mp3";

        IntentFilter filter = new IntentFilter();
        for (String action : Arrays.asList("DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED")) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + action);
        }
        // Broadcasts that carry the default category match only if the filter lists it too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // The broadcast manager outlives the test: the service's receivers must go with it.
        for (AudioCacheService service : services) {
            service.onDestroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
    }

    private AudioCacheService newService() {
        // create() runs onCreate, which must happen before any start command.
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        services.add(service);
        return service;
    }

    /** Sends the cache service an action and runs the services it starts. */
    private static void send(AudioCacheService service, String action, String value) {
        Intent intent = new Intent(PREFIX + "AudioCache.action." + action);
        // SAVE_CACHE and LOAD_CACHE end in CACHE and carry a file name; DOWNLOAD and DELETE carry
        // the URL.
        intent.putExtra(PREFIX + (action.endsWith("CACHE") ? "extra.FILENAME" : "extra.FROM_URI"), value);
        // Called directly, so the command runs on the test thread with start id 1.
        service.onStartCommand(intent, 0, 1);
        Services.runStarted();
    }

    /** Waits for a FileDeleter's thread, delivering its result on the main looper. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls at most 500 times 10 ms, about five seconds. On timeout it just returns, and the
        // assertions that follow fail.
        for (int i = 0; i < 500 && !done.getAsBoolean(); ++i) {
            Thread.sleep(10);
            Services.idle();
        }
    }

    @Test
    public void downloadCachesFileThenAnswersAlreadyInCacheAndDeleteRemovesIt() throws Exception {
        AudioCacheService service = newService();
        send(service, "DOWNLOAD", url);

        CacheItem item = service.getItem(url);
        File file = new File(item.path);
        assertEquals(CacheItem.State.DOWNLOADED, item.state);
        assertTrue(item.cached);
        // The file is named after the URL's last segment, song.mp3, inside the service's cache
        // directory.
        assertEquals(new File(service.getCacheDirectory(), "song.mp3"), file);
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        assertEquals(Arrays.asList("DOWNLOADED"), actions);

        // A second request for a cached URL is answered ALREADY_IN_CACHE without another download.
        send(service, "DOWNLOAD", url);
        assertEquals(Arrays.asList("DOWNLOADED", "ALREADY_IN_CACHE"), actions);
        // Nothing is downloading: the notice shown for the request is gone again.
        assertTrue(shadowOf(service).isForegroundStopped());

        send(service, "DELETE", url);
        // Deletion runs on another thread, so the test waits for its DELETED answer before
        // checking the disk.
        await(() -> actions.contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(service.getItem(url).cached);
        assertEquals(Arrays.asList("DOWNLOADED", "ALREADY_IN_CACHE", "DELETED"), actions);
    }

    @Test
    public void savedCacheLoadsBackInFreshService() {
        AudioCacheService first = newService();
        // Path, availability and a paused position of 1234 are set directly, so the saved file
        // holds each kind of field.
        first.cache.setPath(url, "/music/song.mp3");
        first.setAvailable(url, true);
        first.setProgress(url, 1234, CacheItem.State.PAUSED);
        send(first, "SAVE_CACHE", "saved_cache.dat");
        assertEquals(Arrays.asList("SAVED"), actions);

        // A new process: no map in memory, a new service.
        AudioCacheService.putMap("saved_cache.dat", null);
        AudioCacheService second = newService();
        send(second, "LOAD_CACHE", "saved_cache.dat");
        second.switchCache("saved_cache.dat", false);

        CacheItem item = second.getItem(url);
        assertEquals("/music/song.mp3", item.path);
        // fileName comes back as the last segment of the saved path.
        assertEquals("song.mp3", item.fileName);
        assertTrue(item.cached);
        assertEquals(1234, item.progress);
        assertEquals(CacheItem.State.PAUSED, item.state);
    }

    @Test
    public void changeMadeWhileSavingIsWrittenByTheNextSaveIfChanged() throws Exception {
        AudioCacheService service = newService();
        // A QUEUED item gives the first save something to write.
        service.setState(url, CacheItem.State.QUEUED);
        Intent save = new Intent(PREFIX + "AudioCache.action.SAVE_CACHE").putExtra(PREFIX + "extra.FILENAME", "during_save.dat");
        service.onStartCommand(save, 0, 1);
        // The saver writes the file; its SAVED answer waits on the main looper meanwhile.
        Intent saving = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The saver's handler runs by hand on the test thread, so the file is written before the
        // state changes below.
        Robolectric.buildIntentService(AudioCacheSaver.class, saving).create().get().onHandleIntent(saving);
        // A short pause places the next change after the write.
        Thread.sleep(5);
        // This change reaches the map after the file was written, so the first file lacks it.
        service.setState(url, CacheItem.State.DOWNLOADING);
        Services.idle();

        // The ONLY_IF_CHANGED save still writes because of that later change; a second SAVED
        // answer and DOWNLOADING in the file show it.
        service.onStartCommand(save.putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true), 0, 2);
        Services.runStarted();
        assertEquals(Arrays.asList("SAVED", "SAVED"), actions);
        AudioCacheMap saved = AudioCacheLoader.read(app.getFileStreamPath("during_save.dat"));
        assertEquals(CacheItem.State.DOWNLOADING, saved.getItem(url).state);
    }

    @Test
    public void loadOfAnotherFileThanTheCurrentOneIsAnsweredAndCanBeRepeated() throws IOException {
        // The map is written straight to a file other than the service's current one.
        AudioCacheMap other = new AudioCacheMap(AudioCacheService.cacheSize(), null);
        other.setState("http://127.0.0.1/other.mp3", CacheItem.State.QUEUED);
        AudioCacheSaver.write(other, app.getFileStreamPath("other_cache.dat"));
        AudioCacheService service = newService();

        send(service, "LOAD_CACHE", "other_cache.dat");
        // Loading the same file twice is answered both times.
        send(service, "LOAD_CACHE", "other_cache.dat");
        assertEquals(Arrays.asList("LOADED", "LOADED"), actions);
        // Loading another file does not switch the service to it: currentFile stays empty while
        // the map is kept under the file's name.
        assertEquals("", service.currentFile);
        assertEquals(CacheItem.State.QUEUED,
                AudioCacheService.getMap("other_cache.dat").getItem("http://127.0.0.1/other.mp3").state);
    }

    @Test
    public void audioPlayerSwitchesCacheToSharedFileAndFoldsItsOwnFileIn() throws Exception {
        AudioCacheMap other = new AudioCacheMap(AudioCacheService.cacheSize(), null);
        other.setState("http://127.0.0.1/other.mp3", CacheItem.State.QUEUED);
        // A file named after the player screen, which the screen's start folds into the shared
        // cache.
        File playerFile = app.getFileStreamPath("Audioplayer_1601407749_6f7b3efae5_cache.dat");
        AudioCacheSaver.write(other, playerFile);

        Services.bind();
        Robolectric.buildActivity(Audioplayer_1601407749_6f7b3efae5.class).setup();
        Services.runStarted();
        // The screen's own file is removed on another thread once merged, so the test waits until
        // it is gone.
        await(() -> !playerFile.exists());
        AudioCacheService service = Services.get(AudioCacheService.class);
        services.add(service);

        assertEquals("audio_cache.dat", service.currentFile);
        // The service's cache is the very map registered for audio_cache.dat.
        assertSame(service.cache, AudioCacheService.getMap("audio_cache.dat"));
        assertEquals(CacheItem.State.QUEUED, service.getItem("http://127.0.0.1/other.mp3").state);
        // Once folded in, the player's own map is no longer registered.
        assertNull(AudioCacheService.getMap("Audioplayer_1601407749_6f7b3efae5_cache.dat"));
        assertTrue(actions.contains("LOADED"));
    }

    @Test
    public void cacheFullEvictsOldestItemAndDeletesItsFile() throws Exception {
        AudioCacheService service = newService();
        File oldest = new File(app.getFilesDir(), "oldest.mp3");
        Files.write(oldest.toPath(), BODY);
        service.cache.setPath("http://127.0.0.1/oldest.mp3", oldest.getPath());
        // With oldest already present, cacheSize new URLs make one item more than fits, so exactly
        // one is evicted.
        for (int i = 1; i <= AudioCacheService.cacheSize(); ++i) {
            service.setState("http://127.0.0.1/" + i + ".mp3", CacheItem.State.QUEUED);
        }
        // The evicted item's file is deleted on another thread; its DELETED answer is awaited.
        await(() -> actions.contains("DELETED"));

        assertFalse(service.isTracked("http://127.0.0.1/oldest.mp3"));
        // 1.mp3 was the first of the new items yet stays, because the older oldest.mp3 goes first.
        assertTrue(service.isTracked("http://127.0.0.1/1.mp3"));
        assertFalse(oldest.exists());
        assertEquals(Arrays.asList("DELETED"), actions);
    }
}
