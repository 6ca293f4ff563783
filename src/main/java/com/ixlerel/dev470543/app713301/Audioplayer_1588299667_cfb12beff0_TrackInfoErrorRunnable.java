/*
 * Failure callback for this screen's track info request. It holds only the player, touches no
 * trackInfo field or showingTrackInfo, and leaves the user with just the toast.
 */
package com.ixlerel.dev470543.app713301;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast instead of the track info.
 */
final class Audioplayer_1588299667_cfb12beff0_TrackInfoErrorRunnable implements Runnable {

    final Audioplayer_1588299667_cfb12beff0 audioplayer;

    Audioplayer_1588299667_cfb12beff0_TrackInfoErrorRunnable(Audioplayer_1588299667_cfb12beff0 audioplayer) {
        this.audioplayer = audioplayer;
    }

    @Override
    public final void run() {
        audioplayer.removeDialog(3);
        Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
