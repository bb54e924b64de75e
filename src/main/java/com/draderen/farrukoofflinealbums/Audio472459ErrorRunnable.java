/*
 * Runs on the UI thread when showTrackInfo gets a failed result. It removes progress dialog 3 and
 * shows a long toast saying track info is unavailable.
 */
package com.draderen.farrukoofflinealbums;

import android.widget.Toast;

final class Audio472459ErrorRunnable implements Runnable {
    @Override
    public final void run() {
        outer.removeDialog(3);
        // Dialog 3 is closed first.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private final Audio472459 outer;

    Audio472459ErrorRunnable(Audio472459 audio) {
        super();
        outer = audio;
    }
}
