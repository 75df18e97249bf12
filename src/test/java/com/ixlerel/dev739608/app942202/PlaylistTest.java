/*
 * Robolectric tests of how Playlist picks the next and previous track, of its shuffle order and of
 * PlaylistExpander. Lists are built the way the player builds them, by filling an expander's items
 * and calling build, with uris track_0.ogg onwards. The expansion test runs a local HTTP server on
 * a free port that serves the same .m3u body at every path and cancels the expander from inside
 * the request for /slow.m3u.
 */
package com.ixlerel.dev739608.app942202;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules of a playlist: what next and previous pick, the shuffle order, expansion. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    @Test
    public void repeatModesDecideWhatFollowsTheLastTrack() {
        Playlist list = list(3, Playlist.ShuffleMode.SEQUENTIAL);
        list.setCurrentIndex(2);
        list.repeatMode = Playlist.RepeatMode.OFF;
        // At the last of three tracks with repeat off, an automatic advance ends the list and
        // leaves the current index at 2.
        assertEquals(-1, list.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, list.getCurrentIndex());

        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertEquals(2, list.next(Playlist.AdvanceMode.AUTOMATIC));
        // Repeating one track only repeats on an automatic advance; a manual next still moves on
        // and wraps from 2 to 0.
        assertEquals(0, list.next(Playlist.AdvanceMode.MANUAL));

        list.repeatMode = Playlist.RepeatMode.OFF;
        // From index 0 with repeat off, previous has nowhere to go; with all tracks repeating it
        // wraps to 2, and next wraps back to 0.
        assertEquals(-1, list.previous());
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertEquals(2, list.previous());
        assertEquals(0, list.next(Playlist.AdvanceMode.AUTOMATIC));
    }

    @Test
    public void shufflePlaysEveryTrackOnceFromTheCurrentOne() {
        Playlist list = list(8, Playlist.ShuffleMode.SHUFFLE);
        list.setCurrentIndex(5);
        // Shuffling from index 5 makes the current track the first in the order.
        list.shuffle();
        List<Integer> played = new ArrayList<>();
        played.add(list.getCurrentIndex());
        // The loop ends only when next returns -1 after the last shuffled track.
        for (int index; (index = list.next(Playlist.AdvanceMode.AUTOMATIC)) != -1; ) {
            played.add(index);
        }
        // The tracks played, starting with the current one, are exactly shuffleOrder, and sorting
        // them gives each index 0 to 7 once.
        assertEquals(list.shuffleOrder, played);
        assertEquals(Integer.valueOf(5), played.get(0));
        List<Integer> sorted = new ArrayList<>(played);
        java.util.Collections.sort(sorted);
        assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7), sorted);
    }

    @Test
    public void invalidIndexAndEmptyList() {
        Playlist list = list(3, Playlist.ShuffleMode.SEQUENTIAL);
        // Index 3 is out of range for three items, so the list keeps no current index, and a
        // manual next from -1 starts at 0.
        list.setCurrentIndex(3);
        assertEquals(-1, list.getCurrentIndex());
        assertNull(list.getItem(3));
        assertNull(list.getCurrentItem());
        assertEquals(0, list.next(Playlist.AdvanceMode.MANUAL));

        Playlist empty = list(0, Playlist.ShuffleMode.SHUFFLE);
        assertFalse(empty.isValidIndex(0));
        // An empty list has nothing to move to in either direction.
        assertEquals(-1, empty.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(-1, empty.previous());
    }

    @Test
    public void listAtUrlIsExpandedIntoUrlTracksAndCancelStopsIt() throws Exception {
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        // Port 0 lets the system choose a free port, which is read back after binding to build the
        // base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final String base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                if (exchange.getRequestURI().getPath().equals("/slow.m3u")) {
                    // Cancelling from the server thread during the request means the expander sees
                    // it while the list is still being fetched.
                    expander.cancel();
                }
                // The body gives a #EXTINF title, an absolute track URL and a relative path;
                // sub/b.ogg is resolved against /lists/list.m3u to /lists/sub/b.ogg.
                byte[] body = ("#EXTM3U\n#EXTINF:3,Remote one\n" + base + "/a.ogg\nsub/b.ogg\n").getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        server.start();
        try {
            expander.name = "Audioplayer_1601407749_6f7b3efae5/playlist_0";
            Playlist list = expander.expand(new String[]{"track_1.ogg", base + "/lists/list.m3u"},
                    new String[]{"One", "List"}, new String[]{"", ""}, new String[]{"ASSET", "PLAYLIST"}).build();
            assertEquals(Playlist.PlaylistExpander.PlaylistExpanderState.FINISHED, expander.state);
            assertEquals(3, list.size());
            assertEquals(base + "/a.ogg", list.getItemUri(1));
            assertEquals("Remote one", list.getItem(1).title);
            assertEquals(base + "/lists/sub/b.ogg", list.getItemUri(2));
            assertTrue(list.getItem(2).isDownloadable());

            // In this run the cancel arrives while the second entry is being fetched.
            expander.expand(new String[]{"track_1.ogg", base + "/slow.m3u", "track_2.ogg"},
                    new String[]{"One", "List", "Two"}, new String[]{"", "", ""}, new String[]{"ASSET", "PLAYLIST", "ASSET"});
            assertTrue(expander.isCancelled());
            assertEquals(Playlist.PlaylistExpander.PlaylistExpanderState.CANCELLED, expander.state);
            // expand starts a new items list, so the single item is track_1.ogg from this run;
            // neither the fetched tracks nor track_2.ogg are added.
            assertEquals(1, expander.items.size());
        } finally {
            server.stop(0);
        }
    }

    /** A list made the way the audio player makes it from its track arrays. */
    private static Playlist list(int n, Playlist.ShuffleMode mode) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        // Items are set directly, so no expansion takes place and build only applies shuffleMode.
        expander.items = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            AudioItem.Builder builder = new AudioItem.Builder();
            builder.uri = "track_" + i + ".ogg";
            expander.items.add(builder.build());
        }
        expander.shuffleMode = mode;
        return expander.build();
    }
}
