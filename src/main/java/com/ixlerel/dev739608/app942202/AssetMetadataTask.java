/*
 * Reads the tags of an asset track into a preset AudioItem on the MetadataTask's background
 * thread, and always answers with an empty ShoutcastInfo.
 */
package com.ixlerel.dev739608.app942202;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset track into its item. */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {

    /** The item the tags are read into, set before the task runs. Without it nothing is read. */
    AudioItem item;

    public AssetMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected ShoutcastInfo doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is used, and it is closed here whether or not tags were read,
        // so the caller hands it over.
        AssetFileDescriptor file = files[0];
        if (item != null) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // The start offset and length limit reading to the track's span inside the packed
                // asset file.
                retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                readTags(retriever, item);
            } catch (RuntimeException e) {
                // A track that can't be read still gets its dialog, with the item as it is.
                e.printStackTrace();
            } finally {
                release(retriever);
            }
        }
        try {
            file.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ShoutcastInfo.empty();
    }
}
