package com.draderen.farrukoofflinealbums;

/**
 * Fills the same fields as the null-metadata path of Audio472461$17, but calls access$5500 before
 * setting them rather than after.
 */
final class Audio472461$18 implements Runnable {
    final Audio472461 audio;
    final AudioItem item;

    Audio472461$18(Audio472461 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio472461.access$5300(audio);

        Audio472461.access$5500(audio);
        audio.trackInfoTitle = this.item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoGenre = "";
        audio.trackInfoComment = "";
        
        audio.trackInfoFileName = this.item.fileName;
        Audio472461.access$5100(audio);

        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
