/*
 * Holds the state of one cached URL: the file reserved for it, whether that file exists, how far
 * download or playback has got, and the playback position. All fields are public and changed
 * directly by their users, while empty() hands out one shared instance for keys that are absent.
 */
package com.ixlerel.dev739608.app942202;

/**
 * One entry of an {@link AudioCacheMap}: the file a URL is downloaded to, whether that file is
 * there, the download or playback state and the playback position.
 */
public class CacheItem {

	/**
	 * Download and playback states share this one field, so an item is in exactly one of them at
	 * any time.
	 */
	public enum State { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

	/**
	 * Shared by every caller of empty(), so changing any field here would change it for every
	 * missing key at once.
	 */
	private static final CacheItem EMPTY = new CacheItem("");

	/** The URL the item is kept for. */
	public String key;
	/** Full path of the downloaded file, "" until one is reserved. */
	public String path = "";
	/** Name of that file in the cache directory. */
	public String fileName = "";
	/** True while the downloaded file is available. */
	public boolean cached;
	public State state = State.NONE;
	/** Playback position in milliseconds. */
	public int progress;

	public CacheItem(String key) {
		this.key = key;
	}

	/** The one item standing for a key that is not in the cache; never to be changed. */
	public static CacheItem empty() {
		return EMPTY;
	}
}
