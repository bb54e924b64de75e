/*
 * Receives looked-up track info and copies it into the activity's track fields, taking the title
 * and path from the audio item and the artist, album and year from the info. The comment is always
 * blanked. It then refreshes the dialog fields, marks the info as shown, clears the pending state
 * and swaps dialog 3 for dialog 2.
 */
package com.draderen.farrukoofflinealbums;

final class Audio472457TrackInfoCallback implements TrackInfoCallback {
    final Audio472457 activity;

    final AudioItem audioItem;

    Audio472457TrackInfoCallback(Audio472457 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        this.activity.trackTitle = this.audioItem.title;
        // A null info still leads to the dialog, with the artist, album and year set to empty
        // strings.
        if (info != null) {
            this.activity.trackArtist = info.artist;
            this.activity.trackAlbum = info.album;
            this.activity.trackYear = info.year;
        } else {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackYear = "";
        }

        this.activity.trackComment = "";
        this.activity.trackPath = this.audioItem.path;
        this.activity.refreshDialogFields();
        this.activity.trackInfoShown = true;
        this.activity.clearPendingState();
        this.activity.showDialog(2);
    }
}
