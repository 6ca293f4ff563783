/*
 * One mutable record per cached track; empty() returns a single shared instance, so writing its
 * public fields changes it for every caller.
 */
package com.ixlerel.dev470543.app713301;

/**
 * What the audio cache knows of one track: its file, whether the file is kept, its download or
 * playback state and the playback position to resume from.
 */
public final class CacheItem {

    public enum AudioCacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    public boolean keep;
    public String fileName = "";
    public String path = "";
    public AudioCacheState state = AudioCacheState.NONE;
    public int progress;

    public static CacheItem empty() {
        return EMPTY;
    }
}
