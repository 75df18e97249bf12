/*
 * Gives every grid item the same inset on all four sides. Two neighbouring items are therefore a
 * full spacingDp apart, while the grid's outer edge gets only half of that.
 */
package com.ixlerel.dev739608.app942202;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;

/**
 * Puts a gap of spacingDp between the cells of a grid: half of it on each side of every item.
 */
public class GridSpacingDecoration extends RecyclerView.ItemDecoration {

    private final int halfSpacing;

    public GridSpacingDecoration(Context context, float spacingDp) {
        // Converts dp to pixels for the current density; for example, 8dp at density 2.0 gives
        // 16px, so halfSpacing is 8.
        float spacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, spacingDp,
                context.getResources().getDisplayMetrics());
        // Rounding happens once, so every item gets the same whole-pixel inset.
        halfSpacing = Math.round(spacing / 2);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(halfSpacing, halfSpacing, halfSpacing, halfSpacing);
    }
}
