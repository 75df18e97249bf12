/*
 * Runs on the IntentService worker thread, one request at a time. It resolves FILENAME in the
 * app's private files, reads the JSON written by the saver into a map sized by
 * AudioCacheService.cacheSize, and registers it unless the service was stopped meanwhile. Every
 * request, even a failing one, ends in one local broadcast carrying the request's extras, so the
 * receiver can tell which file it answers.
 */
package com.ixlerel.dev739608.app942202;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file named by FILENAME (in the app's files) into an {@link AudioCacheMap},
 * registers it with {@link AudioCacheService#putMap} and answers with LOADED, FILE_NOT_FOUND,
 * CANCELLED or ERROR, echoing the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
	public static final String ACTION_LOADED = "com.ixlerel.dev739608.app942202.AudioCacheLoader.broadcast.LOADED";
	public static final String ACTION_FILE_NOT_FOUND = "com.ixlerel.dev739608.app942202.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	public static final String ACTION_CANCELLED = "com.ixlerel.dev739608.app942202.AudioCacheLoader.broadcast.CANCELLED";
	public static final String ACTION_ERROR = "com.ixlerel.dev739608.app942202.AudioCacheLoader.broadcast.ERROR";
	static final String EXTRA_FILENAME = "com.ixlerel.dev739608.app942202.extra.FILENAME";

	/** Set when the service is stopped while it loads. */
	private volatile boolean cancelled;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		String action;
		// A null or empty name is treated as a missing file rather than resolved to the files
		// directory itself.
		File file = filename != null && filename.length() > 0 ? getFileStreamPath(filename) : null;
		if (file == null || !file.exists()) {
			action = ACTION_FILE_NOT_FOUND;
		} else {
			try {
				AudioCacheMap map = read(file);
				if (cancelled) {
					action = ACTION_CANCELLED;
				} else {
					AudioCacheService.putMap(filename, map);
					action = ACTION_LOADED;
				}
			} catch (IOException e) {
				e.printStackTrace();
				action = ACTION_ERROR;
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

	/** Reads a cache file written by {@link AudioCacheSaver#write}. */
	static AudioCacheMap read(File file) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		InputStream in = new FileInputStream(file);
		try {
			byte[] buffer = new byte[8192];
			// Reads until read returns -1 at end of file; the whole file is held in memory before
			// parsing.
			for (int n; (n = in.read(buffer)) > 0; ) {
				bytes.write(buffer, 0, n);
			}
		} finally {
			in.close();
		}
		// Items are added in file order, so the oldest-first order is kept. If the file holds more
		// items than cacheSize, the earliest ones are evicted while reading, which starts deletion
		// of their files.
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.cacheSize(), null);
		try {
			JSONArray array = new JSONArray(bytes.toString("UTF-8"));
			for (int i = 0; i < array.length(); ++i) {
				JSONObject item = array.getJSONObject(i);
				String key = item.getString("key");
				map.setPath(key, item.getString("path"));
				map.setAvailable(key, item.getBoolean("cached"));
				// An unknown state name makes valueOf throw IllegalArgumentException, which is
				// reported like malformed JSON, as an IOException.
				map.setProgress(key, item.getInt("progress"), CacheItem.State.valueOf(item.getString("state")));
			}
		} catch (JSONException | IllegalArgumentException e) {
			throw new IOException(e);
		}
		return map;
	}
}
