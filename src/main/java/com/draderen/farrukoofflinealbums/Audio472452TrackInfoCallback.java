/*
 * Runs when a lookup found a path, replacing progress dialog 3 with dialog 2. Title and path come
 * from the track. Artist, album and year come from info, or are empty strings when info is null,
 * and the comment is blanked. All fields are set before refreshDialogFields builds the text.
 */
package com.draderen.farrukoofflinealbums;

final class Audio472452TrackInfoCallback implements TrackInfoCallback {
	final Audio472452 audio;
	final AudioItem item;
	
	Audio472452TrackInfoCallback(Audio472452 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.audio.removeDialog(3);
		this.audio.resetTrackInfo();
		this.audio.trackTitle = this.item.title;
		if (info != null) {
			this.audio.trackArtist = info.artist;
			this.audio.trackAlbum = info.album;
			this.audio.trackYear = info.year;
		} else {
			this.audio.trackArtist = "";
			this.audio.trackAlbum = "";
			this.audio.trackYear = "";
		}
		this.audio.trackComment = "";
		this.audio.trackPath = this.item.path;

		this.audio.refreshDialogFields();
        this.audio.trackInfoShown = true;
		this.audio.clearPendingState();
		this.audio.showDialog(2);
	}
}
