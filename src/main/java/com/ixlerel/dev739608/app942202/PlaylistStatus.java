/*
 * Covers three steps, loading, expanding and saving, each with a running value and its outcomes;
 * only loading tells FRESH from STALE.
 */
package com.ixlerel.dev739608.app942202;

/**
 * What the playlist manager is doing or last did with the playlist; kept in its preferences.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    CANCELLED_EXPANDING,
    ERROR_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
