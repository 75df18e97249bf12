/*
 * Robolectric tests run the playlist manager intent service synchronously and check the local
 * broadcasts and the stored status that it leaves. setUp clears the static loaded playlist, which
 * the manager reads as its expansion source and also sets as its result, and registers a receiver
 * that collects every broadcast in order. Most tests hand each intent to a fresh service through
 * handle and then check the newest broadcast with assertLast. The cancel test instead keeps one
 * manager, so that a cancel sent from a preferences listener reaches it in the middle of its work,
 * and the last test drives the audio player activity itself.
 */
package com.ixlerel.dev739608.app942202;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The playlist manager driven with its intents, as the audio player sends them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Name of the playlist file in the app's files folder; every intent names it in
     * EXTRA_FILENAME.
     */
    private static final String FILE = "Audioplayer_1601407749_6f7b3efae5_playlist.json";
    /**
     * Name of the preferences file that the manager's status is written to; the cancel test
     * watches it.
     */
    private static final String PREFS = "com.ixlerel.dev739608.app942202.Audioplayer_1601407749_6f7b3efae5.PlaylistManager";

    /**
     * Broadcasts in arrival order; assertions read the newest entry and sometimes the one before
     * it.
     */
    private final List<Intent> received = new ArrayList<>();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The loaded playlist is static and outlives a test, so each test starts with none.
        Audioplayer_1601407749_6f7b3efae5_PlaylistManager.setLoadedPlaylist(null);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            // Each action is the manager's prefix plus "broadcast." plus a name; name() strips it
            // back to the part after the last dot.
            filter.addAction(Audioplayer_1601407749_6f7b3efae5_PlaylistManager.getActionPrefix() + "broadcast." + name);
        }
        // An intent filter matches only when it lists every category of the intent, so broadcasts
        // that carry the default category still reach the receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @Test
    public void missingFileIsExpandedSavedAndThenLoaded() {
        // There is no file yet, so the load reports NOT_FOUND.
        handle(load(null));
        assertLast("PLAYLIST_NOT_LOADED", "NOT_FOUND");

        Playlist expanded = expandAndSave();
        // Expanding with saving sends EXPANDED and then SAVED, so EXPANDED is the second newest.
        assertEquals("PLAYLIST_EXPANDED", name(received.get(received.size() - 2)));
        assertLast("PLAYLIST_SAVED", null);
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1601407749_6f7b3efae5_PlaylistManager.readStatus(app));
        assertTrue(app.getFileStreamPath(FILE).isFile());
        // The .m3u entry is replaced by the two tracks it lists, titled by its #EXTINF lines.
        assertArrayEquals(new String[]{"track_1.ogg", "track_2.ogg", "track_3.ogg", "track_4.ogg", "track_5.ogg"}, uris(expanded));
        assertEquals("Track 4", expanded.getItem(3).title);
        assertEquals(AudioItem.Type.ASSET, expanded.getItem(4).type);

        // Cleared so that whatever getLoadedPlaylist returns next can only have been set by this
        // load.
        Audioplayer_1601407749_6f7b3efae5_PlaylistManager.setLoadedPlaylist(null);
        handle(load(null));
        assertLast("PLAYLIST_LOADED", null);
        Playlist loaded = Audioplayer_1601407749_6f7b3efae5_PlaylistManager.getLoadedPlaylist();
        assertEquals(expanded.items, loaded.items);
        assertTrue(loaded.isSame(expanded));
        // After a successful load the status moves from SAVED to FRESH.
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1601407749_6f7b3efae5_PlaylistManager.readStatus(app));
    }

    @Test
    public void staleUnreadableAndUnexpandableLists() throws Exception {
        expandAndSave();
        // After 20 ms of sleep the file is older than the 10 ms maximum age passed next, so the
        // load reports STALE.
        Thread.sleep(20);
        handle(load(10L));
        assertLast("PLAYLIST_NOT_LOADED", "STALE");

        // Overwriting the file with text that is not a playlist makes the next load fail with
        // ERROR_LOADING.
        try (FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write("{ not a playlist".getBytes("UTF-8"));
        }
        handle(load(null));
        assertLast("PLAYLIST_NOT_LOADED", "ERROR_LOADING");

        // With no loaded playlist to expand from, expansion fails with ERROR_EXPANDING.
        Audioplayer_1601407749_6f7b3efae5_PlaylistManager.setLoadedPlaylist(null);
        handle(expand());
        assertLast("ERROR", "ERROR_EXPANDING");
    }

    @Test
    public void cancelDuringWorkEndsTheLoadOrTheExpansion() {
        final Audioplayer_1601407749_6f7b3efae5_PlaylistManager manager =
                Robolectric.buildIntentService(Audioplayer_1601407749_6f7b3efae5_PlaylistManager.class, expand()).create().get();
        setSource();
        // A first expansion saves the file that the later load reads; the broadcasts it caused are
        // cleared so only those from the cancel remain.
        manager.onHandleIntent(expand());
        shadowOf(Looper.getMainLooper()).idle();
        received.clear();
        // CANCEL arrives while a LOAD is under way: the file is read (FRESH) but not yet given out.
        SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        prefs.registerOnSharedPreferenceChangeListener(new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences p, String key) {
                if (PlaylistStatus.FRESH.name().equals(p.getString(key, null))) {
                    // The listener fires while onHandleIntent is still on the stack, so the cancel
                    // lands in the middle of the load.
                    manager.onStartCommand(intent(Audioplayer_1601407749_6f7b3efae5_PlaylistManager.ACTION_CANCEL), 0, 2);
                }
            }
        });
        manager.onHandleIntent(load(null));
        shadowOf(Looper.getMainLooper()).idle();
        assertLast("ERROR", "CANCELLED_LOADING");
        // Exactly one broadcast: the cancelled load sends its error and never a PLAYLIST_LOADED.
        assertEquals(1, received.size());

        // The cancel reached the expander too, so expanding again ends cancelled.
        manager.onHandleIntent(expand());
        shadowOf(Looper.getMainLooper()).idle();
        assertLast("ERROR", "CANCELLED_EXPANDING");
        // The cancelled state is stored as well as broadcast.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audioplayer_1601407749_6f7b3efae5_PlaylistManager.readStatus(app));
    }

    @Test
    public void audioPlayerExpandsAndSavesItsListThenLoadsItOnRestartAndRefreshExpandsAgain() throws Exception {
        Services.bind();
        ActivityController<Audioplayer_1601407749_6f7b3efae5> first = Robolectric.buildActivity(Audioplayer_1601407749_6f7b3efae5.class).setup();
        Services.runStarted();
        // Five titles, because the shipped .m3u entry is expanded into its own tracks.
        assertEquals(Arrays.asList("Track 1", "Track 2", "Track 3", "Track 4", "Track 5"), shownTitles(first.get()));
        assertTrue(app.getFileStreamPath(FILE).isFile());
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1601407749_6f7b3efae5_PlaylistManager.readStatus(app));

        // The first activity is destroyed before the second is built, so the second has to fetch
        // the list itself.
        first.pause().stop().destroy();

        // A restart within a day shows the saved file, here cut to two tracks.
        Playlist saved = Audioplayer_1601407749_6f7b3efae5_PlaylistManager.getLoadedPlaylist();
        // The saved list is cut to two tracks and written back, so seeing two titles proves that
        // the second start read the file instead of expanding again.
        saved.items = saved.items.subList(0, 2);
        new Playlist.PlaylistReader(saved).save(app, FILE);
        Audioplayer_1601407749_6f7b3efae5 second = Robolectric.buildActivity(Audioplayer_1601407749_6f7b3efae5.class).setup().get();
        Services.runStarted();
        assertEquals(Arrays.asList("Track 1", "Track 2"), shownTitles(second));

        // Refresh expands the arrays again, which brings back all five tracks.
        shadowOf(second).clickMenuItem(R.id.refresh);
        Services.runStarted();
        assertEquals(5, shownTitles(second).size());
    }

    private static List<String> shownTitles(Audioplayer_1601407749_6f7b3efae5 activity) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // RecyclerView creates item views only during layout; measure(0, 0) passes an unspecified
        // spec, and 1080 by 1920 leaves room for all five rows.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1080, 1920);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            titles.add(((TextView) recycler.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    /** Expands the shipped track arrays from the list the activity hands over, saving the result. */
    private Playlist expandAndSave() {
        setSource();
        handle(expand());
        // The expansion replaces the static loaded playlist with its result, which is read back
        // here.
        return Audioplayer_1601407749_6f7b3efae5_PlaylistManager.getLoadedPlaylist();
    }

    private void setSource() {
        Playlist.PlaylistExpander source = new Playlist.PlaylistExpander(app);
        source.name = "Audioplayer_1601407749_6f7b3efae5/playlist_0";
        source.id = Audioplayer_1601407749_6f7b3efae5.class.getName();
        // The expansion reads this built list as its source, so it must be set before every expand
        // intent.
        Audioplayer_1601407749_6f7b3efae5_PlaylistManager.setLoadedPlaylist(source.build());
    }

    private Intent load(Long maxAge) {
        Intent intent = intent(Audioplayer_1601407749_6f7b3efae5_PlaylistManager.ACTION_LOAD);
        // The maximum age is sent only when given; the loads in these tests that leave it out
        // accept the file whatever its age.
        if (maxAge != null) {
            intent.putExtra(Audioplayer_1601407749_6f7b3efae5_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAge);
        }
        return intent;
    }

    private Intent expand() {
        // Passes the resource ids of the four parallel track arrays, plus the flag that saves the
        // expanded list to FILE.
        return intent(Audioplayer_1601407749_6f7b3efae5_PlaylistManager.ACTION_EXPAND)
                .putExtra(Audioplayer_1601407749_6f7b3efae5_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audioplayer_1601407749_6f7b3efae5_track_files)
                .putExtra(Audioplayer_1601407749_6f7b3efae5_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audioplayer_1601407749_6f7b3efae5_track_titles)
                .putExtra(Audioplayer_1601407749_6f7b3efae5_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audioplayer_1601407749_6f7b3efae5_track_descriptions)
                .putExtra(Audioplayer_1601407749_6f7b3efae5_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audioplayer_1601407749_6f7b3efae5_track_types)
                .putExtra(Audioplayer_1601407749_6f7b3efae5_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
    }

    private Intent intent(String action) {
        // Explicit intent to the manager carrying the action; every intent also carries the file
        // name.
        return new Intent(action, null, app, Audioplayer_1601407749_6f7b3efae5_PlaylistManager.class)
                .putExtra(Audioplayer_1601407749_6f7b3efae5_PlaylistManager.EXTRA_FILENAME, FILE);
    }

    private void handle(Intent intent) {
        // handleIntent runs onHandleIntent on the test thread, and idling then delivers the local
        // broadcasts, which LocalBroadcastManager posts to the main looper.
        Robolectric.buildIntentService(Audioplayer_1601407749_6f7b3efae5_PlaylistManager.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertLast(String broadcast, String status) {
        Intent last = received.get(received.size() - 1);
        assertEquals(broadcast, name(last));
        // A null status means that the extra must be absent, not merely empty.
        if (status != null) {
            assertEquals(status, last.getStringExtra(Audioplayer_1601407749_6f7b3efae5_PlaylistManager.EXTRA_STATUS));
        } else {
            assertNull(last.getStringExtra(Audioplayer_1601407749_6f7b3efae5_PlaylistManager.EXTRA_STATUS));
        }
    }

    private static String name(Intent intent) {
        // For example, an action ending in ".broadcast.PLAYLIST_SAVED" yields "PLAYLIST_SAVED".
        return intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
    }

    private static String[] uris(Playlist playlist) {
        String[] uris = new String[playlist.size()];
        for (int i = 0; i < uris.length; i++) {
            uris[i] = playlist.getItem(i).uri;
        }
        return uris;
    }
}
