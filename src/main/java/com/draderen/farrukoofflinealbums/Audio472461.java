/*
 * Adapts AudioActivity to one album. It returns the album id, the Audio472461_PlaylistManager
 * service with its load-intent builder, its prefix and its last-playlist state, plus the album's
 * resource ids and callback factories. The base class relies on these hooks to fetch or expand the
 * playlist, render the album, and finish track-info lookups with dialog 2 or an error toast.
 */
package com.draderen.farrukoofflinealbums;

import android.app.Service;
import android.content.Intent;

/**
 * The album screen of audio472461.
 */
public class Audio472461 extends AudioActivity {
    @Override
    String getAlbumId() { return "audio472461"; }

    @Override
    Class<? extends Service> getPlaylistService() { return Audio472461_PlaylistManager.class; }

    /**
     * The manager builds the intent that onCreate starts to load "audio472461.playlist".
     */
    @Override
    Intent createLoadIntent(String filename) { return Audio472461_PlaylistManager.buildLoadIntent(this, filename); }

    /**
     * This prefix builds the four broadcast actions in the playlist filter and the EXPAND action,
     * so it must match the actions the manager broadcasts.
     */
    @Override
    String getActionPrefix() { return Audio472461_PlaylistManager.getPrefix(); }

    @Override
    String getExtraPrefix() { return "com.example.farrukoofflinealbums.PlaylistManager.extra."; }

    /**
     * The manager's last playlist is shown in onCreate when set. Otherwise a load is started if
     * none is already running.
     */
    @Override
    Playlist getCurrentPlaylist() { return Audio472461_PlaylistManager.getLastPlaylist(); }

    @Override
    void setCurrentPlaylist(Playlist playlist) { Audio472461_PlaylistManager.setLastPlaylist(playlist); }

    @Override
    boolean isLoadingOrExpanding() {
        // isLoading counts EXPANDING too.
        return Audio472461_PlaylistManager.isLoading(this);
    }

    @Override
    int getTitleId() { return R.string.audio472461_title; }

    @Override
    int getArtistId() { return R.string.audio472461_artist; }

    @Override
    int getDescriptionId() { return R.string.audio472461_description; }

    @Override
    int getCoverId() { return R.drawable.audio472461_cover; }

    @Override
    int getFilesId() { return R.array.audio472461_files; }

    @Override
    int getTitlesId() { return R.array.audio472461_titles; }

    @Override
    int getDescriptionsId() { return R.array.audio472461_descriptions; }

    @Override
    int getTrackTypesId() { return R.array.audio472461_track_types; }

    @Override
    ItemLookup.ItemListener createItemListener(AudioItem item) { return new Audio472461ItemListener(this, item); }

    @Override
    TrackInfoCallback createTrackInfoCallback(AudioItem item) { return new Audio472461TrackInfoCallback(this, item); }

    /**
     * Picked when the lookup neither failed nor returned a path. It shows dialog 2 with only the
     * track's title and path.
     */
    @Override
    Runnable createResetRunnable(AudioItem item) { return new Audio472461ResetRunnable(this, item); }

    @Override
    Runnable createErrorRunnable() { return new Audio472461ErrorRunnable(this); }
}
