/*
 * Serializes the in-memory cache registered under FILENAME to a JSON file of the same name in the
 * app's private files, on the IntentService worker thread. Because it may be started as a
 * foreground service, onStartCommand posts a silent notification on the audio_cache channel before
 * any work. A request whose map is not registered ends in ERROR without touching the file. The
 * answer broadcast always carries the request's extras.
 */
package com.ixlerel.dev739608.app942202;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under FILENAME ({@link AudioCacheService#getMap}) to that file
 * in the app's files, as a foreground service, and answers with SAVED, CANCELLED or ERROR,
 * echoing the request's extras.
 */
public class AudioCacheSaver extends IntentService {
	public static final String ACTION_SAVED = "com.ixlerel.dev739608.app942202.AudioCacheSaver.broadcast.SAVED";
	public static final String ACTION_CANCELLED = "com.ixlerel.dev739608.app942202.AudioCacheSaver.broadcast.CANCELLED";
	public static final String ACTION_ERROR = "com.ixlerel.dev739608.app942202.AudioCacheSaver.broadcast.ERROR";

	/** Set when the service is stopped while it saves. */
	private volatile boolean cancelled;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Started with startForegroundService, so it must go foreground at once on O and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			startForeground(R.id.audio_cache_save_notification, buildNotification(this));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheLoader.EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.getMap(filename);
		String action = ACTION_ERROR;
		if (map != null) {
			try {
				write(map, getFileStreamPath(filename));
				// The stop flag is only checked after the write, so a CANCELLED answer still
				// leaves the new file on disk.
				action = cancelled ? ACTION_CANCELLED : ACTION_SAVED;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent answer = new Intent(action);
		answer.addCategory(Intent.CATEGORY_DEFAULT);
		answer.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	/** The quiet notice shown while the cache file is written, on the cache service's channel. */
	static Notification buildNotification(Context context) {
		// Shared with AudioCacheUpdater, which shows it under the same id; the audio_cache channel
		// is not created here.
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.audio_cache_saving))
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.setOnlyAlertOnce(true)
				.setShowWhen(false)
				.build();
	}

	/** Writes the map's items as a JSON array, oldest first. */
	static void write(AudioCacheMap map, File file) throws IOException {
		JSONArray array = new JSONArray();
		try {
			// Records are turned into JSON under the map's lock, so no other thread changes them
			// mid-walk; the file itself is written after the lock is released. The field names
			// must match those AudioCacheLoader.read expects.
			synchronized (map) {
				for (CacheItem item : map.items.values()) {
					array.put(new JSONObject()
							.put("key", item.key)
							.put("path", item.path)
							.put("cached", item.cached)
							.put("state", item.state.name())
							.put("progress", item.progress));
				}
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		// Any earlier content of the file is replaced.
		OutputStream out = new FileOutputStream(file);
		try {
			out.write(array.toString().getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}
}
