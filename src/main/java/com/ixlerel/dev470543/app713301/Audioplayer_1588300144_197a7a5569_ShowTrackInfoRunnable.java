/*
 * Runs when info is to be shown without a lookup result. It closes dialog 3, calls
 * onTrackInfoRetrieved and prepareTrackInfoDialog, then fills the fields from the item and opens
 * dialog 2.
 */
package com.ixlerel.dev470543.app713301;

/**
 * Fallback that shows track info using only the audio item's own title and description.
 */
final class Audioplayer_1588300144_197a7a5569_ShowTrackInfoRunnable implements Runnable {
    final Audioplayer_1588300144_197a7a5569 outer;
    final AudioItem audioItem;

    Audioplayer_1588300144_197a7a5569_ShowTrackInfoRunnable(final Audioplayer_1588300144_197a7a5569 outer, final AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.onTrackInfoRetrieved();
        // The dialog is prepared here before the fields are rewritten, whereas the listener
        // prepares it after updating the views.
        this.outer.prepareTrackInfoDialog();
        this.outer.trackInfoTitle = this.audioItem.title;
        // Artist, album, year and shoutcast fields are blanked so nothing from an earlier track
        // remains.
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.audioItem.description;
        this.outer.updateTrackInfoViews();
        // Set only once the views hold the item's values.
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
