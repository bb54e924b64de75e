package com.draderen.farrukoofflinealbums;

final class Audio471013$18 implements Runnable {
	final Audio471013 audio;
	final AudioItem item;
	
	Audio471013$18(Audio471013 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Audio471013.access$5300(this.audio);
		Audio471013.access$5500(this.audio);
		// Without track details every field but title and path is blanked, so dialog 2 never shows
		// stale values.
		this.audio.trackTitle = this.item.title;
		this.audio.trackArtist = "";
		this.audio.trackAlbum = "";
		this.audio.trackYear = "";
		this.audio.trackComment = "";
		this.audio.trackPath = this.item.path;
		Audio471013.access$5100(this.audio);
		this.audio.trackInfoShown = true;
		this.audio.showDialog(2);
	}
}
