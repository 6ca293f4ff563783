/*
 * Runs the no-lookup path for this screen. It closes dialog 3, resets through
 * onTrackInfoRetrieved, fills the player's fields from the item and opens dialog 2.
 */
package com.ixlerel.dev470543.app713301;

/**
 * Fallback: shows only the item's title and description, with every other field blank.
 */
final class Audioplayer_1588299667_cfb12beff0_ShowTrackInfoRunnable implements Runnable {

    final Audioplayer_1588299667_cfb12beff0 audioplayer;
    final AudioItem item;

    Audioplayer_1588299667_cfb12beff0_ShowTrackInfoRunnable(Audioplayer_1588299667_cfb12beff0 audioplayer, AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void run() {
        audioplayer.removeDialog(3);
        audioplayer.onTrackInfoRetrieved();
        // The menu is refreshed here before showingTrackInfo is set, unlike the loaded-info path.
        audioplayer.prepareTrackInfoDialog();
        audioplayer.trackInfoTitle = item.title;
        // Every field except title and description is set to the empty string, so nothing from a
        // previous track remains.
        audioplayer.trackInfoArtist = "";
        audioplayer.trackInfoAlbum = "";
        audioplayer.trackInfoYear = "";
        audioplayer.trackInfoShoutcast = "";
        audioplayer.trackInfoDescription = item.description;
        audioplayer.updateTrackInfoViews();
        // Set after the views are refreshed, immediately before dialog 2 opens.
        audioplayer.showingTrackInfo = true;
        audioplayer.showDialog(2);
    }
}
