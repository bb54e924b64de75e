/*
 * Runnable that fills the activity's track fields from the audio item alone, giving its title and
 * path with a blank artist, album, year and comment. It then refreshes the dialog fields, marks
 * the info as shown and opens dialog 2 after removing dialog 3.
 */
package com.draderen.farrukoofflinealbums;

final class Audio472457ResetRunnable implements Runnable {
    final Audio472457 activity;
    final AudioItem audioItem;

   Audio472457ResetRunnable(Audio472457 activity, AudioItem audioItem) {
      this.activity = activity;
      this.audioItem = audioItem;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      this.activity.resetTrackInfo();
      this.activity.clearPendingState();
      this.activity.trackTitle = this.audioItem.title;
      this.activity.trackArtist = "";
      this.activity.trackAlbum = "";
      this.activity.trackYear = "";
      this.activity.trackComment = "";
      this.activity.trackPath = this.audioItem.path;
      this.activity.refreshDialogFields();
      this.activity.trackInfoShown = true;
      this.activity.showDialog(2);
   }
}
