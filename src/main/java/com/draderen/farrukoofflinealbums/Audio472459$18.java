package com.draderen.farrukoofflinealbums;

final class Audio472459$18 implements Runnable {
    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio472459.access$5300(outer);
        Audio472459.access$5500(outer);
        outer.infoTitle = item.title;
        // Only the title and path are known here. The other fields are reset to empty before
        // dialog 2 is shown.
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoComment = "";
        outer.infoPath = item.path;
        Audio472459.access$5100(outer);
        outer.trackInfoShown = true;
        outer.showDialog(2);
    }

    final Audio472459 outer;
    final AudioItem item;

    Audio472459$18(Audio472459 audio, AudioItem audioitem) {
        super();
        outer = audio;
        item = audioitem;
    }
}
