/*
 * Load callback tied to one player and one item for the life of the request. Success and failure
 * are handled independently, and neither touches a dialog.
 */
package com.ixlerel.dev470543.app713301;

/**
 * Forwards live stream info for item to showTrackInfo.
 */
final class Audioplayer_1588299667_cfb12beff0_ShowTrackInfoResultListener implements LiveStreamInfoTask.LoadListener {

    final Audioplayer_1588299667_cfb12beff0 audioplayer;
    /**
     * The item is final, so each request needs its own listener.
     */
    final AudioItem item;

    Audioplayer_1588299667_cfb12beff0_ShowTrackInfoResultListener(Audioplayer_1588299667_cfb12beff0 audioplayer, AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult loadResult) {
        // The item fixed at construction travels with the result.
        audioplayer.showTrackInfo(item, loadResult);
    }

    @Override
    public final void onError(String errorMessage, int resultCode) {
        // Only codes -3 and -1 keep the message in lastBadHtml. Other errors are ignored.
        if ((resultCode == -3) || (resultCode == -1)) audioplayer.lastBadHtml = errorMessage;
    }
}
