/*
 * Replaces dialog 3 with dialog 2 on the outer Audio472459, filling the track fields from the
 * AudioItem's title and path and blank strings for artist, album, year and comment.
 */
package com.draderen.farrukoofflinealbums;

final class Audio472459ResetRunnable implements Runnable {
    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.clearPendingState();
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackComment = "";
        outer.trackPath = item.path;
        // Runs only after all fields are assigned, so dialog 2 shows the new values.
        outer.refreshDialogFields();
        outer.trackInfoShown = true;
        outer.showDialog(2);
    }

    final Audio472459 outer;
    final AudioItem item;

    Audio472459ResetRunnable(Audio472459 audio, AudioItem audioitem) {
        super();
        outer = audio;
        item = audioitem;
    }
}
