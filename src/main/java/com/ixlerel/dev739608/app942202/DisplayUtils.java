/*
 * Static helpers for device class and colours: tablet detection and screen width from the
 * configuration, theme attribute lookups, and contrast or dimmed colours derived with ColorUtils.
 */
package com.ixlerel.dev739608.app942202;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;

/**
 * Screen size and theme colour lookups.
 */
public final class DisplayUtils {

    private DisplayUtils() {
    }

    public static boolean isTablet(Context context) {
        // Compares the smallest width in dp, so the answer stays the same when the device is
        // rotated; a 411dp-wide phone gives false.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /** The colour the theme gives the attribute, or 0 when it gives none. */
    public static int getThemeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true resolves references through the theme, so data holds the final colour
        // rather than a pointer to it.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.data : 0;
    }

    /** The resource the theme's attribute points at, or 0 when it gives none. */
    public static int getThemeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resourceId is 0 when the attribute resolves to a literal value instead of a resource, so
        // 0 can also mean no resource even though the attribute was found.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The colorPrimary of the given style, falling back on the theme's own. */
    public static int getPrimaryColor(Context context, int styleResId) {
        TypedArray a = context.obtainStyledAttributes(styleResId, new int[]{R.attr.colorPrimary});
        // The theme lookup is evaluated even when the style defines colorPrimary, and it is used
        // only when the style lacks it.
        int color = a.getColor(0, getThemeColor(context, R.attr.colorPrimary));
        // A TypedArray must be recycled after reading, which is why the colour is read into a
        // local variable first.
        a.recycle();
        return color;
    }

    /** Black or white, whichever reads better on the given colour. */
    public static int getContrastColor(int color) {
        // Bright colours such as yellow get black text, and dark ones such as navy get white.
        return ColorUtils.calculateLuminance(color) > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /** The active colour half way towards the background colour. */
    public static int getInactiveColor(int backgroundColor, int activeColor) {
        // Blends each channel equally; for white active on black background, 255 × 0.5 = 127.5 is
        // truncated to 127, giving 0xFF7F7F7F.
        return ColorUtils.blendARGB(activeColor, backgroundColor, 0.5f);
    }
}
