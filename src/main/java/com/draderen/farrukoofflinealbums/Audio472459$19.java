package com.draderen.farrukoofflinealbums;

import android.widget.Toast;

final class Audio472459$19 implements Runnable {
    @Override
    public final void run() {
        outer.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG. Dialog 3 is closed first.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    private final Audio472459 outer;

    Audio472459$19(Audio472459 audio) {
        super();
        outer = audio;
    }
}
