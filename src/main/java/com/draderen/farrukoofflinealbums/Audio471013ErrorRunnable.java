/*
 * Runs against the Audio471013 instance: removes dialog 3, then shows a long toast saying track
 * info could not be got.
 */
package com.draderen.farrukoofflinealbums;

import android.widget.Toast;

final class Audio471013ErrorRunnable implements Runnable {
	final Audio471013 audio;
	
	Audio471013ErrorRunnable(Audio471013 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Toast
				.makeText(this.audio, R.string.unable_to_get_track_info,
						Toast.LENGTH_LONG).show();
	}
}
