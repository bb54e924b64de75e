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
		// A null trackInfo leaves artist, album and genre empty. Title and description always come
		// from the item, and infoReady is set before the views refresh.
		audio.removeDialog( 3 );
		audio.resetTrackInfo();
		audio.infoTitle = item.title;

		if( trackInfo != null )
		{
			audio.infoArtist = trackInfo.artist;
			audio.infoAlbum = trackInfo.album;
			audio.infoGenre = trackInfo.genre;
		}
		else
		{
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoGenre = "";
		}
		
		audio.infoComment = "";
		audio.infoDescription = item.description;
		audio.applyTrackInfo();
		audio.infoReady = true;
		audio.refreshViews();
		audio.showDialog( 2 );
	}

}
