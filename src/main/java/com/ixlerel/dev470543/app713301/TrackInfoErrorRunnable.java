/*
 * Error path of a track-info fetch. It removes the progress dialog by its id and shows a long
 * toast with unable_to_get_track_info, using the player as the toast's Context.
 */
package com.ixlerel.dev470543.app713301;

import android.widget.Toast;

/**
 * Closes the progress dialog and reports with a long toast that track info could not be fetched.
 */
final class TrackInfoErrorRunnable
    implements Runnable {
    final Audioplayer_1588299246_39769b8af1 player;

    TrackInfoErrorRunnable(final Audioplayer_1588299246_39769b8af1 player) {
        this.player = player;
    }

    @Override
    public final void run() {
        player.removeDialog(Audioplayer_1588299246_39769b8af1.DIALOG_GETTING_TRACK_INFO);
        // Toast.makeText needs a Looper on the calling thread, so run() must execute on such a
        // thread, for example the main one.
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }
}
