/*
 * Handles SET_DOWNLOADED on its worker thread. It takes the cache registered in memory under
 * AUDIO_CACHE_FILENAME, else reads that file, else starts an empty one. It then marks the KEY
 * record, with its PATH, as available and DOWNLOADED and rewrites the file. Like the saver, it
 * goes foreground with the shared notification and answers with a local broadcast that echoes the
 * request.
 */
package com.ixlerel.dev739608.app942202;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache that is not the current one: for SET_DOWNLOADED, the
 * item KEY of the cache AUDIO_CACHE_FILENAME gets PATH, becomes available and DOWNLOADED, and
 * that cache file is written. Answers with SAVED, CANCELLED or ERROR, echoing the request's
 * extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {
	public static final String ACTION_SET_DOWNLOADED = "com.ixlerel.dev739608.app942202.AudioCacheUpdater.action.SET_DOWNLOADED";
	public static final String ACTION_SAVED = "com.ixlerel.dev739608.app942202.AudioCacheUpdater.broadcast.SAVED";
	public static final String ACTION_CANCELLED = "com.ixlerel.dev739608.app942202.AudioCacheUpdater.broadcast.CANCELLED";
	public static final String ACTION_ERROR = "com.ixlerel.dev739608.app942202.AudioCacheUpdater.broadcast.ERROR";

	/** Set when the service is stopped while it updates. */
	private volatile boolean cancelled;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Started with startForegroundService, so it must go foreground at once on O and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			startForeground(R.id.audio_cache_save_notification, AudioCacheSaver.buildNotification(this));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Any other action is ignored and gets no answer broadcast.
		if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
			return;
		}
		String filename = intent.getStringExtra("com.ixlerel.dev739608.app942202.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.ixlerel.dev739608.app942202.extra.KEY");
		String path = intent.getStringExtra("com.ixlerel.dev739608.app942202.extra.PATH");
		String action;
		try {
			// The cache in memory when there is one, else its file, else a new one.
			File file = getFileStreamPath(filename);
			AudioCacheMap map = AudioCacheService.getMap(filename);
			if (map == null) {
				// A map taken from memory is changed in place, so the registered cache sees the
				// download at once; a map read or created here is only written to the file, never
				// registered.
				map = file.exists() ? AudioCacheLoader.read(file) : new AudioCacheMap(AudioCacheService.cacheSize(), null);
			}
			map.setPath(key, path);
			map.setAvailable(key, true);
			// State is set last, after path and availability, so a statusListener told of
			// DOWNLOADED finds both already in place.
			map.setState(key, CacheItem.State.DOWNLOADED);
			AudioCacheSaver.write(map, file);
			// A read or write failure, including an unreadable cache file, ends in ERROR;
			// cancellation is only seen after the file is written.
			action = cancelled ? ACTION_CANCELLED : ACTION_SAVED;
		} catch (IOException e) {
			e.printStackTrace();
			action = ACTION_ERROR;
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
}
