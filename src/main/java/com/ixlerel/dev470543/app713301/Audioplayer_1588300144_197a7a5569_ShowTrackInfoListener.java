/*
 * Success callback created per request with the player and item. It removes dialog 3, calls
 * onTrackInfoRetrieved, rewrites the fields, refreshes the views, sets showingTrackInfo, prepares
 * the dialog and shows dialog 2, in that order.
 */
package com.ixlerel.dev470543.app713301;

/**
 * Fills the outer activity's track info fields for one audio item and then shows the info dialog.
 */
final class Audioplayer_1588300144_197a7a5569_ShowTrackInfoListener implements TrackInfoListener {
    final Audioplayer_1588300144_197a7a5569 outer;
    final AudioItem audioItem;

    Audioplayer_1588300144_197a7a5569_ShowTrackInfoListener(final Audioplayer_1588300144_197a7a5569 outer, final AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        this.outer.onTrackInfoRetrieved();
        // Title and description always come from the audio item, whatever the lookup returned.
        this.outer.trackInfoTitle = this.audioItem.title;
        // A null trackInfo still leads to dialog 2, with artist, album and year blank rather than
        // left over from an earlier track.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        }
        else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        // Shoutcast is cleared on both branches.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.audioItem.description;
        this.outer.updateTrackInfoViews();
        this.outer.showingTrackInfo = true;
        this.outer.prepareTrackInfoDialog();
        this.outer.showDialog(2);
    }
}
