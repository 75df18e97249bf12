/*
 * The start screen with two buttons that share this activity as their click listener. onClick
 * picks the target activity from the clicked view's id and opens it through Navigator. The
 * analytics hooks report the screen type and use the app name as its title.
 */
package com.ixlerel.dev739608.app942202;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * The start screen: opens the audio player and the photo gallery.
 */
public class Dashboard extends AndromoActivity implements View.OnClickListener {

    @Override
    protected void setContentView() {
        setContentView(R.layout.dashboard);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.app_name);
        // Both buttons route to the same onClick, which tells them apart only by view id.
        findViewById(R.id.open_audio_player).setOnClickListener(this);
        findViewById(R.id.open_photo_gallery).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Any id other than the audio player button opens the gallery, so another view given this
        // listener would also open the gallery.
        Class<?> screen = v.getId() == R.id.open_audio_player
                ? Audioplayer_1601407749_6f7b3efae5.class
                : Photogallery_1601407794_7cd6d278a9.class;
        Navigator.navigate(this, new Intent(this, screen));
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Dashboard";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_name);
    }
}
