/*
 * Owns one MediaPlayer at a time on the main thread. Action intents drive it: PLAY resumes or
 * calls playTrack, which releases the old player, marks the track current, announces it, and
 * prepares a new player asynchronously. From there, onPrepared starts the player, onCompletion
 * asks the playlist for the next track, and onError retries a failed stream from where it stopped.
 * Every state change goes through setState, which mirrors it into the playlist and broadcasts it.
 * A static reference to the running instance lets playlist reloads, which arrive from another
 * thread, swap in the new list through the main-thread handler.
 */
package com.ixlerel.dev739608.app942202;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a {@link Playlist} with a {@link MediaPlayer}. Asset tracks are opened from
 * the playlist's assets folder, URL and live stream tracks by their URI. Clients bind to it for
 * its state and start it with the action intents; it reports changes with local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from playTrack until onPrepared; only Playing and Paused hold a prepared
     * player.
     */
    public enum State { Preparing, Playing, Paused, Stopped }

    static final String ACTION_START = "com.ixlerel.dev739608.app942202.audio.action.START";
    static final String ACTION_PLAY = "com.ixlerel.dev739608.app942202.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.ixlerel.dev739608.app942202.audio.action.PAUSE";
    static final String ACTION_STOP = "com.ixlerel.dev739608.app942202.audio.action.STOP";
    static final String ACTION_PREV = "com.ixlerel.dev739608.app942202.audio.action.PREV";
    static final String ACTION_NEXT = "com.ixlerel.dev739608.app942202.audio.action.NEXT";

    static final String EXTRA_TRACK_INDEX = "com.ixlerel.dev739608.app942202.extra.TRACK_INDEX";
    static final String EXTRA_STATE = "com.ixlerel.dev739608.app942202.extra.STATE";
    static final String EXTRA_SEEK_POSITION = "com.ixlerel.dev739608.app942202.extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.ixlerel.dev739608.app942202.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = "com.ixlerel.dev739608.app942202.extra.ERROR_MESSAGE";

    static final String BROADCAST_STATE_CHANGED = "com.ixlerel.dev739608.app942202.broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.ixlerel.dev739608.app942202.broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.ixlerel.dev739608.app942202.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.ixlerel.dev739608.app942202.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.ixlerel.dev739608.app942202.broadcast.ERROR";

    /** How many times a failing stream is opened again before the error is reported. */
    private static final int MAX_RETRIES = 3;

    /** The running instance, which the playlist manager's notifications reach. */
    private static AudioService running;

    /** Errors of the current stream so far; clients reset it when the user picks a track. */
    public int retryCount;

    /** When "true", a stream opened again after an error goes on from where it stopped. */
    private boolean autoResume;

    /** The position the stream had when it failed, used while autoResume is set. */
    private int resumePosition;

    /**
     * Bound to the main looper, so pickUp's work runs on the same thread as the action handling
     * and player callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * Starts Stopped and changes only through setState, so the playlist and listeners stay in
     * step.
     */
    private State state = State.Stopped;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        running = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing beyond keeping the service started.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            // PLAY on the paused current track resumes it; any other track starts from the top.
            if (state == State.Paused && playlist != null && playlist.isCurrentIndex(index)
                    && AudioItem.isSame(currentItem, playlist.getItem(index))) {
                // Paused implies a prepared player, so player is not null here.
                player.start();
                setState(State.Playing);
            }
            else {
                playTrack(index);
            }
        }
        else if (ACTION_PAUSE.equals(action)) {
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        }
        else if (ACTION_STOP.equals(action)) {
            stop();
        }
        else if (ACTION_PREV.equals(action)) {
            if (playlist != null) {
                // An index that playTrack rejects leaves everything as it is.
                playTrack(playlist.previous());
            }
        }
        else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                // MANUAL lets the playlist decide how a user skip treats repeat and shuffle; -1
                // means no track follows, and playback stops.
                int index = playlist.next(Playlist.AdvanceMode.MANUAL);
                if (index == -1) {
                    stop();
                }
                else {
                    playTrack(index);
                }
            }
        }
        // START only starts the service.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Releases the native player before the service goes; the static reference is cleared only
        // if a newer instance hasn't replaced it.
        releasePlayer();
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    /** Called by the playlist manager when it has loaded a playlist from its file. */
    public static void onPlaylistLoaded(Playlist playlist) {
        pickUp(playlist);
    }

    /** Called by the playlist manager when it has expanded a playlist. */
    public static void onPlaylistExpanded(Playlist playlist) {
        pickUp(playlist);
    }

    /**
     * Lets the running service take a new version of the list it plays, keeping the playing track
     * current in it. Lists without tracks and other lists are left alone.
     */
    private static void pickUp(final Playlist newList) {
        final AudioService service = running;
        if (service == null || newList == null) {
            return;
        }
        // The manager calls from its worker thread; the player state belongs to the main thread.
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                Playlist current = service.playlist;
                // The new list replaces the current one only when it is a different object,
                // Playlist.isSame treats it as the same list, and it has tracks. Its current index
                // then follows the playing track, and it inherits the player state.
                if (current == null || current == newList || !current.isSame(newList)
                        || newList.size() == 0) {
                    return;
                }
                for (int i = 0, n = newList.size(); i < n; i++) {
                    // If the playing track is missing from the new list, the new list keeps
                    // whatever current index it had.
                    if (AudioItem.isSame(service.currentItem, newList.getItem(i))) {
                        newList.setCurrentIndex(i);
                        break;
                    }
                }
                newList.playerState = service.state;
                service.playlist = newList;
            }
        });
    }

    /** Starts the given track of the playlist; an invalid index plays nothing. */
    private void playTrack(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        // The old player is released first so two never play at once. Listeners hear
        // TRACK_CHANGED, then Preparing, then the new text, all before preparation starts.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        setState(State.Preparing);
        Intent textIntent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcast(textIntent);

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                // Asset tracks live under the playlist's folder: folder "music" and uri "a.mp3"
                // open "music/a.mp3", and a null or empty folder opens the uri from the assets
                // root.
                String path = folder != null && !"".equals(folder)
                        ? folder + "/" + currentItem.uri : currentItem.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The descriptor can be closed as soon as setDataSource has returned.
                fd.close();
            }
            else {
                player.setDataSource(this, Uri.parse(currentItem.uri));
            }
            // prepareAsync returns at once; onPrepared or onError follows on the main thread.
            player.prepareAsync();
        } catch (IOException e) {
            // A track that cannot be opened stops playback and reports an error without retrying,
            // even for streams.
            stop();
            broadcastError(getString(R.string.unable_to_open_file, currentItem.uri));
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // After a retry the stream seeks back to where it failed; a position of 0 or -1, from a
        // failure before it played, starts from the top. The flag is cleared either way, so the
        // next track starts at zero.
        if (autoResume && resumePosition > 0) {
            mp.seekTo(resumePosition);
        }
        autoResume = false;
        mp.start();
        setState(State.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Repeat and shuffle decide the next track; -1 means the end of the list.
        int index = playlist != null ? playlist.next(Playlist.AdvanceMode.AUTOMATIC) : -1;
        // -1 stops and leaves the last track current.
        if (index == -1) {
            stop();
        }
        else {
            playTrack(index);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        int index = playlist != null ? playlist.getCurrentIndex() : -1;
        // A stream is opened again a few times, going on from where it failed.
        if (isStreaming() && retryCount < MAX_RETRIES) {
            retryCount++;
            // Read before playTrack releases the player; if the stream failed while Preparing,
            // this is -1 and onPrepared won't seek.
            resumePosition = getCurrentPosition();
            autoResume = true;
            playTrack(index);
            return true;
        }
        stop();
        broadcastError(getString(R.string.audio_error_playing, getNowPlayingText()));
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    private void stop() {
        releasePlayer();
        setState(State.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(State newState) {
        // Kept in the playlist too, so the state travels with the list, as pickUp also does.
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        broadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's IntentFilter must list that
        // category to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public State getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Only replaces the reference; it neither stops the current track nor changes state.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Lets a client ask that the next prepared track seek to resumePosition; onPrepared clears the
     * flag.
     */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    /** Position in milliseconds, or -1 while no track is prepared. */
    public int getCurrentPosition() {
        // Only Playing or Paused reach the player; Preparing and Stopped give -1.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** Duration in milliseconds, or -1 while no track is prepared. */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    /** "true" while a track is ready to play: playing or paused. */
    public boolean isPrepared() {
        return state == State.Playing || state == State.Paused;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /** "true" when the current track is played from the network. */
    public boolean isStreaming() {
        return currentItem != null && currentItem.isRemote();
    }

    /** The title of the current track, or its URI when it has none; empty without a track. */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        // An empty title falls back to the uri, so a URL track with no tags shows its address.
        return currentItem.title != null && currentItem.title.length() > 0
                ? currentItem.title : currentItem.uri;
    }

    public void seekTo(int position) {
        if (isPrepared()) {
            // Seeking is ignored while preparing or stopped. Listeners get the requested position,
            // not one read back from the player.
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcast(intent);
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Without a playlist the mode is dropped, and getRepeatMode keeps answering OFF.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
