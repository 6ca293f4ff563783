/*
 * Lists the states a playlist manager reports. They are stored by name, so renaming a constant
 * changes the stored text.
 */
package com.ixlerel.dev470543.app713301;

/**
 * What a playlist manager is doing or last did; stored by name in its preferences and broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
