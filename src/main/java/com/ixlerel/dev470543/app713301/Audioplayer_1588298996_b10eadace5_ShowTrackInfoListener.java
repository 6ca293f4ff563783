/*
 * Holds the player and item given at construction. onTrackInfo writes the player's trackInfo
 * fields directly, refreshes its views, marks showingTrackInfo and shows dialog 2.
 */
package com.ixlerel.dev470543.app713301;

/**
 * Opens the info dialog once track info for the item arrives.
 */
final class Audioplayer_1588298996_b10eadace5_ShowTrackInfoListener
    implements TrackInfoListener
{

    final Audioplayer_1588298996_b10eadace5 outer;
    final AudioItem item;

    Audioplayer_1588298996_b10eadace5_ShowTrackInfoListener(Audioplayer_1588298996_b10eadace5 audioplayer, AudioItem audioitem)
    {
        outer = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        outer.removeDialog(3);
        outer.onTrackInfoRetrieved();
        outer.trackInfoTitle = item.title;
        // Null info still opens the dialog with artist, album and genre blank. Title and URL
        // always come from the item.
        if(trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            // The info's genre, not a year, is stored in trackInfoYear, and this screen labels
            // that slot as genre.
            outer.trackInfoYear = trackinfo.genre;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.uri;
        // Views are refreshed from the new field values before showingTrackInfo is set and the
        // dialog is prepared.
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }
}
