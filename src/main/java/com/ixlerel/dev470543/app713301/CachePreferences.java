/*
 * Static switches read by the cache code; both always return true, and the private constructor
 * keeps the class from being instantiated.
 */
package com.ixlerel.dev470543.app713301;

/**
 * The audio cache's settings. The app offers no screen to change them, so they are fixed: caching
 * is on, and queued downloads are started again when a screen syncs its list.
 */
public final class CachePreferences {

    private CachePreferences() {
    }

    public static boolean isCacheEnabled() {
        return true;
    }

    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
