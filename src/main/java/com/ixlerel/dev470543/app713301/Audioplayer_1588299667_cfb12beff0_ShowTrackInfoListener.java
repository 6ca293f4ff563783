/*
 * Per-request callback that holds this screen's player and one item. When info arrives it rewrites
 * every trackInfo field on the player, refreshes the views and opens dialog 2.
 */
package com.ixlerel.dev470543.app713301;

/**
 * Replaces the open dialog 3 with dialog 2, filled from item and the loaded info.
 */
final class Audioplayer_1588299667_cfb12beff0_ShowTrackInfoListener implements TrackInfoListener {

    final Audioplayer_1588299667_cfb12beff0 audioplayer;
    final AudioItem item;

    Audioplayer_1588299667_cfb12beff0_ShowTrackInfoListener(Audioplayer_1588299667_cfb12beff0 audioplayer, AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audioplayer.removeDialog(3);
        // Cleared first so no field from a previous track survives.
        audioplayer.onTrackInfoRetrieved();
        // Title and description are taken from the item on both branches, and only artist, album
        // and year depend on the info.
        audioplayer.trackInfoTitle = item.title;
        if (trackInfo != null) {
            audioplayer.trackInfoArtist = trackInfo.artist;
            audioplayer.trackInfoAlbum = trackInfo.album;
            audioplayer.trackInfoYear = trackInfo.year;
        } else {
            // A null result blanks these three fields rather than skipping the dialog.
            audioplayer.trackInfoArtist = "";
            audioplayer.trackInfoAlbum = "";
            audioplayer.trackInfoYear = "";
        }
        // Shoutcast is never filled on this path.
        audioplayer.trackInfoShoutcast = "";
        audioplayer.trackInfoDescription = item.description;
        audioplayer.updateTrackInfoViews();
        // Views are updated before the flag is set and before the menu and dialog refresh.
        audioplayer.showingTrackInfo = true;
        audioplayer.prepareTrackInfoDialog();
        audioplayer.showDialog(2);
    }
}
