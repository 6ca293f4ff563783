/*
 * Fallback that opens the owner's info dialog from the stored track alone. Every field other than
 * title and description is blanked, so no earlier track's values remain.
 */
package com.ixlerel.dev470543.app713301;

final class Audioplayer_1588299478_9e29fed506_ShowTrackInfoRunnable implements Runnable {
	final Audioplayer_1588299478_9e29fed506 owner;
	final AudioItem track;

	Audioplayer_1588299478_9e29fed506_ShowTrackInfoRunnable(Audioplayer_1588299478_9e29fed506 owner, AudioItem track) {
		this.owner = owner;
		this.track = track;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.onTrackInfoRetrieved();
		// Here prepareTrackInfoDialog runs before the fields change, whereas the listener calls it
		// after.
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = track.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";

		owner.trackInfoDescription = track.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
