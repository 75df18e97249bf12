/*
 * RecyclerView that drops its adapter when it is removed from a window, so a detached list stops
 * holding the adapter and its item views.
 */
package com.ixlerel.dev739608.app942202;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // The true argument removes and recycles the current item views while the adapter is set
        // to null; this runs after the superclass has finished its own detach work.
        swapAdapter(null, true);
    }
}
