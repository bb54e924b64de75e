/*
 * Connects one album to the generic album screen. The id, the Audio472459_PlaylistManager service
 * and its loaded-playlist state, and the album's string, drawable and array ids are returned for
 * AudioActivity to use when it loads, expands or shows the playlist. The factory methods create
 * per-track objects that report lookup results back to this activity.
 */
package com.draderen.farrukoofflinealbums;

import android.app.Service;
import android.content.Intent;

/**
 * The album screen of audio472459.
 */
public class Audio472459 extends AudioActivity {
    @Override
    String getAlbumId() { return "audio472459"; }

    /**
     * expandPlaylist addresses its EXPAND intent to this service class, with the action built as
     * prefix + "action.EXPAND".
     */
    @Override
    Class<? extends Service> getPlaylistService() { return Audio472459_PlaylistManager.class; }

    @Override
    Intent createLoadIntent(String filename) { return Audio472459_PlaylistManager.createLoadIntent(this, filename); }

    @Override
    String getActionPrefix() { return Audio472459_PlaylistManager.getActionPrefix(); }

    /**
     * expandPlaylist joins this prefix with FILES_RES_ID, TITLES_RES_ID, DESCRIPTIONS_RES_ID,
     * TRACK_TYPES_RES_ID, FILENAME and SAVE_AFTER_EXPANDING to key its extras.
     */
    @Override
    String getExtraPrefix() { return "com.sampledev.farrukoofflinealbums.PlaylistManager.extra."; }

    /**
     * A non-null value here lets onCreate show the list at once without starting a load.
     */
    @Override
    Playlist getCurrentPlaylist() { return Audio472459_PlaylistManager.getLoadedPlaylist(); }

    @Override
    void setCurrentPlaylist(Playlist playlist) { Audio472459_PlaylistManager.setLoadedPlaylist(playlist); }

    @Override
    boolean isLoadingOrExpanding() {
        // isLoading counts EXPANDING too.
        return Audio472459_PlaylistManager.isLoading(this);
    }

    @Override
    int getTitleId() { return R.string.audio472459_title; }

    @Override
    int getArtistId() { return R.string.audio472459_artist; }

    @Override
    int getDescriptionId() { return R.string.audio472459_description; }

    @Override
    int getCoverId() { return R.drawable.audio472459_cover; }

    @Override
    int getFilesId() { return R.array.audio472459_files; }

    @Override
    int getTitlesId() { return R.array.audio472459_titles; }

    @Override
    int getDescriptionsId() { return R.array.audio472459_descriptions; }

    @Override
    int getTrackTypesId() { return R.array.audio472459_track_types; }

    @Override
    ItemLookup.ItemListener createItemListener(AudioItem item) { return new Audio472459ItemListener(this, item); }

    /**
     * The callback receives result.info, which may be null, and it blanks artist, album and year
     * in that case.
     */
    @Override
    TrackInfoCallback createTrackInfoCallback(AudioItem item) { return new Audio472459TrackInfoCallback(this, item); }

    @Override
    Runnable createResetRunnable(AudioItem item) { return new Audio472459ResetRunnable(this, item); }

    @Override
    Runnable createErrorRunnable() { return new Audio472459ErrorRunnable(this); }
}
