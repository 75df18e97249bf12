package com.ixlerel.dev739608.app942202;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;

/** The Track Info dialog, opened from the audio player's context menu. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private Audioplayer_1601407749_6f7b3efae5 activity;
    private HttpServer server;

    @Before
    public void startPlayer() {
        Services.bind();
        // TEMP until Services binds per intent
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        org.robolectric.Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new android.content.ComponentName(app, AudioCacheService.class), Services.get(AudioCacheService.class).onBind(null));
        org.robolectric.Shadows.shadowOf(app).setComponentNameAndServiceForBindService(new android.content.ComponentName(app, AudioService.class),
                Services.get(AudioService.class).onBind(null));
        activity = Robolectric.buildActivity(Audioplayer_1601407749_6f7b3efae5.class).setup().get();
        runStarted();
    }

    // TEMP until Services skips bind intents
    private static void runStarted() {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        Services.idle();
        Intent intent;
        while ((intent = org.robolectric.Shadows.shadowOf(app).getNextStartedService()) != null) {
            if (intent.getAction() != null || intent.getComponent().getClassName().endsWith("SetRingtoneService")) {
                Services.run(intent);
            }
            Services.idle();
        }
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void assetTrackShowsTitleAndDescription() throws Exception {
        Dialog dialog = openTrackInfo(0);
        assertEquals("Track 1", text(dialog, R.id.title_text));
        assertEquals("A short spoken track.", text(dialog, R.id.description_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    private Dialog openTrackInfo(int position) throws Exception {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(6);
        assertTrue(activity.onContextItemSelected(item));
        long end = System.currentTimeMillis() + 10000;
        while (activity.metadataTask != null && System.currentTimeMillis() < end) {
            Services.idle();
            Thread.sleep(10);
        }
        Services.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
