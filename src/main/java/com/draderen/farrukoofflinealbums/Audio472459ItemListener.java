/*
 * Lookup listener for one track of this album. Each result is passed with that track to
 * showTrackInfo, which moves to the UI thread. onError changes nothing but the activity's
 * errorMessage.
 */
package com.draderen.farrukoofflinealbums;

final class Audio472459ItemListener implements ItemLookup.ItemListener {
    @Override
    public final void onResult(ItemResult result) {
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 keep the message; any other error code is ignored.
        if (code == -3 || code == -1) {
            outer.errorMessage = message;
        }
    }

    final Audio472459 outer;
    final AudioItem item;

    Audio472459ItemListener(Audio472459 audio, AudioItem audioitem) {
        super();
        outer = audio;
        item = audioitem;
    }
}
