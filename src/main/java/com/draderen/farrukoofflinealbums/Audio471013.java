/*
 * Ties one album to the shared album screen. Each hook gives AudioActivity this album's id and its
 * playlist manager service, plus the playlist state that the manager keeps in static methods. It
 * also gives the resource ids for the album's texts, cover and track arrays. The last four hooks
 * are factories for the objects that showTrackInfo chooses between after a lookup.
 */
package com.draderen.farrukoofflinealbums;

import android.app.Service;
import android.content.Intent;

/**
 * The album screen of audio471013.
 */
public class Audio471013 extends AudioActivity {
    @Override
    String getAlbumId() { return "audio471013"; }

    @Override
    Class<? extends Service> getPlaylistService() { return Audio471013_PlaylistManager.class; }

    @Override
    Intent createLoadIntent(String filename) { return Audio471013_PlaylistManager.createLoadIntent(this, filename); }

    @Override
    String getActionPrefix() { return Audio471013_PlaylistManager.getActionPrefix(); }

    /**
     * Each extra of the expand intent is keyed by this prefix plus a name such as FILES_RES_ID or
     * SAVE_AFTER_EXPANDING.
     */
    @Override
    String getExtraPrefix() { return "com.draderen.farrukoofflinealbums.PlaylistManager.extra."; }

    @Override
    Playlist getCurrentPlaylist() { return Audio471013_PlaylistManager.getCurrentPlaylist(); }

    @Override
    void setCurrentPlaylist(Playlist playlist) { Audio471013_PlaylistManager.setCurrentPlaylist(playlist); }

    @Override
    boolean isLoadingOrExpanding() {
        // onCreate starts a playlist load only when no playlist is held and this returns false, so
        // a screen recreated mid-load does not start a second one.
        return Audio471013_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    int getTitleId() { return R.string.audio471013_title; }

    @Override
    int getArtistId() { return R.string.audio471013_artist; }

    @Override
    int getDescriptionId() { return R.string.audio471013_description; }

    @Override
    int getCoverId() { return R.drawable.audio471013_cover; }

    @Override
    int getFilesId() { return R.array.audio471013_files; }

    @Override
    int getTitlesId() { return R.array.audio471013_titles; }

    @Override
    int getDescriptionsId() { return R.array.audio471013_descriptions; }

    @Override
    int getTrackTypesId() { return R.array.audio471013_track_types; }

    @Override
    ItemLookup.ItemListener createItemListener(AudioItem item) { return new Audio471013ItemListener(this, item); }

    @Override
    TrackInfoCallback createTrackInfoCallback(AudioItem item) { return new Audio471013TrackInfoCallback(this, item); }

    @Override
    Runnable createResetRunnable(AudioItem item) { return new Audio471013ResetRunnable(this, item); }

    @Override
    Runnable createErrorRunnable() { return new Audio471013ErrorRunnable(this); }
}
