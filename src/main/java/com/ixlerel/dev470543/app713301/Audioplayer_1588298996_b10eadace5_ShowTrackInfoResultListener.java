/*
 * Bridges a load task back to the player for one item. Success and failure are handled separately,
 * and neither path touches a dialog.
 */
package com.ixlerel.dev470543.app713301;

/**
 * Load listener bound to one player and item; results go to the player through showTrackInfo.
 */
final class Audioplayer_1588298996_b10eadace5_ShowTrackInfoResultListener
    implements LoadTask.LoadListener
{

    final Audioplayer_1588298996_b10eadace5 outer;
    final AudioItem item;

    Audioplayer_1588298996_b10eadace5_ShowTrackInfoResultListener(Audioplayer_1588298996_b10eadace5 audioplayer, AudioItem audioitem)
    {
        outer = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onLoaded(LoadResult loadresult)
    {
        // The item captured at construction is passed along with the result.
        outer.showTrackInfo(item, loadresult);
    }

    @Override
    public final void onError(String url, int error)
    {
        // Only codes -3 and -1 keep the message on the player; other errors are ignored.
        if(error == -3 || error == -1)
        {
            // The value stored here is the url argument, and a later error with either code
            // overwrites it.
            outer.lastBadHtml = url;
        }
    }
}
