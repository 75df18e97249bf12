/*
 * Keeps the running Application in a static field set in onCreate, so getInstance returns null
 * until the process has created it.
 */
package com.ixlerel.dev739608.app942202;

import android.app.Application;

/**
 * The application; classes without a context of their own reach it through getInstance.
 */
public class AndromoApplication extends Application {

    private static AndromoApplication instance;

    public static AndromoApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
