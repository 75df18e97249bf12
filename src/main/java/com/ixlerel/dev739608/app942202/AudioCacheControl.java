package com.ixlerel.dev739608.app942202;

/** Marks the audio cache service; nothing calls through it, so it declares no members. */
public interface AudioCacheControl {
}
