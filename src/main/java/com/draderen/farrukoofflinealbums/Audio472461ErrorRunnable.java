/*
 * Dismisses dialog 3 on audio and shows a long toast saying the track info could not be fetched.
 */
package com.draderen.farrukoofflinealbums;

import android.widget.Toast;

final class Audio472461ErrorRunnable implements Runnable {
    final Audio472461 audio;

    Audio472461ErrorRunnable(Audio472461 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
