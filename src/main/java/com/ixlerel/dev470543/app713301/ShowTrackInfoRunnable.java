/*
 * Closes the progress dialog and opens the track-info dialog for one AudioItem without any fetched
 * tags.
 */
package com.ixlerel.dev470543.app713301;

/**
 * Shows the dialog with only the item's own title and description, leaving the other fields blank.
 * Unlike ShowTrackInfoListener, prepareTrackInfoDialog runs before the fields are set.
 */
final class ShowTrackInfoRunnable
    implements Runnable {
    final Audioplayer_1588299246_39769b8af1 player;
    final AudioItem audioItem;

    ShowTrackInfoRunnable(final Audioplayer_1588299246_39769b8af1 player, AudioItem audioItem) {
        this.player = player;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        // Dialog 3 shows progress while fetching, dialog 2 shows the track info.
        player.removeDialog(Audioplayer_1588299246_39769b8af1.DIALOG_GETTING_TRACK_INFO);
        player.onTrackInfoRetrieved();
        // prepareTrackInfoDialog runs with the previous fields and the previous showingTrackInfo
        // value, before this item's values are set. updateTrackInfoViews afterwards refreshes the
        // views.
        player.prepareTrackInfoDialog();
        player.trackInfoTitle = audioItem.title;
        // Every field that would come from tags or a stream is blanked to an empty string, not to
        // null.
        player.trackInfoArtist = "";
        player.trackInfoAlbum = "";
        player.trackInfoYear = "";
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = audioItem.description;
        player.updateTrackInfoViews();
        player.showingTrackInfo = true;
        player.showDialog(Audioplayer_1588299246_39769b8af1.DIALOG_TRACK_INFO);
    }
}
