package com.ixlerel.dev470543.app713301;

final class Audioplayer_1588300412_98e306e06a$17 implements TrackInfoListener {
	final Audioplayer_1588300412_98e306e06a player;
	final AudioItem item;
	
	Audioplayer_1588300412_98e306e06a$17(final Audioplayer_1588300412_98e306e06a player, final AudioItem item) {
		this.player = player;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo info) {
    	// Dialog 3 is removed before dialog 2 is shown.
    	player.removeDialog(3);
    	player.hideProgress();
    	player.trackTitle = item.title;
    	// Null info blanks artist, album and genre, so values from an earlier track do not remain.
    	if (info != null) {
        	player.trackArtist = info.artist;
        	player.trackAlbum = info.album;
        	player.trackGenre = info.genre;
    	} 
    	else
    	{
    		player.trackArtist = "";
    		player.trackAlbum = "";
    		player.trackGenre = "";
    	}
    	player.trackComment = "";
    	player.trackDescription = item.description;
    	player.updateTrackInfo();
    	player.showingTrackInfo = true;
    	// This runs after all fields and updateTrackInfo are set.
    	player.prepareTrackInfoDialog();
    	player.showDialog(2);
	}
}
