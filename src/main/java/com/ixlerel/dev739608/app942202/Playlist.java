/*
 * Keeps an ordered list of audio tracks, with a current track and the rules for moving through it.
 * A list comes from one of two places: PlaylistExpander turns the parallel track arrays into
 * items, replacing each PLAYLIST entry with the tracks of its .m3u file, and build() then makes
 * the list; PlaylistReader loads a saved list from JSON in app storage or saves one there. next
 * and previous walk either the item order or shuffleOrder, which is rebuilt whenever its size no
 * longer matches the items. Both helpers carry a volatile state that another thread may set to
 * cancelled, and a cancel is never overwritten.
 */
package com.ixlerel.dev739608.app942202;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one list with its current track, shuffle order and repeat mode. The list is
 * built by a {@link PlaylistExpander} from the track arrays, or read from its JSON file by a
 * {@link PlaylistReader}.
 */
public class Playlist {

    /**
     * Any mode but OFF wraps around both ends in next and previous; ONE_TRACK also holds the track
     * on an AUTOMATIC advance.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * SHUFFLE makes next and previous follow shuffleOrder instead of the item order.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** MANUAL: the user asked for the next track; AUTOMATIC: the current track has ended. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    /** AUTOMATIC: the list is expanded from the track arrays whenever its file is missing or stale. */
    public enum ExpandMode { AUTOMATIC }

    /** The list name; it is also the assets folder of its ASSET tracks. */
    public String name;
    /**
     * Together with name, it decides whether two lists are the same in isSame.
     */
    public String id;
    /**
     * Set equal to name on every path that makes a list here.
     */
    public String folder;
    public String title;
    public int sourceSize;
    public String sourceGroup;
    public String sourceType;
    /**
     * These defaults stay only when nothing sets the modes, since both the expander and the reader
     * copy theirs in.
     */
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** When the list was expanded; saved with it, so the age of a file counts from there. */
    public long timestamp;
    /**
     * Only the reader-based constructor sets it, from its byte argument; save does not write it.
     */
    public int version;
    /**
     * Never null on lists made here, but it is public and can be replaced, so size() still guards
     * against null.
     */
    public List<AudioItem> items = new ArrayList<>();
    /** Track indexes in the order SHUFFLE plays them. */
    public List<Integer> shuffleOrder;
    public AudioService.State playerState = AudioService.State.Stopped;

    /**
     * -1 means no current track; it can fall out of range when items is replaced, so reads go
     * through isValidIndex.
     */
    private int currentIndex = -1;

    /**
     * Only the nested expander and reader create lists this way, then fill every field themselves.
     */
    private Playlist() {
    }

    /** Makes the list the reader has loaded. */
    public Playlist(PlaylistReader reader, Context context, byte version) {
        // Needs a reader whose list is set: one made for saving, or one whose load finished; a
        // failed or cancelled load leaves it as it was, which may be null.
        Playlist source = reader.playlist;
        name = source.name;
        folder = source.name;
        id = source.id;
        title = source.title;
        sourceSize = source.sourceSize;
        sourceGroup = source.sourceGroup;
        sourceType = source.sourceType;
        expandMode = source.expandMode;
        shuffleMode = source.shuffleMode;
        repeatMode = source.repeatMode;
        timestamp = source.timestamp;
        // items and shuffleOrder are taken by reference, so this list and the reader's list share
        // them.
        items = source.items;
        shuffleOrder = source.shuffleOrder;
        currentIndex = source.currentIndex;
        this.version = version;
    }

