/*
 * Drives the audio player's context menu and checks what each sound choice does. It expects a copy
 * of the track in the matching public folder, a MediaStore row flagged for that type, the system
 * setting pointing at that row's uri, and a local broadcast of the outcome. Each test wires the
 * services through Services, picks menu items through select, then runs the recorded service
 * starts so the work is done before the asserts. The refusal tests check that toasts, permission
 * requests and the write-settings dialog stop the flow with no service started and no setting
 * changed.
 */
package com.ixlerel.dev739608.app942202;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/** Setting a track as ringtone, notification or alarm sound from the audio player's context menu. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    /**
     * The one runtime permission these tests grant or refuse before a sound type is set.
     */
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";

    private Application app;
    private Audioplayer_1601407749_6f7b3efae5 activity;
    /**
     * Filled in arrival order by the receiver registered in startPlayer, so each test's index into
     * it counts its own broadcasts from zero.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Registered as the MediaStore provider; its inserts and uris lists grow by one entry per
     * track the service records.
     */
    private final MediaStoreStandIn mediaStore = new MediaStoreStandIn();
    /**
     * Only the download test creates it; stopServer closes it so its port is not held into the
     * next test.
     */
    private HttpServer server;

    @Before
    public void startPlayer() {
        app = RuntimeEnvironment.getApplication();
        // The storage check passes only when storage reads as mounted; one test unmounts it later
        // to reach the refusal toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registered before the activity starts so every MediaStore call the app makes lands in
        // mediaStore.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, mediaStore);
        // Binding must come before the activity is built, or the activity's bindService calls find
        // no registered binder.
        Services.bind();
        activity = Robolectric.buildActivity(Audioplayer_1601407749_6f7b3efae5.class).setup().get();
        // Runs the starts the activity made while being set up, so each test begins with no
        // recorded starts left over.
        Services.runStarted();
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        // An IntentFilter rejects an intent carrying a category the filter does not list, so
        // DEFAULT is listed for broadcasts sent with it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void eachMenuItemSetsTheTrackAsItsDefaultSound() throws Exception {
        // With the permission already granted, the menu choice goes straight to the service
        // instead of asking first.
        shadowOf(app).grantPermissions(STORAGE);
        String[][] cases = {
                {Settings.System.RINGTONE, Environment.DIRECTORY_RINGTONES, MediaStore.Audio.Media.IS_RINGTONE},
                {Settings.System.NOTIFICATION_SOUND, Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.Media.IS_NOTIFICATION},
                {Settings.System.ALARM_ALERT, Environment.DIRECTORY_ALARMS, MediaStore.Audio.Media.IS_ALARM},
        };
        // Groups 1 to 3 map to cases[group - 1], and each pass adds exactly one insert, uri and
        // broadcast; for group 2 the checks read the notification row, inserts.get(1) and
        // broadcasts.get(1).
        for (int group = 1; group <= 3; group++) {
            String[] expected = cases[group - 1];
            // Position 0 is the first track of the bundled playlist, whose asset file is
            // track_1.ogg.
            select(group, 0);
            // Exactly one recorded start must be run, the service call for this one sound.
            assertEquals(1, Services.runStarted());

            File file = new File(Environment.getExternalStoragePublicDirectory(expected[1]), "track_1.ogg");
            // Comparing lengths with the asset shows the whole file was copied, not just created.
            assertEquals(assetSize("track_1.ogg"), file.length());
            ContentValues values = mediaStore.inserts.get(group - 1);
            assertEquals(file.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
            assertTrue(values.getAsBoolean(expected[2]));
            // The setting must hold the uri the provider returned for this very insert.
            assertEquals(mediaStore.uris.get(group - 1).toString(),
                    Settings.System.getString(app.getContentResolver(), expected[0]));
            assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, broadcasts.get(group - 1).getAction());
        }
    }

    @Test
    public void urlTrackIsDownloadedAndAFailedDownloadReportsAnError() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        // Port 0 lets the system pick a free loopback port, read back below to build the base URL.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/tone.mp3", exchange -> {
            // A declared length of 4 matches the four bytes written, so the saved file should be
            // exactly 4 bytes long.
            exchange.sendResponseHeaders(200, 4);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[]{1, 2, 3, 4});
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();

        // Group 2 is the notification sound; the saved file takes its name from the URL's last
        // segment, tone.mp3.
        select(2, addTrack(base + "/tone.mp3", AudioItem.Type.URL));
        Services.runStarted();
        assertEquals(4, new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS),
                "tone.mp3").length());
        assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, broadcasts.get(0).getAction());

        // Read after the first, successful download, so the failure below must leave this value
        // untouched.
        String before = Settings.System.getString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND);
        // No context serves /missing.mp3, so the server answers with an error status and the
        // download fails.
        select(2, addTrack(base + "/missing.mp3", AudioItem.Type.URL));
        Services.runStarted();
        assertEquals(SetRingtoneService.ACTION_ERROR, broadcasts.get(1).getAction());
        assertNotNull(broadcasts.get(1).getStringExtra("com.ixlerel.dev739608.app942202.extra.ERROR_MESSAGE"));
        assertEquals(before, Settings.System.getString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
    }

    @Test
    public void tracksThatCannotBeSetGiveAToastAndStartNothing() {
        shadowOf(app).grantPermissions(STORAGE);
        // A live stream is refused in the activity itself, so no service start is ever recorded.
        select(1, addTrack("http://127.0.0.1:1/live", AudioItem.Type.LIVE_STREAM));
        assertEquals("A live stream cannot be set as ringtone", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());

        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // With no phone the ringtone choice is refused; the type stays NONE for the alarm case
        // below, which must still reach the storage check.
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        select(1, 0);
        assertEquals("This device has no phone to set a ringtone for", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());

        // Unmounted storage blocks the alarm choice even though the permission is granted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        select(3, 0);
        assertEquals("No external storage to set the alarm sound", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void refusedPermissionsLeaveEverythingAsItWas() {
        // Storage permission asked for and refused.
        select(1, 0);
        // The request code equals the menu group, 1 for the ringtone.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(STORAGE, request.requestedPermissions[0]);
        assertEquals(1, request.requestCode);
        activity.onRequestPermissionsResult(1, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(app).getNextStartedService());
        // Clears what earlier steps left so the later check for no started activity only sees what
        // the declined dialog does.
        shadowOf(activity).clearNextStartedActivities();

        // Writing settings refused: the explaining dialog is declined.
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED makes the write-settings check fail, which brings up the explaining dialog
        // instead of starting the service.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        // Storage is granted here so the only refusal left is the write-settings one.
        shadowOf(app).grantPermissions(STORAGE);
        select(2, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Services.idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(shadowOf(app).getNextStartedService());
        // Nothing was written in this test, so the notification setting is still unset.
        assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
    }

    @Test
    public void permissionsGrantedOnRequestGoOnToTheService() {
        // Write-settings access is asked for first; the storage request only follows once it is
        // granted.
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        // No storage permission is granted in this test, so the storage request must come after
        // the settings screen returns.
        select(3, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Services.idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

        // Allowing the operation before the result comes back makes the activity see access
        // granted on return.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        activity.onActivityResult(settings.requestCode, Activity.RESULT_OK, null);
        // The storage request carries the alarm group's code, 3, as its request code.
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(3, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), start.getComponent().getClassName());
        // A default of 0 makes a missing extra fail the check rather than pass by chance.
        assertEquals(RingtoneManager.TYPE_ALARM,
                start.getIntExtra("com.ixlerel.dev739608.app942202.SetRingtoneService.RINGTONE_TYPE", 0));
    }

    /**
     * The item's id carries the track position and its group id the action, the same pair the
     * activity reads from a real context menu.
     */
    private void select(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        assertTrue(activity.onContextItemSelected(item));
        // Drains the main looper so posted dialogs, toasts and starts exist before the caller
        // asserts on them.
        Services.idle();
    }

    /** Adds a track to the player's list the way a loaded list arrives; returns its position. */
    private int addTrack(String uri, AudioItem.Type type) {
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.uri = uri;
        builder.title = "Added";
        builder.type = type;
        // Changes the shared loaded list in place and stores it again; the broadcast then makes
        // the activity reload it.
        Playlist list = Audioplayer_1601407749_6f7b3efae5_PlaylistManager.getLoadedPlaylist();
        list.items.add(builder.build());
        Audioplayer_1601407749_6f7b3efae5_PlaylistManager.setLoadedPlaylist(list);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(
                new Intent(Audioplayer_1601407749_6f7b3efae5_PlaylistManager.BROADCAST_PLAYLIST_LOADED)
                        .addCategory(Intent.CATEGORY_DEFAULT));
        // Runs any starts the reload made, so they are not counted by the next runStarted.
        Services.runStarted();
        // The new track was appended, so its position is the last index.
        return list.size() - 1;
    }

    private long assetSize(String name) throws Exception {
        // Reads the bundled asset byte by byte and counts, so the copied file can be checked
        // against its exact size.
        try (InputStream in = app.getAssets().open("Audioplayer_1601407749_6f7b3efae5/playlist_0/" + name)) {
            long size = 0;
            while (in.read() != -1) {
                size++;
            }
            return size;
        }
    }
}
