/*
 * A GridLayoutManager that, on tablets, raises the column count so each column is near the width
 * the base count would give across the full screen. If the RecyclerView has no width yet when
 * attached, a one-shot global layout listener repeats the calculation after layout. The view is
 * held weakly from attach to detach, and the span-count field tracks every change so
 * recalculations start from the current count.
 */
package com.ixlerel.dev739608.app942202;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    /**
     * Mirrors the last value given to setSpanCount and serves as the base count for
     * computeSpanCount.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);

        recyclerViewRef = new WeakReference<>(view);
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final int computeSpanCount(int spanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return spanCount;
        }

        // A width of 0 means the view has not been laid out yet, so the count is kept and
        // recomputed from the listener.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnSpanListener(recyclerView));
            return spanCount;
        }

        Context context = recyclerView.getContext();

        if (DisplayUtils.isTablet(context)) {

            int width = recyclerView.getWidth();
            // Example: screen 1200 and base 3 give a target of 400. With a view 1600 wide, 3
            // columns give 533 (diff 133), 4 give 400 (diff 0), and 5 give 320 (diff 80 > 0), so 4
            // is returned.
            int columnWidthTarget = DisplayUtils.getScreenWidth(context) / spanCount;

            // Try up to nine extra columns and keep the count whose column width is closest to the target.
            int col, diff;
            int bestDiff = Integer.MAX_VALUE;
            int prevDiff = Integer.MAX_VALUE;
            int bestSpanCount = spanCount;

            // Counts from spanCount to spanCount + 8 are tried. The loop stops early once the
            // difference starts growing, and equal differences keep the smaller count.
            for (int i = 0; i < 9; i++) {
                col = spanCount + i;
                diff = Math.abs(width / col - columnWidthTarget);

                if (diff < bestDiff) {
                    bestSpanCount = col;
                    bestDiff = diff;
                } else if (diff > prevDiff) {
                    return bestSpanCount;
                }
                prevDiff = diff;
            }

            return bestSpanCount;
        }

        return spanCount;
    }

    protected final class ColumnSpanListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public ColumnSpanListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        @SuppressWarnings("deprecation")
        public final void onGlobalLayout() {
            // The listener removes itself first, so it runs only once per registration. Older
            // platforms only offer the deprecated removal method.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            layoutManager.setSpanCount(computeSpanCount(spanCount));
        }
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // Clearing the reference makes later calls to computeSpanCount return the count unchanged
        // until the view is attached again.
        recyclerViewRef = new WeakReference<>(null);
    }
}
