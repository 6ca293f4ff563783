package com.ixlerel.dev470543.app713301;

/**
 * Hands live stream results for one track back to owner.
 */
final class Audioplayer_1588299478_9e29fed506$16 implements LiveStreamInfoTask.ResultListener {
	final Audioplayer_1588299478_9e29fed506 owner;
	final AudioItem track;

	Audioplayer_1588299478_9e29fed506$16(Audioplayer_1588299478_9e29fed506 owner, AudioItem track) {
		this.owner = owner;
		this.track = track;
	}

	@Override
	public final void onLoadFinished(LoadResult result) {
		owner.handleLiveStreamInfo(track, result);
	}

	/**
	 * Only codes -3 and -1 keep the html in owner.lastBadHtml. Other warning codes are ignored.
	 */
	@Override
	public final void onLoadWarning(String html, int error) {
		// Keep the html that caused the error
		if (error == -3 || error == -1) {
			owner.lastBadHtml = html;
		}
	}

}
