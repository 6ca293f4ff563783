/*
 * Callback reports, per cache URL, the state a cache item reached.
 */
package com.ixlerel.dev470543.app713301;

public interface CacheLoader {
    public static interface Callback {
        void onCacheItemLoaded(String cacheUrl, CacheItem.AudioCacheState state);
    }
}
