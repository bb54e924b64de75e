package com.draderen.farrukoofflinealbums;

final class Audio472459$16 implements ItemLookup.ItemListener {
    @Override
    public final void onResult(ItemResult result) {
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 keep the message; any other error code is ignored.
        if (i == -3 || i == -1) {
            outer.errorMessage = s;
            return;
        }
    }

    final Audio472459 outer;
    final AudioItem item;

    Audio472459$16(Audio472459 audio, AudioItem audioitem) {
        super();
        outer = audio;
        item = audioitem;
    }
}
