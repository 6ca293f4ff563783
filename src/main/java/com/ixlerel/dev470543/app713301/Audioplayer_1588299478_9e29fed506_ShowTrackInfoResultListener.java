/*
 * Holds the owner and track fixed at construction, so each result stays tied to the track the
 * request was made for.
 */
package com.ixlerel.dev470543.app713301;

/**
 * Hands live stream results for one track back to owner.
 */
final class Audioplayer_1588299478_9e29fed506_ShowTrackInfoResultListener implements LiveStreamInfoTask.LoadListener {
	final Audioplayer_1588299478_9e29fed506 owner;
	final AudioItem track;

	Audioplayer_1588299478_9e29fed506_ShowTrackInfoResultListener(Audioplayer_1588299478_9e29fed506 owner, AudioItem track) {
		this.owner = owner;
		this.track = track;
	}

	@Override
	public final void onLoaded(LoadResult result) {
		owner.showTrackInfo(track, result);
	}

	/**
	 * Only codes -3 and -1 keep the html in owner.lastBadHtml. Other warning codes are ignored.
	 */
	@Override
	public final void onError(String html, int error) {
		// Keep the html that caused the error
		if (error == -3 || error == -1) {
			// A later matching error replaces the stored html, and earlier values are not kept.
			owner.lastBadHtml = html;
		}
	}

}
