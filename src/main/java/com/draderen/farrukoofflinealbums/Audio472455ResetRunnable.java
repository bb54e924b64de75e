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
		// Ends in the same state as a null result in the track info callback, but
		// clearPendingState runs before the fields are filled.
		audio.removeDialog( 3 );
		audio.resetTrackInfo();
		audio.clearPendingState();
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackComment = "";
		audio.trackPath = item.path;
		audio.refreshDialogFields();
		audio.trackInfoShown = true;
		audio.showDialog( 2 );
	}

}
