/*
 * Bridges LiveStreamInfoTask's callbacks to the player for one AudioItem. A loaded result goes to
 * showTrackInfo. An error shows nothing and only keeps the page text for result codes -3 and -1.
 */
package com.ixlerel.dev470543.app713301;

/**
 * Forwards the fetched result to showTrackInfo and keeps the HTML only for selected result codes.
 */
final class ShowTrackInfoResultListener
    implements LiveStreamInfoTask.LoadListener {
    final Audioplayer_1588299246_39769b8af1 player;
    final AudioItem audioItem;

    ShowTrackInfoResultListener(final Audioplayer_1588299246_39769b8af1 player, AudioItem audioItem) {
        this.player = player;
        this.audioItem = audioItem;
    }

    @Override
    public final void onLoaded(final LoadResult infoResult) {
        player.showTrackInfo(audioItem, infoResult);
    }

    @Override
    public final void onError(final String html, final int resultCode) {
        // Only codes -3 and -1 store the response in lastBadHtml. Other codes leave it unchanged.
        if ((resultCode == -3) || (resultCode == -1)) {
            player.lastBadHtml = html;
        }
    }
}
