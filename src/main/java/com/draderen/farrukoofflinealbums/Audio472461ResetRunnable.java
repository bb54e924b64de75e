package com.draderen.farrukoofflinealbums;

/**
 * Fills the same fields as the null-metadata path of Audio472461TrackInfoCallback, but calls
 * clearPendingState before setting them rather than after.
 */
final class Audio472461ResetRunnable implements Runnable {
    final Audio472461 audio;
    final AudioItem item;

    Audio472461ResetRunnable(Audio472461 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.resetTrackInfo();

        audio.clearPendingState();
        audio.trackTitle = this.item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackComment = "";
        
        audio.trackPath = this.item.path;
        audio.refreshDialogFields();

        audio.trackInfoShown = true;
        audio.showDialog(2);
    }
}
