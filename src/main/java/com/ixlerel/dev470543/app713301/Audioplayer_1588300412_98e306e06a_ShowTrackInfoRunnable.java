/*
 * Shows the track-info dialog for an item whose tags are unknown: it takes title and description
 * from the item and blanks artist, album, year and Shoutcast.
 */
package com.ixlerel.dev470543.app713301;

/**
 * Same result as the listener with null info, except prepareTrackInfoDialog runs before the fields
 * are set.
 */
final class Audioplayer_1588300412_98e306e06a_ShowTrackInfoRunnable implements Runnable {
	final Audioplayer_1588300412_98e306e06a player;
	final AudioItem item;
	
	Audioplayer_1588300412_98e306e06a_ShowTrackInfoRunnable(final Audioplayer_1588300412_98e306e06a player, final AudioItem item) {
		this.player = player;
		this.item = item;
	}
	
	@Override
	public final void run() {
		player.removeDialog(3);
    	player.onTrackInfoRetrieved();
    	player.prepareTrackInfoDialog();
    	player.trackInfoTitle = item.title;
    	player.trackInfoArtist = "";
    	player.trackInfoAlbum = "";
    	player.trackInfoYear = "";
    	player.trackInfoShoutcast = "";
    	player.trackInfoDescription = item.description;
    	// The views are refreshed only after every field is written, so none keeps a value from an
    	// earlier track.
    	player.updateTrackInfoViews();
    	player.showingTrackInfo = true;
    	player.showDialog(2);
	}
}
