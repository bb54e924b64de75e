/*
 * Passes an item lookup's outcome to the held Audio472455: a result shows track info for the held
 * item, errors with code -3 or -1 store their message in errorMessage, and any other code is
 * ignored.
 */
package com.draderen.farrukoofflinealbums;

final class Audio472455ItemListener implements ItemLookup.ItemListener {

	final Audio472455 audio;
	final AudioItem item;
	
	Audio472455ItemListener( Audio472455 audio , AudioItem item )
	{
		this.audio = audio;
		this.item  = item;
	}
	
	@Override
	public final void onResult( ItemResult result )
	{
		audio.showTrackInfo( item , result );
	}

	@Override
	public final void onError( String message , int errorCode )
	{
		if( errorCode == -3 || errorCode == -1 )
		{
			audio.errorMessage = message;
		}
	}
}
