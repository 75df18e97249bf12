/*
 * Two constants with no fields or methods; callers switch on them.
 */
package com.ixlerel.dev739608.app942202;

/**
 * How a track is played by default: streamed, or downloaded to the cache first.
 */
public enum PlayMode {
    STREAM,
    DOWNLOAD
}
