package com.draderen.farrukoofflinealbums;

/**
 * Told the tags of a downloaded track, on the UI thread.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
