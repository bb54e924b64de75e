/*
 * Reads the artist, album and year tags of a track's downloaded file on a thread of its own. It
 * asks the cache service whether the track's URL is cached, takes the cached file path and hands
 * it to MediaMetadataRetriever. Each run ends with exactly one onResult; on a failure onError
 * comes first, with code -1 when there is no service and -3 when the file cannot be read.
 */
package com.draderen.farrukoofflinealbums;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Finds a track's downloaded file through the cache service and reads its tags, on its own
 * thread. The listener hears onError first when something fails, then onResult.
 */
class ItemLookup extends Thread {

    interface ItemListener {
        void onResult(ItemResult result);

        void onError(String message, int code);
    }

    private final AudioCacheService cacheService;
    private final AudioItem item;
    private final ItemListener listener;

    ItemLookup(AudioCacheService cacheService, AudioItem item, ItemListener listener) {
        this.cacheService = cacheService;
        this.item = item;
        this.listener = listener;
    }

    @Override
    public void run() {
        if (cacheService == null) {
            listener.onError("No cache service", -1);
            listener.onResult(new ItemResult(null, null, true));
            return;
        }
        // Not being cached is no failure: the result has neither path nor tags and failed is
        // false.
        if (!cacheService.isInCache(item.path)) {
            listener.onResult(new ItemResult(null, null, false));
            return;
        }
        String path = cacheService.getFilePath(item.path);
        ItemResult result;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            TrackInfo info = new TrackInfo();
            info.artist = getTag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = getTag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = getTag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
            result = new ItemResult(path, info, false);
        } catch (RuntimeException e) {
            // setDataSource throws IllegalArgumentException for a file it cannot read.
            listener.onError(e.getMessage(), -3);
            // The path is still reported so the caller knows which file failed, but there are no
            // tags.
            result = new ItemResult(path, null, true);
        } finally {
            // The retriever is released on both the success and the failure path; an IOException
            // from release is only printed and the result is still delivered.
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        listener.onResult(result);
    }

    private static String getTag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // A missing tag becomes an empty string, so the TrackInfo fields built here are never
        // null.
        return value != null ? value : "";
    }
}
