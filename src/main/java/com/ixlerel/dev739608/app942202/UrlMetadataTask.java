/*
 * Background task that opens a remote track with MediaMetadataRetriever and copies its tags into
 * the item set beforehand, using readTags. It always returns an empty ShoutcastInfo, so a listener
 * never gets stream info from it.
 */
package com.ixlerel.dev739608.app942202;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a track at a URL into its item. */
public class UrlMetadataTask extends MetadataTask<String> {

    /** The item the tags are read into, set before the task runs. Without it nothing is read. */
    AudioItem item;

    public UrlMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected ShoutcastInfo doInBackground(String... uris) {
        if (item != null) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // The headers variant is the one that reads remote sources.
                retriever.setDataSource(uris[0], new HashMap<String, String>());
                readTags(retriever, item);
            } catch (RuntimeException e) {
                // A track that can't be read still gets its dialog, with the item as it is.
                e.printStackTrace();
            } finally {
                // Runs on every path, including after a failed read, so the retriever is freed.
                release(retriever);
            }
        }
        // The result is empty whether or not tags were read, or whether an item was set at all.
        return ShoutcastInfo.empty();
    }
}
