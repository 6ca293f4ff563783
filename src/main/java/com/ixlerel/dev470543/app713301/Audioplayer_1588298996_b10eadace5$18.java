package com.ixlerel.dev470543.app713301;

/**
 * Opens the info dialog from the item's title and URL alone, every other field blank.
 */
final class Audioplayer_1588298996_b10eadace5$18
    implements Runnable
{

    final Audioplayer_1588298996_b10eadace5 outer;
    final AudioItem item;

    Audioplayer_1588298996_b10eadace5$18(Audioplayer_1588298996_b10eadace5 audioplayer, AudioItem audioitem)
    {
        outer = audioplayer;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audioplayer_1588298996_b10eadace5.access$5300(outer);
        // Here access$5500 runs before the fields are set, unlike in $17.
        Audioplayer_1588298996_b10eadace5.access$5500(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoDetails = "";
        outer.infoUrl = item.uri;
        Audioplayer_1588298996_b10eadace5.access$5100(outer);
        outer.trackInfoShown = true;
        outer.showDialog(2);
    }
}
