/*
 * Ends a track-info lookup that failed, using the player itself as the Context for the toast.
 */
package com.ixlerel.dev470543.app713301;

import android.widget.Toast;

final class Audioplayer_1588300412_98e306e06a_TrackInfoErrorRunnable implements Runnable {
	final Audioplayer_1588300412_98e306e06a player;
	
	Audioplayer_1588300412_98e306e06a_TrackInfoErrorRunnable(final Audioplayer_1588300412_98e306e06a player) {
		this.player = player;
	}
	
	@Override
	public final void run() {
		// Only removes dialog 3 and shows a long toast; the track fields are left unchanged.
		player.removeDialog(3);
    	Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
