/*
 * Immutable record of the seven fields of a status line; LiveStreamInfoTask builds it, and
 * LoadTask falls back to empty() when a fetch or a parse fails.
 */
package com.ixlerel.dev470543.app713301;

/**
 * The status of a Shoutcast stream as its server reports it. empty() is one shared instance, which
 * callers recognise by reference.
 */
public final class LoadResult {
    /**
     * All counts are zero and the title is empty; LoadTask hands this same instance to onLoaded
     * after onError.
     */
    private static final LoadResult EMPTY = new LoadResult(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int serverStatus;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    public LoadResult(int currentListeners, int serverStatus, int peakListeners, int maxListeners, int uniqueListeners,
                      int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.serverStatus = serverStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    public static LoadResult empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        // A null title from the constructor reads as empty, so callers never get null.
        return songTitle != null ? songTitle : "";
    }
}
