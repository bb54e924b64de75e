package com.draderen.farrukoofflinealbums;

/**
 * Swaps dialog 3 for dialog 2. Null metadata leaves artist, album and year as empty strings,
 * never null. Title and path always come from the item.
 */
final class Audio472461TrackInfoCallback implements TrackInfoCallback {
    final Audio472461 audio;
    final AudioItem item;

    Audio472461TrackInfoCallback(Audio472461 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo metadata) {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        
        audio.trackTitle = this.item.title;
        if (null != metadata) {
            audio.trackArtist = metadata.artist;
            audio.trackAlbum = metadata.album;
            audio.trackYear = metadata.year;
        } else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }
        audio.trackComment = "";
        audio.trackPath = this.item.path;
        audio.refreshDialogFields();
        audio.trackInfoShown = true;
        audio.clearPendingState();
        audio.showDialog(2);
    }
}
