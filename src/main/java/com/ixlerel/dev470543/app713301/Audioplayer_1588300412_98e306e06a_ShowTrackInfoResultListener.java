/*
 * Hands the result of a stream-status LoadTask to the player's showTrackInfo, together with the
 * AudioItem the task was started for.
 */
package com.ixlerel.dev470543.app713301;

/**
 * Forwards a successful load to the player. Errors are filtered before they are stored.
 */
final class Audioplayer_1588300412_98e306e06a_ShowTrackInfoResultListener implements LoadTask.LoadListener {
	final Audioplayer_1588300412_98e306e06a player;
	final AudioItem item;
	
	Audioplayer_1588300412_98e306e06a_ShowTrackInfoResultListener(final Audioplayer_1588300412_98e306e06a player, final AudioItem item) {
		this.player = player;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(final LoadResult result) {
		// LoadTask also calls this after an error, then with the shared LoadResult.empty(), so
		// showTrackInfo runs on failure too.
		this.player.showTrackInfo(item, result);
	}
	
	@Override
	public final void onError(final String errorMessage, final int errorCode) {
		// Only codes -3 and -1 keep the message; other codes change nothing.
		if ((errorCode == -3) || (errorCode == -1)) {
			// LoadTask passes the failed URL as the message, so lastBadHtml holds that URL.
			player.lastBadHtml = errorMessage;
		}
	}
		
}
