/*
 * Holds only the player. A run touches no trackInfo field and does not set showingTrackInfo, so
 * whatever the player showed before stays as it was.
 */
package com.ixlerel.dev470543.app713301;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and tells the user the track info could not be fetched.
 */
final class Audioplayer_1588300144_197a7a5569_TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1588300144_197a7a5569 outer;

    Audioplayer_1588300144_197a7a5569_TrackInfoErrorRunnable(final Audioplayer_1588300144_197a7a5569 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
