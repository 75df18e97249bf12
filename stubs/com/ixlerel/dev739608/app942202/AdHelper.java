package com.ixlerel.dev739608.app942202;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this build: no ad is loaded or shown, and the
 * ad layouts stay empty.
 */
public final class AdHelper {

    private AdHelper() {
    }

    public static void loadAd(Activity activity, LinearLayout container) {
    }

    public static void loadContentAd(Activity activity, LinearLayout container) {
    }

    public static void loadContentAd(Activity activity, LinearLayout container, AdConfig.Placement placement) {
    }

    public static void refresh() {
    }

    public static void onActivityStop(Activity activity) {
    }
}
