/*
 * Single point through which screens are opened; navigate starts the intent's activity with no
 * added flags.
 */
package com.ixlerel.dev739608.app942202;

import android.app.Activity;
import android.content.Intent;

public final class Navigator {

    private Navigator() {
    }

    /** Opens the screen the intent names. */
    public static void navigate(Activity activity, Intent intent) {
        activity.startActivity(intent);
    }
}
