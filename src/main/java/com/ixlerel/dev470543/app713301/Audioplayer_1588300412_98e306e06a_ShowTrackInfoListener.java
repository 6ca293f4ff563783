/*
 * Fills the player's track-info fields from the TrackInfo it is handed and from the AudioItem
 * fixed at construction, then brings up dialog 2. Every field is written in one pass, so the
 * dialog never mixes values from two tracks.
 */
package com.ixlerel.dev470543.app713301;

final class Audioplayer_1588300412_98e306e06a_ShowTrackInfoListener implements TrackInfoListener {
	final Audioplayer_1588300412_98e306e06a player;
	final AudioItem item;
	
	Audioplayer_1588300412_98e306e06a_ShowTrackInfoListener(final Audioplayer_1588300412_98e306e06a player, final AudioItem item) {
		this.player = player;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo info) {
    	// Dialog 3 is removed before dialog 2 is shown.
    	player.removeDialog(3);
    	player.onTrackInfoRetrieved();
    	player.trackInfoTitle = item.title;
    	// Null info blanks artist, album and genre, so values from an earlier track do not remain.
    	if (info != null) {
        	player.trackInfoArtist = info.artist;
        	player.trackInfoAlbum = info.album;
        	player.trackInfoYear = info.genre;
    	} 
    	else
    	{
    		player.trackInfoArtist = "";
    		player.trackInfoAlbum = "";
    		player.trackInfoYear = "";
    	}
    	// The Shoutcast field is always blanked here, whatever the info holds.
    	player.trackInfoShoutcast = "";
    	player.trackInfoDescription = item.description;
    	player.updateTrackInfoViews();
    	player.showingTrackInfo = true;
    	// This runs after all fields and updateTrackInfoViews are set.
    	player.prepareTrackInfoDialog();
    	player.showDialog(2);
	}
}
