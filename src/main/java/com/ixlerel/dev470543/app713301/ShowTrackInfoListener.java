/*
 * Takes fetched tags for one AudioItem, writes them into the player's track-info fields, then
 * opens the info dialog. It closes the progress dialog first, so the two dialogs never show
 * together. It keeps the item's own title and description rather than the fetched title.
 */
package com.ixlerel.dev470543.app713301;

/**
 * Fills the track info dialog from fetched info and shows it.
 */
final class ShowTrackInfoListener
    implements TrackInfoListener {
    final Audioplayer_1588299246_39769b8af1 player;
    final AudioItem audioItem;

    ShowTrackInfoListener(final Audioplayer_1588299246_39769b8af1 player, AudioItem audioItem) {
        this.player = player;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        // Dialog 3 shows progress while fetching, dialog 2 shows the track info.
        player.removeDialog(Audioplayer_1588299246_39769b8af1.DIALOG_GETTING_TRACK_INFO);
        player.onTrackInfoRetrieved();
        player.trackInfoTitle = audioItem.title;
        // A null result gives empty strings rather than nulls, so the fields show blank.
        if (info != null) {
            player.trackInfoArtist = info.artist;
            player.trackInfoAlbum = info.album;
            player.trackInfoYear = info.year;
        } else {
            player.trackInfoArtist = "";
            player.trackInfoAlbum = "";
            player.trackInfoYear = "";
        }
        // The shoutcast field is always cleared, so a value left from an earlier stream never
        // shows beside these tags.
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = audioItem.description;
        // Fields are set and refreshed before the dialog is prepared and shown.
        player.updateTrackInfoViews();
        // The flag is set before the dialog is prepared, so prepareTrackInfoDialog already sees it
        // as true.
        player.showingTrackInfo = true;
        player.prepareTrackInfoDialog();
        player.showDialog(Audioplayer_1588299246_39769b8af1.DIALOG_TRACK_INFO);
    }
}
