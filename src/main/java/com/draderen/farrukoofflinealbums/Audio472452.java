/*
 * Plugs one album into AudioActivity. It does this through hooks that return the album id, the
 * Audio472452_PlaylistManager service and that manager's static playlist state, the ids of the
 * album's strings, cover and track arrays, and new callback objects bound to this activity. The
 * base class calls these hooks while loading or expanding the playlist and after each track-info
 * lookup.
 */
package com.draderen.farrukoofflinealbums;

import android.app.Service;
import android.content.Intent;

/**
 * The album screen of audio472452.
 */
public class Audio472452 extends AudioActivity {
    /**
     * Yields "audio472452.playlist" as the file to load and later to save after expanding, and
     * "audio472452.cache" as the cache file chosen on connect and on resume.
     */
    @Override
    String getAlbumId() { return "audio472452"; }

    @Override
    Class<? extends Service> getPlaylistService() { return Audio472452_PlaylistManager.class; }

    @Override
    Intent createLoadIntent(String filename) { return Audio472452_PlaylistManager.createLoadIntent(this, filename); }

    /**
     * Every playlist broadcast the screen filters on, and the EXPAND action, starts with this
     * prefix. For example, prefix + "broadcast.PLAYLIST_LOADED".
     */
    @Override
    String getActionPrefix() { return Audio472452_PlaylistManager.getActionPrefix(); }

    @Override
    String getExtraPrefix() { return "com.examplestudio.farrukoofflinealbums.PlaylistManager.extra."; }

    /**
     * Read in onCreate and again after each loaded or expanded broadcast. A null result leaves the
     * screen empty, because showPlaylist ignores null.
     */
    @Override
    Playlist getCurrentPlaylist() { return Audio472452_PlaylistManager.getCurrentPlaylist(); }

    @Override
    void setCurrentPlaylist(Playlist playlist) { Audio472452_PlaylistManager.setCurrentPlaylist(playlist); }

    @Override
    boolean isLoadingOrExpanding() {
        return Audio472452_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    int getTitleId() { return R.string.audio472452_title; }

    @Override
    int getArtistId() { return R.string.audio472452_artist; }

    @Override
    int getDescriptionId() { return R.string.audio472452_description; }

    @Override
    int getCoverId() { return R.drawable.audio472452_cover; }

    @Override
    int getFilesId() { return R.array.audio472452_files; }

    @Override
    int getTitlesId() { return R.array.audio472452_titles; }

    @Override
    int getDescriptionsId() { return R.array.audio472452_descriptions; }

    @Override
    int getTrackTypesId() { return R.array.audio472452_track_types; }

    @Override
    ItemLookup.ItemListener createItemListener(AudioItem item) { return new Audio472452ItemListener(this, item); }

    @Override
    TrackInfoCallback createTrackInfoCallback(AudioItem item) { return new Audio472452TrackInfoCallback(this, item); }

    @Override
    Runnable createResetRunnable(AudioItem item) { return new Audio472452ResetRunnable(this, item); }

    @Override
    Runnable createErrorRunnable() { return new Audio472452ErrorRunnable(this); }
}
