/*
 * Failure callback for the owner's track info request. It removes dialog 3, shows the
 * unable_to_get_track_info string as a long toast and leaves every trackInfo field unchanged.
 */
package com.ixlerel.dev470543.app713301;

import android.widget.Toast;

final class Audioplayer_1588299478_9e29fed506_TrackInfoErrorRunnable implements Runnable {
	final Audioplayer_1588299478_9e29fed506 owner;

	Audioplayer_1588299478_9e29fed506_TrackInfoErrorRunnable(Audioplayer_1588299478_9e29fed506 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
