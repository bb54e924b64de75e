package com.draderen.farrukoofflinealbums;

/**
 * Track info lookup listener tied to one item. Results go to showTrackInfo for that item, and only
 * some server responses are recorded.
 */
final class Audio472461$16 implements ItemLookup.ItemListener {
    final Audio472461 audio;
    final AudioItem item;

    Audio472461$16(Audio472461 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(ItemResult result) {
        audio.showTrackInfo(this.item, result);
    }

    @Override
    public final void onServerResponse(String server, int response) {
        // only these two response codes record the server
        if (response != -3 && response != -1) {
            return;
        }
        audio.trackInfoServer = server;
    }
}
