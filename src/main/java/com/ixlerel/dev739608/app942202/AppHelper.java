/*
 * Looks up the theme's colorBackground through DisplayUtils; AndromoActivity paints it behind each
 * screen's window.
 */
package com.ixlerel.dev739608.app942202;

import android.content.Context;

public final class AppHelper {

    private AppHelper() {
    }

    /** The window background colour of the app's theme. */
    public static int getWindowColor(Context context) {
        return DisplayUtils.getThemeColor(context, android.R.attr.colorBackground);
    }
}
