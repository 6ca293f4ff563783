/*
 * Track info callback for the Audioplayer_1588299478_9e29fed506 player, bound to one owner and one
 * track. When info arrives it writes the owner's trackInfo fields from the track and the info,
 * refreshes the views and shows dialog 2.
 */
package com.ixlerel.dev470543.app713301;

final class Audioplayer_1588299478_9e29fed506_ShowTrackInfoListener implements TrackInfoListener {
	final Audioplayer_1588299478_9e29fed506 owner;
	final AudioItem track;

	Audioplayer_1588299478_9e29fed506_ShowTrackInfoListener(Audioplayer_1588299478_9e29fed506 owner, AudioItem track) {
		this.owner = owner;
		this.track = track;
	}

	/**
	 * Dialog 3 is removed before dialog 2 opens. A null ti blanks artist, album and year instead
	 * of leaving the previous track's values.
	 */
	@Override
	public final void onTrackInfo(TrackInfo ti) {
		owner.removeDialog(3);
		owner.onTrackInfoRetrieved();
		// Title and description always come from the track, never from the info.
		owner.trackInfoTitle = track.title;
		if (ti != null) {
			owner.trackInfoArtist = ti.artist;
			owner.trackInfoAlbum = ti.album;
			owner.trackInfoYear = ti.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Shoutcast is cleared on every call, whatever the info holds.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = track.description;
		owner.updateTrackInfoViews();

		// Open the dialog showing the retrieved info
		owner.showingTrackInfo = true;
		// showingTrackInfo is set before the dialog is prepared and shown.
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}

}
