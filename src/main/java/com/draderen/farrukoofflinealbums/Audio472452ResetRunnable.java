/*
 * Runs when a lookup result has no path. It closes dialog 3, drops the pending lookup, keeps only
 * the track's title and path, and blanks the other fields. Then it rebuilds the dialog text and
 * shows dialog 2.
 */
package com.draderen.farrukoofflinealbums;

final class Audio472452ResetRunnable implements Runnable {
	final Audio472452 audio;
	final AudioItem item;
	
	Audio472452ResetRunnable(Audio472452 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		this.audio.resetTrackInfo();
		this.audio.clearPendingState();
		this.audio.trackTitle = this.item.title;
		this.audio.trackArtist = "";
		this.audio.trackAlbum = "";
		this.audio.trackYear = "";
		this.audio.trackComment = "";
		this.audio.trackPath = this.item.path;
		this.audio.refreshDialogFields();
		this.audio.trackInfoShown = true;
		this.audio.showDialog(2);
	}
}
