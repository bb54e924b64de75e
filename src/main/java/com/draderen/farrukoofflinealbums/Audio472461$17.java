package com.draderen.farrukoofflinealbums;

/**
 * Swaps dialog 3 for dialog 2. Null metadata leaves artist, album and genre as empty strings,
 * never null. Title and file name always come from the item.
 */
final class Audio472461$17 implements TrackInfoCallback {
    final Audio472461 audio;
    final AudioItem item;

    Audio472461$17(Audio472461 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo metadata) {
        audio.removeDialog(3);
        Audio472461.access$5300(audio);
        
        audio.trackInfoTitle = this.item.title;
        if (null != metadata) {
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoGenre = metadata.genre;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoGenre = "";
        }
        audio.trackInfoComment = "";
        audio.trackInfoFileName = this.item.fileName;
        Audio472461.access$5100(audio);
        audio.showingTrackInfo = true;
        Audio472461.access$5500(audio);
        audio.showDialog(2);
    }
}
