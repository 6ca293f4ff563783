/*
 * Holds the player and item fixed at construction. onLoaded hands both the item and the result to
 * showTrackInfo, while onError only changes lastBadHtml.
 */
package com.ixlerel.dev470543.app713301;

/**
 * Load listener for a live stream lookup on one audio item; it passes the result back to the outer
 * activity.
 */
final class Audioplayer_1588300144_197a7a5569_ShowTrackInfoResultListener implements LiveStreamInfoTask.LoadListener {
    final Audioplayer_1588300144_197a7a5569 outer;
    final AudioItem audioItem;

    Audioplayer_1588300144_197a7a5569_ShowTrackInfoResultListener(final Audioplayer_1588300144_197a7a5569 outer, final AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }

    @Override
    public final void onLoaded(final LoadResult result) {
        // The result is passed on unchanged.
        this.outer.showTrackInfo(this.audioItem, result);
    }

    @Override
    public final void onError(final String message, final int error) {
        // Only error codes -3 and -1 keep their message; every other error is dropped.
        if (error == -3 || error == -1) {
            // Each matching error overwrites the previous message, since both codes share one
            // field.
            this.outer.lastBadHtml = message;
        }
    }
}
