/*
 * Pairs one view with the path it was asked to show, so a picture decoded off the main thread
 * reaches that view only while the request is still current.
 */
package com.ixlerel.dev739608.app942202;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

/**
 * Receives a picture the ImageLoader decoded in the background. A recycled view may meanwhile
 * wait for another path, so the picture is set only while the view's tag still names this path.
 */
public class ThumbnailTarget {

    private final ImageView imageView;
    private final String path;

    public ThumbnailTarget(ImageView imageView, String path) {
        this.imageView = imageView;
        this.path = path;
    }

    /**
     * Called on the main thread.
     */
    public void onLoaded(BitmapDrawable drawable) {
        if (path.equals(imageView.getTag())) {
            imageView.setImageDrawable(drawable);
            // Clearing the tag makes any later result for this path fail the check, so the view is
            // set at most once.
            imageView.setTag(null);
        }
    }
}
