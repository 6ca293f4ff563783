/*
 * Each run resets the player's info state through onTrackInfoRetrieved, fills the fields from the
 * stored item alone and opens dialog 2, with no lookup result involved.
 */
package com.ixlerel.dev470543.app713301;

/**
 * Opens the info dialog from the item's title and URL alone, every other field blank.
 */
final class Audioplayer_1588298996_b10eadace5_ShowTrackInfoRunnable
    implements Runnable
{

    final Audioplayer_1588298996_b10eadace5 outer;
    final AudioItem item;

    Audioplayer_1588298996_b10eadace5_ShowTrackInfoRunnable(Audioplayer_1588298996_b10eadace5 audioplayer, AudioItem audioitem)
    {
        outer = audioplayer;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.onTrackInfoRetrieved();
        // Here prepareTrackInfoDialog runs before the fields are set, unlike in the tags listener.
        outer.prepareTrackInfoDialog();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        // As in this screen's listener, the URI goes into the description field in place of any
        // description text.
        outer.trackInfoDescription = item.uri;
        outer.updateTrackInfoViews();
        // The flag is set only after the views are refreshed and just before dialog 2 is shown.
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
