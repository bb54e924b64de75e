/*
 * Closes dialog 3 on the held Audio472455 and shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.draderen.farrukoofflinealbums;

import android.widget.Toast;

final class Audio472455ErrorRunnable implements Runnable {

	final Audio472455 audio;
	
	Audio472455ErrorRunnable( Audio472455 audio )
	{
		this.audio = audio;
	}
	
	@Override
	public final void run()
	{
		audio.removeDialog( 3 );
		Toast.makeText( audio , R.string.unable_to_get_track_info , Toast.LENGTH_LONG ).show();
	}

}
