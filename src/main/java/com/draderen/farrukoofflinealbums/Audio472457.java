/*
 * Fills in AudioActivity's hooks for one album. The album id gives the playlist and cache file
 * names, and Audio472457_PlaylistManager supplies the load intent, the prefixes and the loaded
 * playlist. Resource getters feed the header and the expand request. The four factories build
 * per-track objects that showTrackInfo uses to report a lookup through dialog 2 or a toast.
 */
package com.draderen.farrukoofflinealbums;

import android.app.Service;
import android.content.Intent;

/**
 * The album screen of audio472457.
 */
public class Audio472457 extends AudioActivity {
    @Override
    String getAlbumId() { return "audio472457"; }

    @Override
    Class<? extends Service> getPlaylistService() { return Audio472457_PlaylistManager.class; }

    @Override
    Intent createLoadIntent(String filename) { return Audio472457_PlaylistManager.createLoadIntent(this, filename); }

    @Override
    String getActionPrefix() { return Audio472457_PlaylistManager.getActionPrefix(); }

    /**
     * Here the extra prefix comes from the manager's EXTRA_PREFIX constant, not from a literal
     * string.
     */
    @Override
    String getExtraPrefix() { return Audio472457_PlaylistManager.EXTRA_PREFIX; }

    /**
     * Whatever the manager has loaded, or null, is shown directly in onCreate and again after a
     * loaded or expanded broadcast.
     */
    @Override
    Playlist getCurrentPlaylist() { return Audio472457_PlaylistManager.getLoadedPlaylist(); }

    @Override
    void setCurrentPlaylist(Playlist playlist) { Audio472457_PlaylistManager.setLoadedPlaylist(playlist); }

    @Override
    boolean isLoadingOrExpanding() {
        return Audio472457_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    int getTitleId() { return R.string.audio472457_title; }

    @Override
    int getArtistId() { return R.string.audio472457_artist; }

    @Override
    int getDescriptionId() { return R.string.audio472457_description; }

    @Override
    int getCoverId() { return R.drawable.audio472457_cover; }

    @Override
    int getFilesId() { return R.array.audio472457_files; }

    @Override
    int getTitlesId() { return R.array.audio472457_titles; }

    @Override
    int getDescriptionsId() { return R.array.audio472457_descriptions; }

    @Override
    int getTrackTypesId() { return R.array.audio472457_track_types; }

    /**
     * A new listener is made for each lookup started from the track actions dialog. It is passed
     * to ItemLookup in lookUpTrackInfo.
     */
    @Override
    ItemLookup.ItemListener createItemListener(AudioItem item) { return new Audio472457ItemListener(this, item); }

    @Override
    TrackInfoCallback createTrackInfoCallback(AudioItem item) { return new Audio472457TrackInfoCallback(this, item); }

    /**
     * Chosen by showTrackInfo when the result has not failed but its path is null.
     */
    @Override
    Runnable createResetRunnable(AudioItem item) { return new Audio472457ResetRunnable(this, item); }

    /**
     * Chosen by showTrackInfo when the result is marked failed. This case is checked first.
     */
    @Override
    Runnable createErrorRunnable() { return new Audio472457ErrorRunnable(this); }
}
