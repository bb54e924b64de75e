/*
 * Fills the Audio471013 track fields from the item alone, keeping its title and path and blanking
 * artist, album, year and comment. It removes dialog 3 and clears pending state first, then
 * refreshes the dialog fields, marks track info shown and shows dialog 2.
 */
package com.draderen.farrukoofflinealbums;

final class Audio471013ResetRunnable implements Runnable {
	final Audio471013 audio;
	final AudioItem item;
	
	Audio471013ResetRunnable(Audio471013 audio, AudioItem item) {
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
