/*
 * Holds per-URL cache records in a LinkedHashMap in insertion order, so setting a field of an
 * existing key never moves it. Every setter goes through item, which creates a record on first
 * use. When that put pushes the size past capacity, removeEldestEntry evicts the first-inserted
 * record, and an asynchronous FileDeleter removes its file and reports to deleteListener. State
 * changes are reported separately to statusListener.
 */
package com.ixlerel.dev739608.app942202;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: URL keys mapped to {@link CacheItem}s, oldest first. Adding an item past the
 * capacity evicts the oldest one and deletes its file, reporting to the delete listener. The
 * methods are synchronized because the loader, saver and cache sync run on other threads.
 */
public class AudioCacheMap {

	/** Told of the outcome of the deletion of an evicted item's file. */
	public interface FileDeleteListener {
		void onFileDeleted(String key, String path, boolean success);
	}

	/** Stands for "no cache"; never written to. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	public StatusListener statusListener;
	public FileDeleteListener deleteListener;

	private final int capacity;
	/* package */ final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>() {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
			// With capacity 2, adding keys a, b, then c drops a; with capacity 0, as in EMPTY, the
			// record just added is dropped at once.
			if (size() > capacity) {
				evict(eldest.getValue());
				return true;
			}
			return false;
		}
	};

	public AudioCacheMap(int capacity, FileDeleteListener deleteListener) {
		this.capacity = capacity;
		this.deleteListener = deleteListener;
	}

	/**
	 * Runs inside the put and so under the map's lock; only the deletion is asynchronous. A record
	 * with an empty path or no file on disk is dropped without telling deleteListener.
	 */
	private void evict(CacheItem item) {
		final String key = item.key;
		final String path = item.path;
		if (path.length() > 0 && new File(path).exists()) {
			new FileDeleter(success -> {
				// The listener is read when the deletion finishes, so one set after eviction still
				// hears of it.
				FileDeleteListener listener = deleteListener;
				if (listener != null) {
					listener.onFileDeleted(key, path, success);
				}
			}).execute(path);
		}
	}

	/** The item of the key, added when it is not tracked yet. */
	private CacheItem item(String key) {
		// Not synchronized itself; every caller holds the lock.
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem(key);
			items.put(key, item);
		}
		return item;
	}

	public synchronized boolean isTracked(String key) {
		return items.containsKey(key);
	}

	/** The item of the key, or {@link CacheItem#empty()} when it is not tracked. */
	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	public void setState(String key, CacheItem.State state) {
		CacheItem.State old;
		synchronized (this) {
			CacheItem item = item(key);
			old = item.state;
			item.state = state;
		}
		// Told outside the lock, as the listener may call back into the map.
		StatusListener listener = statusListener;
		// Only a real change is reported, so setting DOWNLOADED twice notifies once; a key not
		// tracked before is compared against the state a new CacheItem starts with.
		if (old != state && listener != null) {
			listener.onStateChanged(key, state);
		}
	}

	/** Sets whether the downloaded file of the key is available. */
	public synchronized void setAvailable(String key, boolean available) {
		item(key).cached = available;
	}

	/** Sets the playback position of the key. */
	public synchronized void setProgress(String key, int progress) {
		item(key).progress = progress;
	}

	public void setProgress(String key, int progress, CacheItem.State state) {
		setProgress(key, progress);
		setState(key, state);
	}

	/** True when the key's file was downloaded and is taken to be available. */
	public synchronized boolean isSaved(String key) {
		CacheItem item = items.get(key);
		return item != null && item.cached;
	}

	/** The path of the key's file, "" when none. */
	public synchronized String getPath(String key) {
		return getItem(key).path;
	}

	public synchronized void setPath(String key, String path) {
		CacheItem item = item(key);
		item.path = path;
		// fileName is the last path segment, e.g. "/x/audio_cache/b.mp3" gives "b.mp3".
		item.fileName = new File(path).getName();
	}

	/** The key whose file is at path, "" when none. */
	public synchronized String getKey(String path) {
		// Linear scan over all records; the first whose path matches wins.
		for (CacheItem item : items.values()) {
			if (item.path.equals(path)) {
				return item.key;
			}
		}
		return "";
	}

	/** The "audio_cache" folder in the app's external files, or internal ones without storage. */
	public String getDirectory() {
		Context context = AndromoApplication.getInstance();
		File base = context.getExternalFilesDir(null);
		if (base == null) {
			base = context.getFilesDir();
		}
		return new File(base, "audio_cache").getAbsolutePath();
	}

	/**
	 * A path in the cache directory named after the URL's file name that neither exists nor is held
	 * by an item: "a/b.mp3" gives "b.mp3", then "b-1.mp3", "b-2.mp3" and so on.
	 */
	public synchronized String reservePath(String uri) {
		// guessFileName takes the name from the URL's last segment; a name with no dot, or only a
		// leading one, gets its number suffix after the whole name.
		String name = URLUtil.guessFileName(uri, null, null);
		int dot = name.lastIndexOf('.');
		String base = dot > 0 ? name.substring(0, dot) : name;
		String extension = dot > 0 ? name.substring(dot) : "";
		String directory = getDirectory();
		File file = new File(directory, name);
		// A path held by a record counts as taken even when no file is there yet.
		for (int i = 1; file.exists() || getKey(file.getAbsolutePath()).length() > 0; ++i) {
			file = new File(directory, base + "-" + i + extension);
		}
		return file.getAbsolutePath();
	}

	/** Adds the other map's items, which replace those of the same keys. */
	public synchronized void mergeFrom(AudioCacheMap other) {
		// The other map is locked inside this one's lock. The same CacheItem objects end up in
		// both maps, and keys new to this map may evict its oldest records.
		synchronized (other) {
			for (CacheItem item : other.items.values()) {
				items.put(item.key, item);
			}
		}
	}
}
