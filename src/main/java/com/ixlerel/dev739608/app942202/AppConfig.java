/*
 * Reads the app's name string and the theme declared for the application in the manifest, which is
 * 0 when none is set.
 */
package com.ixlerel.dev739608.app942202;

import android.content.Context;

/**
 * The app's name and theme.
 */
public final class AppConfig {

    private AppConfig() {
    }

    public static String getAppName(Context context, int themeId) {
        return context.getString(R.string.app_name);
    }

    public static int getThemeId(Context context) {
        return context.getApplicationInfo().theme;
    }
}
