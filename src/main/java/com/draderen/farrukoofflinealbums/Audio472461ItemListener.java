package com.draderen.farrukoofflinealbums;

/**
 * Track info lookup listener tied to one item. Results go to showTrackInfo for that item, and only
 * some errors are recorded.
 */
final class Audio472461ItemListener implements ItemLookup.ItemListener {
    final Audio472461 audio;
    final AudioItem item;

    Audio472461ItemListener(Audio472461 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(ItemResult result) {
        audio.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String message, int code) {
        // only these two error codes record the message
        if (code != -3 && code != -1) {
            return;
        }
        audio.errorMessage = message;
    }
}
