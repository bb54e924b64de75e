/*
 * Runs when a lookup result failed. It removes progress dialog 3, then shows a long toast in place
 * of track info.
 */
package com.draderen.farrukoofflinealbums;

import android.widget.Toast;

final class Audio472452ErrorRunnable implements Runnable {
	final Audio472452 audio;
	
	Audio472452ErrorRunnable(Audio472452 audio) {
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
