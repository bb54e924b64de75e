package com.draderen.farrukoofflinealbums;

final class Audio472455TrackInfoCallback implements TrackInfoCallback {

	final Audio472455 audio;
	final AudioItem item;
	
	Audio472455TrackInfoCallback( Audio472455 audio , AudioItem item )
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo( TrackInfo trackInfo )
	{
		// A null trackInfo leaves artist, album and year empty. Title and path always come
		// from the item, and trackInfoShown is set before clearPendingState runs.
		audio.removeDialog( 3 );
		audio.resetTrackInfo();
		audio.trackTitle = item.title;

		if( trackInfo != null )
		{
			audio.trackArtist = trackInfo.artist;
			audio.trackAlbum = trackInfo.album;
			audio.trackYear = trackInfo.year;
		}
		else
		{
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}
		
		audio.trackComment = "";
		audio.trackPath = item.path;
		audio.refreshDialogFields();
		audio.trackInfoShown = true;
		audio.clearPendingState();
		audio.showDialog( 2 );
	}

}
