package com.draderen.farrukoofflinealbums;

/**
 * What an ItemLookup found: the downloaded file's path (null when the track is not downloaded),
 * its tags, and whether the lookup failed.
 */
class ItemResult {
    final String path;
    final TrackInfo info;
    final boolean failed;

    ItemResult(String path, TrackInfo info, boolean failed) {
        this.path = path;
        this.info = info;
        this.failed = failed;
    }
}
