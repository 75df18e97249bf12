/*
 * Robolectric tests of the audio player screen driving a shared AudioService. The helpers tap
 * rows, click controls and menu items, and advance the main looper to play. Each test then reads
 * back both the service's state and the screen's texts and visibilities. Because ShadowMediaPlayer
 * reports ten seconds for every source, played time turns into fixed clock texts and track ends.
 * Later tests hand the service lists built by sameList, whose id and name match the screen's own
 * list, and drive it with start intents directly.
 */
package com.ixlerel.dev739608.app942202;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The audio player screen with its AudioService: every track plays for ten seconds. */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<Audioplayer_1601407749_6f7b3efae5> controller;
    private Audioplayer_1601407749_6f7b3efae5 activity;
    private AudioService service;

    @Before
    public void setUp() {
        // Every source reports a 10000 ms duration and no preparation delay, so a track starts at
        // once and ends after ten seconds of looper time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        Services.bind();
        // The test keeps this instance to query play state, position and modes.
        service = Services.get(AudioService.class);
        startScreen();
    }

    private void startScreen() {
        // setup() takes the screen through create, start and resume, so its views and menu exist
        // before any click.
        controller = Robolectric.buildActivity(Audioplayer_1601407749_6f7b3efae5.class).setup();
        activity = controller.get();
        Services.runStarted();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        Services.runStarted();
    }

    private void menu(int id) {
        assertTrue(shadowOf(activity).clickMenuItem(id));
        Services.runStarted();
    }

    private View row(int position) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private void tap(int position) {
        row(position).performClick();
        Services.runStarted();
    }

    private void playFor(double seconds) {
        // Advancing the looper's clock moves playback; 3.5 seconds becomes 3500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (seconds * 1000)));
        Services.runStarted();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private String playing() {
        return service.getCurrentItem().title;
    }

    @Test
    public void theListShowsTheTracksTitles() {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            titles.add(((TextView) recycler.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        // the list's entry is replaced by the two tracks it lists
        assertEquals(Arrays.asList("Track 1", "Track 2", "Track 3", "Track 4", "Track 5"), titles);
        // Before anything plays, the title shows the no-track text.
        assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void aTappedTrackPlaysAndTheControlsFollowTheService() {
        // Position 1 is the second row, Track 2.
        tap(1);
        assertTrue(service.isPlaying());
        assertEquals("Track 2", playing());
        assertEquals("Track 2", text(R.id.track_title));
        // The 10000 ms duration formats as 0:10.
        assertEquals("0:10", text(R.id.time_total));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals(View.GONE, visibility(R.id.play));

        playFor(3.5);
        // 3500 ms truncates to 0:03.
        assertEquals("0:03", text(R.id.time_current));
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.current_mark).getVisibility());
        // Rows that are not playing keep their mark INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.current_mark).getVisibility());
    }

    @Test
    public void pauseStopPreviousAndNextActOnTheService() {
        tap(0);
        playFor(2);
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, visibility(R.id.play));

        // play on the paused track goes on from where it was
        click(R.id.play);
        assertTrue(service.isPlaying());
        // Two seconds were played before the pause, so resuming keeps at least 2000 ms.
        assertTrue(service.getCurrentPosition() >= 2000);

        click(R.id.next);
        assertEquals("Track 2", playing());
        assertEquals("Track 2", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Track 1", playing());
        assertTrue(service.isPlaying());

        menu(R.id.stop);
        assertTrue(service.isStopped());
        // After stop the title is empty, unlike the no-track text shown before the first play.
        assertEquals("", text(R.id.track_title));
        assertEquals(View.VISIBLE, visibility(R.id.play));
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        tap(0);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // fromUser true marks the change as the user's drag, so 6000 becomes the seek target.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 6000, true);
        Services.idle();
        assertEquals(6000, service.getCurrentPosition());
        assertEquals("0:06", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatCycleAndAreKeptAcrossARestart() {
        // Shuffle toggles on each click, while repeat steps from off to the current song, then to
        // all songs, then back to off.
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        // Destroying and rebuilding the screen shows the modes are kept by the service and shown
        // again as checked menu items.
        controller.pause().stop().destroy();
        startScreen();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());

        // The third repeat click, after the restart, wraps back to off.
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theRepeatModeDecidesWhatPlaysAfterTheLastTrack() {
        tap(4);
        // Eleven seconds runs past the ten-second last track; with repeat off nothing follows and
        // playback stops.
        playFor(11);
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, visibility(R.id.play));

        // One click repeats the current song, so Track 5 starts over and after 11 s sits about 1 s
        // in, under 2000.
        click(R.id.indicator_repeat);
        tap(4);
        playFor(11);
        assertEquals("Track 5", playing());
        assertTrue(service.getCurrentPosition() < 2000);

        // A second click repeats all tracks, so the last track's end wraps to Track 1.
        click(R.id.indicator_repeat);
        playFor(10);
        assertEquals("Track 1", playing());
        assertEquals("Track 1", text(R.id.track_title));
        assertTrue(service.isPlaying());
    }

    @Test
    public void shareSendsTheListeningText() {
        tap(2);
        menu(R.id.share);
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Row 2 is Track 3, whose title fills the listening_to text.
        assertEquals(activity.getString(R.string.listening_to, "Track 3"), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goToCurrentShowsItsToast() {
        menu(R.id.goto_current_track);
        // Nothing is playing, so the toast reports no current track.
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshKeepsThePlayingTrackCurrentAtItsNewIndex() throws Exception {
        // a saved list in another order than the expanded one: Track 3, Track 1
        controller.pause().stop().destroy();
        // Only Track 3 and Track 1 of the loaded list are saved under the screen's playlist file,
        // in that order.
        Playlist saved = Audioplayer_1601407749_6f7b3efae5_PlaylistManager.getLoadedPlaylist();
        saved.items = Arrays.asList(saved.getItem(2), saved.getItem(0));
        new Playlist.PlaylistReader(saved).save(app, "Audioplayer_1601407749_6f7b3efae5_playlist.json");
        startScreen();
        // Row 0 of the saved list is Track 3.
        tap(0);
        assertEquals("Track 3", playing());

        // Refresh expands the full list, where Track 3 sits at index 2; the current index moves
        // with it, so next goes on to Track 4.
        menu(R.id.refresh);
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertEquals(View.VISIBLE, row(2).findViewById(R.id.current_mark).getVisibility());
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.current_mark).getVisibility());
        click(R.id.next);
        assertEquals("Track 4", playing());
    }

    /** A list with the screen's id and name, so the screen follows the service playing it. */
    private Playlist sameList(String... uris) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(activity);
        expander.name = "Audioplayer_1601407749_6f7b3efae5/playlist_0";
        expander.id = Audioplayer_1601407749_6f7b3efae5.class.getName();
        expander.items = new ArrayList<>();
        for (String uri : uris) {
            AudioItem.Builder builder = new AudioItem.Builder();
            builder.uri = uri;
            // http URIs become URL items, all others ASSET items.
            builder.type = uri.startsWith("http") ? AudioItem.Type.URL : AudioItem.Type.ASSET;
            expander.items.add(builder.build());
        }
        return expander.build();
    }

    private void start(String action, int index) {
        // Sends the intent straight to the service with a track index, without going through the
        // screen.
        Services.run(new Intent(action, null, app, AudioService.class).putExtra(AudioService.EXTRA_TRACK_INDEX, index));
        Services.idle();
    }

    @Test
    public void aTrackThatCannotBeOpenedIsReported() {
        // missing.ogg is an ASSET that can't be opened, so the service stops and the screen shows
        // the unable_to_open_file text.
        service.setPlaylist(sameList("missing.ogg"));
        start(AudioService.ACTION_PLAY, 0);
        assertTrue(service.isStopped());
        assertEquals(activity.getString(R.string.unable_to_open_file, "missing.ogg"), text(R.id.track_title));
    }

    @Test
    public void aFailingStreamIsOpenedAgainFromWhereItWasThenReported() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Records the shadow of every MediaPlayer created, so the test can raise errors on the
        // newest one.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        List<String> errors = new ArrayList<>();
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
            }
        }, filter);
        service.setPlaylist(sameList("http://127.0.0.1:1/stream"));
        start(AudioService.ACTION_PLAY, 0);
        playFor(4);

        // Each of three errors opens one more player that resumes at 4000 ms or later, with no
        // error broadcast yet.
        for (int i = 1; i <= 3; i++) {
            players.get(players.size() - 1).invokeErrorListener(1, 0);
            Services.idle();
            assertTrue(service.isPlaying());
            assertTrue(service.getCurrentPosition() >= 4000);
            assertEquals(i + 1, players.size());
        }
        assertTrue(errors.isEmpty());
        // The fourth error ends the retries: the service stops and exactly one audio_error_playing
        // message is broadcast.
        players.get(players.size() - 1).invokeErrorListener(1, 0);
        Services.idle();
        assertTrue(service.isStopped());
        assertEquals(Arrays.asList(activity.getString(R.string.audio_error_playing, "http://127.0.0.1:1/stream")), errors);
    }

    @Test
    public void anInvalidIndexOrAnEmptyListPlaysNothing() {
        // Index 5 is past the five tracks 0 to 4, so nothing plays and the title keeps the
        // no-track text.
        start(AudioService.ACTION_PLAY, 5);
        assertTrue(service.isStopped());
        assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));

        // With an empty list, play, next and previous all leave the service stopped with no
        // current item.
        service.setPlaylist(sameList());
        start(AudioService.ACTION_PLAY, 0);
        start(AudioService.ACTION_NEXT, 0);
        start(AudioService.ACTION_PREV, 0);
        assertTrue(service.isStopped());
        assertEquals(null, service.getCurrentItem());
    }

    @Test
    public void theServiceTakesANewVersionOfItsListKeepingTheTrack() {
        tap(2);
        Playlist played = service.getPlaylist();
        // A list whose id differs from the playing one is ignored by onPlaylistLoaded.
        Playlist other = sameList("track_3.ogg");
        other.id = "another list";
        AudioService.onPlaylistLoaded(other);
        Services.idle();
        assertSame(played, service.getPlaylist());

        // A list with the same id from onPlaylistExpanded replaces the playing one and keeps the
        // current track at index 2.
        Playlist loaded = sameList("track_1.ogg", "track_2.ogg", "track_3.ogg");
        AudioService.onPlaylistExpanded(loaded);
        Services.idle();
        assertSame(loaded, service.getPlaylist());
        assertEquals(2, loaded.getCurrentIndex());
    }
}
