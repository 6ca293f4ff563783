/*
 * Error callback for this screen's track info requests. Unlike the success paths, it leaves every
 * trackInfo field and showingTrackInfo as they were and opens no dialog.
 */
package com.ixlerel.dev470543.app713301;

import android.widget.Toast;

final class Audioplayer_1588298996_b10eadace5_TrackInfoErrorRunnable
    implements Runnable
{

    final Audioplayer_1588298996_b10eadace5 outer;

    Audioplayer_1588298996_b10eadace5_TrackInfoErrorRunnable(Audioplayer_1588298996_b10eadace5 audioplayer)
    {
        outer = audioplayer;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Replaces dialog 3 with a long toast when track info cannot be fetched.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
