/*
 * Bridges an item lookup back to the activity: a result goes to showTrackInfo together with the
 * stored audio item, while an error only updates the activity's errorMessage field.
 */
package com.draderen.farrukoofflinealbums;

final class Audio472457ItemListener implements ItemLookup.ItemListener {
    final Audio472457 activity;
    final AudioItem audioItem;

   Audio472457ItemListener(Audio472457 activity, AudioItem audioItem) {
      this.activity = activity;
      this.audioItem = audioItem;
   }

   @Override
   public final void onResult(ItemResult result) {
      activity.showTrackInfo(audioItem, result);
   }

   @Override
   public final void onError(String message, int code) {
      // Only codes -3 and -1 carry a message to keep.
      if (code != -3 && code != -1) {
         return;
      }

      this.activity.errorMessage = message;
   }
}
