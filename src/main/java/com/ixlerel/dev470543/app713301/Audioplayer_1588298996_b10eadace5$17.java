package com.ixlerel.dev470543.app713301;

/**
 * Opens the info dialog once track info for the item arrives.
 */
final class Audioplayer_1588298996_b10eadace5$17
    implements TrackInfoListener
{

    final Audioplayer_1588298996_b10eadace5 outer;
    final AudioItem item;

    Audioplayer_1588298996_b10eadace5$17(Audioplayer_1588298996_b10eadace5 audioplayer, AudioItem audioitem)
    {
        outer = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        outer.removeDialog(3);
        Audioplayer_1588298996_b10eadace5.access$5300(outer);
        outer.infoTitle = item.title;
        // Null info still opens the dialog with artist, album and genre blank. Title and URL
        // always come from the item.
        if(trackinfo != null)
        {
            outer.infoArtist = trackinfo.artist;
            outer.infoAlbum = trackinfo.album;
            outer.infoGenre = trackinfo.genre;
        } else
        {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        outer.infoDetails = "";
        outer.infoUrl = item.uri;
        Audioplayer_1588298996_b10eadace5.access$5100(outer);
        outer.trackInfoShown = true;
        Audioplayer_1588298996_b10eadace5.access$5500(outer);
        outer.showDialog(2);
    }
}
