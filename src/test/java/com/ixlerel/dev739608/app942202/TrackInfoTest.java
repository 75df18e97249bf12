/*
 * Opens the Track info dialog from the audio player's context menu and checks what it shows for a
 * bundled track, a URL track with tags, a live stream with and without a reachable status page,
 * and a cancelled lookup. Picking the menu item starts the activity's MetadataTask behind a
 * progress dialog; waitFor runs the main looper until the task ends, then the newest dialog is the
 * info one. Live-stream tests serve the status page from a loopback HttpServer whose port is also
 * the stream's.
 */
package com.ixlerel.dev739608.app942202;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The Track Info dialog, opened from the audio player's context menu. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private Audioplayer_1601407749_6f7b3efae5 activity;
    /**
     * Created by serve; stopServer closes it, and a test that stops it itself sets it to null so
     * it is not stopped twice.
     */
    private HttpServer server;

    @Before
    public void startPlayer() {
        Services.bind();
        activity = Robolectric.buildActivity(Audioplayer_1601407749_6f7b3efae5.class).setup().get();
        Services.runStarted();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void assetTrackShowsTitleAndDescription() throws Exception {
        // Position 0 is the first track of the bundled playlist.
        Dialog dialog = openTrackInfo(0);
        assertEquals("Track 1", text(dialog, R.id.title_text));
        assertEquals("A short spoken track.", text(dialog, R.id.description_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void urlTrackGetsItsTagsReadIntoTheItem() throws Exception {
        String uri = "http://127.0.0.1:1/untitled.mp3";
        // The retriever shadow answers by uri, so these tags come back without any server on port
        // 1.
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged title");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tagged artist");
        // The title is null, so the shown title can only come from the tag.
        int position = addTrack(uri, null, AudioItem.Type.URL);

        Dialog dialog = openTrackInfo(position);
        assertEquals("Tagged title", text(dialog, R.id.title_text));
        // The artist tag must be written back into the item in the loaded playlist, not just
        // shown.
        assertEquals("Tagged artist",
                Audioplayer_1601407749_6f7b3efae5_PlaylistManager.getLoadedPlaylist().getItem(position).artist);
    }

    @Test
    public void liveStreamShowsTheServerStatus() throws Exception {
        // The asserts expect the first field as listeners, 3, the fifth as unique listeners, 2,
        // the sixth as bitrate, 128, and everything after the sixth comma as the song, its comma
        // kept: Band, The - Song.
        serve("<html><body>3,1,7,100,2,128,Band, The - Song</body></html>", null);
        Dialog dialog = openTrackInfo(addTrack(streamUri(), "Radio", AudioItem.Type.LIVE_STREAM));
        String lines = System.getProperty("line.separator");
        // The song line follows the track title after one blank line, using the platform line
        // separator.
        assertEquals("Radio" + lines + lines + "Band, The - Song", text(dialog, R.id.title_text));
        String status = text(dialog, R.id.shoutcast_text);
        assertTrue(status, status.startsWith("Server is online"));
        assertTrue(status, status.contains("Listeners: 3 (2 unique)"));
        assertTrue(status, status.contains("Bitrate: 128 kbps"));
    }

    @Test
    public void unreachableStreamOpensTheDialogWithoutStreamInfo() throws Exception {
        // Serving first reserves a free port for the URI; stopping the server then leaves nothing
        // listening there.
        serve("", null);
        String uri = streamUri();
        server.stop(0);
        server = null;
        Dialog dialog = openTrackInfo(addTrack(uri, "Radio", AudioItem.Type.LIVE_STREAM));
        assertEquals("Radio", text(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void cancellingTheProgressDialogStopsTheTask() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // The latch holds the response so the task is still running when the progress dialog is
        // cancelled.
        serve("<html><body>3,1,7,100,2,128,Song</body></html>", release);
        MetadataTask task = select(addTrack(streamUri(), "Radio", AudioItem.Type.LIVE_STREAM));
        Dialog progress = ShadowDialog.getLatestDialog();

        progress.cancel();
        // Released only after cancelling, so the task's result arrives after it was cancelled.
        release.countDown();
        waitFor(task);
        assertTrue(task.isCancelled());
        assertFalse(progress.isShowing());
        // No info dialog may follow a cancel, so the progress dialog is still the latest one.
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    /** Adds a track to the player's list the way a loaded list arrives; returns its position. */
    private int addTrack(String uri, String title, AudioItem.Type type) {
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.uri = uri;
        builder.title = title;
        builder.type = type;
        Playlist list = Audioplayer_1601407749_6f7b3efae5_PlaylistManager.getLoadedPlaylist();
        list.items.add(builder.build());
        Audioplayer_1601407749_6f7b3efae5_PlaylistManager.setLoadedPlaylist(list);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(
                new Intent(Audioplayer_1601407749_6f7b3efae5_PlaylistManager.BROADCAST_PLAYLIST_LOADED)
                        .addCategory(Intent.CATEGORY_DEFAULT));
        Services.runStarted();
        return list.size() - 1;
    }

    private void serve(String body, CountDownLatch wait) throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The stream URI's path is /stream, but only /7.html is answered on that port, so the
        // dialog's status must come from this page.
        server.createContext("/7.html", exchange -> {
            try {
                if (wait != null) {
                    // Waits at most 10 seconds, so a test that never releases the latch cannot
                    // hang the server thread forever.
                    wait.await(10, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag and still sends the body.
                Thread.currentThread().interrupt();
            }
            byte[] bytes = body.getBytes("UTF-8");
            // The declared length is the byte count of the UTF-8 body, not its character count.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    private String streamUri() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    /** Picks Track info for the track; returns the task the progress dialog started. */
    private MetadataTask select(int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        // Group 6 is the Track info item; the item's id carries the track position.
        item.setGroupId(6);
        assertTrue(activity.onContextItemSelected(item));
        // The activity keeps the task it started in this field.
        return activity.metadataTask;
    }

    private Dialog openTrackInfo(int position) throws Exception {
        MetadataTask task = select(position);
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(task);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A different dialog shows the info dialog replaced the progress dialog.
        assertNotSame(progress, dialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** Runs the main looper until the task has finished, its result delivered or dropped. */
    private static void waitFor(MetadataTask task) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // The task's background work runs on its own thread while its result is posted to the main
        // looper, so the loop sleeps and idles in turns until FINISHED or 10 seconds pass; a null
        // task skips the loop.
        while (task != null && task.getStatus() != AsyncTask.Status.FINISHED && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            Services.idle();
        }
        // One last idle delivers whatever the task posted just before the loop stopped checking.
        Services.idle();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
