/*
 * Hosts the podcast settings screen. onCreate inflates a layout, places a
 * PodcastPreferencesFragment in its content container and sets up a toolbar whose up arrow
 * finishes the activity. The static getDefaultPlayMode lets other code read the stored default
 * play mode without opening this screen.
 */
package com.ixlerel.dev739608.app942202;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

    /**
     * Reads DEFAULT_PLAY_MODE from the default shared preferences and falls back to STREAM when it
     * is absent; valueOf throws if the stored text names no PlayMode constant.
     */
    public static PlayMode getDefaultPlayMode(Context context) {
        PlayMode result = PlayMode.STREAM;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        if (sp != null) {
            String defaultPlayMode = sp.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name());
            result = PlayMode.valueOf(defaultPlayMode);
        }
        return result;
    }

    protected Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_preferences_layout);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // replace rather than add leaves a single preferences fragment in the container.
        ft.replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();
        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayShowHomeEnabled(false);
            // Shows the up arrow without the app icon; onOptionsItemSelected handles its home id.
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
            ab.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                // Up closes this screen, and the base handler still runs afterwards.
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Notifies the ad helper each time the screen stops.
        AdHelper.onActivityStop(this);
    }
}