    /** True when the audio player's track arrays hold a PLAYLIST entry, which expansion replaces. */
    public static boolean isExpandable(Context context) {
        // Reads the track-type string array resource and scans it for the PLAYLIST type name.
        String[] types = context.getResources().getStringArray(R.array.Audioplayer_1601407749_6f7b3efae5_track_types);
        for (String type : types) {
            if (AudioItem.Type.PLAYLIST.name().equals(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called before two lists are compared field by field. Lists share no state with each other,
     * so there is nothing to settle first.
     */
    public static void checkState() {
    }

    public int size() {
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** -1 when the list has no current track. */
    public int getCurrentIndex() {
        // Hides an index left out of range after items changed: with 3 items, a stored 4 reads as
        // -1.
        return isValidIndex(currentIndex) ? currentIndex : -1;
    }

    /** An invalid index leaves the list without a current track. */
    public void setCurrentIndex(int index) {
        // With 3 items, setCurrentIndex(5) or setCurrentIndex(-2) both clear the current track.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Same list: same id and name, whatever its tracks. */
    public boolean isSame(Playlist other) {
        return other != null && ObjectUtils.equal(id, other.id) && ObjectUtils.equal(name, other.name);
    }

    /** A new shuffle order of every index, starting with the current track. */
    public void shuffle() {
        int n = size();
        List<Integer> order = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            // Moves the current track to the front: with n = 4, current 2 and a shuffled [3, 2, 0,
            // 1], indexOf gives 1 and the swap makes [2, 3, 0, 1], so play goes on from the track
            // already playing.
            Collections.swap(order, 0, order.indexOf(currentIndex));
        }
        shuffleOrder = order;
    }

    /**
     * Moves to the track after the current one, in shuffle order when shuffling. An AUTOMATIC
     * advance with ONE_TRACK stays on the track; past the last track the list starts over, except
     * with OFF, which returns -1 and keeps the current track.
     */
    public int next(AdvanceMode mode) {
        int n = size();
        if (n == 0) {
            return -1;
        }
        // Only AUTOMATIC with ONE_TRACK and a valid current track repeats; a MANUAL advance moves
        // on even in ONE_TRACK.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        // With no current track getPosition gives -1, so the move lands on position 0, the first
        // track to play. E.g. n = 3 at position 2: position becomes 3, so OFF yields -1 and any
        // other mode wraps to 0.
        int position = getPosition() + 1;
        if (position >= n) {
            if (repeatMode == RepeatMode.OFF) {
                return -1;
            }
            position = 0;
        }
        // The position is mapped back to an item index, through shuffleOrder when shuffling.
        currentIndex = getIndexAt(position);
        return currentIndex;
    }

    /** Moves to the track before the current one; before the first, the rules of next apply. */
    public int previous() {
        int n = size();
        if (n == 0) {
            return -1;
        }
        // With no current track this is -2, so OFF returns -1 and the other modes land on the last
        // position.
        int position = getPosition() - 1;
        if (position < 0) {
            if (repeatMode == RepeatMode.OFF) {
                return -1;
            }
            // previous takes no AdvanceMode, so ONE_TRACK wraps here just like ALL_TRACKS.
            position = n - 1;
        }
        currentIndex = getIndexAt(position);
        return currentIndex;
    }

    /** The play position of the current track, -1 without one. */
    private int getPosition() {
        if (!isValidIndex(currentIndex)) {
            return -1;
        }
        // In item order a track's play position equals its index.
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return currentIndex;
        }
        // May rebuild the order, which puts the current track at position 0.
        checkShuffleOrder();
        return shuffleOrder.indexOf(currentIndex);
    }

    private int getIndexAt(int position) {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return position;
        }
        checkShuffleOrder();
        // Callers pass 0..size-1, and checkShuffleOrder has just made shuffleOrder that size, so
        // get stays in range.
        return shuffleOrder.get(position);
    }

    private void checkShuffleOrder() {
        // A size mismatch, e.g. after items changed or for a loaded list saved without an order,
        // rebuilds the whole order.
        if (shuffleOrder == null || shuffleOrder.size() != size()) {
            shuffle();
        }
    }

    /**
     * Builds a list from the four track arrays. A PLAYLIST entry (an .m3u file among the list's
     * assets, or at a URL) is replaced by the tracks it lists.
     */
    public static class PlaylistExpander {

        /**
         * STARTED until expand runs, EXPANDING while the arrays and .m3u files are read, FINISHING
         * and FINISHED once the timestamp is set; CANCELLED sticks once cancel is called.
         */
        public enum PlaylistExpanderState { STARTED, EXPANDING, FINISHING, CANCELLED, FINISHED }

        public String name;
        public String id;
        public String title;
        public int sourceSize;
        public String sourceGroup;
        public String sourceType;
        public List<AudioItem> items;
        public long timestamp;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * Volatile so a thread polling progress sees each change made by the expanding thread.
         */
        public volatile PlaylistExpanderState state = PlaylistExpanderState.STARTED;

        private final Context context;
        /**
         * Checked between array entries and between .m3u lines, so a cancel takes effect at the
         * next check, not at once.
         */
        private volatile boolean cancelled;

        public PlaylistExpander(Context context) {
            this.context = context;
        }

        /**
         * Takes the context from the application instance; name is also the assets folder that
         * readList opens asset .m3u files from.
         */
        public PlaylistExpander(String playlistId, String sourceName) {
            this(AndromoApplication.getInstance());
            id = playlistId;
            name = sourceName;
        }

        /**
         * Fills items from the parallel arrays; any null array or length mismatch leaves items
         * null. Once cancelled, the work stops and the state stays CANCELLED.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            setState(PlaylistExpanderState.EXPANDING);
            // Reset so that bad arrays leave null rather than an earlier result; build() then
            // gives an empty list.
            items = null;
            // All four arrays must be non-null and the same length; index i of each describes one
            // entry.
            if (files != null && titles != null && descriptions != null && trackTypes != null
                    && files.length == titles.length
                    && files.length == descriptions.length
                    && files.length == trackTypes.length) {
                items = new ArrayList<>(files.length);
                for (int i = 0; i < files.length; i++) {
                    // A cancel returns with the items gathered so far and the state CANCELLED.
                    if (cancelled) {
                        return this;
                    }
                    // A type string that isn't a Type constant name makes valueOf throw
                    // IllegalArgumentException out of expand.
                    AudioItem.Type type = AudioItem.Type.valueOf(trackTypes[i]);
                    if (type == AudioItem.Type.PLAYLIST) {
                        // The entry's title is not used; its description goes to every track the
                        // .m3u lists.
                        readList(files[i], descriptions[i]);
                    }
                    else {
                        items.add(newItem(files[i], titles[i], descriptions[i], type));
                    }
                }
            }
            // A cancelled run keeps the earlier timestamp, so build() would carry that one.
            if (cancelled) {
                return this;
            }
            setState(PlaylistExpanderState.FINISHING);
            // Stamped after expansion, so the list's age counts from when its tracks were read.
            timestamp = System.currentTimeMillis();
            setState(PlaylistExpanderState.FINISHED);
            return this;
        }

        /**
         * Adds the tracks of an .m3u list, titled by its #EXTINF lines. Entries with an http(s)
         * address are URL tracks; others are relative to the list: ASSET tracks beside an asset
         * list, URL tracks beside a list at a URL. A list that cannot be read adds nothing.
         */
        private void readList(String file, String description) {
            // Decides both how the .m3u is opened and how its relative entries are resolved.
            boolean remote = file.startsWith("http://") || file.startsWith("https://");
            try {
                InputStream in = remote
                        ? new URL(file).openStream()
                        : context.getAssets().open(name != null && !"".equals(name) ? name + "/" + file : file);
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                try {
                    // The folder part of the list's own path, slash included: "lists/a.m3u" gives
                    // "lists/", and a bare "a.m3u" gives "" because lastIndexOf returns -1.
                    String dir = file.substring(0, file.lastIndexOf('/') + 1);
                    String trackTitle = null;
                    String line;
                    while ((line = reader.readLine()) != null && !cancelled) {
                        line = line.trim();
                        if (line.startsWith("#EXTINF:")) {
                            // The title is the text after the first comma: "#EXTINF:215,Band -
                            // Song" gives "Band - Song"; with no comma the whole line is kept.
                            trackTitle = line.substring(line.indexOf(',') + 1).trim();
                        }
                        else if (line.length() > 0 && !line.startsWith("#")) {
                            boolean url = line.startsWith("http://") || line.startsWith("https://");
                            // Remote lists resolve entries against the list's URL, so "b.mp3"
                            // beside a list at .../lists/a.m3u becomes .../lists/b.mp3; asset
                            // entries become dir + line and stay relative to the name folder, like
                            // the list itself.
                            String uri = url ? line : remote ? new URL(new URL(file), line).toString() : dir + line;
                            items.add(newItem(uri, trackTitle != null ? trackTitle : line, description,
                                    url || remote ? AudioItem.Type.URL : AudioItem.Type.ASSET));
                            // A title applies only to the next entry; an entry with no #EXTINF
                            // before it is titled by its own line.
                            trackTitle = null;
                        }
                    }
                } finally {
                    reader.close();
                }
            } catch (IOException e) {
                // Tracks added before a read error stay in items; the rest of that .m3u is skipped
                // and expand goes on with the next array entry.
                e.printStackTrace();
            }
        }

        /**
         * Sets only uri, title, description and type; the loader also fills artist, album and
         * year.
         */
        private static AudioItem newItem(String uri, String title, String description, AudioItem.Type type) {
            AudioItem.Builder builder = new AudioItem.Builder();
            builder.uri = uri;
            builder.title = title;
            builder.description = description;
            builder.type = type;
            return builder.build();
        }

        /** A cancel is final: later state changes of expand do not overwrite it. */
        private void setState(PlaylistExpanderState newState) {
            if (!cancelled) {
                state = newState;
            }
        }

        public void cancel() {
            // cancelled is set first, so the checks in expand and setState see it.
            cancelled = true;
            state = PlaylistExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** The list made so far; without items it is an empty list with the names and modes. */
        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.name = name;
            playlist.folder = name;
            playlist.id = id;
            playlist.title = title;
            playlist.sourceSize = sourceSize;
            playlist.sourceGroup = sourceGroup;
            playlist.sourceType = sourceType;
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.timestamp = timestamp;
            // Copied so later changes to the expander's list don't reach the playlist.
            playlist.items = items != null ? new ArrayList<>(items) : new ArrayList<AudioItem>();
            // A non-empty list starts on its first item.
            playlist.currentIndex = playlist.items.isEmpty() ? -1 : 0;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // Runs after currentIndex is set, so the shuffled order still begins with item 0.
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Loads and saves a list as JSON in the app's files. The timestamp saved with the file is the
     * list's; a reader made for saving takes it from the list.
     */
    public static class PlaylistReader {

        /**
         * load passes READING, PARSING and FINISHED; save passes WRITING and FINISHED; an
         * exception gives FAILED; CANCELLED only comes from outside, by setting state.
         */
        public enum State { IDLE, READING, PARSING, WRITING, FINISHED, CANCELLED, FAILED }

        public volatile State state = State.IDLE;
        /**
         * Copied from the list for saving and from the file after a load; save writes this value,
         * not the list's own.
         */
        public long timestamp;

        /**
         * Null for a reader made without a list until a load succeeds; a cancelled or failed load
         * leaves it unchanged.
         */
        private Playlist playlist;

        public PlaylistReader() {
        }

        public PlaylistReader(Playlist playlist) {
            this.playlist = playlist;
            this.timestamp = playlist.timestamp;
        }

        /** True once the load was cancelled. */
        public boolean isStopped() {
            return state == State.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when the file is missing and IOException when it cannot be
         * read as a list; both leave the state FAILED. A cancel stops the load without a list.
         */
        public void load(Context context, String filename) throws IOException {
            try {
                setState(State.READING);
                // openFileInput throws FileNotFoundException, an IOException, when the file isn't
                // in app storage.
                InputStream in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    // The whole file is buffered before parsing; the loop quits early once the
                    // state becomes CANCELLED.
                    while ((count = in.read(buffer)) != -1 && !isStopped()) {
                        bytes.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
                setState(State.PARSING);
                // Checked after PARSING is set, since setState never leaves CANCELLED; a cancel
                // during reading ends here with no list.
                if (isStopped()) {
                    return;
                }
                // Text fields read with optString(..., null) come back null when missing, matching
                // save, which leaves null fields out because JSONObject.put with a null value
                // removes the key.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist result = new Playlist();
                result.name = json.optString("name", null);
                result.folder = result.name;
                result.id = json.optString("id", null);
                result.title = json.optString("title", null);
                result.sourceSize = json.optInt("sourceSize");
                result.sourceGroup = json.optString("sourceGroup", null);
                result.sourceType = json.optString("sourceType", null);
                // The modes, timestamp, items and each item's type are required: a missing key
                // throws JSONException and an unknown enum name IllegalArgumentException, and both
                // are rethrown below as IOException.
                result.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                result.timestamp = json.getLong("timestamp");
                JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    // A cancel during item parsing returns without replacing playlist or
                    // timestamp.
                    if (isStopped()) {
                        return;
                    }
                    JSONObject object = array.getJSONObject(i);
                    AudioItem.Builder builder = new AudioItem.Builder();
                    builder.uri = object.optString("uri", null);
                    builder.title = object.optString("title", null);
                    builder.description = object.optString("description", null);
                    builder.artist = object.optString("artist", null);
                    builder.album = object.optString("album", null);
                    builder.year = object.optString("year", null);
                    builder.type = AudioItem.Type.valueOf(object.getString("type"));
                    result.items.add(builder.build());
                }
                // Optional; a missing order stays null and is built on the first shuffled move.
                JSONArray order = json.optJSONArray("shuffleOrder");
                if (order != null) {
                    result.shuffleOrder = new ArrayList<>(order.length());
                    for (int i = 0; i < order.length(); i++) {
                        result.shuffleOrder.add(order.getInt(i));
                    }
                }
                // -1 when absent; getCurrentIndex still checks it against the items.
                result.currentIndex = json.optInt("currentIndex", -1);
                // playlist and timestamp change only here, after the whole file has parsed.
                playlist = result;
                timestamp = result.timestamp;
                setState(State.FINISHED);
            } catch (JSONException | IllegalArgumentException e) {
                setState(State.FAILED);
                // Parse failures are wrapped with their cause, so callers handle a single
                // exception type.
                throw new IOException(e);
            } catch (IOException e) {
                setState(State.FAILED);
                throw e;
            }
        }

        /**
         * Needs a reader made with a list, or one whose load succeeded; the file is opened only
         * after the whole JSON object is built, so a JSONException leaves an existing file
         * untouched.
         */
        public void save(Context context, String filename) throws IOException {
            setState(State.WRITING);
            try {
                JSONObject json = new JSONObject();
                // A null field becomes an absent key, since put with null removes the key.
                json.put("name", playlist.name);
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("sourceSize", playlist.sourceSize);
                json.put("sourceGroup", playlist.sourceGroup);
                json.put("sourceType", playlist.sourceType);
                json.put("expandMode", playlist.expandMode.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                // The reader's timestamp, which starts as the list's.
                json.put("timestamp", timestamp);
                // Goes through getCurrentIndex, so an out-of-range index is saved as -1.
                json.put("currentIndex", playlist.getCurrentIndex());
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject object = new JSONObject();
                    object.put("uri", item.uri);
                    object.put("title", item.title);
                    object.put("description", item.description);
                    object.put("artist", item.artist);
                    object.put("album", item.album);
                    object.put("year", item.year);
                    object.put("type", item.type.name());
                    array.put(object);
                }
                json.put("items", array);
                if (playlist.shuffleOrder != null) {
                    // The indexes are written as numbers, which load reads back with getInt.
                    json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                }
                // MODE_PRIVATE replaces any file of that name in app storage.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                setState(State.FINISHED);
            } catch (JSONException e) {
                setState(State.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                setState(State.FAILED);
                throw e;
            }
        }

        /** A cancel set from outside is final. */
        private void setState(State newState) {
            if (state != State.CANCELLED) {
                state = newState;
            }
        }
    }
}
