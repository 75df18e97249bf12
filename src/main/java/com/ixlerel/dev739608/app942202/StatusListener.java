/*
 * Single callback that receives the key of a cache item and the state it has just moved to.
 */
package com.ixlerel.dev739608.app942202;

/** Told of every state change of an item of an {@link AudioCacheMap}. */
public interface StatusListener {
	void onStateChanged(String key, CacheItem.State state);
}
