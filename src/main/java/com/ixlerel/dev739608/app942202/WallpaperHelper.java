/*
 * Fixed answers the gallery screens query to decide how a wallpaper gets set. Here the chooser
 * comes first and no separate handler exists, so the fallback call does nothing.
 */
package com.ixlerel.dev739608.app942202;

import android.app.Activity;

/**
 * How the gallery screens set a wallpaper. The photo is offered to the "set as" apps through a
 * chooser; when no app takes it, the screens write it through WallpaperManager themselves, as
 * this app has no other handler to send it to.
 */
public final class WallpaperHelper {

    /**
     * Private constructor: only the static queries are used.
     */
    private WallpaperHelper() {
    }

    /**
     * Always true: the chooser lets the user pick the app that sets the picture, and the
     * screens fall back on WallpaperManager only when no app takes it.
     */
    public static boolean isChooserPreferred() {
        return true;
    }

    /**
     * False: there is no other handler on this app, so the screens set the wallpaper
     * through WallpaperManager when the chooser finds no app.
     */
    public static boolean hasFallback() {
        return false;
    }

    /**
     * Does nothing, as there is no other handler (see hasFallback).
     */
    public static void openFallback(Activity activity) {
    }
}
