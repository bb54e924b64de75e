package com.draderen.farrukoofflinealbums;

final class Audio472452$18 implements Runnable {
	final Audio472452 audio;
	final AudioItem item;
	
	Audio472452$18(Audio472452 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Audio472452.access$5300(this.audio);
		Audio472452.access$5500(this.audio);
		this.audio.trackTitle = this.item.title;
		this.audio.trackArtist = "";
		this.audio.trackAlbum = "";
		this.audio.trackYear = "";
		this.audio.trackComment = "";
		this.audio.trackPath = this.item.path;
		Audio472452.access$5100(this.audio);
		this.audio.trackInfoShown = true;
		this.audio.showDialog(2);
	}
}
