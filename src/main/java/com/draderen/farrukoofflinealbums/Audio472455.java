/*
 * Supplies AudioActivity with everything specific to one album. That includes its id for file
 * names, the Audio472455_PlaylistManager service and the playlist the manager holds, the string,
 * drawable and array resource ids, and factories for the listener and the runnables. The base
 * class uses these hooks to load or expand the playlist, draw the header and track list, and route
 * track-info lookups.
 */
package com.draderen.farrukoofflinealbums;

import android.app.Service;
import android.content.Intent;

/**
 * The album screen of audio472455.
 */
public class Audio472455 extends AudioActivity {
    @Override
    String getAlbumId() { return "audio472455"; }

    @Override
    Class<? extends Service> getPlaylistService() { return Audio472455_PlaylistManager.class; }

    @Override
    Intent createLoadIntent(String filename) { return Audio472455_PlaylistManager.createLoadIntent(this, filename); }

    @Override
    String getActionPrefix() { return Audio472455_PlaylistManager.getActionPrefix(); }

    /**
     * The expand intent's int and boolean extras are all keyed by this literal prefix followed by
     * the extra's name.
     */
    @Override
    String getExtraPrefix() { return "com.example.farrukoofflinealbums.PlaylistManager.extra."; }

    @Override
    Playlist getCurrentPlaylist() { return Audio472455_PlaylistManager.getCurrentPlaylist(); }

    /**
     * expandPlaylist stores a skeletal playlist here, holding only title, artist, description and
     * artwork, before it starts the EXPAND service call.
     */
    @Override
    void setCurrentPlaylist(Playlist playlist) { Audio472455_PlaylistManager.setCurrentPlaylist(playlist); }

    @Override
    boolean isLoadingOrExpanding() {
        return Audio472455_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    int getTitleId() { return R.string.audio472455_title; }

    @Override
    int getArtistId() { return R.string.audio472455_artist; }

    @Override
    int getDescriptionId() { return R.string.audio472455_description; }

    @Override
    int getCoverId() { return R.drawable.audio472455_cover; }

    /**
     * This id and the next three are sent as int extras of the expand intent, together with the
     * playlist file name.
     */
    @Override
    int getFilesId() { return R.array.audio472455_files; }

    @Override
    int getTitlesId() { return R.array.audio472455_titles; }

    @Override
    int getDescriptionsId() { return R.array.audio472455_descriptions; }

    @Override
    int getTrackTypesId() { return R.array.audio472455_track_types; }

    @Override
    ItemLookup.ItemListener createItemListener(AudioItem item) { return new Audio472455ItemListener(this, item); }

    @Override
    TrackInfoCallback createTrackInfoCallback(AudioItem item) { return new Audio472455TrackInfoCallback(this, item); }

    @Override
    Runnable createResetRunnable(AudioItem item) { return new Audio472455ResetRunnable(this, item); }

    @Override
    Runnable createErrorRunnable() { return new Audio472455ErrorRunnable(this); }
}
