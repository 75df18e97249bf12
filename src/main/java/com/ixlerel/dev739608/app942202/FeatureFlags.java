/*
 * Holds app-wide switches; the wallpaper option is always on because the check returns a constant.
 */
package com.ixlerel.dev739608.app942202;

public final class FeatureFlags {

    private FeatureFlags() {
    }

    /** Setting photos as wallpaper is offered in this app. */
    public static boolean isWallpaperDisabled() {
        return false;
    }
}
