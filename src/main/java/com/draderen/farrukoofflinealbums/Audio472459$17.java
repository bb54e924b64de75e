package com.draderen.farrukoofflinealbums;

final class Audio472459$17 implements TrackInfoCallback {
    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        outer.removeDialog(3);
        Audio472459.access$5300(outer);
        outer.infoTitle = item.title;
        // A null trackinfo clears artist, album and year so nothing from an earlier track remains.
        // The comment is always cleared.
        if (trackinfo != null) {
            outer.infoArtist = trackinfo.artist;
            outer.infoAlbum = trackinfo.album;
            outer.infoYear = trackinfo.year;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        outer.infoComment = "";
        outer.infoPath = item.path;
        Audio472459.access$5100(outer);
        outer.trackInfoShown = true;
        Audio472459.access$5500(outer);
        // The dialog is shown last, after every field is set.
        outer.showDialog(2);
    }

    final Audio472459 outer;
    final AudioItem item;

    Audio472459$17(Audio472459 audio, AudioItem audioitem) {
        super();
        outer = audio;
        item = audioitem;
    }
}
