/*
 * Robolectric tests of the FileDownloader intent service against a loopback HTTP server. Each test
 * starts a download or cancel, lets the main looper deliver the local broadcasts, and checks the
 * recorded actions, their extras and the file on disk. Short answers run the service's handler on
 * the test thread. The cancel tests start real commands so the work runs on the service's worker
 * thread, and polling loops wait for its broadcasts. A latch keeps one long response open midway
 * so a cancel can land during the transfer.
 */
package com.ixlerel.dev739608.app942202;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String PREFIX = "com.ixlerel.dev739608.app942202.";
    private static final byte[] BODY = "ID3 a short audio file".getBytes();

    /**
     * Every FileDownloader broadcast in arrival order, kept whole so their extras can be read.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * Holds the /long.mp3 answer after its first MiB; tearDown releases it so no server thread
     * stays blocked.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private Context app;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/music/track.mp3", exchange -> send(exchange, "audio/mpeg", BODY));
        // An audio-named path that answers as HTML, which the download request rejects.
        server.createContext("/page.mp3", exchange -> send(exchange, "text/html; charset=utf-8", "<html></html>".getBytes()));
        // 3 MiB: the first 2 MiB chunk is only complete after the test releases the rest.
        server.createContext("/long.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // 3 << 20 is 3145728 bytes, declared before any data is sent.
            exchange.sendResponseHeaders(200, 3 << 20);
            OutputStream out = exchange.getResponseBody();
            try {
                out.write(new byte[1 << 20]);
                out.flush();
                // The wait's result is ignored: after ten seconds the rest is sent anyway.
                release.await(10, TimeUnit.SECONDS);
                out.write(new byte[2 << 20]);
            } catch (InterruptedException | IOException ignored) {
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        IntentFilter filter = new IntentFilter();
        for (String action : Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED", "ERROR", "CANCELLED")) {
            filter.addAction(PREFIX + "FileDownloader.broadcast." + action);
        }
        // Broadcasts that carry the default category match only if the filter lists it too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        release.countDown();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static Intent downloadIntent(String url, String toPath) {
        Intent intent = new Intent();
        intent.putExtra(PREFIX + "extra.FROM_URI", url);
        intent.putExtra(PREFIX + "extra.TO_PATH", toPath);
        // text/html is the only unacceptable type, so the /page.mp3 answer counts as an error.
        intent.putStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Collections.singletonList("text/html")));
        return intent;
    }

    private void download(String url, String toPath) {
        // handleIntent runs the work on the test thread; the idle that follows delivers the
        // broadcasts queued on the main looper.
        Robolectric.buildIntentService(FileDownloader.class, downloadIntent(url, toPath)).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            actions.add(intent.getAction().substring((PREFIX + "FileDownloader.broadcast.").length()));
        }
        return actions;
    }

    @Test
    public void downloadsToFileAndIntoFolderByUrlName() throws IOException {
        File file = new File(app.getFilesDir(), "saved.mp3");
        download(base + "/music/track.mp3", file.getPath());

        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), actions());
        // The single PROGRESS broadcast reports the whole body as both bytes done and total bytes.
        assertEquals(BODY.length, broadcasts.get(1).getLongExtra(PREFIX + "extra.PROGRESS_BYTES", 0));
        assertEquals(BODY.length, broadcasts.get(1).getLongExtra(PREFIX + "extra.TOTAL_BYTES", 0));
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));

        File folder = new File(app.getFilesDir(), "music");
        folder.mkdirs();
        broadcasts.clear();
        // When the target is an existing folder, the file is named after the URL's last segment.
        download(base + "/music/track.mp3", folder.getPath());

        File named = new File(folder, "track.mp3");
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), actions());
        // DOWNLOADED reports the absolute path actually written.
        assertEquals(named.getAbsolutePath(), broadcasts.get(2).getStringExtra(PREFIX + "extra.TO_PATH"));
        assertArrayEquals(BODY, Files.readAllBytes(named.toPath()));
    }

    @Test
    public void htmlAnswerOrMissingFileGivesErrorAndNoFile() {
        File html = new File(app.getFilesDir(), "page.mp3");
        download(base + "/page.mp3", html.getPath());
        assertEquals(Arrays.asList("DOWNLOADING", "ERROR"), actions());
        assertFalse(html.exists());

        broadcasts.clear();
        File missing = new File(app.getFilesDir(), "missing.mp3");
        // No context serves /missing.mp3, so the server answers 404, and the error message carries
        // that code.
        download(base + "/missing.mp3", missing.getPath());
        assertEquals(Arrays.asList("DOWNLOADING", "ERROR"), actions());
        assertTrue(broadcasts.get(1).getStringExtra(PREFIX + "extra.ERROR_MESSAGE").contains("404"));
        assertFalse(missing.exists());
    }

    @Test
    public void cancelWithNoExtrasIsAnsweredLikeAnyOther() throws Exception {
        ServiceController<FileDownloader> controller =
                Robolectric.buildService(FileDownloader.class, new Intent(PREFIX + "FileDownloader.action.CANCEL")).create();
        // A CANCEL without a URL is still answered with CANCELLED.
        controller.startCommand(0, 1);
        // The queued cancel then reaches the worker, which finds no download in it.
        for (int i = 0; i < 500 && broadcasts.size() < 2; ++i) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        controller.destroy();
        assertEquals(Arrays.asList("CANCELLED", "ERROR"), actions());
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        String url = base + "/long.mp3";
        File file = new File(app.getFilesDir(), "long.mp3");
        ServiceController<FileDownloader> controller =
                Robolectric.buildService(FileDownloader.class, downloadIntent(url, file.getPath())).create();
        // The download runs on the service's worker thread, as it would on a device.
        controller.startCommand(0, 1);
        FileDownloader service = controller.get();
        // A non-null progressReporter marks that the download has begun; polled for about five
        // seconds.
        for (int i = 0; i < 500 && service.progressReporter == null; ++i) {
            Thread.sleep(10);
        }

        Intent cancel = new Intent(PREFIX + "FileDownloader.action.CANCEL");
        cancel.putExtra(PREFIX + "extra.FROM_URI", url);
        // The cancel names the running URL and arrives as a second start command with id 2.
        controller.withIntent(cancel).startCommand(0, 2);
        // Releasing the server only now lets the stalled transfer go on, so only the cancel can
        // stop it.
        release.countDown();
        // One CANCELLED answers the cancel at once, the second ends the stopped download.
        for (int i = 0; i < 500 && Collections.frequency(actions(), "CANCELLED") < 2; ++i) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        controller.destroy();
        assertEquals(2, Collections.frequency(actions(), "CANCELLED"));
        // The cancelled download leaves no DOWNLOADED answer and no file.
        assertFalse(actions().contains("DOWNLOADED"));
        assertFalse(file.exists());
    }
}
