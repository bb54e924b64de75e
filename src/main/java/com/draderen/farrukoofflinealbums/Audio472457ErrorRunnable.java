/*
 * Runnable that removes the activity's dialog with id 3 and shows a long toast saying track info
 * could not be fetched.
 */
package com.draderen.farrukoofflinealbums;

import android.widget.Toast;

final class Audio472457ErrorRunnable implements Runnable {
    final Audio472457 activity;

   Audio472457ErrorRunnable(Audio472457 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
