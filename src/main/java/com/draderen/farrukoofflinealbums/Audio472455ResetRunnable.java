package com.draderen.farrukoofflinealbums;

final class Audio472455ResetRunnable implements Runnable {

	final Audio472455 audio;
	final AudioItem item;
	
	Audio472455ResetRunnable( Audio472455 audio , AudioItem item )
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		// Ends in the same state as a null result in the track info callback, but the views
		// refresh before the fields are filled.
		audio.removeDialog( 3 );
		audio.resetTrackInfo();
		audio.refreshViews();
		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoGenre = "";
		audio.infoComment = "";
		audio.infoDescription = item.description;
		audio.applyTrackInfo();
		audio.infoReady = true;
		audio.showDialog( 2 );
	}

}
