/*
 * Base for background jobs that produce a ShoutcastInfo. Subclasses supply doInBackground, and
 * onPostExecute passes the result to the listener on the main thread. The static helpers let
 * subclasses copy MediaMetadataRetriever tags into an AudioItem and release the retriever without
 * handling its checked exception.
 */
package com.ixlerel.dev739608.app942202;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Loads the info shown in the Track Info dialog in the background and hands it to a
 * {@link Listener}. A cancelled task never calls its listener.
 */
public abstract class MetadataTask<Params> extends AsyncTask<Params, Void, ShoutcastInfo> {

    /** Receives the result on the main thread. */
    public interface Listener {
        void onMetadataLoaded(ShoutcastInfo info);
    }

    private final Listener listener;

    protected MetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        // Whatever doInBackground returns is passed on unchanged, including null.
        listener.onMetadataLoaded(info);
    }

    /**
     * Reads artist, album and year into the item, and the title where the item has none.
     * Tags the track does not have leave the item as it is.
     */
    static void readTags(MediaMetadataRetriever retriever, AudioItem item) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        // A tag title only fills an empty title, so a title the item already has is kept. Artist,
        // album and year below overwrite whenever the tag exists.
        if ((item.title == null || item.title.length() == 0) && title != null) {
            item.title = title;
        }
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        if (artist != null) {
            item.artist = artist;
        }
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        if (album != null) {
            item.album = album;
        }
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (year != null) {
            item.year = year;
        }
    }

    /**
     * The catch is needed because release is declared to throw IOException. A failure is printed
     * and swallowed, so callers need no try block of their own.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
