/*
 * Runs on the IntentService worker thread, one intent at a time. The extras name the track, its
 * asset folder and a RingtoneManager type; the type picks the public directory and the media store
 * flag. The track's bytes are copied into that directory, a media store row is inserted for the
 * file, and the row's URI becomes the default sound for the type. Every outcome, success or any
 * IOException or RuntimeException, goes out as one local broadcast, heard only by receivers in
 * this process.
 */
package com.ixlerel.dev739608.app942202;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification or alarm sound: copies it to the public
 * folder of that type, adds it to the media store and makes it the default. Broadcasts
 * {@link #ACTION_RINGTONE_SET}, or {@link #ACTION_ERROR} with a message when a step fails.
 */
public class SetRingtoneService extends IntentService {

    public static final String ACTION_RINGTONE_SET = "com.ixlerel.dev739608.app942202.SetRingtoneService.RINGTONE_SET";
    public static final String ACTION_ERROR = "com.ixlerel.dev739608.app942202.SetRingtoneService.ERROR";

    private static final String EXTRA_AUDIO_ITEM = "com.ixlerel.dev739608.app942202.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.ixlerel.dev739608.app942202.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.ixlerel.dev739608.app942202.SetRingtoneService.RINGTONE_TYPE";
    private static final String EXTRA_ERROR_MESSAGE = "com.ixlerel.dev739608.app942202.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type extra means TYPE_RINGTONE.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        String directory;
        String flag;
        // Any type other than notification or alarm takes the ringtone folder and flag.
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                flag = MediaStore.Audio.Media.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                flag = MediaStore.Audio.Media.IS_ALARM;
                break;
            default:
                directory = Environment.DIRECTORY_RINGTONES;
                flag = MediaStore.Audio.Media.IS_RINGTONE;
                break;
        }

        try {
            // The file keeps the track's last path segment: a uri of "songs/bell.mp3" gives
            // "bell.mp3", and a file of that name already in the folder is overwritten.
            String name = Uri.parse(item.uri).getLastPathSegment();
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // When the folder can't be made, opening the file below fails and ends in
            // ACTION_ERROR.
            dir.mkdirs();
            File file = new File(dir, name);

            // Asset tracks lie under the playlist's assets folder, other tracks are downloaded.
            try (InputStream in = item.isAsset()
                    ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
                    : new URL(item.uri).openStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }

            String path = file.getAbsolutePath();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE,
                    item.title != null && item.title.length() > 0 ? item.title : name);
            // The type comes from the extension, e.g. "bell.mp3" gives "mp3" and its MIME type; an
            // unknown extension stores null.
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
            // Marks the row as a ringtone, notification or alarm so that kind of sound picker
            // lists it.
            values.put(flag, true);
            // getContentUriForPath picks the external or internal audio table from where the path
            // lies.
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(path), values);
            if (uri == null) {
                // Thrown so a failed insert ends in the same ACTION_ERROR broadcast as a failed
                // copy.
                throw new IOException(getString(R.string.unable_to_add_to_media_store, path));
            }

            // A SecurityException, e.g. without permission to write system settings, is a
            // RuntimeException and so ends in ACTION_ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            broadcast(new Intent(ACTION_RINGTONE_SET));
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            Intent error = new Intent(ACTION_ERROR);
            // The message may be null when the exception has none.
            error.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage());
            broadcast(error);
        }
    }

    private void broadcast(Intent intent) {
        // IntentFilter matching needs every category of the intent in the filter, so receivers
        // must list CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
