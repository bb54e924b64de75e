/*
 * Receives the TrackInfo for one AudioItem, then swaps dialog 3 for dialog 2 on the outer
 * Audio472459, showing the item's title and path with the returned artist, album and year.
 */
package com.draderen.farrukoofflinealbums;

final class Audio472459TrackInfoCallback implements TrackInfoCallback {
    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.trackTitle = item.title;
        // A null result blanks artist, album and year instead of dereferencing it, so dialog 2
        // still opens.
        if (trackinfo != null) {
            outer.trackArtist = trackinfo.artist;
            outer.trackAlbum = trackinfo.album;
            outer.trackYear = trackinfo.year;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        outer.trackComment = "";
        outer.trackPath = item.path;
        outer.refreshDialogFields();
        outer.trackInfoShown = true;
        outer.clearPendingState();
        outer.showDialog(2);
    }

    final Audio472459 outer;
    final AudioItem item;

    Audio472459TrackInfoCallback(Audio472459 audio, AudioItem audioitem) {
        super();
        outer = audio;
        item = audioitem;
    }
}
