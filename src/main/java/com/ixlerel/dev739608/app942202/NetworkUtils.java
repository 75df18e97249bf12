/*
 * Reports connectivity through the ConnectivityManager of the app-wide AndromoApplication
 * instance, so callers need not pass a Context.
 */
package com.ixlerel.dev739608.app942202;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils {

    private NetworkUtils() {
    }

    /** True while the device has a connected network. */
    public static boolean isOnline() {
        ConnectivityManager manager = (ConnectivityManager) AndromoApplication.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and no active network both count as offline.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
